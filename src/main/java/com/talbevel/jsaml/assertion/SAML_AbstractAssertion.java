package com.talbevel.jsaml.assertion;

import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

//
//  ASSUMPTIONS:  1)  version numbers are integers and decimals are unnecessary
//				  2)  Each assertion element will carry exactly one statement of type 
//					  Authentication, Authorization, or Attribute
//

public abstract class SAML_AbstractAssertion extends SAML_Base
{
	//	Reads the required attributes of this class and throws if any of them is missing.
	//  The object may still be in an unacceptable state such as:  multiple instances
	//  of attributes or elements, missing (and required) child elements, or missing text nodes
	protected void getRequiredAttributes(Element element) throws SAML_ParseException
	{
		// Every required attribute is read before any is checked. An empty result counts as
		// missing, so an attribute that is present but empty is rejected the same way. Checks run
		// in the order MajorVersion, MinorVersion, AssertionID, Issuer, IssueInstant, so only the
		// first missing one is reported.
		String	tempMajorVersionString = 	SAML_Utilities.findAttributeNS(element, _nameSpaceURI, "MajorVersion");
		String	tempMinorVersionString = 	SAML_Utilities.findAttributeNS(element, _nameSpaceURI, "MinorVersion");
		String	tempAssertionIDString = 	SAML_Utilities.findAttributeNS(element, _nameSpaceURI, "AssertionID");
		String	tempIssuerString = 			SAML_Utilities.findAttributeNS(element, _nameSpaceURI, "Issuer");
		String	tempIssueInstantString = 	SAML_Utilities.findAttributeNS(element, _nameSpaceURI, "IssueInstant");
		Date	tempIssueInstantDate = null;
		

			// No majorversion was found
		if (tempMajorVersionString.compareTo("") == 0)
		{
			String exceptionText = 
				_ResourceBundle.getString("assertion.exception.nomajorversion");	
			exceptionText += "\n";

			throw new SAML_ParseException(exceptionText);
		}
		else 
		{
				// No minorversion was found
			if (tempMinorVersionString.compareTo("") == 0)
			{
				String exceptionText = 
					_ResourceBundle.getString("assertion.exception.nominorversion");	
				exceptionText += "\n";
				
				throw new SAML_ParseException(exceptionText);
			}
			else 
			{
					// No assertionID was found
				if (tempAssertionIDString.compareTo("") == 0)
				{
					String 	exceptionText = 
						_ResourceBundle.getString("assertion.exception.noassertionID");		
					exceptionText += "\n";

					throw new SAML_ParseException(exceptionText);
				}
				else 
				{

						// No issuer was found
					if (tempIssuerString.compareTo("") == 0)
					{								
						String 	exceptionText = 
								_ResourceBundle.getString("assertion.exception.noissuer");							
						exceptionText += "\n";
					
						throw new SAML_ParseException(exceptionText);
					}
					else 
					{
							// No IssueInstant was found
						if (tempIssueInstantString.compareTo("") == 0)
						{
							String	exceptionText = 
								_ResourceBundle.getString("assertion.exception.noissueinstant");	
							exceptionText += "\n";
								
							throw new SAML_ParseException(exceptionText);
						}
						else 
						{
							try
							{
								// IssueInstant must match SAML_UCTDateFormat, the same formatter
								// toString uses for output.
								tempIssueInstantDate 	= SAML_UCTDateFormat.parse(tempIssueInstantString);
							}
							catch (ParseException e1)
							{
								String exceptionText = _ResourceBundle.getString("assertion.exception.dateformat");	
								// The rejected text is appended in parentheses, e.g.
								// "...(not-a-date)", and the ParseException is kept as the cause.
								exceptionText = exceptionText + "(" + tempIssueInstantString + ")" +"\n";

								throw new SAML_ParseException(exceptionText, e1);	
							}

							// all required attributes are present; unknown attributes
							// are simply ignored.
							// Both versions must be plain integers, as the ASSUMPTIONS state. A
							// value such as "1.1" is refused with a SAML_ParseException.
							try
							{
								_majorVersion 			= Integer.parseInt(tempMajorVersionString);
								_minorVersion  			= Integer.parseInt(tempMinorVersionString);
							}
							catch (NumberFormatException e2)
							{
								String exceptionText = _ResourceBundle.getString("saml.exception.malformed_element");
								exceptionText = exceptionText + "(" + tempMajorVersionString + "." + tempMinorVersionString + ")" +"\n";

								throw new SAML_ParseException(exceptionText, e2);
							}
							_assertionID			= tempAssertionIDString;
							_issuer    				= tempIssuerString;
							_issueInstant			= tempIssueInstantDate;
					
						}
					}
				}
			}
		}
	}
	

	/**
	 * Reads the required attributes, then at most one Conditions and at most one Advice child.
	 * Statement children and unknown elements are left for subclasses or ignored. A second
	 * Conditions or Advice throws.
	 */
	protected SAML_AbstractAssertion(Element element)  throws SAML_ParseException
	{
		_issuer 		= null;
		_assertionID 	= null;
		_issueInstant 	= null;
		// These bundle defaults only hold until getRequiredAttributes overwrites them from the
		// element.
		_majorVersion 	= Integer.parseInt(_ResourceBundle.getString("saml.version.major"));
		_minorVersion 	= Integer.parseInt(_ResourceBundle.getString("saml.version.minor"));
		_conditions		= null;
		_advice			= null;
		NodeList		childTags					= null;	
		Element			tempElement					= null;
		String			childTagText				= null;
		int				childTagCount				= 0;
        
		// Attributes are validated before any child is parsed, so a missing attribute is reported
		// even when children are also malformed.
		getRequiredAttributes(element);
			
		childTags = element.getChildNodes();
		childTagCount = childTags.getLength();

		if (childTagCount > 0)
		{
			for (int counter = 0; counter < childTagCount; counter++) 
			{
				Node currentNode = childTags.item(counter);
		
				// Text, comment and other non-element nodes between children are skipped.
				if (currentNode.getNodeType() == Node.ELEMENT_NODE)
				{
					tempElement = (Element) currentNode;
					// Matching uses the tag without its prefix, so any namespace prefix is
					// accepted.
					childTagText = SAML_Utilities.stripNamespace(tempElement.getTagName());

					if (childTagText.compareTo("Conditions") == 0)
					{
							// First make sure that we haven't already assigned this element
						if (_conditions != null)

						{
							String exceptionText = 
								_ResourceBundle.getString("assertion.exception.toomanyconditions");	
							exceptionText += "\n";

							throw new SAML_ParseException(exceptionText);
						}
						else
						{
							_conditions = new SAML_Conditions(tempElement);
						}
					}
					else
					if (childTagText.compareTo("Advice") == 0)
					{ 
							// First make sure that we haven't already assigned this element
						if (_advice != null)
						{
							String exceptionText = 
								_ResourceBundle.getString("assertion.exception.toomuchadvice");	
							exceptionText += "\n";
					
								throw new SAML_ParseException(exceptionText);
						}
						else
						{
							_advice = new SAML_Advice(tempElement);
						}
					}
				}
			}
		}	
	}
	
	/**
	 * Field initializers run before every constructor body, and each constructor assigns these
	 * again.
	 */
	protected int						_majorVersion 		= Integer.parseInt(_ResourceBundle.getString("saml.version.major"));
	protected int						_minorVersion   	= Integer.parseInt(_ResourceBundle.getString("saml.version.minor"));
	protected String					_assertionID;
	protected String					_issuer;
	protected Date						_issueInstant;
	protected SAML_Conditions			_conditions;
	protected SAML_Advice				_advice;
		

	/**
	 * Codes returned by getType. The base class returns UNKNOWN_TYPE.
	 */
	public static final int 	UNKNOWN_TYPE		= 0x00000000;
 	public static final int 	ASSERTION			= 0x00000001;
 	public static final int 	ASSERTIONLIST		= 0x00000002;
 

	protected SAML_AbstractAssertion(String inAssertionID, String inIssuer)
	{
			// Inialize all of my required instance variables
		_issuer 			= inIssuer;

			// If the specified assertionID is null, lets go ahead generate one
		if (inAssertionID == null)
		{
			// A null ID gets a generated one, so a built assertion always has an ID.
			_assertionID	= SAML_Utilities.generateID();
		}
		else
		{
			_assertionID	= inAssertionID;
		}

		// IssueInstant is the moment of construction, not of serialization.
		_issueInstant		= new Date();
		_conditions			= null;
		_advice				= null;
		_majorVersion		= Integer.parseInt(_ResourceBundle.getString("saml.version.major"));
		_minorVersion 		= Integer.parseInt(_ResourceBundle.getString("saml.version.minor"));
	}


	protected SAML_AbstractAssertion(String inAssertionID, String inIssuer, SAML_Conditions inConditions)
	{
			// Lets allow the constructor to take care of this one
		this(inAssertionID, inIssuer);
	
			// now just assign the conditions
		_conditions 		= inConditions;	
	}


	protected SAML_AbstractAssertion(String				inAssertionID, 
									 String 			inIssuer, 
									 SAML_Conditions	inConditions,
									 SAML_Advice		inAdvice)	
	{
			// Lets allow the constructor to take care of this one
		this(inAssertionID, inIssuer, inConditions);
	
			// now just assign the advice
		_advice 	 		= inAdvice;			
	}
	
		// signing is not supported, always returns false
	public boolean isSigned()
	{
		return false;
	}

		// returns the assertionID 
	public String 					getAssertionID()
	{
		return _assertionID;
	}

	public String 					getVersion()
	{
		// For example, major 1 and minor 0 give "1.0".
		return String.valueOf(_majorVersion) + "." + String.valueOf(_minorVersion);
	}


		// getMajorVersion returns just the majorversion part
	public int getMajorVersion()
	{
		return _majorVersion;
	}


		//	getMinorVersion returns just the minorverion part
	public int getMinorVersion()
	{
		return _minorVersion;
	}
	

		// returns the name of the issuer
	public String 					getIssuer()
	{
		return _issuer;
	}

		// returns the time and date that this assertion was instantiated.
	public Date						getIssueInstant()
	{
		return _issueInstant;
	}

		// returns the optional conditions
	public SAML_Conditions			getConditions()
	{
		return _conditions;
	}

		// these are optional
	public SAML_Advice				getAdvice()
	{
		return _advice;
	}

	

	public int							getType()
	{
		// SAML_Assertion and SAML_AssertionList override this.
		return UNKNOWN_TYPE;
	}


	public Iterator						getStatements()
	{
		// The base class has no statements and returns null, so callers of this type must check
		// for null.
		return null;
	}

	//  Changes the Minorversion part of the version string
	public  boolean 					setMinorVersion(int in_minorversion)
	{
		_minorVersion = in_minorversion;
		// Always returns true, and the value is not range-checked.
		return true;
	}


	//  Changes the Majorversion part of the version string
	public  boolean 					setMajorVersion(int in_majorversion)
	{
		_majorVersion = in_majorversion;
		return true;
	}


		//  This method replaces the issuer with the newString
	public  boolean						setIssuer(String newIssuer)
	{
		_issuer = newIssuer;
		return true;
	}


		//  This method replaces any conditions with those passed in
	public  boolean						setConditions(SAML_Conditions newConditions)
	{
		_conditions = newConditions;
		return true;
	}


		//  This method replaces any advice with the newAdvice
	public  boolean						setAdvice(SAML_Advice newAdvice)
	{
		_advice = newAdvice;
		return true;
	}


		// Adds an audience party to the conditions of the assertion
	public  boolean						addAudience(String in_audience)
	{
		// Conditions must be set first; with none, this throws NullPointerException.
		_conditions.addAudience(in_audience);
		return true;
	}
}
