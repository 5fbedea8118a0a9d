package com.talbevel.jsaml.assertion;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
  * This class implements the SAML Subject.
  */
  
public class SAML_Subject extends SAML_Base {
    
    /**
     * Each list holds only the type its add method and constructor accept; toString casts entries
     * back to that type and calls toString on each, so entries must be non-null.
     */
    private LinkedList _nameIdentifiers;
    private LinkedList _subjectConfirmations;
    private LinkedList _assertionSpecifiers;
    
    /*
     * This protected constructor instantiates
     * the three component containers.
     */
    
    protected SAML_Subject() {
        // All three lists exist before any constructor fills them, so the getters and toString
        // never see a null list.
        super();
        _nameIdentifiers = new LinkedList();
        _subjectConfirmations = new LinkedList();
        _assertionSpecifiers = new LinkedList();
    }

    /** 
      *
      * Takes an array of name identifiers to populate the
      * container.
      * <p>
      * @param nameIds  The array of NameIdentifiers  
      */

    public SAML_Subject(SAML_NameIdentifier[] nameIds) {
        // A null array leaves the list empty; unlike the Element constructor, nothing here
        // requires at least one entry.
        this();
        SAML_Utilities.arrayToLinkedList(nameIds, _nameIdentifiers);
    }

    /** 
      * Takes an array of subject confirmations to populate the
      * container.
      * <p>
      * @param subjectConfirmations  The array of subject confirmations.
      */
      
    public SAML_Subject(SAML_SubjectConfirmation[] subjectConfirmations) {
        this();
        SAML_Utilities.arrayToLinkedList(subjectConfirmations, _subjectConfirmations);
    }
    
    /**
      * Takes an array of assertion specifiers to populate the
      * container.
      * <p>
      * @param assertionSpecifiers  The array of assertion specifiers.
      */
  
    public SAML_Subject(SAML_AssertionSpecifier[] assertionSpecifiers) {
        this();
        SAML_Utilities.arrayToLinkedList(assertionSpecifiers, _assertionSpecifiers);
    }
    
    /**
      * This constructor parses a DOM Element and extracts the Subject
      * data.
      *
      * <p>
      * @param subjectElement DOM element to use for subject data.
      * @exception com.talbevel.jsaml.assertion.SAML_ParseException on parse error.
      */

    public SAML_Subject(Element subjectElement) throws SAML_ParseException {
        this();

        StringBuffer exceptionMessage;

        try {
            SAML_Utilities.checkElementTagName(subjectElement, "Subject");
        } catch (SAML_ParseException pe) {
            throw pe;
        }

        // The total across all three kinds; the subject is rejected only when it stays zero.
        int subjectOptionCount = 0;

        // look for Subject Confirmations
        NodeList subjectConfirmationNodes = subjectElement.getElementsByTagNameNS(_nameSpaceURI, "SubjectConfirmation");
        
        // getElementsByTagNameNS matches descendants at any depth, so matching elements nested
        // deeper inside the Subject are also collected.
        if (subjectConfirmationNodes.getLength() > 0) {
            int subjectConfirmationNodesLimit = subjectConfirmationNodes.getLength();
            Node iNode = null;
            SAML_SubjectConfirmation sc = null;
            for (int i = 0; i < subjectConfirmationNodesLimit; i++) {
                iNode = subjectConfirmationNodes.item(i);
                if (iNode.getNodeType() == Node.ELEMENT_NODE) {
                    // A parse error in any one child aborts the whole Subject; the entries already
                    // added are lost with the object.
                    sc = new SAML_SubjectConfirmation( (Element) subjectConfirmationNodes.item(i));
                    _subjectConfirmations.add(sc);
                    subjectOptionCount++;
                }
            }
        }
        
        // look for Name Identifiers
        NodeList nameIdentifierNodes = subjectElement.getElementsByTagNameNS(_nameSpaceURI, "NameIdentifier");
        // Parse order (confirmations, identifiers, specifiers) differs from toString order
        // (identifiers first); each list keeps document order within itself.
        if (nameIdentifierNodes.getLength() > 0) {
            int nameIdentifierNodesLimit = nameIdentifierNodes.getLength();
            Node iNode = null;
            SAML_NameIdentifier ni = null;
            for (int i = 0; i < nameIdentifierNodesLimit; i++) {
                iNode = nameIdentifierNodes.item(i);
                if (iNode.getNodeType() == Node.ELEMENT_NODE) {
                    ni = new SAML_NameIdentifier( (Element) nameIdentifierNodes.item(i));
                    _nameIdentifiers.add(ni);
                    subjectOptionCount++;
                }
            }
        }
        
        // look for AssertionSpecifiers
        NodeList assertionSpecifierNodes = subjectElement.getElementsByTagNameNS(_nameSpaceURI, "AssertionSpecifier");
        if (assertionSpecifierNodes.getLength() > 0) {
            int assertionSpecifierNodesLimit = assertionSpecifierNodes.getLength();
            Node iNode = null;
            SAML_AssertionSpecifier as = null;
            for(int i=0;i<assertionSpecifierNodesLimit;i++) {
                iNode = assertionSpecifierNodes.item(i);
                if(iNode.getNodeType() == Node.ELEMENT_NODE) {
                    as = new SAML_AssertionSpecifier( (Element) assertionSpecifierNodes.item(i));
                    _assertionSpecifiers.add(as);
                    subjectOptionCount++;
                }
            }
        }

        // Reached only after all three searches; a Subject with no child of any of the three kinds
        // is rejected.
        if (subjectOptionCount < 1) {  // we need something to identify the subject
            exceptionMessage = new StringBuffer(_ResourceBundle.getString("subject.exception.nocontents"));
            throw new SAML_ParseException(exceptionMessage.toString());
        }
    }

    /**
      * This is a convienience method to add a NameIdentifer to
      * the container.
      * <p>
      * @param add the NameIdentifier to add
      */
      
    public boolean addNameIdentifier(SAML_NameIdentifier add) {
        // Callers must pass a non-null identifier, since toString calls toString on every entry.
        return _nameIdentifiers.add(add);
    }

    /**
      * This convienience method adds a subject confirmation
      * to the container.
      * <p>
      * @param add the subject confirmation to add
      */
    
    public boolean addSubjectConfirmation(SAML_SubjectConfirmation add) {
        return _subjectConfirmations.add(add);
    }

    /**
      * This method adds an assertion specifier to 
      * the container.
      * <p>
      * @param add the assertion specifier to add
      */
    
    public boolean addAssertionSpecifier(SAML_AssertionSpecifier add) {
        return _assertionSpecifiers.add(add);
    }
    
    /**
      * Gets an iterator over a copy of the nameIdentifiers in the
      * container. 
      *
      * @return  An iterator over the NameIdentifiers in the subject.
      */
      
    public Iterator getNameIdentifiers() {
        // The clone is shallow: later adds or clears on this subject do not affect the iterator,
        // but the entries themselves are shared.
        LinkedList l = (LinkedList) _nameIdentifiers.clone();
        return l.listIterator(0);
    }
    
    /**
      * Gets an iterator over a copy of the assertion specifiers in the
      * container.
      *
      * @return  An iterator over the assertionSpecifiers in the subject.
      *
      */
      
    public Iterator getAssertionSpecifiers() {
        LinkedList l = (LinkedList) _assertionSpecifiers.clone();
        return l.listIterator(0);
    }

    /**
      * Gets an iterator over a copy of the subject confirmations in the
      * container. 
      *
      * @return  An iterator over the subjectConfirmations in the subject.
      *
      */
      
    public Iterator getSubjectConfirmations() {
        LinkedList l = (LinkedList) _subjectConfirmations.clone();
        return l.listIterator(0);
    }

    /** 
      * Clears the list of NameIdentifiers
      *
      */
    
    public void clearNameIdentifiers() {
        _nameIdentifiers.clear();
    }

    /**
      * Clears the subject confirmations from the
      * subject confirmation list.
      */

    public void clearSubjectConfirmations() {
        _subjectConfirmations.clear();
    }

    /**
      * Clears the assertion specifier
      * list.
      *
      */
    public void clearAssertionSpecifiers() {
        _assertionSpecifiers.clear();
    }

    /** 
      * Returns XML representation of this
      * subject (pretty printed).
      *
      */
      
    public String toString() {
        return this.toString(true, false);
    }

    /** 
      * Returns XML representation of this
      * subject.
      *
      * @param pretty  pretty-print if true
      *
      */
      
    public String toString(boolean pretty, boolean debug) {

        StringWriter resultWriter = new StringWriter();
        
        // SAML_Subject tag
        resultWriter.write(this.writeOpenTag("Subject", null, null, pretty, debug, false, true));
        
        // name identifier's
        if (this._nameIdentifiers.size() > 0) {
            Iterator i = this.getNameIdentifiers();
            SAML_NameIdentifier ni;
            while (i.hasNext()) {
                ni = (SAML_NameIdentifier) i.next();
                // Children are always written with debug false, whatever the caller passed.
                resultWriter.write(ni.toString(pretty, false));
            }
        }

        // subject confirmations
        if (this._subjectConfirmations.size() > 0) {
            Iterator i = this.getSubjectConfirmations();
            SAML_SubjectConfirmation sc;
            while (i.hasNext()) {
                sc = (SAML_SubjectConfirmation) i.next();
                resultWriter.write(sc.toString(pretty, false));
            }
        }

        // assertion specifiers
        if (this._assertionSpecifiers.size() > 0) {
            Iterator i = this.getAssertionSpecifiers();
            SAML_AssertionSpecifier as;
            while (i.hasNext()) {
                as = (SAML_AssertionSpecifier) i.next();
                resultWriter.write(as.toString(pretty, false));
            }
        }

        // SAML_Subject close tag
        resultWriter.write(this.writeCloseTag("Subject", pretty));

        return resultWriter.toString();
    }

}
