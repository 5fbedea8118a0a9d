/*
 * Models a SAML AssertionList, an assertion carrying any number of statements kept in one
 * LinkedList in the order given. Parsing uses SAML_AbstractAssertion for the required attributes,
 * Conditions and Advice, then gathers every statement child. The String constructors copy a
 * caller's array into the list instead. getStatements hands out an iterator over a copy, and
 * toString writes the attributes, conditions, advice and statements in that fixed order.
 */
package com.talbevel.jsaml.assertion;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//
//  ASSUMPTIONS:  1) version numbers are integers and decimals are unnecessary
//
//

public class SAML_AssertionList extends SAML_AbstractAssertion
{
		
	public SAML_AssertionList(Element element) throws SAML_ParseException
	{
		super(element);

		// The list is created before the tag-name check and the scan, so a fully constructed
		// object has a non-null, possibly empty, list for getStatements and toString.
		_statements = new LinkedList();

		SAML_Utilities.checkElementTagName(element, "AssertionList");
		
		NodeList 	childTags 	= 	element.getChildNodes();
		int 		childTagCount 	= 	childTags.getLength();

		boolean 	authenticationTypeSet 		= false;
		boolean 	authorizationTypeSet 		= false;
		String		childTagText 				= null;
		Element		tempElement 				= null;
			
		for (int counter = 0; counter < childTagCount; counter++) 
		{
			if (childTags.item(counter).getNodeType() == Node.ELEMENT_NODE)
			{
				tempElement = (Element) childTags.item(counter);
				childTagText = SAML_Utilities.stripNamespace(tempElement.getTagName());

				// Unlike SAML_Assertion, repeated statements of any kind are allowed and kept in
				// document order. For example, two AttributeStatement children and one
				// AuthenticationStatement give a three-item list. Other child elements are
				// ignored.
				if (childTagText.compareTo("AuthenticationStatement") == 0)
				{
						_statements.add(new SAML_AuthenticationStatement(tempElement));
				}
				else if (childTagText.compareTo("AttributeStatement") == 0)
				{
						_statements.add(new SAML_AttributeStatement(tempElement));
				}
				else if (childTagText.compareTo("AuthorizationStatement") == 0)
				{
						_statements.add(new SAML_AuthorizationStatement(tempElement));
				}			
			}
		}	
	}


		// List of statements for this assertionlist.
	private LinkedList _statements = null;

		// constructor taking the required attributes.  
	public SAML_AssertionList(String 				in_assertionID, 
						  	  String 				in_issuer,
						  	  SAML_Statement[] 		in_statements)
	{
			// First lets have the super constructor set its variables
		super(in_assertionID, in_issuer);

		// A fresh list is needed here because the field initializer has just reset _statements to
		// null after the superclass constructor ran.
		_statements = new LinkedList();
		SAML_Utilities.arrayToLinkedList(in_statements, _statements);
	}
	
 
	public SAML_AssertionList(String 				in_assertionID, 
				   		  	  String 				in_issuer,
				   		  	  SAML_Conditions 		in_conditions,
				   		  	  SAML_Statement[]		in_statements)
	{
			// Lets write the generic constructor take care of initializing the
			// super classes variables
		super(in_assertionID, in_issuer, in_conditions);
	
		_statements			= new LinkedList();			
		SAML_Utilities.arrayToLinkedList(in_statements, _statements);
	}
	

	public SAML_AssertionList(String 			in_assertionID, 
		  				  	  String 			in_issuer,				 		
				 		  	  SAML_Conditions 	in_conditions,
				 		  	  SAML_Advice		in_advice,
				 		  	  SAML_Statement[] 	in_statements)
	{	
			// Lets write the generic constructor take care of initializing the
			// super classes variables
		super(in_assertionID, in_issuer, in_conditions, in_advice);
	
		_statements			= new LinkedList();			
		SAML_Utilities.arrayToLinkedList(in_statements, _statements);
	}


	// Returns an iterator over a copy of the statements.
	public Iterator	getStatements()
	{
		// Iterating or removing through the returned iterator works on the clone, so it cannot
		// change the statements this object writes out.
		LinkedList workingStatementList = (LinkedList) _statements.clone();

		return workingStatementList.listIterator(0);
	}

	public int 					getType()
	{
		return ASSERTIONLIST;
	}

	public String toString()
	{
		return toString(true, true);
	}

	public String toString(boolean indent, boolean namespace)
	{
	
			// Holds the complete toString value
		StringWriter		resultWriter = new StringWriter();	
		SAML_Statement		currentStatement;
		ListIterator 		currentIterator;
		String[] 			elementNames 	= {"MajorVersion", "MinorVersion", "AssertionID", "Issuer", "IssueInstant"};
		String []			attributeValues = {	String.valueOf(_majorVersion), 
												String.valueOf(_minorVersion), 
												_assertionID,
												_issuer,
												SAML_UCTDateFormat.format(_issueInstant)};

		// Children are written with their no-argument toString, so indent and namespace shape only
		// the AssertionList tags. With an empty list, just the open and close tags and any
		// conditions or advice appear.
		resultWriter.write(writeOpenTag("AssertionList", elementNames, attributeValues, indent, namespace, false, true));
	
		if (_conditions != null)
		{
			resultWriter.write(_conditions.toString());
		}
	
		if (_advice != null)
		{
			resultWriter.write(_advice.toString());
		}		

			// continue with the statements
		if (_statements.size() > 0)
		{
			currentIterator = _statements.listIterator(0);
	
			while (currentIterator.hasNext())
			{
				currentStatement = (SAML_Statement) currentIterator.next();
				 
				resultWriter.write(currentStatement.toString());
			}
		}

		// Lastly, write out the CloseTag
		resultWriter.write(writeCloseTag("AssertionList", indent));
	
		return resultWriter.toString();
	}
}
