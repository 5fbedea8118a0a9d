/*
 * Keeps a SAML Request in signed form, built either by signing a SAML_Request through a
 * DsigProvider or from a signed Request element whose signature is verified. Unlike the signed
 * assertion types it has no superclass state: everything lives in the private document and builder
 * that handleIt sets up. handleIt imports the element into that document, requires the root tag
 * Request and, on the element path, verifies. Later calls read that document: getRequest parses it
 * back into a SAML_Request, the other accessors return copies of it, and toString serialises it.
 */
package com.talbevel.jsaml.sign;

import com.ibm.dom.util.NOOPVisitor;
import com.ibm.dom.util.ToXMLVisitor;
import com.talbevel.jsaml.assertion.SAML_ParseException;
import com.talbevel.jsaml.assertion.SAML_Utilities;
import com.talbevel.jsaml.protocol.SAML_Request;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SAML_SignedRequest
{
  protected ResourceBundle    _ResourceBundle = ResourceBundle.getBundle("com.talbevel.jsaml.sign.LocalStrings");
  private   DocumentBuilder   _documentBuilder = null;
  private Document            _document = null;
  private SAML_Request        _request = null;

  public SAML_SignedRequest(SAML_Request request,
                            DsigProvider dsigProvider,
                            String keyLabel, String keyPassword)
  throws SAML_ParseException, SAML_SignatureException
  {
    Document document = null;
    try {
      // IOException and SAXException from turning the request into a DOM document are rewrapped as
      // SAML_ParseException, so callers only handle the two exception types in the throws clause.
      document = request.toDocument();
    } catch(IOException e) {
      throw new SAML_ParseException(e);
    }
    catch(SAXException e)
    {
      throw new SAML_ParseException(e);
    }
    Document signedDocument = dsigProvider.signXML(document, keyLabel, keyPassword);
    Element element = signedDocument.getDocumentElement();
    // Verification is skipped here because the document has just been signed by the same provider.
    handleIt(element, dsigProvider, false);
  }

  public SAML_SignedRequest(Element element, DsigProvider dsigProvider)
  throws SAML_ParseException, SAML_SignatureException
  {
    // There is no superclass to initialise, so handleIt alone builds the state, verifying the
    // signature of the given element.
    handleIt(element, dsigProvider, true);
  }

  private void handleIt(Element element, DsigProvider dsigProvider, boolean validateSignature)
   throws SAML_ParseException, SAML_SignatureException
  {
    StringBuffer verifyMessage = new StringBuffer();
    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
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

    _document = _documentBuilder.newDocument();
    // The deep import gives _document its own copy of the element, independent of the caller's DOM
    // tree.
    Element importedElement = (Element)_document.importNode(element, true);
    _document.appendChild(importedElement);

    // Unlike the assertion classes, a wrong root tag is not caught here; the SAML_ParseException
    // from this check goes straight to the caller.
    SAML_Utilities.checkElementTagName(_document.getDocumentElement(), "Request");

    // Verify signature
    if(validateSignature)
    {
      // A failed check throws SAML_SignatureException carrying the bundle message plus whatever
      // the provider wrote into verifyMessage.
      if(!dsigProvider.verifySignature(_document, null, verifyMessage))
      {
        String message = _ResourceBundle.getString("saml.sign.badsignature")
                         + "\n" + verifyMessage.toString();
        throw new SAML_SignatureException(message);
      }
    }
  }

  public SAML_Request getRequest()
  throws SAML_ParseException
  {
    Element requestElement = _document.getDocumentElement();
    // The request is built from the root element of _document itself rather than from a copy,
    // unlike the other accessors.
    return new SAML_Request(requestElement);
  }

  public Document getRequestDocument()
   throws SAML_ParseException
  {
    // Returns a new document holding a deep copy of the signed request, so edits to it leave
    // _document unchanged.
    Document document = _documentBuilder.newDocument();
    Element importedElement =
     (Element)document.importNode(_document.getDocumentElement(), true);
    document.appendChild(importedElement);
    return document;
  }

  public Element getSignatureElement()
   throws SAML_ParseException
  {
    // The Signature element under the request root is looked up with "*" as namespace and returned
    // as the root of a fresh document.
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
    Element element = SAML_Utilities.getSingleElementNS(_document.getDocumentElement(),
     "*", "Signature");
    // Looks for KeyInfo inside the Signature element found on the line above and returns a copy of
    // that KeyInfo subtree.
    element = SAML_Utilities.getSingleElementNS(element, "*", "KeyInfo");
    Document document = _documentBuilder.newDocument();
    Element importedElement = (Element)document.importNode(element, true);
    document.appendChild(importedElement);
    return document.getDocumentElement();
  }


  public String toString() {
    String string = null;
    StringWriter stringWriter = new StringWriter();
      try {

          NOOPVisitor visitor = new ToXMLVisitor(stringWriter);
          visitor.traverse(_document.getDocumentElement());
          string = stringWriter.toString();
      } catch(Exception e) {
          // On any serialisation failure the exception's own text is returned instead of XML, so
          // the result is never null.
          string = e.toString();
      }
      return string;
  }
}
