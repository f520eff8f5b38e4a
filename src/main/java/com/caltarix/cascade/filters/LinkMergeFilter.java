package com.caltarix.cascade.filters;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * LinkMergeFilter - An xml filter class that links documents.
 */
public class LinkMergeFilter extends TLRFilterBase {

   /** Name of the parameter used to specify the name of the location of the file
    * containing the linking data (aka 'transit' file). */
   public static final String LINKING_FILE_NAME = "linkingFileName";

   /** Name of the parameter used to specify the name of the element after
    * whose start tag elements should be inserted. */
   public static final String INSERT_AFTER_START_ELEMENT = "insertAfterStartElement";

   /* 'insertAfterStartElement' parameter with its default value */
   private String insertAfterStartElement = "n-document";

   /* Holds reference to the object of type 'XMLStreamReader' */
   private XMLStreamReader pullParser = null;

   /* Holds reference to the character stream of the linking file */
   private Reader linkingReader = null;

   /** Constructs a LinkMergeFilter object */
   public LinkMergeFilter() {
      super();
      init();
   }

   /**
    * Constructor.
    * 
    * @param parent
    *           the XMLReader to use as a parent.
    */
   public LinkMergeFilter(XMLReader parent) {
      super(parent);
      init();
   }

   /** Initialize the Filter implementation. */
   private void init() {
      // add properties to the list of recognized properties
      this.setRecognizedProperty(LINKING_FILE_NAME);
      this.setRecognizedProperty(INSERT_AFTER_START_ELEMENT);
   }

   /**
    * This method initializes the necessary objects, reads the properties and
    * defaults, if necessary.
    * <p>
    * Also, this method creates a new object of type 'XMLStreamReader' using the
    * link file whose name is specified with the property 'linkingFileName' in
    * the xconf file
    */
   public void startDocument() throws SAXException {
      if (propertyExists(LINKING_FILE_NAME)) {
         InputSource inputSource = null;
         try {
            // The value is tried as a URL first. A MalformedURLException falls back to treating it
            // as a file path. Both are decoded as UTF-8.
            URL url = new URL(getStringValue(LINKING_FILE_NAME));
            try {
               inputSource = new InputSource(new BufferedReader(
                  new InputStreamReader(url.openStream(), "UTF-8")));
            } catch (IOException ioe) {
               logSevere("Unable to open InputSource for the 'Linking File' (aka Transit File) in 'LinkMergeFilter'.\n"
                  + ioe.getMessage());
               throw new SAXException(ioe);
            }
         } catch (MalformedURLException mue) {
            File file = new File(getStringValue(LINKING_FILE_NAME));
            try {
               inputSource = new InputSource(new BufferedReader(
                  new InputStreamReader(new FileInputStream(file), "UTF-8")));
            } catch (UnsupportedEncodingException uee) {
               logSevere("Unsupported encoding exception occured while opening 'Linking File' (aka Transit File) in 'LinkMergeFilter'.\n"
                  + uee.getMessage());
               throw new SAXException(uee);
            } catch (FileNotFoundException fnfe) {
               logSevere("Unable to locate 'Linking File' (aka Transit File) in 'LinkMergeFilter'"
                  + fnfe.getMessage());
               throw new SAXException(fnfe);
            }
         }

         linkingReader = inputSource.getCharacterStream();
         // Create an XMLInputFactory object and call 'createXMLStreamReader'
         XMLInputFactory factory = XMLInputFactory.newInstance();
         // do not resolve external entities from the linking file
         factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES,
            Boolean.FALSE);
         boolean relationshipsBlockReached;
         try {
            pullParser = factory.createXMLStreamReader(inputSource
               .getCharacterStream());
            relationshipsBlockReached = false;
         } catch (XMLStreamException xse) {
            logSevere("Unable to create the 'XMLStreamReader' object in 'LinkMergeFilter'.\n"
               + xse.getMessage());
            closeLinkingReader();
            throw new SAXException(xse);
         }

         /* Use 'relationshipsBlockReached' to record whether the
          * 'relationships.block' element is reached; when it is reached, we don't
          * do additional looping that will read events on instance documents
          */
         while (!relationshipsBlockReached) {
            try {
               if (!pullParser.hasNext()) {
                  String msg = "The 'Linking File' (aka Transit File) contains no 'relationships.block' element in 'LinkMergeFilter'";
                  logSevere(msg);
                  closeLinkingReader();
                  throw new SAXException(msg);
               }
               pullParser.next();
            } catch (XMLStreamException xse) {
               logSevere("Unable to use the 'XMLStreamReader' object in 'LinkMergeFilter'.\n"
                  + xse.getMessage());
               closeLinkingReader();
               throw new SAXException(xse);
            }
            // Reaching the end of input without a relationships.block element is reported as an
            // error.
            if (pullParser.getEventType() == XMLStreamConstants.START_ELEMENT) {
               if (pullParser.getName().toString().equals(
                  "relationships.block")) {
                  // The reader stays positioned on this start tag, so the replay in startElement
                  // emits this tag first.
                  relationshipsBlockReached = true;
               }
            }
         }

         // Read only when the property is set. Otherwise the default, or the value from a previous
         // document, stays in effect.
         if (propertyExists(INSERT_AFTER_START_ELEMENT)) {
            insertAfterStartElement = getStringValue(INSERT_AFTER_START_ELEMENT);
         }
         super.startDocument();
      } else {
         String msg = "The 'linkingFileName' parameter is required in the config file of 'LinkMergeFilter'";
         logSevere(msg);
         throw new SAXException(msg);
      }
   }

   /**
    * Passes the element on and, when it is the insertion element, replays the
    * events of the linking file from the 'relationships.block' start tag
    * reached in 'startDocument' up to and including its end tag:
    * <ul>
    * <li>START_ELEMENT events are passed to 'startElement' of the superclass
    * <li>CHARACTERS events are passed to 'characters' of the superclass
    * <li>END_ELEMENT events are passed to 'endElement' of the superclass
    * </ul>
    */
   public void startElement(String uri, String localName, String qName,
      Attributes atts) throws SAXException {

      super.startElement(uri, localName, qName, atts);
      // This is matched against the qualified name, so a prefixed tag must be configured with its
      // prefix. Each match takes the next relationships.block of the linking file, skipping what
      // lies before it; once the file has no more, nothing is inserted.
      if (qName.equals(this.insertAfterStartElement)) {
         while (pullParser.getEventType() != XMLStreamConstants.END_DOCUMENT
            && !(pullParser.getEventType() == XMLStreamConstants.START_ELEMENT && pullParser
               .getName().toString().equals("relationships.block"))) {
            try {
               pullParser.next();
            } catch (XMLStreamException xse) {
               logSevere("Unable to use the 'XMLStreamReader' object in 'LinkMergeFilter'.\n"
                  + xse.getMessage());
               throw new SAXException(xse);
            }
         }
         boolean endOfRelationshipsBlockReached = pullParser.getEventType() == XMLStreamConstants.END_DOCUMENT;
         while (!endOfRelationshipsBlockReached) {
            // Events other than these three, such as CDATA sections, comments and processing
            // instructions, are skipped and not forwarded.
            switch (pullParser.getEventType()) {
            case XMLStreamConstants.START_ELEMENT:
               AttributesImpl elementAtts = new AttributesImpl();
               for (int attributeCount = 0; attributeCount < pullParser
                  .getAttributeCount(); attributeCount++) {
                  String attsName = pullParser
                     .getAttributeLocalName(attributeCount);
                  String attsValue = pullParser
                     .getAttributeValue(attributeCount);
                  // Only local names are copied. Attribute namespaces and prefixes are dropped,
                  // and the type is left empty.
                  elementAtts.addAttribute("", attsName, attsName, "", attsValue);
               }
               // Replayed events go to the superclass, not to this filter's startElement, so an
               // element inside the block with the insertion name does not start another replay.
               super.startElement("", pullParser.getLocalName(), pullParser
                  .getName().toString(), elementAtts);
               break;
            case XMLStreamConstants.END_ELEMENT:
               super.endElement("", pullParser.getLocalName(), pullParser
                  .getName().toString());
               if (pullParser.getName().toString().equals(
                  "relationships.block")) {
                  endOfRelationshipsBlockReached = true;
               }
               break;
            case XMLStreamConstants.CHARACTERS:
               super.characters(pullParser.getTextCharacters(), pullParser
                  .getTextStart(), pullParser.getTextLength());
               break;
            }
            try {
               // Advancing after the relationships.block end tag leaves the reader just past the
               // block.
               pullParser.next();
            } catch (XMLStreamException xse) {
               logSevere("Unable to use the 'XMLStreamReader' object in 'LinkMergeFilter'.\n"
                  + xse.getMessage());
               throw new SAXException(xse);
            }
         }
      }
   }

   /**
    * This method closes the 'XMLStreamReader' object
    */
   public void endDocument() throws SAXException {
      // The reader exists only if startDocument got as far as creating it.
      if (pullParser != null) {
         try {
            pullParser.close();
         } catch (XMLStreamException xse) {
            logSevere("Unable to close the 'XMLStreamReader' object in 'LinkMergeFilter'.\n"
               + xse.getMessage());
            throw new SAXException(xse);
         } finally {
            closeLinkingReader();
         }
      }
      super.endDocument();
   }

   /* Closes the character stream of the linking file, if open */
   private void closeLinkingReader() {
      if (linkingReader != null) {
         try {
            linkingReader.close();
         } catch (IOException ioe) {
            logSevere("Unable to close the 'Linking File' (aka Transit File) in 'LinkMergeFilter'.\n"
               + ioe.getMessage());
         }
         linkingReader = null;
      }
   }
}
