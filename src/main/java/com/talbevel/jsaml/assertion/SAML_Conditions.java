package com.talbevel.jsaml.assertion;

import java.io.StringWriter;
import java.text.ParseException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** Holds information about a condition.
 *  Provides methods to access and display information about a condition.*/
public class SAML_Conditions extends SAML_Base {
	/**
	 * @associates <{java.util.Date}>
	 */
	protected Date _notBefore;

	/**
	 * @associates <{java.util.Date}>
	 */
	protected Date _notOnOrAfter;

	/**
	 * @associates <{java.lang.String}>
	 */
	protected LinkedList _audiences;

	/** Creates conditions with the given validity window and no audiences.
	 */
	public SAML_Conditions(Date NotBefore, Date NotOnOrAfter) {
		this._notBefore = NotBefore;
		this._notOnOrAfter = NotOnOrAfter;
		this._audiences = new LinkedList();
	}

	public SAML_Conditions(Date NotBefore, Date NotOnOrAfter, String audiences[]) {
		this._notBefore = NotBefore;
		this._notOnOrAfter = NotOnOrAfter;
		this._audiences = new LinkedList();
		SAML_Utilities.arrayToLinkedList(audiences, _audiences);
	}

	/**
	 * Both dates are optional. A date that is present but does not parse throws
	 * SAML_ParseException, with the text in the message and the ParseException as cause.
	 */
	public SAML_Conditions(Element el) throws SAML_ParseException {
		this._notBefore = null;
		this._notOnOrAfter = null;
		this._audiences = new LinkedList();
		String fnd;
		SAML_Utilities.checkElementTagName(el, "Conditions");

		// If attributes are specified for notbefore or not on or after then
		// determine what the value of the attribute is.
		fnd = SAML_Utilities.findAttributeNS(el, _nameSpaceURI, "NotBefore");
		if (fnd.compareTo("") != 0) {
			try {
				this._notBefore = SAML_UCTDateFormat.parse(fnd);
			} catch (ParseException pe) {
				fnd = _ResourceBundle.getString("assertion.exception.dateformat") + "(" + fnd + ")\n";
				throw new SAML_ParseException(fnd, pe);
			}
		}

		fnd = SAML_Utilities.findAttributeNS(el, _nameSpaceURI, "NotOnOrAfter");
		if (fnd.compareTo("") != 0) {
			try {
				_notOnOrAfter = SAML_UCTDateFormat.parse(fnd);
			} catch (ParseException pe) {
				fnd = _ResourceBundle.getString("assertion.exception.dateformat") + "("
					 + fnd
					 + ")\n";

				throw new SAML_ParseException(fnd, pe);
			}
		}

		// Collect the audiences of every audience restriction condition among the direct children.
		NodeList childList = el.getChildNodes();
		// Only direct children named AbstractCondition are examined. The prefix is stripped, but
		// the name match is case-sensitive.
		int max = childList.getLength();
		for (int i = 0; i < max; i++) {
			if (childList.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element temp = (Element) childList.item(i);
				if (SAML_Utilities.stripNamespace(temp.getTagName()).compareTo("AbstractCondition") == 0) {
					// The xsi:type value must equal AudienceRestrictionConditionType exactly. A
					// prefixed value such as x:AudienceRestrictionConditionType is not matched,
					// and other condition types are ignored.
					if (SAML_Utilities
						.findAttributeNS(temp, _SchemaNameSpaceURI, "type")
						.compareTo("AudienceRestrictionConditionType") == 0) {
						// Audience elements are read at any depth under the condition, keeping
						// only each one's first child node value.
						NodeList audiencesList = temp.getElementsByTagNameNS(_nameSpaceURI, "Audience");
						int audiencesMax = audiencesList.getLength();
						for (int t = 0; t < audiencesMax; t++) {
							if (audiencesList.item(t).getNodeType() == Node.ELEMENT_NODE) {
								this._audiences.add(
									SAML_Utilities.getFirstChildValue(audiencesList.item(t)));
							}
						}
					}
				}
			}
		}
	}

	public Date getNotBefore() {
		return this._notBefore;
	}

	public Date getNotOnOrAfter() {
		return this._notOnOrAfter;
	}

	public Iterator getAudiences() {
		// Returns a shallow copy with the audiences in insertion order, duplicates included.
		LinkedList ll = (LinkedList) this._audiences.clone();
		return ll.listIterator(0);
	}

	public boolean addAudience(String audience) {
		// Duplicates are allowed. LinkedList.add always returns true.
		return this._audiences.add(audience);
	}

	public boolean removeAudience(String audience) {
		// Removes only the first equal entry, and returns false when none is present.
		return this._audiences.remove(audience);
	}

	/** Does a basic check against this assertion and the provided audience to determine if the audience
	 * is "correct" for this assertion.
	 *
	 * @returns true if the given audience is valid for this assertion, false otherwise.
	 */
	public boolean checkAudience(String audience) {
		// Matching uses equals, so it is case-sensitive. With no audiences, every check returns
		// false.
		boolean result = false;
		if (this._audiences.indexOf(audience) != -1) {
			result = true;
		}
		return result;
	}

	/** Does a basic check against this assertion to determine if it has expired or is not yet valid.
	 *
	 * @param currentDate current date including timestamp
	 * @return true if the current date/time is before the NotOnOrAfter value but after the NotBefore value. It
	 * will also return true if the two time fields are set to the null date as this indicates that that field is
	 * not in the assertion.
	 */
	public boolean checkDateValidity(Date currentDate) {
		// NotBefore is inclusive and NotOnOrAfter is exclusive. With bounds of 10:00 and 11:00,
		// both 10:00 and 10:59:59 pass, but 11:00 fails. A null bound is skipped, so with both
		// null the result is always true.
		boolean result = true;
		if (this._notBefore != null) {
			if (!((currentDate.after(this._notBefore)) || (currentDate.compareTo(this._notBefore)==0))) {
				result = false;
			}
		}
		
		if (this._notOnOrAfter != null) {
			if (result) {
				result = currentDate.before(this._notOnOrAfter);
			}
		}
		
		return result;
	}

	public String toString() {
		return this.toString(true, false);
	}

	public String toString(boolean usePrefix, boolean useDefault) {
		StringWriter sw = new StringWriter();
		// Without audiences the Conditions tag is self-closing and no closing tag is written.
		// Otherwise both closing tags follow the audiences.
		boolean useFullTag = true;

		if (this._audiences.size() != 0) {
			useFullTag = false;
		}

		sw.write(
			writeOpenTag(
				"Conditions",
				new String[] { "NotBefore", "NotOnOrAfter" },
				new String[] {SAML_UCTDateFormat.format(this._notBefore),SAML_UCTDateFormat.format(this._notOnOrAfter)},
				usePrefix,
				useDefault,
				useFullTag,
				true));

		if (!useFullTag) {
			ListIterator audienceIter = this._audiences.listIterator(0);

			// The xsi:type attribute and its namespace declaration travel inside the tag argument,
			// so the matching close tag uses the bare AbstractCondition name.
			sw.write(
				writeOpenTag(
					"AbstractCondition xsi:type=\"AudienceRestrictionConditionType\" xmlns:xsi=\""
						+ _SchemaNameSpaceURI
						+ "\"",
					null,
					null,
					usePrefix,
					useDefault,
					false,
					true));

			while (audienceIter.hasNext()) {
				sw.write(writeOpenTag("Audience", null, null, usePrefix, useDefault, false, false));
				// Audience text is escaped the same way as attribute values.
				sw.write(escapeXml(audienceIter.next().toString()));
				sw.write(writeCloseTag("Audience", usePrefix));
			}

			sw.write(writeCloseTag("AbstractCondition", usePrefix));
			sw.write(writeCloseTag("Conditions", usePrefix));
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
}
