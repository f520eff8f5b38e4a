package com.caltarix.cascade.filters;

import com.caltarix.cascade.CascadeException;
import com.caltarix.cascade.linking.resolver.CascadeLinkResolverInterface;
import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.Element;
import com.caltarix.cascade.util.GenericAuthorityProvider;
import com.caltarix.cascade.util.SAXEventBuffer;
import com.westgroup.publishingservices.genericauthority.GAException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * <p>
 * Title: LinkResolutionFilter
 * </p>
 * <p>
 *Description:This filter is used to resolve links based on UUID or version ID.
 * </p>
**/
public class LinkResolutionFilter extends ContextAwareBaseFilter {

    /** Name of property that maps to the domain for resolution */
    public static final String DOMAIN = "domain";

    /**
     * Name of property that maps to the name of the link attribute. For example,
     * with SMS it is tlr-class.
     */
    public static final String LINK_ATTRIBUTE = "linkAttribute";


    /**
     * Name of property that maps to the value of the link attribute. For example,
     * with SMS it is 'hypertext-ref.'
     */
    public static final String LINK_ATTRIBUTE_VALUE = "linkAttributeValue";
    
    /**
     * Name of property that maps to the name of the uuid attribute.
     */
    public static final String UUID_ATTRIBUTE_NAME = "uuidAttributeName";

    /**
     * Name of property that maps to the name of the legacy id attribute.
     */
    public static final String LEGACY_ID_ATTRIBUTE_NAME = "legacyIDAttributeName";

    /**
     * Name of property that maps to register targets.
     */
    public static final String REGISTER_TARGETS = "registerTargets";

    /**
     * Name of property that maps to the name of the link type attribute.
     */
    public static final String TYPE_ATTRIBUTE_NAME = "typeAttributeName";

    /**
     * Name of property that maps to the value of the link type attribute.
     */
    public static final String TYPE_ATTRIBUTE_VALUE = "typeAttributeValue";

    public static final String PRE_REGISTERED_META_NAME = "preRegisteredMetaName";
	/**
	 * This field is static, so a value set from one filter's properties stays in effect for every
	 * later instance in the same JVM until it is set again.
	 */
	public static String preRegisteredMetaName = "PRE-REGISTERED-METADATA";
	
    /**
     * Name of property that maps to the name of the link resolver to use.
     */
    public static final String RESOLVER_NAME = "resolverName";

    public static final String USE_LEGACY_ID_AS = "useLegacyIdAs";
    
    /**
     * Name of property that maps to meta data list to be passed to the link
     * resolver for metadata based resolution.
     */
    public static final String RESOLVER_METADATA_LIST = "metadataList";

    /** Name of property that maps to locations of meta-data */
    public static final String RESOLVER_DOCUMENT_SCOPE = "documentScope";
    
    public static final String IGNORE_METADATA_NAME = "ignoreMetadataName";

    /** Name of property that maps to the link block name for UUID override */
    public static final String LINK_BLOCK_NAME = "linkBlockName";
    /**
     * This holds the context of the link being resolved. An empty string means no link is
     * waiting to be closed.
     */
    public String linkBlockPath = "";

    public static final String REGISTER_FOR_BOTH_OPTION = "registerForBothOption";
    
    /**
     * Name of property that maps to a new name for link elements that will
     * replace the existing name.
     */
    public static final String LINK_ELEMENT_NAME = "linkElementName";

    /**
     * Name of property that maps to continue on error. If a problem is
     * encounter while interacting with the generic authority the filter will
     * just print the error and continue.
     */
    public static final String CONTINUE_ON_ERROR = "continueOnError";

    /**
     * Name of property that maps to maximum resolutions. For example, if a
     * legacy id returns more than maxResolution uuids, then a SAXException is
     * thrown.
     */
    public static final String MAX_RESOLUTION = "maxResolution";

    /**
     * Name of property that maps to path of decoder file to use for migrated
     * content
     */
    public static final String DECODER_FILE_PATH_NAME = "decoderFilePath";

    /** Name of the element that holds the number of links */
    protected static final String NUM_TEST_LINKS = "num.links";
    
    /**
     * Name of the property that maps to logging verbose option
     */
    public static final String LOG_VERBOSE = "logVerbose";

    /**
     * This must be set through the domain property; startDocument throws without it.
     */
    private String domain = "";

    private String useLegacyIdAs = "";
    private String uuidAttributeName = "tuuid";

    private String legacyIDAttributeName = "wlserial";

    private String linkAttribute = "tlr-class";

    private String linkAttributeValue = "hypertext-ref";

    private boolean registerTargets = false;

    /** name of type attribute for metadata links */
    private String typeAttributeName = null;

    /** value of type attribute for metadata links */
    private String typeAttributeValue = null;

    /** name of the class that implements the CascadeLinkResolver interface */
    private String resolverName = "com.caltarix.cascade.linking.resolver.CascadeLinkResolver";

        /** meta data list to pass to the link resolver */
    private CascadeArrayList metadataList = null;

    /** where to look for the meta data */
    private CascadeArrayList documentScope = null;

    /**
     * name that should be used to replace the link block name if overriding the
     * UUID
     */
    private String linkBlockName;

    /** new name for link element */
    private String altLinkElementName;

    /** name of the link element being processed */
    private String linkElementName;

    /**
     * if true then continues processing if a problem occurs interacting with
     * the generic authority
     */
    private boolean continueOnError = true;

    /** true we are in the meta-data scope */
    private boolean isInDocument = false;

    /** true if we are in the meta data we are looking for */
    private boolean isMetadataElement = false;

    /** true if we are processing a link */
    private boolean isProcessingLink = false;

    /** true if we are processing a num links element */
    private boolean isNumLinksElement = false;

    /** if false then then use the contexts stored in metadataList */
    private boolean lookForAnyMetadata = false;

    /** the current num links element */
    private String numLinks = null;

    /** maximum number of values allowed to be resolved */
    private int maxResolution = -1;

    /** path of decoder file */
    private String decoderFilePath = "";

    /** properties objects to send the resolver */
    Properties metadataProperties = null;

    /** link resolver */
    CascadeLinkResolverInterface resolver = null;

    /** contains the text of the meta-data to pass to the link resolver */
    StringBuffer metadataBuffer = null;

    /** contains text for the link if resolution occurs */
    StringBuffer linkTextBuffer = null;

    /**
     * buffer for link start tag if resolution occurs
     */
    SAXEventBuffer linkStartEventBuffer = null;
    
    /**
     * This holds one buffered start element per stored link copy. It is cleared after every flush.
     */
    ArrayList linkStartEventArray = new ArrayList();

    Properties config = new Properties();
    
    private boolean logVerbose = false;
    
    /**
     * This is used for the synthetic link block element, which never carries attributes.
     */
    private final Attributes EMPTY_ATTS = new AttributesImpl();
    
    /**
         * Construction
         */
    public LinkResolutionFilter() {super(); init();}

    public LinkResolutionFilter(XMLReader parent) {super(parent); init();}

    /**
     * init The constructor method
     */
    private void init() {
        setRecognizedProperty(DOMAIN);
        setRecognizedProperty(UUID_ATTRIBUTE_NAME);
        setRecognizedProperty(LEGACY_ID_ATTRIBUTE_NAME);
        setRecognizedProperty(LINK_ATTRIBUTE);
        setRecognizedProperty(LINK_ATTRIBUTE_VALUE);

        setRecognizedProperty(REGISTER_TARGETS);
        setRecognizedProperty(TYPE_ATTRIBUTE_NAME);
        setRecognizedProperty(TYPE_ATTRIBUTE_VALUE);
        setRecognizedProperty(RESOLVER_NAME);

        setRecognizedProperty(RESOLVER_METADATA_LIST);
        setRecognizedProperty(RESOLVER_DOCUMENT_SCOPE);

        setRecognizedProperty(LINK_BLOCK_NAME);
        setRecognizedProperty(LINK_ELEMENT_NAME);
        setRecognizedProperty(CONTINUE_ON_ERROR);

        setRecognizedProperty(DECODER_FILE_PATH_NAME);

        setRecognizedProperty(USE_LEGACY_ID_AS);

        setRecognizedProperty(MAX_RESOLUTION);
        setRecognizedProperty(REGISTER_FOR_BOTH_OPTION);
        setRecognizedProperty(PRE_REGISTERED_META_NAME);
        setRecognizedProperty(IGNORE_METADATA_NAME);
        setRecognizedProperty(LOG_VERBOSE);
    }

    /**
     * The GenericAuthority connection is closed even when parsing fails. A failure to close is
     * only logged, so it cannot replace the parse exception.
     */
    public void parse(String systemId) throws SAXException,IOException {
        try {
            super.parse(systemId);            
        } finally {
            try {
                GenericAuthorityProvider.closeGenericAuthority();
            } catch (GAException e) {
              super.logSevere("Exception occured closing GenericAuthority connection.\n" + e.getMessage());
            }
        }
    }
    
    /**
     * This follows the same close-after-parse rule as parse(String).
     */
    public void parse(InputSource input) throws SAXException, IOException {
        try {
            super.parse(input);            
        } finally {
            try {
                GenericAuthorityProvider.closeGenericAuthority();
            } catch (GAException e) {
                super.logSevere("Exception occured closing GenericAuthority connection.\n" + e.getMessage());
            }
        }
    }
    
    /**
     * All configuration is read here, once per document, before the resolver is built. Without the
     * domain property no events are passed on.
     */
    public void startDocument() throws SAXException {
        // check values and initialize resolver
        if (propertyExists(DOMAIN)) {
            domain = getStringValue(DOMAIN);
            if (propertyExists(UUID_ATTRIBUTE_NAME)) {
                uuidAttributeName = getStringValue(UUID_ATTRIBUTE_NAME);
            }

            if (propertyExists(LEGACY_ID_ATTRIBUTE_NAME)) {
                legacyIDAttributeName = getStringValue(LEGACY_ID_ATTRIBUTE_NAME);
            }

            if (propertyExists(LINK_ATTRIBUTE)) {
                linkAttribute = getStringValue(LINK_ATTRIBUTE);
            }

            if (propertyExists(LINK_ATTRIBUTE_VALUE)) {
                linkAttributeValue = getStringValue(LINK_ATTRIBUTE_VALUE);
            }

            if (propertyExists(REGISTER_TARGETS)) {
                registerTargets = getBooleanValue(REGISTER_TARGETS);
            }

            if (propertyExists(TYPE_ATTRIBUTE_NAME)) {
                typeAttributeName = getStringValue(TYPE_ATTRIBUTE_NAME);
            }

            if (propertyExists(TYPE_ATTRIBUTE_VALUE)) {
                typeAttributeValue = getStringValue(TYPE_ATTRIBUTE_VALUE);
            }

            if (propertyExists(TYPE_ATTRIBUTE_VALUE)) {
                typeAttributeValue = getStringValue(TYPE_ATTRIBUTE_VALUE);
            }

            if (propertyExists(RESOLVER_NAME)) {
                resolverName = getStringValue(RESOLVER_NAME);
            }

            if (propertyExists(RESOLVER_METADATA_LIST)) {
                metadataList = new CascadeArrayList();
                metadataList.addAll(getListValue(RESOLVER_METADATA_LIST));
            }

            if (propertyExists(RESOLVER_DOCUMENT_SCOPE)) {
                documentScope = new CascadeArrayList();
                documentScope.addAll(getListValue(RESOLVER_DOCUMENT_SCOPE));
            }

            // A missing list passes; a metadata list passes only when it is not empty and a
            // document scope is given.
            if ((metadataList != null && metadataList.size() != 0 && documentScope != null)
                    || (metadataList == null)) {

                if (propertyExists(LINK_BLOCK_NAME)) {
                    linkBlockName = getStringValue(LINK_BLOCK_NAME);
                }

                if (propertyExists(LINK_ELEMENT_NAME)) {
                    altLinkElementName = getStringValue(LINK_ELEMENT_NAME);
                }

                if (propertyExists(CONTINUE_ON_ERROR)) {
                    continueOnError = getBooleanValue(CONTINUE_ON_ERROR);
                }

                if (propertyExists(DECODER_FILE_PATH_NAME)) {
                    decoderFilePath = getStringValue(DECODER_FILE_PATH_NAME);
                }

                if (propertyExists(USE_LEGACY_ID_AS)) {
                    useLegacyIdAs = getStringValue(USE_LEGACY_ID_AS);
                    config.put(USE_LEGACY_ID_AS, useLegacyIdAs);
                }
                
                if (propertyExists(MAX_RESOLUTION)) {
                    maxResolution = getIntValue(MAX_RESOLUTION);
                }

                // A true value is sent to the resolver as "legacyid", and false sends nothing.
                // When the value cannot be read as a boolean, the raw string is sent instead.
                if (propertyExists(REGISTER_FOR_BOTH_OPTION)) {
                    try {
                        boolean registerForBoth = getBooleanValue(REGISTER_FOR_BOTH_OPTION);
                        if (registerForBoth) {
                            config.put(REGISTER_FOR_BOTH_OPTION, "legacyid");
                        }
                    }catch(Exception e) {
                        config.put(REGISTER_FOR_BOTH_OPTION, getStringValue(REGISTER_FOR_BOTH_OPTION));
                    }
                }

                if (propertyExists(IGNORE_METADATA_NAME)) {
                	config.put(IGNORE_METADATA_NAME,new Boolean(getBooleanValue(IGNORE_METADATA_NAME)));
                }

                if (propertyExists(LOG_VERBOSE)) {
                    logVerbose = getBooleanValue(LOG_VERBOSE);
                }

                if (propertyExists(PRE_REGISTERED_META_NAME)) {
                    preRegisteredMetaName = getStringValue(PRE_REGISTERED_META_NAME);
                }

                // These three entries are always sent, whether or not their properties were given.
                config.put(LEGACY_ID_ATTRIBUTE_NAME, legacyIDAttributeName);
                config.put(LOG_VERBOSE, new Boolean(logVerbose));
                config.put("PRE-REGISTERED-METADATA", preRegisteredMetaName);

                try {

                    // The resolver class is loaded by name and needs a public no-argument
                    // constructor. Reflection failures are turned into SAXExceptions.
                    Class clazz = Class.forName(resolverName);
                    resolver = (CascadeLinkResolverInterface) clazz.newInstance();

                    Properties props = new Properties();
                    props.setProperty(DOMAIN, domain);
                    if (registerTargets) {
                        props.setProperty(REGISTER_TARGETS, "true");
                    } else {
                        props.setProperty(REGISTER_TARGETS, "false");
                    }
                    // The decoder path is sent only when one was configured.
                    if (!decoderFilePath.equals("")) {
                        props.setProperty(DECODER_FILE_PATH_NAME, decoderFilePath);
                    }

                    // initialize runs before setConfiguration, so the resolver receives domain and
                    // targets before the extra options.
                    resolver.initialize(props);
                    resolver.setConfiguration(config);

                    //now that the link resolver is initialized, start processing document                    
               
                } catch (ClassNotFoundException e) {
                    super.logSevere("Error finding link resolver." + e.getMessage());
                    throw new SAXException("Error finding link resolver.", e);
                } catch (InstantiationException e) {
                    super.logSevere("Error creating link resolver." + e.getMessage());
                    throw new SAXException("Error creating link resolver.", e);
                } catch (IllegalAccessException e) {
                    super.logSevere("Error accessing link resolver." + e.getMessage());
                    throw new SAXException("Error accessing link resolver.", e);
                } catch (CascadeException e) {
                    super.logSevere("Error initializing link resolver." + e.getMessage());
                    throw new SAXException("Error initializing link resolver.", e);
                }
                // Downstream handlers see startDocument only after the resolver is ready. A setup
                // failure throws before any event goes out.
                super.startDocument();                
            } else {
                super.logSevere("Missing document scope when metadata list was specified.");
                throw new SAXException("Missing document scope when metadata list was specified.");
            }
        } else {
            super.logSevere("Missing domain property in conguration file.");
            throw new SAXException("Missing domain property in conguration file.");
        }
    }

    /**
     * A buffered link that meets a child start tag is flushed here, before the child is handled.
     * Each buffered start is followed by the same text. Every copy but the last is closed here;
     * the last copy's end tag later passes through unbuffered.
     */
    public void startElement(String uri, String localName, String qName,Attributes atts) throws SAXException {

        // first check if we just finished processing a resolver element
        if (isProcessingLink) {
            // process start element
            for (int i = 0; i < linkStartEventArray.size(); i++) {
                SAXEventBuffer startEventBuffer = 
                    (SAXEventBuffer) linkStartEventArray.get(i);
                
                // dump the start element
                startEventBuffer.dumpEvents(getContentHandler());

                // dump characters
                if (linkTextBuffer != null) {
                    super.characters(linkTextBuffer.toString()
                            .toCharArray(), 0, linkTextBuffer.length());
                }
                // close every copy but the last
                if (i < linkStartEventArray.size() - 1) {
                    if (altLinkElementName != null) {
                        super.endElement(uri, altLinkElementName, altLinkElementName);
                    } else {
                        super.endElement(uri, linkElementName, linkElementName);
                    }
                }
            }
            // turn flag off
            isProcessingLink = false;
            linkTextBuffer = null;
            linkStartEventArray.clear();
        }

        // The context is pushed first, so the full context below includes this element.
        addElementContext(qName);
        // check if meta-data list
        String currentElement = getFullContext();
        
        if (qName.equals(NUM_TEST_LINKS)) {
            isNumLinksElement = true;
            numLinks = null;
        }
        
        if (documentScope != null) {
            // element within the document scope
            if (documentScope.contains(qName)) {
                // The scope is matched on the bare qName, while the metadata list is matched on
                // the full context path.
                isInDocument = true;
            }
        }

        if (isInDocument && metadataList != null && metadataList.contains(currentElement)) {
            isMetadataElement = true;
        }

        // check if the element's attributes match the metadata list
        if (isInDocument && metadataList != null && metadataList.size() > 0) {
            // check the attributes for a match
                int matchingAttrIndex = Element.getMatchingAttrIndex(metadataList,currentElement,atts);
                // Only the one attribute found by getMatchingAttrIndex is recorded, keyed by its
                // qName.
                if (matchingAttrIndex >= 0) {
                    if (metadataProperties == null) {
                        metadataProperties = new Properties();
                    }
                    metadataProperties.setProperty(atts.getQName(matchingAttrIndex),
                        atts.getValue(matchingAttrIndex));
                }
        }

        // An element is a link only when linkAttribute equals linkAttributeValue exactly. It is
        // resolved only when it has a non-empty legacy id and no non-empty UUID.
        if (atts.getIndex(linkAttribute) != -1
                && atts.getValue(linkAttribute).equals(linkAttributeValue)) {
            // we have a link element
            // process link
            if (atts.getIndex(legacyIDAttributeName) != -1
                    && atts.getValue(legacyIDAttributeName).length() != 0) {

                if (atts.getIndex(uuidAttributeName) != -1
                        && atts.getValue(uuidAttributeName).length() != 0) {
                    // we already have a UUID so dump out the element
                    super.startElement(uri, localName, qName, atts);
                } else {
                    // The flag is set before resolution, so the error path below also buffers the
                    // element and closes it in endElement.
                    try {
                        // buffer the start element
                        isProcessingLink = true;

                        // remember the link element name
                        linkElementName = qName;

                        // send over metadata to link resolver
                        // if we have any metadata properties to send
                        if (metadataProperties != null
                                && metadataProperties.size() > 0) {
                            // Only metadata gathered so far inside the current document scope is
                            // sent, so metadata that comes after the link in the document is not
                            // seen for it.
                            resolver.setProperties(metadataProperties);
                        }
                        
                        // ref is the legacy id attribute value as given.
                        String ref = atts.getValue(legacyIDAttributeName);

                        // Output linkBlockName as start element if necessary
                        // regardless of how uuids are presented or whether resolution fails.
                        if (linkBlockName != null) {                            
                            // The wrapper start is written at once, ahead of the buffered link.
                            super.startElement(uri, linkBlockName, linkBlockName, EMPTY_ATTS);                            
                        }
                        // linkBlockPath records the link's context so endElement can find its end
                        // tag when a child element flushed the link early.
                        linkBlockPath = getFullContext();
                        List uuids = resolver.resolveLinkReference(ref);
                        // With nothing resolved, the link is still buffered. It keeps its
                        // attributes apart from the type attribute.
                        if (uuids == null || uuids.size() == 0) {
                            storeLinkStartElement(null, uri, localName, qName, atts);
                        } else {
                        		// Duplication uuids are being removed here floating into the system
                            CascadeArrayList.removeDuplicate(uuids);
                            // A limit of zero or less turns the check off, and the count is taken
                            // after duplicates are removed. With a limit of 1, two distinct UUIDs
                            // throw here. The SAXException is caught by the handler below, so with
                            // continueOnError true it is only logged, and the link is buffered
                            // without a UUID.
                            if (maxResolution > 0 && uuids.size() > maxResolution) {
                                // log error
                                String uuid = "";
                                for (int i = 0; i < uuids.size(); i++) {
                                    uuid += "    " + (uuids.get(i)).toString();
                                }
                                throw new SAXException(
                                        "More matching uuids found than allowed by "
                                                + MAX_RESOLUTION
                                                + " parameter\n"
                                                + "The following "
                                                + uuids.size()
                                                + " UUIDs: "
                                                + uuid
                                                + " found for legacyID "
                                                + ref);
                            }
                            // now, that we have the uuid we can dump the start
                            // element and add UUID as a type of attribute or
                            // override.
                            for (int i = 0; i < uuids.size(); i++) {
                                // One start element is stored per UUID, each a copy of the link
                                // carrying that UUID.
                                String uuid = uuids.get(i).toString();
                                storeLinkStartElement(uuid, uri, localName, qName, atts);                                
                            }
                        }
                    } catch (Exception e) {
                        // print out that there is a problem
                        super.logSevere("Exception occurred while interacting with Generic Authority.\n"
                                        + e.getMessage());

                        if (!continueOnError) {
                            throw new SAXException(e);
                        } else {
                            // just dump the element
                            storeLinkStartElement(null, uri, localName, qName, atts);                            
                        }
                    }
                }
            } else {
                // we have a link with no legacy id so dump the element
                super.startElement(uri, localName, qName, atts);
            }
        } else {
            // we do not have a link so just dump the start element
            super.startElement(uri, localName, qName, atts);
        }
    }

    
    public void characters(char[] ch, int start, int length)
            throws SAXException {

        // Metadata text can arrive in several chunks, so it is appended until the element ends.
        if (isInDocument && isMetadataElement) {
            if (metadataBuffer == null) {
                metadataBuffer = new StringBuffer();
            }
            metadataBuffer.append(ch, start, length);
        }

        if (isNumLinksElement) {
            // Chunks are appended, so the whole num.links text is kept.
            numLinks = (numLinks == null) ? new String(ch, start, length)
                    : numLinks + new String(ch, start, length);
        }

        // Text inside a link is held back so it can be repeated after each buffered start tag.
        if (isProcessingLink) {
            if (linkTextBuffer == null) {
                linkTextBuffer = new StringBuffer();
            }
            linkTextBuffer.append(ch, start, length);
        } else {
            // dump characters
            super.characters(ch, start, length);
        }
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException {

        // This is read before removeElementContext at the end, so it still includes the closing
        // element.
        String currentElement = getFullContext();

        // Each buffered start gets a copy of the link text and its own end tag. With two UUIDs and
        // text T, the output is two links, each holding T. The end tag uses altLinkElementName
        // when it is set, so it matches the renamed start.
        if (isProcessingLink) {
             // process start element
            for (int i = 0; i < linkStartEventArray.size(); i++) {
                SAXEventBuffer startEventBuffer = 
                    (SAXEventBuffer) linkStartEventArray.get(i);
                
                // dump the start element
                startEventBuffer.dumpEvents(getContentHandler());

                //dump characters
                if (linkTextBuffer != null) {
                    super.characters(linkTextBuffer.toString()
                            .toCharArray(), 0, linkTextBuffer.length());
                }
                //dump end element
                if (altLinkElementName != null) {
                    super.endElement(uri, altLinkElementName, altLinkElementName);
                } else {
                    super.endElement(uri, localName, qName);
                }
            }
            // The link block wraps all copies, so it is closed once, after the last one.
            if (linkBlockName != null) {
                super.endElement(uri, linkBlockName, linkBlockName);
            }
            
            //turn off link processing
            linkBlockPath = "";
            isProcessingLink = false;
            linkTextBuffer = null;
            linkStartEventArray.clear();
        } else {
            // This closes a link that was flushed early by a nested start tag, under the name its
            // start was written with, and then its link block. The link's end tag is the one whose
            // context equals the recorded path, compared without regard to case.
            if (!linkBlockPath.equals("") && getFullContext().equalsIgnoreCase(linkBlockPath)) {
                if (altLinkElementName != null) {
                    super.endElement(uri, altLinkElementName, altLinkElementName);
                } else {
                    super.endElement(uri, localName, qName);
                }
                if (linkBlockName != null) {
                    super.endElement(uri, linkBlockName, linkBlockName);
                }
                linkBlockPath = "";
            } else {
                // just print out the current element
                super.endElement(uri, localName, qName);
            }
        }
        
        // determine if we have a num links
        if (isNumLinksElement) {
            // The text of num.links is passed to the resolver under the key numLinks.
            if (metadataProperties == null) {
                metadataProperties = new Properties();
            }
            if (numLinks != null) {
                metadataProperties.setProperty("numLinks", numLinks);
            }
            isNumLinksElement = false;
        }

        // check if meta-data list
        if (metadataList != null && metadataList.contains(currentElement)) {
            // record element text
            if (metadataProperties == null) {
                metadataProperties = new Properties();
            }
            // The value is stored under the bare qName even though it was matched on the full
            // path. An element with no text gives an empty string.
            metadataProperties.setProperty(qName, metadataBuffer != null ? metadataBuffer.toString() : "");
            metadataBuffer = null;
            isMetadataElement = false;
        }

        if (documentScope != null) {
            // element within the document scope
            if (documentScope.contains(qName)) {
                // Leaving the scope discards the collected metadata, so a later document scope
                // does not reuse values from this one.
                metadataProperties = null;
                isInDocument = false;
            }
        }

        removeElementContext();
    }

    /**
     * This method fills the link start event buffer.
     * @param uuid
     * @param uri
     * @param localName
     * @param qName
     * @param atts
     * @throws SAXException
     */
    private void storeLinkStartElement(String uuid, String uri, String localName, 
            String qName, Attributes atts) throws SAXException {
        
        // A copy is edited, so the caller's attributes are left unchanged.
        AttributesImpl linkAtts = new AttributesImpl(atts);
        if (typeAttributeName != null && typeAttributeValue != null) {                            
            if (linkAtts.getIndex(typeAttributeName) == -1) { 
                linkAtts.addAttribute(uri, typeAttributeName, 
                        typeAttributeName, "", typeAttributeValue);
            } else {
                // The index comes from the original atts. The copy keeps the same attribute order,
                // so the index is the same.
                linkAtts.setValue(atts.getIndex(typeAttributeName), typeAttributeValue);
            }
         }
        if (uuid != null) {                            
            if (linkAtts.getIndex(uuidAttributeName) == -1) {                                
                linkAtts.addAttribute(uri, uuidAttributeName, 
                        uuidAttributeName, "", uuid);
           } else {
               linkAtts.setValue(atts.getIndex(uuidAttributeName), uuid);                                
           }
        }
        
        // if it is not already defined then define it
        if (linkStartEventBuffer == null) {
            linkStartEventBuffer = new SAXEventBuffer();
            // The buffer only records events. Nothing reaches the next handler until dumpEvents is
            // called.
            linkStartEventBuffer.setPassEvents(false);
            linkStartEventBuffer.setBuffering(true);
        }
        
        if (altLinkElementName != null) {
            linkStartEventBuffer.startElement(uri, altLinkElementName, 
                    altLinkElementName, linkAtts);                        
        } else {
            linkStartEventBuffer.startElement(uri, localName, qName, linkAtts);
        }
        if (linkStartEventArray == null) {
            linkStartEventArray = new ArrayList();
        }
        linkStartEventArray.add(linkStartEventBuffer);
        // Clearing the field makes each stored start use its own buffer, so the entries in the
        // array never share one.
        linkStartEventBuffer = null;
    }
    
}
