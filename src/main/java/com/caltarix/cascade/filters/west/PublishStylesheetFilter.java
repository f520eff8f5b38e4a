package com.caltarix.cascade.filters.west;

import com.caltarix.cascade.filters.TLRFilterBase;
import com.caltarix.cascade.util.NASPretender;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * 
 * The <b>PublishStylesheetFilter</b> wraps the input file in a Novus n-load / n-document envelope.
 * The elements inside of the ss-metadata element are copied into the n-metadata block, and the
 * contents of the legacy ID elements are concatenated to build the legacy ID, from which the
 * document guid is created. When a subDocElement ends, the input file is copied into the
 * n-docbody block. Note that only the last value for a legacyId element will be used to construct
 * the legacy ID. If a legacy ID element can contain multiple values and all values are desired
 * then the elements should be combined into one element via an XSLT or a custom filter.
 * 
 * <h3>Filter Properties:</h3>
 * <b>subDocElements</b> - The element that will be serialized to separate document.  <b>This element MUST be supplied
 * for the filter to function correctly</b>
 * 
 * <b>legacyIdElements</b> - The elements whose contents are used to create the legacy ID.  <b>These elements MUST be
 * supplied for the filter to function correctly</b>
 * 
 * <b>dataid</b> - Set the value of the novus data-id attribute.  If it is omitted, or an empty value 
 * is set, NOVUS_PREP_DEFAULT_DATA_ID is used.
 *
 * <b>notify</b> - Set the value of the novus notify attribute.  If it is omitted, or an empty 
 * value is set, the notify atttribute will be left out.
 *
 * <b>controlValue</b> - Set the value of the novus control attribute.  Must be ADD, UPDATE or DELETE.  
 * If the controlValue parameter is omitted or an empty value is set the attribute will be set to ADD.  
 * Any other value will cause an exception.
 *
 * <b>writeLegacyIdElement</b> - True/False (default false) Determines whether the filter writes the legacy ID element to the metadata block. 
 * <p>
 * Example configuration entries:
 * 
 * <pre>
 *   
 * 	&lt;filter&gt;
 *    &lt;type&gt;com.caltarix.cascade.filters.west.PublishStylesheetFilter&lt;/type&gt;
 *    &lt;properties&gt;
 *      &lt;property&gt;
 *      	&lt;name&gt;subDocElements&lt;/name&gt;
 *      	&lt;value&gt;
 *      		&lt;item&gt;bill&lt;/item&gt;
 *      	&lt;/value&gt;
 *      &lt;/property&gt;
 *      &lt;property&gt;
 *      	&lt;name&gt;dataid&lt;/name&gt;
 * 			&lt;value&gt;NOVUS_PREP_NH_HOUSE_BILLS_2008&lt;/value&gt;
 * 		&lt;/property&gt;
 * 		&lt;property&gt;
 *      	&lt;name&gt;notify&lt;/name&gt;
 * 			&lt;value&gt;request+completion+report&lt;/value&gt;
 * 		&lt;/property&gt;
 * 		&lt;property&gt;
 *      	&lt;name&gt;controlValue&lt;/name&gt;
 * 			&lt;value&gt;ADD&lt;/value&gt;
 * 		&lt;/property&gt;
 * 		&lt;property&gt;
 *    	&lt;name&gt;legacyIdElements&lt;/name&gt;
 *    	&lt;value&gt;
 *    		&lt;item&gt;printType&lt;/item&gt;
 *		  &lt;item&gt;year&lt;/item&gt;
 *		  &lt;item&gt;officialSession&lt;/item&gt;
 * 		  &lt;item&gt;type&lt;/item&gt;
 * 		  &lt;item&gt;chamber&lt;/item&gt;
 *      	&lt;item&gt;billNo&lt;/item&gt;
 *    	&lt;/value&gt;
 *     &lt;/property&gt;
 *     &lt;property&gt;
 *    	&lt;name&gt;writeLegacyIdElement&lt;/name&gt;
 *    	&lt;value&gt;true&lt;/value&gt;
 *     &lt;/property&gt;
 *   &lt;/properties&gt;
 * &lt;/filter&gt; 
 * </pre>
 * 
 */
public class PublishStylesheetFilter extends TLRFilterBase {
  public static final String NOTIFY = "notify";

  public static final String DATA_ID = "dataid";

  public static final String DOC_ELEMENTS = "subDocElements";

  public static final String LEGACY_ID_ELEMENTS = "legacyIdElements";

  public static final String CONTROL_VALUE = "controlValue";

  public static final String WRITE_LEGACY_ID_ELEMENT = "writeLegacyIdElement";

  private String controlValue;

  /**
   * Holds the serialized children of ss-metadata, which are written verbatim into n-metadata.
   */
  private StringBuffer metadataBuffer = new StringBuffer();

  private StringBuffer legacyIdBuffer = new StringBuffer();

  /**
   * Keeps the last non-blank text per legacy ID element, its chunks joined. It is cleared at each
   * sub-document end.
   */
  private Map legacyIdMap = new HashMap();

  /**
   * True once a non-blank chunk of the current element's text was kept, so later chunks are joined.
   */
  private boolean legacyIdContinued = false;

  private String currentElement;

  private AttributesImpl attsImpl;

  private List docElements;

  private List legacyIdElements;

  private boolean inDocument;

  private boolean inMetadataBlock = false;

  private boolean writeLegacyIdElement = false;

  private String dataid = "";

  private String notify = "";

  private static final String CONTROL_DEFAULT = "ADD";

  private static final String CONTROL_ADD = "ADD";

  private static final String CONTROL_UPDATE = "UPDATE";

  private static final String CONTROL_DELETE = "DELETE";

  private static final String DATAID_DEFAULT = "NOVUS_PREP_DEFAULT_DATA_ID";

  private static final String ENCODING_TYPE = "UTF-8";

  private static final String METADATA_BLOCK_ELEMENT = "ss-metadata";

  private OutputStreamWriter outWriter;

  private BufferedReader br;

  /**
   * Convenience constructor. Calls super(), then init().
   */
  public PublishStylesheetFilter() {
    super();
    init();
  }

  /**
   * Constructs a PublishStylesheetFilter object.
   * 
   * @param parent
   *          a {@link XMLReader XMLReader}
   */
  public PublishStylesheetFilter(XMLReader parent) {
    super(parent);
    init();
  }

  /**
   * Declare the property elements we wish to utilize.
   */
  private void init() {
    setRecognizedProperty(DATA_ID);
    setRecognizedProperty(NOTIFY);
    setRecognizedProperty(DOC_ELEMENTS);
    setRecognizedProperty(LEGACY_ID_ELEMENTS);
    setRecognizedProperty(CONTROL_VALUE);
    setRecognizedProperty(WRITE_LEGACY_ID_ELEMENT);
  }

  /**
   * {@inheritDoc}
   * 
   * Validates the properties used to configure this filter, and initializes
   * them.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void startDocument() throws SAXException {
    super.startDocument();
    attsImpl = new AttributesImpl();

    if (propertyExists(DATA_ID)) {
      dataid = getStringValue(DATA_ID);

      // A null or empty dataid falls back to the default, just as a missing property does.
      if ((null != dataid) && (!dataid.equals(""))) {
        attsImpl.addAttribute("", "data-id", "data-id", "CDATA", dataid);
      } else {
        dataid = DATAID_DEFAULT;
        attsImpl.addAttribute("", "data-id", "data-id", "CDATA", DATAID_DEFAULT);
      }

    } else {
      dataid = DATAID_DEFAULT;
      attsImpl.addAttribute("", "data-id", "data-id", "CDATA", DATAID_DEFAULT);
    }

    if (propertyExists(CONTROL_VALUE)) {
      controlValue = getStringValue(CONTROL_VALUE);
      if ((null != controlValue) && !controlValue.equals("")) {
        // Upper-cased before checking, so "update" is accepted as UPDATE. Any other non-empty
        // value aborts the document.
        controlValue = controlValue.toUpperCase();

        if (!controlValue.equals(CONTROL_ADD) && !controlValue.equals(CONTROL_UPDATE)
            && !controlValue.equals(CONTROL_DELETE)) {
          logSevere("SAXNovusWrapperFiler: The value for the controlValue parameter" + " is invalid. Value must be '" + CONTROL_ADD
              + "' or '" + CONTROL_UPDATE + "' or '" + CONTROL_DELETE + "'");
          throw new SAXException("SAXNovusWrapperFiler: The value for the controlValue parameter" + " is invalid. Value must be '"
              + CONTROL_ADD + "' or '" + CONTROL_UPDATE + "' or '" + CONTROL_DELETE + "'");
        }
      } else {
        controlValue = CONTROL_DEFAULT;
      }
    } else {
      controlValue = CONTROL_DEFAULT;
    }

    if (propertyExists(NOTIFY)) {

      notify = getStringValue(NOTIFY);

      if ((notify != null) && (!notify.equals(""))) {
        attsImpl.addAttribute("", "notify", "notify", "CDATA", notify);
      }
    }
    
    if (propertyExists(WRITE_LEGACY_ID_ELEMENT)) {
      writeLegacyIdElement = getBooleanValue(WRITE_LEGACY_ID_ELEMENT);
    }

    // A missing or unreadable legacyIdElements property aborts the document. The inner throw is
    // caught and rethrown with the same message.
    try {
	  legacyIdElements = getListValue(LEGACY_ID_ELEMENTS);
	  if ((legacyIdElements == null) || ("".equals(legacyIdElements))) {
		logSevere("PublishStylesheetFilter: Must supply in scope metadata element(s)"
			  + " in the config file");
		throw new SAXException("PublishStylesheetFilter: Must supply in scope"
			  + " metadata element(s) in the config file");
	  }  
    } catch (Exception e) {
  	    logSevere("PublishStylesheetFilter: Must supply in scope metadata element(s)"
  			  + " in the config file");
  	  throw new SAXException("PublishStylesheetFilter: Must supply in scope"
  			  + " metadata element(s) in the config file");
    }

    // The sub-document element list is required in the same way; startElement and endElement use
    // it without a null check.
    try {
      docElements = getListValue(DOC_ELEMENTS);
      if ((docElements == null) || ("".equals(docElements))) {
        logSevere("PublishStylesheetFilter: Must supply sub document element(s)" + " in the config file");
        throw new SAXException("PublishStylesheetFilter: Must supply sub document element(s)" + " in the config file");
      }  
    } catch (Exception e) {
        logSevere("PublishStylesheetFilter: Must supply sub document element(s)" + " in the config file");
      throw new SAXException("PublishStylesheetFilter: Must supply sub document element(s)" + " in the config file");
    }
  }

  /**
   * {@inheritDoc}
   */
  public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
    // None of these handlers forward events downstream; all output goes straight to the output
    // file. currentElement is not reset on end tags, so text after a child closes is attributed to
    // the last started element.
    currentElement = qName;
    legacyIdContinued = false;

    if (docElements.contains(currentElement)) {
      inDocument = true;
    }

    if (inMetadataBlock) {
	  // Copied start tags use the local name, so prefixes are dropped. Attribute values are
	  // escaped because they are written inside double quotes.
	  metadataBuffer.append("<").append(localName);
	  // add atts
	  if (atts.getLength() > 0) {
	    metadataBuffer.append(" ");
	  }
	  for (int i = 0; i < atts.getLength(); i++) {
	    if (i > 0) {
	      metadataBuffer.append(" ");
	    }
	    metadataBuffer.append(atts.getQName(i)).append("=\"").append(escapeXml(atts.getValue(i))).append("\"");
	  }
	
	  metadataBuffer.append(">");
    }
      

    // The flag is set after the copy step, so the ss-metadata start tag itself is not copied; only
    // its contents are.
    if (localName.equals(METADATA_BLOCK_ELEMENT)) {
      inMetadataBlock = true;
    }

  }

  /**
   * {@inheritDoc}
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
	// Whitespace-only chunks are ignored both for legacy IDs and for metadata. When an element's
	// text arrives in several chunks, the chunks are joined for the legacy ID, and the metadata
	// copy gets all of them.
	String characters = String.valueOf(ch).substring(start, start+ length);
	if (legacyIdElements.contains(currentElement) && (characters.length() > 0) && !characters.matches("\\s*")) {
	  String previous = legacyIdContinued ? (String) legacyIdMap.get(currentElement) : null;
	  legacyIdMap.put(currentElement, (previous == null) ? characters : previous + characters);
	  legacyIdContinued = true;
	}
	if (inMetadataBlock && (characters.length() > 0) && !characters.matches("\\s*")) {
      metadataBuffer.append(escapeXml(characters));
    }
  }

  /**
   * {@inheritDoc}
   */
  @SuppressWarnings("unchecked")
  public void endElement(String uri, String localName, String qName) throws SAXException {
    // The flag is cleared before the copy step, so the ss-metadata end tag is not copied.
    if (localName.equals(METADATA_BLOCK_ELEMENT)) {
      inMetadataBlock = false;
    }
    if (inMetadataBlock) {
	  metadataBuffer.append("</").append(localName).append(">\n");
    } else
      if (docElements.contains(qName)) { // End of Novus document
        /*
         * Create GUID
         */
        String docUUID = "";
        // Construct unique identifier
        ListIterator iterator = legacyIdElements.listIterator();
        // Tracks the list position so the log names the element that had no value.
        int index = 0;
        while (iterator.hasNext()) {
          String value = (String) legacyIdMap.get(iterator.next());
          if ((value != null) && (value.length() > 0))
            legacyIdBuffer.append(value);
          else logInfo(new StringBuffer().append("Legacy ID element ('").append(legacyIdElements.get(index)).append("') has" + " no corresponding value.").toString());
          index++;
        }
        // An empty concatenation aborts the document, since the GUID cannot be built from nothing.
        if ((legacyIdBuffer == null) || (legacyIdBuffer.length() <= 0)) {
          logSevere("Invalid legacy id.  Legacy Id cannot contain '0' characters.");
          throw new SAXException("Invalid legacy id.  Legacy Id cannot contain '0' characters.");
        }
        try {
          // The GUID is built from the values concatenated in configured order. For example,
          // printType "H", year "2008" and billNo "12" give "H200812".
          docUUID = NASPretender.getUUID(legacyIdBuffer.toString(), "CRC32");
        } catch (Exception e) {
          logSevere(new StringBuffer().append("Unable to create UUID from legacy text: ").append(legacyIdBuffer.toString()).append(" because" + " of: ").append(e.getMessage()).toString());
          throw new SAXException(new StringBuffer().append("Unable to create UUID from legacy text: ").append(legacyIdBuffer.toString()).append(" because" + " of: ").append(e.getMessage()).toString());
        }

        // append the <LegacyId> element to the metadata
        if (writeLegacyIdElement) {
          metadataBuffer.append(new StringBuffer().append("<LegacyId>").append(escapeXml(legacyIdBuffer.toString())).append("</LegacyId>\n").toString());
        }
        // clear buffer
        legacyIdBuffer.setLength(0);
        legacyIdMap.clear();
        // The legacy ID buffer and map are emptied for the next sub-document; the metadata buffer
        // is emptied once written.
        inDocument = false; // set document flag to false

        // The whole input file is reread at every sub-document end. The writer is opened without
        // append, so each sub-document end overwrites the output file.
        createReader();
        createWriter();

        try {
          if (outWriter == null) {
            throw new IOException("Couldn't open output file: " + context.getOutputFilepath());
          }
          // open n-load
          if ((notify != null) && (notify.length() > 0)) {
            outWriter.write(new StringBuffer().append("<n-load data-id=\"").append(dataid).append("\" notify=\"").append(notify).append("\">\n").toString());
          } else {
            outWriter.write(new StringBuffer().append("<n-load data-id=\"").append(dataid).append("\">\n").toString());
          }
          // open n-document
          outWriter.write(new StringBuffer().append("<n-document control=\"").append(controlValue).append("\" guid=\"").append(docUUID).append("\">\n").toString());
          // open n-metadata
          outWriter.write("<n-metadata>\n");

          outWriter.write(metadataBuffer.toString());
          metadataBuffer.setLength(0);

          // close n-metadata
          outWriter.write("</n-metadata>\n");
          // open n-docbody
          outWriter.write("<n-docbody>\n");

          /* Text and XML content */
          String lineOfText = "";
          // The entire input file, not only the sub-document, is copied into n-docbody, without
          // its XML declaration and DOCTYPE. Line endings come out as "\n".
          boolean firstLine = true;
          boolean prolog = true;
          while ((lineOfText = br.readLine()) != null) {
            if (firstLine) {
              lineOfText = lineOfText.replaceFirst("^\\s*<\\?xml[^>]*\\?>", "");
              firstLine = false;
            }
            if (prolog) {
              lineOfText = lineOfText.replaceFirst("<!DOCTYPE[^>]*>", "");
              prolog = !lineOfText.matches(".*<[^!?].*");
            }
            outWriter.write(new StringBuffer().append(lineOfText).append("\n").toString());
          }
        } catch (IOException e) {
          // Read and write errors abort the document.
          throw new SAXException(e);
        } finally {
          try {
            br.close();
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
  }

  /**
   * Closes the envelope opened at the last sub-document end. If no sub-document element ended,
   * outWriter is null, and the resulting exception becomes a SAXException.
   */
  public void endDocument() throws SAXException {
      try {
        // close n-docbody
        outWriter.write("</n-docbody>\n");
        // close n-document
        outWriter.write("</n-document>\n");
        // close n-load
        outWriter.write("</n-load>");
        // flush the buffer
        outWriter.flush();
        // close the writer
        outWriter.close();
        outWriter = null;
      } catch (Exception ioe) {
        logSevere("Couldn't close file");

        throw new SAXException(new StringBuffer().append("Couldn't close file: ").append(ioe.getMessage()).toString());
      }
    }

    private void createWriter() {
      if (outWriter != null) {
        try {
          outWriter.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
        outWriter = null;
      }
      try {
        // false means truncate: any earlier content of the output file is discarded.
        FileOutputStream fileOut = new FileOutputStream(context.getOutputFilepath(), false);
        outWriter = new OutputStreamWriter(fileOut, ENCODING_TYPE);
      } catch (FileNotFoundException e) {
        // Open failures are only printed here. outWriter is then left null.
        e.printStackTrace();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }

  private void createReader() {
    try {
        br = new BufferedReader(
                      new InputStreamReader(
                    		  new FileInputStream(context.getInputFilepath()), "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    }
  }

  // Escapes markup characters so copied text stays well-formed XML.
  private static String escapeXml(String text) {
    // null passes through unchanged.
    if (text == null) {
      return text;
    }
    StringBuffer escaped = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      // Apostrophes are left as is. That is enough because attribute values here are always
      // written in double quotes.
      switch (c) {
        case '&':
          escaped.append("&amp;");
          break;
        case '<':
          escaped.append("&lt;");
          break;
        case '>':
          escaped.append("&gt;");
          break;
        case '"':
          escaped.append("&quot;");
          break;
        default:
          escaped.append(c);
      }
    }
    return escaped.toString();
  }
}
