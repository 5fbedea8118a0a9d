package com.talbevel.jsaml.sign;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Keystore-backed lookup and verification. The trust anchors are the keystore's certificate
 * entries, copied into _rootCAs once at construction, so entries added to the store later are not
 * trusted by this instance.
 */
public class JKSImplementation implements KeyLookupAndVerify
{
  private KeyStore _keyStore;
  private LinkedList  _rootCAs;

  /**
   * @param firstKey The first byte array passed to us to use in comparison
   * @param secondKey The second byte array passed to us to use in comparison
   * @return boolean Did the comparison succeed?
   */
  private boolean compareKeys(byte[] firstKey, byte[] secondKey)
  {
    // Byte-for-byte equality. Arrays of different length never match, and two empty arrays compare
    // equal.
    boolean returnValue = true;
    if(firstKey.length == secondKey.length)
    {
      for(int byteCounter=0; byteCounter < firstKey.length; byteCounter++)
      {
        if(firstKey[byteCounter] != secondKey[byteCounter])
        {
          returnValue = false;
          // Pushes the counter past the end so the loop stops at the first mismatching byte.
          byteCounter = firstKey.length;
        }
      }
    }
    else
      returnValue = false;

    return returnValue;
  }


  /**
   * Default Constructor for Class JKSImplementation.
   * Open the Keystore, pull all the trusted certs into the
   * list of root CA's
   * @param keystorePath - The file system path of the Keystore file, or null for ~/.keystore
   * @param keystorePass - The password for opening the keystore
   */
  public JKSImplementation(String keystorePath,
                           String keystorePass)
    throws KeyStoreException, IOException, NoSuchAlgorithmException,
           CertificateException
  {
    String fileName = keystorePath;
    _keyStore = null;

    // A null path falls back to .keystore in the user's home directory.
    if ( keystorePath == null )
      fileName = System.getProperty("user.home") + File.separator + ".keystore";

    _keyStore = KeyStore.getInstance("JKS");
    // A missing file or a wrong password surfaces as IOException, and a null password throws
    // NullPointerException.
    _keyStore.load( new FileInputStream(fileName),
                    keystorePass.toCharArray() );

    _rootCAs = new LinkedList<Certificate>();
    Enumeration e = _keyStore.aliases();
    while( e.hasMoreElements() )
    {
      String alias = (String) e.nextElement();
      // Only trusted-certificate entries become root CAs. Key entries are skipped even though they
      // also carry a certificate.
      if(_keyStore.isCertificateEntry(alias))
      {
        Certificate x509cert = _keyStore.getCertificate(alias);
        _rootCAs.add(x509cert);
      }
    }
  }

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
   *
   * @return The implementation identitier.
   */
  public String getImplementationName()
  {
    return "Java KeyStore Vanilla";
  }

  /**
   * We require that the implementation identify the version that it supports.
   * @return The major verision that this implementation supports.
   */
  public int getMajorVersion()
  {
    return 1;
  }

  /**
   * We require that the implementation identify the version that it supports.
   * @return The minor verision that this implementation supports.
   */
  public int getMinorVersion()
  {
    return 0;
  }

  /**
   * Test if this Certificate is "valid" on its face and is one of the trusted certs in the keystore.
   * @param x509cert The Java Certificate object.
   */
  public boolean isValid(Certificate x509cert, StringBuffer errorBuffer)
  {
    // The trust list is only consulted once the date check has passed, so an expired keystore cert
    // still fails.
    boolean returnValue = checkFaceValidity(x509cert, errorBuffer);
    if(returnValue == true)
      returnValue = isTrustedCert(x509cert, errorBuffer);

    return returnValue;
  }

  /**
   *
   * @param x509cert - The Java Certificate object.
   */
  private boolean isTrustedCert(Certificate x509cert, StringBuffer errorBuffer)
  {
    boolean returnValue = false;

    // Check and see if it is in the list...
    Iterator li = _rootCAs.listIterator(0);
    // Certificate.equals compares encoded forms, so a match means an identical certificate, not
    // just the same subject.
    while( (li.hasNext()) && (returnValue == false) )
    {
      Certificate cert = (Certificate) li.next();
      if(cert.equals(x509cert))
      {
        returnValue = true;
      }
    }

    return returnValue;
  }

  /**
   * Check the day validity for the provided cert.
   * @param x509cert - The cert to check....
   * @param errorBuffer - Where to send error messages....
   */
  private boolean checkFaceValidity(Certificate x509cert, StringBuffer errorBuffer)
  {
    boolean returnValue = true;

    // Certificates that are not X509 have no date check and always pass.
    if(x509cert instanceof X509Certificate)
    {
      X509Certificate x509 = (X509Certificate) x509cert;
      try
      {
        x509.checkValidity();
      }
      catch(Exception e)
      {
        returnValue = false;
        errorBuffer.append("There is a problem with the X509Certificate validity: " + e.toString() + "\n");
      }
    }

    return returnValue;
  }

  /**
   * Check that the provided cert may be used to sign the next cert down the chain.
   * @param issuerCert - The cert whose key signs the next cert in the chain.
   * @param caCertsBelow - The number of CA certs between the issuer and the end cert.
   * @param isTrustAnchor - Whether the issuer is the trusted cert from the keystore.
   * @param errorBuffer - Where to send error messages....
   */
  private boolean canIssueCertificates(Certificate issuerCert, int caCertsBelow,
                                       boolean isTrustAnchor, StringBuffer errorBuffer)
  {
    // Issuers that are not X509 skip every CA check.
    if(!(issuerCert instanceof X509Certificate))
      return true;

    X509Certificate x509 = (X509Certificate) issuerCert;
    // getBasicConstraints returns -1 for a non-CA and otherwise the path length limit, which is
    // Integer.MAX_VALUE when there is no limit.
    int pathLen = x509.getBasicConstraints();
    if(pathLen < 0)
    {
      // The only non-CA issuer accepted is a trust anchor below version 3, since such certificates
      // cannot carry extensions.
      if(!(isTrustAnchor && x509.getVersion() < 3))
      {
        errorBuffer.append("There is a problem with the Certificate chain: " +
                           x509.getSubjectX500Principal() + " is not a certificate authority\n");
        return false;
      }
    }
    else if(caCertsBelow > pathLen)
    {
      errorBuffer.append("There is a problem with the Certificate chain: path length exceeded for " +
                         x509.getSubjectX500Principal() + "\n");
      return false;
    }

    // Bit 5 is keyCertSign. With no key usage extension (null) the issuer passes, and a shorter
    // array means the bit is unset.
    boolean[] keyUsage = x509.getKeyUsage();
    if(keyUsage != null && (keyUsage.length <= 5 || !keyUsage[5]))
    {
      errorBuffer.append("There is a problem with the Certificate chain: " +
                         x509.getSubjectX500Principal() + " may not sign certificates\n");
      return false;
    }

    return true;
  }

  /**
   * Take the certificate chain, test its validity, and validate signatures.
   * @param x509certChain The certificate chain to check, starting with your cert.
   */
  public boolean isValid(Certificate[] x509certChain, StringBuffer errorBuffer)
  {
    // Index 0 is the end cert. Chain certs above the trusted one are ignored. If index 0 itself is
    // trusted, no signatures are checked and only its dates decide the result.
    boolean isTrusted = false;
    Certificate trustedCert = null;
    int trustedCertIndex = 0;
    boolean returnValue = false;
    PublicKey nextCertKey;

    // First, lets find a trusted cert (the last one in the chain wins)...
    for(int counter = 0; counter < x509certChain.length; counter++)
    {
      // There is no break, so a later match overwrites an earlier one and the highest-index
      // trusted cert becomes the anchor.
      if(isTrustedCert(x509certChain[counter], errorBuffer))
      {
        trustedCert = x509certChain[counter];
        trustedCertIndex = counter;
        isTrusted = true;
      }
    }

    if(isTrusted == true)
    {
      // Check the face validity of the trusted cert - make sure it is not expired....
      returnValue = checkFaceValidity(trustedCert, errorBuffer);
      if(returnValue == true)
      {
        // "Roll up" the trust chain to verify the provided chain...
        nextCertKey = trustedCert.getPublicKey();
        Certificate issuerCert = trustedCert;
        // Walks from just below the anchor down to the end cert, verifying each cert with the
        // public key of the cert above it.
        for(int counter = trustedCertIndex-1; counter >= 0; counter--)
        {
          Certificate currentCert = x509certChain[counter];
          returnValue = checkFaceValidity(currentCert, errorBuffer);
          if(returnValue == true)
            returnValue = canIssueCertificates(issuerCert, counter, issuerCert == trustedCert, errorBuffer);
          if(returnValue == true)
          {
            try
            {
              currentCert.verify(nextCertKey);
            }
            catch(Exception e)
            {
              returnValue = false;
              errorBuffer.append("There is a problem with the Certificate chain: " + e.toString() + "\n");
            }

            if(returnValue == true)
            {
              nextCertKey = currentCert.getPublicKey();
              issuerCert = currentCert;
            }
            else
            {
              // Setting counter to -1 ends the loop at the first failure, leaving returnValue
              // false.
              counter = -1;
            }
          }
          else
          {
            // The problem with the 'current cert' or its issuer was described in the 'errorBuffer'...
            counter = -1;
          }
        }
      }

    }
    else
    {
      // An empty chain also ends up here.
      errorBuffer.append("No certificates in this chain could be found in the keystore\n");
    }

    return returnValue;
  }

  /**
   * Lookup the Certificate by alias and validate the certificate with a provided public key value
   * @param alias - The name of the certificate in the store.
   * @param publicKey - The java.security.PublicKey that was provided to us as part of the document or SAML assertion.
   * @return A flag indicating if the certificate is valid or not.  If there is a problem with the certificate
   * the errorBuffer should contain a textual reason for reporting back to the user.  For example, instead of
   * a return code of 1,2, or -1, this will static text such as "Certificate has expired".
   */
  public boolean isValid(String alias, PublicKey publicKey, StringBuffer errorBuffer)
  {
    // The cert must be unexpired and its encoded public key byte-identical to the one supplied. No
    // trust-list check is made, and a null publicKey throws NullPointerException.
    Certificate x509Cert = null;
    boolean returnValue = false;
    boolean errorDetected = false;


    try
    {
      x509Cert = _keyStore.getCertificate(alias);
      if(x509Cert instanceof X509Certificate)
      {
        X509Certificate x509 = (X509Certificate) x509Cert;
        try
        {
          x509.checkValidity();
        }
        catch(Exception e)
        {
          errorDetected = true;
          errorBuffer.append("There is a problem with the X509Certificate validity: " + e.toString() + "\n");
        }
      }
      // An expired cert is rejected before any key comparison.
      if(errorDetected == false)
      {
        if(x509Cert != null)
        {
          returnValue = compareKeys(x509Cert.getPublicKey().getEncoded(), publicKey.getEncoded());
          if(returnValue != true)
          {
            errorBuffer.append("The public key for alias: " + alias + " in the store does not match the provided key.\n");
            errorDetected = true;
          }
        }
        else
        {
          errorBuffer.append("No certificate could be found for alias: " + alias + ".\n");
          errorDetected = true;
        }
      }
    }
    catch( KeyStoreException kstex )
    {
      errorDetected = true;
      returnValue = false;
      errorBuffer.append("Exception Looking Up Certificate:\n");
      errorBuffer.append(kstex.toString() + "\n");
    }

    return returnValue;
  }

  /**
   * Lookup the Certificate by alias.
   * @param alias - The name of the certificate in the store.
   * @return A java.security.cert.Certificate object, or null.  If there was a problem with finding
   * that certificate, you will get back a null, and the errorBuffer should contain a textual reason for reporting
   * back to the user.
   */
  public Certificate lookupCertificate(String alias, StringBuffer errorBuffer)
  {
    Certificate returnValue = null;

    try
    {
      // Returns the trusted cert, or the first cert of a key entry's chain, or null when the alias
      // is unknown.
      returnValue = _keyStore.getCertificate(alias);
      if(returnValue == null)
        errorBuffer.append("Certificate not found.\n");
    }
    catch( KeyStoreException kstex )
    {
      errorBuffer.append("Exception Looking Up Certificate:\n");
      errorBuffer.append(kstex.toString() + "\n");
    }

    return returnValue;
  }

  /**
   * Lookup a key by alias and password, so you can use that key for pretty much anything you like....
   * @param alias - The name of the key in the store.
   * @return A java.security.Key object, or null.  If there was a problem with opening that key or freeing it,
   * you will get back a null, and the errorBuffer should contain a textual reason for reporting back to the user.
   */
  public Key lookupKey(String alias, String password, StringBuffer errorBuffer)
  {
    Key returnValue = null;

    try
    {
      // Returns null for an unknown alias or a non-key entry. A wrong password throws
      // UnrecoverableKeyException, and a null password throws NullPointerException; both are
      // caught and reported below.
      returnValue = _keyStore.getKey(alias, password.toCharArray());
      if(returnValue == null)
        errorBuffer.append("Key not found.\n");
    }
    catch( Exception exp )
    {
      errorBuffer.append("Exception Looking Up Key:\n");
      errorBuffer.append(exp.toString() + "\n");
    }

    return returnValue;
  }
  
  /**
   * Prints one alias per line. Failures are printed to the same stream instead of being thrown.
   */
  public void dumpAliasList(PrintStream out)
  {
	  try {
		  Enumeration e = _keyStore.aliases();
		  out.print("Aliases in this store:\n");
		  while (e.hasMoreElements())
		  {
			  out.print((String) e.nextElement());
			  out.print("\n");
		  }	
	  } catch (Exception kse) {
		  out.print(kse.toString() + "\n");
	  }
	  
  }

}
