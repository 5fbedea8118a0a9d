// Replacement for the IBM XML security suite class com.ibm.xml.dsig.SignatureContext, which no
// registry serves. Written from this library's callers; see stubs/ in the README. Digests,
// canonical forms and signature values are computed by Apache Santuario.
package com.ibm.xml.dsig;

import java.security.Key;

import org.apache.xml.security.Init;
import org.apache.xml.security.algorithms.SignatureAlgorithm;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.implementations.Canonicalizer20010315OmitComments;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Signs and verifies ds:Signature elements that stand in their documents.
 */
public class SignatureContext
{
	static final String DSIG_NAMESPACE = "http://www.w3.org/2000/09/xmldsig#";

	private static boolean _initialized = false;

	/**
	 * Initializes Santuario once. The working draft of Canonical XML, whose URI DsigProviderImpl
	 * names, is unknown to Santuario; it is registered as inclusive Canonical XML without
	 * comments.
	 */
	static synchronized void init()
	{
		if (!_initialized)
		{
			Init.init();
			try
			{
				Canonicalizer.register("http://www.w3.org/TR/2000/WD-xml-c14n-20000119",
					Canonicalizer20010315OmitComments.class);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e.getMessage(), e);
			}
			_initialized = true;
		}
	}

	public SignatureContext()
	{
		init();
	}

	/**
	 * Fills in the DigestValue of each reference, then the SignatureValue, with the private key.
	 */
	public void sign(Element signature, Key privateKey) throws Exception
	{
		XMLSignature xmlSignature = new XMLSignature(signature, "", true);
		// Santuario reads the references of a parsed SignedInfo only when asked for them.
		for (int i = 0; i < xmlSignature.getSignedInfo().getLength(); i++)
		{
			xmlSignature.getSignedInfo().item(i);
		}
		xmlSignature.sign(privateKey);
	}

	/**
	 * Checks the SignatureValue over the canonical SignedInfo with the public key, then the
	 * digest of each reference.
	 */
	public Validity verify(Element signature, Key publicKey)
	{
		Validity validity = new Validity();
		try
		{
			XMLSignature xmlSignature = new XMLSignature(signature, "", true);
			SignedInfo signedInfo = xmlSignature.getSignedInfo();
			SignatureAlgorithm algorithm = signedInfo.getSignatureAlgorithm();
			algorithm.initVerify(publicKey);
			algorithm.update(signedInfo.getCanonicalizedOctetStream());
			validity._signedInfoValid = algorithm.verify(xmlSignature.getSignatureValue());
			if (!validity._signedInfoValid)
			{
				validity._signedInfoMessage = "The SignatureValue does not match the SignedInfo for this key.\n";
			}

			signedInfo.verify(false);
			int count = signedInfo.getLength();
			validity._referenceValid = new boolean[count];
			validity._referenceURI = new String[count];
			validity._referenceType = new String[count];
			validity._referenceMessage = new String[count];
			for (int i = 0; i < count; i++)
			{
				org.apache.xml.security.signature.Reference reference = signedInfo.item(i);
				validity._referenceValid[i] = signedInfo.getVerificationResult(i);
				validity._referenceURI[i] = reference.getURI();
				validity._referenceType[i] = (reference.getType() == null) ? "" : reference.getType();
				validity._referenceMessage[i] = validity._referenceValid[i] ? ""
					: "The DigestValue does not match the digest of the referenced content.\n";
			}
		}
		catch (Exception e)
		{
			validity._signedInfoValid = false;
			validity._signedInfoMessage = e.toString() + "\n";
		}
		return validity;
	}

	/**
	 * Gives the X509Data that a RetrievalMethod points to with a same-document URI (#Id).
	 */
	public Object retrieve(Element retrievalMethod) throws Exception
	{
		String uri = retrievalMethod.getAttribute("URI");
		NodeList candidates = retrievalMethod.getOwnerDocument().getElementsByTagNameNS(DSIG_NAMESPACE, "X509Data");
		for (int i = 0; i < candidates.getLength(); i++)
		{
			Element candidate = (Element) candidates.item(i);
			if (uri.equals("#" + candidate.getAttribute("Id")))
			{
				return new KeyInfo.X509Data(new org.apache.xml.security.keys.content.X509Data(candidate, ""));
			}
		}
		throw new IllegalArgumentException("No X509Data with the Id of " + uri + " is in this document.");
	}
}
