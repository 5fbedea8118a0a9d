package com.talbevel.jsaml.protocol;

import com.talbevel.jsaml.assertion.SAML_ParseException;
import com.talbevel.jsaml.assertion.SAML_Subject;
import com.talbevel.jsaml.assertion.SAML_Utilities;

import org.w3c.dom.Element;

/**
 * A subject query is a query that requests information abpout
 * a subject. This class is abstract and SAML subject queries
 * should subclass this category of queries.
 * @see			SAML_Query
 */

public abstract class SAML_SubjectQuery extends SAML_Query {

	protected SAML_Subject _subject = null;

	/**
	 * Builds a SAML_SubjectQuery object from an XML document
	 * object. This constructor is typically called from within the
	 * constructor of the particular type of query.
	 * @param queryElement element containing the query to be parsed.
	 * @exception SAML_ParseException exception thrown if parsing goes wrong.
	 */

	protected SAML_SubjectQuery(Element queryElement) throws SAML_ParseException {

		// The Subject element is looked up by namespace under the query. _subject stays null if no
		// element comes back.
		Element subjNode = SAML_Utilities.getSingleRequiredElementNS(queryElement,_SAMLNameSpaceURI,"Subject");
		if (subjNode != null){
			_subject = new SAML_Subject(subjNode);
		}
	}

	/**
	 * This form is for subclasses that fill _subject themselves. getSubject returns null until
	 * they do.
	 */
	protected SAML_SubjectQuery() {
	}

	/**
	 * Retrieves the subject object associated with this object. The SAML_Subject
	 * object contains the info about the Subject.
	 * @return returns the subject associated with this object.
	 */

	public SAML_Subject getSubject() {
		return _subject;
	}

}
