package com.caltarix.cascade.filters.west;

import com.caltarix.cascade.filters.TLRFilterBase;
import com.west.himalaya.alternatemetadata.casecontrol.DmsMetadata;
import com.west.himalaya.alternatemetadata.casecontrol.DmsMetadataAccess;
import com.west.himalaya.alternatemetadata.exception.MultipleFRDocsException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This filter maps a field to set of fields using legacy case control files.
 */
public class LegacyMetadataFilter extends TLRFilterBase {

  /**
   * Property name for the element that will have its data used as a search key
   * for other functions.
   */
  public static final String SEARCHKEY_ELEMENT = "searchkey_element";

  /**
   * Property name for a keyword to determine if we need to switch to the prod
   * or test folder of the case contol file.
   */
  public static final String PROD_TEST_FLAG = "prod_test_flag";

  // The searchkey is the citation used to look up the DMS metadata.
  private String searchkey_element = null, prod_test_flag = null;

  //**** add mapping of the new element(s) used in this filter ****
  private String primaryCite, parallelCite, cites, westlawids, dmsserial,
      caseslug;

  /*** Add a few other attributes that will be used later ***/
  private DmsMetadata dmsDocument = null; // Keeps the legacy case control data

  /**
   * True between the start and end of the search key element. While it is set, all text, including
   * text of nested elements, goes into the buffer.
   */
  private boolean searchkey_elementFlag = false;
  private StringBuffer searchkey_valueBuffer = new StringBuffer();

  private AttributesImpl emptyAtts = new AttributesImpl();

  private String testSN = null;

  /**
   * Convenience constructor. Calls super(), then init().
   */
  public LegacyMetadataFilter() {
    super();
    init();

    //**** add mapping of the new element(s) used in this filter ****
    primaryCite = "md.primarycite";
    parallelCite = "md.parallelcite";
    cites = "md.cites";
    westlawids = "md.westlawids";
    dmsserial = "md.dmsserial";
    caseslug = "md.case.slug";
  }

  /**
   * Constructs a LegacyMetadataFilter object.
   * 
   * @param parent
   *          a {@link XMLReader XMLReader}
   */
  public LegacyMetadataFilter(XMLReader parent) {
    super(parent);

    //**** add mapping of the new element(s) used in this filter ****
    primaryCite = "md.primarycite";
    parallelCite = "md.parallelcite";
    cites = "md.cites";
    westlawids = "md.westlawids";
    dmsserial = "md.dmsserial";
    caseslug = "md.case.slug";

    init();
  }

  /**
   * Declare the property elements we wish to utilize.
   */
  private void init() {
    setRecognizedProperty(SEARCHKEY_ELEMENT);
    setRecognizedProperty(PROD_TEST_FLAG);
  }

  /**
   * {@inheritDoc}
   * 
   * Validates the properties used to configure this filter, and initializes
   * them. The <code>super.startDocument()</code> <i>MUST</i> be called after
   * property initialization to ensure SAX events are dispatched correctly to
   * the next downstream filter.
   */
  @Override
  public void startDocument() throws SAXException {

    testSN = null;
    dmsDocument = null;

    // The search key element is required; without it the document is rejected before any event is
    // forwarded.
    if (propertyExists(SEARCHKEY_ELEMENT)) {
      searchkey_element = getStringValue(SEARCHKEY_ELEMENT);

    } else {
      // Missing property values make configuration impossible.
      throw new SAXException("Missing searchkey element value in the config"
          + " file for 'LegacyMetadataFilter'");
    }

    if (propertyExists(PROD_TEST_FLAG)) {
      prod_test_flag = getStringValue(PROD_TEST_FLAG);
    } else { // default to prod
      prod_test_flag = "prod";
    }

    // Both properties are read before forwarding. startElement and endElement dereference
    // searchkey_element and rely on this having run.
    super.startDocument();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void startElement(String uri, String localName, String qName,
      Attributes atts) throws SAXException {

    if (searchkey_element.equals(qName)) {
      // A fresh buffer on each occurrence means only the last search key element's text is used
      // for the lookup.
      searchkey_valueBuffer = new StringBuffer();
      searchkey_elementFlag = true;
    }

    super.startElement(uri, localName, qName, atts);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void characters(char[] ch, int start, int length) throws SAXException {
    if (searchkey_elementFlag) {

      searchkey_valueBuffer.append(ch, start, length);

    }
    super.characters(ch, start, length);

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void endElement(String uri, String localName, String qName)
      throws SAXException {

    // This ends the data selection for the search key element
    if (searchkey_element.equals(qName)) {

      searchkey_elementFlag = false;

    }

    // First check to see if we need to do anything at this element
    if (primaryCite.equals(qName)) {

      // The primary cite end tag is forwarded first, so the parallel cite element is written after
      // it as a sibling.
      super.endElement(uri, localName, qName);

      // decide if we are doing test or prod
      System.setProperty("active.level", prod_test_flag);

      // Get the search key value
      try {
        // The lookup uses the buffered text untrimmed. It holds whatever was collected before this
        // primary cite element ended.
        String sCite = searchkey_valueBuffer.toString();
        DmsMetadataAccess dmsSearcher = new DmsMetadataAccess();
        dmsDocument = dmsSearcher.getDmsMetadataGivenCitation(sCite);
        // testSN is set only here and is cleared at document start. A later cites element therefore
        // uses the result of the most recent lookup in the same document.
        testSN = dmsDocument.getSerialNum();
        if (testSN != null && !"".equals(testSN)) {

          // emptyAtts is shared by every element this filter adds and is never modified.
          super.startElement(uri, parallelCite, parallelCite, emptyAtts);

          // Start the characters call
          String toWestlawCite = dmsDocument.getWlCite();
          char[] c = toWestlawCite.toCharArray();
          int toOutLen = toWestlawCite.length();
          super.characters(c, 0, toOutLen);
          super.endElement(uri, parallelCite, parallelCite);
        } else {
          // There is no DMS document for this cite, so we can't do anything
          super.logWarning(new StringBuffer()
              .append(
                  "LegacyMetadataFilter: The DMS document is missing.")
              .append(sCite)
              .toString());
        }
      } catch (MultipleFRDocsException e) {

        // Every lookup failure stops parsing as a SAXException, including a null result from the
        // lookup, which fails on getSerialNum.
        throw new SAXException(e);
      } catch (Exception e) {
        throw new SAXException(e);
      }
    } else if (cites.equals(qName)) {

      // The westlawids block, holding dmsserial then the case slug, is written after the cites end
      // tag. It is written only if the last lookup found a serial number.
      super.endElement(uri, localName, qName);

      // Add the serial number and case slug after the cites element.

      if (testSN != null && !"".equals(testSN)) {

        super.startElement(uri, westlawids, westlawids, emptyAtts);

        super.startElement(uri, dmsserial, dmsserial, emptyAtts);
        String toSerialNum = dmsDocument.getSerialNum();
        char[] sn = toSerialNum.toCharArray();
        int toSNOutLen = toSerialNum.length();
        super.characters(sn, 0, toSNOutLen);
        super.endElement(uri, dmsserial, dmsserial);

        super.startElement(uri, caseslug, caseslug, emptyAtts);
        String toCaseSlug = dmsDocument.getCaseSlug();
        char[] cs = toCaseSlug.toCharArray();
        int toCSOutLen = toCaseSlug.length();
        super.characters(cs, 0, toCSOutLen);
        super.endElement(uri, caseslug, caseslug);

        super.endElement(uri, westlawids, westlawids);
      }

    } else {

      super.endElement(uri, localName, qName);

    }

  }

}
