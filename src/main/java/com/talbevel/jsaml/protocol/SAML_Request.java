package com.talbevel.jsaml.protocol;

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
 * A Request allows a requester to place a query with some
 * authority. There are three possible types of queries:
 * <UL>
 *	<LI>Query :: Request specifies a subset of assertions that
 *                are to be returned based on the type of query
 *                requester makes.
 *	<LI>Artifact :: Specifies an artifact, portable identifier
 *		that a consumer can be used to reference an individual
 *		assertion.
 *	<LI>AssertionID :: Request can specify a list of assertion
 *		that the requester is interested in. The responder will
 * 		return all of the assertions that it knows the requester
 *		is interested in and can legally return.
 * </UL>
 * @see			SAML_Query
 * @see			SAML_AbstractRequest
 */

public class SAML_Request extends SAML_AbstractRequest {

	/**
	 * At most one kind of content is set: a query, an artifact, or one or more assertion IDs.
	 * getRequestType checks them in that order.
	 */
	private SAML_Query _query;
	private LinkedList _assertionIDs;	// List of assertion ID strings
	private String _artifact;

	/**
	 * These are the values getRequestType returns. It returns 0 when no content is set.
	 */
	public static final int QUERY_BASED = 1;
	public static final int ARTIFACT_BASED = 2;
	public static final int ID_BASED = 3;

	/**
	 * Creates a SAML_Request from a DOM element in the correct format.
	 * @param   element a DOM Element representing SAML request.
	 * @exception SAML_ParseException Thrown if the element can't be parsed to extract the request.
	 */

	public SAML_Request(Element element) throws SAML_ParseException {

		super(element);

		// The list is created before the walk, so AssertionID elements can be appended and later
		// size() calls never meet a null list.
		_assertionIDs = new LinkedList();		// Initialize assertion ID list

		// Walk through the elements in the request
		SAML_Utilities.checkElementTagName(element,"Request");
		NodeList nodes = element.getChildNodes();
		int numNodes = nodes.getLength();
		Element elem;

		// A query or an artifact may appear once, and it excludes AssertionID elements.
		// AssertionIDs may repeat but exclude any query or artifact. Any mix throws
		// SAML_ParseException, whatever the order in which the elements appear.
		boolean done = false;		// Set once a query or artifact has been read.
		boolean foundID = false;

		for(int i=0;i<numNodes;i++) {

			// If this is an element node, process it.
			int type = nodes.item(i).getNodeType();

			if(type == Node.ELEMENT_NODE) {

				elem = (Element) nodes.item(i);

				// Tags are compared by local name only, so any namespace prefix matches.
				String currentType = SAML_Utilities.stripNamespace(elem.getTagName());

				if(currentType.compareTo("AuthenticationQuery")==0) {
					if (done || foundID) {
						StringBuffer buff = new StringBuffer();
						buff.append(_ResourceBundle.getString("request.exception.multiplecontents"));
						buff.append("\n");
						throw new SAML_ParseException(buff.toString());
					}
					_query = new SAML_AuthenticationQuery(elem);
					done = true;
				} else if (currentType.compareTo("AttributeQuery")==0) {
					if (done || foundID) {
						StringBuffer buff = new StringBuffer();
						buff.append(_ResourceBundle.getString("request.exception.multiplecontents"));
						buff.append("\n");
						throw new SAML_ParseException(buff.toString());
					}
					_query = new SAML_AttributeQuery(elem);
					done = true;
				} else if(currentType.compareTo("AuthorizationQuery")==0) {
					if (done || foundID) {
						StringBuffer buff = new StringBuffer();
						buff.append(_ResourceBundle.getString("request.exception.multiplecontents"));
						buff.append("\n");
						throw new SAML_ParseException(buff.toString());
					}
					_query = new SAML_AuthorizationQuery(elem);
					done = true;
				} else if(currentType.compareTo("AssertionArtifact")==0) {
					if (done || foundID) {
						StringBuffer buff = new StringBuffer();
						buff.append(_ResourceBundle.getString("request.exception.multiplecontents"));
						buff.append("\n");
						throw new SAML_ParseException(buff.toString());
					}
					_artifact = SAML_Utilities.getFirstChildValue(elem);
					done = true;
				} else if(currentType.compareTo("AssertionID")==0) {
					foundID=true;
					if (done) {
						StringBuffer buff = new StringBuffer();
						buff.append(_ResourceBundle.getString("request.exception.multiplecontents"));
						buff.append("\n");
						throw new SAML_ParseException(buff.toString());
					}
					// Each AssertionID is appended in document order, and duplicates are kept.
					_assertionIDs.add(SAML_Utilities.getFirstChildValue(elem));
				} else {
					// Ignore unknown elements in request
				}
			}
		}

	}

	/**
	 * Creates a SAML_Request based on a query. This constructor
	 * is used when constructing a Request to send a particular
	 * kind of query to a third party.
	 * @param requestID the Request ID.
	 * @param query the query of which this is a request.
	 */

	public SAML_Request(String requestID, SAML_Query query) {
		// Only the query is set. If query is null, getRequestType returns 0.
		_query = query;
		_assertionIDs = new LinkedList();
		_artifact=null;
		// A null requestID leaves _requestID with the value it already holds.
		if(requestID != null) {
			_requestID = requestID;
		}
	}

	/**
	 * Creates a SAML_Request based on an artifact to retrieve.
	 * This construtor is used when constructing a request to
	 * send to a third party in order to retrieve an assertion
	 * which had been generated using the artifact profile.
	 * @param requestID the Request ID.
	 * @param artifact the assertion artifact.
	 */

	public SAML_Request(String requestID, String artifact) {
		_query = null;
		_assertionIDs = new LinkedList();
		_artifact = artifact;
		if(requestID != null) {
			_requestID = requestID;
		}
	}

	/**
	 * Creates a SAML_Request based on an array of assertion IDs
	 * to retrieve. This construtor is used when constructing a
	 * request to send to a third party in order to retrieve an
	 * assertion.
	 * @param requestID the Request ID.
	 * @param ids the array of ids to retrieve.
	 */

	public SAML_Request(String requestID, String[] ids) {
		_query = null;
		_assertionIDs = new LinkedList();
		_artifact = null;
		// If no IDs end up in the list, getRequestType returns 0.
		SAML_Utilities.arrayToLinkedList(ids, _assertionIDs);
		if(requestID != null) {
			_requestID = requestID;
		}
	}

	/**
	 * Returns the request type.
	 * @return  This method returns 0 if an erroneous request is constructed.
	 *		Otherwise it will return one of the three values
	 *		described above.
	 */

	public int getRequestType() {
		// The checks run in precedence order, so a query wins over an artifact, and an artifact
		// wins over IDs.
		int type = 0;
		if(_query != null) {
			type = QUERY_BASED;
		} else if(_artifact != null) {
			type = ARTIFACT_BASED;
		} else if(_assertionIDs.size() > 0) {
			type = ID_BASED;
		}
		return type;
	}

	/**
	 * Returns the request's query. This query may an authentication,
	 * attribute, or authorization query.
	 * @return  This method returns the query stored in the
	 *		SAML_Request. If one doesn't exist, <I>null</I> is returned.
	 */

	public SAML_Query getQuery() {
		return _query;
	}

	/**
	 * Returns the request's artifact.
	 * @return  This method returns the artifact stored in the
	 *		SAML_Request.
	 */

	public String getArtifact() {
		return _artifact;
	}

	/**
	 * Returns an iterator over a copy of all of the assertion IDs requested.
	 * @return  This returns a listiterator over the ids requested in the
	 *		Request. Returns <I>null</I> if the Request contained no ID
	 *		request.
	 */

	public Iterator getAssertionIDs() {
		// This returns null rather than an empty iterator when there are no IDs, so callers must
		// check for null. The clone keeps remove or add on the iterator from reaching this
		// request's list.
		ListIterator i = null;
		if(_assertionIDs.size() > 0) {
			LinkedList l = (LinkedList)_assertionIDs.clone();
			i = l.listIterator(0);
		}
		return i;
	}

	/**
	 * Returns the SAML_Request in XML form.
	 * @return Returns SAML_Request in XML form.
	 */

	public String toString() {
		// The default output includes namespaces and pretty-print whitespace.
		return toString(true, true);
	}

	/**
	 * Returns the SAML_Request in XML form, possibly with namespaces fully qualified
	 * and whitespace for pretty printing.
	 * @param doNamespace Whether to write namespace information.
	 * @param doWhitespace Whether to write prettified XML.
	 * @return Returns SAML_Request in XML form.
	 */

	public String toString(boolean doNamespace, boolean doWhitespace) {

		StringWriter xml = new StringWriter();
		String names[] ={"MajorVersion","MinorVersion","RequestID"};
		String values[]= {String.valueOf(_majorVersion),
			String.valueOf(_minorVersion),_requestID};

		xml.write(writeOpenTag("Request",names,values,
			doNamespace, doWhitespace, false, true));

		// Write the contents of the request

		if(_query != null) {
			// The query is always written without whitespace, whatever doWhitespace says.
			xml.write(_query.toString(doNamespace, false));
		}
		// Each kind of content is written independently, so the output holds whatever fields are
		// set, in the order query, artifact, IDs.
		if(_artifact != null) {
			xml.write(writeOpenTag("AssertionArtifact",null,null,
				doNamespace, doWhitespace, false, false));
			xml.write(SAML_Utilities.escapeXml(_artifact));
			xml.write(writeCloseTag("AssertionArtifact", doNamespace));
		}
		if(_assertionIDs.size() > 0) {

			// Write assertion IDs if present.
			ListIterator i = _assertionIDs.listIterator(0);
			while(i.hasNext()) {
				xml.write(writeOpenTag("AssertionID",null,null,
					doNamespace, doWhitespace, false, false));
				xml.write(SAML_Utilities.escapeXml((i.next()).toString()));
				xml.write(writeCloseTag("AssertionID", doNamespace));
			}
		}

		xml.write(writeCloseTag("Request", doNamespace));

		return xml.toString();

	}

}
