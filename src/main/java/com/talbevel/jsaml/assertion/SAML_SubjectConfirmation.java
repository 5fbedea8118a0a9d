package com.talbevel.jsaml.assertion;

import com.ibm.xml.dsig.KeyInfo;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
  *
  SAML_SubjectConfirmation implements the SubjectConfirmation spec in
  a remarkably convienient manner.  It is a light wrapper around
  a XMLDSIG KeyInfo object.
  <p>
  The SAML_SubjectConfirmation class is closely tied to the XMLDSIG
  specification.
  <p>
  For relaxed  subject confirmations, create a SubjectConfirmation with
  only a confirmation method (String[]) and pass the arguments to
  the appropriate constructor.  You can add key info for
  strict subject confirmations by passing the optional inputs.
  <p>
  SuperClass: SAML_Base
 */
  
public class SAML_SubjectConfirmation extends SAML_Base {

    /**
     * Holds the method strings; toString writes each through toString inside its own
     * ConfirmationMethod tag, so entries must be non-null.
     */
    private LinkedList _confirmationMethods;
    /**
     * Null means absent, and toString then omits SubjectConfirmationData entirely.
     */
    private String _confirmationData = null;
    private KeyInfo _keyInfo = null;

    /**
      *
      Constructs a subject confirmation with a single confirmation method.

      @param method  subject confirmation method
      */
      
     public SAML_SubjectConfirmation(String method) {
	 _confirmationMethods = new LinkedList();
         _confirmationMethods.add(method);
     }

    /** 
      *
      @param method  subject confirmation method
      */
      
    public SAML_SubjectConfirmation(String[] method) {
        _confirmationMethods = new LinkedList();
        SAML_Utilities.arrayToLinkedList(method, _confirmationMethods);
    }
  
    /**
      *
      * Constructs a SAML_SubjectConfirmation object with 
      * the specified confirmation data and key info.
      *
      @param method          subject confirmation method type
      @param confirmationData  Subject confirmation data (String)
      @param keyInfo           XML DSIG KeyInfo for the subject
      */
      
    public SAML_SubjectConfirmation(String[] method, String confirmationData, 
                                    KeyInfo keyInfo) { 
        
        _confirmationMethods = new LinkedList();
        
	    _confirmationData = confirmationData;
	    _keyInfo = keyInfo;
        
	    SAML_Utilities.arrayToLinkedList(method, _confirmationMethods);
    }

    /**
      * This constructor parses a DOM Element into a SAML_SubjectConfirmation.
      * If it finds a KeyInfo in the SubjectConfirmation block, it builds a
      * KeyInfo object to represent it here.
      *
      * @param ddomElement the SubjectConfimation element to parse
      * @exception com.talbevel.jsaml.assertion.SAML_ParseException
      * 
      */
      
    public SAML_SubjectConfirmation(Element ddomElement) 
        throws SAML_ParseException {
        
        _confirmationData = null;
	    _keyInfo = null;
        _confirmationMethods = new LinkedList();
       
        // KeyInfo is looked up in the signature namespace from the resource bundle, not in the
        // SAML namespace.
        String dsigNamespace = _ResourceBundle.getString("saml.dsig.namespace.uri");
       
        StringBuffer exceptionMessage;
        
        try {
            SAML_Utilities.checkElementTagName(ddomElement, "SubjectConfirmation");
        } catch (SAML_ParseException pe) {
            throw pe;
        }
       
        Element confirmationData = null;
        // Returns null when absent, but throws if more than one SubjectConfirmationData appears at
        // any depth.
        confirmationData = SAML_Utilities.getSingleElementNS(ddomElement,
        _nameSpaceURI, "SubjectConfirmationData");
	
        if (confirmationData != null) {
            // The element must have at least one child node, and only the first child's value is
            // kept, so text split by a comment keeps only the part before it.
            this._confirmationData = SAML_Utilities.getFirstChildValue(confirmationData);
        }
		
        // See if they built us a key info.  If they did, let's build a
        // Key info here, else just use a null keyinfo.  Users of this class
        // are expected to do a null key check for a KeyInfo
        Element keyInfoElement = null;
        keyInfoElement = SAML_Utilities.getSingleElementNS(ddomElement, dsigNamespace, "KeyInfo");
        if(keyInfoElement != null) {
            try {
                // Any failure while building the KeyInfo is wrapped in a SAML_ParseException with
                // the cause attached.
                this._keyInfo = new KeyInfo(keyInfoElement);
            } catch (Exception e) { 
                exceptionMessage = new StringBuffer(_ResourceBundle.getString("authenticator.exception.keyinfobuild"));
                exceptionMessage.append("\n");
                throw new SAML_ParseException(exceptionMessage.toString(), e);
            }
        }
        
        // process the children of SubjectConfirmation
        // note that we can have more than one confirmation method
        NodeList children = ddomElement.getElementsByTagNameNS(_nameSpaceURI, "ConfirmationMethod");

        // At least one ConfirmationMethod at any depth is required; this is checked only after the
        // optional data and KeyInfo have been read.
        if (children.getLength() > 0) {
            int childrenLimit = children.getLength();
            for (int i = 0; i < childrenLimit; i++) {
                if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    // Same rule as the data: each method element needs a child node, and only the
                    // first child's value is taken.
                    this._confirmationMethods.add(SAML_Utilities.getFirstChildValue(children.item(i)));
                }
            }
        } else {
            exceptionMessage = new StringBuffer(_ResourceBundle.getString("subjectconfirmation.exception.nomethods"));
	        exceptionMessage.append("\n");
            throw new SAML_ParseException(exceptionMessage.toString());
        }
    }
    
    /**
      * Gets an iterator over a copy of the confirmation methods.
      *
      * @return iterator over confirmation methods in a subject 
      *         confirmation
      */

    public Iterator getConfirmationMethods() {
	    // The clone is shallow, so the iterator is unaffected by later changes to this object.
	    LinkedList l = (LinkedList)_confirmationMethods.clone();
	    return l.listIterator(0);
    }

    /** 
      * Gets the data for a subject confirmation
      *
      * @return subject confirmation data (null if there 
      *         is no data)
      */
      
    public String getConfirmationData() {
        return this._confirmationData;
    }

    /**
      * Returns the KeyInfo for a SubjectConfirmation.
      * Here, the KeyInfo is the XMLDSIG KeyInfo
      * component.  This may be <code>null</code>
      * if there was no KeyInfo in the input XML document
      * or if the SubjectConfirmation object was constructed
      * without one.
      *
      * @return A XMLDSIG KeyInfo object (<code>null</code> if none present)
      */
      
     public KeyInfo getKeyInfo() {
         return this._keyInfo;
     }
    
    /**
      * Converts subject confirmation object to XML
      * string (pretty printed).
      *
      */
      
    public String toString() {
        return this.toString(true, false);
    }
    
    /**
      * Converts subject confirmation object to XML
      * string.  Optionally can pretty print the XML.
      *
      @param pretty pretty prints XML if true
      */

    public String toString(boolean pretty, boolean debug) {

        StringWriter resultWriter = new StringWriter();
        
        // write the open SubjectConfirmation tag
        resultWriter.write(this.writeOpenTag("SubjectConfirmation", null, null, pretty,debug, false, true));
        
        /*
         *  -- SubjectConfirmation
         *   -- ConfirmationMethod(s)
         *   -- SubjectConfirmationData
         *   -- KeyInfo
         */
         
        // write all the ConfirmationMethods
        if (this._confirmationMethods.size() > 0) {
            // Output order is fixed: methods, then data, then KeyInfo.
            Iterator i = this.getConfirmationMethods();
            while(i.hasNext()) {
                resultWriter.write(this.writeOpenTag("ConfirmationMethod", 
                                                     null, null, pretty, debug,
                                                     false, false));
                resultWriter.write(SAML_Utilities.escapeXml(i.next().toString()));
                resultWriter.write(this.writeCloseTag("ConfirmationMethod", pretty));  
            }
        }
        
        if (this._confirmationData != null) {
            resultWriter.write(this.writeOpenTag("SubjectConfirmationData", null, null, pretty,  debug, false, false));
            resultWriter.write(SAML_Utilities.escapeXml(this._confirmationData));
            resultWriter.write(this.writeCloseTag("SubjectConfirmationData", pretty)); 
        }
      
        if (this._keyInfo != null) {
            // The KeyInfo goes through the canonicaliser, not writeOpenTag, so the pretty setting
            // does not apply to it.
            Element k = this._keyInfo.getKeyInfo();
            // A serialisation failure is only printed; the result then lacks the KeyInfo but still
            // gets the newline and the close tag.
            try {
                String ki = SAML_Utilities.elementToText(k, false);
                resultWriter.write(ki);
            } catch(Exception e){
                e.printStackTrace(); 
            }
            resultWriter.write("\n");  
        }
        
        // write the close SubjectConfirmation tag
        resultWriter.write(this.writeCloseTag("SubjectConfirmation", pretty));
        
        return resultWriter.toString();
    }

}
