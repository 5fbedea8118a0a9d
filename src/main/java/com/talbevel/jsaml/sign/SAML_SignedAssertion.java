/*
 * Wraps a SAML assertion together with its XML signature, either by signing an existing
 * SAML_Assertion through a DsigProvider or by taking an already signed Assertion element and
 * verifying it. Both constructors finish in handleIt, which copies the signed element into a
 * private DOM document, checks that its root is an Assertion and, on the element path, checks the
 * signature. The accessors and toString read from that private document, and the accessors return
 * copies built with the same builder. The inherited setters are overridden to change nothing.
 */
package com.talbevel.jsaml.sign;

import com.ibm.dom.util.NOOPVisitor;
import com.ibm.dom.util.ToXMLVisitor;
import com.talbevel.jsaml.assertion.SAML_Advice;
import com.talbevel.jsaml.assertion.SAML_Assertion;
import com.talbevel.jsaml.assertion.SAML_Conditions;
import com.talbevel.jsaml.assertion.SAML_ParseException;
import com.talbevel.jsaml.assertion.SAML_Utilities;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SAML_SignedAssertion
 extends SAML_Assertion
{
  protected ResourceBundle    _ResourceBundle = ResourceBundle.getBundle("com.talbevel.jsaml.sign.LocalStrings");
  /**
   * Both fields are set only in handleIt, and both constructors call it, so every accessor below
   * can rely on them being non-null.
   */
  private DocumentBuilder     _documentBuilder = null;
  private Document            _document = null;

  /**
   * Constructs a signed SAML_Assertion by signing a SAML_Assertion.
   */
  public SAML_SignedAssertion(
          SAML_Assertion sa,
          DsigProvider dsigProvider,
          String keyLabel,
          String keyPassword)
  throws SAML_ParseException, SAML_SignatureException, SAXException, IOException
  {
    // The superclass state comes from the unsigned assertion's root element; the signed form lives
    // only in _document once handleIt has run.
    super(sa.toDocument().getDocumentElement());
    Document document = null;
    try
    {
      // IOException and SAXException from this call are rewrapped as SAML_ParseException, but the
      // same exceptions thrown by the super call above leave the constructor unwrapped, which is
      // why they stay in the throws clause.
      document = sa.toDocument();
    }
    catch(IOException e)
    {
      throw new SAML_ParseException(e);
    }
    catch(SAXException e)
    {
      throw new SAML_ParseException(e);
    }
    Document signedDocument = dsigProvider.signXML(document, keyLabel, keyPassword);
    Element element = signedDocument.getDocumentElement();
    // False skips verification, since this document was signed a moment ago by the same provider.
    handleIt(element, dsigProvider, false);
  }

  /**
   * Constructs a signed SAML_Assertion from an XML SAML_Assertion.
   */
  public SAML_SignedAssertion(Element element, DsigProvider dsigProvider)
   throws SAML_ParseException, SAML_SignatureException
  {
    super(element);
    // True means an element from outside must pass signature verification, or construction ends
    // with SAML_SignatureException.
    handleIt(element, dsigProvider, true);
  }


  private void handleIt(Element element, DsigProvider dsigProvider, boolean validateSignature)
   throws SAML_ParseException, SAML_SignatureException
  {
    StringBuffer verifyMessage = new StringBuffer();

    // Instantiate document builder
    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
    // The namespace-aware builder is kept in _documentBuilder and reused by every accessor to
    // create the documents it returns.
    documentBuilderFactory.setNamespaceAware(true);
    try
    {
      _documentBuilder = documentBuilderFactory.newDocumentBuilder();
    }
    catch(ParserConfigurationException e)
    {
      String message = _ResourceBundle.getString("saml.sign.parserconfig");
      throw new SAML_ParseException(message, e);
    }

    // Place assertion element in document
    _document = _documentBuilder.newDocument();

    // A deep import gives _document its own copy of the element and all its descendants, so later
    // edits to the caller's element do not reach it.
    Element importedElement = (Element)_document.importNode(element, true);
    _document.appendChild(importedElement);

    Element assertionElement = _document.getDocumentElement();

    // Check element is of the correct type
    boolean isCorrectType = false;
    try {
      SAML_Utilities.checkElementTagName(assertionElement, "Assertion");
      isCorrectType = true;
    } catch(SAML_ParseException e) {}
    if(!isCorrectType) {
      String elementName = SAML_Utilities.stripNamespace(assertionElement.getTagName());
      String message = _ResourceBundle.getString("saml.sign.wrongelement")
                       +"Found <"+elementName+"> when I was looking for Assertion\n";
      throw new SAML_ParseException(message);
    }

    // Verify signature
    if(validateSignature) {
      // Verification runs on the imported copy; whatever the provider writes into verifyMessage is
      // appended to the bundle message in the thrown exception.
      if(!dsigProvider.verifySignature(_document, null, verifyMessage))
      {
        String message = _ResourceBundle.getString("saml.sign.badsignature")
                         + "\n" + verifyMessage.toString();
        throw new SAML_SignatureException(message);
      }
    }

  }


  // Methods

  public Document getAssertionDocument()
   throws SAML_ParseException
  {
    // Returns a fresh document holding a deep copy of the stored assertion, so callers cannot
    // alter _document through it.
    Document document = _documentBuilder.newDocument();
    Element importedElement =
     (Element)document.importNode(_document.getDocumentElement(), true);
    document.appendChild(importedElement);
    return document;
  }


  public Element getSignatureElement()
   throws SAML_ParseException
  {
    // The Signature element is looked up under the assertion root with "*" as the namespace
    // argument, then copied into a document of its own before being returned.
    Element element = SAML_Utilities.getSingleElementNS(_document.getDocumentElement(),
     "*", "Signature");
    Document document = _documentBuilder.newDocument();
    Element importedElement = (Element)document.importNode(element, true);
    document.appendChild(importedElement);
    return document.getDocumentElement();
  }


  public Element getKeyInfoElement()
   throws SAML_ParseException
  {
    // Same Signature lookup as getSignatureElement, then a second lookup for KeyInfo inside it;
    // only the KeyInfo copy is returned.
    Element element = SAML_Utilities.getSingleElementNS(_document.getDocumentElement(),
     "*", "Signature");
    element = SAML_Utilities.getSingleElementNS(element, "*", "KeyInfo");
    Document document = _documentBuilder.newDocument();
    Element importedElement = (Element)document.importNode(element, true);
    document.appendChild(importedElement);
    return document.getDocumentElement();
  }



  // Implementation of derived methods

  public String toString()
  {
    return toString(true, true);
  }

  public String toString(boolean pretty, boolean declaration) {
    StringWriter stringWriter = new StringWriter();
    try
    {
      NOOPVisitor visitor = new ToXMLVisitor(stringWriter);
      // Serialises the stored signed document; on any exception the stack trace goes to standard
      // error and whatever was written so far is returned, possibly an empty string.
      visitor.traverse(_document.getDocumentElement());
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    return stringWriter.toString();
  }

  public boolean isSigned()
  {
    // True for every instance, because each one is built around a document that was either just
    // signed or has passed verification.
    return true;
  }

  public boolean setMinorVersion(int minorVersion)
  {
    // This and the setters after it return false and touch no state, so nothing set through them
    // can drift away from the signed XML.
    return false;
  }

  public boolean setMajorVersion(int majorVersion)
  {
    return false;
  }

  public boolean setIssuer(String issuer)
  {
    return false;
  }

  public boolean setConditions(SAML_Conditions conditions)
  {
    return false;
  }

  public boolean setAdvice(SAML_Advice advice)
  {
    return false;
  }

  public boolean addAudience(String audienceString)
  {
    return false;
  }

}
