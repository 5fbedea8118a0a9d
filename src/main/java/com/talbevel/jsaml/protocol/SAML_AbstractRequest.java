/*
 * Supplies the version and request ID that every request carries, either defaulted for a request
 * being built or read from a parsed element. These field initializers run after those of
 * SAML_ProtocolBase, so _ResourceBundle is already loaded when the version defaults are parsed
 * from it. Each new object also gets a freshly generated ID. The parsing constructor first runs
 * the no-argument one and then overwrites all three values from the element's attributes.
 */
package com.talbevel.jsaml.protocol;

import com.talbevel.jsaml.assertion.SAML_ParseException;
import com.talbevel.jsaml.assertion.SAML_Utilities;

import org.w3c.dom.Element;

/**
 * Base for protocol requests.  Holds the protocol version and the request ID,
 * and reads them from the required attributes of a parsed request element.
 *
 */

public abstract class SAML_AbstractRequest extends SAML_ProtocolBase
{
    protected int _majorVersion = Integer.parseInt(_ResourceBundle.getString("saml.protocol.version.major"));
    protected int _minorVersion = Integer.parseInt(_ResourceBundle.getString("saml.protocol.version.minor"));
    protected String _requestID = SAML_Utilities.generateID();
    
    /**
     * All three attributes are checked before any field is set, and a missing or empty one throws
     * SAML_ParseException with a bundle message. A version that is present but not a whole number
     * makes Integer.parseInt throw NumberFormatException instead.
     */
    protected void getRequiredAttributes(Element root) throws SAML_ParseException
    {
    	String majorVersion = SAML_Utilities.findAttributeNS(root,_nameSpaceURI,"MajorVersion");
    	if (majorVersion.compareTo("") == 0)
    	{
    		String buffer = _ResourceBundle.getString("protocol.exception.nomajorversion");
    	  	throw new SAML_ParseException(buffer+"\n");
    	}

    	String minorVersion = SAML_Utilities.findAttributeNS(root,_nameSpaceURI,"MinorVersion");
    	if (minorVersion.compareTo("") == 0)
    	{
    		String buffer = _ResourceBundle.getString("protocol.exception.nominorversion");
    	  	throw new SAML_ParseException(buffer+"\n");
    	}

    	String requestID = SAML_Utilities.findAttributeNS(root,_nameSpaceURI,"RequestID");
    	if (requestID.compareTo("") == 0)
    	{
    		String buffer = _ResourceBundle.getString("assertion.exception.noID");
    	  	throw new SAML_ParseException(buffer+" (REQUEST)\n");
    	}
    	
    	_majorVersion = Integer.parseInt(majorVersion);
    	_minorVersion = Integer.parseInt(minorVersion);
    	_requestID = requestID;
    }
    
	protected SAML_AbstractRequest(Element root) throws SAML_ParseException
	{
		this();
    	getRequiredAttributes(root);
    }

    protected SAML_AbstractRequest()
    {
       	_majorVersion = Integer.parseInt(_ResourceBundle.getString("saml.protocol.version.major"));
       	_minorVersion = Integer.parseInt(_ResourceBundle.getString("saml.protocol.version.minor"));
    }
    
    public String getRequestID()
    {
    	return _requestID;
    }

    /**
     * Joins the two numbers with a dot, so major 1 and minor 1 give "1.1".
     */
    public String getVersion()
    {
    	return new StringBuffer().append(String.valueOf(_majorVersion)).append(".").append(String.valueOf(_minorVersion)).toString();
    }

    public int getMajorVersion()
    {
    	return _majorVersion;
    }
    
    public int getMinorVersion()
    {
    	return _minorVersion;
    }
}
