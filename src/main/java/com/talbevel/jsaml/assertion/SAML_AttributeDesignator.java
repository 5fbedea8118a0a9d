package com.talbevel.jsaml.assertion;

import java.io.StringWriter;

import org.w3c.dom.Element;

/** Holds information about an attribute.
 *  Provides methods to access and display information about an attribute.*/
public class SAML_AttributeDesignator extends SAML_Base {	
	
	protected String _name;
	protected String _nameSpace;
	
	public SAML_AttributeDesignator (String name, String nameSpace) {
		this._name = name;
		this._nameSpace = nameSpace;
	}	
	
	/**
	 * Parses an AttributeDesignator or an Attribute element. Both AttributeName and
	 * AttributeNamespace must be non-empty, or a SAML_ParseException is thrown.
	 */
	public SAML_AttributeDesignator (Element el) throws SAML_ParseException  {
		_name = null;
		_nameSpace = null;
		String fnd;

		//Verify that the element we received is correct for this object.
		fnd = SAML_Utilities.stripNamespace(el.getTagName());
		// The prefix is stripped and case is ignored, so "saml:attribute" also passes this check.
		if ((fnd.compareToIgnoreCase("AttributeDesignator") != 0) &&
		    (fnd.compareToIgnoreCase("Attribute") != 0)){
				fnd = _ResourceBundle.getString("saml.exception.wrongelement") + " Found "+ fnd + " when I was looking for AttributeDesignator or Attribute\n";
				throw new SAML_ParseException(fnd);
		}
		
		//Check to make sure there was an AttributeName attribute.
		fnd = SAML_Utilities.findAttributeNS(el, _nameSpaceURI, "AttributeName");
		// An empty value is rejected the same way as an absent one.
		if (fnd.compareTo("") == 0)  {
			fnd = _ResourceBundle.getString("attributedesignator.exception.noattributename") + "\n";			
 			throw new SAML_ParseException(fnd);
		} 
		
		else {
			_name = fnd;
		}
		
		//Check to make sure there was  an AttributeNamespace attribute.
		fnd = SAML_Utilities.findAttributeNS(el, _nameSpaceURI, "AttributeNamespace");
		if (fnd.compareTo("") == 0) {
			fnd = _ResourceBundle.getString("attributedesignator.exception.noattributenamespace") + "\n";			
 			throw new SAML_ParseException(fnd);
		} 		

		else {
			_nameSpace = fnd;
		}
	}
	
	public String getAttributeName() {
		return _name;
	}
	
	public String getAttributeNamespace() {
		return _nameSpace;
	}
	
	
	public String toString() {
		return this.toString(true, false);
	}
	
	/**
	 * Always writes a self-closing AttributeDesignator tag, even when this object was parsed from
	 * an Attribute element.
	 */
	public String toString(boolean usePrefix, boolean useDefault) {
		StringWriter sw = new StringWriter();
		sw.write(writeOpenTag("AttributeDesignator", new String[] {"AttributeName", "AttributeNamespace"}, new String[] {_name, _nameSpace}, usePrefix, useDefault,true,true));
		return sw.toString();
	}	
}
