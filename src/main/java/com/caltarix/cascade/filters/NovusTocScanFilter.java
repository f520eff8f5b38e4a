package com.caltarix.cascade.filters;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Turns the n-load / n-node TOC structure into n-document units whose n-tocview metadata
 * holds the chain of parent guids and whose n-docbody/tocinfo holds the node label.
 */
public class NovusTocScanFilter extends com.caltarix.cascade.filters.TLRFilterBase {
	private StringBuffer nParentGuidContent = new StringBuffer();
	private StringBuffer nLabelContent = new StringBuffer();

	private String guid = "";
	private String allParent = ""; // to hold all the parents of an node/guid.
	private boolean parentGuidFlag = false;
	private boolean nLabelFlag = false;

	/**
	 * Maps each node guid to the text of its n-parent-guid. getParent walks this table upward
	 * until it reaches an empty parent or a guid that is not in it.
	 */
	private Hashtable guidParentTable = new Hashtable();

/**
 * NovusTocScanFilter constructor.
 */
public NovusTocScanFilter() {
	super();
	init();
}
/**
 * NovusTocScanFilter constructor.
 * @param parent org.xml.sax.XMLReader
 */
public NovusTocScanFilter(XMLReader parent) {
	super(parent);
	init();
}
private void init() {
}
/**
 * Maps the TOC elements to the n-document structure.
 */
public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

	if (qName.equals("n-load")) {
		super.startElement(uri, localName, qName, atts);
	} 

	else if (qName.equals("n-node")) {
		guid = atts.getValue("guid");
		super.startElement(uri, "n-document", "n-document", atts);
	}

	else if (qName.equals("n-parent-guid")) {
		parentGuidFlag = true;
		super.startElement(uri, "n-metadata", "n-metadata", atts);
		super.startElement(uri, "n-tocview", "n-tocview", atts);
	} 

	else if (qName.equals("n-label")) {
		nLabelFlag = true;
		// A node that had no n-parent-guid is a root and gets a default tocview that holds its
		// own guid.
		if (!guidParentTable.containsKey(guid)) {
			super.startElement(uri, "n-metadata", "n-metadata", atts);
			super.startElement(uri, "n-tocview", "n-tocview", atts);

			// for nodes that have no parent guid, so that a default
			// parent is assigned

			super.characters(guid.toCharArray(), 0, guid.length());

			super.endElement(uri, "n-tocview", "n-tocview");
			super.endElement(uri, "n-metadata", "n-metadata");
		}
		super.startElement(uri, "n-docbody", "n-docbody", atts);
		super.startElement(uri, "tocinfo", "tocinfo", atts);
	} 
}
/**
 * Buffers the content of n-parent-guid and n-label elements.
 */
public void characters(char[] ch, int start, int length) throws SAXException {
	// Text is buffered only inside n-parent-guid or n-label. Text anywhere else is never
	// forwarded.
	if (parentGuidFlag) {
		nParentGuidContent.append(ch, start, length);
	}
	if (nLabelFlag) {
		nLabelContent.append(ch, start, length);
	}
}
/**
 * Closes the n-document structure and writes out the buffered parent chain and label.
 */
public void endElement(String uri, String localName, String qName) throws SAXException {

	if (qName.equals("n-load")) {
		super.endElement(uri, localName, qName);
	} 

	if (qName.equals("n-node")) {
		if (!guidParentTable.containsKey(guid)) {
			// Stores a root with its parent text, which is empty. The empty value stops the loop
			// in getParent.
			guidParentTable.put(guid, nParentGuidContent.toString());
		}
		guid = "";
		// Cleared for every node so one node's parent text does not carry into the next.
		nParentGuidContent.delete(0, nParentGuidContent.length()); // clear the buffer
		
		super.endElement(uri, "n-document", "n-document");
	}

	if (qName.equals("n-parent-guid")) {
		if (!guidParentTable.containsKey(guid)) {
			guidParentTable.put(guid, nParentGuidContent.toString());
		}
		// An ancestor that is not in the table, such as a top parent outside the file, ends the
		// chain.
		allParent = getParent(guid);
		super.characters(allParent.toCharArray(), 0, allParent.length());

		super.endElement(uri, "n-tocview", "n-tocview");
		super.endElement(uri, "n-metadata", "n-metadata");
		parentGuidFlag = false;
	} 

	if (qName.equals("n-label")) {
		String content = nLabelContent.toString();
		content = content.toString().trim();
		// Newlines and tabs are removed, not replaced by spaces, so "a\nb" becomes "ab".
		content = content.replaceAll("\n", "");
		content = content.replaceAll("\t", "");
		super.characters(content.toCharArray(), 0, content.length());
		super.endElement(uri, "tocinfo", "tocinfo");
		super.endElement(uri, "n-docbody", "n-docbody");
		nLabelContent.delete(0, nLabelContent.length()); // clear the buffer
		nLabelFlag = false;
	} 
}
/**
 * Builds the space separated chain of ancestors for the input Guid, ending with the Guid itself.
 */
public String getParent(String guid) throws SAXException {
	StringBuffer allParents = new StringBuffer();
	// Example: with C->B, B->A and A->"", getParent("C") builds " A B", then appends " C" and
	// trims to "A B C".
	String parent = guidParentTable.get(guid).toString();
	String nextParent;
	allParents = allParents.insert(0, parent);
	while (guidParentTable.containsKey(parent)) {
		nextParent = guidParentTable.get(parent).toString();
		allParents = allParents.insert(0, new StringBuffer().append(nextParent).append(" ").toString());
		parent = nextParent;
	}

	// guid is added, so that every thing can be specified in one attribute
	allParents = allParents.append(new StringBuffer().append(" ").append(guid).toString());
	String returnString = allParents.toString();
	// Removes the leading space added when the root's empty parent is prepended.
	returnString = returnString.trim();
	return returnString;
	
}
}
