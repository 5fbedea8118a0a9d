/*
 * Represents a SAML attribute: a name and namespace handled by SAML_AttributeDesignator, plus a
 * list of DOM elements that form its value. The values come either from a caller's array or from
 * the element children of an AttributeValue element. toString writes them back inside an
 * AttributeValue wrapper.
 */
package com.talbevel.jsaml.assertion;

import java.io.StringWriter;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SAML_Attribute extends SAML_AttributeDesignator
{

	//
	//  Implementation Notes:  An array of elements must be supplied as an input to
	//							this constructor (first one..)
	//

	public SAML_Attribute(String 		in_name,
			  			  String 		in_nameSpace,
			  			  Element[] 	in_values)  throws SAML_ParseException
	{
		super(in_name, in_nameSpace);

		// A null array is refused here but an empty one is not, and an empty value list makes
		// toString leave out the AttributeValue element entirely.
		if (in_values == null)
		{
			String 	exceptionText = _ResourceBundle.getString("attribute.exception.noattributevalue");	
			exceptionText = exceptionText + " Null value passed to constructor.\n";			

			throw new SAML_ParseException(exceptionText);
		}
	
		_values = new LinkedList();

		SAML_Utilities.arrayToLinkedList(in_values, _values);
	}


	public SAML_Attribute(Element element) throws SAML_ParseException
	{
		super(element);			

		_values = new LinkedList();

		Element 		tempNode = SAML_Utilities.getSingleElementNS(element, _nameSpaceURI, "AttributeValue");

		if (tempNode != null)
		{
			NodeList 		childTags = tempNode.getChildNodes();
			int				childTagCount = childTags.getLength();

			if (childTagCount > 0)
			{
				for (int counter = 0; counter < childTagCount; counter++) 
				{
					Node currentNode = childTags.item(counter);
			
					// Only element children are kept and text nodes are skipped, so an
					// AttributeValue that holds only a plain text value leaves the list empty.
					if (currentNode.getNodeType() == Node.ELEMENT_NODE)
					{
						_values.add((Element) currentNode);							
					}
				}
			}
		}
		else
		{
			String 	exceptionText = _ResourceBundle.getString("attribute.exception.noattributevalue");	
			exceptionText = exceptionText + " AttributeValue element could not be found..\n";

			throw new SAML_ParseException(exceptionText);
		}	
	}

		// the child elements of the AttributeValue element
	private LinkedList 	_values;
	
	public Element getAttributeValue()
	{
		return SAML_Utilities.containingElement(_values.listIterator(0), "AttributeValue");
	}

	public String toString()
	{
		return toString(true, false);
	}

	public String toString(boolean indent, boolean namespace)	
	{
		StringWriter 	resultWriter = new StringWriter();
				
		String attributeTags[] 		= {"AttributeName", "AttributeNamespace"};
		String attributeValues[]	= {_name, _nameSpace};
	
		resultWriter.write(writeOpenTag("Attribute", attributeTags, attributeValues, indent, namespace, false, true));

		if (_values.size() > 0)
		{
			resultWriter.write(writeOpenTag("AttributeValue", null, null, indent, namespace, false, true));

			// The try wraps the whole loop, so an exception from elementToText stops writing the
			// remaining values. The stack trace is printed, and the close tags are still written.
			try
			{
				for (ListIterator i = _values.listIterator(0); i.hasNext();) 
				{
					Element currentElement = (Element) i.next();
		
					resultWriter.write(SAML_Utilities.elementToText(currentElement, false));
					resultWriter.write("\n");
				}	
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			resultWriter.write(writeCloseTag("AttributeValue", indent));
		}
	
		resultWriter.write(writeCloseTag("Attribute", indent));

		return resultWriter.toString();	
	}
}
