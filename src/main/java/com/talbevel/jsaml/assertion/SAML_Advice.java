package com.talbevel.jsaml.assertion;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An Advice element. AssertionSpecifier children and any other child elements are kept in two
 * separate lists, and both lists are non-null after any constructor.
 */
public class SAML_Advice extends SAML_Base
{

	private LinkedList  _assertionSpecifiers 	= null;
	private LinkedList 	_otherElements 		 	= null;

	public SAML_Advice()
	{
		_assertionSpecifiers = new LinkedList();
		_otherElements = new LinkedList();
	}

	
		// AssertionSpecifier children are stored in their own list so that they
		// may easily be enumerated; any other child elements are placed into a
		// generic Element list.
	public SAML_Advice(Element element) throws SAML_ParseException
	{	
		// Creates both lists before parsing fills them.
		this();

		Node 		tempNode = null;
		String		childTagText = null;
		Element 	tempElement = null;

		// The tag is checked before any child is read, so a wrong element adds nothing.
		SAML_Utilities.checkElementTagName(element, "Advice");
	
		NodeList childTags = element.getChildNodes();
		
		int childTagCount = childTags.getLength();
			
		for (int counter = 0; counter < childTagCount; counter++) 
		{
			tempNode = childTags.item(counter);

			if (tempNode.getNodeType() == Node.ELEMENT_NODE)
			{
				tempElement = (Element) tempNode;
				childTagText = SAML_Utilities.stripNamespace( tempElement.getTagName());
		
				if (childTagText.compareTo("AssertionSpecifier") == 0)
				{
					// Other elements are stored as the DOM nodes themselves, still attached to
					// their document.
					_assertionSpecifiers.add(new SAML_AssertionSpecifier(tempElement));
				}
				else 
				{
						// any other element goes into the element list
					_otherElements.add(tempElement);
				}														
			}
		}
	}

		// construct an advice element from the list of SAML_AssertionSpecifiers
	public SAML_Advice(SAML_AssertionSpecifier[] assertionSpecifiers)  
	{
		this();
		SAML_Utilities.arrayToLinkedList(assertionSpecifiers,  _assertionSpecifiers);	
	}

		// construct an advice element from the list of Elements
	public SAML_Advice(Element[] otherElements)  
	{
		this();

		SAML_Utilities.arrayToLinkedList(otherElements, _otherElements);	
	}

		// construct an advice element from the list of SAML_AssertionSpecifiers and List of
		// Elements
	public SAML_Advice(SAML_AssertionSpecifier[] assertionSpecifiers, Element[] otherElements)  
	{
			// both the _assertionSpecifiers list and _otherElements list are
			// initialized by the default constructor.
		this();

		SAML_Utilities.arrayToLinkedList(assertionSpecifiers,  _assertionSpecifiers);
		SAML_Utilities.arrayToLinkedList(otherElements,  _otherElements);		
	}


	public boolean addAssertionSpecifier(SAML_AssertionSpecifier inSpecifier)
	{
		return _assertionSpecifiers.add(inSpecifier);
	}


	public Iterator getAssertionSpecifiers()
	{
		// The iterator runs over a shallow copy, so adding specifiers during iteration does not
		// disturb it. The specifiers themselves are shared.
		LinkedList workingAdviceList = (LinkedList) _assertionSpecifiers.clone();
		return workingAdviceList.listIterator(0);
	}


	public boolean addOtherElement(Element inOtherElement)
	{
		return _otherElements.add(inOtherElement);
	}


	public  Iterator getOtherElements()
	{
		LinkedList workingElementList = (LinkedList) _otherElements.clone();

		return workingElementList.listIterator(0);
	}

	public String toString()
	{
		return toString(true, false);
	}

	public String toString(boolean indent, boolean namespace)
	{
		StringWriter resultWriter = new StringWriter();

		Element			currentElement = null;
		SAML_AssertionSpecifier currentSpecifier = null;
		ListIterator	currentIterator = null;

		resultWriter.write(writeOpenTag("Advice", null, null, indent, namespace, false, true));

		if (_assertionSpecifiers.size() > 0)
		{
			currentIterator = _assertionSpecifiers.listIterator(0);
	
			while (currentIterator.hasNext())
			{
				currentSpecifier = (SAML_AssertionSpecifier) currentIterator.next();
				// Specifiers are always written first and without a namespace declaration,
				// whatever order they had in the parsed element.
				resultWriter.write(currentSpecifier.toString(indent, false));
			}		
		}

			// write all of the remaining elements
		if (_otherElements.size() > 0)
		{
			currentIterator = _otherElements.listIterator(0);
	
			while (currentIterator.hasNext())
			{
				currentElement = (Element) currentIterator.next();

				// If one element fails to serialize, the trace is printed and only that element is
				// left out. The newline and the remaining elements are still written.
				try
                {
				    resultWriter.write(SAML_Utilities.elementToText(currentElement, false));
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				resultWriter.write("\n");
			}		
		}


		resultWriter.write(writeCloseTag("Advice", indent));

		return resultWriter.toString();
	}
}
