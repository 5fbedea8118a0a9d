/*
 * Wraps a signed SAML Response in a DOM document built by a namespace-aware builder, either by
 * signing a SAML_Response object or by taking an already signed element and verifying its
 * signature. Both constructors hand off to handleIt, which creates the shared _documentBuilder and
 * _document; every getter then reads the Response root of _document. Getters return deep copies
 * placed in new documents, so callers cannot alter the stored document through them.
 */
package com.talbevel.jsaml.sign;

import com.ibm.dom.util.ToXMLVisitor;
import com.talbevel.jsaml.assertion.SAML_ParseException;
import com.talbevel.jsaml.assertion.SAML_Utilities;
import com.talbevel.jsaml.protocol.SAML_Response;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

//-----------------------------------------------------------------------------
public class SAML_SignedResponse
//-----------------------------------------------------------------------------
	{
	/**
	 * Supplies the localized texts for the parser configuration and bad signature errors thrown by
	 * handleIt.
	 */
	protected ResourceBundle	_ResourceBundle = 
		ResourceBundle.getBundle("com.talbevel.jsaml.sign.LocalStrings");
	/**
	 * Set in handleIt and reused by the getters to create the fresh documents that hold their
	 * returned copies.
	 */
	private DocumentBuilder	_documentBuilder = null;
	private Document		_document = null;
	private SAML_Response	_response = null;
	
	//-------------------------------------------------------------------------
	public SAML_SignedResponse(SAML_Response response,
		DsigProvider dsigProvider, String signingAlias, String signingPassword)
		throws SAML_ParseException, SAML_SignatureException
	//-------------------------------------------------------------------------			
		{
		// convert the SAML_Response object to a document
		Document document = null;
		// The I/O and SAX failures of serialization are both rethrown as SAML_ParseException, so
		// callers handle a single parse exception type.
		try { document = response.toDocument(); }
		catch (IOException ioe) { throw new SAML_ParseException(ioe); }
		catch (SAXException se) { throw new SAML_ParseException(se); }
		
		// sign the document
		handleIt(dsigProvider.signXML(document, signingAlias, 
			signingPassword).getDocumentElement(), dsigProvider, false);
		}

	//-------------------------------------------------------------------------
	public SAML_SignedResponse(Element signedResponseNSElement, 
		DsigProvider dsigProvider)
		throws SAML_ParseException, SAML_SignatureException
	//-------------------------------------------------------------------------			
		{
		// Passes true because this element comes from outside and its signature must be checked,
		// whereas the signing constructor passes false for a document it has just signed.
		handleIt(signedResponseNSElement, dsigProvider, true);
		}
	
	//-------------------------------------------------------------------------
	private void handleIt(Element signedResponseNSElement,
		DsigProvider dsigProvider, boolean verifySignature)
		throws SAML_ParseException, SAML_SignatureException
	//-------------------------------------------------------------------------			
		{
		// StringBuffer for marshalling verify errors
		StringBuffer verifyErrorsBuffer = new StringBuffer();
		
		// create a document with NS aware Elements
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try { _documentBuilder = factory.newDocumentBuilder(); }
		catch (ParserConfigurationException pce)
			{
			String message =
				_ResourceBundle.getString("saml.sign.parserconfig");
			throw new SAML_ParseException(message, pce);
			}
		_document = _documentBuilder.newDocument();

		// import the signed Response Element
		Node importedElement =
			_document.importNode(signedResponseNSElement, true);
		// The deep import makes a full copy of the passed element as the root of _document, so
		// later changes to the caller's element do not reach this object.
		_document.appendChild(importedElement);

		// verify correctness
		SAML_Utilities.checkElementTagName(
			_document.getDocumentElement(), "Response");
		
		// Checking runs only after the root has been checked as a Response element.
		if (verifySignature)
			{
			// verify the signature		
			if (!dsigProvider.verifySignature(
				_document, null, verifyErrorsBuffer))
				{
				// The message is the localized bad signature text, then a newline, then whatever
				// errors verifySignature wrote into verifyErrorsBuffer.
				StringBuffer message = new StringBuffer();
				message.append(
					_ResourceBundle.getString("saml.sign.badsignature"));
				message.append('\n');
				message.append(verifyErrorsBuffer.toString());
				throw new SAML_SignatureException(message.toString());
				}
			}
		}

	//-------------------------------------------------------------------------
	public SAML_Response getResponse()
		throws SAML_ParseException
	//-------------------------------------------------------------------------		
		{
		// A new SAML_Response is built from the root on each call, so two calls give two separate
		// objects.
		SAML_Response rtn = 
			new SAML_Response(_document.getDocumentElement());
		return rtn;
		}
	
	//-------------------------------------------------------------------------
	public Document getResponseDocument()
		throws SAML_ParseException
	//-------------------------------------------------------------------------		
		{
		// copy the signed response into a new document
		Document rtn = _documentBuilder.newDocument();
		// Deep import into a new document lets the caller modify or sign the result without
		// touching the stored document.
		Node docElement = rtn.importNode(_document.getDocumentElement(), true);
		rtn.appendChild(docElement);
		return rtn;
		}

	//-------------------------------------------------------------------------
	public Element getSignatureElement()
		throws SAML_ParseException
	//-------------------------------------------------------------------------		
		{
		// Looks up the Signature element beneath the Response root by local name, with "*" as the
		// namespace argument.
		Element signatureElem = SAML_Utilities.getSingleElementNS(
			_document.getDocumentElement(), "*", "Signature");

		// Copying into its own document makes the returned element the root of a standalone
		// document rather than a node inside _document.
		Document tempDocument = _documentBuilder.newDocument();
		Node docElement = tempDocument.importNode(signatureElem, true);
		tempDocument.appendChild(docElement);
		
		return tempDocument.getDocumentElement();
		}
		
	//-------------------------------------------------------------------------
	public Element getKeyInfoElement()
		throws SAML_ParseException
	//-------------------------------------------------------------------------		
		{
		Element signatureElem = SAML_Utilities.getSingleElementNS(
			_document.getDocumentElement(), "*", "Signature");
		// KeyInfo is looked up only within the Signature element found above, not elsewhere in the
		// Response.
		Element keyInfoElem = SAML_Utilities.getSingleElementNS(
			signatureElem, "*", "KeyInfo");

		Document tempDocument = _documentBuilder.newDocument();
		Node docElement = tempDocument.importNode(keyInfoElem, true);
		tempDocument.appendChild(docElement);
		
		return tempDocument.getDocumentElement();
		}
		
	//-------------------------------------------------------------------------
	public String toString()
	//-------------------------------------------------------------------------		
		{
		String rtn = null;
		StringWriter stringWriter = null;
		try
			{
			stringWriter = new StringWriter();
			ToXMLVisitor toXMLVisitor = new com.ibm.dom.util.ToXMLVisitor(
				stringWriter);
			toXMLVisitor.traverse(_document.getDocumentElement());
			rtn = stringWriter.toString();
			}
		catch (Exception e) { rtn = e.toString(); }
		return rtn;
		}
	}
