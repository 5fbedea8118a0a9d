/*
 * Represents an authentication locality as two optional values, an IP address and a DNS address,
 * built from arguments or parsed from an AuthenticationLocality element, and written back as one
 * self-closing tag.
 */
package com.talbevel.jsaml.assertion;

import java.io.StringWriter;

import org.w3c.dom.Element;

 /** Holds information about an authentication locality. Provides methods to 
 * access and display information about an authentication locality
 */

public class SAML_AuthenticationLocality extends SAML_Base {
    private String _DNSAddress;
    private String _IPAddress;

    public SAML_AuthenticationLocality(String IPAddress, String DNSAddress) {
        this._IPAddress = IPAddress;
        this._DNSAddress = DNSAddress;
    }

    public SAML_AuthenticationLocality(Element el) throws SAML_ParseException {
        this._IPAddress = null;
        this._DNSAddress = null;
        String fnd;

        SAML_Utilities.checkElementTagName(el,"AuthenticationLocality");

        // An empty result from findAttributeNS means the attribute is absent, so the field stays
        // null rather than holding an empty string.
        fnd = SAML_Utilities.findAttributeNS(el,_nameSpaceURI,"IPAddress");
        if (fnd.compareTo("") != 0) {
            _IPAddress = fnd;
        }

        fnd = SAML_Utilities.findAttributeNS(el,_nameSpaceURI,"DNSAddress");
        if (fnd.compareTo("") != 0) {
            _DNSAddress = fnd;
        }
    }

    public String getIPAddress() {
        return _IPAddress;
    }

    public String getDNSAddress() {
        return _DNSAddress;
    }       

    public String toString() {
        return toString(true, false);
    }

    public String toString(boolean usePrefix, boolean useDefault) {
        StringWriter sw = new StringWriter();
        // writeOpenTag leaves out attributes whose value is null, so with IPAddress "x", no DNS
        // address, usePrefix true, useDefault false and prefix p this yields
        // <p:AuthenticationLocality IPAddress="x" /> and a line break.
        sw.write(writeOpenTag("AuthenticationLocality", new String[] {"IPAddress","DNSAddress"}, new String[] {_IPAddress,_DNSAddress}, usePrefix, useDefault,true,true));
        return sw.toString();
    }


}
