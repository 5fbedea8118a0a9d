// Replacement for the IBM XML security suite class com.ibm.xml.dsig.KeyInfo, which no registry
// serves. Written from this library's callers; see stubs/ in the README. The ds:KeyInfo elements
// are read and written by Apache Santuario.
package com.ibm.xml.dsig;

import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.LinkedList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A ds:KeyInfo: a key value, X509Data entries and retrieval methods. Built by hand and inserted
 * into a signature, or read from an element.
 */
public class KeyInfo
{
	private PublicKey _keyValue = null;
	private X509Data[] _x509Data = new X509Data[0];
	private Element[] _retrievalMethods = new Element[0];
	private Element _element = null;

	public KeyInfo()
	{
		SignatureContext.init();
	}

	public KeyInfo(Element element) throws XMLSecurityException
	{
		SignatureContext.init();
		_element = element;
		org.apache.xml.security.keys.KeyInfo keyInfo = new org.apache.xml.security.keys.KeyInfo(element, "");
		if (keyInfo.containsKeyValue())
		{
			_keyValue = keyInfo.itemKeyValue(0).getPublicKey();
		}
		_x509Data = new X509Data[keyInfo.lengthX509Data()];
		for (int i = 0; i < _x509Data.length; i++)
		{
			_x509Data[i] = new X509Data(keyInfo.itemX509Data(i));
		}
		_retrievalMethods = new Element[keyInfo.lengthRetrievalMethod()];
		for (int i = 0; i < _retrievalMethods.length; i++)
		{
			_retrievalMethods[i] = keyInfo.itemRetrievalMethod(i).getElement();
		}
	}

	/**
	 * The ds:KeyInfo child of a ds:Signature element, or null when it has none.
	 */
	public static Element searchForKeyInfo(Element signature)
	{
		for (Node child = signature.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE
				&& SignatureContext.DSIG_NAMESPACE.equals(child.getNamespaceURI())
				&& "KeyInfo".equals(child.getLocalName()))
			{
				return (Element) child;
			}
		}
		return null;
	}

	public void setKeyValue(PublicKey keyValue)
	{
		_keyValue = keyValue;
	}

	public Key getKeyValue()
	{
		return _keyValue;
	}

	public void setX509Data(X509Data[] x509Data)
	{
		_x509Data = x509Data;
	}

	public X509Data[] getX509Data()
	{
		return _x509Data;
	}

	public Element[] getRetrievalMethods()
	{
		return _retrievalMethods;
	}

	/**
	 * Writes this KeyInfo into the signature, right after its SignatureValue.
	 */
	public void insertTo(Element signature) throws XMLSecurityException
	{
		Node signatureValue = signature.getElementsByTagNameNS(SignatureContext.DSIG_NAMESPACE, "SignatureValue").item(0);
		signature.insertBefore(toElement(signature.getOwnerDocument()), signatureValue.getNextSibling());
	}

	/**
	 * The element this KeyInfo was read from, or one written for it in a new document.
	 */
	public Element getKeyInfo()
	{
		if (_element == null)
		{
			try
			{
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				factory.setNamespaceAware(true);
				Document document = factory.newDocumentBuilder().newDocument();
				_element = toElement(document);
				document.appendChild(_element);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e.getMessage(), e);
			}
		}
		return _element;
	}

	private Element toElement(Document document) throws XMLSecurityException
	{
		org.apache.xml.security.keys.KeyInfo keyInfo = new org.apache.xml.security.keys.KeyInfo(document);
		if (_keyValue != null)
		{
			keyInfo.addKeyValue(_keyValue);
		}
		for (int i = 0; i < _x509Data.length; i++)
		{
			keyInfo.add(_x509Data[i].toX509Data(document));
		}
		return keyInfo.getElement();
	}

	/**
	 * A ds:X509Data: certificates, and for one certificate the entries that name it (issuer and
	 * serial number, subject name, subject key identifier).
	 */
	public static class X509Data
	{
		private LinkedList _certificates = new LinkedList();
		private X509Certificate _named = null;
		private boolean _issuerSerial;
		private boolean _subjectName;
		private boolean _subjectKeyIdentifier;

		public X509Data()
		{
		}

		X509Data(org.apache.xml.security.keys.content.X509Data x509Data) throws XMLSecurityException
		{
			for (int i = 0; i < x509Data.lengthCertificate(); i++)
			{
				_certificates.add(x509Data.itemCertificate(i).getX509Certificate());
			}
		}

		public void setCertificate(X509Certificate certificate)
		{
			_certificates.clear();
			_certificates.add(certificate);
		}

		public void setParameters(X509Certificate certificate, boolean issuerSerial, boolean subjectName,
			boolean subjectKeyIdentifier)
		{
			_named = certificate;
			_issuerSerial = issuerSerial;
			_subjectName = subjectName;
			_subjectKeyIdentifier = subjectKeyIdentifier;
		}

		public X509Certificate[] getCertificates()
		{
			return (X509Certificate[]) _certificates.toArray(new X509Certificate[0]);
		}

		org.apache.xml.security.keys.content.X509Data toX509Data(Document document) throws XMLSecurityException
		{
			org.apache.xml.security.keys.content.X509Data x509Data = new org.apache.xml.security.keys.content.X509Data(document);
			if (_named != null)
			{
				if (_issuerSerial)
				{
					x509Data.addIssuerSerial(_named.getIssuerX500Principal().getName(), _named.getSerialNumber());
				}
				if (_subjectName)
				{
					x509Data.addSubjectName(_named);
				}
				// Only a certificate that carries the extension has a subject key identifier.
				if (_subjectKeyIdentifier && _named.getExtensionValue("2.5.29.14") != null)
				{
					x509Data.addSKI(_named);
				}
			}
			for (int i = 0; i < _certificates.size(); i++)
			{
				x509Data.addCertificate((X509Certificate) _certificates.get(i));
			}
			return x509Data;
		}
	}
}
