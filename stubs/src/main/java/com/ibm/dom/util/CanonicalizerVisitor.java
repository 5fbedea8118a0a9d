// Replacement for the IBM XML security suite class com.ibm.dom.util.CanonicalizerVisitor, which
// no registry serves. Written from this library's callers; see stubs/ in the README. The
// canonical form is made by Apache Santuario.
package com.ibm.dom.util;

import java.io.ByteArrayOutputStream;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Node;

/**
 * Writes a Document or an Element as Canonical XML without comments: attributes sorted, empty
 * elements written with a start and an end tag, and the namespace declarations in scope kept.
 */
public class CanonicalizerVisitor extends NOOPVisitor
{
	private Writer _writer;

	public CanonicalizerVisitor(Writer writer)
	{
		_writer = writer;
	}

	public void traverse(Node node) throws Exception
	{
		Init.init();
		ByteArrayOutputStream canonical = new ByteArrayOutputStream();
		Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS).canonicalizeSubtree(node, canonical);
		_writer.write(canonical.toString(StandardCharsets.UTF_8));
	}
}
