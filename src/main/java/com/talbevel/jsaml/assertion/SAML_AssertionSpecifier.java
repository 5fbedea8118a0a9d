/*
 * Refers to an assertion either by its ID string or by a whole SAML_Assertion or
 * SAML_AssertionList object, never both when parsed from XML. The Element constructor fills one of
 * the two fields and rejects elements that have both or neither. specifierType reports which field
 * is set, and the two getters throw instead of returning the absent field. toString writes
 * whichever fields are set inside a wrapper tag whose name the caller may choose.
 */
package com.talbevel.jsaml.assertion;

import java.io.StringWriter;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SAML_AssertionSpecifier extends SAML_Base
{

	private String 					_assertionID;
	private SAML_AbstractAssertion	_assertion;

	/**
	 * These values are returned by specifierType. SPECIFY_ERROR means neither field is set, a
	 * state the Element constructor refuses but the public constructors allow when given null.
	 */
	public static final int SPECIFY_ERROR			= 0x00000000;
	public static final int SPECIFIY_BY_ID 			= 0x00000001;
	public static final int SPECIFIY_BY_ASSERTION	= 0x00000002;

		// this one will only hold an ID
	public SAML_AssertionSpecifier(String inAssertionID)
	{
		_assertionID = inAssertionID;
		_assertion = null;
	}

		// this one will hold a complete Assertion or AssertionList instance
	public SAML_AssertionSpecifier(SAML_AbstractAssertion inAssertion)
	{
		_assertionID = null;
		_assertion 	 = inAssertion;
	}



	public SAML_AssertionSpecifier(Element element) throws SAML_ParseException
	{	
			// The element holds either an AssertionID or an actual
			// Assertion / AssertionList, but not both.
		Node			tempNode					= null;	
		Element			tempElement					= null;
		String			childTagContents			= null;
			
		boolean			idSet						= false;
	
		_assertionID 	= null;
		_assertion 		= null;

			// the element should be an AssertionSpecifier or an Evidence tag
		try
		{
			// Either tag name is accepted: if the AssertionSpecifier check throws, the Evidence
			// check runs, and its own exception, if any, leaves the constructor.
			SAML_Utilities.checkElementTagName(element, "AssertionSpecifier");
		}
		catch (SAML_ParseException e)
		{
			 SAML_Utilities.checkElementTagName(element, "Evidence");
		}

			// First lets check if the AssertionID has been passed into this constructor
		tempNode = SAML_Utilities.getSingleElementNS(element, "*", "AssertionID");

		// The AssertionID child is searched for in any namespace, while Assertion and
		// AssertionList below are searched for only in _nameSpaceURI.
		if (tempNode != null)
		{
			childTagContents = SAML_Utilities.getFirstChildValue(tempNode);	

			_assertionID = childTagContents;

			idSet = true;
		}
			
			// Now lets check that there is an assertion
		tempElement = SAML_Utilities.getSingleElementNS(element, _nameSpaceURI, "Assertion");

		if (tempElement != null)
		{
				// See if the ID has been set already
			if (idSet == true)
			{
				String exceptionText = 
					_ResourceBundle.getString("assertionspecifier.exception.bothtypes");							
				exceptionText += "\n";

				throw new SAML_ParseException(exceptionText);
			}
			else
			{
				_assertion = new SAML_Assertion(tempElement);
			}
		}
		else
		{
			// AssertionList is looked for only when no Assertion child exists, so an element
			// containing both keeps the Assertion and ignores the list.
			tempElement = SAML_Utilities.getSingleElementNS(element, _nameSpaceURI, "AssertionList");
			if (tempElement != null)
			{
				if (idSet == true)
				{
					String exceptionText = 
						_ResourceBundle.getString("assertionspecifier.exception.bothtypes");							
					exceptionText += "\n";

					throw new SAML_ParseException(exceptionText);
				}
				else
				{
					_assertion = new SAML_AssertionList(tempElement);
				}
			}
		}

			// if we were not able to assign anything here then the element is not properly formed.	
		if ((_assertion == null) && (_assertionID == null))
		{
			String exceptionText = 
				_ResourceBundle.getString("assertionspecifier.exception.nocontents");							
			exceptionText += "\n";

			throw new SAML_ParseException(exceptionText);
		}
	}

	public int specifierType()
	{
		int assertionSpecifierType = SPECIFY_ERROR;

		// When choosing the type, an attached assertion takes precedence over an ID.
		if ((_assertion != null) || (_assertionID != null))
		{
			if (_assertion != null)
			{
				assertionSpecifierType = SPECIFIY_BY_ASSERTION;
			}
			else
			{
				assertionSpecifierType = SPECIFIY_BY_ID;
			}
		}
		
		return assertionSpecifierType;
	}

	public String getAssertionID() throws SAML_ParseException
	{
		String exceptionText = null;

		if (_assertionID != null)
		{
			return _assertionID;
		}
		else
		{
			exceptionText = _ResourceBundle.getString("assertionspecifier.exception.noid");	
			exceptionText += "\n";			
		
			throw new SAML_ParseException(exceptionText);
		}
	}


	public SAML_AbstractAssertion getAssertion() throws SAML_ParseException
	{
		String exceptionText = null;

		if (_assertion != null)
		{
			return _assertion;
		}
		else
		{
			exceptionText = _ResourceBundle.getString("assertionspecifier.exception.noassertion");	
			exceptionText += "\n";			

			throw new SAML_ParseException(exceptionText);
		}
	}


	public String toString()
	{
		return toString(true, false);
	}


	public String toString(boolean indent, boolean namespace)
	{
		return toString(indent, namespace, null);
	}

	/**
	 * A null alternateName falls back to AssertionSpecifier; a caller can pass another tag such as
	 * Evidence, which the Element constructor also reads. The ID is XML-escaped before writing,
	 * and a nested assertion is written with its namespace flag set to false whatever flag is
	 * given here.
	 */
	public String toString(boolean indent, boolean namespace, String alternateName)
	{
		if (alternateName == null)
		{
			alternateName = "AssertionSpecifier";
		}

		StringWriter	resultWriter = new StringWriter();
	
		resultWriter.write(writeOpenTag(alternateName, null, null, indent, namespace, false, true));

		if (_assertionID != null)
		{
			resultWriter.write(writeOpenTag("AssertionID", null, null, indent, namespace, false, false));
			resultWriter.write(SAML_Utilities.escapeXml(_assertionID));
			resultWriter.write(writeCloseTag("AssertionID", indent));
		}
		
		if (_assertion != null)
		{
			resultWriter.write(_assertion.toString(indent, false));
		}

		resultWriter.write(writeCloseTag(alternateName, indent));

		return resultWriter.toString();
	}
}
