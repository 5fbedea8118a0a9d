/*
 * Tests for the assertion package. Assertions and their parts are built in memory, written as XML,
 * and parsed back through SAML_Utilities, and every field is compared with what was written.
 * Hand-written assertions that each break one rule must fail with a SAML_ParseException whose
 * message starts with the bundle text for an expected key. Further tests cover the time window and
 * audience matching of Conditions, and the canonical text output. The fixture helpers build fresh
 * objects on each call, so no test sees another's changes.
 */
package com.talbevel.jsaml.assertion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class AssertionTest
{
	static final String SAML = "urn:oasis:names:tc:SAML:1.0:assertion";
	/**
	 * Messages are matched against bundle entries rather than literal wording, so rewording a
	 * message does not break the tests, but renaming a key does.
	 */
	static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.talbevel.jsaml.assertion.LocalStrings");

	static Element element(String xml) throws Exception
	{
		return SAML_Utilities.textToDoc(xml).getDocumentElement();
	}

	static SAML_Subject subject() throws Exception
	{
		SAML_Subject subject = new SAML_Subject(new SAML_NameIdentifier[] {new SAML_NameIdentifier("example.org", "alice")});
		// The key info is passed as null here, and the read-back test expects getKeyInfo to stay
		// null.
		subject.addSubjectConfirmation(new SAML_SubjectConfirmation(new String[] {"urn:bearer"}, "secret", null));
		subject.addAssertionSpecifier(new SAML_AssertionSpecifier("ID-9"));
		return subject;
	}

	static SAML_Conditions conditions() throws Exception
	{
		// This is a one-hour window, 10:00 to 11:00 UTC, and checksConditions probes its two
		// edges.
		return new SAML_Conditions(SAML_UCTDateFormat.parse("2020-01-01T10:00:00Z"),
			SAML_UCTDateFormat.parse("2020-01-01T11:00:00Z"), new String[] {"https://sp.example"});
	}

	static SAML_Statement[] statements() throws Exception
	{
		Element value = element("<v:Mail xmlns:v=\"urn:v\">alice@example.org</v:Mail>");
		// One statement of each kind, each with its own fresh subject. Index 0, the authentication
		// statement, is also used alone in the first test.
		return new SAML_Statement[] {
			new SAML_AuthenticationStatement("urn:password", SAML_UCTDateFormat.parse("2020-01-01T10:30:00Z"),
				new SAML_AuthenticationLocality("127.0.0.1", "host.example"), subject()),
			new SAML_AttributeStatement(new SAML_Attribute[] {new SAML_Attribute("mail", "urn:attrs", new Element[] {value})}, subject()),
			new SAML_AuthorizationStatement("https://res/1", new String[] {"read", "write"},
				new SAML_AssertionSpecifier[] {new SAML_AssertionSpecifier("ID-0")}, SAML_AuthorizationStatement.PERMIT, subject())};
	}

	/**
	 * Returns the local names of the element children, in document order. Every other child must
	 * be whitespace only, so a writer that puts stray text between elements fails here.
	 */
	static List childNames(Element element)
	{
		List names = new ArrayList();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				names.add(child.getLocalName());
			}
			else
			{
				// Comment and text nodes are both checked by their trimmed value; the assertion
				// message names the parent element.
				assertEquals("text directly inside " + element.getLocalName(), "", child.getNodeValue().trim());
			}
		}
		return names;
	}

	/**
	 * The parse must throw SAML_ParseException. The AssertionError from fail is not caught by this
	 * handler, so an assertion that is accepted fails the test.
	 */
	static void assertRefused(String xml, String key) throws Exception
	{
		try
		{
			SAML_Utilities.buildAssertion(element(xml));
			fail("accepted: " + xml);
		}
		catch (SAML_ParseException e)
		{
			// The check uses startsWith because the thrown message may carry detail after the
			// bundle text.
			assertTrue(e.getMessage(), e.getMessage().startsWith(BUNDLE.getString(key)));
		}
	}

	@Test
	public void writesAnAssertionWithTheGivenPartsOnly() throws Exception
	{
		SAML_Assertion assertion = new SAML_Assertion("ID-1", "idp.example", conditions(),
			new SAML_Advice(new SAML_AssertionSpecifier[] {new SAML_AssertionSpecifier("ID-0")}), statements()[0]);
		Element root = assertion.toDocument().getDocumentElement();
		assertEquals(SAML, root.getNamespaceURI());
		// Only the parts given appear, in the order Conditions, Advice, statement. The whitespace
		// check in childNames also runs on the written output.
		assertEquals("[Conditions, Advice, AuthenticationStatement]", childNames(root).toString());

		// Nested in a specifier, the assertion is written without its own declaration.
		Element specifier = new SAML_AssertionSpecifier(assertion).toDocument().getDocumentElement();
		// The nested assertion is found by namespace and local name. It must have the same
		// children as the standalone one, so the missing declaration does not change how it is
		// read.
		Element nested = (Element) specifier.getElementsByTagNameNS(SAML, "Assertion").item(0);
		assertEquals("[Conditions, Advice, AuthenticationStatement]", childNames(nested).toString());
	}

	@Test
	public void readsBackEveryPartWritten() throws Exception
	{
		Element note = element("<x:Note xmlns:x=\"urn:x\">hi</x:Note>");
		SAML_AssertionList written = new SAML_AssertionList("ID-2", "idp.example", conditions(),
			new SAML_Advice(new SAML_AssertionSpecifier[] {new SAML_AssertionSpecifier("ID-0")}, new Element[] {note}), statements());
		// The written text is spliced into another element, so it must parse as plain element
		// content, and findAssertion has to locate the assertion below the root.
		Element envelope = element("<envelope>" + written.toString() + "</envelope>");
		// The cast holds only if buildAssertion returns the list type for an AssertionList
		// element.
		SAML_AssertionList read = (SAML_AssertionList) SAML_Utilities.buildAssertion(SAML_Utilities.findAssertion(envelope));

		assertEquals(SAML_AbstractAssertion.ASSERTIONLIST, read.getType());
		assertEquals("ID-2", read.getAssertionID());
		assertEquals("idp.example", read.getIssuer());
		assertEquals("1.0", read.getVersion());
		// Both instants are formatted before being compared, so only the precision the formatter
		// writes has to survive.
		assertEquals(SAML_UCTDateFormat.format(written.getIssueInstant()), SAML_UCTDateFormat.format(read.getIssueInstant()));
		// conditions() parses the same strings again, which gives Dates equal to those written.
		assertEquals(conditions().getNotBefore(), read.getConditions().getNotBefore());
		assertEquals(conditions().getNotOnOrAfter(), read.getConditions().getNotOnOrAfter());
		assertEquals("https://sp.example", read.getConditions().getAudiences().next());
		assertEquals("ID-0", ((SAML_AssertionSpecifier) read.getAdvice().getAssertionSpecifiers().next()).getAssertionID());
		Element other = (Element) read.getAdvice().getOtherElements().next();
		assertEquals("urn:x", other.getNamespaceURI());
		assertEquals("hi", other.getTextContent());

		Iterator statements = read.getStatements();
		SAML_AuthenticationStatement authn = (SAML_AuthenticationStatement) statements.next();
		assertEquals("urn:password", authn.getAuthenticationMethod());
		assertEquals(SAML_UCTDateFormat.parse("2020-01-01T10:30:00Z"), authn.getAuthenticationInstant());
		assertEquals("127.0.0.1", authn.getAuthenticationLocality().getIPAddress());
		assertEquals("host.example", authn.getAuthenticationLocality().getDNSAddress());
		SAML_Subject subject = authn.getSubject();
		SAML_NameIdentifier name = (SAML_NameIdentifier) subject.getNameIdentifiers().next();
		assertEquals("example.org", name.getSecurityDomain());
		assertEquals("alice", name.getName());
		SAML_SubjectConfirmation confirmation = (SAML_SubjectConfirmation) subject.getSubjectConfirmations().next();
		assertEquals("urn:bearer", confirmation.getConfirmationMethods().next());
		assertEquals("secret", confirmation.getConfirmationData());
		assertNull(confirmation.getKeyInfo());
		assertEquals("ID-9", ((SAML_AssertionSpecifier) subject.getAssertionSpecifiers().next()).getAssertionID());

		SAML_AttributeStatement attributes = (SAML_AttributeStatement) statements.next();
		// The attribute is looked up by name and namespace together.
		SAML_Attribute attribute = attributes.getAttributeNS("mail", "urn:attrs");
		// The value element must come back with its own prefix and namespace declaration intact.
		assertTrue(SAML_Utilities.elementToText(attribute.getAttributeValue(), false)
			.contains("<v:Mail xmlns:v=\"urn:v\">alice@example.org</v:Mail>"));
		assertEquals("alice", ((SAML_NameIdentifier) attributes.getSubject().getNameIdentifiers().next()).getName());

		SAML_AuthorizationStatement authz = (SAML_AuthorizationStatement) statements.next();
		assertEquals("https://res/1", authz.getResource());
		// The PERMIT constant is written and read as the text Permit.
		assertEquals("Permit", authz.getDecision());
		Iterator actions = authz.getActions();
		assertEquals("read", actions.next());
		assertEquals("write", actions.next());
		assertEquals("ID-0", ((SAML_AssertionSpecifier) authz.getEvidence().next()).getAssertionID());
		assertFalse(statements.hasNext());

		// Unset attributes stay unset, and markup in text reads back as it was given.
		SAML_Subject marked = new SAML_Subject(new SAML_NameIdentifier[] {new SAML_NameIdentifier("example.org", "alice")});
		// The values include the characters '<', '&' and '?', which must be escaped on writing and
		// restored on reading.
		marked.addSubjectConfirmation(new SAML_SubjectConfirmation(new String[] {"urn:m?a&b"}, "<data> & more", null));
		marked.addAssertionSpecifier(new SAML_AssertionSpecifier("ID<1>&2"));
		authz = new SAML_AuthorizationStatement(element(new SAML_AuthorizationStatement(null, new String[] {"read"}, marked).toString(true, true)));
		// Both missing attributes must read back as null, not as empty strings.
		assertNull(authz.getResource());
		assertNull(authz.getDecision());
		confirmation = (SAML_SubjectConfirmation) authz.getSubject().getSubjectConfirmations().next();
		assertEquals("urn:m?a&b", confirmation.getConfirmationMethods().next());
		assertEquals("<data> & more", confirmation.getConfirmationData());
		assertEquals("ID<1>&2", ((SAML_AssertionSpecifier) authz.getSubject().getAssertionSpecifiers().next()).getAssertionID());
	}

	static String assertionXml(String attributes, String body)
	{
		// The version attributes are fixed, and the caller's attribute text and body are inserted
		// verbatim, so each case can drop or spoil exactly one piece.
		return "<saml:Assertion xmlns:saml=\"" + SAML + "\" MajorVersion=\"1\" MinorVersion=\"0\" " + attributes + ">"
			+ body + "</saml:Assertion>";
	}

	static final String SUBJECT = "<saml:Subject><saml:NameIdentifier SecurityDomain=\"d\" Name=\"n\"/></saml:Subject>";
	static final String STATEMENT = "<saml:AuthenticationStatement AuthenticationMethod=\"m\" AuthenticationInstant=\"2020-01-01T10:00:00Z\">"
		+ SUBJECT + "</saml:AuthenticationStatement>";
	/**
	 * Holds the three attributes whose absence or bad value the cases below exercise.
	 */
	static final String GOOD = "AssertionID=\"A\" Issuer=\"I\" IssueInstant=\"2020-01-01T10:00:00Z\"";

	@Test
	public void refusesMalformedAssertions() throws Exception
	{
		// Control case: the unaltered parts parse, so each refusal below comes from its single
		// change.
		assertEquals("I", SAML_Utilities.buildAssertion(element(assertionXml(GOOD, STATEMENT))).getIssuer());
		assertRefused(assertionXml("AssertionID=\"A\" IssueInstant=\"2020-01-01T10:00:00Z\"", STATEMENT), "assertion.exception.noissuer");
		assertRefused(assertionXml("AssertionID=\"A\" Issuer=\"I\" IssueInstant=\"yesterday\"", STATEMENT), "assertion.exception.dateformat");
		// An Assertion holds one statement, so two are refused; the list type is the one that
		// takes many.
		assertRefused(assertionXml(GOOD, STATEMENT + STATEMENT), "assertion.exception.multiplestatements");
		// An empty Subject has neither a name identifier nor a confirmation.
		assertRefused(assertionXml(GOOD, STATEMENT.replace(SUBJECT, "<saml:Subject/>")), "subject.exception.nocontents");
		// Two SubjectConfirmationData elements in one confirmation are too many.
		assertRefused(assertionXml(GOOD, STATEMENT.replace("</saml:Subject>",
			"<saml:SubjectConfirmation><saml:ConfirmationMethod>m</saml:ConfirmationMethod>"
			+ "<saml:SubjectConfirmationData>1</saml:SubjectConfirmationData><saml:SubjectConfirmationData>2</saml:SubjectConfirmationData>"
			+ "</saml:SubjectConfirmation></saml:Subject>")), "saml.exception.toomanyelements");
		assertRefused(assertionXml(GOOD, STATEMENT.replace("</saml:Subject>",
			"<saml:SubjectConfirmation><saml:ConfirmationMethod>m</saml:ConfirmationMethod>"
			+ "<saml:SubjectConfirmationData/></saml:SubjectConfirmation></saml:Subject>")), "saml.exception.malformed_element");
		assertRefused(assertionXml(GOOD, STATEMENT.replace("</saml:Subject>",
			"<saml:AssertionSpecifier><saml:AssertionID/></saml:AssertionSpecifier></saml:Subject>")), "saml.exception.malformed_element");
		try
		{
			// textToDoc must refuse a document that declares a DOCTYPE, here one that defines an
			// internal entity, by throwing a SAXException.
			SAML_Utilities.textToDoc("<!DOCTYPE x [<!ENTITY e \"e\">]>" + assertionXml(GOOD, STATEMENT));
			fail("DOCTYPE accepted");
		}
		catch (SAXException e)
		{
		}
	}

	@Test
	public void checksConditions() throws Exception
	{
		SAML_Conditions conditions = conditions();
		// NotBefore is inclusive and NotOnOrAfter is exclusive: 09:59:59 fails, 10:00:00 passes,
		// 10:59:59 passes and 11:00:00 fails.
		assertFalse(conditions.checkDateValidity(SAML_UCTDateFormat.parse("2020-01-01T09:59:59Z")));
		assertTrue(conditions.checkDateValidity(SAML_UCTDateFormat.parse("2020-01-01T10:00:00Z")));
		assertTrue(conditions.checkDateValidity(SAML_UCTDateFormat.parse("2020-01-01T10:59:59Z")));
		assertFalse(conditions.checkDateValidity(SAML_UCTDateFormat.parse("2020-01-01T11:00:00Z")));
		assertTrue(conditions.checkAudience("https://sp.example"));
		// Audiences match as exact strings: a change of case or a trailing slash is refused.
		assertFalse(conditions.checkAudience("https://SP.example"));
		assertFalse(conditions.checkAudience("https://sp.example/"));
	}

	@Test
	public void writesNodesAsCanonicalXml() throws Exception
	{
		Element root = element("<r xmlns=\"urn:r\" xmlns:p=\"urn:p\" b=\"2\" a=\"1\"><p:e/></r>");
		// In the canonical form, attributes are sorted (a before b), namespace declarations come
		// first, and the empty element is written as a start and end tag pair.
		assertEquals("<r xmlns=\"urn:r\" xmlns:p=\"urn:p\" a=\"1\" b=\"2\"><p:e></p:e></r>",
			SAML_Utilities.docToText(root.getOwnerDocument(), false));
		// A child written alone carries the namespace declarations it inherits from the root, so
		// the text stands by itself.
		assertEquals("<p:e xmlns=\"urn:r\" xmlns:p=\"urn:p\"></p:e>",
			SAML_Utilities.elementToText((Element) root.getFirstChild(), false));
	}
}
