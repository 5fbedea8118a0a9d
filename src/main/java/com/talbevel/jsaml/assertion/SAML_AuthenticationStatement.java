/*
 * Represents an authentication statement: a subject, the method used to authenticate, the instant
 * it happened and an optional locality. It is built from values or parsed from an
 * AuthenticationStatement element, where the superclass reads the element first, then the method
 * and instant attributes are required and the instant is parsed with SAML_UCTDateFormat. Output
 * nests the subject and then the locality inside an AuthenticationStatement element whose
 * attributes carry the method and the formatted instant.
 */
package com.talbevel.jsaml.assertion;

import java.io.StringWriter;
import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Element;

/** Holds information about an authentication statement.
 *  Provides methods to access and display information about an authentication statement.*/
public class SAML_AuthenticationStatement extends SAML_SubjectStatement {	

	private Date _authenticationInstant;
	private String _authenticationMethod;	
	private SAML_AuthenticationLocality _authenticationLocality;

	/**
	 * This form leaves the locality null, so toString writes no AuthenticationLocality child.
	 */
	public SAML_AuthenticationStatement(String AuthenticationMethod, Date AuthenticationInstant, SAML_Subject subject) {
		this._authenticationMethod = AuthenticationMethod;
		this._authenticationInstant = AuthenticationInstant;
		this._authenticationLocality = null;
		this._subject = subject;
	}
 
	public SAML_AuthenticationStatement(String AuthenticationMethod, Date AuthenticationInstant, SAML_AuthenticationLocality AuthenticationLocality,SAML_Subject subject) {
		this._authenticationMethod = AuthenticationMethod;
		this._authenticationInstant = AuthenticationInstant;
		this._authenticationLocality = AuthenticationLocality;
		this._subject = subject;
	}

	public SAML_AuthenticationStatement(Element el) throws SAML_ParseException {
		super(el);
		this._authenticationMethod = null;
		this._authenticationInstant = null;
		this._authenticationLocality = null;
		String fnd;
		String fndMethod;
		Date fndDate = null;
		Element fndEl;
		SAML_Utilities.checkElementTagName(el,"AuthenticationStatement");

		/* All authentication statement elements must have an authenticationmethod. */
		fnd = SAML_Utilities.findAttributeNS(el,_nameSpaceURI,"AuthenticationMethod");
		// An absent AuthenticationMethod attribute comes back as an empty string and stops parsing
		// with a SAML_ParseException.
		if (fnd.compareTo("") == 0) {
 			fnd = _ResourceBundle.getString("authentication.exception.noauthenticationmethod") + "\n";			
 			throw new SAML_ParseException(fnd);			
		} 
		fndMethod = fnd;
	
		/* All authentication statement elements must have an authenticationinstant. */
		fnd = SAML_Utilities.findAttributeNS(el,_nameSpaceURI,"AuthenticationInstant");
		if (fnd.compareTo("") == 0) {
 			fnd = _ResourceBundle.getString("authentication.exception.noauthenticationinstant") + "\n";			
 			throw new SAML_ParseException(fnd);						
		} else {
			// Text that SAML_UCTDateFormat cannot parse is rethrown as a SAML_ParseException
			// naming the bad value in parentheses, with the ParseException kept as its cause.
			try {
				fndDate = SAML_UCTDateFormat.parse(fnd);
			} catch (ParseException pe) {
				fnd = _ResourceBundle.getString("assertion.exception.dateformat") + "(" + fnd + ")\n";			
				throw new SAML_ParseException(fnd, pe);
			}
		}
		
		// The locality is optional: when no element is returned the field stays null, while a
		// locality element with the wrong tag throws from the SAML_AuthenticationLocality
		// constructor.
		fndEl = SAML_Utilities.getSingleElementNS(el,_nameSpaceURI,"AuthenticationLocality");
		if (fndEl != null)  {
			_authenticationLocality  = new SAML_AuthenticationLocality(fndEl);
		}
		
		// The fields are assigned only here, after both required attributes have been read and the
		// instant parsed.
		this._authenticationInstant = fndDate;
		this._authenticationMethod = fndMethod;		
	}
	
	
	
	/* (non-Javadoc)specifies that this statement is an SAML_AuthenticationStatement. 
	 * @see com.talbevel.jsaml.assertion.SAML_Statement#getStatementType()
	 */
	public int getStatementType() {
			return AUTHENTICATION_STATEMENT;
	}	
	
	public String getAuthenticationMethod() 
	{
		return this._authenticationMethod;
	}
	
	public Date getAuthenticationInstant()
	{
		return this._authenticationInstant;
	}
	
	public SAML_AuthenticationLocality getAuthenticationLocality()
	{
		return this._authenticationLocality;
	}	
	
	public String toString() {
			return this.toString(true, false);
	}

	public String toString(boolean usePrefix, boolean useDefault) {
		StringWriter sw = new StringWriter();
		// Method and instant are written as attributes of a tag left open for the children; the
		// instant goes through SAML_UCTDateFormat.format, the same class that parses it on input.
		sw.write(writeOpenTag("AuthenticationStatement", new String[] {"AuthenticationMethod","AuthenticationInstant"}, new String[] {_authenticationMethod,SAML_UCTDateFormat.format(_authenticationInstant)}, usePrefix, useDefault, false,true));
		if (_subject != null) {
			sw.write(_subject.toString(usePrefix,false));
		}
		if (_authenticationLocality != null) {
			sw.write(_authenticationLocality.toString(usePrefix, false));
		}
		sw.write(writeCloseTag("AuthenticationStatement", usePrefix));
		return sw.toString();
	}
}
