/*
 * Remembers the latest heading at each of six levels and replays the enclosing headings into the
 * output ahead of each deeper heading, and once ahead of a caption or hypertext-ref after a
 * beginning-of-document marker. An element is classified by the value of the attribute named by
 * headingAttribute, matched against the orderedListOfHeadings list. startElement keeps a
 * one-element DOM document per level and characters fills that level's text buffer. The next
 * endElement completes the stored element. Dom2Sax replays stored documents as events, and every
 * original event still passes through.
 */
package com.caltarix.cascade.filters;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class HeadingPropFilter extends TLRFilterBase {

  private static final String BEGINNING_OF_DOCUMENT = "beginningOfDocument";
  private static final String HEADING_ATTRIBUTE = "headingAttribute";
  private static final String ORDERED_LIST_OF_HEADINGS = "orderedListOfHeadings";
  private static final String CAPTION = "caption";
  
  /**
   * Heading attribute values by level, with index LEVEL1 = 0 through LEVEL6 = 5.
   */
  private Object[] headingLevel;
  private static final int LEVEL1 = 0;
  private static final int LEVEL2 = 1;
  private static final int LEVEL3 = 2;
  private static final int LEVEL4 = 3;
  private static final int LEVEL5 = 4;
  private static final int LEVEL6 = 5;
    
  /**
   * Each document holds at most that level's latest heading; a new level-n heading replaces the
   * documents for level n and every deeper level, so an old subheading never outlives a new
   * parent.
   */
  private Document headLevel1,headLevel2,headLevel3,headLevel4,headLevel5,headLevel6;
  private Element h1Element,h2Element,h3Element,h4Element,h5Element,h6Element;

  private StringBuffer h1Characters = new StringBuffer();
  private StringBuffer h2Characters = new StringBuffer();
  private StringBuffer h3Characters = new StringBuffer();
  private StringBuffer h4Characters = new StringBuffer();
  private StringBuffer h5Characters = new StringBuffer();
  private StringBuffer h6Characters = new StringBuffer();
  
  /**
   * Set by the beginning marker and cleared once the full heading context has been replayed.
   */
  boolean begDocFlag = false;	
  /**
   * Set by any hypertext-ref element and reset by the beginning marker; it decides whether a
   * caption or a hypertext-ref triggers the replay.
   */
  boolean refFlag = false; 
  /**
   * Each headNFlag is set when a level-N heading starts and cleared at the next endElement of any
   * element.
   */
  boolean head1Flag = false;
  boolean head2Flag = false;	
  boolean head3Flag = false;
  boolean head4Flag = false;
  boolean head5Flag = false;
  boolean head6Flag = false;
  
  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
  DocumentBuilder db = null;
  TransformerFactory xformFactory = TransformerFactory.newInstance();
  /**
   * A transformer created with no stylesheet is the identity transform, so Dom2Sax turns a stored
   * DOM back into events unchanged.
   */
  Transformer idTransform = null;

  public HeadingPropFilter() {
    super();
    init();
  }

  public HeadingPropFilter(XMLReader parent) {
    super(parent);
    init();
  }

  private void init() {
	
	try {
		db = dbf.newDocumentBuilder();
		idTransform = xformFactory.newTransformer();
	} catch (ParserConfigurationException e) {
	} catch (TransformerConfigurationException e) {
	}
	  
	setRecognizedProperty(BEGINNING_OF_DOCUMENT);
	setRecognizedProperty(HEADING_ATTRIBUTE);
	setRecognizedProperty(ORDERED_LIST_OF_HEADINGS);
    setRecognizedProperty(CAPTION);
  }

  public void startDocument() throws SAXException {
	// Every element that carries the heading attribute is compared against index 5, so the list
	// needs at least six entries or startElement throws ArrayIndexOutOfBoundsException.
	headingLevel = getListValue(ORDERED_LIST_OF_HEADINGS).toArray();
   
  	super.startDocument();
  }

  public void endDocument() throws SAXException
  {
    super.endDocument();
  }

  public void startElement(String uri, String lName,
                           String qName, Attributes attrs)
       throws SAXException
  { 
    
	String eName = lName;
	
	if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null && attrs.getValue(getStringValue(HEADING_ATTRIBUTE)).equals(getStringValue(BEGINNING_OF_DOCUMENT))){
		begDocFlag = true;
		refFlag = false;	// reset refFlag
	}
	// This test runs before the replay test below, so a hypertext-ref element both sets refFlag
	// and can itself trigger the replay.
	if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null && attrs.getValue(getStringValue(HEADING_ATTRIBUTE)).equals("hypertext-ref")){
		refFlag = true;
	}
	// Pattern for each level: a level-n heading clears the stored headings and text for levels n
	// to 6, and the else branch under a level test replays levels 1 to n-1 when level n starts.
	// For example, with h1 'A' and h2 'B' stored, a new h3 is preceded by copies of A and then B.
	if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null && attrs.getValue(getStringValue(HEADING_ATTRIBUTE)).equals(headingLevel[LEVEL1])){
		head1Flag = true;
		headLevel1 = db.newDocument();
		headLevel2 = db.newDocument();
		headLevel3 = db.newDocument();
		headLevel4 = db.newDocument();
		headLevel5 = db.newDocument();
		headLevel6 = db.newDocument();
		clearHeadingCharacters(h1Characters);
		clearHeadingCharacters(h2Characters);
		clearHeadingCharacters(h3Characters);
		clearHeadingCharacters(h4Characters);
		clearHeadingCharacters(h5Characters);
		clearHeadingCharacters(h6Characters);
		// Only the attributes are copied here; the text arrives through characters and is attached
		// in endElement.
		h1Element = processAttributes(headLevel1.createElement(qName),attrs);
	}
	else if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null && attrs.getValue(getStringValue(HEADING_ATTRIBUTE)).equals(headingLevel[LEVEL2])){
		// The stored level-1 heading is kept, so every level-2 heading under it repeats it.
		Dom2Sax(headLevel1);
	}
	
	if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null && attrs.getValue(getStringValue(HEADING_ATTRIBUTE)).equals(headingLevel[LEVEL2])){
		head2Flag = true;
		headLevel2 = db.newDocument();
		headLevel3 = db.newDocument();
		headLevel4 = db.newDocument();
		headLevel5 = db.newDocument();
		headLevel6 = db.newDocument();
		clearHeadingCharacters(h2Characters);
		clearHeadingCharacters(h3Characters);
		clearHeadingCharacters(h4Characters);
		clearHeadingCharacters(h5Characters);
		clearHeadingCharacters(h6Characters);
		h2Element = processAttributes(headLevel2.createElement(qName),attrs);
	}
	else if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null && attrs.getValue(getStringValue(HEADING_ATTRIBUTE)).equals(headingLevel[LEVEL3])){
		Dom2Sax(headLevel1);
		Dom2Sax(headLevel2);
	}

	  if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null && attrs.getValue(getStringValue(HEADING_ATTRIBUTE)).equals(headingLevel[LEVEL3])){
		head3Flag = true;
		headLevel3 = db.newDocument();
		headLevel4 = db.newDocument();
		headLevel5 = db.newDocument();
		headLevel6 = db.newDocument();
		clearHeadingCharacters(h3Characters);
		clearHeadingCharacters(h4Characters);
		clearHeadingCharacters(h5Characters);
		clearHeadingCharacters(h6Characters);
		h3Element = processAttributes(headLevel3.createElement(qName),attrs);
	}
	else if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null && attrs.getValue(getStringValue(HEADING_ATTRIBUTE)).equals(headingLevel[LEVEL4])){
		Dom2Sax(headLevel1);
		Dom2Sax(headLevel2);
		Dom2Sax(headLevel3);
	}

	  if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null && attrs.getValue(getStringValue(HEADING_ATTRIBUTE)).equals(headingLevel[LEVEL4])){
		head4Flag = true;
		headLevel4 = db.newDocument();
		headLevel5 = db.newDocument();
		headLevel6 = db.newDocument();
		clearHeadingCharacters(h4Characters);
		clearHeadingCharacters(h5Characters);
		clearHeadingCharacters(h6Characters);
		h4Element = processAttributes(headLevel4.createElement(qName),attrs);
	}
	else if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null && attrs.getValue(getStringValue(HEADING_ATTRIBUTE)).equals(headingLevel[LEVEL5])){
		Dom2Sax(headLevel1);
		Dom2Sax(headLevel2);
		Dom2Sax(headLevel3);
		Dom2Sax(headLevel4);
	}

	  if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null && attrs.getValue(getStringValue(HEADING_ATTRIBUTE)).equals(headingLevel[LEVEL5])){
		head5Flag = true;
		headLevel5 = db.newDocument();
		headLevel6 = db.newDocument();
		clearHeadingCharacters(h5Characters);
		clearHeadingCharacters(h6Characters);
		h5Element = processAttributes(headLevel5.createElement(qName),attrs);
	}
	else if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null && attrs.getValue(getStringValue(HEADING_ATTRIBUTE)).equals(headingLevel[LEVEL6])){
		Dom2Sax(headLevel1);
		Dom2Sax(headLevel2);
		Dom2Sax(headLevel3);
		Dom2Sax(headLevel4);
		Dom2Sax(headLevel5);
	}

	  if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null && attrs.getValue(getStringValue(HEADING_ATTRIBUTE)).equals(headingLevel[LEVEL6])){
		head6Flag = true;
		headLevel6 = db.newDocument();
		clearHeadingCharacters(h6Characters);
		h6Element = processAttributes(headLevel6.createElement(qName),attrs);
	}
	else if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null && (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)).equals(getStringValue(CAPTION)) & begDocFlag & !refFlag|attrs.getValue(getStringValue(HEADING_ATTRIBUTE)).equals("hypertext-ref") & begDocFlag & refFlag)){
		Dom2Sax(headLevel1);
		Dom2Sax(headLevel2);
		Dom2Sax(headLevel3);
		Dom2Sax(headLevel4);
		Dom2Sax(headLevel5);
		Dom2Sax(headLevel6);
		begDocFlag = false;
	}
	
	// Any replayed headings are already written, so the original element follows its copied
	// context.
	if(!("".equals(eName))) {
		super.startElement(uri, lName, qName, attrs);
	} else {
		super.startElement(uri, lName, qName, attrs);
	}
      
  }

  /**
   * Names use the local name, or the qualified name when that is empty; namespace URIs are
   * dropped, and a repeated name overwrites the earlier value.
   */
  private Element processAttributes(Element element, Attributes attrs){
  	
  	if(attrs != null) {
		for(int i=0; i < attrs.getLength(); i++) {
			String aName = attrs.getLocalName(i);
			if("".equals(aName)) aName=attrs.getQName(i);
			
			element.setAttribute(aName, attrs.getValue(i));
		}
	}
  	
  	return(element);
  }

  private void clearHeadingCharacters(StringBuffer buffer) {
      if(buffer.length() > 0) buffer.delete(0,buffer.length()); 
  }
  
  public void endElement(String uri, String sName, String qName)
       throws SAXException
  {
  	Node text;
  	
	// Capture ends at the first end tag after a heading starts, whatever element it closes. For
	// heading text 'Intro <b>x</b> more', 'Intro x' is stored when </b> closes and ' more' is not.
	// Child elements are never stored.
	if (head1Flag == true){
	 	head1Flag = false;
	 	if (h1Element != null) {
	 		text = headLevel1.createTextNode(h1Characters.toString());
	 		h1Element.appendChild(text);
	 		// The heading becomes the document element; the document was created new when the
	 		// heading started.
	 		headLevel1.appendChild(h1Element);
	 	}
	}
	if (head2Flag == true){
		head2Flag = false;
		if (h2Element != null) {
			text = headLevel2.createTextNode(h2Characters.toString());
		 	h2Element.appendChild(text);
		 	headLevel2.appendChild(h2Element);
		 }
	}
	if (head3Flag == true){
		head3Flag = false;
		if (h3Element != null) {
			text = headLevel3.createTextNode(h3Characters.toString());
			h3Element.appendChild(text);
			headLevel3.appendChild(h3Element);
		}
	}
	if (head4Flag == true){
		head4Flag = false;
		if (h4Element != null) {
			text = headLevel4.createTextNode(h4Characters.toString());
			h4Element.appendChild(text);
			headLevel4.appendChild(h4Element);
		}
	}
	if (head5Flag == true){
		head5Flag = false;
		if (h5Element != null) {
			text = headLevel5.createTextNode(h5Characters.toString());
			h5Element.appendChild(text);
			headLevel5.appendChild(h5Element);
		}
	}
	if (head6Flag == true){
		head6Flag = false;
		if (h6Element != null) {
			text = headLevel6.createTextNode(h6Characters.toString());
			h6Element.appendChild(text);
			headLevel6.appendChild(h6Element);
		}
	}
	
	if(!("".equals(uri))) {
		super.endElement(uri, sName, qName);
	} else {
		super.endElement(uri, sName, qName);
	}
  }

  public void characters(char[] ch, int start, int length)
       throws SAXException
  {
  	
	// Text goes only to the lowest-numbered open heading, so a level-2 heading started inside an
	// unfinished level-1 heading adds its text to level 1.
	if (head1Flag == true) {
        h1Characters.append(ch, start, length);
    } else if (head2Flag == true) {
        h2Characters.append(ch, start, length);
    } else if (head3Flag == true) {
        h3Characters.append(ch, start, length);
    } else if (head4Flag == true) {
        h4Characters.append(ch, start, length);
    } else if (head5Flag == true) {
        h5Characters.append(ch, start, length);
    } else if (head6Flag == true) {
        h6Characters.append(ch, start, length);
    }
	
	// Captured text is also passed on; capturing copies it and does not consume it.
	super.characters(ch, start, length);
    
  }
  
  /**
   * FragmentFilter drops the document start and end that the transform produces, so the stored
   * heading lands inside the ongoing stream, at the handler current at the time of the call.
   */
  private void Dom2Sax(Node document) throws SAXException{
	Source input = new DOMSource(document);
  	Result output = new SAXResult(new FragmentFilter(getContentHandler()));
  	try {
  		idTransform.transform(input,output);
  	} catch (TransformerException e) {
  		// Only the message is carried over; the TransformerException is not attached as the cause.
  		throw new SAXException(e.getMessage());
  	}
  }
}
