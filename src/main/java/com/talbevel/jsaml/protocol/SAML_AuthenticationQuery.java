/*
 * Represents an authentication query: a subject and an optional confirmation method, read from a
 * parsed AuthenticationQuery element or given directly. The superclass constructor parses the
 * shared request parts before the tag name is checked. toString writes the subject and, when set,
 * a ConfirmationMethod element with its text escaped.
 */
package com.talbevel.jsaml.protocol;

import com.talbevel.jsaml.assertion.SAML_ParseException;
import com.talbevel.jsaml.assertion.SAML_Subject;
import com.talbevel.jsaml.assertion.SAML_Utilities;

import java.io.StringWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SAML_AuthenticationQuery extends SAML_SubjectQuery
{
	protected String _confirmationMethod = null;

	public SAML_AuthenticationQuery(Element root) throws SAML_ParseException
	{
		super(root);
		SAML_Utilities.checkElementTagName(root,"AuthenticationQuery");
		// ConfirmationMethod is optional; when the element is absent, _confirmationMethod stays
		// null and toString leaves it out.
		Node confirmationMethodTextNode = SAML_Utilities.getSingleElementNS(root,_SAMLNameSpaceURI,"ConfirmationMethod");
		if (confirmationMethodTextNode != null)
		{
			_confirmationMethod = SAML_Utilities.getFirstChildValue(confirmationMethodTextNode);
		}
	}

	public SAML_AuthenticationQuery(String confirmationMethod, SAML_Subject subject)
	{
		_confirmationMethod = confirmationMethod;
		_subject = subject;
	}

	public String getConfirmationMethod()
	{
		return _confirmationMethod;
	}

	public int getQueryType()
	{
		return SAML_Query.AUTHENTICATION_QUERY;
	}

	public String toString()
	{
		return toString(true,false);
	}

	public String toString(boolean includeNSPrefixes, boolean incluedNSDeclarations)
	{
		StringWriter buffer = new StringWriter();

		buffer.write(writeOpenTag("AuthenticationQuery",null,null,includeNSPrefixes,incluedNSDeclarations,false,true));
		
		if (_subject != null)
		{
			buffer.write(_subject.toString(includeNSPrefixes,true));
		}

		if (_confirmationMethod != null)
		{
			// ConfirmationMethod carries its own SAML namespace declaration, since writeOpenTag
			// declares only the protocol prefix.
			buffer.write(writeSAMLOpenTag("ConfirmationMethod",null,null,includeNSPrefixes,true,false,false));
			buffer.write(SAML_Utilities.escapeXml(_confirmationMethod));
			buffer.write(writeSAMLCloseTag("ConfirmationMethod",includeNSPrefixes));
		}
		
		buffer.write(writeCloseTag("AuthenticationQuery",includeNSPrefixes));
		
		return buffer.toString();
	}
}
