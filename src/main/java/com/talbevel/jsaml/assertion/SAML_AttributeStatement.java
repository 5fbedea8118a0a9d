/*
 * Represents a SAML attribute statement as a subject plus an ordered list of SAML_Attribute
 * objects, built from an array or parsed from a DOM element, and writes it back as XML text.
 * Parsing hands the element to the superclass first, then checks the tag name and wraps each
 * Attribute element in a SAML_Attribute. Lookup returns the first case-insensitive name and
 * namespace match, and toString writes the subject before the attributes inside one
 * AttributeStatement element.
 */
package com.talbevel.jsaml.assertion;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Holds information about an attribute statement.
 *  Provides methods to access and display information about an attribute statement.*/
public class SAML_AttributeStatement extends SAML_SubjectStatement {

	private LinkedList _attributes;
	
	/** Creates a new instance of SAML_AttributeStatement */
	public SAML_AttributeStatement(SAML_Attribute[] attArray, SAML_Subject subject) {
		this._attributes = new LinkedList();
		this._subject = subject;
		SAML_Utilities.arrayToLinkedList(attArray,  _attributes);
	}
	
	public SAML_AttributeStatement(Element el) throws SAML_ParseException {
		super(el);
		_attributes = new LinkedList();
		
		// Verify that we were given the correct type of element.
		SAML_Utilities.checkElementTagName(el,"AttributeStatement");
		
		// Get the Attribute elements and build an SAML_Attribute object for each.
		NodeList attlist = el.getElementsByTagNameNS(_nameSpaceURI, "Attribute");
		// getElementsByTagNameNS returns every matching descendant in document order, not only
		// direct children, so Attribute elements nested deeper under el are collected too.
		if (attlist.getLength() > 0) {
			int max = attlist.getLength();
			for (int i = 0; i < max; i++) {
				if(attlist.item(i).getNodeType() == Node.ELEMENT_NODE)	{
					_attributes.add(new SAML_Attribute((Element)attlist.item(i)));
				}
			}
		}
	}
	
	/**
	 * @see com.talbevel.jsaml.assertion.SAML_Statement#getStatementType()
	 */
	public int getStatementType() {
		return ATTRIBUTE_STATEMENT;
	}	
	
	/**
	 * The iterator walks a shallow copy, so removing through it leaves this statement's list
	 * unchanged, while the SAML_Attribute objects themselves are shared.
	 */
	public Iterator getAttributes(){
		LinkedList ll = (LinkedList)_attributes.clone();
		return ll.listIterator(0);
	}	
	
	public SAML_Attribute getAttributeNS(String attName, String attNameNamespace) {
		boolean localFound = false;
		SAML_Attribute localattr = null;
		ListIterator attIter = _attributes.listIterator(0);
		// Stops at the first match; when nothing matches both name and namespace, null is
		// returned.
		while (attIter.hasNext() && !localFound) {
			SAML_Attribute temp =  (SAML_Attribute)attIter.next();
			if ((attName.compareToIgnoreCase(temp.getAttributeName()) == 0) &&
				 (attNameNamespace.compareToIgnoreCase(temp.getAttributeNamespace()) == 0)) {
				localFound = true;
				localattr = temp;
			}
		}
		return localattr;
	}
	

	public String toString() {
		return this.toString(true, false);
	}
	
	public String toString(boolean usePrefix, boolean useDefault) {
		StringWriter sw = new StringWriter();
		// The tag is left open (closeIt false) so the subject and attributes can follow; children
		// get useDefault false, so any xmlns declaration appears only on this outer element.
		sw.write(writeOpenTag("AttributeStatement", null, null, usePrefix, useDefault, false,true));
		if (_subject != null) {
			sw.write(_subject.toString(usePrefix,false));
		}		
		if (_attributes.size() > 0) {
			ListIterator attIter = _attributes.listIterator(0);
			while (attIter.hasNext()) {
				sw.write(((SAML_Attribute)attIter.next()).toString(usePrefix,false));
			}
		}	
		sw.write(writeCloseTag("AttributeStatement", usePrefix));		
		return sw.toString();
	}

	
}
