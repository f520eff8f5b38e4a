package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.SAXEventBuffer;
import com.westgroup.publishingservices.uuidgenerator.UUIDFactory;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 *
 *  Wraps sub document elements in a Novus document wrapper
 * 
 **/
public class SAXNovusWrapperFilter extends SAXEventBuffer {


  // name of currently processed XML element
  private String currentElement;

  // filter parameters
  private String dataidValue;
  private String controlValue;
  private String keepRootElement;
  private String rootElement;
  private String metadataBlockElement;
  private String uuidElement;
  private String prismClipdateElement;
  private StringBuffer prismClipdateBuffer = null;
  private boolean isPrismClipdate = false;
  private String prismStylesheetElement;
  private StringBuffer prismStylesheetBuffer = null;
  private boolean isPrismStylesheet = false;
  private String generateUUID;
  private String notify;
  private StringBuffer uuidContent = new StringBuffer();
  private boolean uuidFlag = false;
  private String keepMetadataInDocbody = "false";
  private String keepMdWrapperInNMetadata = "true";
  
  // Keep track of the documents we're transforming
  private List docElements;
  private String curDocElement = "";
  // Need to keep track of attributes of currently processed document
  // element, since we store away the element name as well
  private AttributesImpl curDocElementAtts = null;
  // Empty attributes for the generated wrapper elements
  private AttributesImpl emptyAtts = new AttributesImpl();
  
  private int documentCounter;
  private String keepOutsideWrappers;
  private String treatZeroDocsAsFatal;
  private boolean withinDocElement = false;
  private boolean uuidFound = false;
  
  // shared UUID factory
  private static UUIDFactory uuidFactory;

  // value of the 'lang' attribute of 'n-load'
  private String languageAttr;

  /**
   * Need a buffer to collect document data not contained with metadata or docbody
   * in case it wants to be written back out
   *
   **/
  private SAXEventBuffer preMetadataDocElemBuffer = new SAXEventBuffer();

  
  /*
   * Keep track of whether we started processing the metadata block for a
   *  given document element 
   */
  private boolean startedProcessingMetadata;
  
  /*
   * XML configuration properties as defined in xml config file
   */
  public static final String DOC_ELEMENTS = "subDocElements";
  public static final String DATAID_VALUE = "dataidValue";
  public static final String NOTIFY= "notify"; 
  public static final String KEEP_ROOT_ELEMENT = "keepRootElement";
  public static final String CONTROL_VALUE = "controlValue";
  public static final String METADATA_BLOCK_ELEMENT = "metadataBlockElement";
  public static final String UUID_ELEMENT = "uuidElement";
  public static final String PRISM_CLIPDATE_ELEMENT = "prismClipdateElement";
  public static final String PRISM_STYLESHEET_ELEMENT = "prismStylesheetElement";
  public static final String KEEP_OUTSIDE_WRAPPERS = "keepOutsideWrappers";
  public static final String TREAT_ZERO_DOCS_AS_FATAL = "treatZeroDocsAsFatal";
  public static final String GENERATE_UUID = "generateUUID";

  // 'lang' attribute of 'n-load'
  public static final String LANGUAGE_ATTRIBUTE = "languageAttribute";

  public static final String KEEP_METADATA_IN_DOC_BODY = "keepMetadataInDocBody";
  public static final String KEEP_MD_WRAPPER_IN_NMETADATA = "keepMdWrapperInNMetadata";

  public SAXNovusWrapperFilter() {
     super();
     init(); 
  }
  
  public SAXNovusWrapperFilter(XMLReader parent) {
    super(parent);
    init();
  }
  
  private void init() {
    setRecognizedProperty(DOC_ELEMENTS);
    setRecognizedProperty(KEEP_ROOT_ELEMENT);
    setRecognizedProperty(DATAID_VALUE);
    setRecognizedProperty(CONTROL_VALUE);
    setRecognizedProperty(METADATA_BLOCK_ELEMENT);
    setRecognizedProperty(UUID_ELEMENT);
    setRecognizedProperty(KEEP_OUTSIDE_WRAPPERS);
    setRecognizedProperty(TREAT_ZERO_DOCS_AS_FATAL);
    setRecognizedProperty(GENERATE_UUID);

    // support for 'lang' attribute of 'n-load'
    setRecognizedProperty(LANGUAGE_ATTRIBUTE);

    setRecognizedProperty(NOTIFY);

    // keep metadata in docbody functionality
    setRecognizedProperty(KEEP_METADATA_IN_DOC_BODY);
    setRecognizedProperty(KEEP_MD_WRAPPER_IN_NMETADATA);

    setRecognizedProperty(PRISM_CLIPDATE_ELEMENT);
    setRecognizedProperty(PRISM_STYLESHEET_ELEMENT);

    setBuffering(false);
    
    setPassEvents(true);
    
    rootElement = "";
    
    documentCounter = 0;
    
    withinDocElement = false;
    
  }
  
  
  public void startDocument() throws SAXException {
    docElements = getListValue(DOC_ELEMENTS);
    if ((docElements == null) || "".equals(docElements)) {
      throw new SAXException("SAXNovusWrapperFiler: Must supply sub document element(s) in the config file");
    }

    dataidValue = getStringValue(DATAID_VALUE);
    if ((dataidValue == null) || "".equals(dataidValue)) {
      dataidValue = "NOVUS_PREP_DEFAULT_DATA_ID";
    }
    
    notify = getStringValue(NOTIFY);
    
    keepRootElement = getStringValue(KEEP_ROOT_ELEMENT);
    // Boolean parameters are upper-cased and checked here so later code can compare them exactly
    // with "TRUE" or "FALSE". A missing or empty value takes the default.
    if ((keepRootElement != null) && !"".equals(keepRootElement)) {
      keepRootElement = keepRootElement.toUpperCase();
      if (!keepRootElement.equals("TRUE") && !keepRootElement.equals("FALSE")) {
        throw new SAXException("SAXNovusWrapperFiler: The value for the " 
                              + KEEP_ROOT_ELEMENT + " parameter is invalid. Value must be 'true' or 'false'");
      }
    } else {
      keepRootElement = "FALSE";
    }
    
    // keep metadata functionality
    keepMetadataInDocbody = getStringValue(KEEP_METADATA_IN_DOC_BODY);
    if ((keepMetadataInDocbody != null) && !"".equals(keepMetadataInDocbody)) {
      keepMetadataInDocbody = keepMetadataInDocbody.toUpperCase();
      if (!keepMetadataInDocbody.equals("TRUE") && !keepMetadataInDocbody.equals("FALSE")) {
        throw new SAXException("SAXNovusWrapperFiler: The value for the " 
                              + "keepMetadataInDocbody parameter is invalid. Value must be 'true' or 'false'");
      }
    } else {
      keepMetadataInDocbody = "FALSE";
    }

    keepMdWrapperInNMetadata = getStringValue(KEEP_MD_WRAPPER_IN_NMETADATA);
    if ((keepMdWrapperInNMetadata != null) && !"".equals(keepMdWrapperInNMetadata)) {
      keepMdWrapperInNMetadata = keepMdWrapperInNMetadata.toUpperCase();
      if (!keepMdWrapperInNMetadata.equals("TRUE") && !keepMdWrapperInNMetadata.equals("FALSE")) {
        throw new SAXException("SAXNovusWrapperFiler: The value for the " 
                              + KEEP_MD_WRAPPER_IN_NMETADATA + " parameter is invalid. Value must be 'true' or 'false'");
      }
    } else {
      // This default is left lowercase. Later code only tests for "FALSE", so it still acts as
      // true.
      keepMdWrapperInNMetadata = "true";
    }

    controlValue = getStringValue(CONTROL_VALUE);
    if ((controlValue != null) && !"".equals(controlValue)) {
      controlValue = controlValue.toUpperCase();
      // DELETE is mapped to DEL before validation, so both spellings are accepted. Only ADD,
      // UPDATE or DEL is ever written as the control attribute.
      if (controlValue.equals("DELETE")) {
        controlValue = "DEL";  
      }
      if (!controlValue.equals("ADD") 
          && !controlValue.equals("UPDATE") 
          && !controlValue.equals("DEL")) {
        throw new SAXException("SAXNovusWrapperFiler: The value for " 
                               + CONTROL_VALUE + " parameter is invalid. Value must be 'ADD', "
                               + "'UPDATE', 'DEL' or 'DELETE'");
      }
    } else {
      controlValue = "ADD";
    }
    
    metadataBlockElement = getStringValue(METADATA_BLOCK_ELEMENT);
    if ((metadataBlockElement == null) || "".equals(metadataBlockElement)) {
      metadataBlockElement = "metadata";
    }
    
    uuidElement = getStringValue(UUID_ELEMENT);
    if ((uuidElement == null) || "".equals(uuidElement)) {
      uuidElement = "md.uuid";
    }  

    prismClipdateElement = getStringValue(PRISM_CLIPDATE_ELEMENT);
    if ((prismClipdateElement == null) || "".equals(prismClipdateElement)) {
      prismClipdateElement = "prism-clipdate";
    }

    prismStylesheetElement = getStringValue(PRISM_STYLESHEET_ELEMENT);
    if ((prismStylesheetElement == null) || "".equals(prismStylesheetElement)) {
      prismStylesheetElement = "prism-stylesheet";
    }
    
    keepOutsideWrappers = getStringValue(KEEP_OUTSIDE_WRAPPERS);
    if ((keepOutsideWrappers != null) && !"".equals(keepOutsideWrappers)) {
      keepOutsideWrappers = keepOutsideWrappers.toUpperCase();
      if (!keepOutsideWrappers.equals("TRUE") && !keepOutsideWrappers.equals("FALSE")) {
        throw new SAXException("SAXNovusWrapperFiler: The value for the " 
                              + KEEP_OUTSIDE_WRAPPERS + " parameter is invalid. Value must be 'true' or 'false'");
      }
    } else {
      keepOutsideWrappers = "FALSE";
    }

    treatZeroDocsAsFatal = getStringValue(TREAT_ZERO_DOCS_AS_FATAL);
    if ((treatZeroDocsAsFatal != null) && !"".equals(treatZeroDocsAsFatal)) {
      treatZeroDocsAsFatal = treatZeroDocsAsFatal.toUpperCase();
      if (!treatZeroDocsAsFatal.equals("TRUE") && !treatZeroDocsAsFatal.equals("FALSE")) {
        throw new SAXException("SAXNovusWrapperFiler: The value for the " 
                              + TREAT_ZERO_DOCS_AS_FATAL + " parameter is invalid. Value must be 'true' or 'false'");
      }
    } else {
      // Default value
      treatZeroDocsAsFatal = "TRUE";
    }
    
    generateUUID = getStringValue(GENERATE_UUID);
    if ((generateUUID != null) && !"".equals(generateUUID)) {
      generateUUID = generateUUID.toUpperCase();
      if (!generateUUID.equals("TRUE") && !generateUUID.equals("FALSE")) {
        throw new SAXException("SAXNovusWrapperFiler: The value for the " 
                              + GENERATE_UUID + " parameter is invalid. Value must be 'true' or 'false'");
      }
      
      // The factory is built whenever the parameter is present, even when it is set to false. A
      // failure here aborts the document.
      try {
        uuidFactory = new UUIDFactory();
      } catch (Exception e) {
        logSevere("Error creating UUIDFactory: " + e.getMessage());
        throw new SAXException(e);
      }
    } else {
      generateUUID = "FALSE";
    }
    
    languageAttr = getStringValue(LANGUAGE_ATTRIBUTE);
    // A missing language becomes empty so the length test below needs no null check.
    if ((languageAttr == null) || (languageAttr.length() == 0)) {
      languageAttr = "";
    }
    
    // After the base startDocument, n-load becomes the outermost output element. endDocument
    // closes it last, after the kept root element.
    super.startDocument();
    
    // Native Novus
    AttributesImpl nLoadAtts = new AttributesImpl();
    nLoadAtts.addAttribute("", "dataid", "dataid", "", dataidValue);
    if (notify != null && !"".equals(notify)) {
    	nLoadAtts.addAttribute("", NOTIFY, NOTIFY, "", notify);
    }
    if (languageAttr.length() > 0) {
      nLoadAtts.addAttribute("", "lang", "lang", "", languageAttr);
    }
    super.startElement("", "n-load", "n-load", nLoadAtts);

  }

  public void endDocument() throws SAXException {
    
    if (keepRootElement.equals("TRUE")) {
      super.endElement("", rootElement, rootElement);
    } 
    
    // Native Novus
    super.endElement("", "n-load", "n-load");
    
    // The count is checked only after n-load has been closed. With treatZeroDocsAsFatal at its
    // default TRUE, a run with no document elements fails here, before the handler's endDocument.
    if (documentCounter < 1) {
      // Signal premature endDocument
      if (treatZeroDocsAsFatal.equals("TRUE")) {
        throw new SAXException("SAXNovusWrapperFiler: Zero documents were found and processed " 
                               + "and the treatZeroDocsAsFatal parameter is set.");
      }
      this.logInfo("SAXNovusWrapperFiler: Processed " + documentCounter + " documents");
    } else {
      this.logInfo("SAXNovusWrapperFiler: Processed " + documentCounter + " documents");
    }

    super.endDocument();
    
  }


  public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException {

    boolean outputElement = false;

    currentElement = qName;
    
    if (prismClipdateElement.equals(currentElement)){
      isPrismClipdate = true;
    }

    if (prismStylesheetElement.equals(currentElement)){
      isPrismStylesheet = true;
    }
    
    // The first element seen becomes the root.
    if (rootElement == "") {
      // Process root element
      rootElement = currentElement;
      if (keepRootElement.equals("TRUE")) {
        outputElement = true;
      }
      
      // A root element that is also a document element starts a document and is counted. Unlike
      // other document elements, no UUID is generated for it and uuidFound is not reset.
      if (docElements.contains(currentElement)) {
        // Possible to have root element match desired doc elements
        // Treat this as the beginning of a doc
        if (keepRootElement.equals("TRUE")) {
          super.startElement(uri, localName, qName, atts);
        }
        setBuffering(true);
        setPassEvents(false);
        curDocElement = currentElement;
        curDocElementAtts = new AttributesImpl(atts);
        withinDocElement = true;
        documentCounter++;
        // Revert settings
        outputElement = false;
        // outputElement is set again for a kept root. Buffering is now on, though, so the
        // isBuffering test below does not write the root start tag a second time.
        if (keepRootElement.equals("TRUE")) {
          outputElement = true;
        }
       }
      
    } else {
      
      if (docElements.contains(currentElement)) {
        // Start buffering until the UUID is known, then
        //  create the novus wrapping for this document element

        setBuffering(true);
        setPassEvents(false);
        curDocElement = currentElement;
        curDocElementAtts = new AttributesImpl(atts);
        withinDocElement = true;
        documentCounter++;
        outputElement = false;
        
        // Each document must find its own UUID, and the check at its end tag relies on this reset.
        uuidFound = false;
        preMetadataDocElemBuffer.clearEvents();
        
        // With generated UUIDs the whole wrapper is written at once and events pass straight
        // through, so nothing is held back for this document.
        if (generateUUID.equals("TRUE")) {
          // going to generate UUID
          uuidFound = true;
          setBuffering(false);
          setPassEvents(true);
          // The document element itself is then written inside n-docbody by the output step at the
          // end of this method.
          outputElement = true;
          
          // The factory exists only if the generateUUID parameter was supplied. It is static, so
          // all instances share the one created most recently.
          String newUuid = uuidFactory.getUUID().toString();

          AttributesImpl mdAtts = new AttributesImpl();
          mdAtts.addAttribute("", "control", "control", "", controlValue);
          mdAtts.addAttribute("", "guid", "guid", "", newUuid.toString());
          // Doc
          super.startElement("", "n-document", "n-document", mdAtts);

          // n-metadata wrapper with the generated metadata block
          super.startElement("", "n-metadata", "n-metadata", emptyAtts);
          // The generated block always uses the names metadata and md.uuid, not the configured
          // metadataBlockElement and uuidElement.
          super.startElement("", "metadata", "metadata", emptyAtts);

          // MDs. 
          super.startElement("", "md.uuid", "md.uuid", emptyAtts);
          super.characters(newUuid.toCharArray(), 0, newUuid.length());
          super.endElement("", "md.uuid", "md.uuid");

          super.endElement("", "metadata", "metadata");
          // Clip date and stylesheet text gathered before this document element started is placed
          // after the generated metadata block. It is then cleared so it serves one document only.
          if (prismClipdateBuffer != null){
            super.startElement("", "prism-clipdate", "prism-clipdate", emptyAtts);
            super.characters(prismClipdateBuffer.toString().toCharArray(), 0, prismClipdateBuffer.length());
            super.endElement("", "prism-clipdate", "prism-clipdate");
            prismClipdateBuffer = null;
          }
          if (prismStylesheetBuffer != null){
            super.startElement("", "prism-stylesheet", "prism-stylesheet", emptyAtts);
            super.characters(prismStylesheetBuffer.toString().toCharArray(), 0, prismStylesheetBuffer.length());
            super.endElement("", "prism-stylesheet", "prism-stylesheet");
            prismStylesheetBuffer = null;
          }

          super.endElement("", "n-metadata", "n-metadata");
          super.startElement("", "n-docbody", "n-docbody", emptyAtts);
        }
        
      } else if (currentElement.equals(metadataBlockElement)) {  
        // []3. Match metadata
        if (!generateUUID.equals("TRUE")) {
          // In non-generating mode n-metadata is opened while events are still held back. It is
          // released after the n-document tag once the UUID has been read.
          super.startElement("", "n-metadata", "n-metadata", emptyAtts);
        }
        // This is set before the body check below, so the metadata start tag itself takes the
        // after-metadata path.
        startedProcessingMetadata = true;
      } else if (currentElement.equals(uuidElement)) {
       // []4. Capture uuid 
        uuidContent.delete(0, uuidContent.length());
        // From here on, text is appended to uuidContent for as long as uuidFlag stays set.
        uuidFlag = true;
      }
       
      if (withinDocElement) {
        // Deal with the body of the xml document contained by the subDocElement
        if (!curDocElement.equals(currentElement)) {
            // The document element's own start tag is not handled here. It is written either with
            // the generated wrapper or from curDocElement once the metadata block ends.
            if (startedProcessingMetadata) { 
                // []5. Event between metadata and doc endtags
                outputElement = true;
                // optionally drop the metadata block wrapper
                if (keepMdWrapperInNMetadata.equals("FALSE")) {
                	// The wrapper start tag is dropped only when keepMdWrapperInNMetadata is
                	// exactly FALSE.
                	if (currentElement.equals(metadataBlockElement))
                		outputElement = false;
                }

                // also copy the metadata events into the buffer
                // that is written out inside the docbody
                if (keepMetadataInDocbody.equals("TRUE")) {
                    preMetadataDocElemBuffer.setBuffering(true);
                    preMetadataDocElemBuffer.startElement(uri, localName, qName, atts);
                }
            } else if (generateUUID.equals("TRUE")) {
                // The generated wrapper already opened n-docbody, so write the event straight out
                outputElement = true;
            } else {
                // Haven't started processing metadata so don't output metadata options yet
                setBuffering(false);
                outputElement = false;
                preMetadataDocElemBuffer.setBuffering(true);
                preMetadataDocElemBuffer.startElement(uri, localName, qName, atts);
            }
        }
        
      } else {
        // we're before or after a doc, only output it if outside wrappers are kept
        if (keepOutsideWrappers.equals("TRUE")){
          outputElement = true;
        }
      }
      
    }
     
    if (outputElement) {
      
      if (currentElement.equals(rootElement)) {
        // only output root element if not in buffering mode meaning
        // we want to actually output something to the target and if somewhere in
        // the pipeline the buffered output was dumped to the target then it should 
        // already have taken care of outputting the root element
        
        if (!isBuffering() && keepRootElement.equals("TRUE")) {
          super.startElement(uri, localName, qName, atts);
        }
      } else {
        super.startElement(uri, localName, qName, atts);
      }
      
    }
    
  }


  public void characters(char[] ch, int start, int length) throws SAXException {

    // Clip date and stylesheet text is gathered wherever those elements occur, inside a document
    // or not. It is kept until written into the next n-metadata.
    if (isPrismClipdate){
      if (prismClipdateBuffer == null){
        prismClipdateBuffer = new StringBuffer();
      }
      prismClipdateBuffer.append(ch, start, length);
    }

    if (isPrismStylesheet){
      if (prismStylesheetBuffer == null){
        prismStylesheetBuffer = new StringBuffer();
      }
      prismStylesheetBuffer.append(ch, start, length);
    }

    if (uuidFlag) {
      uuidContent.append(ch, start, length);
    }
    
    if (withinDocElement) {
      
      // 7. Filter out what is between docElements
      if (startedProcessingMetadata) {
        // After the metadata block has started, or with a generated UUID, text goes straight through.
        // Otherwise it goes to the side buffer for replay after the document element start tag.
        super.characters(ch, start, length);
        // also copy the metadata text into the buffer
        // that is written out inside the docbody
        if (keepMetadataInDocbody.equals("TRUE")) {
          preMetadataDocElemBuffer.characters(ch, start, length);
        }
      } else if (generateUUID.equals("TRUE")) {
        super.characters(ch, start, length);
      } else {
        preMetadataDocElemBuffer.characters(ch, start, length);
      }
        
    } else {
      // Not inside a doc element
      if (keepOutsideWrappers.equals("TRUE")) {
        // Text outside every document element is dropped unless keepOutsideWrappers is TRUE.
        super.characters(ch, start, length);
      }
    }
    
  }

  
  public void endElement(String uri, String localName, String qName) throws SAXException {
    
    currentElement = qName;
    
    if (currentElement.equals(prismClipdateElement)){
      isPrismClipdate = false;
    }

    if (currentElement.equals(prismStylesheetElement)){
      isPrismStylesheet = false;
    }

    // This case is a kept root element that is itself a document element. Its end tag goes inside
    // n-docbody, and the docbody and document wrappers are closed after it.
    if ((currentElement.equals(rootElement)) && keepRootElement.equals("TRUE")
        && docElements.contains(rootElement)) {
      startedProcessingMetadata = false; // initialize for the next occurrence
      super.endElement(uri, localName, qName);
      
      // close the docbody and document wrappers
      super.endElement("", "n-docbody", "n-docbody");
      super.endElement("", "n-document", "n-document");
      
    } else {
    
      if (currentElement.equals(metadataBlockElement)) {
        // []11. Filter out end of metadata 
        if (!keepMdWrapperInNMetadata.equals("FALSE")) {
        	super.endElement(uri, localName, qName);
        }	

        if (!generateUUID.equals("TRUE")) {
          // closing of n-metadata and starting n-docbody
          // <prism-clipdate> stuff goes here
          if (prismClipdateBuffer != null){
            super.startElement("", "prism-clipdate", "prism-clipdate", emptyAtts);
            super.characters(prismClipdateBuffer.toString().toCharArray(), 0, prismClipdateBuffer.length());
            super.endElement("", "prism-clipdate", "prism-clipdate");
            prismClipdateBuffer = null;
          }
          
          if (prismStylesheetBuffer != null){
            super.startElement("", "prism-stylesheet", "prism-stylesheet", emptyAtts);
            super.characters(prismStylesheetBuffer.toString().toCharArray(), 0, prismStylesheetBuffer.length());
            super.endElement("", "prism-stylesheet", "prism-stylesheet");
            prismStylesheetBuffer = null;
          }

          super.endElement("", "n-metadata", "n-metadata");
          super.startElement("", "n-docbody", "n-docbody", emptyAtts);
        }

        // MD wrapper end tag processed:
        //  add it to the buffer written out inside the docbody
        if (keepMetadataInDocbody.equals("TRUE")) {
            // This end tag must be in the side buffer before the replay below, so the copied
            // metadata block is complete.
            preMetadataDocElemBuffer.endElement(uri, localName, qName);
        }

        // write out the doc element start tag after param processing so user can turn off
        if ((curDocElement != "") && (curDocElementAtts != null) && !generateUUID.equals("TRUE")) {
          super.startElement("",curDocElement, curDocElement, curDocElementAtts);
          curDocElement = "";
          curDocElementAtts = null;

          // finished processing metadata block so output any other events
          //  that were collected for this document
          preMetadataDocElemBuffer.dumpEvents(getContentHandler());
          preMetadataDocElemBuffer.clearEvents();
        }
        
      } else if (currentElement.equals(uuidElement) && !generateUUID.equals("TRUE")) {
        // []12. Pull UUID out of metadata 
        setBuffering(false);
        setPassEvents(true);
        uuidFound = true;
        // The value is trimmed, then every newline and tab is removed, even inside it; inner
        // spaces stay. Example: "  ab\n\tcd  " becomes "abcd".
        String content = uuidContent.toString().trim();
        content = content.replaceAll("\n", "");
        content = content.replaceAll("\t", "");
        
        uuidContent.replace(0, uuidContent.length(), content);
        AttributesImpl mdAtts = new AttributesImpl();
        mdAtts.addAttribute("", "control", "control", "", controlValue);
        mdAtts.addAttribute("", "guid", "guid", "", uuidContent.toString());
        // This check comes after the attributes are built but before any n-document tag is
        // written.
        if ((uuidContent == null)  || (uuidContent.length() == 0)) {
          throw new SAXException("SAXNovusWrapperFiler: UUID is missing, Novus DTD requires n-document attribute guiid to be populated.");
        }
        // n-document can only be started now, when the guid is known. It must precede the dumped
        // events because the held-back n-metadata start belongs inside it. The uuid end tag
        // follows the dump because its start tag and text were held back too.
        super.startElement("", "n-document", "n-document", mdAtts);
        this.dumpEvents(this.getContentHandler());
        super.endElement(uri, localName, qName);
        clearEvents();
      } else if (docElements.contains(currentElement)) {
        // We've hit the end of a this particular document element so finish off the wrapper;
        //  a UUID must have been found by now
        if (!uuidFound) {
          throw new SAXException("SAXNovusWrapperFiler: UUID is missing, Novus DTD requires n-document attribute guiid to be populated.");
        }
        
        super.endElement(uri, localName, qName);
        // closing of n-docbody, n-document
        super.endElement("", "n-docbody", "n-docbody");
        super.endElement("", "n-document", "n-document");
        // Resetting these makes later content count as outside any document until the next
        // document element starts.
        withinDocElement = false;
        startedProcessingMetadata = false; // initialize for the next occurrence
      } else {
        // Not the end of a doc element, so only output if inside a doc
        //  or if outside wrappers are kept
        if (withinDocElement) {
          super.endElement(uri, localName, qName);
        } else {
        // The root end tag is never written here. endDocument writes it when keepRootElement is
        // TRUE.
        if (keepOutsideWrappers.equals("TRUE") && !currentElement.equals(rootElement)) {
          // keep stuff outside the doc wrapper
          // Note: root element IS NOT included because beginning and ending root wrappers are added to outside elements
          super.endElement(uri, localName, qName);
          }
        }
        
      }
    
    }
    
    // Pre-metadata events, and metadata events that are repeated in the docbody, need their end
    // tags in the side buffer so its replay stays balanced. Buffering, switched off for the
    // element's start, is switched back on.
    if (withinDocElement && !curDocElement.equals(currentElement)) {
        if (!startedProcessingMetadata 
            || (startedProcessingMetadata && keepMetadataInDocbody.toUpperCase().equals("TRUE"))) {
            // []7. Filter out what is between docElements if metadata hasn't been processed yet.
            // if the metadata has been processed and we should keep the metadata in the docbody
            // then write out the closing tags
            preMetadataDocElemBuffer.endElement(uri, localName, qName);
            if (!startedProcessingMetadata && !generateUUID.equals("TRUE")) {
              setBuffering(true);
            }
        }
    }
    
  }
  
  
}
