package com.talbevel.jsaml.protocol;

import com.talbevel.jsaml.assertion.SAML_Utilities;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Base class for the protocol objects.  Reads the LocalStrings resource bundle
 * shared by the protocol objects, which supplies the namespace prefixes and URIs,
 * and writes the opening and closing tags of protocol and SAML elements.
 */

public abstract class SAML_ProtocolBase
{
	/**
	 * A key missing from the bundle makes getString throw MissingResourceException, which fails
	 * construction of the object.
	 */
	protected ResourceBundle _ResourceBundle = ResourceBundle.getBundle("com.talbevel.jsaml.protocol.LocalStrings");
	protected String _nameSpacePrefix = _ResourceBundle.getString("saml.protocol.namespace.prefix");
	protected String _nameSpaceURI = _ResourceBundle.getString("saml.protocol.namespace.uri");
	protected String _SAMLNameSpaceURI = _ResourceBundle.getString("saml.namespace.uri");
	protected String _SAMLNameSpacePrefix = _ResourceBundle.getString("saml.namespace.prefix");

    /**
     * attributePairs and values are parallel arrays. If either is null, no attributes are written,
     * and an attribute whose value is null is left out.
     * With prefix p, names {"Resource"} and values {"r&1"}, the result is <p:AuthorizationQuery
     * Resource="r&amp;1" > followed by a newline.
     */
    protected String writeOpenTag(String tagName, String[] attributePairs, String[] values, boolean includePrefix, boolean includeNSDecl, boolean needClose, boolean addNewLine)
    {
    	StringWriter retVal  = new StringWriter();

		String buffer = "";
		
		// Attributes are written only when both arrays are given and have equal length. Each
		// written pair is followed by a space, so the attribute text after the tag name begins and
		// ends with one.
		if ((attributePairs != null) && (values != null))
		{
			int size = attributePairs.length;
			if (size == values.length)
			{
				buffer = " ";
				for (int index = 0; index < size; index++)
				{
					if (values[index] != null)
					{
						buffer = buffer + attributePairs[index] + "=\"" + escapeXml(values[index]) + "\" ";
					}
				}
			}
			else
			{
				retVal.write("ERROR you must supply the same number of attribute names and values to writeOpenTag");
			}
		}

    	retVal.write("<");
    	
    	if (includePrefix)
    	{
    		retVal.write(_nameSpacePrefix+":");
    	}
    	
    	retVal.write(tagName);

    	// The declaration binds the protocol prefix to its URI and is written even when
    	// includePrefix is false.
    	if (includeNSDecl)
    	{
    		retVal.write(" xmlns:"+_nameSpacePrefix+"=\""+_nameSpaceURI+"\" ");
    	}

    	retVal.write(buffer);

    	// With needClose the tag closes itself, so Tag with no prefix and no attributes becomes
    	// <Tag/>.
    	if (needClose)
    	{
    		retVal.write("/");
    	}

    	retVal.write(">");

    	if (addNewLine)
    	{
    		retVal.write("\n");
    	}

    	return retVal.toString();
    }

    /**
     * Always ends with a newline, whatever addNewLine was on the matching open tag.
     */
    protected String writeCloseTag(String tagName, boolean includePrefix)
    {
    	StringWriter retVal = new StringWriter();

    	retVal.write("</");

    	if (includePrefix)
    	{
    		retVal.write(_nameSpacePrefix+":");
    	}

    	retVal.write(tagName);

    	retVal.write(">\n");

    	return retVal.toString();
    }

    /**
     * Works as writeOpenTag does but uses the SAML prefix and URI, for SAML elements nested inside
     * protocol elements.
     */
    protected String writeSAMLOpenTag(String tagName, String[] attributePairs, String[] values, boolean includePrefix, boolean includeNSDecl, boolean needClose, boolean addNewLine)
    {
    	StringWriter retVal = new StringWriter();

		String buffer = "";
		
		if ((attributePairs != null) && (values != null))
		{
			int size = attributePairs.length;
			if (size == values.length)
			{
				buffer = " ";
				for (int index = 0; index < size; index++)
				{
					if (values[index] != null)
					{
						buffer = buffer + attributePairs[index] + "=\"" + escapeXml(values[index]) + "\" ";
					}
				}
			}
			else
			{
				retVal.write("ERROR you must supply the same number of attribute names and values to writeOpenTag");
			}
		}

    	retVal.write("<");
    	
    	if (includePrefix)
    	{
    		retVal.write(_SAMLNameSpacePrefix+":");
    	}
    	
    	retVal.write(tagName);

    	if (includeNSDecl)
    	{
    		retVal.write(" xmlns:"+_SAMLNameSpacePrefix+"=\""+_SAMLNameSpaceURI+"\" ");
    	}

    	retVal.write(buffer);

    	if (needClose)
    	{
    		retVal.write("/");
    	}

    	retVal.write(">");

    	if (addNewLine)
    	{
    		retVal.write("\n");
    	}

    	return retVal.toString();
    }

    protected String writeSAMLCloseTag(String tagName, boolean includePrefix)
    {
    	StringWriter retVal = new StringWriter();

    	retVal.write("</");

    	if (includePrefix)
    	{
    		retVal.write(_SAMLNameSpacePrefix+":");
    	}

    	retVal.write(tagName);

    	retVal.write(">\n");

    	return retVal.toString();
    }

    /**
     * Replaces each of the five XML special characters with its entity and copies every other
     * character, so a<"b" becomes a&lt;&quot;b&quot;. A null value returns null, though both tag
     * writers check for null before calling it.
     */
    private static String escapeXml(String value)
    {
    	if (value == null)
    	{
    		return null;
    	}
    	StringBuffer escaped = new StringBuffer(value.length());
    	for (int index = 0; index < value.length(); index++)
    	{
    		char c = value.charAt(index);
    		switch (c)
    		{
    			case '&': escaped.append("&amp;"); break;
    			case '<': escaped.append("&lt;"); break;
    			case '>': escaped.append("&gt;"); break;
    			case '"': escaped.append("&quot;"); break;
    			case '\'': escaped.append("&apos;"); break;
    			default: escaped.append(c);
    		}
    	}
    	return escaped.toString();
    }

    public String toString()
    {
    	return toString(true,false);
    }

    abstract public String toString(boolean includePrefix, boolean includeNSDecl);
    
	/**
	 * Asks for prefixes and the protocol namespace declaration, so the protocol prefix on the root
	 * element is bound in the text handed to the parser.
	 */
	public Document toDocument() throws SAXException, IOException
	{
		return SAML_Utilities.textToDoc(toString(true,true));
	}

	public Document toDocument(boolean includePrefix, boolean includeNSDecl) throws SAXException, IOException
	{
		return SAML_Utilities.textToDoc(toString(includePrefix,includeNSDecl));
	}
}
