package com.talbevel.jsaml.sign;

import java.security.Key;
import java.security.PublicKey;
import java.security.cert.Certificate;

/**
 * Contract for a certificate and key store adapter. Failures are reported by returning false or
 * null and appending a readable reason to the caller's errorBuffer, not by throwing. For isValid
 * on an array, the chain is ordered with the end certificate at index 0 and each following entry
 * issuing the one before it.
 */
public interface KeyLookupAndVerify
{
  /**
   * Describe how the implementation stores the data provided to it through the interface.
   * Note that the concept of building blocks which can be applied to a certificate name or key
   * alias. For example, LDAP has a DN (Distinguished Name), which is a string that looks like
   * cn=webserver,ou=orgunit,dc=domain. The implementation "tells" the infrastruction that a
   * Certificate can be looked up if you can supply a valid DN. For an alias in a Java keystore,
   * the adapter to the store is "telling" the infrastructure that any string can serve as an alias.
   * This information will be used when deciding how to take those SAML assertions which might provide
   * client certs or client cert DN's and get something useful for the adapter such as the alias to
   * a key or the user level secret.
   * @return The implementation identitier.
   */
  public abstract String getImplementationName();

  /**
   * We require that the implementation identify the version that it supports.
   * @return The major verision that this implementation supports.
   */
  public abstract int getMajorVersion();

  /**
   * We require that the implementation identify the version that it supports.
   * @return The minor verision that this implementation supports.
   */
  public abstract int getMinorVersion();

  /**
   * Test if this Certificate is Signed by a Recognized Authority, and reports whether or not
   * it was verified.
   * @param x509cert The Java Certificate object.
   */
  public abstract boolean isValid(Certificate x509cert, StringBuffer errorBuffer);

  /**
   * Take the certificate chain, test its validity, and validate signatures.
   * @param x509certChain The certificate chain to check, starting with your cert.
   */
  public abstract boolean isValid(Certificate[] x509certChain, StringBuffer errorBuffer);

  /**
   * Lookup the Certificate by alias and validate the certificate with a provided public key value
   * @param alias - The name of the certificate in the store.
   * @param publicKey - The java.security.PublicKey that was provided to us as part of the document or SAML assertion.
   * @return A flag indicating if the certificate is valid or not.  If there is a problem with the certificate
   * the errorBuffer should contain a textual reason for reporting back to the user.  For example, instead of
   * a return code of 1,2, or -1, this will static text such as "Certificate has expired".
   */
  public abstract boolean isValid(String alias, PublicKey publicKey, StringBuffer errorBuffer);

  /**
   * Lookup the Certificate by alias.
   * @param alias - The name of the certificate in the store.
   * @return A java.security.cert.Certificate object, or null.  If there was a problem with finding
   * that certificate, you will get back a null, and the errorBuffer should contain a textual reason for reporting
   * back to the user.
   */
  public abstract Certificate lookupCertificate(String alias, StringBuffer errorBuffer);

  /**
   * Lookup a key by alias and password, so you can use that key for pretty much anything you like....
   * @param alias - The name of the key in the store.
   * @return A java.security.Key object, or null.  If there was a problem with opening that key or freeing it,
   * you will get back a null, and the errorBuffer should contain a textual reason for reporting back to the user.
   */
  public abstract Key lookupKey(String alias, String password, StringBuffer errorBuffer);
}
