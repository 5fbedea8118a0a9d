// Replacement for the IBM XML security suite class com.ibm.xml.dsig.Reference, which no registry
// serves. Written from this library's callers; see stubs/ in the README.
package com.ibm.xml.dsig;

import java.util.LinkedList;

/**
 * A reference of a signature being made by a TemplateGenerator: the URI of what is signed and
 * the transforms applied to it, in order.
 */
public class Reference
{
	String _uri;
	LinkedList _transforms = new LinkedList();

	Reference(String uri)
	{
		_uri = uri;
	}

	public void addTransform(String transformURI)
	{
		_transforms.add(transformURI);
	}
}
