package com.caltarix.cascade.linking.util;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This class is responsible for parsing the citation definition XML file.
 * Implementing this class as an XMLFilter enables chaining it with other
 * SAX filters.
 */
public class LinkingRulesParser
    extends XMLFilterImpl {

  /**
   * Publications accumulate over the whole parse. A cite style picks up only the publications
   * stored before its closing cite.style, so publication entries must come earlier in the file.
   */
  private PublicationContainer publications = new PublicationContainer();
  private ArrayList citeStyles = new ArrayList();
  
  private static final String PUBLICATIONS_ELEMENT = "publication";
  private static final String LINK_NAME_ELEMENT = "link.name";
  private static final String ABBREVIATION_ELEMENT = "abbreviation";  
  private static final String PUBLICATION_CODE_ATTR = "publication.code";  
  private static final String CITATION_STYLE_ATTR = "citation.style";
  private static final String DOCUMENT_TYPE_ATTR = "document.type";  
  
  private static final String CITE_STYLE_ELEMENT = "cite.style";
  private static final String STYLE_NAME_ELEMENT = "style.name";  
  private static final String STYLE_PREFIX_PATTERN_ELEMENT = "style.prefix.pattern";  
  private static final String STYLE_SUFFIX_PATTERN_ELEMENT = "style.suffix.pattern";

  //variables for state management
  private String currentElement = "";
  private boolean inPublication = false;
  private PublicationObject publication = null;
  private int publicationCounter = 0;
  private boolean inCiteStyle = false;
  private int citeStyleCounter = 0;
  private CiteStyleObject citeStyleObject = null;

  //buffers the character data between endelement and startelement calls
  private StringBuffer characterBuffer = new StringBuffer();

  /**
   * The whole element name must match, and only text inside these five elements is buffered.
   */
  private final Pattern ELEMENT_LIST_PATTERN = Pattern.compile(
      LINK_NAME_ELEMENT + "|" +
      ABBREVIATION_ELEMENT + "|" +
      STYLE_NAME_ELEMENT + "|" +
      STYLE_PREFIX_PATTERN_ELEMENT+"|"+
      STYLE_SUFFIX_PATTERN_ELEMENT
                                          );

  /**
   * This constructor creates an XMLFilter slot for enabling this class to
   * be chained with a parent XMLReader.
   *
   * @param parent XMLReader
   */
  public LinkingRulesParser(XMLReader parent) throws SAXException{
    super(parent);
  }

  /**
   * This method handles the StartElement event and causes the parser to set
   * its state according to the element name encountered and manage
   * processing of the attribute list.
   *
   * @param namespaceURI String
   * @param localName String
   * @param qualifiedName String
   * @param atts Attributes
   * @throws IllegalArgumentException - throws when missing required attributes
   */
  public void startElement(String namespaceURI, String localName,
                           String qualifiedName, Attributes atts) throws IllegalArgumentException{
    // currentElement is not reset in endElement, so text after a closing tag is still tested
    // against the last opened element.
    currentElement = localName;

    if (qualifiedName.equals(PUBLICATIONS_ELEMENT)) {
      //create and fill-in a PublicationObject
      String attValue = "";
      publication = new PublicationObject();      
      inPublication = true;
      // The counter starts error messages at entry number 1. The first missing required attribute
      // throws, and the rest are not read.
      publicationCounter++;

      //get the publication code
      attValue = atts.getValue(PUBLICATION_CODE_ATTR);
      if(null == attValue){
        throw new IllegalArgumentException("Missing value for "+PUBLICATION_CODE_ATTR+
                                           " for publication entry number "+publicationCounter);
      }
      publication.setPubcode(attValue);

      // get the citation style
      attValue = atts.getValue(CITATION_STYLE_ATTR);
      if(null == attValue){
        throw new IllegalArgumentException("Missing value for "+CITATION_STYLE_ATTR+
                                           " for publication entry number "+publicationCounter);
      }
      publication.setCiteStyle(attValue);

      // get the document type
      attValue = atts.getValue(DOCUMENT_TYPE_ATTR);
      if(null == attValue){
        throw new IllegalArgumentException("Missing value for "+DOCUMENT_TYPE_ATTR+
                                           " for publication entry number "+publicationCounter);
      }
      publication.setDocumentType(attValue);
    }
    
    if (qualifiedName.equals(CITE_STYLE_ELEMENT)) {
      citeStyleObject = new CiteStyleObject();
      
      inCiteStyle = true;
    }
  }

  /**
   * This method buffers the character data coming from the SAX2 delegate
   * parser.
   * @param ch char[]
   * @param start int
   * @param length int
   */
  public void characters(char[] ch, int start, int length) throws SAXException{
    // avoid white space and non-element text
    if (ELEMENT_LIST_PATTERN.matcher(currentElement).matches()) {
      String chars = String.valueOf(ch, start, length);
      // A chunk made only of whitespace is dropped, while a chunk with text is kept whole,
      // surrounding whitespace included. SAX may split one text node across calls, so chunks are
      // appended and read at end element.
      if (chars.trim().length() != 0) {
        characterBuffer.append(chars);
      }
    }
  }

  /**
   * This method handles the end element SAX event and stores the collected
   * publication and cite style data.
   *
   * @param namespaceURI String
   * @param localName String
   * @param qualifiedName String
   */
  public void endElement(String namespaceURI, String localName,
                         String qualifiedName) throws SAXException {
    //process end PUBLICATIONS element
    if(qualifiedName.equals(PUBLICATIONS_ELEMENT)){
        // The publication is stored before inPublication is cleared, so the closing tag is not
        // also handled as a field.
        publications.addPublication(publication);
        inPublication = false;
    }

    //process fields that are contained within the PUBLICATIONS_ELEMENT tag
    if (inPublication) {
      if (localName.equals(LINK_NAME_ELEMENT)) {
        publication.setLinkname(getCharBufferText(true));
      }

      if (localName.equals(ABBREVIATION_ELEMENT)) {
        publication.addAbbreviation(getCharBufferText(true));
      }
    }
    
          //process end CITE_STYLE element
      if(qualifiedName.equals(CITE_STYLE_ELEMENT)){
        // first add any applicable publications to this citestyle
        citeStyleObject.addPublications(publications);
        // addPublications has to run first, because it clears any cached pattern. Compiling now
        // means a bad regex fragment throws PatternSyntaxException during parsing rather than at
        // first use.
        citeStyleObject.getCiteStylePattern();  // build and compile the pattern
        
        // only keep cite styles that have publications
        if(citeStyleObject.getCiteStylePublications().size() > 0) citeStyles.add(citeStyleObject);
        // The flag is cleared only after the style is finished, so the field checks below skip the
        // closing cite.style tag.
        inCiteStyle = false;        
    }

    if(inCiteStyle){
      if(localName.equals(STYLE_NAME_ELEMENT)){
        // Setting the name clears the style's publications. That is harmless here because they are
        // attached only at the closing cite.style.
        citeStyleObject.setCiteStyleName(getCharBufferText(true));
      }
      if(localName.equals(STYLE_PREFIX_PATTERN_ELEMENT)){
        // Prefix and suffix are kept untrimmed because they are regex fragments, where leading or
        // trailing whitespace changes what matches.
        citeStyleObject.setCiteStylePrefix(getCharBufferText(false));
      }
      if(localName.equals(STYLE_SUFFIX_PATTERN_ELEMENT)){
        citeStyleObject.setCiteStyleSuffix(getCharBufferText(false));
      }
          }

  }

  /**
   * Get the contents of the character buffer as a string, conditionally
   * trim the data. This method also clears the character buffer
   * for reuse.
   * @param performTrim boolean
   * @return String
   */
  private String getCharBufferText(boolean performTrim) {
    String charBufferString =
         (performTrim) ? characterBuffer.toString().trim() :
         characterBuffer.toString();

    // Emptying the buffer after each read keeps one field's text out of the next field.
    characterBuffer.setLength(0);
    return charBufferString;
  }

  /**
   * Returns the populated array of CiteStyleObject. These objects contain
   * the cite styles defined by the parsed XML configuration file.
   *
   * @return ArrayList
   */
  public ArrayList getCiteStyles() {
    // The copy is shallow: callers may reorder or remove entries without touching the parser, but
    // they share the CiteStyleObject instances.
    return (ArrayList)citeStyles.clone();
  }

  /**
   * This method returns the populated container of PublicationObject.
   * @return PublicationContainer
   */
  public PublicationContainer getPublications() {
    return publications;
  }
} // end, LinkingRulesParser
