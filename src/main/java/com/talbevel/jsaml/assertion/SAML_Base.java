package com.talbevel.jsaml.assertion;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ResourceBundle;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/** Base class for all the javaxml assertions classes.  Provides common utilities for
 *  dealing with assertions.
 *
 *  Used internally and rarely needs to be accessed directly.
 */
public abstract class SAML_Base {
	/**ResourceBundle for Error Messages */
	protected ResourceBundle _ResourceBundle = ResourceBundle.getBundle("com.talbevel.jsaml.assertion.LocalStrings");
	
	/**SAML namespace prefix, read from the resource bundle */
	protected String _nameSpacePrefix = _ResourceBundle.getString("saml.namespace.prefix");
	
	/**SAML namespace URI, read from the resource bundle */
	protected String _nameSpaceURI = _ResourceBundle.getString("saml.namespace.uri");

	/**XML Schema instance namespace URI, read from the resource bundle */
	protected String _SchemaNameSpaceURI = _ResourceBundle.getString("saml.schema.namespace.uri");
	   
   /** Standardizes how all assertion elements are formatted.  If useNameSpaceWithTag is set to true tags
    *  will include the namespace prefix (_nameSpacePrefix), if it false tags will not include the
    *  name space. If useNameSpaceWithAtts is true an xmlns declaration for that prefix is added to the tag.
    *  closeIt makes the tag self-closing and endLine appends a line break.
    *
    *  @return A String containing the properly formatted tag. */
	protected String writeOpenTag(String tag, String atts[], String vals[], boolean useNameSpaceWithTag,
         boolean useNameSpaceWithAtts, boolean closeIt, boolean endLine) {

		// For example, with prefix p, writeOpenTag("Tag", {"A"}, {"x&y"}, true, false, true, true)
		// returns <p:Tag A="x&amp;y" />\n.
		StringWriter sw  = new StringWriter();
		String working = "";
		int max = 0;
		int max2 = 0;

		// Attributes are written only when both arrays are given. If either is null, a bare tag is
		// produced. An attribute whose value is null is left out.
		if ((atts != null) && (vals != null)) {
			max = atts.length;
			max2 = vals.length;
			if (max == max2) {
				working = " ";
				for (int i = 0; i <  max; i++) {
					// Values are escaped, but names are written as given.
					if (vals[i] != null) {
						working = working + atts[i] + "=\"" + escapeXml(vals[i]) + "\" ";
					}
				}
			} else {
				sw.write("ERROR you must supply the same number of attribute names and values to writeOpenTag");
			}
		}

		sw.write("<");

		// Namespace prefix
		if (useNameSpaceWithTag) {
			// The tag is written unescaped, so callers can pass extra attribute text inside it, as
			// SAML_Conditions does.
			sw.write(_nameSpacePrefix + ":");
		}

		// Element name.
		sw.write(tag);

		// namespace specifiers
		if (useNameSpaceWithAtts)  {
			// The prefix and URI come from the LocalStrings bundle. The declaration is added
			// whether or not useNameSpaceWithTag is set.
			sw.write(" xmlns:" + _nameSpacePrefix + "=\"" + _nameSpaceURI + "\" ");
		}

		// attributes
		sw.write(working);

		//close tag if requested.
		if(closeIt) {
			sw.write("/");
		}

		// close the tag
		sw.write(">");

		//end the line?
		if (endLine) {
			sw.write("\n");
		}

		return sw.toString();
	}

	/** Replaces the XML markup characters in a value with their entity references. */
	private static String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** Standardizes how all assertion closing tags are formatted.  If useNameSpace is set to true tags
	 * will include the namespace prefix (_nameSpacePrefix), if it false tags will not include the
	 * name space  tag.
	 *
	 *  @return A String containing the properly formatted tag. */
	protected String writeCloseTag(String tag, boolean useNameSpace){
		StringWriter sw  = new StringWriter();

		sw.write("</");
		// Namespace prefix
		if (useNameSpace) {
			sw.write(_nameSpacePrefix + ":");
		}

		sw.write(tag);
		// Every closing tag ends with a line break.
		sw.write(">\n");
		return sw.toString();
	}

	/** Used to get a pretty version of the assertion/request/response.  Outputs the text in SAML name space
	 * (that is the long names for tags) with the statement broken up on different lines.
	 *
	 * @return A String which is equivalent of the SAML assertion in this object.
	 */
	public String toString() {
		// Produces prefixed tags without an xmlns declaration, which suits nesting inside an
		// element that declares the prefix.
		return this.toString(true, false);
	}

	/** Allows the user to choose between various formatting options.
	 * @return the xml document equivelent to this object.
	 */
	public abstract String toString(boolean useNameSpaceWithTags, boolean useNameSpaceWithAtts);

	/** Converts the SAML XML into an XML DOM Document.
	 *
	 * @return The XML DOM document that represents this object in memory (including name space tags).
	 */
	public Document toDocument() throws SAXException, IOException {
		// Requests the declaration as well, so the prefixed tags are bound in the text that is
		// parsed.
		return SAML_Utilities.textToDoc(this.toString(true, true));
	}
		
	/** Allows users to choose how they would like their toDocument returned.
	 *
	 * @return The XML DOM document that represents this object in memory.
	 */
	public Document toDocument(boolean useNameSpaceWithTags, boolean useNameSpaceWithAtts) throws SAXException, IOException {
		return SAML_Utilities.textToDoc(this.toString(useNameSpaceWithTags, useNameSpaceWithAtts));
	}
}
