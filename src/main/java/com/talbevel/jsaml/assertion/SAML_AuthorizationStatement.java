package com.talbevel.jsaml.assertion;

import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Holds information about an authorization statement.
 *  Provides methods to access and display information about an authorization statement.*/
public class SAML_AuthorizationStatement extends SAML_SubjectStatement {	
	
	/** Protected no-arg constructor used internally by the public constructors.*/
	protected SAML_AuthorizationStatement() {
		;
	}
	
	/** The resource the actions are performed on.
	 */
	private String _resource=null;
	
	/** Indicates that the specified actions are permitted on the specified resource, denied, or indeterminate.
	 */
	private String _decision=null;
	
	/** Actions on the resource.
	 */
	private LinkedList _actions= new LinkedList();
	
	/** Sequence of assertions provided for the authorization decision.*/
	private LinkedList _evidence= new LinkedList();
	
	/** Accesss is permitted. */
	public static final String PERMIT = "Permit";	
	
	/** Accesss it denied */
	public static final String DENY =  "Deny";
	
	/** Accesss is indeterminate. */
	public static final String INDETERMINATE =	"Indeterminate";

	/**
	 * Minimal SAML_AuthorizationStatement constructor.
	 */	
	public SAML_AuthorizationStatement(String resource,String actions[],SAML_Subject subject) {
		// Field initializers run before this body, so _actions and _evidence already exist when
		// the arrays are copied in.
		this();
		this._resource = resource;
		this._subject = subject;
		SAML_Utilities.arrayToLinkedList(actions,_actions);
	}
		
	/**
	 * SAML_AuthorizationStatement constructor that takes a decision as an argument.
	 */	
	public SAML_AuthorizationStatement(String resource, String actions[], String decision, SAML_Subject subject)
	{
		// The decision is stored as given. PERMIT, DENY and INDETERMINATE are not enforced here or
		// in setDecision.
		this(resource, actions, subject);
		this._decision = decision;
	}	
	
		/**
	 * SAML_AuthorizationStatement constructor that takes an evidence as an argument.
	 */	
	public SAML_AuthorizationStatement(String resource, String actions[],	SAML_AssertionSpecifier evidence[],SAML_Subject subject)
	{
		// All public constructors route through the three-argument one, so resource, actions and
		// subject are always set the same way.
		this(resource, actions, subject);
		SAML_Utilities.arrayToLinkedList(evidence,_evidence);
	}

	
	/**
	 * SAML_AuthorizationStatement constructor that takes an evidence and decisionn as an argument.
	 */	
	public SAML_AuthorizationStatement(String resource, String actions[],	SAML_AssertionSpecifier evidence[],String decision,SAML_Subject subject)
	{
		this(resource,actions,evidence,subject);
		this._decision = decision;
	}	
	
	/**
	 * @see com.talbevel.jsaml.assertion.SAML_Statement#getStatementType()
	 */
	public int getStatementType() {
		return AUTHORIZATION_STATEMENT;
	}	
	
	public SAML_AuthorizationStatement(Element el) throws SAML_ParseException {
		super(el);		
		SAML_Utilities.checkElementTagName(el,"AuthorizationStatement");		
		String fnd;
		
		// Resource and Decision are optional. An absent or empty value leaves the field null.
		fnd = SAML_Utilities.findAttributeNS(el,_nameSpaceURI,"Resource");
		if (fnd.compareTo("") != 0) {
			this._resource=fnd;
		}
		
		fnd = SAML_Utilities.findAttributeNS(el,_nameSpaceURI,"Decision");
		if (fnd.compareTo("") != 0) {
			this._decision=fnd;
		}
				
		/* The Actions element is required. */
		
		Element fndEl = null;
		fndEl = SAML_Utilities.getSingleRequiredElementNS(el,_nameSpaceURI,"Actions");
		if (fndEl != null) {
			// Action elements are taken from any depth under Actions. Only the value of each one's
			// first child node is kept, so text split by a comment or a nested element is cut
			// short.
			NodeList childNodes = fndEl.getElementsByTagNameNS(_nameSpaceURI,"Action");
			
			if (childNodes.getLength() > 0) {		
				int max = childNodes.getLength();
				for (int i = 0; i < max; i++) {
					if(childNodes.item(i).getNodeType() == Node.ELEMENT_NODE)	{
						_actions.add(SAML_Utilities.getFirstChildValue(childNodes.item(i)));
					}
				}
			}		
		}
		
		// Only Evidence children of el are parsed, not those of the assertions the evidence holds.
		NodeList childNodes = el.getElementsByTagNameNS(_nameSpaceURI,"Evidence");
		if (childNodes.getLength() > 0) {		
			int max = childNodes.getLength();
			for (int i = 0; i < max; i++) {
				if(childNodes.item(i).getNodeType() == Node.ELEMENT_NODE && childNodes.item(i).getParentNode() == el)	{
					_evidence.add(new SAML_AssertionSpecifier((Element)childNodes.item(i)));
				}
			}
		}
	}

	public String getResource() {
		return _resource;
	}
	
	public String getDecision() {
		return _decision;
	}
	
	/**
	 * Returns a shallow copy, so callers cannot change the stored actions through the iterator.
	 */
	public Iterator getActions(){
		LinkedList ll = (LinkedList)_actions.clone();
		return ll.listIterator(0);
	}
		
	/**
	 * Returns a shallow copy. The SAML_AssertionSpecifier objects are shared.
	 */
	public Iterator getEvidence() {
		LinkedList ll = (LinkedList)_evidence.clone();
		return ll.listIterator(0);
	}
	
	/* (non-Javadoc)
	 * Modifies the authorization decision associated with this authorization statement
	 * @param Decision The new decision for this authorization statement 
	 * @return true
	 */
	public boolean setDecision(String Decision) {
		// Any string, including null, is accepted, and the method always returns true.
		this._decision = Decision;
		return true;
	}

	public String toString() {
		return this.toString(true, false);
	}

	/**
	 * Output order is subject, then Actions (only when at least one action exists), then each
	 * evidence item written under the tag name Evidence.
	 */
	public String toString(boolean usePrefix, boolean useDefault) {
		StringWriter sw = new StringWriter();
		String atts[] = {"Resource","Decision"};
		String values[] = {_resource, _decision};
		
		sw.write(writeOpenTag("AuthorizationStatement", atts, values,  usePrefix, useDefault, false, true));
		if (_subject != null) {
			sw.write(_subject.toString(usePrefix,false));
		}
		if (_actions.size() > 0) {
			sw.write(writeOpenTag("Actions", null, null, usePrefix, useDefault, false,true));
			
			ListIterator actIter = _actions.listIterator(0); 
			while (actIter.hasNext()) {
				sw.write(writeOpenTag("Action", null, null, usePrefix, useDefault, false,false));
				// Action text is escaped, so &, <, >, and both quote characters come out as entity
				// references.
				sw.write(escapeXml(actIter.next().toString()));
				sw.write(writeCloseTag("Action", usePrefix)); 
			}
			sw.write(writeCloseTag("Actions", usePrefix)); 
		}		
		if (_evidence.size() > 0) {
			ListIterator assIter = _evidence.listIterator(0);
			while (assIter.hasNext()) {
				SAML_AssertionSpecifier assertion = (SAML_AssertionSpecifier)assIter.next();
				sw.write(assertion.toString(usePrefix, false,"Evidence"));
			}
		}	
		sw.write(writeCloseTag("AuthorizationStatement", usePrefix)); 
		return sw.toString();
	}

	/** Replaces the XML markup characters in a value with their entity references. */
	private static String escapeXml(String s) {
		// For example, a<b&c becomes a&lt;b&amp;c. Null passes through as null.
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
