/*
 * Represents an authorization query: a subject, an optional resource, a list of action strings and
 * a list of evidence assertion specifiers. Parsing goes through the superclass first, then checks
 * the tag name and reads the resource attribute, the Action texts under Actions and the direct
 * Evidence children. toString writes them back in that order, leaving out the Resource attribute
 * when it is null and the Actions element when the list is empty.
 */
package com.talbevel.jsaml.protocol;

import com.talbevel.jsaml.assertion.SAML_AssertionSpecifier;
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

public class SAML_AuthorizationQuery extends SAML_SubjectQuery
{
	protected String _resource = null;
	/**
	 * Holds the Action texts as strings, in document or array order.
	 */
	protected LinkedList _actions = new LinkedList();
	/**
	 * Holds SAML_AssertionSpecifier objects, and toString casts each entry to that type.
	 */
	protected LinkedList _evidence = new LinkedList();

	public SAML_AuthorizationQuery(Element root) throws SAML_ParseException
	{
		super(root);
		SAML_Utilities.checkElementTagName(root,"AuthorizationQuery");
		// Resource is written unqualified on this protocol element, so it is read as the other
		// protocol attributes are. It is optional. An empty value leaves _resource null.
		String resource = SAML_Utilities.findAttributeNS(root,_nameSpaceURI,"Resource");
		if (resource.compareTo("") != 0)
		{
			_resource = resource;
		}

		Element actionsElement = SAML_Utilities.getSingleRequiredElementNS(root,_SAMLNameSpaceURI,"Actions");
		if (actionsElement != null)
		{
			// Action elements at any depth under Actions are taken, and each contributes its first
			// child's value.
			NodeList actionsList = actionsElement.getElementsByTagNameNS(_SAMLNameSpaceURI,"Action");
			if (actionsList.getLength() > 0)
			{
				for (int index = 0, size = actionsList.getLength(); index < size; index++)
				{
					if (actionsList.item(index).getNodeType() == Node.ELEMENT_NODE)
					{
						_actions.add(SAML_Utilities.getFirstChildValue(actionsList.item(index)));
					}
				}
			}
		}
		
    	// Evidence children of root, not those of the assertions the evidence holds, are each
    	// parsed as an assertion specifier.
    	NodeList elementList = root.getElementsByTagNameNS(_SAMLNameSpaceURI,"Evidence");
    	if (elementList.getLength() > 0)
    	{
    		for (int index = 0, size = elementList.getLength(); index < size; index++)
    		{
    			if (elementList.item(index).getNodeType() == Node.ELEMENT_NODE && elementList.item(index).getParentNode() == root)
    			{
    				_evidence.add(new SAML_AssertionSpecifier((Element) elementList.item(index)));
    			}
    		}
    	}
	}

	/**
	 * Evidence stays empty with this constructor; the four-argument one appends specifiers after
	 * it.
	 */
	public SAML_AuthorizationQuery(String resource, String[] actions, SAML_Subject subject)
	{
		_resource = resource;
		_subject = subject;
		SAML_Utilities.arrayToLinkedList(actions,_actions);
	}

	public SAML_AuthorizationQuery(String resource, String[] actions, SAML_AssertionSpecifier[] aSpecifiers, SAML_Subject subject)
	{
		this(resource,actions,subject);
		SAML_Utilities.arrayToLinkedList(aSpecifiers,_evidence);
	}

	public String getResource()
	{
		return _resource;
	}

	public Iterator getActions()
	{
		// Both getters iterate shallow copies, so removing through an iterator leaves the query's
		// lists unchanged.
		return ((LinkedList) _actions.clone()).listIterator(0);
	}
	
	public Iterator getEvidence()
	{
		return ((LinkedList) _evidence.clone()).listIterator(0);
	}

	public int getQueryType()
	{
		return SAML_Query.AUTHORIZATION_QUERY;
	}

	public String toString()
	{
		return toString(true,false);
	}

	public String toString(boolean includeNSPrefixes, boolean incluedNSDeclarations)
	{
		StringWriter buffer = new StringWriter();

		// A null _resource drops the Resource attribute, because writeOpenTag skips null values.
		buffer.write(writeOpenTag("AuthorizationQuery",new String[] {"Resource"},new String[] {_resource},includeNSPrefixes,incluedNSDeclarations,false,true));
		
		if (_subject != null)
		{
			buffer.write(_subject.toString(includeNSPrefixes,true));
		}
		
		if (_actions.size() > 0)
		{
			// Actions carries the SAML namespace declaration, and each nested Action omits it
			// because its parent already declares it.
			buffer.write(writeSAMLOpenTag("Actions",null,null,includeNSPrefixes,true,false,true));
			ListIterator li = _actions.listIterator(0);
			while (li.hasNext())
			{
				buffer.write(writeSAMLOpenTag("Action",null,null,includeNSPrefixes,false,false,false));
				buffer.write(SAML_Utilities.escapeXml(li.next().toString()));
				buffer.write(writeSAMLCloseTag("Action",includeNSPrefixes));
			}
			buffer.write(writeSAMLCloseTag("Actions",includeNSPrefixes));
		}

		if (_evidence.size() > 0)
		{
			ListIterator li = _evidence.listIterator(0);
			while (li.hasNext())
			{
				SAML_AssertionSpecifier aSpecifier = (SAML_AssertionSpecifier) li.next();
				// Each specifier writes itself under the element name Evidence.
				buffer.write(aSpecifier.toString(includeNSPrefixes,true,"Evidence"));
			}
		}
		
		buffer.write(writeCloseTag("AuthorizationQuery",includeNSPrefixes));
		
		return buffer.toString();
	}
}
