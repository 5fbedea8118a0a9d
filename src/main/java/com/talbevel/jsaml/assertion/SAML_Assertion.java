/*
 * Models a single SAML assertion that holds at most one statement, built either from a parsed DOM
 * element or from values the caller supplies. The Element constructor relies on
 * SAML_AbstractAssertion to read the version, ID, issuer and issue instant attributes and any
 * Conditions and Advice children. It then scans the same children again for a statement element.
 * toString writes the attributes, then conditions, advice and the statement in that fixed order,
 * whatever order the children had in the input.
 */
package com.talbevel.jsaml.assertion;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SAML_Assertion extends SAML_AbstractAssertion
{
	
	public SAML_Assertion(Element element)  throws SAML_ParseException
	{
		// The superclass reads and checks the required attributes before the tag name is checked
		// below, so an element that lacks an attribute fails with that attribute's message even if
		// its tag is also wrong.
		super(element);

		SAML_Utilities.checkElementTagName(element, "Assertion");
		
		Node 			tempNode					= null;	
		Element			tempElement					= null;
		String			childTagText				= null;
		int				childTagCount				= 0;
		boolean			statementSet				= false;
			
		NodeList childTags = element.getChildNodes();
			
		childTagCount = childTags.getLength();
			
		for (int counter = 0; counter < childTagCount; counter++) 
		{
			tempNode = childTags.item(counter);

			if (tempNode.getNodeType() == Node.ELEMENT_NODE)
			{
				tempElement = (Element) tempNode;
				childTagText = SAML_Utilities.stripNamespace(tempElement.getTagName());

				// All three statement kinds share the statementSet flag. For example, children
				// AttributeStatement then AuthorizationStatement parse the first and throw
				// multiplestatements on the second. Conditions, Advice and unknown children are
				// skipped here, and with no statement child _statement stays null.
				if (childTagText.compareTo("AuthenticationStatement") == 0)
				{
					if (statementSet == false)
					{
						_statement = new SAML_AuthenticationStatement(tempElement);								
						statementSet = true;
					}
					else 
					{
						String exceptionText = 
								_ResourceBundle.getString("assertion.exception.multiplestatements");	
						exceptionText += "\n";

						throw new SAML_ParseException(exceptionText);
					}							
				}
				else if (childTagText.compareTo("AttributeStatement") == 0)
				{
					if (statementSet == false)
					{
						_statement = new SAML_AttributeStatement(tempElement);									
							statementSet = true;
					}
					else 
					{
						String exceptionText = 
								_ResourceBundle.getString("assertion.exception.multiplestatements");	
						exceptionText += "\n";

						throw new SAML_ParseException(exceptionText);
					}
				}
				else if (childTagText.compareTo("AuthorizationStatement") == 0)
				{
					if (statementSet == false)
					{
						_statement = new SAML_AuthorizationStatement(tempElement);									
						statementSet = true;
					}
					else 
					{
						String exceptionText = 
								_ResourceBundle.getString("assertion.exception.multiplestatements");	
						exceptionText += "\n";

						throw new SAML_ParseException(exceptionText);
					}
				}
			}
		}	
	}



		// constructor taking the required attributes.  
	public SAML_Assertion(String 			in_assertionID, 
						  String 			in_issuer,
						  SAML_Statement 	in_statement)
	{
		super(in_assertionID, in_issuer);	
		_statement		= in_statement;
	}


	public SAML_Assertion(String 			in_assertionID, 
				   		  String 			in_issuer,
				   		  SAML_Conditions 	in_conditions, 
				   		  SAML_Statement	in_statement)
	{
			// Lets write the generic constructor take care of initializing the
			// super classes variables
		super(in_assertionID, in_issuer, in_conditions);

		_statement			= in_statement;
	}

	public SAML_Assertion(String 			in_assertionID, 
		  				  String 			in_issuer,				 		
				 		  SAML_Conditions 	in_conditions,
				 		  SAML_Advice		in_advice,
				 		  SAML_Statement 	in_statement)
	{
			// Lets write the generic constructor take care of initializing the
			// super classes variables
		super(in_assertionID, in_issuer, in_conditions, in_advice);
	
		_statement			= in_statement;
	}

	/**
	 * This initializer runs after the superclass constructor returns and before each constructor
	 * body assigns the statement.
	 */
	private SAML_Statement _statement = null;

		// Just return a single item iterator containing the statement
	public Iterator	getStatements()
	{
		// The one-element Vector holds _statement even when it is null, so the iterator then
		// yields a single null item rather than nothing.
		Vector	statements = new Vector();

		statements.add(_statement);

		return statements.iterator();
	}

		// For our own enumeration
	public int 			getType()
	{
		return ASSERTION;
	}

	public SAML_Statement getStatement()
	{
		return _statement;
	}

	public String toString()
	{
		return toString(true, true);
	}

	public String toString(boolean indent, boolean namespace)
	{
			// Create some collector objects
		StringWriter resultWriter 				= new StringWriter();
			
			// First lets write the open tag
		String 		elementNames [] 	= 
						{"MajorVersion", "MinorVersion", "AssertionID", "Issuer", "IssueInstant"};
		String		attributeValues []  = 
						{String.valueOf(_majorVersion), 
						 String.valueOf(_minorVersion), 
						 _assertionID,
						 _issuer,
						 SAML_UCTDateFormat.format(_issueInstant)};
	
		// Conditions, advice and statement are written with their own no-argument toString, so the
		// indent and namespace flags given here shape only the Assertion tags.
		resultWriter.write(writeOpenTag("Assertion", elementNames, attributeValues, indent, namespace, false, true));
	
		if (_conditions != null)
		{
			resultWriter.write(_conditions.toString());
		}
	
		if (_advice != null)
		{
			resultWriter.write(_advice.toString());
		}	
		
			// continue with the statements
		if (_statement != null)
		{
			resultWriter.write(_statement.toString());
		}

			// Lastly, write out the CloseTag
		resultWriter.write(writeCloseTag("Assertion", indent));

		return resultWriter.toString();
	}

}
