/*
 * Injects a container reference into a SAX event stream and registers that container with the
 * GenericAuthority. startDocument validates the filter's product configuration, picks the one
 * product group whose key matches productType:relativeVersion, and opens the GenericAuthority
 * connection. startElement and endElement collect cite parts, a legacy id, a version date and a
 * content type, either from attributes or from element text on the configured paths. At the first
 * configured container element, the container's uuid is looked up or obtained, and an empty
 * cascade.container element is forwarded ahead of that element. When the identifier already
 * existed, a separate delete message file is also written beside the output file. Per-document
 * state is reset in startDocument, and the connection is closed in a finally block around each
 * parse call.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.Element;
import com.caltarix.cascade.util.GenericAuthorityProvider;
import com.caltarix.cascade.util.ParameterGroup;
import com.westgroup.publishingservices.Identifier;
import com.westgroup.publishingservices.IdentifierFactoryException;
import com.westgroup.publishingservices.genericauthority.GAException;
import com.westgroup.publishingservices.genericauthority.GenericAuthority;
import com.westgroup.publishingservices.uuidgenerator.UUIDFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * An XML Filter that registers a container document with the Generic Authority
 * and retrieves the containers identifier and writes the identifier to the
 * XML message. And if the container is for an update to a product, the filter
 * writes an XML Delete Message if the container has already been created. 
 */
public class ContainerRegistrationFilter extends ContextAwareBaseFilter {

    /**
     * Keys of the properties registered in init. PRODUCTS holds a CompoundParameter whose
     * ParameterGroups are matched against productType:relativeVersion, and most remaining keys are
     * then read from inside the matching group.
     */
    public static final String PRODUCT_TYPE = "productType";
    public static final String RELATIVE_VERSION = "relativeVersion";
    public static final String PRODUCTS = "products";
    public static final String PRODUCT_KEY = "productKey";
    public static final String DOC_DOMAIN = "docDomain";
    public static final String DOC_TYPES = "docTypes";
    public static final String DOC_NORMALIZED_CITE_PATH = "docNormalizedCitePath";
    public static final String DOC_LEGACY_ID_PATH = "docLegacyIdPath";
    public static final String DOC_VERSION_DATE_PATH = "docVersionDatePath";
    public static final String DOC_TYPE_PATH = "docTypePath";
    public static final String DOC_CONTAINER_ELEMENT = "docContainerElement";
    public static final String REGISTER_CONTAINER_USING = "registerContainerUsing";

    /**
     * Path lists copied from the matching product group in startDocument and cleared at each
     * document start. startElement tests the current element context against them to decide where
     * a value is captured.
     */
    private CascadeArrayList docNormalizedCitePathList = new CascadeArrayList();
    private CascadeArrayList docLegacyIdPathList = new CascadeArrayList();
    private CascadeArrayList docVersionDatePathList = new CascadeArrayList();
    private CascadeArrayList docTypeList = new CascadeArrayList();
    private CascadeArrayList docContainerElementList = new CascadeArrayList();

    /**
     * Stands in for relativeVersion when that property is absent, so a productType of statute
     * alone gives the product key statute:CURRENT.
     */
    private static final String DEFAULT_RELATIVE_VERSION = "CURRENT";

    private String productType = null;
    private String relativeVersion = null;

    private String docDomain = null;
    /**
     * Concatenation of all cite parts in path-list order, built in registerContainer. It serves as
     * the container id when the cite is chosen, as the md.normalizedcite metadata, and as the
     * normalizedcite attribute on both written elements.
     */
    StringBuffer docNormalizedCite = new StringBuffer();

    /**
     * Maps an Integer index into docNormalizedCitePathList to the part found for that path, or to
     * fixed text for entries written as lit_ plus text. registerContainer joins the entries in
     * index order.
     */
    private HashMap docNormalizedCitePartMap = new HashMap();
    private String docNormalizedCitePart = null;
    private String docLegacyId = null;
    private String docType = null;
    private String docVersionDate = null;

    /**
     * Uuid returned by the GenericAuthority for the container; writeContainerElement refuses to
     * write the container element while it is null or empty.
     */
    private String productUuid = null;
    private String productKey = null;
    /**
     * Chooses whether docLegacyId or docNormalizedCite becomes the container id. startDocument
     * overwrites this initial value from the matching group and falls back to the cite path key
     * when the group leaves it unset.
     */
    private String registerContainerUsing = DOC_LEGACY_ID_PATH;

    /**
     * Set in startElement when the context lies on a configured element path but no matching
     * attribute carried the value. Each one tells endElement to take the buffered element text
     * instead.
     */
    private boolean getDocNormalizedCiteValue = false;
    private boolean getLegacyIdValue = false;
    private boolean getDocVersionDateValue = false;
    private boolean getDocInfoTypeValue = false;
    /**
     * isNewProductContainerDoc becomes true only when registerContainer did not find an existing
     * identifier, which suppresses the delete message. The other two flags keep registration and
     * container injection to once per document.
     */
    private boolean isNewProductContainerDoc = false;
    private boolean isContainerDocWritten = false;
    private boolean containerRegistrationComplete = false;

    /**
     * Connection opened in startDocument; a non-null value tells parse that the shared connection
     * must be closed afterwards.
     */
    private GenericAuthority ga = null;
    /**
     * Static, so the UUIDFactory is created lazily once and then kept for every later document and
     * filter instance.
     */
    private static UUIDFactory uuidFactory = null;

    /**
     * Text received since the last end tag. It is reset to null at every endElement, so it holds
     * only text seen after the previous element closed.
     */
    private StringBuffer charBuffer = null;
    /**
     * Identifier types known to the GenericAuthority, checked so that docDomain can be created
     * when missing.
     */
    private List domains = null;

    /**
     * Metadata block passed to updateIdentifier when registerContainer finds no existing
     * identifier.
     */
    private static final String EMPTY_METADATA_BLOCK = "<metadata.block/>";
    /**
     * Platform separator used to split the output path into directory and base name when naming
     * the delete message file.
     */
    private static final String fileSeparator = System.getProperty("file.separator");

    /**
     * Default constructor
     */
    public ContainerRegistrationFilter() {
        super();
        // Both constructors register the same property keys, so a filter built either way reads
        // the same configuration.
        init();
    }

    /**
     * Constructor
     *
     * @param parent
     * The Parent XMLReader
     */
    public ContainerRegistrationFilter(XMLReader parent) {
        super(parent);
        init();
    }

    /**
     * Initializes the filter and the properties it uses
     */
    private void init() {
        // Registers each key with the base filter. startDocument later reads these keys through
        // propertyExists, getStringValue and getObjectValue.
        setRecognizedProperty(PRODUCT_TYPE);
        setRecognizedProperty(RELATIVE_VERSION);
        setRecognizedProperty(PRODUCTS);
        setRecognizedProperty(PRODUCT_KEY);
        setRecognizedProperty(DOC_TYPES);
        setRecognizedProperty(DOC_DOMAIN);
        setRecognizedProperty(DOC_NORMALIZED_CITE_PATH);
        setRecognizedProperty(DOC_LEGACY_ID_PATH);
        setRecognizedProperty(DOC_VERSION_DATE_PATH);
        setRecognizedProperty(DOC_TYPE_PATH);
        setRecognizedProperty(DOC_CONTAINER_ELEMENT);
        setRecognizedProperty(REGISTER_CONTAINER_USING);
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#parse(java.lang.String)
     */
    public void parse(String systemId) throws SAXException, IOException {
        // The finally block releases the connection opened in startDocument whether parsing
        // succeeded or failed, then clears ga so the next parse opens a fresh one. A close failure
        // is reported as a SAXException.
        try {
            super.parse(systemId);
        } finally {
            if (ga != null) {
                try {
                    GenericAuthorityProvider.closeGenericAuthority();
                } catch (GAException e) {
                    logSevere("Exception occured closing GenericAuthority connection.\n", e);
                    throw new SAXException("Exception occured closing GenericAuthority connection.\n", e);
                }
                ga = null;
            }
        }
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#parse(org.xml.sax.InputSource)
     */
    public void parse(InputSource input) throws SAXException, IOException {
        // Same cleanup as the systemId overload, for parses started from an InputSource.
        try {
            super.parse(input);
        } finally {
            if (ga != null) {
                try {
                    GenericAuthorityProvider.closeGenericAuthority();
                } catch (GAException e) {
                    logSevere("Exception occured closing GenericAuthority connection.\n", e);
                    throw new SAXException("Exception occured closing GenericAuthority connection.\n", e);
                }
                ga = null;
            }
        }
    }

    /**
     * Initialize and Parse the Filter Parameter Configuration
     */
    public void startDocument() throws SAXException {
        CompoundParameter cp;
        ParameterGroup pg = null;
        // Clearing every list, the cite map and the captured values lets one filter instance
        // process documents in sequence without values carrying over from the previous document.
        docNormalizedCitePathList.clear();
        docLegacyIdPathList.clear();
        docVersionDatePathList.clear();
        docTypeList.clear();
        docContainerElementList.clear();
        docNormalizedCite.setLength(0);
        docNormalizedCitePartMap.clear();
        docLegacyId = null;
        docType = null;
        docVersionDate = null;
        productUuid = null;
        isNewProductContainerDoc = false;
        isContainerDocWritten = false;
        containerRegistrationComplete = false;
        // Retrieve and verify the product type value
        if (propertyExists(PRODUCT_TYPE)) {
            productType = getStringValue(PRODUCT_TYPE);
            // Set Relative Version
            if (propertyExists(RELATIVE_VERSION)) {
                relativeVersion = getStringValue(RELATIVE_VERSION);
            } else {
                relativeVersion = DEFAULT_RELATIVE_VERSION;
            }
            // Key compared with each group's productKey. For example, productType statute with
            // relativeVersion PRIOR gives statute:PRIOR.
            productKey = productType+":"+relativeVersion;
            cp = (CompoundParameter)getObjectValue(PRODUCTS);

            List productgroups = cp.getParameterGroups();
            boolean foundConfiguration = false;
            if ((productgroups != null) && (productgroups.size() !=0)) {
                // Groups are scanned in order, and every group up to the match must define
                // docTypes and a product key of at least three characters, or the document fails.
                // Groups after the first match are never examined, because the loop breaks there.
                for (int i=0; i < productgroups.size(); i++) {
                    pg = (ParameterGroup) productgroups.get(i);
                    List pgDocTypes = pg.getListValue(DOC_TYPES);
                    if ((pgDocTypes == null) || (pgDocTypes.size() == 0)) {
                        logSevere("Invalid configuration, must have at least one document type defined for: '" + productType + "'");
                        throw new SAXException("Invalid configuration, must have at least one document type defined for: '" + productType + "'");
                    }
                    String pgProductKey = pg.getStringValue(PRODUCT_KEY);
                    if ((pgProductKey == null) || (pgProductKey.length() < 3)) {
                        logSevere("Invalid configuration, must have a valid product key defined for: '" + productKey + "'");
                        throw new SAXException("Invalid configuration, must have a valid product key defined for: '" + productKey + "'");
                    }
                    // TODO: need to make test less fragile regarding case, whitespace, etc
                    if (!productKey.equals(pgProductKey)) {
                        continue;
                    }

                    docDomain = pg.getStringValue(DOC_DOMAIN);
                    if ((docDomain == null) || (docDomain.length() == 0)) {
                        logSevere("Invalid configuration, must have a valid document domain defined for: '" + productType + "'");
                        throw new SAXException("Invalid configuration, must have a valid document domain defined for: '" + productType + "'");
                    }
                    List pgNormalizedCitePaths = pg.getListValue(DOC_NORMALIZED_CITE_PATH);
                    if ((pgNormalizedCitePaths == null) || (pgNormalizedCitePaths.size() == 0)) {
                        logSevere("Invalid configuration, must have a valid normalized cite path defined for: '" + productType + "'");
                        throw new SAXException("Invalid configuration, must have a valid normalized cite path defined for: '" + productType + "'");
                    }
                    // Cite paths keep their configured order, because that order, not document
                    // order, decides how parts are joined into the cite.
                    docNormalizedCitePathList.addAll(pgNormalizedCitePaths);
                    // Entries longer than four characters that start with lit_ are fixed text
                    // rather than paths. An entry lit_/ at index 1 puts 1 -> / into the map, so a
                    // slash sits between the parts captured for indices 0 and 2.
                    for (int citePathIndex = 0; citePathIndex < docNormalizedCitePathList.size(); citePathIndex++) {
                        String citePartValue = (String) docNormalizedCitePathList.get(citePathIndex);
                        if ((citePartValue.length() > 4) && (citePartValue.substring(0,4).equals("lit_"))) {
                            docNormalizedCitePartMap.put(new Integer(citePathIndex),citePartValue.substring(4));
                        }
                    }
                    List pgDocTypePaths = pg.getListValue(DOC_TYPE_PATH);
                    if ((pgDocTypePaths == null) || (pgDocTypePaths.size() == 0)) {
                        logSevere("Invalid configuration, must have a valid document type path defined for: '" + productType + "'");
                        throw new SAXException("Invalid configuration, must have a valid document type path defined for: '" + productType + "'");
                    }
                    // Content type paths; the value found is required later by
                    // writeContainerElement and is sent as md.infotype.
                    docTypeList.addAll(pgDocTypePaths);
                    List pgDocContainerElement = pg.getListValue(DOC_CONTAINER_ELEMENT);
                    if ((pgDocContainerElement == null) || (pgDocContainerElement.size() == 0)) {
                        logSevere("Invalid configuration, must have a document container element defined for: '" + productType + "'");
                        throw new SAXException("Invalid configuration, must have a document container element defined for: '" + productType + "'");
                    }
                    // Element paths whose start triggers registration and injection of the
                    // container element.
                    docContainerElementList.addAll(pg.getListValue(DOC_CONTAINER_ELEMENT));

                    // Legacy ID path is not required
                    List pgLegacyIdPaths = pg.getListValue(DOC_LEGACY_ID_PATH);
                    // Legacy id and version date paths are optional; when a group omits one, only
                    // an info message is logged and nothing is added to that list.
                    if ((pgLegacyIdPaths == null) || (pgLegacyIdPaths.size() == 0)) {
                        logInfo("Legacy ID Path not specified for: '" + productType + "'");
                    } else {
                        docLegacyIdPathList.addAll(pg.getListValue(DOC_LEGACY_ID_PATH));
                    }
                    List VersionDatePaths = pg.getListValue(DOC_VERSION_DATE_PATH);
                    if ((VersionDatePaths == null) || (VersionDatePaths.size() == 0)) {
                        logInfo("Version Date Path not specified for: '" + productType + "'");
                    } else {
                        docVersionDatePathList.addAll(pg.getListValue(DOC_VERSION_DATE_PATH));
                    }

                    // Set property to determine which property to use to
                    // register container with the Generic Authority
                    registerContainerUsing = pg.getStringValue(REGISTER_CONTAINER_USING);
                    // Only the two path keys are accepted; any other non-null value stops the
                    // document before the connection is opened.
                    if (registerContainerUsing == null) {
                        // Default value if one is not specified
                        registerContainerUsing = DOC_NORMALIZED_CITE_PATH;
                    }
                    else if ((registerContainerUsing != null) &&
                            ((!registerContainerUsing.equals(DOC_NORMALIZED_CITE_PATH)) &&
                                    (!registerContainerUsing.equals(DOC_LEGACY_ID_PATH)))) {
                        logSevere("Invalid configuration, '"+REGISTER_CONTAINER_USING+"' valid values are '"
                                +DOC_NORMALIZED_CITE_PATH+"' or '"+DOC_LEGACY_ID_PATH+"'");
                        throw new SAXException("Invalid configuration, '"+REGISTER_CONTAINER_USING+"' valid values are '"
                                +DOC_NORMALIZED_CITE_PATH+"' or '"+DOC_LEGACY_ID_PATH+"'");
                    }
                    foundConfiguration = true;
                    break;
                }
                // Reached when no group key exactly equals productKey; String.equals is sensitive
                // to case and whitespace.
                if (!foundConfiguration) {
                    logSevere("Container configuration for content type '" + productKey + "' not found.");
                    throw new SAXException("Container configuration for content type '" + productKey + "' not found.");
                }
            } else {
                logSevere("Invalid configuration, must have at least one product configuration specified: '" + productType + "'");
                throw new SAXException("Invalid configuration, must have at least one product configuration specified: '" + productType + "'");
            }
            try {
                // The connection is opened only after configuration checks pass, so a
                // configuration error leaves ga null and parse has nothing to close.
                ga = GenericAuthorityProvider.getGenericAuthority();
                domains = ga.getIdentifierTypes();
            } catch (GAException e) {
                logSevere("GA Exception.\n", e);
                throw new SAXException("GA Exception.\n", e);
            }
            try {
                // Creates the identifier type named by docDomain when the GenericAuthority does
                // not list it yet, so identifiers can be registered under it.
                if (!domains.contains(docDomain)) {
                    Properties oProps = new Properties();
                    oProps.setProperty("name", docDomain);
                    ga.newIdentifierType(oProps);
                }
            } catch (GAException e) {
                logSevere("GA Exception.\n", e);
                throw new SAXException("GA Exception.\n", e);
            }

            // Created on first use only; a failure to create it stops the document.
            if (uuidFactory == null) {
                try {
                    uuidFactory = new UUIDFactory();
                } catch (Exception e) {
                    super.logSevere("Exception occurred while creating UUID Factory.\n" + e.getMessage());
                    throw new SAXException(e);
                }
            }

        } else {
            logSevere("Filter configuration requires a valid 'productType' parameter.");
            throw new SAXException("Filter configuration requires a valid 'productType' parameter.");
        }
        // The start-document event is forwarded only after configuration and connection setup
        // succeed; a missing productType throws before anything reaches downstream handlers.
        super.startDocument();
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        String currentContext;
        // The element is pushed onto the context before matching, so the full context includes
        // this element. endElement pops it only after forwarding the end event.
        addElementContext(qName);
        currentContext = getFullContext();
        // If Element.getMatchingAttrIndex finds an attribute of this element on a cite path, its
        // trimmed value is stored at once. Otherwise, a context that matches a cite path defers
        // capture to endElement, where the element text is known. The same pattern repeats for
        // legacy id, version date and content type.
        int matchingAttrIndex = Element.getMatchingAttrIndex(docNormalizedCitePathList,currentContext,atts);
        if (matchingAttrIndex >= 0) {
            docNormalizedCitePart = atts.getValue(matchingAttrIndex).trim();
            int citePartIndex = docNormalizedCitePathList.getMatchedListIndex(currentContext);
            // Stores the part under the index of the matched path, so registerContainer joins
            // parts in configured order.
            docNormalizedCitePartMap.put(new Integer(citePartIndex),docNormalizedCitePart);
            docNormalizedCitePart = null;
        } else if (docNormalizedCitePathList.hasEntrySubstring(currentContext)) {
            getDocNormalizedCiteValue = true;
        }
        matchingAttrIndex = Element.getMatchingAttrIndex(docLegacyIdPathList,currentContext,atts);
        if (matchingAttrIndex >= 0) {
            // Attribute values overwrite docLegacyId unconditionally, while values taken from
            // element text in endElement are kept only if none was found yet.
            docLegacyId = atts.getValue(matchingAttrIndex).trim();
        } else if (docLegacyIdPathList.hasEntrySubstring(currentContext)) {
            getLegacyIdValue = true;
        }
        matchingAttrIndex = Element.getMatchingAttrIndex(docVersionDatePathList,currentContext,atts);
        if (matchingAttrIndex >= 0) {
            docVersionDate = atts.getValue(matchingAttrIndex).trim();
        } else if (docVersionDatePathList.hasEntrySubstring(currentContext)) {
            getDocVersionDateValue = true;
        }
        matchingAttrIndex = Element.getMatchingAttrIndex(docTypeList,currentContext,atts);
        if (matchingAttrIndex >= 0) {
            docType = atts.getValue(matchingAttrIndex).trim();
        } else if (docTypeList.hasEntrySubstring(currentContext)) {
            getDocInfoTypeValue = true;
        }
        // At a configured container element, the container is registered once, cascade.container
        // is written once, and a delete message follows when the identifier already existed. All
        // of this happens before the element itself is forwarded, so the injected element precedes
        // it in the output. Every value the registration needs must therefore appear earlier in
        // the document than the container element.
        if (docContainerElementList.hasEntrySubstringElemOnly(currentContext)) {
            // Register container with GA and retrieve container uuid
            try {
                // Verify if container has already been registered
                if (!containerRegistrationComplete) {
                    registerContainer();
                }
            } catch (GAException e) {
                logSevere("Error registering container with the Generic Authority",e);
                throw new SAXException("Error registering container with the Generic Authority",e);
            }
            if (!isContainerDocWritten) {
                writeContainerElement();
            }
            // Registration has already run above, so this flag reflects whether the identifier
            // existed when it was looked up.
            if (!isNewProductContainerDoc) {
                writeDeleteMessage();
            }
        }
        super.startElement(uri, localName, qName, atts);
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#characters(char[], int, int)
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one text node over several calls, so the chunks are appended into one
        // buffer while also being forwarded unchanged.
        if (charBuffer == null) {
            charBuffer = new StringBuffer();
        }
        charBuffer.append(ch, start, length);
        super.characters(ch, start, length);
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // docNormalizedCitePart is always reset to null after use, so this branch stores the text
        // on every end tag on a cite path. A later element on the same path overwrites the earlier
        // part in the map.
        if (getDocNormalizedCiteValue && (docNormalizedCitePart == null)) {
            if((charBuffer != null) && (charBuffer.length() > 0)) {
                docNormalizedCitePart = charBuffer.toString().trim();
                // The context still includes the ending element, because removeElementContext runs
                // last, so this finds the same path index that startElement matched.
                int citePartIndex = docNormalizedCitePathList.getMatchedListIndex(getFullContext());
                docNormalizedCitePartMap.put(new Integer(citePartIndex),docNormalizedCitePart);
                docNormalizedCitePart = null;
            }
            getDocNormalizedCiteValue = false;
        }
        // For legacy id and version date, only the first captured value is kept; the flag is
        // cleared either way so later text is not taken.
        if (getLegacyIdValue && (docLegacyId == null)) {
            if((charBuffer != null) && (charBuffer.length() > 0)) {
                docLegacyId = charBuffer.toString().trim();
            }
            getLegacyIdValue = false;
        }
        if (getDocVersionDateValue && (docVersionDate == null)) {
            if((charBuffer != null) && (charBuffer.length() > 0)) {
                docVersionDate = charBuffer.toString().trim();
            }
            getDocVersionDateValue = false;
        }
        // A second element on the type path whose trimmed text differs from the captured type
        // stops parsing. Equal text or empty text is accepted, so every occurrence must agree on
        // one content type.
        if (getDocInfoTypeValue && (docType == null)) {
            if((charBuffer != null) && (charBuffer.length() > 0)) {
                docType = charBuffer.toString().trim();
            }
            getDocInfoTypeValue = false;
        } else if (getDocInfoTypeValue && (docType != null)) {
            if((charBuffer != null) && (charBuffer.length() > 0) && (!docType.equals(charBuffer.toString().trim()))) {
                logSevere("Filter does not support mixed content.");
                throw new SAXException("Filter does not support mixed content.");
            }
            getDocInfoTypeValue = false;
        }
        // Dropping the buffer at each end tag limits captured text to the element that just
        // closed. Text a parent held before a child element is discarded when that child ends.
        charBuffer = null;
        super.endElement(uri, localName, qName);
        removeElementContext();
    }

    /*
     * (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#endDocument()
     */
    public void endDocument() throws SAXException {
        // Only forwards the event; the connection is closed in parse instead.
        super.endDocument();
    }

    /**
     * Registers the container with the Generic Authority and
     * retrieves the uuid
     * 
     * @throws GAException
     * @throws SAXException 
     */
    private void registerContainer() throws GAException, SAXException {
        String[] identifierArray = new String[2];
        String containerId = null;

        // Retrieve the Normalized Citeparts
        for (int i = 0; i < docNormalizedCitePathList.size(); i++) {
            if (docNormalizedCitePartMap.containsKey(new Integer(i))) {
                docNormalizedCite.append((String) docNormalizedCitePartMap.get(new Integer(i)));
            }
        }
        // Here we check to determine which property to use to register the container with
        // the Generic Authority
        if (registerContainerUsing.equals(DOC_LEGACY_ID_PATH)) {
            if ((docLegacyId != null) && (docLegacyId.length() > 0)) {
                containerId = docLegacyId;
            } else {
                logSevere("Error registering container, '"+DOC_LEGACY_ID_PATH+"' value is not valid.");
                throw new SAXException("Error registering container, '"+DOC_LEGACY_ID_PATH+"' value is not valid.");
            }
        } else if (registerContainerUsing.equals(DOC_NORMALIZED_CITE_PATH)) {
            if ((docNormalizedCite != null) && (docNormalizedCite.length() > 0)) {
                containerId = docNormalizedCite.toString();
            } else {
                logSevere("Error registering container, '"+DOC_NORMALIZED_CITE_PATH+"' value is not valid.");
                throw new SAXException("Error registering container, '"+DOC_NORMALIZED_CITE_PATH+"' value is not valid.");
            }
        } else {
            logSevere("Error registering container, unable to determine container identifier.");
            throw new SAXException("Error registering container, unable to determine container identifier.");
        }
        identifierArray[0] = docDomain;
        identifierArray[1] = containerId;
        // Metadata sent with a new identifier. Content type and relative version are always set;
        // legacy id, cite and version date are set only when non-empty.
        Properties imProps = new Properties();
        imProps.setProperty("md.infotype", docType);
        imProps.setProperty("md.relative.version", relativeVersion);
        if ((docLegacyId != null) && (docLegacyId.length() > 0)) {
            imProps.setProperty("md.legacy.id", docLegacyId);
        }
        if ((docNormalizedCite != null) && (docNormalizedCite.length() > 0)) {
            imProps.setProperty("md.normalizedcite", docNormalizedCite.toString());
        }
        if ((docVersionDate != null) && (docVersionDate.length() > 0)) {
            imProps.setProperty("md.version.date", docVersionDate);
        }
        try {
            // For an existing identifier, only its uuid is fetched and the container counts as
            // already known, which later causes a delete message. Otherwise updateIdentifier is
            // called with the empty metadata block and the properties above, its returned uuid is
            // kept, and the container counts as new.
            if (ga.doesIdentifierExist(docDomain, containerId)) {
                try {
                    productUuid = ga.getUUID(Identifier.createIdentifier(docDomain, containerId)).toString();
                } catch (GAException e) {
                    logSevere("Error retrieving container uuid: " + e.getMessage());
                    throw new SAXException("Error retrieving container uuid: " + e.getMessage());
                } catch (IdentifierFactoryException e) {
                    logSevere("Error creating GA identifier: " + e.getMessage());
                    throw new SAXException("Error creating GA identifier: " + e.getMessage());
                }
                isNewProductContainerDoc = false;
            } else {
                try {
                    productUuid = ga.updateIdentifier(docDomain, containerId, EMPTY_METADATA_BLOCK, imProps).toString();
                } catch (GAException e) {
                    logSevere("Error retrieving container uuid: " + e.getMessage());
                    throw new SAXException("Error retrieving container uuid: " + e.getMessage());
                }
                isNewProductContainerDoc = true;
            }
        } catch (GAException e) {
            logSevere("Error retrieving container uuid: " + e.getMessage());
            throw new SAXException("Error retrieving identifier " +e.getMessage());
        } catch ( SAXException se ){
            throw new SAXException( se);
        }
        // Set only after productUuid is stored; startElement checks it so each document registers
        // at most once.
        containerRegistrationComplete = true;
    }

    /**
     * Writes a standalone deletes document with one delete element into its own file, outside the
     * main output stream. contenttype and relativeversion go on the outer element; the cite, plus
     * any non-empty id and date, go on the inner one.
     */
    private void writeDeleteMessage() throws SAXException {

        EnhancedXMLWriterFilter writer = createDeleteMessageWriter();
        writer.startDocument();
        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", "contenttype", "contenttype", "", docType);
        atts.addAttribute("", "relativeversion", "relativeversion", "", relativeVersion);
        writer.startElement("", "deletes", "deletes", atts);
        // The attribute set is reused, so it is cleared before the inner element's attributes are
        // added.
        atts.clear();
        atts.addAttribute("", "normalizedcite", "normalizedcite", "", docNormalizedCite.toString());
        if ((docLegacyId != null) && (docLegacyId.length() > 0)) {
            atts.addAttribute("", "id", "id", "", docLegacyId);
        }
        if ((docVersionDate != null) && (docVersionDate.length() > 0)) {
            atts.addAttribute("", "date", "date", "", docVersionDate);
        }
        writer.startElement("", "delete", "delete", atts);
        writer.endElement("", "delete", "delete");
        writer.endElement("", "deletes", "deletes");
        writer.endDocument();
    }

    /**
     * Sends an empty cascade.container element straight to the parent filter's handlers, so this
     * class's startElement never matches it against the configured paths. Cite, content type,
     * relative version and uuid are required and checked in that nested order, so the first one
     * missing names the exception. Id and date are optional.
     */
    private void writeContainerElement() throws SAXException {

        AttributesImpl atts = new AttributesImpl();
        atts.addAttribute("", "tlr-class", "tlr-class", "CDATA","container-ref");
        if ((docNormalizedCite != null) && (docNormalizedCite.length() > 0)) {
            atts.addAttribute("", "normalizedcite", "normalizedcite", "CDATA", docNormalizedCite.toString());
            if ((docLegacyId != null) && (docLegacyId.length() > 0)) {
                atts.addAttribute("", "id", "id", "CDATA", docLegacyId);
            }
            if ((docVersionDate != null) && (docVersionDate.length() > 0)) {
                atts.addAttribute("", "date", "date", "CDATA", docVersionDate);
            }
            if ((docType != null) && (docType.length() > 0)) {
                atts.addAttribute("", "contenttype", "contenttype", "CDATA", docType);
                if ((relativeVersion != null) && (relativeVersion.length() > 0)) {
                    atts.addAttribute("", "relativeversion", "relativeversion", "CDATA", relativeVersion);
                    if ((productUuid != null) && (productUuid.length() > 0)) {
                        atts.addAttribute("", "uuid", "uuid", "CDATA", productUuid);
                        try {
                            super.startElement("","cascade.container","cascade.container",atts);
                            super.endElement("","cascade.container","cascade.container");
                        } catch ( SAXException e){
                        	e.printStackTrace();
                        	throw e;
                        }
                        isContainerDocWritten = true;
                        return;
                    } else {
                        throw new SAXException (
                        "Container uuid is required for container registration");
                    }
                } else {
                    throw new SAXException (
                    "Relative version value is required for container registration");
                }
            } else {
                throw new SAXException (
                "Content type value is required for container registration");
            }
        } else {
            throw new SAXException (
            "Normalized cite value is required for container registration");
        }
    }

    /**
     * Builds the delete file name by inserting _CONTAINER_DELETE before the extension, in the same
     * directory: /out/doc.xml becomes /out/doc_CONTAINER_DELETE.xml. The output path must contain
     * a dot, because the extension is cut at its last dot.
     */
    private EnhancedXMLWriterFilter createDeleteMessageWriter() throws SAXException {
        String inputFile = context.getOutputFilepath();
        String inputFileExt = inputFile.substring(inputFile.lastIndexOf("."),inputFile.length());
        File deleteMessageFile = new File(inputFile.substring(0,inputFile.lastIndexOf(fileSeparator)+1)+
                inputFile.substring(inputFile.lastIndexOf(fileSeparator)+1,inputFile.lastIndexOf("."))+
                "_CONTAINER_DELETE"+inputFileExt);
        EnhancedXMLWriterFilter xmlWriter = null;

        // Any file with that name left from an earlier run is deleted before the new writer opens
        // it.
        if (deleteMessageFile.exists()) {
            deleteMessageFile.delete();
        }
        try {
            // The message is encoded as UTF-8 through a buffered writer handed to the XML writer
            // filter.
            xmlWriter = new EnhancedXMLWriterFilter(new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(deleteMessageFile), "UTF-8")));
        } catch (Exception e) {
            logSevere("Error creating delete file.\n" + e.getMessage());
            throw new SAXException("Error creating delete file", e);
        }
        return xmlWriter;
    }
}
