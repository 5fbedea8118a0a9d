package com.talbevel.jsaml.protocol;

import com.talbevel.jsaml.assertion.SAML_AbstractAssertion;
import com.talbevel.jsaml.assertion.SAML_Assertion;
import com.talbevel.jsaml.assertion.SAML_AssertionList;
import com.talbevel.jsaml.assertion.SAML_ParseException;
import com.talbevel.jsaml.assertion.SAML_Utilities;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A SAML_Response is typically returned to a client as a result
 * of a SAML request. Responses may contain 0 or more assertions.
 * If an assertion was intended for a particular consumer, then it
 * is wrapped in a wrapper element called an AssertionList. This
 * list also serves to provide integrity at the message level across
 * the assertions. Each asertion can be handled individually
 * outside this protocol layer, but the message must be handled
 * atomically and processed as a whole.
 * @see         SAML_AbstractResponse
 */

public class SAML_Response extends SAML_AbstractResponse {

	/**
	 * This list holds SAML_Assertion and SAML_AssertionList objects, or the given array's items,
	 * in order. toString casts every entry to SAML_AbstractAssertion.
	 */
	LinkedList _assertions;				// List of assertions
	String _statusCode;

	/**
	 * These are common status values. A parsed response keeps any non-empty StatusCode without
	 * checking it against these.
	 */
	public static final String SUCCESS = "Success";
	public static final String FAILURE = "Failure";
	public static final String ERROR = "Error";
	public static final String UNKNOWN = "Unknown";

	/**
	 * Constructs a SAML_Response with no assertions.
	 * @param responseID responseID to use for this Response.
	 * @param statusCode status code to use for this Response.
	 * @param inResponseTo the request id that this message is responding to.
	 * @see #SAML_Response(java.lang.String, java.lang.String, java.lang.String, com.talbevel.jsaml.assertion.SAML_AbstractAssertion[])
	 */
	public SAML_Response(String responseID, String statusCode, String inResponseTo) {
		super(inResponseTo);

		_statusCode = statusCode;
		_assertions = new LinkedList();
		// A null responseID leaves _responseID with the value it already holds.
		if(responseID != null) {
			_responseID = responseID;
		}
	}

	/**
	 * Constructs a SAML_Response with a list of assertions.
	 * @param responseID the responseID to use in this ssertion.
	 * @param statusCode the status code to use in this assertion.
	 * @param inResponseTo the request id that this message is responding to.
	 * @param assertions the array of assertions to put in this response.
	 * @see #SAML_Response(java.lang.String, java.lang.String, java.lang.String)
	 */
	public SAML_Response(String responseID, String statusCode,
		String inResponseTo, SAML_AbstractAssertion[] assertions) {
		super(inResponseTo);

		_statusCode = statusCode;
		_assertions = new LinkedList();
		// The array items are appended in array order.
		SAML_Utilities.arrayToLinkedList(assertions, _assertions);
		if(responseID != null) {
			_responseID = responseID;
		}
	}

	/**
	 * Creates a SAML_Response from a DOM element in the correct format.
	 * @param element a DOM Element containing a Response.
	 * @exception SAML_ParseException A parsing problem occured.
	 */

	public SAML_Response(Element element) throws SAML_ParseException {

		super(element);

		_statusCode = null;
		_assertions = new LinkedList();

		SAML_Utilities.checkElementTagName(element,"Response");
		// Grab the StatusCode.
		String theStatusCode = SAML_Utilities.findAttributeNS(element,_nameSpaceURI,"StatusCode");
		// A StatusCode that comes back empty counts as missing and fails the parse before any
		// children are read.
		if(theStatusCode.compareTo("")==0) {
			StringBuffer buff = new StringBuffer();
			buff.append(_ResourceBundle.getString("protocol.exception.nostatuscode"));
			buff.append("\n");
			throw new SAML_ParseException(buff.toString());
		}
		_statusCode = theStatusCode;

		// Walk through the elements in the response
		NodeList nodes = element.getChildNodes();
		int numNodes = nodes.getLength();
		Element elem;
		for(int i=0;i<numNodes;i++) {

			// If this is an element node, process it.
			int type = nodes.item(i).getNodeType();

			if(type == Node.ELEMENT_NODE) {

				elem = (Element) nodes.item(i);

				// Since this returns only unqualified part of tag.
				String currentType = SAML_Utilities.stripNamespace(elem.getTagName());

				// Only Assertion and AssertionList children are kept, in document order. Any other
				// element is skipped.
				if(currentType.compareTo("Assertion")==0) {
					_assertions.add(new SAML_Assertion(elem));
				} else if(currentType.compareTo("AssertionList")==0) {
					_assertions.add(new SAML_AssertionList(elem));
				} else {
					// Ignore unknown elements in response
				}
			}
		}

	}

	/**
	 * Returns the response's status code
	 * @return  This method returns status code of SAML_Response
	 */

	public String getStatusCode () {
		return _statusCode;
	}

	/**
	 * The status code is replaced without any check on its value.
	 */
	protected void setStatusCode(String theStatusCode) {
		_statusCode = theStatusCode;
	}

	/**
	 * Returns an iterator over all of the assertions outside of
	 * assertion lists. Note that all of the assertions in a list
	 * are returned as a group without independent access.
	 * @return  This method returns a ListIterator over the
	 *		assertions and assertion lists returned in this
	 *		response. The listIterator will return objects
	 *		that are either the SAML_Assertion objects or
	 *		assertion lists. It is up to users of this class
	 *		to check for the type of the object before
	 *		attempting to access the underlying object.
	 */

	public Iterator getAssertions() {
		// The list is cloned, so changes made through the iterator never reach this response. The
		// assertion objects themselves are shared.
		LinkedList l = (LinkedList)_assertions.clone();
		return l.listIterator(0);
	}

	/**
	 * Returns the SAML_Response in XML form.
	 * @return Returns SAML_Response in XML form.
	 */

	public String toString() {
		return toString(true, true);
	}

	/**
	 * Returns the SAML_Response in XML form, possibly with namespaces fully qualified
	 * and whitespace for pretty printing.
	 * @param doNamespace Whether to write namespace information.
	 * @param doWhitespace Whether to write prettified XML.
	 * @return Returns SAML_Response in XML form.
	 */

	public String toString(boolean doNamespace, boolean doWhitespace) {

		StringWriter xml = new StringWriter();
		String names[]={
			"MajorVersion","MinorVersion",
				"ResponseID","InResponseTo","StatusCode"};
		String values[]={String.valueOf(_majorVersion),
				String.valueOf(_minorVersion),
				_responseID,_inResponseTo,_statusCode};
		xml.write(writeOpenTag("Response",names,values, doNamespace, doWhitespace, false, true));
		if(_assertions.size() > 0) {

			// Write assertions if present.
			ListIterator i = _assertions.listIterator(0);
			while(i.hasNext()) {
					// Each entry must be a SAML_AbstractAssertion, or this cast throws
					// ClassCastException.
					xml.write(((SAML_AbstractAssertion)i.next()).toString(doNamespace, doWhitespace));
			}
		}
		xml.write(writeCloseTag("Response", doNamespace));
		return xml.toString();
	}

}
