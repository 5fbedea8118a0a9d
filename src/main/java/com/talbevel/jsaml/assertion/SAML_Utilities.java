package com.talbevel.jsaml.assertion;

import com.ibm.dom.util.CanonicalizerVisitor;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
  * This class represents useful utilities for DOM Document management.
  * The methods are static (and called by the package) but
  * a few are useful for users of the package.
  *
  */
  
public class SAML_Utilities {

  public SAML_Utilities() {
  }

  /**
    * Strips the namespace prefix off element names.
    *
    * @param namespaceChunk   qualified name in prefix:localName form
    *
    * @return localName -- if namespaceChunk is in the correct format
    * @exception com.talbevel.jsaml.assertion.SAML_ParseException on parse error
    */

  public static String stripNamespace(String namespaceChunk) throws SAML_ParseException {

    String result = null;
    // split the qualified name into prefix and local name
    StringTokenizer x = new StringTokenizer(namespaceChunk, ":");

    ResourceBundle res = ResourceBundle.getBundle("com.talbevel.jsaml.assertion.LocalStrings");

    // StringTokenizer skips empty tokens. Examples: "saml:Subject" gives "Subject", and "Subject"
    // comes back unchanged. ":Subject" has one token, so it comes back unchanged as well. "a:b:c"
    // and "" both throw.
    if (x.countTokens() == 1) {
      result = namespaceChunk;
    } else if (x.countTokens() == 2) {
      // The first token is the prefix and is discarded.
      result = x.nextToken();
      result = x.nextToken();
    } else {
      StringBuffer exceptionMessage = new StringBuffer(res.getString("assertion.exception.namespace_strip"));
      exceptionMessage.append(" Element(");
      exceptionMessage.append(namespaceChunk);
      exceptionMessage.append(")\n");
      throw new SAML_ParseException(exceptionMessage.toString());
    }

    return(result);

  }

  /**
    * Searches for an attribute by local name and namespace name in series.
    * If the attribute is not found in the given namespace, it is looked up
    * without a namespace when the element has no namespace or is itself
    * in the given namespace.
    *
    * @param namespaceURI  Namespace part of the name we are searching for.
    * @param localName local name of the attribute to find.
    *
    * @return value of an attribute found by looking for it in its own
    *         namespace and also by looking for it in the SAML namespace.
    */

  public static String findAttributeNS(Element elem, String namespaceURI, String localName) {

    // DOM returns an empty string for a missing attribute. Unprefixed attributes have no
    // namespace, so the fallback reads them only when the element has no namespace or is itself in
    // namespaceURI.
    String s = elem.getAttributeNS(namespaceURI, localName);
    if (s.compareTo("") == 0) {
        if (elem.getNamespaceURI() == null)
            s = elem.getAttributeNS(null, localName);
        else if (elem.getNamespaceURI().equals(namespaceURI)) {
	s = elem.getAttributeNS(null, localName);
        }
    }

    return(s);

  }

  /**
    * Searches a DOM tree (with the context set at the element passed in)
    * and returns a single element by name. If the element has not source
    * document, or the element is not found in the source document, 
    * throws a parse exception. If the element is found, but the nodes found
    * are *not* elements, throws parse exception.
    *
    * @param context  the element node used to find the element by name
    * @param namespace namespace to check for specified name
    * @param localName local name of element to check for (w/o namespace)
    *
    * @return element found as specified by context and name
    *
    * @exception com.talbevel.jsaml.assertion.SAML_ParseException on error
    *
    * @see org.w3c.dom.Document
    */
    
  public static Element getSingleRequiredElementNS(Element context, String namespace, String localName) 
         throws SAML_ParseException {

      ResourceBundle res = ResourceBundle.getBundle("com.talbevel.jsaml.assertion.LocalStrings");

      Element elem = null;
      NodeList nl = null;
      StringBuffer exceptionMessage = null;

      // Matches descendants at any depth below context, not only direct children.
      nl = context.getElementsByTagNameNS(namespace, localName);

      if (nl.getLength() == 1) {
	    if (nl.item(0).getNodeType() == Node.ELEMENT_NODE)
	        elem = (Element) nl.item(0);
	    else {
	        exceptionMessage = new StringBuffer(res.getString("saml.exception.malformed_element"));
	        exceptionMessage.append("(Not an element node) Looking for ");
	        exceptionMessage.append(localName);
	        exceptionMessage.append(".\n");
	        throw new SAML_ParseException(exceptionMessage.toString());
	    }
      } else if (nl.getLength() > 1) {
        exceptionMessage = new StringBuffer(res.getString("saml.exception.toomanyelements"));
        exceptionMessage.append(" Looking for ");
        exceptionMessage.append(localName);
        exceptionMessage.append(".\n");
        throw new SAML_ParseException(exceptionMessage.toString());
      } else if (nl.getLength() < 0) {
        exceptionMessage = new StringBuffer(res.getString("saml.exception.malformed_element"));
        exceptionMessage.append(" (<0) Looking for ");
        exceptionMessage.append(localName);
        exceptionMessage.append(".\n");
        throw new SAML_ParseException(exceptionMessage.toString());
      } else {
         exceptionMessage = new StringBuffer(res.getString("saml.exception.noelement"));
         exceptionMessage.append(" Looking for element ");
         exceptionMessage.append(localName);
         exceptionMessage.append(".\n");
         throw new SAML_ParseException(exceptionMessage.toString());
      }

      return elem;
  }

  /**
    * Searches a DOM tree (with the context set at the element passed in)
    * and returns a single element by name. If the element has not source
    * document, or the element is not found in the source document, 
    * returns <code>null</code>.  If the element is found, but the nodes found
    * are *not* elements, throws parse exception.
    *
    * @param context  the element node used to find the element by name
    * @param namespace namespace to check for specified name
    * @param localName local name of element to check for (w/o namespace)
    *
    * @return element found as specified by context and name
    *
    * @exception com.talbevel.jsaml.assertion.SAML_ParseException on parse error
    *
    * @see org.w3c.dom.Document 
    */

  public static Element getSingleElementNS(Element context, String namespace, String localName) 
         throws SAML_ParseException {

      ResourceBundle res = ResourceBundle.getBundle("com.talbevel.jsaml.assertion.LocalStrings");
      
      Element elem = null;
      NodeList nl = null;
      StringBuffer exceptionMessage = null; 

      nl = context.getElementsByTagNameNS(namespace, localName);

      // One match is returned, more than one throws, and none yields null, so callers must check
      // for null.
      if (nl.getLength() == 1) {
	    if(nl.item(0).getNodeType() == Node.ELEMENT_NODE)
	        elem = (Element) nl.item(0);
	    else {
                exceptionMessage = new StringBuffer(res.getString("saml.exception.malformed_element"));
                exceptionMessage.append("(Not an element node) Looking for ");
                exceptionMessage.append(localName);
                exceptionMessage.append(".\n");
	        throw new SAML_ParseException(exceptionMessage.toString());
	    }
      } else if (nl.getLength() > 1) {
          exceptionMessage = new StringBuffer(res.getString("saml.exception.toomanyelements"));
          exceptionMessage.append(" Looking for ");
          exceptionMessage.append(localName);
          exceptionMessage.append(".\n");
          throw new SAML_ParseException(exceptionMessage.toString());
      } else if (nl.getLength() < 0) {
          exceptionMessage = new StringBuffer(res.getString("saml.exception.malformed_element"));
          exceptionMessage.append(" (<0) Looking for ");
          exceptionMessage.append(localName);
          exceptionMessage.append(".\n");
          throw new SAML_ParseException(exceptionMessage.toString());
      } else {
         /* this should be ok, since it will return the same
          * as if we didn't look specifically for the element
          *
          */
         elem = null;
      }

      return elem;
   }

  /**
    * Returns the value of the element's first child node, which the parsers read as the
    * element's text.
    *
    * @param elem element whose text is read
    *
    * @return value of the first child node
    * @exception com.talbevel.jsaml.assertion.SAML_ParseException if the element is empty
    */

  public static String getFirstChildValue(Node elem) throws SAML_ParseException {

      if (elem.getFirstChild() == null) {
          ResourceBundle res = ResourceBundle.getBundle("com.talbevel.jsaml.assertion.LocalStrings");
          StringBuffer exceptionMessage = new StringBuffer(res.getString("saml.exception.malformed_element"));
          exceptionMessage.append("(Empty element) ");
          exceptionMessage.append(elem.getLocalName());
          exceptionMessage.append(".\n");
          throw new SAML_ParseException(exceptionMessage.toString());
      }
      return elem.getFirstChild().getNodeValue();
  }

  /**
    * Replaces the XML markup characters in a value with their entity references, so the value
    * can be written as element text.
    *
    * @param s value to escape
    *
    * @return escaped value
    */

  public static String escapeXml(String s) {

      StringBuffer sb = new StringBuffer(s.length());
      for (int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);
          switch (c) {
              case '&': sb.append("&amp;"); break;
              case '<': sb.append("&lt;"); break;
              case '>': sb.append("&gt;"); break;
              default: sb.append(c);
          }
      }
      return sb.toString();
  }
         
  /**
    * Finds an assertion in an XML document.  The context node
    * is used as the root of the search in a DOM tree.
    *
    * @param context node to use to search for an assertion
    *
    * @return element representing assertion
    * @exception com.talbevel.jsaml.assertion.SAML_ParseException on parse error
    *
    * @see org.w3c.dom.Document
    *
    */
    
  public static Element findAssertion(Element context) throws SAML_ParseException  {

      ResourceBundle res = ResourceBundle.getBundle("com.talbevel.jsaml.assertion.LocalStrings");

      String namespaceURI = res.getString("saml.namespace.uri");

      Element assertion = null;
      NodeList assertionList = null;

      // Only the first Assertion in document order is used. An AssertionList is looked for only
      // when no Assertion exists anywhere below context, so an Assertion inside a list wins over
      // the list.
      assertionList = context.getElementsByTagNameNS(namespaceURI, "Assertion");

      if (assertionList.getLength() > 0) {
    
          Node n = assertionList.item(0);

          if (n.getNodeType() == Node.ELEMENT_NODE)
              assertion = (Element) assertionList.item(0);

      } else {
          // Look for a bunch of assertions
          assertionList = context.getElementsByTagNameNS(namespaceURI,"AssertionList");

          if (assertionList.getLength() > 0) {

              Node n = assertionList.item(0);

              if (n.getNodeType() == Node.ELEMENT_NODE) {
                  assertion = (Element) assertionList.item(0);
              }
          }
      }

      // Null when neither element is found below context.
      return assertion;

  }

  /**
    * Builds an assertion object of the appropriate type.  The decision is
    * based on whether an AssertionList or Assertion element appears as the
    * root element in the DOM structure.
    *
    * @param root element to check for assertion/assertionlist
    * 
    * @return a new assertion object of appropriate type
    * @exception com.talbevel.jsaml.assertion.SAML_ParseException on parse error
    *
    * @see SAML_AssertionList
    * @see SAML_Assertion
    *
    */
    
  public static SAML_AbstractAssertion buildAssertion(Element root) throws SAML_ParseException {

      ResourceBundle res = ResourceBundle.getBundle("com.talbevel.jsaml.assertion.LocalStrings");

      String namespaceURI = res.getString("saml.namespace.uri");

      SAML_AbstractAssertion assertion = null;
      // The root is either an assertion or assertionlist, look
      // for an assertion first.
      String tag = stripNamespace(root.getTagName());

      // Only the local name decides the type, and it must match case exactly, unlike
      // checkElementTagName.
      if (tag.compareTo("Assertion") == 0) {
          // Root is an assertion
          assertion = new SAML_Assertion(root);
      } else if (tag.compareTo("AssertionList") == 0) {
          // Looking for an Assertion didn't work, try an assertion list.
          assertion = new SAML_AssertionList(root);
      } else {
          StringBuffer exceptionMessage = new StringBuffer(res.getString("utils.notanassertion"));
          exceptionMessage.append("\n");
          throw new SAML_ParseException(exceptionMessage.toString());
      }

      return(assertion);
  }

  /**
    * Appends each element of an array to a linked list.
    * A <code>null</code> array adds nothing.
    *
    */
   
  public static void arrayToLinkedList(Object[] oa, LinkedList ll) {
  
      // Entries are appended in array order after any already in the list; null entries inside the
      // array are added as they are.
      if (oa != null)
          for (int i = 0; i < oa.length; i++) 
              ll.add(oa[i]);
      
  }    

  /**
    * Convenience method that throws a SAML_ParseException if the
    * tag name of the input element does not equal (ignoring case) the
    * tag string in the second argument.
    *
    */
    
  public static boolean checkElementTagName(Element el, String tagName) throws SAML_ParseException {
  
      ResourceBundle res = ResourceBundle.getBundle("com.talbevel.jsaml.assertion.LocalStrings");
      boolean result = false;

      // Throws if the tag name has more than one colon.
      String tag = stripNamespace(el.getTagName());

      // Case is ignored and the namespace is not compared, so "subject" passes a check for
      // "Subject". A mismatch throws, so this never returns false.
      if (tag.compareToIgnoreCase(tagName) != 0) {
        StringBuffer exceptionMessage = new StringBuffer(res.getString("saml.exception.wrongelement"));
        exceptionMessage.append("Found ");
        exceptionMessage.append(tag);
        exceptionMessage.append(" when I was looking for ");
        exceptionMessage.append(tagName);
        exceptionMessage.append("\n");
        throw new SAML_ParseException(exceptionMessage.toString());
      } else {
        result = true;
      }

      return result;
  }
              
  /**
    * Creates a bit of data that is likely to be unique, built from the
    * local host address and the current time.  Very unlikely
    * to be unique if you're offline.
    *
    */
    
  public static String generateID() {
      
      String s = null;
      
      try {
          // Form is "<host address>.<milliseconds>"; two calls within the same millisecond on one
          // host give identical values.
          s = InetAddress.getLocalHost().getHostAddress() + "."
              + (new Date()).getTime(); 
      } catch (UnknownHostException uhe) {
  	  // Used when the local host cannot be resolved, so every such host shares this prefix.
  	  s = "0.0.0.0." + (new Date()).getTime(); 
      }

      return s;
  }

/**
  * Creates an AttributeValue element in the SAML namespace, in a new
  * document, holding copies of the DOM Elements from the Iterator.
  *
  */
  
public static Element containingElement(Iterator elements, String transParam) {

    ResourceBundle res = ResourceBundle.getBundle("com.talbevel.jsaml.assertion.LocalStrings");
    String namespaceURI = res.getString("saml.namespace.uri");
    DocumentBuilder dbuilder = null;
    DocumentBuilderFactory dfactory = null;
    Document doc = null;
    dfactory = DocumentBuilderFactory.newInstance();
    dfactory.setNamespaceAware(true);
    try {
	    dbuilder = dfactory.newDocumentBuilder();
    } catch (ParserConfigurationException pce) {
      pce.printStackTrace();
    }
    
    // Reached even when newDocumentBuilder failed above; dbuilder is then null and this call
    // throws NullPointerException.
    doc = dbuilder.newDocument();

    //  need to create a subelement we can use as temporary 
    // storage in case there is more than one

    Element subel = doc.createElementNS(namespaceURI,"AttributeValue");

    while (elements.hasNext()) {
        // Every item must be an Element, otherwise this throws ClassCastException.
        Element e = (Element) elements.next();
	    //  make a copy of the current element in the new
	    //  document before appending it to the subelement
        Element replicant = (Element)doc.importNode(e, true);
        // The deep importNode copies each element with its whole subtree into the new document and
        // leaves the source nodes where they were.
        subel.appendChild(replicant);
    }
    
    // The wrapper becomes the new document's root, so the returned element is that document's
    // documentElement.
    doc.appendChild(subel);

    return(subel);

}

 /**
   * This method takes a String that represents an XML document
   * and returns a Document.
   *
   * It uses a namespace aware Document builder in the process.
   *
   */

 public static Document textToDoc(String s) throws SAXException, IOException {

     Document doc = null;
     DocumentBuilder dbuilder = null;

    try {
        DocumentBuilderFactory dfactory = DocumentBuilderFactory.newInstance();
        dfactory.setNamespaceAware(true);
        // refuse DOCTYPE declarations so no external entities are resolved
        dfactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        dbuilder = dfactory.newDocumentBuilder();
    } catch (ParserConfigurationException pce) {
        pce.printStackTrace();
    }

     
     InputSource inp = new InputSource(new StringReader(s));

     // A document with a DOCTYPE makes parse throw SAXException. If setFeature was rejected,
     // dbuilder stayed null and this call throws NullPointerException.
     doc = dbuilder.parse(inp);

     return doc;

 }

 /** 
   *
   * This method converts a Document DOM object into
   * a String.
   *
   */

 public static String docToText(Document doc, boolean showComments) throws IOException  {

     StringWriter resultWriter = new StringWriter();

     try {
         // Output is canonical form. A canonicaliser failure is printed, not thrown, and whatever
         // text was written so far is returned.
         CanonicalizerVisitor canon = new CanonicalizerVisitor(resultWriter);
         canon.traverse(doc);
     } catch (Exception e) {
         e.printStackTrace();
     }

     return resultWriter.toString();
 }
 
 /**
   *
   * This method converts an Element DOM object into
   * a String.
   *
   */

public static String elementToText(Element ele, boolean showComments) throws IOException {

    StringWriter resultWriter = new StringWriter();

    try {
        // Same as docToText: a failure is printed, and the partial text written so far is
        // returned.
        CanonicalizerVisitor canon = new CanonicalizerVisitor(resultWriter);
        canon.traverse(ele);
    } catch (Exception e) {
        e.printStackTrace();
    }

    return resultWriter.toString();
}
}
