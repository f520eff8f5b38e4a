/*
 * Rewrites table markup in a SAX stream into table-driver records and forwards everything outside
 * tables unchanged. startElement and endElement share flags that are set at table, tgroup and
 * thead starts, so the output for each tag depends on the tags seen earlier in the same table. The
 * table end tag writes the closing record and resets those flags for the next table. Cell and
 * tbody tags are dropped while their text still passes through characters, and endElement adds a
 * separator after each cell except the last one in a row, counted against the tgroup column count.
 */
package com.caltarix.cascade.filters;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class XhtmltoTbldrvrFilter extends TLRFilterBase {

	/**
	 * Reused for each cell separator and cleared before every append.
	 */
	private StringBuffer tagContents = new StringBuffer();

	// Used to store current record
	String STBLrec, ETBLrec, tgroupAtt, tgroupName;

	// Other elements inside of table
	String otherElements[] = { "para-text", "definition", "term-referenced",
			"amendnote", "amendtxt" };

	// Flags specific to this Filter
	private boolean TableFound = false, TgroupFound = false, TBLFound = false,
			theadFound = false;

	/**
	 * counter counts the rows in the current table and is reset at the table end; tdcount counts
	 * the cells closed in the current row and is reset at each tr or th start.
	 */
	int counter = 0, tdcount;

	/**
	 * Column count taken from the tgroup cols attribute; it stays 0 when a table has no tgroup, so
	 * no cell separators are written for that table.
	 */
	int stblnum;

	/**
	 * 
	 * Convenience constructor. Calls super(), then init().
	 * 
	 */
	public XhtmltoTbldrvrFilter() {
		super();
		init();
	}

	/**
	 * 
	 * Constructs a XhtmltoTbldrvrFilter object.
	 * 
	 * @param parent
	 *            a {@link XMLReader XMLReader}
	 */

	public XhtmltoTbldrvrFilter(XMLReader parent) {
		super(parent);
		init();
	}

	private void init() {
	}

	public void startDocument() throws SAXException {

		super.startDocument(); // Don't delete this line!
	}

	/**
	 * 
	 * Overridden startElement() method
	 * 
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {

		String currentElement = curElem(uri, qName, localName);

		AttributesImpl attrs = new AttributesImpl();

		/* if element is start of table */

		if (currentElement.equals("table")) {
			// The table start is forwarded with an empty attribute list, so the incoming
			// attributes are dropped.
			super.startElement(uri, "table", "table", attrs);
			TableFound = true;
			TBLFound = true;
			stblnum = 0;
			ETBLrec = "%b6";
		}

		/* if element is tgroup element */

		else if (currentElement.equals("tgroup") && TBLFound == true) {
			TgroupFound = true;

			/* Apply mnemonic-STBL to tgroup */
			attrs.addAttribute(uri, "web2-class", "web2-class", "",
					"mnemonic-STBL");
			// Only a cols attribute produces output: a complete tgroup element whose text is the
			// column count, which is why endElement drops the tgroup end tag.
			for (int i = 0; i < atts.getLength(); i++) {

				tgroupAtt = atts.getValue(i);
				tgroupName = atts.getQName(i);
				if (tgroupName.equals("cols")) {
					super.startElement(uri, "tgroup", "tgroup", attrs);
					super.characters(tgroupAtt.toCharArray(), 0, tgroupAtt
							.length());
					super.endElement(uri, "tgroup", "tgroup");
					stblnum = Integer.parseInt(tgroupAtt);
				}
			}
		}

		/* if element is caption inside of table */

		else if (currentElement.equals("caption") && TBLFound == true) {

			attrs.addAttribute(uri, "web2-class", "web2-class", "",
					"mnemonic-H");
			super.startElement(uri, "caption", "caption", attrs);
		} else if (currentElement.equals("colspec") && TBLFound == true) {

			super.startElement(uri, "colspec", "colspec", atts);
		} else if (currentElement.equals("thead") && TBLFound == true) {

			theadFound = true;
		} else if (currentElement.equals("tr") || currentElement.equals("th")) {

			// Rows do not need to be inside a table; any tr or th restarts the cell count.
			tdcount = 0;

			counter++;

			// When a table has no tgroup, its first row is preceded by a starttable element with a
			// fixed record, and TgroupFound is set so this happens once per table.
			if (!TgroupFound && counter == 1) {
				AttributesImpl stblatt = new AttributesImpl();

				stblatt.addAttribute(uri, "web2-class", "web2-class", "",
						"mnemonic-STBL");
				super.startElement(uri, "starttable", "starttable", stblatt);

				String STBLrec = "??";

				super.characters(STBLrec.toCharArray(), 0, STBLrec.length());

				super.endElement(uri, "starttable", "starttable");
				TgroupFound = true;
			}

			// The thead start is held back at its own tag and written here, with this row's
			// attributes, just before the first row after it; that row is marked as a heading.
			if (theadFound == true) {
				super.startElement(uri, "thead", "thead", atts);

				attrs.addAttribute(uri, "web2-class", "web2-class", "",
						"mnemonic-H");
				super.startElement(uri, currentElement, currentElement, attrs);

				theadFound = false;
			} else {
				if (currentElement.equals("th")) {
					attrs.addAttribute(uri, "web2-class", "web2-class", "",
							"mnemonic-H");
				} else {
					attrs.addAttribute(uri, "web2-class", "web2-class", "",
							"mnemonic-B");
				}

				super.startElement(uri, currentElement, currentElement, attrs);
			}
		} else if (currentElement.equals("tbody")
				|| currentElement.equals("td")) {
			// tbody and td start tags are dropped
		} else if (currentElement.equals("link") && TBLFound == true) {

			AttributesImpl linkAtt = new AttributesImpl();
			linkAtt.addAttribute(uri, "web2-class", "web2-class", "",
					"CENT-Y");
			super.startElement(uri, "link", "link", linkAtt);
		} else if (TBLFound == true) {
			// Inside a table, listed elements become TBLDR elements marked DELETE, and all other
			// unmatched tags are dropped while their text still passes through.
			for (int i = 0; i < otherElements.length; i++) {
				if (currentElement.equals(otherElements[i])) {
					AttributesImpl pbAtt = new AttributesImpl();
					pbAtt.addAttribute(uri, "web2-class", "web2-class", "",
							"DELETE");
					super.startElement(uri, "TBLDR", "TBLDR", pbAtt);
				}
			}
		} else
			super.startElement(uri, localName, qName, atts);
	}

	/**
	 * 
	 * Overridden characters() method
	 * 
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
	}

	/**
	 * 
	 * Overridden endElement() method
	 * 
	 */

	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		String currentElement = curElem(uri, qName, localName);

		// The caption end is forwarded whether or not a table is open.
		if (currentElement.equals("caption")) {

			super.endElement(uri, "caption", "caption");

		} else if (currentElement.equals("colspec") && TBLFound == true) {

			super.endElement(uri, "colspec", "colspec");

		} else if (currentElement.equals("tgroup")
				|| currentElement.equals("tbody"))
			; // tgroup and tbody end tags are dropped
		else if (currentElement.equals("tr"))
			super.endElement(uri, "tr", "tr");

		else if (currentElement.equals("th"))
			super.endElement(uri, "th", "th");

		else if (currentElement.equals("td")) {
			tdcount++;

			// With cols="3", closing cells 1 and 2 gives tdcount 1 and 2, both below 3, so " %ac "
			// follows each of them; after cell 3 the test 3 > 3 fails and nothing is written.
			if (stblnum > tdcount) {
				tagContents.delete(0, tagContents.length());
				tagContents.append(" %ac ");
				super.characters(tagContents.toString().toCharArray(), 0,
						tagContents.length());
			}

		} else if (currentElement.equals("table")) {
			// The closing record is written as an endTable element just before the table itself
			// closes.
			AttributesImpl attr = new AttributesImpl();
			attr.addAttribute(uri, "web2-class", "web2-class", "",
					"mnemonic-ETBL");
			super.startElement(uri, "endTable", "endTable", attr);

			super.characters(ETBLrec.toCharArray(), 0, ETBLrec.length());

			super.endElement(uri, "endTable", "endTable");

			super.endElement(uri, "table", "table");

			// The flags and the row counter are reset so the next table starts fresh; stblnum is
			// reset at the next table start instead.
			TBLFound = false;

			TgroupFound = false;
			theadFound = false;
			TableFound = false;

			counter = 0;
		} else if (TBLFound == true && !currentElement.equals("colspec")
				&& !currentElement.equals("thead")
				&& !currentElement.equals("link")) {
			// Mirrors startElement: listed elements end as TBLDR, other end tags are dropped.
			for (int i = 0; i < otherElements.length; i++) {
				// thead and link end tags skip this branch and are forwarded by the final else,
				// which matches the start tags written for them.
				if (currentElement.equals(otherElements[i])) {
					super.endElement(uri, "TBLDR", "TBLDR");
				}
			}
		} else
			super.endElement(uri, localName, qName);
	}

	/**
	 * Uses qName when the event has no namespace URI and localName otherwise, because without
	 * namespace processing the local name may be empty.
	 */
	private String curElem(String uri, String qName, String localName) {
		String currentElement;
		if ("".equals(uri)) {
			currentElement = qName;
		} else {
			currentElement = localName;
		}
		return currentElement;
	}
}
