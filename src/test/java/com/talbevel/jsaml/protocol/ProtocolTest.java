/*
 * Round-trip tests for protocol requests and responses. Each kind of request is built, written as
 * text, parsed back and compared field by field: an authentication query, an attribute query and
 * an authorization query, then an artifact request and an assertion-ID request. A response holding
 * an Assertion and an AssertionList is checked the same way. Written text is then altered so that
 * the reading constructors must refuse it with a SAML_ParseException whose message starts with the
 * expected bundle text.
 */
package com.talbevel.jsaml.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talbevel.jsaml.assertion.SAML_AbstractAssertion;
import com.talbevel.jsaml.assertion.SAML_Assertion;
import com.talbevel.jsaml.assertion.SAML_AssertionList;
import com.talbevel.jsaml.assertion.SAML_AssertionSpecifier;
import com.talbevel.jsaml.assertion.SAML_AttributeDesignator;
import com.talbevel.jsaml.assertion.SAML_AuthenticationStatement;
import com.talbevel.jsaml.assertion.SAML_NameIdentifier;
import com.talbevel.jsaml.assertion.SAML_ParseException;
import com.talbevel.jsaml.assertion.SAML_Statement;
import com.talbevel.jsaml.assertion.SAML_Subject;
import com.talbevel.jsaml.assertion.SAML_Utilities;

import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;

import org.junit.Test;
import org.w3c.dom.Element;

public class ProtocolTest
{
	static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.talbevel.jsaml.protocol.LocalStrings");

	static SAML_Subject subject()
	{
		return new SAML_Subject(new SAML_NameIdentifier[] {new SAML_NameIdentifier("example.org", "alice")});
	}

	/**
	 * Takes a request through a full toString, textToDoc and element-constructor cycle, so every
	 * check below covers both the writer and the reader.
	 */
	static SAML_Request readBack(SAML_Request request) throws Exception
	{
		return new SAML_Request(SAML_Utilities.textToDoc(request.toString()).getDocumentElement());
	}

	/**
	 * Reads the name of the first name identifier, which the fixture subject sets to alice.
	 */
	static String alice(SAML_SubjectQuery query)
	{
		return ((SAML_NameIdentifier) query.getSubject().getNameIdentifiers().next()).getName();
	}

	@Test
	public void readsBackEachKindOfRequest() throws Exception
	{
		SAML_Request read = readBack(new SAML_Request("R-1", new SAML_AuthenticationQuery("urn:bearer", subject())));
		assertEquals("R-1", read.getRequestID());
		assertEquals("1.0", read.getVersion());
		// A request built around a query object reads back as QUERY_BASED.
		assertEquals(SAML_Request.QUERY_BASED, read.getRequestType());
		SAML_AuthenticationQuery authn = (SAML_AuthenticationQuery) read.getQuery();
		assertEquals("urn:bearer", authn.getConfirmationMethod());
		assertEquals("alice", alice(authn));

		read = readBack(new SAML_Request("R-2", new SAML_AttributeQuery(SAML_AttributeQuery.PARTIAL,
			new SAML_AttributeDesignator[] {new SAML_AttributeDesignator("mail", "urn:attrs")}, subject())));
		SAML_AttributeQuery attributes = (SAML_AttributeQuery) read.getQuery();
		assertEquals(SAML_Query.ATTRIBUTE_QUERY, attributes.getQueryType());
		// The PARTIAL constant is written and read as the text Partial.
		assertEquals("Partial", attributes.getCompletenessSpecifier());
		SAML_AttributeDesignator designator = (SAML_AttributeDesignator) attributes.getAttributeDesignators().next();
		assertEquals("mail", designator.getAttributeName());
		assertEquals("urn:attrs", designator.getAttributeNamespace());
		assertEquals("alice", alice(attributes));

		read = readBack(new SAML_Request("R-3", new SAML_AuthorizationQuery("https://res/1", new String[] {"read", "write"},
			new SAML_AssertionSpecifier[] {new SAML_AssertionSpecifier("ID-0")}, subject())));
		SAML_AuthorizationQuery authz = (SAML_AuthorizationQuery) read.getQuery();
		assertEquals("https://res/1", authz.getResource());
		Iterator actions = authz.getActions();
		assertEquals("read", actions.next());
		assertEquals("write", actions.next());
		assertEquals("ID-0", ((SAML_AssertionSpecifier) authz.getEvidence().next()).getAssertionID());
		assertEquals("alice", alice(authz));
		// An authorization query with no resource must read back null. The reused ID is harmless
		// because each request is read on its own.
		authz = (SAML_AuthorizationQuery) readBack(new SAML_Request("R-3", new SAML_AuthorizationQuery(null, new String[] {"read"}, subject()))).getQuery();
		assertNull(authz.getResource());

		// Passing a single string makes an artifact request, read back as ARTIFACT_BASED. Its
		// markup characters must survive escaping.
		read = readBack(new SAML_Request("R-4", "artifact<1>&2"));
		assertEquals(SAML_Request.ARTIFACT_BASED, read.getRequestType());
		assertEquals("artifact<1>&2", read.getArtifact());

		// Passing a string array makes an ID-based request; the IDs come back in order and exactly
		// two of them.
		read = readBack(new SAML_Request("R-5", new String[] {"ID-1", "ID<2>&3"}));
		assertEquals(SAML_Request.ID_BASED, read.getRequestType());
		Iterator ids = read.getAssertionIDs();
		assertEquals("ID-1", ids.next());
		assertEquals("ID<2>&3", ids.next());
		assertFalse(ids.hasNext());
	}

	/**
	 * The parser is chosen by the root's local name: Request goes to SAML_Request and any other
	 * name to SAML_Response.
	 */
	static void assertRefused(String xml, String key) throws Exception
	{
		Element element = SAML_Utilities.textToDoc(xml).getDocumentElement();
		try
		{
			// If parsing succeeds, fail throws an AssertionError, which the SAML_ParseException
			// handler does not catch.
			if (element.getLocalName().equals("Request"))
			{
				new SAML_Request(element);
			}
			else
			{
				new SAML_Response(element);
			}
			fail("accepted: " + xml);
		}
		catch (SAML_ParseException e)
		{
			assertTrue(e.getMessage(), e.getMessage().startsWith(BUNDLE.getString(key)));
		}
	}

	@Test
	public void refusesARequestOfMixedContents() throws Exception
	{
		// A second kind of content is inserted before the closing tag of a valid request. The
		// replace depends on the writer's samlp prefix; with another prefix nothing is inserted
		// and the test fails as accepted.
		String ids = new SAML_Request("R-6", new String[] {"ID-1"}).toString();
		assertRefused(ids.replace("</samlp:Request>", "<samlp:AssertionArtifact>a</samlp:AssertionArtifact></samlp:Request>"),
			"request.exception.multiplecontents");
		// The same mix from the other side: an artifact request gains an assertion ID.
		String artifact = new SAML_Request("R-7", "a").toString();
		assertRefused(artifact.replace("</samlp:Request>", "<samlp:AssertionID>ID-1</samlp:AssertionID></samlp:Request>"),
			"request.exception.multiplecontents");
	}

	@Test
	public void readsBackAResponse() throws Exception
	{
		SAML_Assertion assertion = new SAML_Assertion("ID-1", "idp.example",
			new SAML_AuthenticationStatement("urn:password", new Date(), subject()));
		SAML_AssertionList list = new SAML_AssertionList("ID-2", "idp.example", new SAML_Statement[] {
			new SAML_AuthenticationStatement("urn:password", new Date(), subject())});
		// The response mixes both assertion types, and they must come back in the same order as
		// their own classes.
		SAML_Response written = new SAML_Response("S-1", SAML_Response.SUCCESS, "R-1",
			new SAML_AbstractAssertion[] {assertion, list});
		SAML_Response read = new SAML_Response(SAML_Utilities.textToDoc(written.toString()).getDocumentElement());
		assertEquals("S-1", read.getResponseID());
		assertEquals("R-1", read.getInResponseTo());
		assertEquals("Success", read.getStatusCode());
		Iterator assertions = read.getAssertions();
		assertEquals("ID-1", ((SAML_Assertion) assertions.next()).getAssertionID());
		assertEquals("ID-2", ((SAML_AssertionList) assertions.next()).getAssertionID());
		assertFalse(assertions.hasNext());

		// Deleting the exact attribute text removes the status code, which relies on the writer
		// emitting StatusCode="Success" with that spelling and quoting.
		assertRefused(written.toString().replace("StatusCode=\"Success\"", ""), "protocol.exception.nostatuscode");
	}
}
