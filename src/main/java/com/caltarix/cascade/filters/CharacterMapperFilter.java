/*
 * Replaces characters in the document's text with strings read from an XML mapping file.
 * startDocument reads the entity flag and the mapping file path, then parses that file with the
 * nested CreateMappingTable filter into a table keyed by hex character code. Only after that does
 * it pass the event downstream, so the table exists before any characters call. characters looks
 * up each char and emits either its mapped string, wrapped as &...; when entity is true, or the
 * char itself.
 */
package com.caltarix.cascade.filters;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A filter for replacing a Unicode character with a String.
 * <p>
 * <b>Accepted Parameters:</b>
 * <ul>
 * <li><u> mappingFile </u> - The name of the mapping file to be loaded.
 * <li><u> entity </u> - A true/false value determining the formatting of the output
 *                string (prefix with '&' and suffix with ';').
 * </ul>
 */
public class CharacterMapperFilter extends TLRFilterBase {
  private String MappingFile;
  private boolean entity = false;
  /**
   * Keys are the inHexValue strings from the mapping file, and values are the replacement text;
   * lookups only hit when a key matches the lowercase, unpadded form produced by
   * Integer.toHexString.
   */
  private Hashtable MappingTable;

  public static final String MAPPING_FILE = "mappingFile";
  public static final String ENTITY = "entity";

  public CharacterMapperFilter() {
    super();
    init();
  }

  public CharacterMapperFilter(XMLReader parent) {
    super(parent);
    init();
  }
  
  /**
   * Registers the property names this filter accepts.
   */
  private void init() {
    setRecognizedProperty(MAPPING_FILE);
    setRecognizedProperty(ENTITY);
  }
  
  public void startDocument() throws SAXException {
    // entity is reset on every document, so a flag from an earlier parse never carries over.
    if (propertyExists(ENTITY))
      entity = getBooleanValue(ENTITY);
    else
      entity = false;
    
    // A missing or empty path aborts the document before any event reaches the downstream handler.
    MappingFile = getStringValue(MAPPING_FILE);
    if (MappingFile == null || "".equals(MappingFile)) {
      throw new SAXException("CharacterMapperFilter: The Mapping File is missing in the config file.");
    } else {
      try {
        InputSource inputSource = new InputSource(new BufferedReader(
            new InputStreamReader(new FileInputStream(MappingFile),"UTF-8")));
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        // The nested filter is the content handler for the mapping file; parse drives the reader's
        // events through its startElement and endElement.
        CreateMappingTable c = new CreateMappingTable(this,reader);
        c.parse(inputSource);
        MappingTable = c.getHashTable();
      } catch (FileNotFoundException e) {
        logSevere(("CharacterMapperFilter: The Mapping File in the config file could not be found. " +
           e.getMessage()));
        throw new SAXException(e);
      } catch (IOException e) {
        logSevere(("CharacterMapperFilter: I/O exception has occurred while working with the Mapping File. " +
           e.getMessage()));
        throw new SAXException(e);
      } catch (FactoryConfigurationError factoryConfigurationError) {
        logSevere(("CharacterMapperFilter: Problem configuring the Parser Factories with the Mapping File. " +
           factoryConfigurationError.getMessage()));
        throw new SAXException(factoryConfigurationError.getException());
      } catch (SAXException e) {
        logSevere(("CharacterMapperFilter: General SAX error has occured while working with the Mapping File. " +
           e.getMessage()));
        throw new SAXException(e);
      } catch (ParserConfigurationException e) {
        logSevere(("CharacterMapperFilter: Parser configuration error occured while working with the Mapping File. "+
           e.getMessage()));
        throw new SAXException(e);
      }
    }
    // Passed on only after MappingTable is set, since characters depends on it.
    super.startDocument();
  }
  
  public void characters(char[] ch, int start, int length) throws SAXException {
    // l is the exclusive end of the slice, so only ch[start] to ch[start+length-1] are examined.
    int l = start + length;
    for (int i = start; i < l; i++) {
      // For example, 'é' (0xE9) becomes the key "e9", so a mapping entry written as "00E9" or "E9"
      // would not match it.
      String charstr = Integer.toHexString(ch[i]);
      if (MappingTable.containsKey(charstr)) {
        String toOutValue = (String) MappingTable.get(charstr);
        if (entity)
          toOutValue = new StringBuffer().append('&').append(toOutValue).append(';').toString();
        char c[] = toOutValue.toCharArray();
        int toOutLen = toOutValue.length();
        super.characters(c, 0, toOutLen);
      } else {
        // Unmapped chars go downstream one at a time, so one incoming call can become up to length
        // downstream calls.
        super.characters(ch, i, 1);
      }
    }
  }

  // Private class whose purpose is to build the HashTable which is used for doing the actual character mapping.
  private static class CreateMappingTable extends XMLFilterImpl {
    private final CharacterMapperFilter owner;
    private Hashtable table;
    private String inHexValue, outValue;

    public CreateMappingTable(CharacterMapperFilter owner,XMLReader parent) throws SAXException {
      super(parent);
      this.owner = owner;
      table = new Hashtable();
    }

    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) throws SAXException {
      // Cleared on every element so that values from an earlier character element are not reused.
      inHexValue = "";
      outValue = "";

      //Only interested in the information for the "character" tag.
      if (qualifiedName.equals("character")) {
        // A missing attribute yields null, which Hashtable rejects as a key or value, so such an
        // entry stops parsing with a NullPointerException.
        inHexValue = atts.getValue("inHexValue");
        outValue = atts.getValue("outValue");
      }
    }

    public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
      // If this is the end "character" tag, check to make sure it doesn't already exist.
      if (qualifiedName.equals("character")) {
        // If two character elements share the same inHexValue, the second one throws, and the
        // whole mapping file fails to load instead of one entry overriding the other.
        if (table.containsKey(inHexValue)) {
          // A duplicate entry aborts loading of the mapping file.
          throw new SAXException("CharacterMapperFilter: The '" + inHexValue +
                                 "' appears more than once in the Mapping file. " +
                                 "Could not load the mapping file.");
        } else {
          table.put(inHexValue, outValue);
        }
      }
    }

    /**
     * Returns the same table instance that was filled during parsing; it becomes the filter's
     * MappingTable.
     */
    public Hashtable getHashTable() {
      return table;
    }
  }
}
