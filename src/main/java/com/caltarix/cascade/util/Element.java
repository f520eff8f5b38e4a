/*
 * Element holds one XML element's name, attributes and text content in mutable buffers, and offers
 * static helpers that build start tags, end tags and processing instructions as strings, escape
 * and unescape character data, and pull a tag name or attribute list out of raw tag text. The two
 * attribute-matching helpers join a context path, "@" and each attribute's qualified name, and
 * pass that key to a CascadeArrayList's hasEntrySubstring. equals treats attribute order as
 * irrelevant, and compareTo orders elements by name, then by their sorted attributes, then by
 * content.
 */
package com.caltarix.cascade.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public class Element implements Comparable {

	/**
	 * Kept as a buffer so setName and the content methods can clear and refill it in place instead
	 * of replacing the object.
	 */
	protected StringBuffer name;

	protected StringBuffer content;

	/**
	 * getAtts hands out this same object, so a caller's changes to it change this element.
	 */
	protected AttributesImpl atts;

	// a quick and dirty way to indicate an attribute; we use it as a delimiter
	public static final String ATTRIBUTE_DELIMITER = "@";
	/**
	 * These quote and blank sets are spliced into regex character classes in getElementAttributes,
	 * so each value may open and close with the plain ASCII quote or the other listed quote
	 * characters.
	 */
	private static final String beginDoubleQoutes = new String("\"\u201C"); // a string
	// with all the
	// possible
	// begin
	// double quotes
	private static final String endDoubleQoutes = new String("\"\u201D"); // a string
	// with all the
	// possible
	// end double
	// quotes
	private static final String allDoubleQoutes = new String("\"\u201C\u201D"); // a
	// string
	// with
	// all
	// possible
	// quotes
	private static final String beginSingleQoutes = new String("'\u2018"); // a string
	// with all the
	// possible
	// begin single
	// quotes
	private static final String endSingleQoutes = new String("'\u2019"); // a string
	// with all the
	// possible end
	// single
	// quotes
	private static final String allSingleQoutes = new String("'\u2018\u2019"); // a
	// string
	// with
	// all
	// possible
	// quotes

	private static final String blank = new String(" \u2002\u2003\u2009\u2000\u2001\u2005"); // a
	// string
	// with
	// all
	// possible
	// blanks

	public Element() {
		atts = new AttributesImpl();
		name = new StringBuffer();
		content = new StringBuffer();
	}

	public Element(String myName) {
		name = new StringBuffer(myName);
		content = new StringBuffer();
		atts = new AttributesImpl();
	}

	/**
	 * The attributes are copied into a new AttributesImpl, so later changes to myAtts do not reach
	 * this element.
	 */
	public Element(String myName, Attributes myAtts, String myContent) {
		name = new StringBuffer(myName);
		content = new StringBuffer(myContent);
		atts = new AttributesImpl(myAtts);
	}

	public void setName(String myName) {
		name.delete(0, name.length());
		name.append(myName);
	}

	public String getName() {
		return name.toString();
	}

	/**
	 * Replaces the attributes with a copy of the given ones.
	 */
	public void setAtts(AttributesImpl myAtts) {
		this.atts = new AttributesImpl(myAtts);
	}

	public AttributesImpl getAtts() {
		return atts;
	}

	/**
	 * Always produces an open tag, never a self-closing one. Values go through writeEsc with
	 * attribute escaping, so a double quote becomes &quot; and cannot end the value early.
	 */
	public static String getStartElement(String localName, Attributes myAtts) {
		StringBuffer outputStr = new StringBuffer();
		int len = myAtts.getLength();
		outputStr.append("<");
		outputStr.append(localName);
		for (int i = 0; i < len; i++) {
			char[] ch = myAtts.getValue(i).toCharArray();
			outputStr.append(' ');
			outputStr.append(myAtts.getQName(i));
			outputStr.append("=\"");
			outputStr.append(writeEsc(ch, 0, ch.length, true, true));
			outputStr.append('"');
		}
		outputStr.append(">");
		return outputStr.toString();
	}

	public static List getElementAttributes(String element) {

		List attrList = new ArrayList();

		String currentElementName = getElementName(element);
		// The attribute text ends at the first "/>" if one exists, otherwise at the first ">". The
		// slice starts after "<" plus the name, so "<a x=\"1\" y='2'>" gives name "a" and the text
		// x="1" y='2'.
		int atttributesEndIndex = element.indexOf("/>") > 0 ? element.indexOf("/>") : element.indexOf(">");
		String AttributesString = element.substring((currentElementName.length() + 1), atttributesEndIndex).trim();

		// valid string format: "*= *"*"
		String attributesExp = new StringBuffer().append("([^").append(blank).append("]+?[").append(blank).append(
				"]*?=[").append(blank).append("]*?[").append(beginDoubleQoutes).append("].*?[")
				.append(endDoubleQoutes).append("][").append(blank).append("]*?)|([^").append(blank).append(
						"]+?[").append(blank).append("]*?=[").append(blank).append("]*?[")
				.append(beginSingleQoutes).append("].*?[").append(endSingleQoutes).append("][").append(blank).append(
						"]*?)").toString();
		Pattern p = Pattern.compile(attributesExp);
		Matcher m = p.matcher(AttributesString);
		while (m.find()) {
			attrList.add(m.group().trim());
		}
		return attrList;
	}

	/**
	 * Returns the index of the first attribute whose key is accepted, or -1 if none is or the list
	 * is empty. For example, path "/doc/p" and attribute "id" test the key "/doc/p@id".
	 */
	public static int getMatchingAttrIndex(CascadeArrayList comparator, String contextpath, Attributes myAtts) {
		int returnIndex = -1;
		for (int i = 0; i < myAtts.getLength(); i++) {
			if (comparator.hasEntrySubstring(new StringBuffer().append(contextpath).append(ATTRIBUTE_DELIMITER)
					.append(myAtts.getQName(i)).toString())) {
				returnIndex = i;
				break;
			}
		}
		return returnIndex;
	}

	/**
	 * Uses the same key test as getMatchingAttrIndex but collects every accepted attribute, keyed
	 * by qualified name.
	 */
	public static Map getMatchingAttrMap(CascadeArrayList comparator, String contextpath, Attributes myAtts) {
		Map returnMap = new HashMap();
		for (int i = 0; i < myAtts.getLength(); i++) {
			if (comparator.hasEntrySubstring(new StringBuffer().append(contextpath).append(ATTRIBUTE_DELIMITER)
					.append(myAtts.getQName(i)).toString())) {
				returnMap.put(myAtts.getQName(i), myAtts.getValue(i));
			}
		}
		return returnMap;
	}

	public static String getElementName(String element) {
		// The name ends at the first space, or failing that at "/>", or failing that at ">". It
		// starts after "</" for an end tag and after "<" otherwise. So "<b id='x'>" gives "b", and
		// "</b>" gives "b" from index 2 up to the ">" at index 3.
		int endIndex = (element.indexOf(" ") > 0) ? element.indexOf(" ") : ((element.indexOf("/>") > 0) ? element
				.indexOf("/>") : element.indexOf(">"));
		int startIndex = (element.indexOf("</")) >= 0 ? 2 : 1;
		return element.trim().substring(startIndex, endIndex);
	}

	public static String getEndElement(String localName) {
		StringBuffer outputStr = new StringBuffer();
		outputStr.append("</");
		outputStr.append(localName);
		outputStr.append(">");
		return outputStr.toString();
	}

	public static String getProcessingInstruction(String target, String data) {
		StringBuffer outputStr = new StringBuffer();
		outputStr.append("<?");
		outputStr.append(target);
		outputStr.append(' ');
		outputStr.append(data);
		outputStr.append("?>");
		return outputStr.toString();
	}

	/**
	 * Escapes &, < and >. A double quote becomes &quot; only in attribute values. With escapeFlag
	 * false, chars are copied unchanged. Covers ch[start] to ch[start+length-1].
	 */
	public static StringBuffer writeEsc(char[] ch, int start, int length, boolean isAttVal, boolean escapeFlag) {
		StringBuffer outputStr = new StringBuffer();
		for (int i = start; i < start + length; i++) {
			if (escapeFlag) {
				switch (ch[i]) {
					case '&':
						outputStr.append("&amp;");
						break;
					case '<':
						outputStr.append("&lt;");
						break;
					case '>':
						outputStr.append("&gt;");
						break;
					// Only attribute values are delimited by double quotes, so quotes in text
					// content are left as they are.
					case '\"':
						if (isAttVal)
							outputStr.append("&quot;");
						else
							outputStr.append('\"');
						break;
					default:
						outputStr.append(ch[i]);
				}
			} else {
				outputStr.append(ch[i]);
			}
		}
		return outputStr;
	}

	/**
	 * &amp; must be replaced last. Doing it first would turn "&amp;lt;" into "<" instead of the
	 * literal "&lt;".
	 */
	public static String writeNormalized(String nonNormalized) {
		String normalized = nonNormalized;

		// replaceAll takes a regex, but none of these entity strings contains a regex
		// metacharacter, so each is matched literally.
		normalized = normalized.replaceAll("&gt;", ">");
		normalized = normalized.replaceAll("&lt;", "<");
		normalized = normalized.replaceAll("&quot;", "\"");
		normalized = normalized.replaceAll("&amp;", "&");
		return normalized;

	}

	public void resetContent() {
		content.delete(0, content.length());
	}

	public void appendContent(String myContent) {
		content.append(myContent);
	}

	public String getContent() {
		return content.toString();
	}

	/**
	 * o is cast without a type check. Attributes are matched by qualified name through getIndex,
	 * so the same pairs in a different order compare equal.
	 */
	public boolean equals(Object o) {
		Element other = (Element) o;
		if (!other.getName().contentEquals(name)) {
			return false;
		}
		if (!other.getContent().contentEquals(content)) {
			return false;
		}
		if (atts.getLength() != other.getAtts().getLength()) {
			return false;
		}
		for (int i = 0; i < atts.getLength(); i++) {
			int index;
			if ((index = other.getAtts().getIndex(atts.getQName(i))) == -1)
				return false;
			if (other.getAtts().getValue(index).compareTo(atts.getValue(i)) != 0)
				return false;
		}
		return true;
	}

	public int compareTo(Object o) {
		Element other = (Element) o;
		int compareVal = 0;
		compareVal = name.toString().compareTo(other.getName());
		if (compareVal != 0) {
			return compareVal;
		} else {
			// When the names are equal, an element with no attributes sorts before one that has
			// attributes.
			if (atts.getLength() == 0 && other.getAtts().getLength() > 0) {
				return -1;
			} else if (atts.getLength() > 0 && other.getAtts().getLength() == 0) {
				return 1;
			} else {
				ArrayList myAttNames = new ArrayList();
				ArrayList otherAttNames = new ArrayList();
				for (int i = 0; i < atts.getLength(); i++) {
					myAttNames.add(atts.getQName(i));
				}
				for (int i = 0; i < other.getAtts().getLength(); i++) {
					otherAttNames.add(other.getAtts().getQName(i));
				}
				// Both name lists are sorted, so the pairwise walk compares attributes by name
				// order, not by document order. For a(x="1") against a(x="2"), the names tie and
				// "1".compareTo("2") decides, giving a negative result.
				Collections.sort(myAttNames);
				Collections.sort(otherAttNames);
				Iterator iterMyAttNames = myAttNames.iterator();
				Iterator iterOtherAttNames = otherAttNames.iterator();
				while (iterMyAttNames.hasNext() && iterOtherAttNames.hasNext()) {
					String curMyAttName = (String) iterMyAttNames.next();
					String curOtherAttName = (String) iterOtherAttNames.next();

					if ((compareVal = curMyAttName.compareTo(curOtherAttName)) != 0) {
						return compareVal;
					} else {
						String myVal = atts.getValue(atts.getIndex(curMyAttName));
						String otherVal = other.getAtts().getValue(other.getAtts().getIndex(curOtherAttName));

						if ((compareVal = myVal.compareTo(otherVal)) != 0) {
							return compareVal;

						}
					}
				}
				// If every shared name and value ties, the element with more attributes is the
				// greater one.
				if (iterMyAttNames.hasNext())
					return 1;
				if (iterOtherAttNames.hasNext())
					return -1;
				// The operands are swapped here relative to the name and attribute steps, so
				// content breaks ties in descending order.
				compareVal = other.getContent().compareTo(content.toString());
				return compareVal;
			}
		}
	}
}
