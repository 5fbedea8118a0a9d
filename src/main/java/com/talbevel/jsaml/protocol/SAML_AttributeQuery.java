/*
 * Represents an attribute query: a subject plus a completeness specifier and a list of attribute
 * designators, built either from a parsed AttributeQuery element or from values. The parsing
 * constructor lets the superclass read the common request parts before it checks the tag name and
 * reads this query's own parts. toString writes the open tag with the specifier as an attribute,
 * then the subject, then each designator in list order, then the close tag.
 */
package com.talbevel.jsaml.protocol;

import com.talbevel.jsaml.assertion.SAML_AttributeDesignator;
import com.talbevel.jsaml.assertion.SAML_ParseException;
import com.talbevel.jsaml.assertion.SAML_Subject;
import com.talbevel.jsaml.assertion.SAML_Utilities;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SAML_AttributeQuery extends SAML_SubjectQuery
{
	protected String _completenessSpecifier = null;
	/**
	 * Holds SAML_AttributeDesignator objects in the order they were parsed or given, and toString
	 * casts each entry to that type.
	 */
	protected LinkedList _attributeDesignators = new LinkedList();
	
    /**
     * Values meant for the completeness specifier; the constructors store whatever string they are
     * given without comparing it to these.
     */
    public static final String PARTIAL = "Partial";
    public static final String ALLORNONE = "AllOrNone";

	public SAML_AttributeQuery(Element root) throws SAML_ParseException
	{
		super(root);
		SAML_Utilities.checkElementTagName(root,"AttributeQuery");
		// CompletenessSpecifier is required on a parsed query, so an empty result throws
		// SAML_ParseException before any designator is read.
		String completenessSpecifier = SAML_Utilities.findAttributeNS(root,_nameSpaceURI,"CompletenessSpecifier");
    	if (completenessSpecifier.compareTo("") == 0)
    	{
    		String buffer = _ResourceBundle.getString("attributequery.exception.nocompletenessspecifier");
    	  	throw new SAML_ParseException(buffer);
    	}
    	_completenessSpecifier = completenessSpecifier;

    	// Every AttributeDesignator element under root in the SAML namespace is parsed, at any
    	// depth and in document order.
    	NodeList elementList = root.getElementsByTagNameNS(_SAMLNameSpaceURI,"AttributeDesignator");
    	if (elementList.getLength() > 0)
    	{
    		for (int index = 0, size = elementList.getLength(); index < size; index++)
    		{
    			if (elementList.item(index).getNodeType() == Node.ELEMENT_NODE)
    			{
    				_attributeDesignators.add(new SAML_AttributeDesignator((Element) elementList.item(index)));
    			}
    		}
    	}
	}

	public SAML_AttributeQuery(String completenessSpecifier, SAML_Subject subject)
	{
		_completenessSpecifier = completenessSpecifier;
		_subject = subject;
		_attributeDesignators = new LinkedList();
	}

	public SAML_AttributeQuery(String completenessSpecifier, SAML_AttributeDesignator[] aDesignators, SAML_Subject subject)
	{
		this(completenessSpecifier,subject);
		// Appends the array's designators after the empty list set up by the two-argument
		// constructor.
		SAML_Utilities.arrayToLinkedList(aDesignators,_attributeDesignators);
	}

	public String getCompletenessSpecifier()
	{
		return _completenessSpecifier;
	}

	/**
	 * Iterates a shallow copy, so removing through the iterator leaves this query's list
	 * unchanged.
	 */
	public Iterator getAttributeDesignators()
	{
		return ((LinkedList) _attributeDesignators.clone()).listIterator(0);
	}

	public int getQueryType()
	{
		return SAML_Query.ATTRIBUTE_QUERY;
	}

	public String toString()
	{
		return toString(true,false);
	}

	public String toString(boolean includeNSPrefixes, boolean incluedNSDeclarations)
	{
		StringWriter buffer = new StringWriter();

		// A null specifier drops the CompletenessSpecifier attribute, because writeOpenTag skips
		// null values.
		buffer.write(writeOpenTag("AttributeQuery",new String[] {"CompletenessSpecifier"},new String[] {_completenessSpecifier},includeNSPrefixes,incluedNSDeclarations,false,true));

		if (_subject != null)
		{
			buffer.write(_subject.toString(includeNSPrefixes,true));
		}
		
		if (_attributeDesignators.size() > 0)
		{
			ListIterator li = _attributeDesignators.listIterator(0);
			while (li.hasNext())
			{
				SAML_AttributeDesignator aDesignator = (SAML_AttributeDesignator) li.next();
				buffer.write(aDesignator.toString(includeNSPrefixes,true));
			}
		}

		buffer.write(writeCloseTag("AttributeQuery",includeNSPrefixes));
		
		return buffer.toString();
	}
}
