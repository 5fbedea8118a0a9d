package com.talbevel.jsaml.assertion;

import java.io.StringWriter;

import org.w3c.dom.Element;

/**
  * This class implements NameIdentifier.  It contains name and domain
  * data.
  * <p>
  * The NameIdentifier is a limited naming system for subjects.  <b>Not</b>
  * a globally unique format. 
  */
  
public class SAML_NameIdentifier extends SAML_Base {

    /**
     * Both fields stay null if the two-argument constructor is given nulls; the Element
     * constructor never leaves either of them empty.
     */
    private String _SecurityDomain;
    private String _Name;
    
    /** 
      *  This method constructs a descriptor (NameIdentifier) of
      *  a subject for SAML.  <code>domain</code> is not a Domain Name but 
      *  a value that is used to qualify names.
      *
      *  @param domain Name resolution domain
      *  @param name Subject name to use 
      */
      
    public SAML_NameIdentifier(String domain, String name) {
        // Values are stored as given, without the non-empty checks that the Element constructor
        // applies.
        super();
        _SecurityDomain = domain;
        _Name = name;
    }

    /**
      * This constructor parses a DOM Element and extracts the identification 
      * data for the NameIdentifier.  At least a SecurityDomain and Name are
      * required attributes.
      *
      * @param idElement DOM element to use for NameIdentifier data.
      * @exception com.talbevel.jsaml.assertion.SAML_ParseException on parse error.
      */
     
    public SAML_NameIdentifier(Element idElement) throws SAML_ParseException {
        super();
        
        _SecurityDomain = null;
        _Name = null;
        
        StringBuffer exceptionMessage;
        
        try {
            SAML_Utilities.checkElementTagName(idElement, "NameIdentifier");
        } catch (SAML_ParseException pe) {
            throw pe;
        }
        
        // An empty string means the attribute was not found in the SAML namespace or, where
        // allowed, unqualified; a present but empty attribute looks the same.
        String s = SAML_Utilities.findAttributeNS(idElement,
                                                  _nameSpaceURI,
                                                  "SecurityDomain");
        // An empty SecurityDomain is treated like a missing one and rejects the whole element.
        if (s.compareTo("") == 0) {
            exceptionMessage = new StringBuffer(
                _ResourceBundle.getString("nameidentifier.exception.nosecuritydomain"));
            exceptionMessage.append("\n");
            throw new SAML_ParseException(exceptionMessage.toString());
	    } else {
            _SecurityDomain = s;
        }
        
        // Name is checked only after SecurityDomain, so an element lacking both reports the domain
        // error.
        s = SAML_Utilities.findAttributeNS(idElement,
                                           _nameSpaceURI,
                                           "Name");
        if(s.compareTo("") == 0) {
            exceptionMessage = new StringBuffer(
                _ResourceBundle.getString("nameidentifier.exception.noname"));
            exceptionMessage.append("\n");
            throw new SAML_ParseException(exceptionMessage.toString());
        } else {
            _Name = s;
	    }
    }
    
    /**
      * Returns the Security Domain for the NameIdentifer
      *
      */
      
    public String getSecurityDomain() {
        return _SecurityDomain;
    }

    /**
      * Gets the Name of the NameIdentifier
      *
      */
      
    public String getName() {
        return _Name;
    }

    /** 
      * Returns XML representation of the 
      * NameIdentifier (pretty printed).
      * 
      */
      
    public String toString() {
        return this.toString(true, false);
    }

    /**
      * Returns XML representation of the 
      * NameIdentifier.
      * 
      * @param pretty  pretty prints XML if true
      */
      
    public String toString(boolean pretty, boolean debug) {
	    StringWriter resultWriter = new StringWriter();
	    String[] attributeNames = new String[2]; 
	    String[] attributeValues = new String[2];
	    
	    // Names and values are paired by index, so both arrays must keep the same order.
	    attributeNames[0] = "SecurityDomain";
	    attributeNames[1] = "Name";
	    attributeValues[0] = this._SecurityDomain;
	    attributeValues[1] = this._Name;
	    
	    
	    resultWriter.write(this.writeOpenTag("NameIdentifier", 
	        attributeNames, attributeValues, pretty, debug, true, true));
	    
	    return resultWriter.toString();
    }

}
