// Replacement for the IBM XML security suite class com.ibm.dom.util.NOOPVisitor, which no
// registry serves. Written from this library's callers; see stubs/ in the README.
package com.ibm.dom.util;

import org.w3c.dom.Node;

/**
 * A visitor over a DOM tree that does nothing with the nodes it is given. The visitors that
 * write a tree out extend it.
 */
public class NOOPVisitor
{
	public void traverse(Node node) throws Exception
	{
	}
}
