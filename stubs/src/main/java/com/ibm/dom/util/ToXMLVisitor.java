// Replacement for the IBM XML security suite class com.ibm.dom.util.ToXMLVisitor, which no
// registry serves. Written from this library's callers; see stubs/ in the README.
package com.ibm.dom.util;

import java.io.Writer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

/**
 * Writes a node and its descendants as XML text, without an XML declaration. Namespace
 * declarations and whitespace are kept as they are in the tree, so a signed document written
 * out and parsed again still verifies.
 */
public class ToXMLVisitor extends NOOPVisitor
{
	private Writer _writer;

	public ToXMLVisitor(Writer writer)
	{
		_writer = writer;
	}

	public void traverse(Node node) throws Exception
	{
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		transformer.transform(new DOMSource(node), new StreamResult(_writer));
	}
}
