package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.Element;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Outputs a report, in (X)HTML form, which analyzes the input document. The
 * report lists all unique elements and outputs their content snip-its, lists
 * the full paths (e.g. /html/head/title) for all elements found and their
 * number of repetitions, lists the document outline (a printout of the entire
 * hierarchy contents of the document), and outputs general statistics about the
 * file (number of characters in the document, number of unique attributes,
 * etc.). Each feature can be turned on or off through the use of the
 * configuration properties.
 * 
 * Input: Any XML document
 * 
 * Output: An HTML report
 * 
 */
// The class extends TLRFilterBase, which handles the configuration properties
// and the other host-filter aspects of the filter object model.
public class ContentAnalysisReportFilter extends TLRFilterBase {
	// Names of the config properties which are passed into this filter
	public static final String MAX_NUMBER_OF_CONTENT_SNIPPETS = "max_number_of_content_snippets";
	public static final String MAX_NUMBER_OF_CHARS_IN_SNIPPET = "max_number_of_chars_in_snippet";
	public static final String ONLY_LOOK_FOR_ELEMENTS = "only_look_for_elements";
	public static final String EXCLUDE_ELEMENTS = "exclude_elements";
	public static final String OUTPUT_UNIQUE_ELEMENTS = "output_unique_elements";
	public static final String OUTPUT_UNIQUE_CONTEXTS = "output_unique_contexts";
	public static final String OUTPUT_DOCUMENT_OUTLINE = "output_document_outline";
	public static final String OUTPUT_DATE = "output_date";

	/**
	 * A class to represent each unique full path that may be encountered in
	 * the document. Stores the path as well as the number of its occurrences.
	 * 
	 */
	protected class PathElementWithNumber {
		// Set up variables to hold the items above as their own data entities
		private StringBuffer name;
		private int number;

		/**
		 * Basic initialization of the object
		 */
		public PathElementWithNumber(String n, int numb) {
			name = new StringBuffer(n);
			number = numb;
		}

		/**
		 * Returns the path
		 */
		public String getName() {
			return name.toString();
		}

		/**
		 * Returns the number of repetitions for the path
		 */
		public int getNumber() {
			return number;
		}

		/**
		 * Sets the number of repetitions for the path
		 */
		public void setNumber(int numb) {
			number = numb;
		}

		/**
		 * Necessary for the ArrayList.contains method call as it enables the
		 * Lists contains method to properly compare the PathElementWithNumber
		 * objects
		 */
		public boolean equals(Object o) {
			// Cast the object as a PathElementWithNumber object
			PathElementWithNumber other = (PathElementWithNumber) o;
			// Equality uses only the path text, so contains and indexOf find the stored entry for
			// a path whatever its count. Passing any other type makes the cast throw
			// ClassCastException.
			return other.getName().contentEquals(name);
		}
	}

	/**
	 * A class that represents an element that may have multiple content
	 * snips (one for each occurrence of the element in the document). It
	 * contains an ArrayList of the content snip-its.
	 * 
	 * 
	 */
	protected class ElementWithMultiContentSnippets extends Element {
		private ArrayList snippets;

		/**
		 * Basic initialization of the object.
		 */
		public ElementWithMultiContentSnippets(String myName) {
			super(myName);
			snippets = new ArrayList();
		}

		/**
		 * Basic initialization of the object.
		 */
		public ElementWithMultiContentSnippets(String myName, Attributes myAtts) {
			super(myName, myAtts, "");
			snippets = new ArrayList();
		}

		/**
		 * Basic initialization of the object.
		 */
		public ElementWithMultiContentSnippets(String myName, Attributes myAtts,
				ArrayList mySnippets) {
			super(myName, myAtts, "");
			// The given list is copied, so later changes to the caller's list do not reach this
			// element.
			snippets = new ArrayList(mySnippets);
		}

		/**
		 * Get the entire Arraylist of snip-its of the Element.
		 */
		public ArrayList getSnippets() {
			// Returns the stored list itself; endElement adds snippets through it.
			return snippets;
		}

		/**
		 * Set the entire ArrayList of snip-its for the Element.
		 */
		public void setSnippets(ArrayList mySnippets) {
			snippets = new ArrayList(mySnippets);
		}

		/**
		 * Necessary for the ArrayList.contains statement
		 */
		public boolean equals(Object o) {
			// Cast the object to a type of ElementWithMultiContentSnippets
			ElementWithMultiContentSnippets other = (ElementWithMultiContentSnippets) o;

			// Two entries are equal when their element names match. Attributes and snippets are
			// not compared, so one entry per name collects every occurrence.
			return other.getName().toString().contentEquals(name);
		}
	}

	// Set up a variety of general use variables
	private Stack pathElements = new Stack();
	// Second, we must also track the current Element name
	private StringBuffer currentElementName = new StringBuffer();
	// Create a variable to hold a string representation of the full path from
	// the root to the node
	private StringBuffer fullPath = new StringBuffer();
	// Finally, we want to hold all of the characters between a start and end
	// tag in a character array and then we can deal with the array as we see
	// fit
	private StringBuffer curContentSnippet = new StringBuffer();
	// Keep a count of the characters for each element so that we have an
	// accurate count of the entire document
	private int numbChars = 0;
	// Create a list to hold the unique attributes and unique elements
	private ArrayList uniqueAtts = new ArrayList();
	private ArrayList uniqueElements = new ArrayList();
	private ArrayList uniquePaths = new ArrayList();
	private ArrayList uniqueElementNames = new ArrayList();
	// Create a variable to hold the maximum number of snip-its that can be
	// stored of each element
	private int maxSnippets = -1;
	/**
	 * -1 means no limit for both values; startDocument replaces them with configured values.
	 */
	private int maxSnippetChars = -1;
	private Element curElement = null;
	// Boolean and element associated with creating the document outline portion
	// of the filter
	private boolean firstTag = true;
	/**
	 * Outline state. firstTag stays true until the first element. bufferSubTags is true while
	 * nested tags are copied into charsBuffer as text. foundEndForPrevTag is set when the element
	 * owning the open row ends. previousTag holds that element's full path, and charsBuffer holds
	 * the text for the open row's content cell.
	 */
	private boolean bufferSubTags = false;
	private boolean foundEndForPrevTag = false;
	private StringBuffer previousTag = new StringBuffer();
	private StringBuffer charsBuffer = new StringBuffer();
	// Create a couple of variables to hold the config property values
	private boolean outputContexts;
	private boolean outputUniqueElements;
	private boolean outputDocOutline;
	private boolean outputDate;
	// Set up lists for storing the elements to report on and the list of
	// elements to exclude
	private List excludeList;
	private List onlyRptList;
	// Create an empty attributes variable for use in the various SAX calls
	private AttributesImpl emptyAtts = new AttributesImpl();
	// Set up a new attributes variable for holding current attributes
	private AttributesImpl curAtts = new AttributesImpl();
	// Create a variable to temporarily store the elements text
	private String curText;
	// Create a character array to hold non-breaking spaces when they need added
	private char[] nbspChar = new char[1];
	private char[] ampChar = new char[1];
	// Create appropriate opening and closing brackets for the subtag output
	private char ltChar = '<';
	private char gtChar = '>';

	/**
	 * Register the configuration properties.
	 */
	public ContentAnalysisReportFilter() {
		super();

		// Call the local method to register the properties
		init();
	}

	/**
	 * Register the configuration properties.
	 */
	public ContentAnalysisReportFilter(XMLReader parent) {
		super(parent);

		// Call the local method to register the properties
		init();
	}

	/**
	 * Registers the configuration properties of the filter.
	 */
	private void init() {
		// Call the appropriate method for each property
		setRecognizedProperty(MAX_NUMBER_OF_CONTENT_SNIPPETS);
		setRecognizedProperty(MAX_NUMBER_OF_CHARS_IN_SNIPPET);
		setRecognizedProperty(ONLY_LOOK_FOR_ELEMENTS);
		setRecognizedProperty(EXCLUDE_ELEMENTS);
		setRecognizedProperty(OUTPUT_UNIQUE_ELEMENTS);
		setRecognizedProperty(OUTPUT_UNIQUE_CONTEXTS);
		setRecognizedProperty(OUTPUT_DOCUMENT_OUTLINE);
		setRecognizedProperty(OUTPUT_DATE);
	}

	/**
	 * When it starts processing read the configuration properties and output
	 * the report header
	 */
	public void startDocument() throws SAXException {

		// These one character arrays are used to output non-breaking spaces
		// and ampersands when they're appropriate
		nbspChar[0] = 160;
		// 160 is the Unicode non-breaking space and 38 is the ampersand. The non-breaking space
		// fills table cells that would otherwise be empty.
		ampChar[0] = 38;

		// Grab the maximum number of snip-its to include.
		String numbSnippets = getStringValue(MAX_NUMBER_OF_CONTENT_SNIPPETS);
		// An absent, "ALL" or empty value leaves maxSnippets at -1, meaning no limit on the number
		// of snippets. Any other value is read as an integer.
		if (!(numbSnippets == null || numbSnippets.compareTo("ALL") == 0 || numbSnippets
				.compareTo("") == 0)) {
			maxSnippets = getIntValue(MAX_NUMBER_OF_CONTENT_SNIPPETS);
		}
		// Get the maximum number of characters to include in a snippet.
		String numbSnippetChars = getStringValue(MAX_NUMBER_OF_CHARS_IN_SNIPPET);
		// Same rule for the snippet length: absent, "ALL" or empty leaves -1, and then snippets
		// are never cut.
		if (!(numbSnippetChars == null || numbSnippetChars.compareTo("ALL") == 0 || numbSnippetChars
				.compareTo("") == 0)) {
			maxSnippetChars = getIntValue(MAX_NUMBER_OF_CHARS_IN_SNIPPET);
		}
		// Get the values for each of the other configuration properties also
		outputContexts = getBooleanValue(OUTPUT_UNIQUE_CONTEXTS, true);
		outputUniqueElements = getBooleanValue(OUTPUT_UNIQUE_ELEMENTS, true);
		outputDocOutline = getBooleanValue(OUTPUT_DOCUMENT_OUTLINE, true);
		outputDate = getBooleanValue(OUTPUT_DATE, true);

		// If the configuration option to ignore all elements but the ones in the
		// list exists, get the list
		if (propertyExists(ONLY_LOOK_FOR_ELEMENTS)) {
			// A missing property gives an empty list, which the report rules read as no
			// restriction.
			onlyRptList = getListValue(ONLY_LOOK_FOR_ELEMENTS);
		} else {
			// The list is empty so set onlyRptList equal to a new empty list
			onlyRptList = new ArrayList();
		}

		// If the configuration option to exclude the list of elements exists,
		// get the list, otherwise set excludeList to an empty ArrayList
		if (propertyExists(EXCLUDE_ELEMENTS)) {
			excludeList = getListValue(EXCLUDE_ELEMENTS);
		} else {
			excludeList = new ArrayList();
		}

		// Call startDocument in the parent to initialize the new document
		super.startDocument();

		// Create the outter html element and output it with empty attributes
		super.startElement("", "html", "html", emptyAtts);

		// Also output the begining head element
		super.startElement("", "head", "head", emptyAtts);

		// curAtts is shared scratch space. Each addAttribute call appends, so the list is cleared
		// before every new set of attributes.
		curAtts.addAttribute("", "http-equiv", "http-equiv", "CDATA",
				"Content-Language");
		curAtts.addAttribute("", "content", "content", "CDATA", "en-us");
		super.startElement("", "meta", "meta", curAtts);
		super.endElement("", "meta", "meta");
		curAtts.clear();
		curAtts.addAttribute("", "http-equiv", "http-equiv", "CDATA",
				"Content-Type");
		curAtts.addAttribute("", "content", "content", "CDATA", "text/html");
		curAtts.addAttribute("", "charset", "charset", "CDATA", "UTF-8");
		super.startElement("", "meta", "meta", curAtts);
		super.endElement("", "meta", "meta");

		super.startElement("", "title", "title", emptyAtts);
		curText = "Content Analysis Report";
		super.characters(curText.toCharArray(), 0, curText.length());
		super.endElement("", "title", "title");

		// Close the head element now
		super.endElement("", "head", "head");

		// Output the begining body element
		super.startElement("", "body", "body", emptyAtts);

		// Output the report heading
		super.startElement("", "h1", "h1", emptyAtts);
		curText = "Content Analysis Report";
		super.characters(curText.toCharArray(), 0, curText.length());
		super.endElement("", "h1", "h1");

		// The outline table and its paragraph stay open after this header row. startElement adds
		// the rows and endDocument closes them.
		if (outputDocOutline) {
			// Output the document outline heading and the table header row
			super.startElement("", "h2", "h2", emptyAtts);
			curText = "Document Outline:";
			super.characters(curText.toCharArray(), 0, curText.length());
			super.endElement("", "h2", "h2");

			curAtts.clear();
			curAtts.addAttribute("", "align", "align", "CDATA", "center");
			super.startElement("", "p", "p", curAtts);

			curAtts.clear();
			curAtts.addAttribute("", "border", "border", "CDATA", "1");
			curAtts.addAttribute("", "cellpadding", "cellpadding", "CDATA", "0");
			curAtts.addAttribute("", "width", "width", "CDATA", "90%");
			super.startElement("", "table", "table", curAtts);

			curAtts.clear();
			curAtts.addAttribute("", "valign", "valign", "CDATA", "top");
			super.startElement("", "tr", "tr", curAtts);

			curAtts.clear();
			curAtts.addAttribute("", "width", "width", "CDATA", "30%");
			super.startElement("", "td", "td", curAtts);

			curAtts.clear();
			curAtts.addAttribute("", "size", "size", "CDATA", "4");
			super.startElement("", "font", "font", curAtts);
			curText = "Full Path Hierarchy";
			super.characters(curText.toCharArray(), 0, curText.length());
			super.endElement("", "font", "font");
			super.endElement("", "td", "td");

			curAtts.clear();
			curAtts.addAttribute("", "width", "width", "CDATA", "30%");
			super.startElement("", "td", "td", curAtts);

			curAtts.clear();
			curAtts.addAttribute("", "align", "align", "CDATA", "center");
			super.startElement("", "p", "p", curAtts);

			curAtts.clear();
			curAtts.addAttribute("", "size", "size", "CDATA", "4");
			super.startElement("", "font", "font", curAtts);
			curText = "Attributes";
			super.characters(curText.toCharArray(), 0, curText.length());
			super.endElement("", "font", "font");
			super.endElement("", "p", "p");

			// The Attributes header cell holds a nested two-column Name/Value table. It matches
			// the per-element attribute tables written in startElement.
			curAtts.clear();
			curAtts.addAttribute("", "border", "border", "CDATA", "0");
			curAtts.addAttribute("", "cellpadding", "cellpadding", "CDATA", "0");
			curAtts.addAttribute("", "width", "width", "CDATA", "100%");
			super.startElement("", "table", "table", curAtts);

			curAtts.clear();
			curAtts.addAttribute("", "valign", "valign", "CDATA", "top");
			super.startElement("", "tr", "tr", curAtts);

			curAtts.clear();
			curAtts.addAttribute("", "width", "width", "CDATA", "50%");
			super.startElement("", "td", "td", curAtts);
			super.startElement("", "b", "b", emptyAtts);
			curText = "Name";
			super.characters(curText.toCharArray(), 0, curText.length());
			super.endElement("", "b", "b");
			super.endElement("", "td", "td");

			curAtts.clear();
			curAtts.addAttribute("", "width", "width", "CDATA", "50%");
			super.startElement("", "td", "td", curAtts);
			super.startElement("", "b", "b", emptyAtts);
			curText = "Value";
			super.characters(curText.toCharArray(), 0, curText.length());
			super.endElement("", "b", "b");
			super.endElement("", "td", "td");

			super.endElement("", "tr", "tr");
			super.endElement("", "table", "table");
			super.endElement("", "td", "td");

			curAtts.clear();
			curAtts.addAttribute("", "width", "width", "CDATA", "40%");
			super.startElement("", "td", "td", curAtts);

			curAtts.clear();
			curAtts.addAttribute("", "size", "size", "CDATA", "4");
			super.startElement("", "font", "font", curAtts);
			curText = "Content Snippet";
			super.characters(curText.toCharArray(), 0, curText.length());
			super.endElement("", "font", "font");
			super.endElement("", "td", "td");

			super.endElement("", "tr", "tr");
		}
	}

	/**
	 * Track the element and record it for the report sections
	 */
	public void startElement(String namespaceURI, String localName,
			String qualifiedName, Attributes atts) throws SAXException {
		// Cleared and refilled on every start tag. This is the name used for paths and for both
		// unique element lists.
		currentElementName.delete(0, currentElementName.length());
		// Be sensitive to namespaces
		if ("".equals(namespaceURI)) {
			// With no namespace URI the qualified name is used; with one, only the local name.
			// Elements with the same local name in different namespaces therefore share one entry
			// and one path segment.
			currentElementName.append(qualifiedName);
		} else {
			currentElementName.append(localName);
		}
		// Instantiate an element to represent this element and push it onto
		// the path stack
		curElement = new Element(currentElementName.toString(), atts, "");
		// One entry per open element, pushed here and popped in endElement. The stack depth always
		// equals the current nesting depth, and characters finds the owning element on top.
		pathElements.push(curElement);

		// Set up a FOR loop which will allow us to go through each element in
		// path and add it into a StringBuffer
		fullPath.delete(0, fullPath.length());
		// Built from the bottom of the stack to the top, e.g. html, head, title gives
		// /html/head/title.
		for (int i = 0; i < pathElements.size(); i++) {
			// Create an Element object to keep track of the path elements
			Element curPathElement = (Element) pathElements.get(i);

			fullPath.append("/");
			fullPath.append(curPathElement.getName());
		}

		if (outputUniqueElements) {
			// Represent this element as an ElementWithMultiContentSnippets object
			ElementWithMultiContentSnippets curElementSnippets = new ElementWithMultiContentSnippets(
					currentElementName.toString(), atts);
			// Check to see if the current element is unique
			if (!uniqueElements.contains(curElementSnippets)) {
				uniqueElements.add(curElementSnippets);
			} else {
				// Grab the already existing element with matching name and do an
				// audit of its attribute list
				curElementSnippets = (ElementWithMultiContentSnippets) uniqueElements
						.get(uniqueElements.indexOf(curElementSnippets));

				// Grab the master list of Attributes for that particular element
				AttributesImpl elementAtts = curElementSnippets.getAtts();
				// Add each Attribute of the current element whose name isn't yet
				// contained in the master list
				for (int i = 0; i < atts.getLength(); i++) {
					// An attribute is added only when its qualified name is not yet listed, so a
					// later occurrence never replaces the first value seen for that name.
					if (elementAtts.getIndex(atts.getQName(i)) == -1) {
						elementAtts.addAttribute(atts.getURI(i),
								atts.getLocalName(i), atts.getQName(i),
								atts.getType(i), atts.getValue(i));
					}
				}
			}
		}

		// Check to see that the node isn't already contained in the global
		// element list
		if (!uniqueElementNames.contains(currentElementName.toString())) {
			// Kept apart from uniqueElements so the unique element count in the statistics stays
			// right when the unique elements section is turned off.
			uniqueElementNames.add(currentElementName.toString());
		}

		if (outputContexts) {
			// Create a new PathElementWithNumber object to represent this element
			// with it's occurrence count as well
			PathElementWithNumber curPath = new PathElementWithNumber(fullPath
					.toString(), 1);
			// Check to see if the path already exists in the list
			if (!uniquePaths.contains(curPath)) {
				// A new path starts with a count of 1. A repeat finds the stored entry through
				// equals and adds one to it, e.g. three <li> under /html/body/ul give
				// /html/body/ul/li with 3.
				uniquePaths.add(curPath);
			} else {
				// Grab the version of the path that already exists in the list
				curPath = (PathElementWithNumber) uniquePaths.get(uniquePaths
						.indexOf(curPath));
				// Now set the numbers value to be one greater than the current value
				curPath.setNumber(curPath.getNumber() + 1);
			}
		}

		if (outputDocOutline) {
			// Check to see if this is the first tag to come through the pipe
			if (firstTag) {
				// If it is, then change the values of the flags to reflect this
				firstTag = false;
				// The first element has no open row before it, so nothing is closed and a row is
				// started for it.
				bufferSubTags = false;
			}
			// If the subtag has empty characters, then output the previous element
			else if (charsBuffer.length() == 0) {
				// Outline rows are left open after startElement, with their content cell still to
				// come. This branch closes the previous row when no text was buffered for it, and
				// a non-breaking space keeps that cell from being empty. Only newlines and tabs
				// are removed from the buffer, so indentation made of spaces leaves one space
				// behind and this branch is then not taken.
				curAtts.clear();
				curAtts.addAttribute("", "width", "width", "CDATA", "40%");
				super.startElement("", "td", "td", curAtts);
				super.characters(nbspChar, 0, 1);
				super.endElement("", "td", "td");
				super.endElement("", "tr", "tr");
				bufferSubTags = false;
				foundEndForPrevTag = false;
			}
			// This handles the situation where the previous SAX item is an
			// element and the current SAX item is an element
			else if (foundEndForPrevTag) {
				// Output the buffered chars
				curAtts.clear();
				// Reached when the element that owns the open row has already ended and text was
				// buffered for it. The buffered text becomes its content cell, the row is closed,
				// and the buffer and flags are reset before the new row starts.
				curAtts.addAttribute("", "width", "width", "CDATA", "40%");
				super.startElement("", "td", "td", curAtts);
				super.characters(charsBuffer.toString().toCharArray(), 0,
						charsBuffer.length());
				super.endElement("", "td", "td");

				// close the table row
				super.endElement("", "tr", "tr");

				// Reset the buffer of chars and change the state of all of the flags
				charsBuffer.delete(0, charsBuffer.length());
				bufferSubTags = false;
				foundEndForPrevTag = false;
			} else {
				// If it's a char or subtag, then just append the tags in angle
				// brackets to the string buffer
				bufferSubTags = true;
				// Otherwise the new element sits inside the element whose row is open, and text
				// has already been buffered for that row. No row is started; the tag is copied
				// into the buffer as text, e.g. "Hello " followed by <b> gives "Hello <b>".
				charsBuffer.append(ltChar);
				charsBuffer.append(localName);
				charsBuffer.append(gtChar);
			}

			// Check to see if the tag was a valid tag (i.e. doesn't contain
			// characters) based upon the status of the bufferSubTags flag
			if (!bufferSubTags) {
				// Set the previousTag variable to the fullpath
				previousTag.delete(0, previousTag.length());
				// previousTag records which path owns the open row, so endElement can tell when
				// that element closes. The path and attribute cells are written now. The content
				// cell is written later, by the next row start or by endDocument.
				previousTag.append(fullPath);

				curAtts.clear();
				curAtts.addAttribute("", "valign", "valign", "CDATA", "top");
				super.startElement("", "tr", "tr", curAtts);

				curAtts.clear();
				curAtts.addAttribute("", "width", "width", "CDATA", "30%");
				super.startElement("", "td", "td", curAtts);
				super.characters(fullPath.toString().toCharArray(), 0, fullPath
						.length());
				super.endElement("", "td", "td");

				curAtts.clear();
				curAtts.addAttribute("", "width", "width", "CDATA", "30%");
				super.startElement("", "td", "td", curAtts);

				// Each attribute of this occurrence gets its own row in a nested table. With no
				// attributes, a non-breaking space keeps the cell from being empty.
				if (atts.getLength() > 0) {
					curAtts.clear();
					curAtts.addAttribute("", "cellpadding", "cellpadding", "CDATA",
							"0");
					curAtts.addAttribute("", "width", "width", "CDATA", "100%");
					curAtts.addAttribute("", "cellspacing", "cellspacing", "CDATA",
							"0");
					super.startElement("", "table", "table", curAtts);

					for (int i = 0; i < atts.getLength(); i++) {
						curAtts.clear();
						curAtts.addAttribute("", "valign", "valign", "CDATA", "top");
						super.startElement("", "tr", "tr", curAtts);

						curAtts.clear();
						curAtts.addAttribute("", "width", "width", "CDATA", "50%");
						super.startElement("", "td", "td", curAtts);
						super.characters(atts.getQName(i).toCharArray(), 0, atts
								.getQName(i).length());
						super.endElement("", "td", "td");

						curAtts.clear();
						curAtts.addAttribute("", "width", "width", "CDATA", "50%");
						super.startElement("", "td", "td", curAtts);
						super.characters(atts.getValue(i).toCharArray(), 0, atts
								.getValue(i).length());
						super.endElement("", "td", "td");
						super.endElement("", "tr", "tr");
					}
					super.endElement("", "table", "table");
				} else {
					super.characters(nbspChar, 0, 1);
				}
				super.endElement("", "td", "td");
			}
		}

		// Loop through the Attributes and see if they have been encountered yet
		for (int i = 0; i < atts.getLength(); i++) {
			// Counted by qualified name over the whole document, so an id attribute on both div
			// and span counts once.
			if (!uniqueAtts.contains(atts.getQName(i))) {
				uniqueAtts.add(atts.getQName(i));
			}
		}
	}

	/**
	 * Count the characters and buffer them as content of the current element
	 * and of the document outline.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Add on the characters to the count variable
		numbChars += length;

		if (outputUniqueElements) {
			// Grab the current element out of the stack
			curElement = (Element) pathElements.pop();
			// Append the current set of characters to a string buffer
			curContentSnippet.delete(0, curContentSnippet.length());
			// The element was taken off the top of the stack above and is pushed back below, so
			// the depth is unchanged. The top is always the innermost open element, so text goes
			// to that element only and a parent's content never holds its children's text.
			curContentSnippet.append(ch, start, length);
			// Append the current set of characters to the content of the current
			// element
			curElement.appendContent(curContentSnippet.toString());

			// If a maximum number of characters of content exists and the number
			// of characters in the content is greater than the max, then
			// truncate the characters and append "..."
			if (maxSnippetChars != -1
					&& curElement.getContent().length() > maxSnippetChars) {
				// Set up a temporary buffer that will hold the new clipped content
				StringBuffer tempBuffer = new StringBuffer(curElement.getContent());
				// Cuts the stored content back to maxSnippetChars and marks the cut. With a limit
				// of 10, "Hello wonderful world" becomes "Hello wond...". More text for the same
				// element goes past the limit again and is cut back to the same result.
				curElement.resetContent();
				tempBuffer.delete(maxSnippetChars, tempBuffer.length());
				curElement.appendContent(tempBuffer.toString());
				curElement.appendContent("...");
			}
			// Append the current version of the element back onto the stack
			pathElements.push(curElement);
		}
		// The outline buffer receives the same characters even when unique elements are off, so
		// the two sections are independent.
		if (outputDocOutline) {
			// First, append the current characters onto the charsBuffer
			charsBuffer.append(ch, start, length);

			// Remove white-space
			removeWhiteSpace(charsBuffer);

			// If the charsBuffer is greater than the maximum number of
			// characters then truncate it and append "..."
			if (maxSnippetChars != -1 && charsBuffer.length() > maxSnippetChars) {
				// Same cut as for element content, applied after whitespace removal. With a limit
				// of 5, "Hello world" becomes "Hello...". Tags copied into the buffer, such as
				// "<b>", count toward the limit.
				charsBuffer.delete(maxSnippetChars, charsBuffer.length());
				charsBuffer.append("...");
			}
		}
	}

	/**
	 * When the end of an element is encountered update the document outline
	 * state and store the element's content as a snip-it of its unique element.
	 */
	public void endElement(String namespaceURI, String localName,
			String qualifiedName) throws SAXException {
		if (outputDocOutline) {
			// Recreate the full path from the elements still on the stack
			fullPath.delete(0, fullPath.length());
			// Rebuilt before the element is popped below, so the path still ends with the closing
			// element, e.g. /html/body/p for </p>.
			for (int i = 0; i < pathElements.size(); i++) {
				// Create an Element object to keep track of the path elements
				Element curPathElement = (Element) pathElements.get(i);

				fullPath.append("/");
				fullPath.append(curPathElement.getName());
			}

			// Check to see if the tag that is closing the current table cell is
			// equivalent to the previous tag which generated a stored table-cell
			// object
			if (fullPath.toString().contentEquals(previousTag)) {
				// A match means the element owning the open row is closing. Its buffered text is
				// written only when the next row starts or the document ends.
				foundEndForPrevTag = true;
				bufferSubTags = false;
			}
			// Buffer all of the subtags from this one to the last one
			else if (bufferSubTags) {
				// An element nested in buffered content is closing, so its end tag is kept as
				// text, e.g. "Hello <b>world" becomes "Hello <b>world</b>".
				charsBuffer.append(ltChar);
				charsBuffer.append("/");
				charsBuffer.append(localName);
				charsBuffer.append(gtChar);
			}
		}
		// Pop the current element off of the stack
		Element curElement = (Element) pathElements.pop();

		// Under the same flag, startElement added an entry for every element name, so the lookup
		// below finds an existing entry. Matching is by name alone, which is why a temporary
		// object without attributes or snippets is enough.
		if (outputUniqueElements) {
			// Create a temporary ElementWithMultiContentSnippets object to
			// represent this element, named the same way as in startElement
			ElementWithMultiContentSnippets tempElementSnippets = new ElementWithMultiContentSnippets(
					curElement.getName());

			// Get the actual unique element stored for the current ending element
			ElementWithMultiContentSnippets curElementSnippets = (ElementWithMultiContentSnippets) uniqueElements
					.get(uniqueElements.indexOf(tempElementSnippets));

			// Grab the ArrayList that is associated with this the element that is
			// ending
			ArrayList snippetArray = curElementSnippets.getSnippets();

			// -1 means no limit. Otherwise only the first maxSnippets occurrences of each element
			// name keep a snippet; with 3, the fourth and later <p> elements add nothing.
			if (maxSnippets == -1 || snippetArray.size() < maxSnippets) {
				// Finally, add the String version of this element to the element's
				// array of found snip-its
				snippetArray.add(new StringBuffer(curElement.getContent()));
			}
		}
	}

	/**
	 * Output a report of information about the found elements
	 */
	public void endDocument() throws SAXException {
		// No later element closed the content cell of the last outline row, so it is written here.
		// It gets the buffered text, or a non-breaking space when the buffer is empty. Then the
		// outline table and paragraph opened in startDocument are closed.
		if (outputDocOutline) {
		    if (charsBuffer.length() == 0) {
		    	curAtts.clear();
				curAtts.addAttribute("", "width", "width", "CDATA", "40%");
				super.startElement("", "td", "td", curAtts);
				super.characters(nbspChar, 0, 1);
				super.endElement("", "td", "td");
				super.endElement("", "tr", "tr");
				bufferSubTags = false;
			} else {
				curAtts.clear();
				curAtts.addAttribute("", "width", "width", "CDATA", "40%");
				super.startElement("", "td", "td", curAtts);
				super.characters(charsBuffer.toString().toCharArray(), 0,
						charsBuffer.length());
				super.endElement("", "td", "td");
				super.endElement("", "tr", "tr");
			}
			// Close the table and close the paragraph tags in an XHTML file
			super.endElement("", "table", "table");
			super.endElement("", "p", "p");
		}
		if (outputUniqueElements) {
			// Output the unique elements heading and the table header row
			super.startElement("", "h2", "h2", emptyAtts);
			curText = "Unique Elements:";
			super.characters(curText.toCharArray(), 0, curText.length());
			super.endElement("", "h2", "h2");
			curAtts.clear();
			curAtts.addAttribute("", "align", "align", "CDATA", "center");
			super.startElement("", "p", "p", curAtts);
			curAtts.clear();
			curAtts.addAttribute("", "border", "border", "CDATA", "1");
			curAtts.addAttribute("", "cellpadding", "cellpadding", "CDATA", "0");
			curAtts.addAttribute("", "width", "width", "CDATA", "90%");
			super.startElement("", "table", "table", curAtts);
			curAtts.clear();
			curAtts.addAttribute("", "valign", "valign", "CDATA", "top");
			super.startElement("", "tr", "tr", curAtts);
			curAtts.clear();
			curAtts.addAttribute("", "width", "width", "CDATA", "15%");
			super.startElement("", "td", "td", curAtts);
			curAtts.clear();
			curAtts.addAttribute("", "size", "size", "CDATA", "4");
			super.startElement("", "font", "font", curAtts);
			curText = "Element Name";
			super.characters(curText.toCharArray(), 0, curText.length());
			super.endElement("", "font", "font");
			super.endElement("", "td", "td");
			curAtts.clear();
			curAtts.addAttribute("", "width", "width", "CDATA", "15%");
			super.startElement("", "td", "td", curAtts);
			curAtts.clear();
			curAtts.addAttribute("", "size", "size", "CDATA", "4");
			super.startElement("", "font", "font", curAtts);
			curText = "Attributes";
			super.characters(curText.toCharArray(), 0, curText.length());
			super.endElement("", "font", "font");
			super.endElement("", "td", "td");
			curAtts.clear();
			curAtts.addAttribute("", "width", "width", "CDATA", "70%");
			super.startElement("", "td", "td", curAtts);
			curAtts.clear();
			curAtts.addAttribute("", "size", "size", "CDATA", "4");
			super.startElement("", "font", "font", curAtts);
			curText = "Content Snippet";
			super.characters(curText.toCharArray(), 0, curText.length());
			super.endElement("", "font", "font");
			super.endElement("", "td", "td");
			super.endElement("", "tr", "tr");
			// Set up an iterator to find out the information about all of the unique
			// elements
			Iterator iter = uniqueElements.iterator();
			// Output each element in the uniqueElements list with its attributes
			// and content snip-its
			while (iter.hasNext()) {
				// Rows follow the order in which element names were first met in the document.
				ElementWithMultiContentSnippets curElementSnippets = (ElementWithMultiContentSnippets) iter
						.next();
				// This if statement has several tests for whether no list or a particular
				// list of elements has been included.
				if ((onlyRptList.size() <= 0 && excludeList.size() <= 0)
						|| (onlyRptList.size() > 0 && onlyRptList
								.contains(curElementSnippets.getName()))
						|| (onlyRptList.size() <= 0 && !excludeList
								.contains(curElementSnippets.getName()))) {
					// The only list wins over the exclude list. When it is non-empty, only listed
					// names are reported and the exclude list is ignored; with both lists empty,
					// everything is reported. With only "p" and exclude "p", p is still reported.
					curAtts.clear();
					curAtts.addAttribute("", "valign", "valign", "CDATA", "top");
					super.startElement("", "tr", "tr", curAtts);
					curAtts.clear();
					curAtts.addAttribute("", "width", "width", "CDATA", "15%");
					super.startElement("", "td", "td", curAtts);
					super.characters(curElementSnippets.getName().toCharArray(), 0,
							curElementSnippets.getName().length());
					super.endElement("", "td", "td");
					curAtts.clear();
					curAtts.addAttribute("", "width", "width", "CDATA", "15%");
					super.startElement("", "td", "td", curAtts);
					// Grab the attributes that have been stored for that particular
					// element
					AttributesImpl elementAtts = curElementSnippets.getAtts();
					// Attribute names are sorted before output, so the list does not depend on the
					// order in which they were first seen.
					if (elementAtts.getLength() > 0) {
						super.startElement("", "ul", "ul", emptyAtts);
						// Set up an ArrayList for holding the attribute Names so that they
						// can be output in a sorted order
						ArrayList attNames = new ArrayList();
						// Add all of the attributes to the above list for sorting
						// and output
						for (int k = 0; k < elementAtts.getLength(); k++) {
							// Add each of the attributes names to the list and then sort
							// them in alphabatical order
							attNames.add(elementAtts.getQName(k));
						}
						Collections.sort(attNames);
						// Set up an iterator for the sorted version of the attNames
						Iterator iterAtts = attNames.iterator();
						while (iterAtts.hasNext()) {
							super.startElement("", "li", "li", emptyAtts);
							curText = iterAtts.next().toString();
							super.characters(curText.toCharArray(), 0, curText
									.length());
							super.endElement("", "li", "li");
						}
						super.endElement("", "ul", "ul");
					} else {
						super.characters(nbspChar, 0, 1);
					}
					super.endElement("", "td", "td");
					curAtts.clear();
					curAtts.addAttribute("", "width", "width", "CDATA", "70%");
					super.startElement("", "td", "td", curAtts);
					// Grab the ArrayList that contains the snippets of the elements
					ArrayList elementSnippets = curElementSnippets.getSnippets();
					// An element with no stored snippets, as when maxSnippets is 0, gets a
					// non-breaking space in place of an empty list.
					if (elementSnippets.size() > 0) {
						super.startElement("", "ul", "ul", emptyAtts);
						// Set up an integer and iterate through the elements snip-its
						for (int k = 0; k < elementSnippets.size(); k++) {
							// Grab the snippet and remove the white-space
							StringBuffer snip = (StringBuffer) elementSnippets.get(k);
							// Whitespace is removed from the stored snippet in place, at output
							// time only. For example, "a\n\tb  c" becomes "ab c".
							removeWhiteSpace(snip);

							super.startElement("", "li", "li", emptyAtts);
							super.characters(snip.toString().toCharArray(), 0, snip
									.toString().length());
							super.endElement("", "li", "li");
						}
						super.endElement("", "ul", "ul");
					} else {
						super.characters(nbspChar, 0, 1);
					}
					super.endElement("", "td", "td");
					super.endElement("", "tr", "tr");
				}
			}
			// Close the table and close the paragraph tags in an XHTML file
			super.endElement("", "table", "table");
			super.endElement("", "p", "p");
		}
		if (outputContexts) {
			// Output the unique contexts heading and the table header row
			super.startElement("", "h2", "h2", emptyAtts);
			curText = "Unique Contexts:";
			super.characters(curText.toCharArray(), 0, curText.length());
			super.endElement("", "h2", "h2");
			curAtts.clear();
			curAtts.addAttribute("", "align", "align", "CDATA", "center");
			super.startElement("", "p", "p", curAtts);
			curAtts.clear();
			curAtts.addAttribute("", "border", "border", "CDATA", "1");
			curAtts.addAttribute("", "cellpadding", "cellpadding", "CDATA", "0");
			curAtts.addAttribute("", "width", "width", "CDATA", "90%");
			super.startElement("", "table", "table", curAtts);
			curAtts.clear();
			curAtts.addAttribute("", "valign", "valign", "CDATA", "top");
			super.startElement("", "tr", "tr", curAtts);
			curAtts.clear();
			curAtts.addAttribute("", "width", "width", "CDATA", "90%");
			super.startElement("", "td", "td", curAtts);
			curAtts.clear();
			curAtts.addAttribute("", "size", "size", "CDATA", "4");
			super.startElement("", "font", "font", curAtts);
			curText = "Full Path Hierarchy";
			super.characters(curText.toCharArray(), 0, curText.length());
			super.endElement("", "font", "font");
			super.endElement("", "td", "td");
			curAtts.clear();
			curAtts.addAttribute("", "width", "width", "CDATA", "10%");
			super.startElement("", "td", "td", curAtts);
			curAtts.clear();
			curAtts.addAttribute("", "size", "size", "CDATA", "4");
			super.startElement("", "font", "font", curAtts);
			curText = "Number of Occurrences";
			super.characters(curText.toCharArray(), 0, curText.length());
			super.endElement("", "font", "font");
			super.endElement("", "td", "td");
			super.endElement("", "tr", "tr");
			// Create a StringBuffer to store the path minus the full path
			StringBuffer nameMinusPath = new StringBuffer();
			// Set up an iterator to find out the information about all of the unique
			// paths
			Iterator iter = uniquePaths.iterator();
			// Output each path in the uniquePathsList as well as the total number of
			// times the specific path occurs in the document
			while (iter.hasNext()) {
				// nameMinusPath is reused for every path and emptied at the end of each pass,
				// whether or not a row was written.
				PathElementWithNumber curPath = (PathElementWithNumber) iter.next();
				// Append the name for the current path and then get rid of the full
				// path aspect
				nameMinusPath.append(curPath.getName());
				// Every stored path starts with "/", so the last slash is always found and what
				// remains is the element name, e.g. /html/head/title gives title. That name is
				// matched against the same lists as element names.
				int index = nameMinusPath.lastIndexOf("/");
				nameMinusPath.delete(0, index + 1);
				// This if statement has several tests for whether no list or a particular
				// list of elements has been included.
				if ((onlyRptList.size() <= 0 && excludeList.size() <= 0)
						|| (onlyRptList.size() > 0 && onlyRptList.contains(nameMinusPath
								.toString()))
						|| (onlyRptList.size() <= 0 && !excludeList
								.contains(nameMinusPath.toString()))) {
					// Same inclusion rule as in the unique elements section, applied to the last
					// segment of the path.
					curAtts.clear();
					curAtts.addAttribute("", "valign", "valign", "CDATA", "top");
					super.startElement("", "tr", "tr", curAtts);
					curAtts.clear();
					curAtts.addAttribute("", "width", "width", "CDATA", "90%");
					super.startElement("", "td", "td", curAtts);
					super.characters(curPath.getName().toCharArray(), 0, curPath
							.getName().length());
					super.endElement("", "td", "td");
					curAtts.clear();
					curAtts.addAttribute("", "width", "width", "CDATA", "10%");
					super.startElement("", "td", "td", curAtts);
					Integer myNumb = new Integer(curPath.getNumber());
					super.characters(myNumb.toString().toCharArray(), 0, myNumb
							.toString().length());
					super.endElement("", "td", "td");
					super.endElement("", "tr", "tr");
				}
				// Now clear the current data out of the path holder
				nameMinusPath.delete(0, nameMinusPath.length());
			}
			// Close the table and close the paragraph tags in an XHTML file
			super.endElement("", "table", "table");
			super.endElement("", "p", "p");
		}
		// Create a Calendar object so that we can print out the date that the new
		// document was created at
		Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		// Formatted in the default time zone with a 24-hour clock.
		String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		sdf.setTimeZone(TimeZone.getDefault());
		String inputFile = "";
		// Without a context, the input file cell is written empty.
		if (context != null) {
			inputFile = context.getInputFilepath();
		}
		curAtts.clear();
		curAtts.addAttribute("", "border", "border", "CDATA", "0");
		curAtts.addAttribute("", "cellpadding", "cellpadding", "CDATA", "0");
		curAtts.addAttribute("", "width", "width", "CDATA", "100%");
		super.startElement("", "table", "table", curAtts);
		// Set up the input file path line
		curAtts.clear();
		curAtts.addAttribute("", "valign", "valign", "CDATA", "top");
		super.startElement("", "tr", "tr", curAtts);
		curAtts.clear();
		curAtts.addAttribute("", "width", "width", "CDATA", "25%");
		super.startElement("", "td", "td", curAtts);
		super.startElement("", "b", "b", emptyAtts);
		curAtts.clear();
		curAtts.addAttribute("", "size", "size", "CDATA", "4");
		super.startElement("", "font", "font", curAtts);
		curText = "Input File:";
		super.characters(curText.toCharArray(), 0, curText.length());
		super.endElement("", "font", "font");
		super.endElement("", "b", "b");
		super.endElement("", "td", "td");
		curAtts.clear();
		curAtts.addAttribute("", "width", "width", "CDATA", "75%");
		super.startElement("", "td", "td", curAtts);
		// Add the context's InputFilepath to the line
		super.characters(inputFile.toCharArray(), 0, inputFile.length());
		super.endElement("", "td", "td");
		super.endElement("", "tr", "tr");
		// Set up the date and time line
		curAtts.clear();
		curAtts.addAttribute("", "valign", "valign", "CDATA", "top");
		super.startElement("", "tr", "tr", curAtts);
		curAtts.clear();
		curAtts.addAttribute("", "width", "width", "CDATA", "25%");
		super.startElement("", "td", "td", curAtts);
		super.startElement("", "b", "b", emptyAtts);
		curAtts.clear();
		curAtts.addAttribute("", "size", "size", "CDATA", "4");
		super.startElement("", "font", "font", curAtts);
		curText = "Date ";
		super.characters(curText.toCharArray(), 0, curText.length());
		// The ampersand is sent as its own character event between "Date " and " Time:".
		super.characters(ampChar, 0, 1);
		curText = " Time:";
		super.characters(curText.toCharArray(), 0, curText.length());
		super.endElement("", "font", "font");
		super.endElement("", "b", "b");
		super.endElement("", "td", "td");
		curAtts.clear();
		curAtts.addAttribute("", "width", "width", "CDATA", "75%");
		super.startElement("", "td", "td", curAtts);
		// The Date & Time row is always written; when output_date is off, only its value is left
		// out.
		if (outputDate) {
			super.characters(sdf.format(cal.getTime()).toCharArray(), 0, sdf
					.format(cal.getTime()).length());
		}
		super.endElement("", "td", "td");
		super.endElement("", "tr", "tr");
		// Add on a listing for the elements configuration property
		if (propertyExists(OUTPUT_UNIQUE_ELEMENTS)
				&& getStringValue(OUTPUT_UNIQUE_ELEMENTS).length() > 0) {
			// Each of these rows repeats a property only when it is set to a non-empty value, and
			// writes that value as given.
			curAtts.clear();
			curAtts.addAttribute("", "valign", "valign", "CDATA", "top");
			super.startElement("", "tr", "tr", curAtts);
			curAtts.clear();
			curAtts.addAttribute("", "width", "width", "CDATA", "25%");
			super.startElement("", "td", "td", curAtts);
			super.startElement("", "b", "b", emptyAtts);
			curAtts.clear();
			curAtts.addAttribute("", "size", "size", "CDATA", "4");
			super.startElement("", "font", "font", curAtts);
			curText = "Output Unique Elements:";
			super.characters(curText.toCharArray(), 0, curText.length());
			super.endElement("", "font", "font");
			super.endElement("", "b", "b");
			super.endElement("", "td", "td");
			curAtts.clear();
			curAtts.addAttribute("", "width", "width", "CDATA", "75%");
			super.startElement("", "td", "td", curAtts);
			super.characters(getStringValue(OUTPUT_UNIQUE_ELEMENTS).toCharArray(),
					0, getStringValue(OUTPUT_UNIQUE_ELEMENTS).length());
			super.endElement("", "td", "td");
			super.endElement("", "tr", "tr");
		}
		// End Output_unique_elements portion
		// Start Output_unique_context portion
		if (propertyExists(OUTPUT_UNIQUE_CONTEXTS)
				&& getStringValue(OUTPUT_UNIQUE_CONTEXTS).length() > 0) {
			curAtts.clear();
			curAtts.addAttribute("", "valign", "valign", "CDATA", "top");
			super.startElement("", "tr", "tr", curAtts);
			curAtts.clear();
			curAtts.addAttribute("", "width", "width", "CDATA", "25%");
			super.startElement("", "td", "td", curAtts);
			super.startElement("", "b", "b", emptyAtts);
			curAtts.clear();
			curAtts.addAttribute("", "size", "size", "CDATA", "4");
			super.startElement("", "font", "font", curAtts);
			curText = "Output Context:";
			super.characters(curText.toCharArray(), 0, curText.length());
			super.endElement("", "font", "font");
			super.endElement("", "b", "b");
			super.endElement("", "td", "td");
			curAtts.clear();
			curAtts.addAttribute("", "width", "width", "CDATA", "75%");
			super.startElement("", "td", "td", curAtts);
			super.characters(getStringValue(OUTPUT_UNIQUE_CONTEXTS).toCharArray(),
					0, getStringValue(OUTPUT_UNIQUE_CONTEXTS).length());
			super.endElement("", "td", "td");
			super.endElement("", "tr", "tr");
		}
		// End Output_unique_context portion
		// Start Output_document_outline portion
		if (propertyExists(OUTPUT_DOCUMENT_OUTLINE)
				&& getStringValue(OUTPUT_DOCUMENT_OUTLINE).length() > 0) {
			curAtts.clear();
			curAtts.addAttribute("", "valign", "valign", "CDATA", "top");
			super.startElement("", "tr", "tr", curAtts);
			curAtts.clear();
			curAtts.addAttribute("", "width", "width", "CDATA", "25%");
			super.startElement("", "td", "td", curAtts);
			super.startElement("", "b", "b", emptyAtts);
			curAtts.clear();
			curAtts.addAttribute("", "size", "size", "CDATA", "4");
			super.startElement("", "font", "font", curAtts);
			curText = "Output Document Outline:";
			super.characters(curText.toCharArray(), 0, curText.length());
			super.endElement("", "font", "font");
			super.endElement("", "b", "b");
			super.endElement("", "td", "td");
			curAtts.clear();
			curAtts.addAttribute("", "width", "width", "CDATA", "75%");
			super.startElement("", "td", "td", curAtts);
			super.characters(getStringValue(OUTPUT_DOCUMENT_OUTLINE).toCharArray(),
					0, getStringValue(OUTPUT_DOCUMENT_OUTLINE).length());
			super.endElement("", "td", "td");
			super.endElement("", "tr", "tr");
		}
		// End Output_document_outline portion
		// Output either the Only Report Elements portion
		if (propertyExists(ONLY_LOOK_FOR_ELEMENTS) && onlyRptList.size() > 0) {
			// Follows the inclusion rule: when the only list is in effect, the exclude list had no
			// effect and is not shown.
			curAtts.clear();
			curAtts.addAttribute("", "valign", "valign", "CDATA", "top");
			super.startElement("", "tr", "tr", curAtts);
			curAtts.clear();
			curAtts.addAttribute("", "width", "width", "CDATA", "25%");
			super.startElement("", "td", "td", curAtts);
			super.startElement("", "b", "b", emptyAtts);
			curAtts.clear();
			curAtts.addAttribute("", "size", "size", "CDATA", "4");
			super.startElement("", "font", "font", curAtts);
			curText = "Only Reported Elements:";
			super.characters(curText.toCharArray(), 0, curText.length());
			super.endElement("", "font", "font");
			super.endElement("", "b", "b");
			super.endElement("", "td", "td");
			curAtts.clear();
			curAtts.addAttribute("", "width", "width", "CDATA", "75%");
			super.startElement("", "td", "td", curAtts);
			super.characters(getStringValue(ONLY_LOOK_FOR_ELEMENTS).toCharArray(),
					0, getStringValue(ONLY_LOOK_FOR_ELEMENTS).length());
			super.endElement("", "td", "td");
			super.endElement("", "tr", "tr");
		}
		// OR the Exclude Elements portion of the report
		else if (propertyExists(EXCLUDE_ELEMENTS) && excludeList.size() > 0) {
			curAtts.clear();
			curAtts.addAttribute("", "valign", "valign", "CDATA", "top");
			super.startElement("", "tr", "tr", curAtts);
			curAtts.clear();
			curAtts.addAttribute("", "width", "width", "CDATA", "25%");
			super.startElement("", "td", "td", curAtts);
			super.startElement("", "b", "b", emptyAtts);
			curAtts.clear();
			curAtts.addAttribute("", "size", "size", "CDATA", "4");
			super.startElement("", "font", "font", curAtts);
			curText = "Excluded Elements:";
			super.characters(curText.toCharArray(), 0, curText.length());
			super.endElement("", "font", "font");
			super.endElement("", "b", "b");
			super.endElement("", "td", "td");
			curAtts.clear();
			curAtts.addAttribute("", "width", "width", "CDATA", "75%");
			super.startElement("", "td", "td", curAtts);
			super.characters(getStringValue(EXCLUDE_ELEMENTS).toCharArray(), 0,
					getStringValue(EXCLUDE_ELEMENTS).length());
			super.endElement("", "td", "td");
			super.endElement("", "tr", "tr");
		}
		//Finish Exclude elements portion
		// Now, let the user know the size of the file and the number of attributes
		curAtts.clear();
		curAtts.addAttribute("", "valign", "valign", "CDATA", "top");
		super.startElement("", "tr", "tr", curAtts);
		curAtts.clear();
		curAtts.addAttribute("", "width", "width", "CDATA", "25%");
		super.startElement("", "td", "td", curAtts);
		super.startElement("", "u", "u", emptyAtts);
		super.startElement("", "b", "b", emptyAtts);
		curAtts.clear();
		curAtts.addAttribute("", "size", "size", "CDATA", "4");
		super.startElement("", "font", "font", curAtts);
		curText = "Size of File:";
		super.characters(curText.toCharArray(), 0, curText.length());
		super.endElement("", "font", "font");
		super.endElement("", "b", "b");
		super.endElement("", "u", "u");
		super.endElement("", "td", "td");
		curAtts.clear();
		curAtts.addAttribute("", "width", "width", "CDATA", "75%");
		super.startElement("", "td", "td", curAtts);
		super.characters(nbspChar, 0, 1);
		super.endElement("", "td", "td");
		super.endElement("", "tr", "tr");
		// Display the number of characters
		curAtts.clear();
		curAtts.addAttribute("", "valign", "valign", "CDATA", "top");
		super.startElement("", "tr", "tr", curAtts);
		curAtts.clear();
		curAtts.addAttribute("", "width", "width", "CDATA", "25%");
		super.startElement("", "td", "td", curAtts);
		curText = "Number of Characters:";
		super.characters(curText.toCharArray(), 0, curText.length());
		super.endElement("", "td", "td");
		curAtts.clear();
		curAtts.addAttribute("", "width", "width", "CDATA", "75%");
		super.startElement("", "td", "td", curAtts);
		// Counts every character delivered, including whitespace, before any removal or cut and
		// whichever sections are on. It is a count of characters, not of bytes.
		Integer myNumbChars = new Integer(numbChars);
		super.characters(myNumbChars.toString().toCharArray(), 0, myNumbChars
				.toString().length());
		super.endElement("", "td", "td");
		super.endElement("", "tr", "tr");
		// Display the number of Unique Elements
		curAtts.clear();
		curAtts.addAttribute("", "valign", "valign", "CDATA", "top");
		super.startElement("", "tr", "tr", curAtts);
		curAtts.clear();
		curAtts.addAttribute("", "width", "width", "CDATA", "25%");
		super.startElement("", "td", "td", curAtts);
		curText = "Number of Unique Elements:";
		super.characters(curText.toCharArray(), 0, curText.length());
		super.endElement("", "td", "td");
		curAtts.clear();
		curAtts.addAttribute("", "width", "width", "CDATA", "75%");
		super.startElement("", "td", "td", curAtts);
		Integer uniqueElementNamesSize = new Integer(uniqueElementNames.size());
		super.characters(uniqueElementNamesSize.toString().toCharArray(), 0,
				uniqueElementNamesSize.toString().length());
		super.endElement("", "td", "td");
		super.endElement("", "tr", "tr");
		// Display the number of unique attributes
		curAtts.clear();
		curAtts.addAttribute("", "valign", "valign", "CDATA", "top");
		super.startElement("", "tr", "tr", curAtts);
		curAtts.clear();
		curAtts.addAttribute("", "width", "width", "CDATA", "25%");
		super.startElement("", "td", "td", curAtts);
		curText = "Number of Unique Attributes:";
		super.characters(curText.toCharArray(), 0, curText.length());
		super.endElement("", "td", "td");
		curAtts.clear();
		curAtts.addAttribute("", "width", "width", "CDATA", "75%");
		super.startElement("", "td", "td", curAtts);
		Integer uniqueAttsSize = new Integer(uniqueAtts.size());
		super.characters(uniqueAttsSize.toString().toCharArray(), 0, uniqueAttsSize
				.toString().length());
		super.endElement("", "td", "td");
		super.endElement("", "tr", "tr");

		// End the table
		super.endElement("", "table", "table");
		// End the document
		super.endElement("", "body", "body");
		super.endElement("", "html", "html");
		// Call end document to destroy whatever document settings or variables may
		// need to be destroyed
		super.endDocument();
	}

	/**
	 * Removes newlines, tabs and doubled spaces from a string buffer.
	 * 
	 * @param str
	 *            The string buffer to remove white space from
	 */
	private void removeWhiteSpace(StringBuffer str) {
		// Use the index() method to find out the places where the newline
		// character is found
		int index = str.indexOf("\n");
		// Use a while loop to check for occurrences of the newline character
		while (index != -1) {
			// The index is not negative one so it was found. Remove the character
			// form the string buffer
			str.delete(index, index + 1);
			// Look for other occurrences of the newline character
			index = str.indexOf("\n");
		}
		// Do the same as above for tab characters
		index = str.indexOf("\t");
		// Use a while loop to check for occurrences of the tab character
		while (index != -1) {
			// The index is not negative one so it was found. Remove the character
			// form the string buffer
			str.delete(index, index + 1);
			// Look for other occurrences of the tab character
			index = str.indexOf("\t");
		}
		// Finally, search for any remaining occurrences of two empty spaces
		// and reduce them to one
		index = str.indexOf("  ");
		// Use a while loop to check for occurrences of two spaces
		while (index != -1) {
			// The index is not negative one so it was found. Remove one space
			// form the string buffer
			str.delete(index, index + 1);
			// Look for other occurrences of two spaces
			index = str.indexOf("  ");
		}
	}

}
