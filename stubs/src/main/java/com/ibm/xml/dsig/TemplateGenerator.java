// Replacement for the IBM XML security suite class com.ibm.xml.dsig.TemplateGenerator, which no
// registry serves. Written from this library's callers; see stubs/ in the README. The Signature
// element is made by Apache Santuario.
package com.ibm.xml.dsig;

import java.util.Iterator;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the template of an enveloped signature in a document: a ds:Signature element whose
 * SignedInfo names the canonicalization and signature methods and holds the references, with
 * empty digest and signature values that SignatureContext.sign fills in. The element is not
 * inserted into the document.
 */
public class TemplateGenerator
{
	private Document _document;
	private String _digestMethod;
	private XMLSignature _signature;

	public TemplateGenerator(Document document, String digestMethod, String canonicalizationMethod,
		String signatureMethod)
	{
		SignatureContext.init();
		_document = document;
		_digestMethod = digestMethod;
		try
		{
			_signature = new XMLSignature(document, "", signatureMethod, canonicalizationMethod);
		}
		catch (XMLSecurityException e)
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public Reference createReference(String uri)
	{
		return new Reference(uri);
	}

	public void addReference(Reference reference)
	{
		try
		{
			Transforms transforms = new Transforms(_document);
			for (Iterator i = reference._transforms.iterator(); i.hasNext();)
			{
				transforms.addTransform((String) i.next());
			}
			_signature.addDocument(reference._uri, transforms, _digestMethod);
		}
		catch (XMLSecurityException e)
		{
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public Element getSignatureElement()
	{
		return _signature.getElement();
	}
}
