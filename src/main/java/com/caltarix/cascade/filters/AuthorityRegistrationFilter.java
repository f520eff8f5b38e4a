/*
 * Registers each sub-document of a SAX stream with a generic authority as the stream passes
 * through this filter. The events of a sub-document are held in documentBuffer, and the events of
 * its metadata block are held in metadataBuffer. The identifier texts found inside the block are
 * collected into StringBuffers. When the block closes, those identifiers decide whether the
 * authority is queried, updated or given a new identifier, and a MetadataFilter replays the block
 * with the missing identifier values added before it goes downstream. Documents whose block lacks
 * the required identifiers can go to an error file instead, and startDocument must run first
 * because it loads configuration and opens the authority connection that parse releases.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.Element;
import com.caltarix.cascade.util.GenericAuthorityProvider;
import com.caltarix.cascade.util.NASPretender;
import com.caltarix.cascade.util.SAXEventBuffer;
import com.westgroup.publishingservices.Identifier;
import com.westgroup.publishingservices.IdentifierFactoryException;
import com.westgroup.publishingservices.IndexedMetadata;
import com.westgroup.publishingservices.IndexedMetadataFactoryException;
import com.westgroup.publishingservices.genericauthority.DataNotFoundException;
import com.westgroup.publishingservices.genericauthority.GAException;
import com.westgroup.publishingservices.genericauthority.GenericAuthority;
import com.westgroup.publishingservices.uuidgenerator.UUID;
import com.westgroup.publishingservices.uuidgenerator.UUIDException;
import com.westgroup.publishingservices.uuidgenerator.UUIDFactory;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.CharArrayWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Keeps per-document parse state in instance fields that the SAX callbacks below set and read in
 * order. uuidFactory and preRegisteredMetaName are static, so they are shared by every instance.
 */
public class AuthorityRegistrationFilter extends ContextAwareBaseFilter {

  public AuthorityRegistrationFilter() {
    super();
    init();
  }

  public AuthorityRegistrationFilter(XMLReader parent) {
    super(parent);
    init();
  }

  /**
   * Declares every configuration key that startDocument reads, so the base filter accepts each of
   * them.
   */
  private void init () {
    setRecognizedProperty(DOMAIN);
    // UUID here is the String constant. The same simple name means the imported UUID class
    // wherever a type is expected, as in UUID[] or new UUID(...).
    setRecognizedProperty(UUID);
    setRecognizedProperty(LEGACYID);
    setRecognizedProperty(DOC_FAMILY_UUID);
    setRecognizedProperty(CANONICALID);
    setRecognizedProperty(ERROR_FILENAME);
    setRecognizedProperty(METADATA_BLOCK_ELEMENT);
    setRecognizedProperty(DOC_ELEMENTS);
    setRecognizedProperty(UPDATE_AUTHORITY_LOCATOR);
    setRecognizedProperty(INDEXED_METADATA_ELEMENTS);
    setRecognizedProperty(STORE_METADATA_BLOCK);
    setRecognizedProperty(PRE_REGISTERED_META_ELEM);
    setRecognizedProperty(PRE_REGISTERED_META_NAME);
  }

  /**
   * Overloading the parse as entry to cleanup generic authority resource.
   */
  public void parse(String systemId) throws SAXException, IOException {
    // The finally block runs whether or not parsing throws, releasing the error file and the
    // authority connection. A GAException from closing is rethrown as a SAXException and, because
    // it is thrown from finally, it replaces any exception the parse itself raised.
    try {
      super.parse(systemId);
    } finally {
      closeErrorFile();
      if (genericAuthority != null) {
        try {
          GenericAuthorityProvider.closeGenericAuthority();
        } catch (GAException e) {
          logSevere("Exception occured closing GenericAuthority connection.\n" +
            e.getMessage());
          throw new SAXException(e);
        }
        // Clearing the field makes the next startDocument fetch a fresh authority from
        // GenericAuthorityProvider.
        genericAuthority = null;
      }
    }
  }


  /**
   * Overloading the parse as entry to cleanup generic authority resource.
   */
  public void parse(InputSource input) throws SAXException, IOException {
    // Same cleanup as the String variant. Both entry points matter, because startDocument fetches
    // the authority only when this field is null.
    try {
      super.parse(input);
    } finally {
      closeErrorFile();
      if (genericAuthority != null) {
        try {
          GenericAuthorityProvider.closeGenericAuthority();
        } catch (GAException e) {
          logSevere("Exception occured closing GenericAuthority connection.\n" +
            e.getMessage());
          throw new SAXException(e);
        }
        genericAuthority = null;
      }
    }
  }


  /**
   * Loads configuration into fields, opens the authority and makes sure the domain exists as an
   * identifier type before any event is forwarded. An optional property that is absent leaves its
   * field at its current value, which is the declared default on a new instance. A missing DOMAIN
   * aborts the parse with a SAXException.
   */
  public void startDocument() throws SAXException {
    if (propertyExists(DOMAIN)) {
      domain = getStringValue(DOMAIN);
      if (propertyExists(UUID)) {
        uuidElement = getStringValue(UUID);
      }
      if (propertyExists(LEGACYID)) {
        legacyIDElement = getStringValue(LEGACYID);
      }
      if (propertyExists(DOC_FAMILY_UUID)) {
        docFamilyUuidElement = getStringValue(DOC_FAMILY_UUID);
      }
      if (propertyExists(CANONICALID)) {
        canonicalIDElement = getStringValue(CANONICALID);
      }
      if (propertyExists(ERROR_FILENAME)) {
        errorFilename = getStringValue(ERROR_FILENAME);
      }
      if (propertyExists(METADATA_BLOCK_ELEMENT)) {
        metadataBlock = getStringValue(METADATA_BLOCK_ELEMENT);
      }
      if (propertyExists(UPDATE_AUTHORITY_LOCATOR)) {
        // The flag is only handed on to GenericAuthorityProvider when the authority is fetched
        // below.
        updateAuthorityLocator = getBooleanValue(UPDATE_AUTHORITY_LOCATOR);
      }

      // The list is rebuilt at every document start. The StringBuffer that collects the
      // pre-registered value is created once and then reused; startElement clears it per element.
      if (propertyExists(PRE_REGISTERED_META_ELEM)) {
        preRegisteredMetaElemList = new CascadeArrayList();
        preRegisteredMetaElemList.addAll(getListValue(PRE_REGISTERED_META_ELEM));
        if (preRegisteredMetaCharBuffer == null) {
          preRegisteredMetaCharBuffer = new StringBuffer();
        }
      }
      if (propertyExists(PRE_REGISTERED_META_NAME)) {
        // preRegisteredMetaName is static, so the name set here is seen by every instance of this
        // filter.
        preRegisteredMetaName = getStringValue(PRE_REGISTERED_META_NAME);
      }
            
      // If getListValue throws, the assignment never happens and the default is added to the fresh
      // empty list. With no configuration, sub-documents are elements named document.
      try {
        docElements = new ArrayList();
        docElements = getListValue(DOC_ELEMENTS);
        if (docElements.isEmpty()) {
          docElements.add("document");
        }
      } catch (Exception e) {
        docElements.add("document");
      }

      // Process indexed metadat elements if present in configuration.
      if (propertyExists(INDEXED_METADATA_ELEMENTS)) {
        // An empty list is turned into null, so later code only has to test for null before
        // matching element paths.
        indexElementList = new CascadeArrayList();
        indexElementList.addAll(getListValue(INDEXED_METADATA_ELEMENTS));
        if (indexElementList.isEmpty()) {
          indexElementList = null;
        }
      }
      if (propertyExists(STORE_METADATA_BLOCK)) {
        storeMetadataBlock = getBooleanValue(STORE_METADATA_BLOCK);
      }

      // Lookup the location of the authority
      if (genericAuthority == null) {
        // The connection is opened once and kept until parse ends.
        try {
          genericAuthority = GenericAuthorityProvider.getGenericAuthority(updateAuthorityLocator);
        } catch (GAException e) {
          super.logSevere("Exception occurred while creating Generic Authority.\n" +
            e.getMessage());
          throw new SAXException(e);
        }
      }

      // Chec that the domain/identifier type exists.
      List identifierTypes = null;
      // The list of known identifier types decides whether the domain must be registered before
      // any document is processed.
      try {
        identifierTypes = genericAuthority.getIdentifierTypes();
      } catch (GAException e) {
        super.logSevere("Exception occurred while getting identifier types in Generic Authority.\n" +
          e.getMessage());
        throw new SAXException(e);
      }

      // Creates the domain type and commits it. A GAException whose whole message matches
      // IDENTIFIER_TYPE_ALREADY_EXISTS is taken to mean the type is present and is only logged at
      // info level. For example, "Identifier type already exists" matches, but "Error: Identifier
      // exists" does not, because the message must start with Identifier. Any other failure aborts
      // the parse.
      if (!identifierTypes.contains(domain)) {
        Properties oProps = new Properties();
        oProps.setProperty("name", domain.toString());
        try {
          genericAuthority.newIdentifierType(oProps);
          genericAuthority.commitTxn();
        } catch (GAException e) {
          String errorMessage = e.getMessage();
          if (!errorMessage.matches(IDENTIFIER_TYPE_ALREADY_EXISTS)) {
            super.logSevere("Exception occurred while creating new identifier type in Generic Authority.\n" +
            e.getMessage());
            throw new SAXException(e);
          } else {
            super.logInfo("Exception occurred while creating new identifier type in Generic Authority.\n" +
            e.getMessage());
          }
        } catch (SQLException e) {
          super.logSevere("Exception occurred while creating new identifier type in Generic Authority.\n" +
          e.getMessage());
          throw new SAXException(e);
        }
      }

      // Create a factory to get new UUIDs from.
      if (uuidFactory == null) {
        try {
          uuidFactory = new UUIDFactory();
        } catch (Exception e) {
          super.logSevere("Exception occurred while creating UUID Factory.\n" +
            e.getMessage());
          throw new SAXException(e);
        }
      }

      // Forwarded only after setup succeeds, so a failed configuration never starts the downstream
      // document.
      super.startDocument();
    } else {
      super.logSevere("Missing domain property in conguration file.");
      throw new SAXException("Missing domain property in conguration file.");
    }
  }


  /**
   * Routes each start tag to one of three places: the metadata buffer while inside a metadata
   * block of a sub-document, the document buffer while elsewhere in a sub-document, or straight
   * downstream outside any sub-document. The flags are set before routing, so the sub-document's
   * own start tag lands in documentBuffer and the metadata block's start tag lands in
   * metadataBuffer.
   */
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {

    // Pushed first so that getFullContext below already includes this element.
    // removeElementContext at the end of endElement pops it.
    addElementContext(qName);

    // The chain is exclusive: a name listed as a sub-document element is never also treated as the
    // metadata block or as an identifier element.
    if (docElements.contains(qName)) {
      // Clear and start buffering document.
      documentBuffer.setPassEvents(false);
      // From here events are held instead of passed on, until the end of the metadata block or the
      // matching end tag decides where they go.
      documentBuffer.setBuffering(true);
      documentFlag = true;
      // errorState is reset per sub-document, so one bad document sends only its own events to the
      // error file.
      errorState = false;

    } else if (qName.equals(metadataBlock)) {
      // The identifier texts and indexed metadata from the previous block are discarded, so values
      // cannot carry over between documents.
      uuidContent.delete(0, uuidContent.length());
      legacyIDContent.delete(0, legacyIDContent.length());
      docFamilyUuidContent.delete(0, docFamilyUuidContent.length());
      canonicalIDContent.delete(0, canonicalIDContent.length());
      indexedMetadataList = null;
      // Clean metadata buffer and start buffering.
      metadataBuffer.setPassEvents(false);
      metadataBuffer.setBuffering(true);
      metadataFlag = true;

    } else if (qName.equals(uuidElement)){
      // The identifier flags make characters append text to the matching content buffer until
      // endElement clears them.
      uuidFlag = true;

    } else if (qName.equals(legacyIDElement)) {
      legacyFlag = true;

    } else if (qName.equals(docFamilyUuidElement)) {
      docFamilyUuidFlag = true;  
     
    } else if (qName.equals(canonicalIDElement)) {
        canonicalFlag = true;  
    }

    if (documentFlag){
      if (metadataFlag) {
        // Both checks run for every element inside the block, and each is tested against the full
        // element path from getFullContext, not just qName.
        if (indexElementList != null && indexElementList.hasEntrySubstring(getFullContext())) {
          isIndexElement = true;
        }
        if (preRegisteredMetaElemList != null && preRegisteredMetaElemList.hasEntrySubstring(getFullContext())) {
          // If Element.getMatchingAttrIndex finds a matching attribute (an index of 0 or more),
          // that attribute's value becomes the pre-registered value and no text is collected.
          // Otherwise the buffer is cleared and characters collects the element's text.
          int index = Element.getMatchingAttrIndex(preRegisteredMetaElemList, getFullContext(), atts);
          if (index >= 0) {
            preRegisteredMetaCharBuffer.delete(0, preRegisteredMetaCharBuffer.length());
            preRegisteredMetaCharBuffer.append(atts.getValue(index));
            isPreRegisteredMetaElem = false;
          }
          else {
            preRegisteredMetaCharBuffer.delete(0, preRegisteredMetaCharBuffer.length());
            isPreRegisteredMetaElem = true;
          }
        }
        metadataBuffer.startElement(uri, localName, qName, atts);

      } else {
        documentBuffer.startElement(uri, localName, qName, atts);
          
      }
    } else {
      super.startElement(uri, localName, qName, atts);
      
    }
  }


  /**
   * Text follows the same three-way routing as start tags. Inside the metadata block, text is also
   * copied into at most one identifier buffer, checked in the order uuid, legacy id, doc family
   * uuid, canonical id. It is copied as well into the index and pre-registered buffers when those
   * are active, and it reaches metadataBuffer either way.
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (documentFlag) {
      if (metadataFlag) {
        if (uuidFlag) {
          uuidContent.append(ch, start, length);
        } else if (legacyFlag) {
          legacyIDContent.append(ch, start, length);
        } else if (docFamilyUuidFlag) {
          docFamilyUuidContent.append(ch, start, length);
        } else if (canonicalFlag) {
          canonicalIDContent.append(ch, start, length);
        }
        // Get chars for indexing if needed, then send chars to buffer.
        if (isIndexElement) {
          // Created lazily, so an index element with no text leaves the buffer null and endElement
          // adds no entry for it.
          if (indexMetadataCharBuffer == null) {
            indexMetadataCharBuffer = new StringBuffer();
          }
          indexMetadataCharBuffer.append(ch, start, length);
        }
        if (isPreRegisteredMetaElem) {
          preRegisteredMetaCharBuffer.append(ch, start, length);
        }
        metadataBuffer.characters(ch, start, length);

      } else {
        documentBuffer.characters(ch, start, length);

      }
    } else {
      super.characters(ch, start, length);

    }
  }


  /**
   * Forwards the end tag along the same route as startElement, then acts when a sub-document or a
   * metadata block closes. The element context is popped last, after all the processing that may
   * read it.
   */
  public void endElement(String uri, String localName, String qName) throws SAXException {
    if (documentFlag){
      if (metadataFlag) {
        // The end tag is buffered before any processing, so when the metadata block itself closes,
        // its own end tag is already in metadataBuffer when the block is replayed.
        metadataBuffer.endElement(uri, localName, qName);
        
        // Clearing the flag stops characters from appending further text to that identifier
        // buffer.
        if (qName.equals(uuidElement)){
          uuidFlag = false;
          
        } else if (qName.equals(legacyIDElement)){
          legacyFlag = false;
          
        } else if (qName.equals(docFamilyUuidElement)){
          docFamilyUuidFlag = false;
          
        } else if (qName.equals(canonicalIDElement)){    
          canonicalFlag = false;
        }
        if (isIndexElement) {
          try {
            // Each indexed element contributes one IndexedMetadata keyed by domain and element
            // name, with all its collected text as the value. The list lives until
            // createIndexedMetadata sends it.
            if (indexMetadataCharBuffer != null) {
              // Create the IndexedMetadata and add to list
              IndexedMetadata im = IndexedMetadata.createIndexedMetadata(domain, qName,
                indexMetadataCharBuffer.toString());
              if (indexedMetadataList == null) {
                indexedMetadataList = new ArrayList();
              }              
              indexedMetadataList.add(im);
            }
            // Clean up vars. 
            isIndexElement = false;
            // Nulling the buffer makes the next index element start with empty text.
            indexMetadataCharBuffer = null;
          } catch (IndexedMetadataFactoryException e) {
            logSevere("Exception occured while creating indexed metadata.\n" +
            e.getMessage());
            throw new SAXException(e);
          }
        }
        // Cleared at the end of any element inside the block, so pre-registered text is collected
        // only until the first end tag that follows.
        if (isPreRegisteredMetaElem) {
          isPreRegisteredMetaElem = false;
        }

      } else {
        documentBuffer.endElement(uri, localName, qName);

      }
    } else {
      super.endElement(uri, localName, qName);

    }

    // A sub-document ends. Its held events go to the error file when its metadata block failed,
    // and downstream otherwise. errorState is only set after the error writer is opened.
    if (docElements.contains(qName)){
      // Dump buffered document.
      documentFlag = false;
      if (errorState){
        // stop writting to file and dump to error file.
        if (errorFileWriter != null){
          documentBuffer.dumpEvents(errorFileWriter);
        }
      } else {
        // continue writting to your contenthandler.
        documentBuffer.dumpEvents(getContentHandler());
      }
      // Clearing the buffer and switching back to pass-through lets events between sub-documents
      // flow straight on.
      documentBuffer.clearEvents();
      documentBuffer.setBuffering(false);
      documentBuffer.setPassEvents(true);

    } else if (qName.equals(metadataBlock)){
      // The metadata block is complete, and the collected identifier texts choose one of the
      // branches below. At this point documentBuffer holds only the events from the sub-document
      // start up to the block, so dumping it first keeps the output in order. Later document
      // events stay buffered until the sub-document ends.
      metadataFlag = false;
      MetadataFilter metadataFilter = null;

      // Both branches reach the five-argument constructor with the same values, since the
      // three-argument one passes null for the two extra element names.
      if (docFamilyUuidElement == null && canonicalIDElement == null) {
        metadataFilter = new MetadataFilter(this, uuidElement, legacyIDElement);
      } else {
        metadataFilter = new MetadataFilter(this, uuidElement, legacyIDElement, docFamilyUuidElement, canonicalIDElement);
      }

      // error condition
      if (uuidContent.length() == 0 && legacyIDContent.length() == 0) {
        // A block with neither a UUID nor a legacy id cannot be registered.
        logInfo("\tError occured while processing. " +
                "\n\tThe UUID content or legacyIDContent is empty. " +
                " \n\tIt still processed rest of the files. " +
                "\n\tPlease check the output error file for the bad documents.");
        // If no error files is detected send all buffered content on its merry
        // way unmodified.
        if (errorFilename != null && !errorFilename.equals("")) {
          // errorState makes the end of this sub-document send its remaining buffered events to
          // the same error file.
          errorState = true;
          // The error file is opened on the first failing document of a parse and wrapped in one
          // root element that endDocument closes. FileOutputStream replaces any file already at
          // that path.
          if (errorFileWriter == null) {
            try {
              errorFileStream =
                new BufferedWriter(
                new OutputStreamWriter(
                new FileOutputStream(errorFilename),
                "UTF-8"));
              errorFileWriter = new EnhancedXMLWriterFilter(errorFileStream);
              errorFileWriter.startDocument();
              errorFileWriter.startElement("", "authority-registration-error-file", 
                "authority-registration-error-file", new AttributesImpl());
              
            } catch (UnsupportedEncodingException e) {
              logWarning("Unsupported encoding exception occured while opening error file.\n" + e.getMessage());
              throw new SAXException(e);

            } catch (FileNotFoundException e) {
              logWarning("Unable to open error file.\n" + e.getMessage());
              throw new SAXException(e);

            }
          }
          // Dump buffer to error file
          documentBuffer.dumpEvents(errorFileWriter);
          documentBuffer.clearEvents();
          // Written after the document prefix above, so the error file keeps the original event
          // order.
          metadataBuffer.dumpEvents(errorFileWriter);
          metadataBuffer.clearEvents();

        } else {
          // Dump buffer to output and let it be NULL-processed.
          documentBuffer.dumpEvents(getContentHandler());
          // Without an error file, the failing document passes downstream unchanged and nothing is
          // registered.
          documentBuffer.clearEvents();
          metadataBuffer.dumpEvents(getContentHandler());
          metadataBuffer.clearEvents();
        }

      } else if (propertyExists(CANONICALID) && (getStringValue(CANONICALID)).length() > 0
                 && canonicalIDContent.length() == 0) {
        
        // Applies only when CANONICALID is configured with a non-empty element name. A block whose
        // canonical id text is empty is then handled the same way as one missing both UUID and
        // legacy id.
        logInfo("\tError occured while processing. " +
                "\n\tThe CanonicalIDContent or CanonicalIDElement is empty. " +
                " \n\tIt still processed rest of the files. " +
                "\n\tPlease check the output error file for the bad documents.");

        if (errorFilename != null && !errorFilename.equals("")) {
          errorState = true;
          if (errorFileWriter == null) {
            try {
              errorFileStream =
                new BufferedWriter(
                new OutputStreamWriter(
                new FileOutputStream(errorFilename),
                "UTF-8"));
              errorFileWriter = new EnhancedXMLWriterFilter(errorFileStream);
              errorFileWriter.startDocument();
              errorFileWriter.startElement("", "authority-registration-error-file", 
                "authority-registration-error-file", new AttributesImpl());
              
            } catch (UnsupportedEncodingException e) {
              logWarning("Unsupported encoding exception occured while opening error file.\n" + e.getMessage());
              throw new SAXException(e);

            } catch (FileNotFoundException e) {
              logWarning("Unable to open error file.\n" + e.getMessage());
              throw new SAXException(e);

            }
          }
          documentBuffer.dumpEvents(errorFileWriter);
          documentBuffer.clearEvents();
          metadataBuffer.dumpEvents(errorFileWriter);
          metadataBuffer.clearEvents();

        } else {
          documentBuffer.dumpEvents(getContentHandler());
          documentBuffer.clearEvents();
          metadataBuffer.dumpEvents(getContentHandler());
          metadataBuffer.clearEvents();
        }
      } else {
        // ok to send to children to file or output.
        documentBuffer.dumpEvents(getContentHandler());
        // The document prefix is sent on before the block. In each branch below, the block itself
        // goes downstream only after registration.
        documentBuffer.clearEvents();

        // Only a legacy id is present, so the authority is asked for the UUID registered under
        // this domain and id. For example, domain legal with legacy id 123 looks up that pair. If
        // it is found, the UUID is written into the replayed block, the stored properties are
        // refreshed and the indexed metadata is replaced.
        if (uuidContent.length() == 0 && legacyIDContent.length() != 0) {
          UUID uuid = null;
          try {
            uuid = genericAuthority.getUUID(
                 Identifier.createIdentifier(domain, legacyIDContent.toString()));
            metadataFilter.setUuidContent(uuid.toString());

            if (docFamilyUuidContent.length() == 0 && canonicalIDContent.length() != 0) {
              try {
                // A doc family UUID is derived from the canonical id text with NASPretender and
                // CRC32 only when the block has none. The same rule repeats in every branch.
                metadataFilter.setdocFamilyUuidContent(NASPretender.getUUID(canonicalIDContent.toString(), "CRC32"));
              } catch (Exception e) {
                logSevere("Exception occured while generating doc family uuid.\n" + e.getMessage());
                throw new SAXException(e);
              }
            }

            // Replaying through the filter writes the new values into its events and gives
            // getMetatdata the serialized block to read.
            metadataBuffer.dumpEvents(metadataFilter);
            UUID[] uuidArray = {uuid};
            updateUUIDProperties(uuidArray, domain, legacyIDContent.toString(), metadataFilter.getMetatdata());
            // Should be called after the updateUUIDProperties as it blindly creates the uuid stuff.
            createIndexedMetadata(uuidArray);

          } catch (DataNotFoundException e) {
            // The legacy id is unknown to the authority, so a UUID is either found through the
            // pre-registered metadata value or newly generated.
            boolean preregisteredUuidFound = false;
            if (propertyExists(PRE_REGISTERED_META_ELEM)) {
              try {
                String [] metaName = {preRegisteredMetaName};
                String [] metaValue = {preRegisteredMetaCharBuffer.toString()};
                // Looks up UUIDs whose metadata named preRegisteredMetaName holds the collected
                // value. After duplicates are removed, a match is used only when exactly one UUID
                // remains, since maxUUIDMatchByIndexMetadata is 1. Two or more matches are logged
                // and ignored, and zero matches or a DataNotFoundException leave uuid null.
                List uuidList = genericAuthority.getUUIDsAllMetadataMatched(domain, metaName, metaValue);
                CascadeArrayList.removeDuplicate(uuidList);
                if (uuidList.size() > 0 && uuidList.size() <= maxUUIDMatchByIndexMetadata && metadataFilter.getUuidContent().length() == 0) {
                  uuid = (UUID)uuidList.get(0);
                }
                else if (uuidList.size() > maxUUIDMatchByIndexMetadata) {
                  logSevere("Multiple pre-registered uuids found for same metadata value");
                }
                // Cleared after the lookup, so a later document without the element does not reuse
                // this value.
                preRegisteredMetaCharBuffer.delete(0, preRegisteredMetaCharBuffer.length());
                // This is set only when the lookup yields a single match. Otherwise it stays
                // false, so the entry is then created with newIdentifier.
                preregisteredUuidFound = (uuid != null);
              } catch (UUIDException ue) {
                logSevere("Exception occured while creating UUID" + ue.getMessage());
                throw new SAXException(ue);
              } catch (DataNotFoundException uee) {
                // Don't do anything.
              } catch (GAException ge) {
                throw new SAXException(ge);
              }
            }
            // uuid is still null here unless the pre-registered lookup succeeded, because the
            // failed getUUID above never assigned it.
            if (uuid == null) {
              uuid = uuidFactory.getUUID();
            }
            // The chosen UUID, whether found or new, is written into the block on replay.
            metadataFilter.setUuidContent(uuid.toString());

            if (docFamilyUuidContent.length() == 0 && canonicalIDContent.length() != 0) {
              try {
                metadataFilter.setdocFamilyUuidContent(NASPretender.getUUID(canonicalIDContent.toString(), "CRC32"));
              } catch (Exception ex) {
                logSevere("Exception occured while generating doc family uuid.\n" + ex.getMessage());
                throw new SAXException(ex);
              }
            }

            metadataBuffer.dumpEvents(metadataFilter);
            try {
              UUID[] uuidArray = {uuid};
              // For a new entry, the identifier is built from one string joining domain and legacy
              // id with a colon; for example, legal and 123 give legal:123.
              Identifier[] identifierArray = {Identifier.createIdentifier(domain + ":" + legacyIDContent.toString())};
              String[] metadataArray = new String[1];

              // A true flag updates properties on uuidArray[0], which holds the matched UUID,
              // instead of creating a new identifier.
              if (preregisteredUuidFound) {
                preregisteredUuidFound = false;
                // uuidArray[0] should hold the value - update rest.
                updateUUIDProperties(uuidArray, domain, legacyIDContent.toString(), metadataFilter.getMetatdata());
              } else {
                // With storeMetadataBlock off, only an empty metadata.block element is stored
                // instead of the serialized block.
                if (storeMetadataBlock) {
                  metadataArray[0] = metadataFilter.getMetatdata();
                } else {
                  metadataArray[0] = "<metadata.block/>";
                }
                // Only a UUID that matched no pre-registered entry gets a new identifier here,
                // committed at once.
                genericAuthority.newIdentifier(uuidArray, identifierArray, metadataArray);
                genericAuthority.commitTxn();
              }
                // These must be called wholesale they blindly set everything.
              createIndexedMetadata(uuidArray);
            } catch (IdentifierFactoryException ex) {
              logSevere("Exception occured while creating an Identifier for Generic Authority.\n" +ex.getMessage());
              throw new SAXException(ex);
            } catch (GAException ex) {
              logSevere("Exception occured while interacting with Generic Authority.\n" +ex.getMessage());
              throw new SAXException(ex);
            } catch (SQLException ex) {
              logSevere("Exception occured while commiting transaction in Generic Authority.\n" +ex.getMessage());
              throw new SAXException(ex);
            }
          } catch (IdentifierFactoryException ex) {
            logSevere("Exception occured while creating an Identifier for Generic Authority.\n" +ex.getMessage());
            throw new SAXException(ex);
          } catch (GAException ex) {
            logSevere("Exception occured while interacting with Generic Authority.\n" +ex.getMessage());
            throw new SAXException(ex);
          }

          // The filter holds the rewritten block, and that is what goes downstream; the original
          // events in metadataBuffer are discarded.
          metadataFilter.dumpEvents(getContentHandler());
          metadataFilter.clearEvents();
          metadataBuffer.clearEvents();
        } else if (uuidContent.length() != 0 && legacyIDContent.length() == 0) {

          try {
            // Only a UUID is present, so the identifier stored for it supplies the legacy id
            // written into the block, and its type and value are kept when the properties are
            // refreshed. new UUID may throw UUIDException for text it cannot parse, which is
            // handled at the end of this branch.
            Identifier identifier = genericAuthority.getIdentifier(new UUID(uuidContent.toString()));
            metadataFilter.setLegacyIDContent(identifier.getValue());

            if (docFamilyUuidContent.length() == 0 && canonicalIDContent.length() != 0) {
              try {
                metadataFilter.setdocFamilyUuidContent(NASPretender.getUUID(canonicalIDContent.toString(), "CRC32"));
              } catch (Exception e) {
                logSevere("Exception occured while generating doc family uuid.\n" + e.getMessage());
                throw new SAXException(e);
              }
            }

            metadataBuffer.dumpEvents(metadataFilter);
            UUID[] uuidArray = {new UUID(uuidContent.toString())};
            updateUUIDProperties(uuidArray, identifier.getType(), identifier.getValue(), metadataFilter.getMetatdata());
            // These must be called wholesale they blindly set everything.
            createIndexedMetadata(uuidArray);

          } catch (DataNotFoundException e) {
            // The UUID is unknown, so its own text is used as the legacy id in the block and in
            // the identifier domain:uuid created below.
            metadataFilter.setLegacyIDContent(uuidContent.toString());

            if (docFamilyUuidContent.length() == 0 && canonicalIDContent.length() != 0) {
              try {
                metadataFilter.setdocFamilyUuidContent(NASPretender.getUUID(canonicalIDContent.toString(), "CRC32"));
              } catch (Exception ex) {
                logSevere("Exception occured while generating doc family uuid.\n" + ex.getMessage());
                throw new SAXException(ex);
              }
            }
            metadataBuffer.dumpEvents(metadataFilter);
            try {
              UUID[] uuidArray = {new UUID(uuidContent.toString())};
              Identifier[] identifierArray = {Identifier.createIdentifier(domain + ":" + uuidContent.toString())};
              String[] metadataArray = new String[1];

              if (storeMetadataBlock) {
                metadataArray[0] = metadataFilter.getMetatdata();
              } else {
                metadataArray[0] = "<metadata.block/>";
              }

              genericAuthority.newIdentifier(uuidArray, identifierArray, metadataArray);
              // These must be called wholesale they blindly set everything.
              createIndexedMetadata(uuidArray);
            } catch (IdentifierFactoryException ex) {
              logSevere("Exception occured while creating an Identifier for Generic Authority.\n" +ex.getMessage());
              throw new SAXException(ex);
            } catch (GAException ex) {
              logSevere("Exception occured while interacting with Generic Authority.\n" +ex.getMessage());
              throw new SAXException(ex);
            } catch (UUIDException ex) {
              logSevere("Exception occured while creating UUID object.\n" +ex.getMessage());
              throw new SAXException(ex);
            }
          } catch (GAException e) {
            logSevere("Exception occured while interacting with Generic Authority.\n" +e.getMessage());
            throw new SAXException(e);
          } catch (UUIDException e) {
            logSevere("Exception occured while creating UUID object.\n" +e.getMessage());
            throw new SAXException(e);
          }

          metadataFilter.dumpEvents(getContentHandler());
          metadataFilter.clearEvents();
          metadataBuffer.clearEvents();
        } else if (uuidContent.length() != 0 && legacyIDContent.length() != 0) {

          // Both ids are present, so no identifier text is replaced. The block is serialized here
          // straight into a char array rather than through getMetatdata.
          CharArrayWriter metadata = new CharArrayWriter();
          EnhancedXMLWriterFilter outputSource =
            new EnhancedXMLWriterFilter(new BufferedWriter(metadata));

          // When a doc family UUID must be derived, the block is run through the filter and the
          // rewritten events are copied back into metadataBuffer. That way both the stored block
          // and the forwarded block contain the derived value.
          if (docFamilyUuidContent.length() == 0 && canonicalIDContent.length() != 0) {
            try {
              metadataFilter.setdocFamilyUuidContent(NASPretender.getUUID(canonicalIDContent.toString(), "CRC32"));
            } catch (Exception e) {
              logSevere("Exception occured while generating doc family uuid.\n" + e.getMessage());
              throw new SAXException(e);
            }
            metadataBuffer.dumpEvents(metadataFilter);
            metadataBuffer.clearEvents();
            metadataFilter.dumpEvents(metadataBuffer);
          }

          // Serializes the block for storage; the same buffer is dumped downstream at the end of
          // this branch.
          metadataBuffer.dumpEvents(outputSource);
          outputSource.endDocument();

          try {
            // If the UUID is known, its properties are refreshed with the stored identifier's type
            // and value, not the legacy id text from the document. Otherwise a new identifier is
            // built from domain and legacy id passed as two arguments.
            Identifier identifier = genericAuthority.getIdentifier(new UUID(uuidContent.toString()));
            UUID[] uuidArray = {new UUID(uuidContent.toString())};
            updateUUIDProperties(uuidArray, identifier.getType(), identifier.getValue(), metadata.toString());
            createIndexedMetadata(uuidArray);
          } catch (DataNotFoundException e) {
            try {
              UUID[] uuidArray = {new UUID(uuidContent.toString())};
              Identifier[] identifierArray = {Identifier.createIdentifier(domain, legacyIDContent.toString())};
              String[] metadataArray = new String[1];

              if (storeMetadataBlock) {
                metadataArray[0] = metadata.toString();
              } else {
                metadataArray[0] = "<metadata.block/>";
              }

              genericAuthority.newIdentifier(uuidArray, identifierArray, metadataArray);
              // These must be called wholesale they blindly set everything.
              createIndexedMetadata(uuidArray);
            } catch (IdentifierFactoryException ex) {
              logSevere("Exception occured while creating an Identifier for Generic Authority.\n" +ex.getMessage());
              throw new SAXException(ex);
            } catch (GAException ex) {
              logSevere("Exception occured while interacting with Generic Authority.\n" +ex.getMessage());
              throw new SAXException(ex);
            } catch (UUIDException ex) {
              logSevere("Exception occured while creating UUID object.\n" +ex.getMessage());
              throw new SAXException(ex);
            }
          } catch (GAException e) {
            logSevere("Exception occured while interacting with Generic Authority.\n" +e.getMessage());
            throw new SAXException(e);
          } catch (UUIDException e) {
            logSevere("Exception occured while creating UUID object.\n" +e.getMessage());
            throw new SAXException(e);
          }

          // The block goes downstream unchanged, apart from any derived doc family UUID.
          metadataBuffer.dumpEvents(getContentHandler());
          metadataBuffer.clearEvents();

        }
      }
    }
    // Popped for every end tag, matching the push at the top of startElement.
    removeElementContext();
  }

  /**
   * Closes the error file's root element and the file before the downstream document ends. The
   * writer exists only if some document in this parse failed.
   */
  public void endDocument() throws SAXException {
    if (errorFileWriter != null) {
      errorFileWriter.endElement("", "authority-registration-error-file", "authority-registration-error-file");
      errorFileWriter.endDocument();
      closeErrorFile();
    }
    super.endDocument();
  }

  /**
   * A close is attempted only when a file was opened. A failed close is logged and not rethrown,
   * and both fields are nulled either way, so a later parse opens the file again.
   */
  private void closeErrorFile() {
    if (errorFileStream != null) {
      try {
        errorFileStream.close();
      } catch (IOException e) {
        logWarning("Unable to close error file.\n" + e.getMessage());
      }
    }
    errorFileStream = null;
    errorFileWriter = null;
  }

  /**
   * Overwrites the authority properties of the given UUID with type, value and metadata. Only one
   * Properties entry is built, so it pairs with uuidArray[0]; every caller here passes a
   * one-element array.
   */
  public void updateUUIDProperties(UUID[] uuidArray, String domainName, String legacyIdParm, String metadata) throws GAException, SAXException {
    Properties [] props = new Properties[1];
    props[0] = new Properties();
    props[0].setProperty("type", domainName);

    props[0].setProperty("value", legacyIdParm);

    if (storeMetadataBlock) {
      props[0].setProperty("metadata", metadata);
    } else {
      props[0].setProperty("metadata", "<metadata.block/>");
    }
    genericAuthority.setUUIDProperties(uuidArray, props);
  }

  /**
   * Replaces the indexed metadata collected from the current block: existing entries for the UUIDs
   * in this domain are deleted, then the new ones are added to uuidArray[0]. Does nothing when the
   * block had no indexed elements. The list is nulled in finally, so it is sent at most once even
   * if the authority call fails.
   */
  public void createIndexedMetadata(UUID [] uuidArray) throws GAException {
    if (indexedMetadataList != null) {
      IndexedMetadata[] indexedMetadataArray = new IndexedMetadata[indexedMetadataList.size()];
      indexedMetadataArray = (IndexedMetadata [] ) indexedMetadataList.toArray(indexedMetadataArray);
      try {
        genericAuthority.deleteIndexedMetadata(uuidArray, domain, indexedMetadataArray);
        genericAuthority.newIndexedMetadata(uuidArray[0], domain, indexedMetadataArray);
      } catch (GAException e) {
        // The message is printed to standard output and the exception is rethrown for the caller
        // to wrap.
        System.out.println(e.getMessage());
        throw e;
      } finally {
        indexedMetadataList = null;
      }
    }
  }

  /**
   * Configuration property keys. Note that DOC_ELEMENTS reads the key subDocElements.
   */
  static public final String DOMAIN = "domain";
  static public final String UUID = "uuid";
  static public final String LEGACYID = "legacyID";
  static public final String DOC_FAMILY_UUID = "docFamilyUuid";
  static public final String CANONICALID = "canonicalID";
  static public final String ERROR_FILENAME = "errorFilename";
  static public final String DOC_ELEMENTS = "subDocElements";
  static public final String METADATA_BLOCK_ELEMENT = "metadataBlockElement";
  static public final String UUID_PRIORITY = "uuidPriority";
  static public final String UPDATE_AUTHORITY_LOCATOR = "updateAuthorityLocator";
  static public final String INDEXED_METADATA_ELEMENTS = "indexedMetadataElements";
  static public final String PRE_REGISTERED_META_ELEM = "preRegisteredMetaElem";
  static public final String PRE_REGISTERED_META_NAME = "preRegisteredMetaName";
  static public final String STORE_METADATA_BLOCK = "storeMetadataBlock";


  /**
   * The element names below are defaults used when the matching property is absent. The
   * StringBuffers hold the text of the current metadata block and are cleared when a new block
   * starts.
   */
  private String domain = "";
  private String uuidElement = "md.uuid";
  private String legacyIDElement = "md.legacy.id";
  private StringBuffer uuidContent = new StringBuffer();
  private StringBuffer legacyIDContent = new StringBuffer();
  private String canonicalIDElement = "md.primary.cite";
  private String docFamilyUuidElement = "md.doc.family.uuid";
  private StringBuffer docFamilyUuidContent = new StringBuffer();
  private StringBuffer canonicalIDContent = new StringBuffer();
  private String metadataBlock = "metadata.block";
  private StringBuffer indexMetadataCharBuffer = null;
  private StringBuffer preRegisteredMetaCharBuffer = null;
  /**
   * An error file is written only when this is non-null and non-empty.
   */
  private String errorFilename = "";
  public static String preRegisteredMetaName = "PRE-REGISTERED-METADATA";
  /**
   * The highest number of distinct UUIDs a pre-registered lookup may return and still be used.
   * With a value of 1, the match must be unique.
   */
  private final static int maxUUIDMatchByIndexMetadata = 1;

  private List docElements = null;
  private CascadeArrayList indexElementList = null;
  private CascadeArrayList preRegisteredMetaElemList = null;
  private ArrayList indexedMetadataList = null;

  private final static String IDENTIFIER_TYPE_ALREADY_EXISTS = "(Identifier.*exists.*)";
  private final static String EMPTY_METADATA_BLOCK = "<metadata.block/>";

  /**
   * Flags tracking where the current event sits: inside an identifier element, a sub-document, a
   * metadata block, or a sub-document whose block failed. MetadataFilter also sets and clears the
   * four identifier flags while replaying.
   */
  private boolean uuidFlag = false;
  private boolean legacyFlag = false;
  private boolean docFamilyUuidFlag = false;
  private boolean canonicalFlag = false;
  private boolean documentFlag = false;
  private boolean metadataFlag = false;
  private boolean errorState = false;

  private boolean updateAuthorityLocator = true;
  private boolean isIndexElement = false;
  private boolean isPreRegisteredMetaElem = false;
  /**
   * When false, only <metadata.block/> is stored in the authority in place of the serialized
   * block.
   */
  private boolean storeMetadataBlock = true;
  private GenericAuthority genericAuthority = null;
  private static UUIDFactory uuidFactory = null;

  /**
   * Reused for every sub-document and emptied with clearEvents after each dump.
   */
  private SAXEventBuffer documentBuffer = new SAXEventBuffer();
  private SAXEventBuffer metadataBuffer = new SAXEventBuffer();

  private EnhancedXMLWriterFilter errorFileWriter = null;
  private BufferedWriter errorFileStream = null;
  private Properties props = null;

  /**
   * Event buffer that replays a metadata block with replacement identifier values. Events arrive
   * through the SAX methods and are recorded for a later dumpEvents or getMetatdata. It uses the
   * owner's identifier flags to tell which identifier element is open.
   */
  private static class MetadataFilter extends SAXEventBuffer {

    /**
     * Create an instance of the MetadataFilter for content manipulation.
     */
    public MetadataFilter(AuthorityRegistrationFilter owner, String uuidElement, String legacyIDElement) {
      this(owner, uuidElement, legacyIDElement, null, null);
    }

    /**
     * Create an instance of the MetadataFilter for content manipulation.
     */
    public MetadataFilter(AuthorityRegistrationFilter owner, String uuidElement, String legacyIDElement, String docFamilyUuidElement, String canonicalIDElement) {
      this.owner = owner;
      this.uuidContent = new String();
      this.legacyIDContent = new String();
      this.uuidElement = null;
      this.legacyIDElement = null;
      this.docFamilyUuidContent = new String();
      this.canonicalIDContent = new String();
      this.docFamilyUuidElement=null;
      this.canonicalIDElement=null;

      this.uuidElement = uuidElement;
      this.legacyIDElement = legacyIDElement;
      this.docFamilyUuidElement = docFamilyUuidElement;
      this.canonicalIDElement = canonicalIDElement;
      // Recording events instead of forwarding them lets the caller send the rewritten block both
      // to a serializer and downstream.
      setPassEvents(false);
      setBuffering(true);
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
      if (qName.equals(uuidElement)){
        owner.uuidFlag = true;

      } else if (qName.equals(legacyIDElement)) {
        owner.legacyFlag = true;

      } else if (qName.equals(docFamilyUuidElement)) {
        owner.docFamilyUuidFlag = true;

      } else if (qName.equals(canonicalIDElement)) {
        owner.canonicalFlag = true;
      }
      super.startElement(uri, localName, qName, atts);
    }

    /**
     * Original text is kept only if some replacement value is non-empty and its element is not the
     * one currently open. For example, with only a new UUID set, text inside the uuid element is
     * dropped and all other text is kept; with every replacement empty, all text is dropped. Each
     * call site sets at least one value before replaying.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
      if (!owner.uuidFlag && uuidContent.length() != 0
          || !owner.legacyFlag && legacyIDContent.length() != 0
          || !owner.docFamilyUuidFlag && docFamilyUuidContent.length() != 0 
          || !owner.canonicalFlag && canonicalIDContent.length() != 0) {
        super.characters(ch, start, length);
      }
    }

    /**
     * At the end of an identifier element, its replacement value, if non-empty, is added as text
     * just before the end tag.
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
      if (qName.equals(uuidElement)){
        owner.uuidFlag = false;
        if (uuidContent.length() != 0) {
          super.characters(uuidContent.toCharArray(), 0, uuidContent.length());
        }
      } else if (qName.equals(legacyIDElement)){
        owner.legacyFlag = false;
        if (legacyIDContent.length() != 0){
          super.characters(legacyIDContent.toCharArray(), 0, legacyIDContent.length());
        }
      } else if (qName.equals(docFamilyUuidElement)){
        owner.docFamilyUuidFlag = false;
        if (docFamilyUuidContent.length() != 0){
          super.characters(docFamilyUuidContent.toCharArray(), 0, docFamilyUuidContent.length());
        }
      } else if (qName.equals(canonicalIDElement)){
        owner.canonicalFlag = false;
        if (canonicalIDContent.length() != 0){
          super.characters(canonicalIDContent.toCharArray(), 0, canonicalIDContent.length());
        }
      }
      super.endElement(uri, localName, qName);
    }

    public String getUuidContent() {
      return uuidContent;
    }

    public void setUuidContent(String uuidContent) {
      this.uuidContent = uuidContent;
    }

    public void setLegacyIDContent(String legacyIDContent) {
      this.legacyIDContent = legacyIDContent;
    }

    public void setdocFamilyUuidContent(String docFamilyUuidContent) {
      this.docFamilyUuidContent = docFamilyUuidContent;
    }

    public void setCanonicalIDContent(String canonicalIDContent) {
      this.canonicalIDContent = canonicalIDContent;
    }

    /**
     * Serializes the recorded events into a string. OutputStreamWriter is built without a charset,
     * so the bytes use the platform default, and ByteArrayOutputStream.toString decodes with that
     * same default.
     */
    public String getMetatdata() throws SAXException {

      ByteArrayOutputStream metadata = new ByteArrayOutputStream();

      try {
        EnhancedXMLWriterFilter outputSource =
          new EnhancedXMLWriterFilter(new BufferedWriter(
                                      new OutputStreamWriter(
                                      metadata)));

        outputSource.setDocDec(false);
        outputSource.setEncoding("UTF-8");
        outputSource.startDocument();
        dumpEvents(outputSource);
        outputSource.endDocument();

      } catch (SAXException e) {
        super.logWarning("Exception occured while retrieving metadata from buffer.\n" +e.getMessage());
        throw new SAXException(e);
      }
      return metadata.toString();

    }

    private String uuidContent;
    private String legacyIDContent;
    private String uuidElement;
    private String legacyIDElement;
    private String docFamilyUuidContent;
    private String canonicalIDContent;
    private String docFamilyUuidElement;
    private String canonicalIDElement;

    /**
     * The enclosing filter whose private identifier flags this buffer reads and writes.
     */
    private final AuthorityRegistrationFilter owner;
  }

}
