/*
 * Tests for the signing package against the test JKS keystore. They cover key and certificate
 * lookup, certificate and chain validation, enveloped signatures made by signXML and checked by
 * the verify methods, the signed wrappers for assertion, assertion list, request and response, and
 * a holder-of-key KeyInfo read back from a subject. One keystore and two providers are opened once
 * in openKeystore and shared by every test. The provider built with true refuses a signer whose
 * certificate is not found in the keystore; the one built with false accepts it.
 */
package com.talbevel.jsaml.sign;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.xml.dsig.KeyInfo;
import com.talbevel.jsaml.assertion.SAML_Assertion;
import com.talbevel.jsaml.assertion.SAML_AssertionList;
import com.talbevel.jsaml.assertion.SAML_AuthenticationStatement;
import com.talbevel.jsaml.assertion.SAML_NameIdentifier;
import com.talbevel.jsaml.assertion.SAML_Statement;
import com.talbevel.jsaml.assertion.SAML_Subject;
import com.talbevel.jsaml.assertion.SAML_SubjectConfirmation;
import com.talbevel.jsaml.assertion.SAML_Utilities;
import com.talbevel.jsaml.protocol.SAML_AuthenticationQuery;
import com.talbevel.jsaml.protocol.SAML_Request;
import com.talbevel.jsaml.protocol.SAML_Response;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.ResourceBundle;

import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignature;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SignTest
{
	static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";
	/**
	 * Tamper tests match this bundle text as a prefix of the exception message.
	 */
	static final String BAD_SIGNATURE = ResourceBundle.getBundle("com.talbevel.jsaml.sign.LocalStrings").getString("saml.sign.badsignature");
	/**
	 * The attributes are out of order and a newline text node sits between e and f, so the
	 * signature must cover attribute values and whitespace as they are given.
	 */
	static final String DOCUMENT = "<doc xmlns=\"urn:doc\" b=\"2\" a=\"1\"><e/>\n<f>text</f></doc>";

	static JKSImplementation keystore;
	static DsigProviderImpl signer;
	static DsigProviderImpl verifier;

	@BeforeClass
	public static void openKeystore() throws Exception
	{
		// Santuario's Init.init must run before XMLSignature is used in verifiesASignedDocument.
		Init.init();
		keystore = new JKSImplementation("src/test/resources/test.jks", "changeit");
		signer = new DsigProviderImpl(false);
		signer.initialize(keystore);
		verifier = new DsigProviderImpl(true);
		verifier.initialize(keystore);
	}

	static Element parse(String xml) throws Exception
	{
		return SAML_Utilities.textToDoc(xml).getDocumentElement();
	}

	static Certificate certificate(String alias)
	{
		return keystore.lookupCertificate(alias, new StringBuffer());
	}

	static SAML_Subject subject()
	{
		return new SAML_Subject(new SAML_NameIdentifier[] {new SAML_NameIdentifier("example.org", "alice")});
	}

	static SAML_Statement statement()
	{
		return new SAML_AuthenticationStatement("urn:password", new Date(), subject());
	}

	static void assertBadSignature(SAML_SignatureException e)
	{
		assertTrue(e.getMessage(), e.getMessage().startsWith(BAD_SIGNATURE));
		// A content change must be caught at the reference digest, not at the signature value.
		assertTrue(e.getMessage(), e.getMessage().contains("Reference is not valid."));
	}

	@Test
	public void looksUpKeysAndCertificates() throws Exception
	{
		assertEquals("Java KeyStore Vanilla", keystore.getImplementationName());
		assertEquals("1.0", keystore.getMajorVersion() + "." + keystore.getMinorVersion());
		assertNotNull(certificate("signer"));
		assertNotNull(keystore.lookupKey("signer", "keypass", new StringBuffer()));

		StringBuffer errors = new StringBuffer();
		assertNull(keystore.lookupCertificate("nobody", errors));
		// Lookup failures are reported by returning null and appending text to the caller's
		// buffer, not by throwing.
		assertEquals("Certificate not found.\n", errors.toString());
		errors = new StringBuffer();
		// A wrong key password also gives null, with a message prefix instead of an exact text.
		assertNull(keystore.lookupKey("signer", "wrong", errors));
		assertTrue(errors.toString(), errors.toString().startsWith("Exception Looking Up Key:"));

		// The key given must match the one held under the alias; the stranger's key gives a
		// mismatch message.
		assertTrue(keystore.isValid("signer", certificate("signer").getPublicKey(), new StringBuffer()));
		errors = new StringBuffer();
		assertFalse(keystore.isValid("signer", certificate("stranger").getPublicKey(), errors));
		assertTrue(errors.toString(), errors.toString().contains("does not match"));

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The dump prints a header line and then one alias per line, which is why signer-cert is
		// expected between newlines.
		keystore.dumpAliasList(new PrintStream(out, true));
		assertTrue(out.toString().startsWith("Aliases in this store:\n"));
		assertTrue(out.toString().contains("\nsigner-cert\n"));
	}

	@Test
	public void checksCertificatesAgainstTheKeystore() throws Exception
	{
		// A single certificate passes only if the keystore accepts it; the expired one is refused
		// with a message that mentions validity.
		assertTrue(keystore.isValid(certificate("signer-cert"), new StringBuffer()));
		assertFalse(keystore.isValid(certificate("stranger"), new StringBuffer()));
		StringBuffer errors = new StringBuffer();
		assertFalse(keystore.isValid(certificate("expired"), errors));
		assertTrue(errors.toString(), errors.toString().contains("validity"));

		assertTrue(keystore.isValid(new Certificate[] {certificate("user"), certificate("ca-cert")}, new StringBuffer()));
		errors = new StringBuffer();
		assertFalse(keystore.isValid(new Certificate[] {certificate("stranger")}, errors));
		assertEquals("No certificates in this chain could be found in the keystore\n", errors.toString());
		errors = new StringBuffer();
		// A chain whose issuer is not a certificate authority is refused with that reason.
		assertFalse(keystore.isValid(new Certificate[] {certificate("leaf"), certificate("notca-cert")}, errors));
		assertTrue(errors.toString(), errors.toString().contains("is not a certificate authority"));
		errors = new StringBuffer();
		assertFalse(keystore.isValid(new Certificate[] {certificate("user"), certificate("notca-cert")}, errors));
	}

	@Test
	public void signsADocument() throws Exception
	{
		Element signed = parse(signer.signXML(DOCUMENT, "signer", "keypass"));
		Node last = signed.getLastChild();
		// The signature is enveloped: it is appended as the last child of the root.
		assertEquals("Signature", last.getLocalName());
		assertEquals(DSIG, last.getNamespaceURI());
		Element signature = (Element) last;
		// The tests expect DSA with SHA-1, an enveloped-signature transform, and a KeyInfo
		// carrying both the DSA key value and the X.509 certificate.
		assertEquals(DSIG + "dsa-sha1", ((Element) signature.getElementsByTagNameNS(DSIG, "SignatureMethod").item(0)).getAttribute("Algorithm"));
		assertEquals(DSIG + "enveloped-signature", ((Element) signature.getElementsByTagNameNS(DSIG, "Transform").item(0)).getAttribute("Algorithm"));
		assertEquals(1, signature.getElementsByTagNameNS(DSIG, "DSAKeyValue").getLength());
		assertEquals(1, signature.getElementsByTagNameNS(DSIG, "X509Certificate").getLength());

		// With the extra true flag, the root's last child is a newline text node rather than the
		// Signature.
		assertEquals("\n", parse(signer.signXML(DOCUMENT, "signer", "keypass", true)).getLastChild().getNodeValue());
		Document document = SAML_Utilities.textToDoc(DOCUMENT);
		// The Document overload returns a document with the signature appended the same way.
		assertEquals("Signature", signer.signXML(document, "signer", "keypass").getDocumentElement().getLastChild().getLocalName());
		try
		{
			signer.signXML(DOCUMENT, "signer", "wrong");
			fail("signed with a wrong key password");
		}
		catch (SAML_SignatureException e)
		{
		}
		try
		{
			signer.signXML(DOCUMENT, "nobody", "keypass");
			fail("signed with an unknown alias");
		}
		catch (SAML_SignatureException e)
		{
		}
	}

	@Test
	public void verifiesASignedDocument() throws Exception
	{
		String signed = signer.signXML(DOCUMENT, "signer", "keypass");
		assertTrue(verifier.verifySignature(signed, new StringBuffer()));
		Document document = SAML_Utilities.textToDoc(signed);
		assertTrue(verifier.verifySignature(document, document.getDocumentElement(), new StringBuffer()));
		// The older verify method accepts null as its second argument and still verifies the whole
		// document.
		assertTrue(verifier.verifySignatureOld(SAML_Utilities.textToDoc(signed), null, new StringBuffer()));
		assertTrue(verifier.verifySignature(signer.signXML(DOCUMENT, "signer", "keypass", true), new StringBuffer()));

		StringBuffer errors = new StringBuffer();
		// Changing an attribute value breaks the reference digest. verifySignature reports this by
		// returning false with a message, not by throwing.
		assertFalse(verifier.verifySignature(signed.replace("a=\"1\"", "a=\"3\""), errors));
		assertTrue(errors.toString(), errors.toString().contains("Reference is not valid."));
		errors = new StringBuffer();
		int at = signed.indexOf("<ds:SignatureValue>") + "<ds:SignatureValue>".length();
		// The first character of the signature value is swapped between A and B, so it always
		// changes; for example, a value starting with M becomes A. The references still match, so
		// only the signature check fails.
		String flipped = (signed.charAt(at) == 'A') ? "B" : "A";
		assertFalse(verifier.verifySignature(signed.substring(0, at) + flipped + signed.substring(at + 1), errors));
		assertTrue(errors.toString(), errors.toString().contains("Signature is not valid."));

		// A signature over one element only leaves the rest of the document unsigned.
		Document partial = SAML_Utilities.textToDoc("<doc><part ID=\"p\">signed</part><rest>unsigned</rest></doc>");
		((Element) partial.getDocumentElement().getFirstChild()).setIdAttribute("ID", true);
		// The signature is appended to the root before signing, but its only reference is #p.
		// Setting ID as an ID attribute is what lets #p resolve.
		XMLSignature signature = new XMLSignature(partial, "", XMLSignature.ALGO_ID_SIGNATURE_DSA);
		partial.getDocumentElement().appendChild(signature.getElement());
		signature.addDocument("#p", null, DSIG + "sha1");
		signature.addKeyInfo(certificate("signer").getPublicKey());
		signature.sign(keystore.lookupKey("signer", "keypass", new StringBuffer()));
		// Both verify methods reject a signature that does not cover the whole document, even on
		// the provider that skips the keystore check.
		assertFalse(signer.verifySignature(partial, null, new StringBuffer()));
		assertFalse(signer.verifySignatureOld(partial, null, new StringBuffer()));

		try
		{
			// A valid signature from a signer unknown to the keystore makes the verifier throw
			// rather than return false.
			verifier.verifySignature(signer.signXML(DOCUMENT, "stranger", "keypass"), new StringBuffer());
			fail("verified a signer the keystore does not trust");
		}
		catch (SAML_SignatureException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("No certificates in this chain could be found in the keystore"));
		}
		// Without verify, the key value in the signature is used, whoever signed.
		assertTrue(signer.verifySignature(signer.signXML(DOCUMENT, "stranger", "keypass"), new StringBuffer()));
		try
		{
			// A document with no signature at all throws rather than returning false.
			verifier.verifySignature(DOCUMENT, new StringBuffer());
			fail("verified a document with no signature");
		}
		catch (SAML_SignatureException e)
		{
		}
	}

	@Test
	public void signsAndVerifiesAnAssertion() throws Exception
	{
		SAML_Assertion assertion = new SAML_Assertion("ID-1", "idp.example", statement());
		String signed = new SAML_SignedAssertion(assertion, signer, "signer", "keypass").toString();
		SAML_SignedAssertion read = new SAML_SignedAssertion(parse(signed), verifier);
		assertEquals("ID-1", read.getAssertionID());
		assertEquals("idp.example", read.getIssuer());
		assertEquals("urn:password", ((SAML_AuthenticationStatement) read.getStatement()).getAuthenticationMethod());
		assertEquals("Assertion", read.getAssertionDocument().getDocumentElement().getLocalName());
		assertEquals("Signature", read.getSignatureElement().getLocalName());
		assertEquals("KeyInfo", read.getKeyInfoElement().getLocalName());
		assertTrue(read.isSigned());
		assertFalse(read.setIssuer("other"));
		assertFalse(read.setMajorVersion(2));
		assertFalse(read.addAudience("https://sp.example"));
		assertEquals("idp.example", read.getIssuer());
		try
		{
			// Replacing the issuer text must fail at the reference digest, as assertBadSignature
			// checks.
			new SAML_SignedAssertion(parse(signed.replace("idp.example", "evil.example")), verifier);
			fail("changed assertion accepted");
		}
		catch (SAML_SignatureException e)
		{
			assertBadSignature(e);
		}
	}

	@Test
	public void signsAndVerifiesAnAssertionList() throws Exception
	{
		// The list holds two statements, and the single signature covers both.
		SAML_AssertionList list = new SAML_AssertionList("ID-2", "idp.example", new SAML_Statement[] {statement(), statement()});
		String signed = new SAML_SignedAssertionList(list, signer, "signer", "keypass").toString();
		SAML_SignedAssertionList read = new SAML_SignedAssertionList(parse(signed), verifier);
		assertEquals("ID-2", read.getAssertionID());
		assertEquals("AssertionList", read.getAssertionListDocument().getDocumentElement().getLocalName());
		assertEquals("KeyInfo", read.getKeyInfoElement().getLocalName());
		assertFalse(read.setIssuer("other"));
		try
		{
			new SAML_SignedAssertionList(parse(signed.replace("idp.example", "evil.example")), verifier);
			fail("changed assertion list accepted");
		}
		catch (SAML_SignatureException e)
		{
			assertBadSignature(e);
		}
	}

	@Test
	public void signsAndVerifiesARequest() throws Exception
	{
		SAML_Request request = new SAML_Request("R-1", new SAML_AuthenticationQuery("urn:bearer", subject()));
		String signed = new SAML_SignedRequest(request, signer, "signer", "keypass").toString();
		SAML_SignedRequest read = new SAML_SignedRequest(parse(signed), verifier);
		// The signed wrapper exposes the parsed request; its query type and fields survive
		// signing.
		assertEquals("R-1", read.getRequest().getRequestID());
		assertEquals("urn:bearer", ((SAML_AuthenticationQuery) read.getRequest().getQuery()).getConfirmationMethod());
		assertEquals("Request", read.getRequestDocument().getDocumentElement().getLocalName());
		assertEquals("Signature", read.getSignatureElement().getLocalName());
		try
		{
			new SAML_SignedRequest(parse(signed.replace("urn:bearer", "urn:other")), verifier);
			fail("changed request accepted");
		}
		catch (SAML_SignatureException e)
		{
			assertBadSignature(e);
		}
	}

	@Test
	public void signsAndVerifiesAResponse() throws Exception
	{
		SAML_Response response = new SAML_Response("S-1", SAML_Response.SUCCESS, "R-1",
			new SAML_Assertion[] {new SAML_Assertion("ID-1", "idp.example", statement())});
		String signed = new SAML_SignedResponse(response, signer, "signer", "keypass").toString();
		SAML_SignedResponse read = new SAML_SignedResponse(parse(signed), verifier);
		assertEquals("R-1", read.getResponse().getInResponseTo());
		assertEquals("idp.example", ((SAML_Assertion) read.getResponse().getAssertions().next()).getIssuer());
		assertEquals("Response", read.getResponseDocument().getDocumentElement().getLocalName());
		assertEquals("KeyInfo", read.getKeyInfoElement().getLocalName());
		try
		{
			// Changing the status code value must fail at the reference digest.
			new SAML_SignedResponse(parse(signed.replace("Success", "Failure")), verifier);
			fail("changed response accepted");
		}
		catch (SAML_SignatureException e)
		{
			assertBadSignature(e);
		}
	}

	@Test
	public void carriesAHolderOfKeyConfirmation() throws Exception
	{
		// The KeyInfo is taken from a real signature, so it carries both the signer's key value
		// and certificate.
		Element signature = (Element) parse(signer.signXML(DOCUMENT, "signer", "keypass")).getLastChild();
		String keyInfo = SAML_Utilities.elementToText(KeyInfo.searchForKeyInfo(signature), false);
		String xml = "<saml:Subject xmlns:saml=\"urn:oasis:names:tc:SAML:1.0:assertion\"><saml:SubjectConfirmation>"
			+ "<saml:ConfirmationMethod>urn:holder-of-key</saml:ConfirmationMethod>" + keyInfo
			+ "</saml:SubjectConfirmation></saml:Subject>";
		SAML_Subject subject = new SAML_Subject(parse(xml));
		SAML_SubjectConfirmation confirmation = (SAML_SubjectConfirmation) subject.getSubjectConfirmations().next();
		// The parsed KeyInfo must yield a key equal to the signer's public key.
		assertEquals(certificate("signer").getPublicKey(), confirmation.getKeyInfo().getKeyValue());

		// The subject is written out and parsed again; the key value and the first X.509
		// certificate must both survive that round trip.
		SAML_Subject again = new SAML_Subject(parse(subject.toString(true, true)));
		confirmation = (SAML_SubjectConfirmation) again.getSubjectConfirmations().next();
		assertEquals(certificate("signer").getPublicKey(), confirmation.getKeyInfo().getKeyValue());
		assertEquals(certificate("signer"), confirmation.getKeyInfo().getX509Data()[0].getCertificates()[0]);
	}
}
