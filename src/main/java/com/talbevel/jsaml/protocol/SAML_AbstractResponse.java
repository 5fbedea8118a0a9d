/*
 * Supplies the version, response ID and answered request ID that every response carries. One
 * constructor reads them from a parsed response element. The other builds a new response to a
 * given request, generating the response ID and taking the versions from the shared resource
 * bundle. Version defaults come from field initializers, which can read _ResourceBundle because
 * SAML_ProtocolBase's initializers run first.
 */
package com.talbevel.jsaml.protocol;

import com.talbevel.jsaml.assertion.SAML_ParseException;
import com.talbevel.jsaml.assertion.SAML_Utilities;

import org.w3c.dom.Element;

/**
 * Base for protocol responses.  Holds the protocol version, the response ID and
 * the ID of the request answered, and reads them from the required attributes
 * of a parsed response element.
 *
 */

public abstract class SAML_AbstractResponse extends SAML_ProtocolBase
{
    protected int _majorVersion = Integer.parseInt(_ResourceBundle.getString("saml.protocol.version.major"));
    protected int _minorVersion = Integer.parseInt(_ResourceBundle.getString("saml.protocol.version.minor"));
    protected String _responseID;
    protected String _inResponseTo;
    
    /**
     * Reads the four required attributes from the protocol namespace in the order major, minor,
     * response ID, in-response-to, and throws SAML_ParseException on the first that is missing or
     * empty. Fields are set only after all four pass. Both ID failures share one bundle message
     * and differ only by the suffix in parentheses. A non-numeric version makes Integer.parseInt
     * throw NumberFormatException.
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

    	String responseID = SAML_Utilities.findAttributeNS(root,_nameSpaceURI,"ResponseID");
    	if (responseID.compareTo("") == 0)
    	{
    		String buffer = _ResourceBundle.getString("assertion.exception.noID");
    	  	throw new SAML_ParseException(buffer+" (RESPONSE)\n");
    	}

    	String inResponseTo = SAML_Utilities.findAttributeNS(root,_nameSpaceURI,"InResponseTo");
    	if (inResponseTo.compareTo("") == 0)
    	{
    		String buffer = _ResourceBundle.getString("assertion.exception.noID");
    	  	throw new SAML_ParseException(buffer+" (INRESPONSETO)\n");
    	}

    	_majorVersion = Integer.parseInt(majorVersion);
    	_minorVersion = Integer.parseInt(minorVersion);
    	_responseID = responseID;
    	_inResponseTo = inResponseTo;
    }
    
	/**
	 * The parsed attributes replace the version defaults set by the field initializers, and
	 * nothing here generates an ID.
	 */
	protected SAML_AbstractResponse(Element root) throws SAML_ParseException
	{
    	getRequiredAttributes(root);
    }

    /**
     * inResponseTo is stored as given, with no check, and is returned unchanged by
     * getInResponseTo.
     */
    protected SAML_AbstractResponse(String inResponseTo)
    {
    	_responseID = SAML_Utilities.generateID();
       	_majorVersion = Integer.parseInt(_ResourceBundle.getString("saml.protocol.version.major"));
       	_minorVersion = Integer.parseInt(_ResourceBundle.getString("saml.protocol.version.minor"));
        _inResponseTo = inResponseTo;
    }
    
    public String getResponseID()
    {
    	return _responseID;
    }
    
    public String getInResponseTo()
    {
    	return _inResponseTo;
    }
    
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
