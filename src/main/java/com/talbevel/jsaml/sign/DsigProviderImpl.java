package com.talbevel.jsaml.sign;

import com.ibm.dom.util.ToXMLVisitor;
import com.ibm.xml.dsig.KeyInfo;
import com.ibm.xml.dsig.Reference;
import com.ibm.xml.dsig.SignatureContext;
import com.ibm.xml.dsig.TemplateGenerator;
import com.ibm.xml.dsig.Validity;

import java.io.StringReader;
import java.io.StringWriter;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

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
 * Utility for manipulating XML signatures predefined for the SAML toolkit.
 */

public class DsigProviderImpl implements DsigProvider {

	/**
	 * This must be set through initialize before any signing or verifying, because both call it
	 * directly.
	 */
	private KeyLookupAndVerify _klv;					// Callback for verifying signing certificates.
	/**
	 * This is built only by initialize, so the String-based methods need initialize first.
	 */
	private DocumentBuilder _documentBuilder;
    /**
     * When false, getKey accepts a bare KeyValue and no certificate chain is checked.
     */
    private boolean _verify;                          // False if we're merely extracting KeyInfo.

   // Take a key info containing X509Data in the standard format and
	// return a Key initialized with it if we can, null otherwise.

	private Key keyFromX509DataInfo(KeyInfo.X509Data info, StringBuffer errors) {
		// Only the first certificate in the chain supplies the key. With _verify, the whole chain
		// must first pass _klv.isValid. A missing or empty chain, or a failed check, yields null.
		PublicKey pk = null;
		Certificate cert = null;
		X509Certificate chain[] = info.getCertificates();
		if(chain != null && chain.length > 0) {
			if (_verify) {
				if(_klv.isValid(chain, errors)) {
					// Only if the cert chain checks out, get a cert to use for verification.
					cert = chain[0];
				}
			} else {
				cert = chain[0];
			}
			if(cert != null) {
				pk = cert.getPublicKey();
			}
		}
		return pk;
	}

	/**
	 * Creates and instance of the class. The <I>verify</I> parameter
     * indictates if this class is intended to do signature verification.
     * If it is, then it will use an instance of <I>KeyLookupAndVerify</I>
     * to do the signature verification.
	 * @param verify flag indicating if class will perform signature verification.
	 */

	public DsigProviderImpl(boolean verify) {
        // This is fixed for the life of the instance and decides how getKey trusts keys.
        _verify = verify;
	}
	/**
	 * <I>kva</I> instance is used by this class to verify certificates.
	 * These must then be initialized in order to use class DsigProviderImpl.
	 * @param kva an instance of a class implementing <I>KeyLookupAndVerify</I>.
	 * @exception SAML_SignatureException Thrown when errors occur in the caller.
	 */
	public void initialize(KeyLookupAndVerify kva) throws SAML_SignatureException {
		_klv = kva;
        if (kva == null) {
            throw new SAML_SignatureException("You can't initialize with the null KeyLookupAndVerify\n");
        }
		// Namespace awareness is needed because signature elements are matched by namespace and
		// local name. getLocalName returns null for nodes built by a parser that is not namespace
		// aware.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		try {
			// Reject DTDs so that external entities can't be resolved.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			_documentBuilder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException pce) {
			throw new SAML_SignatureException("Problem initializing the DocumentBuilder\n",pce);
		}

	}
	/**
	 * Takes in an XML document with no signatures or DTD in a string, and signs
	 * it to turn it into a signed XML document and returns it as a String.
	 * @param xml XML document as a string to be signed.
	 * @param alias Alias of the key to use in signing.
	 * @param password Password of this key.
	 * @return Returns the signed XML document declaration as a string.
	 * @exception SAML_SignatureException Thrown when errors occur in the caller.
	 */
	public String signXML(String xmlString, String alias, String password) throws SAML_SignatureException, SAXException{
		// This signs without adding whitespace after the Signature element.
		return signXML(xmlString, alias, password, false);
	}
	/**
	 * Takes in an XML document with no signatures or DTD in a string, and signs
	 * it to turn it into a signed XML document and returns it as a String.
	 * @param xml XML document as a string to be signed.
	 * @param alias Alias of the key to use in signing.
	 * @param password Password of this key.
	 * @return Returns the signed XML document declaration as a string.
	 * @exception SAML_SignatureException Thrown when errors occur in the caller.
	 */
	public String signXML(String xmlString, String alias, String password, boolean addWhiteSpace) throws SAML_SignatureException, SAXException{
		Document signedXML = null;
		Document xml = null;
		InputSource inSource = new InputSource(new StringReader(xmlString));
		try {
			// Parse failures, including a rejected DOCTYPE, are rethrown as
			// SAML_SignatureException.
			xml = _documentBuilder.parse(inSource);
		} catch (Exception ex) {
			throw new SAML_SignatureException("Exception during parsing your string\n", ex);
		}
		signedXML = signXML(xml, alias, password, addWhiteSpace);
		StringWriter output = new StringWriter();
		try {
			// Serialization starts at the document element, so the prolog of the input is not
			// written.
			ToXMLVisitor xmlSerializer = new ToXMLVisitor(output);
			xmlSerializer.traverse(signedXML.getDocumentElement());
		} catch (Exception e) {
			throw new SAML_SignatureException("Exception during signing\n", e);
		}
		return output.toString();
	}
	/**
	 * Takes in an XML document with no signatures or DTD, and signs
	 * it to turn it into a signed XML document.
	 * @param xml XML document as a DOM to be signed.
	 * @param alias Alias of the key to use in signing.
	 * @param password Password of this key.
	 * @return Returns the signed XML document.
	 * @exception SAML_SignatureException Thrown when errors occur in the caller.
	 */
    public Document signXML(Document xml, String alias, String password) throws SAML_SignatureException {
		return signXML(xml, alias, password, false);
	}
	/**
	 * Takes in an XML document with no signatures or DTD, and signs
	 * it to turn it into a signed XML document.
	 * @param xml XML document as a DOM to be signed.
	 * @param alias Alias of the key to use in signing.
	 * @param password Password of this key.
	 * @return Returns the signed XML document.
	 * @exception SAML_SignatureException Thrown when errors occur in the caller.
	 */
	public Document signXML(Document xml, String alias, String password, boolean addWhiteSpace) throws SAML_SignatureException{

		StringBuffer errors = new StringBuffer();
		Document doc = null;
		boolean success = true;
		// The digest, canonicalization and signature methods are fixed: SHA-1, the
		// canonicalization URI shown, and DSA with SHA-1. The alias must therefore name a DSA
		// private key.
		TemplateGenerator tg = new TemplateGenerator(xml, "http://www.w3.org/2000/09/xmldsig#sha1",
                                            "http://www.w3.org/TR/2000/WD-xml-c14n-20000119",
                                            "http://www.w3.org/2000/09/xmldsig#dsa-sha1");
		// The empty URI references the whole document. The enveloped-signature transform leaves
		// the Signature element out of the digest, so inserting it does not break the signature.
		Reference ref = tg.createReference("");
		ref.addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
        tg.addReference(ref);
		Element sigElement = tg.getSignatureElement();
		SignatureContext sc = new SignatureContext();

		// A null or non-X509 certificate makes this method return null instead of throwing.
		Certificate cert = _klv.lookupCertificate(alias,errors);
		X509Certificate x509Cert = null;
		if(cert instanceof X509Certificate) {
			x509Cert = (X509Certificate) cert;
			try {
				// The KeyInfo carries both the raw public key and the certificate. A verifier with
				// _verify set uses only the certificate, so it can check the chain.
				KeyInfo ki = new KeyInfo();
				ki.setKeyValue(x509Cert.getPublicKey());
				KeyInfo.X509Data cdata= new KeyInfo.X509Data();
				cdata.setCertificate(x509Cert);
				cdata.setParameters(x509Cert, true, true, true);
				ki.setX509Data(new KeyInfo.X509Data[]{cdata});
				ki.insertTo(sigElement);
			} catch(Exception ex) {
				throw new SAML_SignatureException("Exception during signing\n", ex);
			}
		} else {
			success = false;
			errors.append("Certificate for this alias not an X509Certificate!");
		}
		if(success) {
			try {
				// The Signature element has to be in the document before sc.sign, so the enveloped
				// transform can find and remove it. It becomes the last child of the document
				// element, which is where verifySignature looks.
				xml.getDocumentElement().appendChild(sigElement);
				if (addWhiteSpace == true) {
					// The newline is added before signing, so it is part of the digested content
					// and must be kept intact for verification.
					xml.getDocumentElement().appendChild(xml.createTextNode("\n"));
				}
				sc.sign(sigElement, _klv.lookupKey(alias, password,errors));
				doc = xml;
			} catch(Exception ex) {
				throw new SAML_SignatureException("Exception during signing\n", ex);
			}
		}

		return doc;
	}

	/**
	 * Takes in an XML document and verifies the signature on the document. This
	 * simply verifies that the signature on the document matches the content.
	 * @param xml XML document to check.
	 * @return Returns <I>true</I> if document is valid, <I>false</I> or an exception is thrown otherwise.
     * @exception SAML_SignatureException Thrown when errors occur in the caller.
	 */
	public boolean verifySignature(String xmlString, StringBuffer errors) throws SAML_SignatureException, SAXException {

		Document xml = null;
		InputSource inSource = new InputSource(new StringReader(xmlString));
		try {
			xml = _documentBuilder.parse(inSource);
		} catch (Exception ex) {
			throw new SAML_SignatureException("Exception during parsing your string\n", ex);
		}
		// A null parent means the Signature is looked for among the direct children of the
		// document element.
		return verifySignature(xml, null, errors);
	}

    /**
     * This differs from verifySignature: it searches all descendants by namespace and takes the
     * first Signature in document order, which may be nested in a child element.
     */
    public boolean verifySignatureOld(Document xml, Element theParent, StringBuffer errors) throws SAML_SignatureException {
        boolean valid = true;
        Element sigElement = null;
        NodeList nl = null;
        if (theParent == null) {
            nl = xml.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                                                                                    "Signature");
        } else {
            nl = theParent.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#",
                                                                                    "Signature");
        }
        if ((nl != null) && (nl.getLength() > 0)) {
            sigElement = (Element) nl.item(0);
        } else {
            throw new SAML_SignatureException("The specified document has no Siganture element.\n");
        }
        SignatureContext sc = new SignatureContext();

        Key key = getKey(sigElement, sc, errors);
        if (key == null) {
            StringBuffer buff = new StringBuffer();
            buff.append("No useable key could be found in this signature for verification.\n");
            buff.append(errors.toString());
            throw new SAML_SignatureException(buff.toString());
        }
        Validity validity = sc.verify(sigElement, key);
        // Core validity needs both SignedInfo and every reference to be valid. Details are
        // appended to errors only on failure.
        valid = validity.getCoreValidity();
        // signXML signs the whole document through one reference with the empty URI. A signature
        // over less than that leaves the rest of the document unsigned.
        if (validity.getNumberOfReferences() != 1 || !"".equals(validity.getReferenceURI(0))) {
            valid = false;
            errors.append("The signature does not reference the whole document.\n");
        }
        if (!valid) {
            if (!validity.getSignedInfoValidity()) {
                errors.append("Signature is not valid.\n");
                errors.append(validity.getSignedInfoMessage());
            }
            for (int i = 0, len = validity.getNumberOfReferences(); i < len; i++) {
                if (!validity.getReferenceValidity(i)) {
                    errors.append("Reference is not valid.\n");
                    errors.append("Reference:");
                    errors.append(validity.getReferenceURI(i));
                    errors.append("\n");
                    errors.append("Reference Type:");
                    errors.append(validity.getReferenceType(i));
                    errors.append("\n");
                    errors.append(validity.getReferenceMessage(i));
                }
            }
        }
        return valid;
    }


	/**
	 * Takes in an XML document and verifies the signature on the document. If theParent is supplied,
     * looks for a signature as a child of theParent. If it's not supplied, looks for a signature as a
     * child of the document element.
	 * @param xml XML document to check.
	 * @return Returns <I>true</I> if document is valid, <I>false</I> or an exception is thrown otherwise.
     * @exception SAML_SignatureException Thrown when errors occur in the caller.
	 */
    public boolean verifySignature(Document xml, Element theParent, StringBuffer errors) throws SAML_SignatureException {
        boolean valid = true;
        Element sigElement = null;
        NodeList nl = null;
        // Only direct children are scanned, so a Signature nested deeper is not found.
        if (theParent == null) {
            nl = xml.getDocumentElement().getChildNodes();
        } else {
            nl = theParent.getChildNodes();
        }

		// Look for a Signature child element.
		int len = nl.getLength();
		Node child = null;
		boolean foundElement = false;
        if(len > 0) {
			for(int i=0;i<len;i++) {
				child = nl.item(i);  // Extract the node corrsponding to this index.
				// The match is by local name only, and the first Signature child wins.
				if(child.getNodeType() == Node.ELEMENT_NODE &&
				  ((Element)child).getLocalName().compareTo("Signature")==0) {
					foundElement = true;
					sigElement = (Element) child;
					// Setting i to the length ends the loop after the first match.
					i=nl.getLength(); // Break out of the loop.
				}
			}
        }
        // A missing signature throws instead of returning false.
        if (!foundElement) {
            throw new SAML_SignatureException("The specified document has no Siganture element.\n");
        }
        SignatureContext sc = new SignatureContext();

        // A null key throws, and the message carries the collected errors, for example a
        // certificate chain that failed _klv.isValid.
        Key key = getKey(sigElement, sc, errors);
        if (key == null) {
            StringBuffer buff = new StringBuffer();
            buff.append("No useable key could be found in this signature for verification.\n");
            buff.append(errors.toString());
            throw new SAML_SignatureException(buff.toString());
        }
        Validity validity = sc.verify(sigElement, key);
        valid = validity.getCoreValidity();
        if (validity.getNumberOfReferences() != 1 || !"".equals(validity.getReferenceURI(0))) {
            valid = false;
            errors.append("The signature does not reference the whole document.\n");
        }
        if (!valid) {
            if (!validity.getSignedInfoValidity()) {
                errors.append("Signature is not valid.\n");
                errors.append(validity.getSignedInfoMessage());
            }
            for (int i = 0, len2 = validity.getNumberOfReferences(); i < len2; i++) {
                if (!validity.getReferenceValidity(i)) {
                    errors.append("Reference is not valid.\n");
                    errors.append("Reference:");
                    errors.append(validity.getReferenceURI(i));
                    errors.append("\n");
                    errors.append("Reference Type:");
                    errors.append(validity.getReferenceType(i));
                    errors.append("\n");
                    errors.append(validity.getReferenceMessage(i));
                }
            }
        }
        return valid;
    }

    private Key getKey(Element sigElement, SignatureContext sc, StringBuffer errors) {
        // Key sources are tried in this order: a bare KeyValue (only when not verifying), then
        // each X509Data entry, then X509Data retrieval methods. The first non-null key wins.
        Key key = null;
		try {
			Element infoElement = KeyInfo.searchForKeyInfo(sigElement);
			if(infoElement != null) {
				KeyInfo ki = new KeyInfo(infoElement);
                if (! _verify) {
                    Key tmp = ki.getKeyValue();
                    if(tmp != null && key == null) {
                        key = tmp;
                    }
                }
				if(key == null) {
					KeyInfo.X509Data info[] = ki.getX509Data();

					if(info != null && info.length > 0) {
						for(int i=0;i<info.length;i++) {
							Key tmp = null;
							tmp = keyFromX509DataInfo(info[i], errors);
							if(tmp != null) {
								key = tmp;
								// Setting i to the length stops at the first X509Data entry that
								// gives a key.
								i=info.length;
							}
						}
					}
				}
				if(key == null) {
					Element el[] = ki.getRetrievalMethods();

					if(el != null && el.length > 0) {
						for(int i=0;i<el.length;i++) {
							String att = el[i].getAttribute("Type");
							// Only retrieval methods of the X509Data type are followed. Other
							// types are skipped.
							if(att.equals("http://www.w3.org/2000/09/xmldsig#X509Data")) {
								try {
									Object obj = sc.retrieve(el[i]);
									Key tmp = null;
									tmp = keyFromX509DataInfo((KeyInfo.X509Data)obj, errors);
									if(tmp!=null) {
										key = tmp;
										i=el.length;
									}
								} catch(Exception ex) {
									// A failure on one retrieval method is printed, and the loop
									// goes on to the next one.
									ex.printStackTrace();
								}
							}
						}
						return key;
					}
				}
			}
		} catch (Exception e) {
            // An exception here is recorded in errors, and the method returns null. The caller
            // then throws with these messages.
            errors.append("An Exception was thrown while looking for a key in the signature.\n");
            errors.append(e.toString());
            errors.append("\n");
		}
        return key;

    }
}
