package com.talbevel.jsaml.sign;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * Utility for manipulating XML signatures predefined for the SAML toolkit.
 * Specific implementations provide the actual implementatin.
 */

public interface DsigProvider {

/**
 * <I>kva</I> instance is used by this class to verify certificates.
 * These must then be initialized in order to use class DsigProvider.
 * @exception SAML_SignatureException Thrown when errors occur in the caller.
 */
	public void initialize(KeyLookupAndVerify kva) throws SAML_SignatureException;

	/**
	 * Takes in an XML document with no signatures or DTD in a string, and signs
	 * it to turn it into a signed XML document and returns it as a String.
	 * @param xml XML document as a string to be signed.
	 * @param alias Alias of the key to use in signing.
	 * @param password Password of this key.
	 * @return Returns the signed XML document declaration as a string.
	 * @exception SAML_SignatureException Thrown when errors occur in the caller.
	 */
	public String signXML(String xml, String alias, String password) throws SAML_SignatureException, SAXException;

	/**
	 * This is the same as the three-argument form, plus addWhiteSpace. In DsigProviderImpl, the
	 * three-argument form passes false, and true appends a newline text node after the Signature
	 * element before signing.
	 */
	public String signXML(String xml, String alias, String password, boolean addWhiteSpace) throws SAML_SignatureException, SAXException;

	/**
	 * Takes in an XML document with no signatures or DTD, and signs
	 * it to turn it into a signed XML document.
	 * @param xml XML document as a DOM to be signed.
	 * @param alias Alias of the key to use in signing.
	 * @param password Password of this key.
	 * @return Returns the signed XML document.
	 * @exception SAML_SignatureException Thrown when errors occur in the caller.
	 */
	public Document signXML(Document xml, String alias, String password) throws SAML_SignatureException;

	/**
	 * This is the DOM variant with addWhiteSpace. In DsigProviderImpl the document is changed in
	 * place: the Signature element is appended to the document element, and the same object is
	 * returned.
	 */
	public Document signXML(Document xml, String alias, String password, boolean addWhiteSpace) throws SAML_SignatureException;

	/**
	 * Takes in an XML document and verifies the signature on the document.
	 * @param xml XML document to check.
	 * @return Returns <I>true</I> if document is valid, <I>false</I> or an exception is thrown otherwise.
     * @exception SAML_SignatureException Thrown when errors occur in the caller.
	 */

	public boolean verifySignature(String xml, StringBuffer errors) throws SAML_SignatureException, SAXException;

	/**
	 * Takes in an XML document and verifies the signature on the document. If a node
     * is supplied, looks for signature on that node. If <I>node</I> is <I>null</I>, looks
     * on the document element.
	 * @param xml XML document to check.
     * @param node Node under which to search for a signature. If <I>null</I>, the document element is used.
	 * @return Returns <I>true</I> if document is valid, <I>false</I> or an exception is thrown otherwise.
     * @exception SAML_SignatureException Thrown when errors occur in the caller.
	 */

	public boolean verifySignature(Document xml, Element node, StringBuffer errors) throws SAML_SignatureException;

}
