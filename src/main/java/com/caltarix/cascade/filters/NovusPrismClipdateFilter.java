package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.CascadeTimestampFactory;
import com.caltarix.cascade.util.Element;
import com.caltarix.cascade.util.GenericAuthorityProvider;
import com.westgroup.publishingservices.Identifier;
import com.westgroup.publishingservices.IdentifierFactoryException;
import com.westgroup.publishingservices.IndexedMetadata;
import com.westgroup.publishingservices.genericauthority.DataNotFoundException;
import com.westgroup.publishingservices.genericauthority.GAException;
import com.westgroup.publishingservices.genericauthority.GenericAuthority;
import com.westgroup.publishingservices.uuidgenerator.UUID;
import com.westgroup.publishingservices.uuidgenerator.UUIDException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Adds a <code>prism-clipdate</code> element to each document, based on a
 * comparison of the configured comparator value against the indexed metadata
 * stored in Generic Authority.
 * 
 * <p>
 * Config file elements:
 * <ul>
 * <li><code>domain</code> the domain of the evaluated identifiers
 * <li><code>uuid</code> element path and attribute, comma delimited
 * <li><code>legacyID</code> element path and attribute, comma delimited
 * <li><code>clipdateComparatorPath</code> element path whose content will be
 * evaluated
 * <li><code>documentElements</code> a comma delimited list of document
 * elements in the fragment
 * <li><code>setClipdateOnDiff</code> (optional, default = 'true')
 * set clipdate to current time if clipdate comparator values differ
 * <li><code>setClipdateAllDocs</code> (optional, default = 'false')
 * add the current clipdate (or the old clipdate if not different if
 * <code>setClipdateOnDiff</code> is 'true') on every document
 * </ul>
 * </p>
 */
public class NovusPrismClipdateFilter extends ContextAwareBaseFilter {

	public static final String DOMAIN = "domain";
	public static final String UUID = "uuid";
	public static final String LEGACYID = "legacyID";
	public static final String DOCUMENT_ELEMENTS = "documentElements";
	public static final String CLIPDATE_COMPARATOR_PATH =
		"clipdateComparatorPath";
	public static final String UPDATE_CLIPDATE_ON_DIFF = "setClipdateOnDiff";
	public static final String SET_CLIPDATE_ALL_DOCS = "setClipdateAllDocs";
	public static final String CLIPDATE_ELEMENT_NAME = "prism-clipdate";

	/**
	 * A failed identifier-type create is tested against this pattern with String.matches on the
	 * whole message. A matching message is logged at info level and the run continues, so a domain
	 * type that already exists is not an error.
	 */
	private static final String IDENTIFIER_TYPE_ALREADY_EXISTS =
		"(Identifier.*exists.*)";

	// document-level variables
	private CascadeArrayList uuidElement = new CascadeArrayList();
	private CascadeArrayList legacyIDElement = new CascadeArrayList();
	private CascadeArrayList clipdateComparatorElement = new CascadeArrayList();
	private String clipdateComparatorElementName = null;
	private CascadeArrayList documentElements = new CascadeArrayList();
	/**
	 * Null means no text has been seen since the last end tag. The null checks in endElement
	 * depend on this, and it is cleared after every end tag.
	 */
	private StringBuffer charBuffer = null;
	private boolean setClipdateOnDiff = true;
	private boolean setClipdateAllDocs = false;
	/**
	 * After startDocument exactly one of these is true. When both uuid and legacyID are
	 * configured, only uuid is used.
	 */
	private boolean isUsingUUID = false;
	private boolean isUsingLegacyID = false;
	private AttributesImpl emptyAtts = new AttributesImpl();

	// element-specific variables
	private boolean isInDocument = false;
	/**
	 * Set once a document element has been handled, so at most one clipdate is written per
	 * document element. Cleared when that element ends.
	 */
	private boolean isClipdateSet = false;
	private String uuidValue = null;
	private String legacyIdValue = null;
	private String clipdateComparatorValue = null;
	
	// generic authority objects
	private String domain = "";
	/**
	 * Static, so every instance shares the last connection fetched in startDocument. Both parse
	 * methods close it through GenericAuthorityProvider when the parse ends.
	 */
	private static GenericAuthority ga = null;

	/**
	 * Default constructor.
	 */
	public NovusPrismClipdateFilter() {
		super();
		init();
	}

	/**
	 * Constructor for chaining the filter to an XML reader.
	 * 
	 * @param parent
	 *            the parent reader
	 */
	public NovusPrismClipdateFilter(XMLReader parent) {
		super(parent);
		init();
	}

	public void init() {
		setRecognizedProperty(DOMAIN);
		setRecognizedProperty(UUID);
		setRecognizedProperty(LEGACYID);
		setRecognizedProperty(CLIPDATE_COMPARATOR_PATH);
		setRecognizedProperty(DOCUMENT_ELEMENTS);
		setRecognizedProperty(UPDATE_CLIPDATE_ON_DIFF);
		setRecognizedProperty(SET_CLIPDATE_ALL_DOCS);
	}

	/**
	 * Parse an XML document.
	 * 
	 * <p>The application can use this method to instruct the XML reader to begin parsing an XML document from any valid input source (a character stream, a byte stream, or a URI).</p>
	 * <p>Applications may not invoke this method while a parse is in progress (they should create a new XMLReader instead for each nested XML document). Once a parse is complete, an application may reuse the same XMLReader object, possibly with a different input source.</p>
	 * 
	 * @param systemId
	 * 			The system identifier (URI).
	 * @throws IOException
	 *            If there is a problem reading the file.
	 * @throws SAXException
	 * 			If any SAX error occurs.
	 * @see org.xml.sax.EntityResolver#resolveEntity(String,String)
	 * @see org.xml.sax.InputSource#setSystemId(String)
	 * @see org.xml.sax.InputSource#setByteStream(InputStream)
	 * @see org.xml.sax.InputSource#setCharacterStream(Reader)
	 */
	public void parse(String systemId) throws SAXException, IOException {
		// The finally block closes the Generic Authority connection whether the parse completes or
		// throws. A failure while closing is only logged, so it never replaces an exception from
		// the parse itself.
		try {
			super.parse(systemId);
		} finally {
			try {
				GenericAuthorityProvider.closeGenericAuthority();
			} catch (GAException ge) {
				super.logSevere(
					new StringBuffer()
						.append("Exception occured closing GenericAuthority connection.\n")
						.append(ge.getMessage())
						.toString());
			}
		}
	}
	
	/**
	 * Parse an XML document.
	 * 
	 * <p>The application can use this method to instruct the XML reader to begin parsing an XML document from any valid input source (a character stream, a byte stream, or a URI).</p>
	 * <p>Applications may not invoke this method while a parse is in progress (they should create a new XMLReader instead for each nested XML document). Once a parse is complete, an application may reuse the same XMLReader object, possibly with a different input source.</p>
	 * 
	 * @param input
	 * 			An InputSource object.
	 * @throws IOException
	 *            If there is a problem reading the file.
	 * @throws SAXException
	 * 			If any SAX error occurs.
	 * @see org.xml.sax.EntityResolver#resolveEntity(String,String)
	 * @see org.xml.sax.InputSource#setSystemId(String)
	 * @see org.xml.sax.InputSource#setByteStream(InputStream)
	 * @see org.xml.sax.InputSource#setCharacterStream(Reader)
	 */
	public void parse(InputSource input) throws SAXException, IOException {
		// Same close-on-exit rule as parse(String).
		try {
			super.parse(input);
		} finally {
			try {
				GenericAuthorityProvider.closeGenericAuthority();
			} catch (GAException ge) {
				super.logSevere(
					new StringBuffer()
						.append("Exception occured closing GenericAuthority connection.\n")
						.append(ge.getMessage())
						.toString());
			}
		}
	}

	/**
	 * Receive notification of the beginning of the document.
	 * <p>
	 * Initialize document-level variables.
	 * </p>
	 * 
	 * @throws org.xml.sax.SAXException
	 *             Any SAX exception, possibly wrapping another exception.
	 */
	public void startDocument() throws SAXException {
		// Check for presence of domain property. DOMAIN is mandatory. 
		if (propertyExists(DOMAIN)) {
			this.domain = getStringValue(DOMAIN);
		} else {
			super.logSevere("Missing " + DOMAIN + " property in conguration file.");
			throw new SAXException("Missing " + DOMAIN + " property in conguration file.");
		}
		
		// At least one of uuid or legacyID must be configured, otherwise the parse stops with a
		// SAXException.
		if (this.propertyExists(UUID) || this.propertyExists(LEGACYID) ) {
			// populate document-level variables
			if (this.propertyExists(UUID)) {
				this.uuidElement.addAll(getListValue(UUID));
				this.isUsingUUID = true;
			} else {
				this.legacyIDElement.addAll(getListValue(LEGACYID));
				this.isUsingLegacyID = true;
			}
			if (this.propertyExists(CLIPDATE_COMPARATOR_PATH)) {
				this.clipdateComparatorElement.addAll(getListValue(CLIPDATE_COMPARATOR_PATH));
				// Unfortunately, with current implementation of comparator element has to be a single element, not a full path
				// e.g. for comparatorElement /root/docs/entry, after comparing /root/docs/entry, the IndexMetadata element we'll be comparing is "entry" 
				// therefore get the last part of comparatorElement to compare when checking for diff.
				String fullPath = getStringValue(CLIPDATE_COMPARATOR_PATH);
				// Only the last segment is compared against IndexedMetadata names.
				// "/root/docs/entry" gives "entry", "entry" stays "entry", and a trailing slash as
				// in "/root/docs/" gives an empty name.
				if (fullPath.indexOf("/") != -1) {
						clipdateComparatorElementName = fullPath.substring(fullPath.lastIndexOf("/")+1);
				}
				else {
						clipdateComparatorElementName = fullPath;
				}
			} else {
				super.logSevere("You did not specify the checksum element name. ");
				throw new SAXException("You did not specify the checksum element name. ");
			}
			if (this.propertyExists(DOCUMENT_ELEMENTS)) {
				this.documentElements.addAll(getListValue(DOCUMENT_ELEMENTS));
			} else {
				super.logSevere("Missing CascadeTimestampFactory document list in conguration file.");
				throw new SAXException("Missing CascadeTimestampFactory document list in conguration file.");
			}
			if (this.propertyExists(UPDATE_CLIPDATE_ON_DIFF)) {
				this.setClipdateOnDiff =
					getBooleanValue(UPDATE_CLIPDATE_ON_DIFF);
			}
			if (this.propertyExists(SET_CLIPDATE_ALL_DOCS)) {
				this.setClipdateAllDocs =
					getBooleanValue(SET_CLIPDATE_ALL_DOCS);
			}
			// This check reduces the later test "setClipdateOnDiff || setClipdateAllDocs" to
			// setClipdateOnDiff alone. With setClipdateOnDiff false, no clipdate is ever written.
			if (this.setClipdateAllDocs && !this.setClipdateOnDiff) {
				// user expects that clipdate is only added when 2 comparator values are different. 
				// a clipdate is added on every document no matter what. This not an use case. Abort.
				super.logSevere("setClipdateAllDocs was set to 'true' and setClipdateOnDiff was set to 'false'. Process cannot continue");
				throw new SAXException("setClipdateAllDocs was set to 'true' and setClipdateOnDiff was set to 'false'.  Process cannot continue");
			}
			List identifierTypes = null;
			try {
				ga = GenericAuthorityProvider.getGenericAuthority();
				identifierTypes = ga.getIdentifierTypes();
			} catch (GAException ge) {
				super.logSevere(
					new StringBuffer()
						.append("Exception occurred while getting identifier types in Generic Authority.\n")
						.append(ge.getMessage())
						.toString());
				throw new SAXException(ge);
			}
			// The domain must exist as an identifier type before any lookup, so it is created and
			// committed here when missing.
			if (!identifierTypes.contains(this.domain)) {
				Properties oProps = new Properties();
				oProps.setProperty("name", this.domain.toString());
				try {
					ga.newIdentifierType(oProps);
					ga.commitTxn();
				} catch (GAException ge) {
					String errorMessage = ge.getMessage();
					if (!errorMessage.matches(IDENTIFIER_TYPE_ALREADY_EXISTS)) {
						super.logSevere(
							new StringBuffer()
								.append(
									"Exception occurred while creating new identifier type in Generic Authority.\n")
								.append(ge.getMessage())
								.toString());
						throw new SAXException(ge);
					} else {
						super.logInfo(
							new StringBuffer()
								.append(
									"Exception occurred while creating new identifier type in Generic Authority.\n")
								.append(ge.getMessage())
								.toString());						
					}
				} catch (SQLException se) {
					super.logSevere(
						new StringBuffer()
							.append(
								"Exception occurred while creating new identifier type in Generic Authority.\n")
							.append(se.getMessage())
							.toString());
					throw new SAXException(se);				
				}
			}
			// Forwarded only after configuration and the Generic Authority setup succeed, so a
			// failed setup emits no output.
			super.startDocument();
		} else {
			super.logSevere(
				"You did not specify the UUID and LegacyID element name. ");
			throw new SAXException(
				"Error--config file is missing element names for UUID or LegacyID in "
					+ "'NovusPrismClipdateFilter'");
		}
	}

	/**
	 * Receive notification of the beginning of an element.
	 * 
	 * <p>
	 * Captures UUID, legacy ID and comparator values taken from attributes and
	 * resets the element-specific variables when a document element starts.
	 * </p>
	 * 
	 * @param uri
	 *            the Namespace URI
	 * @param localName
	 *            The element's local name
	 * @param qName
	 *            The element's qualified (prefixed) name
	 * @param atts
	 *            The element's attribute list
	 * @throws org.xml.sax.SAXException
	 *             Any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.ContentHandler#startElement
	 */
	public void startElement(
		String uri,
		String localName,
		String qName,
		Attributes atts)
		throws SAXException {

		this.addElementContext(qName);
		String currentPath = this.getFullContext();
		charBuffer = null;
		
		// Entering a document element clears the values left by the previous document. This reset
		// runs before the attribute captures below, so the document element's own attributes count.
		if (this.documentElements.hasEntrySubstring(currentPath)) {
			this.isInDocument = true;
			// reset element-specific variables
			this.uuidValue = null;
			this.legacyIdValue = null;
			this.clipdateComparatorValue = null;
		}
		// Attribute values are captured at the start tag. Text content is used in endElement only
		// when no attribute value was found, so an attribute match takes precedence.
		int matchingAttrIndex = Element.getMatchingAttrIndex(this.uuidElement, currentPath, atts);
		if (matchingAttrIndex >= 0) {
			this.uuidValue = atts.getValue(matchingAttrIndex);
		}
		matchingAttrIndex = Element.getMatchingAttrIndex(this.legacyIDElement, currentPath, atts);
		if (matchingAttrIndex >= 0) {
			this.legacyIdValue = atts.getValue(matchingAttrIndex);
		}
		matchingAttrIndex = Element.getMatchingAttrIndex(this.clipdateComparatorElement, currentPath, atts);
		if (matchingAttrIndex >= 0) {
			this.clipdateComparatorValue = atts.getValue(matchingAttrIndex);
		}
		
		super.startElement(uri, localName, qName, atts);
	}

	/**
	 * Receive notification of character data.
	 * 
	 * <p>
	 * If the current element is being tracked, store the character data.
	 * </p>
	 * 
	 * @param ch
	 *            The characters from the XML document.
	 * @param start
	 *            The start position in the array.
	 * @param length
	 *            The number of characters to read from the array.
	 * @throws org.xml.sax.SAXException
	 *             Any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.ContentHandler#characters
	 */
	public void characters(char[] ch, int start, int length)
		throws SAXException {
		// Text is buffered only inside a document element, but it is always passed through
		// unchanged.
		if (this.isInDocument) {
			if (charBuffer == null) {
				charBuffer = new StringBuffer();
			}
			charBuffer.append(ch, start, length);
		}
		super.characters(ch, start, length);
	}

	/**
	 * Receive notification of the end of an element.
	 * <p>
	 * Add the clipdate element if the element is the last element in the relevant
	 * groups and if the clipdate was not already specified manually.
	 * </p>
	 * 
	 * @param uri
	 *            The Namespace URI, or the empty string if the element has no Namespace URI or if Namespace processing is not being performed.
	 * @param localName
	 *            The local name (without prefix), or the empty string if Namespace processing is not being performed.
	 * @param qName
	 *            The qualified XML 1.0 name (with prefix), or the empty string if qualified names are not available.	 
	 * @throws org.xml.sax.SAXException
	 * 			Any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.ContentHandler#endElement
	 */
	public void endElement(String uri, String localName, String qName)
		throws SAXException {

		String currentPath = this.getFullContext();
		boolean writeCurrentEndElement = false;
		// charBuffer holds all text since the previous start or end tag. For a leaf element that is
		// its own content.
		if (this.uuidValue == null && charBuffer != null && this.uuidElement.hasEntrySubstring(currentPath)) {
			this.uuidValue = charBuffer.toString();
		}
		if (this.legacyIdValue == null && charBuffer != null && this.legacyIDElement.hasEntrySubstring(currentPath)) {
			this.legacyIdValue = charBuffer.toString();			
		}
		if (this.clipdateComparatorValue == null && charBuffer != null && this.clipdateComparatorElement.hasEntrySubstring(currentPath)) {
			this.clipdateComparatorValue = charBuffer.toString();			
		}

		// The end tag of the element that completed the id and comparator pair is written first,
		// so prism-clipdate follows that element as a sibling rather than a child.
		// writeCurrentEndElement stays false on this path so the end tag is not written twice.
		if (this.isUsingUUID) {
			if (this.uuidValue != null && this.clipdateComparatorValue != null && !this.isClipdateSet) {
				// write current endElement out to output as an endElement
				super.endElement(uri, localName, qName);
				// all the information necessary to write a clipdate is present
				try {
					// The comparator changed: write the current timestamp. Unchanged with
					// setClipdateAllDocs: write the stored clipdate, or the current timestamp when
					// none is stored. Unchanged otherwise: write nothing.
					UUID uuid =
						new UUID(
							uuidValue);
					// check to see if we should actually add a clipdate
					if (this.setClipdateOnDiff || this.setClipdateAllDocs) {
						// update clipdate only this content changed
						if (comparatorDiffCheck(uuid)) {
							// set current clipdate 
							writeClipdate();
						} else if (setClipdateAllDocs) {
							// set previous clipdate again
							writeClipdate(getPreviousClipdate(uuid));
						}
					}
					// Set even when nothing was written, so later matches inside the same document
					// element are ignored.
					this.isClipdateSet = true;
				} catch (UUIDException ue) {
					// Transformation has already started - nothing we can do gracefully at this point.
					logSevere("Error generating UUID: ", ue);
					throw new SAXException("Error generating UUID: ", ue);
				} catch (GAException ge) {
					// A missing record gets a fresh timestamp. Any other Generic Authority error
					// ends the parse after this element's end tag has already been emitted.
					if (ge instanceof DataNotFoundException) {
						// no previous clipdate exists - just write a new clipdate
						writeClipdate();
						this.isClipdateSet = true;
					} else {
						logSevere("Unknown error accessing Generic Authority: ", ge);
						throw new SAXException("Unknown error accessing Generic Authority: ", ge);
					}
				} 
			} else {
				writeCurrentEndElement = true;
			}
		} else if (this.isUsingLegacyID) {
			if (this.legacyIdValue != null && this.clipdateComparatorValue != null && !this.isClipdateSet) {
				// write current endElement out to output as an endElement
				super.endElement(uri, localName, qName);
				// all the information necessary to write a clipdate is present
				try {
					// The legacy id is resolved to a UUID within the configured domain. From here
					// the same decision rules apply as on the uuid path.
					UUID uuid = ga.getUUID(Identifier.createIdentifier(domain, legacyIdValue));
					// check to see if we should actually add a clipdate
					if (this.setClipdateOnDiff || this.setClipdateAllDocs) {
						// update clipdate only this content changed
						if (comparatorDiffCheck(uuid)) {
							// set current clipdate 
							writeClipdate();
						} else if (setClipdateAllDocs) {
							// set previous clipdate again
							writeClipdate(getPreviousClipdate(uuid));
						}
					}
					this.isClipdateSet = true;
				} catch (GAException ge) {
					// As on the uuid path, a DataNotFoundException from the lookup or the metadata
					// reads leads to a fresh timestamp.
					if (ge instanceof DataNotFoundException) {
						// no previous clipdate exists - just write a new clipdate
						writeClipdate();
						this.isClipdateSet = true;
					} else {
						logSevere("Unknown error accessing Generic Authority: ", ge);
						throw new SAXException("Unknown error accessing Generic Authority: ", ge);
					}
				} catch (IdentifierFactoryException ife) {
		            logSevere("Error accessing Generic Authority IdentifierFactory: ", ife);
		            throw new SAXException("Error accessing Generic Authority IdentifierFactory: ", ife);
				} 
			} else {
				writeCurrentEndElement = true;
			}
		}
		
		// reset variables that only exist within document scope
		if (this.documentElements.hasEntrySubstring(currentPath)) {
			this.isInDocument = false;
			this.isClipdateSet = false;	
		}
		
		if (writeCurrentEndElement) {
			// write current endElement out to output as an endElement
			super.endElement(uri, localName, qName);
		}
		charBuffer = null;
		this.removeElementContext();
	}

	/**
	 * Called on close of document
	 * 
	 * @throws org.xml.sax.SAXException
	 * 			Any SAX exception, possibly wrapping another exception.
	 * @see org.xml.sax.ContentHandler#endDocument
	 */
	public void endDocument() throws SAXException {
		// Empties the element path so a reused filter starts the next parse at the root.
		this.clearContextStack();
		super.endDocument();
	}

	/**
	 * Compare existing IndexMetadata value against current content
	 * @param id		The UUID of the document in Generic Authority
	 * @return			True if the compare element values are different.
	 * @throws GAException
	 */
	private boolean comparatorDiffCheck(UUID id) throws GAException {
		// Only the entry whose name equals the last segment of the comparator path is compared. If
		// no such entry exists the result is false, so a missing stored comparator counts as
		// unchanged.
		boolean isDiff = false;
		List indexMetadataList = ga.getIndexedMetadata(id, domain);
		for (int i=0; i<indexMetadataList.size(); i++) {
			IndexedMetadata im = (IndexedMetadata)indexMetadataList.get(i);
			String imName = im.getName();
			String imValue = im.getValue();
			if (imName.equals(clipdateComparatorElementName)) {
				// Exact string comparison, so a difference in case or surrounding whitespace
				// counts as a change.
				if (!imValue.equals(clipdateComparatorValue)) {
					isDiff = true;
				}
			}
			if (isClipdateSet) {
				break;
			}
		}
		return isDiff;
	}

	/**
	 * Returns the clipdate value in Generic Authority for the given UUID
	 * @param 	id		The UUID of the document in Generic Authority
	 * @return 			The clipdate value. Null if it is not set.
	 * @throws GAException
	 */
	private String getPreviousClipdate(UUID id) throws GAException {
		// If several entries are named prism-clipdate, the last one in the list wins. Null means
		// none is stored.
		String prevClipdate = null;
		List indexMetadataList = ga.getIndexedMetadata(id, domain);
		for (int i=0; i<indexMetadataList.size(); i++) {
			IndexedMetadata im = (IndexedMetadata)indexMetadataList.get(i);
			String imName = im.getName();
			String imValue = im.getValue();
			if (imName.equals(CLIPDATE_ELEMENT_NAME)) {
				prevClipdate = imValue;
			}
			if (isClipdateSet) {
				break;
			}
		}
		return prevClipdate;
	}

	/**
	 * Writes a clipdate value in the form of the current timestamp
	 * @throws SAXException
	 */
	private void writeClipdate() throws SAXException {
		writeClipdate(null);
	}
	
	/**
	 * Writes the given clipdate value. If it is null, writes the current timestamp instead.
	 * @param 	prismClipdate		The clipdate value to write
	 * @throws SAXException
	 */
	private void writeClipdate(String prismClipdate) throws SAXException {
		// A null value, whether passed in directly or returned by getPreviousClipdate, becomes the
		// current timestamp from CascadeTimestampFactory.
		if (prismClipdate == null) {
			prismClipdate = CascadeTimestampFactory.getTimestamp();	
		} 
		// Written with no namespace and no attributes.
		super.startElement("", CLIPDATE_ELEMENT_NAME, CLIPDATE_ELEMENT_NAME, this.emptyAtts);
		super.characters(prismClipdate.toCharArray(), 0, prismClipdate.length());
		super.endElement("", CLIPDATE_ELEMENT_NAME, CLIPDATE_ELEMENT_NAME);
		
		// reset values for next document
		this.uuidValue = null;
		this.legacyIdValue = null;
		this.clipdateComparatorValue = null;
	}
}
