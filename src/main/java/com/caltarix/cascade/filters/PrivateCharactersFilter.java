package com.caltarix.cascade.filters;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Wraps characters of the Unicode Private Use Area in <n-private-char> XML elements.
 * 
 * Looks up the hex value of the character in the 'puaMappingFilename' mapping file and
 * creates the <n-private-char> with the attribute 'charName'.
 * 
 * If the 'altPuaMappingFilename' is in the config, it looks up the value in this mapping file
 * first. If found in this mapping file, a second lookup will be done to obtain the alternative
 * character value. The alternative value that is found is added as the content of the
 * <n-private-char> element with attribute "Alt"="Y" (for yes).
 * 
 * The mapping files are elements of the form <character> and have the following attributes:
 * "hexValue" - The hexidecimal value of the character within the Private Usage Area of Unicode
 * "charName" - The character name represented by the private character that is specified in the
 * hexValue attribute. "altchars" - The alternative characters (read from the alternative
 * mapping file only)
 */

public class PrivateCharactersFilter extends com.caltarix.cascade.filters.TLRFilterBase {

	/** The full path and name of the PUA mapping file. */
	private String puaMappingFile;
	private String altPuaMappingFile;
	private String processUnknownPUA;
	private Hashtable puaMappingTable;
	private Hashtable altPuaMappingTable;
	private boolean altPuaMappingFileExists = false;

	/** Property list **/
	public static final String PUA_MAPPING_FILENAME = "puaMappingFilename";
	public static final String ALT_PUA_MAPPING_FILENAME = "altPuaMappingFilename";
	private static final String ALT_ATT_NAME = "Alt";
	private static final String ALT_ATT_VALUE = "Y";
	public static final String PROCESS_UNKNOWN_PUA = "processUnknownPUA";

	public PrivateCharactersFilter() {
		super();
		init();
	}


	public PrivateCharactersFilter(XMLReader parent) {
		super(parent);
		init();
	}


	/** Initialize the class. */
	private void init() {

		// set the recognized properties
		setRecognizedProperty(ALT_PUA_MAPPING_FILENAME);
		setRecognizedProperty(PUA_MAPPING_FILENAME);
		setRecognizedProperty(PROCESS_UNKNOWN_PUA);

	}


	/**
	 * Loads the mapping files named in the config.
	 * 
	 * @exception org.xml.sax.SAXException
	 */
	public void startDocument() throws SAXException {

		// get the config parameters
		processUnknownPUA = getStringValue(PROCESS_UNKNOWN_PUA);
		
		// The value is upper-cased, so any casing of "false" stops on unknown characters. Any
		// other value lets them pass with a warning.
		if (processUnknownPUA == null || "".equals(processUnknownPUA))
			processUnknownPUA = "TRUE";
		else
			processUnknownPUA = processUnknownPUA.toUpperCase();

		altPuaMappingFile = getStringValue(ALT_PUA_MAPPING_FILENAME);
		puaMappingFile = getStringValue(PUA_MAPPING_FILENAME);

		// Check to see if this altPuaMappingFile parameter was set in the config,
		// if not, don't even bother to check for alternative values.
		if (!(altPuaMappingFile == null || "".equals(altPuaMappingFile))) {
			// alt parm exists and not empty, so try to open the file
			altPuaMappingFileExists = true;
			// The alternative table is loaded first. A configured alt file that cannot be read or
			// parsed stops processing.
			try {
				InputSource inputSource =
					new InputSource(
						new BufferedReader(
							new InputStreamReader(new FileInputStream(altPuaMappingFile), "UTF-8")));
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				// External general and parameter entities are turned off, so the mapping files
				// cannot pull in external content.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// create a parser
				SAXParser saxParser = factory.newSAXParser();
				XMLReader reader = saxParser.getXMLReader();
				// build a private filter to load the data into the hash
				HashtableFilter altHashTableFilter = new HashtableFilter(this, reader, altPuaMappingFileExists);
				// HashtableFilter consumes every event itself; nothing from the mapping file
				// reaches the main output.
				altHashTableFilter.parse(inputSource);
				altPuaMappingTable = altHashTableFilter.getHashTable();
			} catch (Exception e) {
				// Any failure, including a parse error, is reported with this message.
				throw new SAXException(
					"Error--Alternate PUA Mapping File '"
						+ altPuaMappingFile
						+ "' is not found for the 'PrivateCharactersFilter' but configured.");
			}

		} else {
			// The Alt parm is not set in the config.
			altPuaMappingFileExists = false;
		} // end of if then clause. Builds the alternative replacement hashtable

		// now try to open the puaMapping file
		if (!(puaMappingFile == null || "".equals(puaMappingFile))) {
			// The main mapping file is required. A missing name, an unreadable file or a parse
			// error all throw before startDocument is passed on.
			try {
				// HashtableFilter - Builds a Mapping hashtable where the key is the
				// hexValue attribute and the 'value' is the charName attribute.
				// ex. <character hexValue="E000" charName="cir"/>
				InputSource inputSource =
					new InputSource(
						new BufferedReader(
							new InputStreamReader(new FileInputStream(puaMappingFile), "UTF-8")));
				SAXParserFactory factory = SAXParserFactory.newInstance();
				factory.setNamespaceAware(true);
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// create a parser
				SAXParser saxParser = factory.newSAXParser();
				XMLReader reader = saxParser.getXMLReader();
				// build a private filter to load the data into the hash
				HashtableFilter hashtableFilter = new HashtableFilter(this, reader);
				hashtableFilter.parse(inputSource);
				puaMappingTable = hashtableFilter.getHashTable();
			} catch (Exception e) {
				throw new SAXException(e.toString() + "Error--PUA Mapping File '" + puaMappingFile + "' is not found for the 'PrivateCharactersFilter'");
			}

		} else {
			// this mapping file should be present in the config
			throw new SAXException("Error--config file is missing the PUA Mapping File for the 'PrivateCharactersFilter'");
		} // end of else if not pua Mapping file

		// invoke super
		super.startDocument();
	}


	/**
	 * Each character within the range of 0xe000 to 0xf8ff is wrapped in an <n-private-char>
	 * element named after its entry in the mapping tables.
	 * 
	 * @exception org.xml.sax.SAXException
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {

		/*
		 * Logic 1. For each character within the "PRIVATE USE AREA" Unicode character range , if
		 * the alternative mapping file was loaded, then replace it with the alt chars that exist
		 * in the alternative hashtable. 2. If the alternate char does not exist then use the usual
		 * mapping hashtable.
		 */

		int charLength = start + length;
		String charValue = null;
		String altCharValue = null;
		String altAttName = null;
		String altAttValue = null;
		String altCharsReplace = null;

		// Every character is forwarded as its own one-character event, whether or not it is
		// changed.
		for (int i = start; i < charLength; i++) {

			// handle Unicode Private Usage area
			if (ch[i] >= (char) 0xe000 && ch[i] <= (char) 0xf8ff) {

				// build an attribute object and add charName attribute (and
				// value from Mapping file)
				String hexString = Integer.toHexString(ch[i]);
				// Keys in the tables are upper-cased to match. The Private Use Area always gives
				// four hex digits, e.g. 0xE000 gives "E000".
				hexString = hexString.toUpperCase();

				// First, look up private character from the alternative hashtable, but
				// only if this alternative replacement hashtable exists
				if (altPuaMappingFileExists) {
					// Two lookups in the same table: hex value to charName, then charName to its
					// alternative characters.
					altCharValue = (String) altPuaMappingTable.get(hexString);
					if (altCharValue != null) {
						altCharsReplace = (String) altPuaMappingTable.get(altCharValue);
					} // end of if an entry is found
				} // end of if the alternative hashtable exists.

				// The alternative is used only when both lookups succeed. Otherwise the main table
				// decides.
				if (altCharValue != null && altCharsReplace != null) {
					// entry found in alt hashtable

					AttributesImpl PUAatt = new AttributesImpl();
					PUAatt.addAttribute("", "charName", "charName", "", altCharValue);
					PUAatt.addAttribute("", ALT_ATT_NAME, ALT_ATT_NAME, "", ALT_ATT_VALUE);
					// build <n-private-char> with content
					super.startElement("", "n-private-char", "n-private-char", PUAatt);
					// add the alternative value
					super.characters(altCharsReplace.toCharArray(), 0, altCharsReplace.length());
					// close element
					super.endElement("", "n-private-char", "n-private-char");

				} else {
					// use the main pua mapping file
					charValue = (String) puaMappingTable.get(hexString);

					// The main mapping keeps the original character as content, while the
					// alternative form replaces it with the alt characters.
					if (charValue != null) {
						// build a SAX element with the attribute and content of the character itself
						AttributesImpl PUAatt = new AttributesImpl();
						PUAatt.addAttribute("", "charName", "charName", "", charValue);
						// build <n-private-char> with content
						super.startElement("", "n-private-char", "n-private-char", PUAatt);
						// pass in the character
						super.characters(ch, i, 1);
						// close element
						super.endElement("", "n-private-char", "n-private-char");

					} else {
						//If the PUA character is not in the Mapping file and PROCESS_UNKNOWN_PUA property is TRUE 
						//then log a warning and pass it along. Otherwise if PROCESS_UNKNOWN_PUA property is false then throw
						//a terminating Exception.
						if (processUnknownPUA.equals("FALSE")){
							// Throwing here ends the whole parse at the first unmapped character.
							throw new SAXException( new StringBuffer()
									.append("PrivateCharactersFilter: The Parameter 'processUnknownPUA' is 'FALSE' and a character was found in the document but it is not in the Mapping file").toString());
						}else{
							// An unmapped character is passed on unwrapped after the warning.
							super.logWarning(new StringBuffer().append("PrivateCharactersFilter: A PUA character '").append(hexString).append("'")
								.append(" was found in the document but it is not in the Mapping file").toString());
							super.characters(ch, i, 1);
						} // end of else if warning instead of exception				
						
					} // end of else if no charValue found in the main pua mapping file
				} // end of else if alt is null and pua is null

			} else // not in the pua range so pass it along
				super.characters(ch, i, 1);
			// end of if character is in the PUA Range
		} // end of for loop
	}


	// ///////////////
	// //
	// NOTE: this is a *private* filter
	// /
	// ///////////////
	private static class HashtableFilter extends XMLFilterImpl {

		private Hashtable table;
		private String hexStringAtt;
		private String charNameAtt;
		private String altCharsAtt;
		private boolean altPuaMappingFileExists = false;
		private final PrivateCharactersFilter outerFilter;


		public HashtableFilter(PrivateCharactersFilter outerFilter, XMLReader parent) throws SAXException {
			super(parent);
			this.outerFilter = outerFilter;
			table = new Hashtable();
			altPuaMappingFileExists = false;
		}


		/**
		 * Buidls the alternative replacement hastable
		 */
		public HashtableFilter(PrivateCharactersFilter outerFilter, XMLReader parent, boolean altFileExists) throws SAXException {
			super(parent);
			this.outerFilter = outerFilter;
			table = new Hashtable();
			altPuaMappingFileExists = false;
			altPuaMappingFileExists = altFileExists;
		}


		/**
		 * Reads the attributes of a <character> element.
		 * 
		 * @exception org.xml.sax.SAXException
		 */
		public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts)
			throws SAXException {

			// Only elements whose qualified name is exactly "character" are read. Their attributes
			// are kept until the matching end tag.
			if (qualifiedName.equals("character")) {
				hexStringAtt = atts.getValue("hexValue");
				charNameAtt = atts.getValue("charName");
				// altchars is read only when building the alternative table.
				if (altPuaMappingFileExists)
					altCharsAtt = atts.getValue("altchars");
			}
			// don't pass this element
		}


		/**
		 * Stores the entries of a <character> element in the hashtable.
		 * 
		 * @exception org.xml.sax.SAXException
		 */
		public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {

			if (qualifiedName.equals("character")) {
				// this element is what we are looking for in the Mapping file

				// Hashtable Entry: Key is the hexStringAtt and value is charNameAtt			
				table.put(hexStringAtt.toUpperCase(), charNameAtt);

				if (altPuaMappingFileExists)
					// Hashtable Entry: Key is the charNameAtt and value is altCharsAtt
					table.put(charNameAtt, altCharsAtt);

			}
			// don't event bother to pass this event along
		}


		public Hashtable getHashTable() {

			return table;
		}
	}
}
