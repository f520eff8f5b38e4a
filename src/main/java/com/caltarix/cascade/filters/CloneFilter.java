/*
 * Copies a SAX event stream unchanged, except that chosen attribute values and chosen element
 * contents are replaced by generated identifiers. startDocument reads the filter properties. It
 * then either opens a GenericAuthority connection for the configured domain or falls back to
 * NASPretender. The event callbacks send each event one of three ways: straight downstream, into
 * replaceElementBuf while a replaced element's content is being gathered, or into docOrPayloadBuf
 * while the uniqueness value is still unknown. Once that value is found, processEvents replays the
 * held events back through startElement, characters and endElement. The parse overloads close the
 * GenericAuthority connection after each run, and endDocument fails the run if no uniqueness value
 * was ever found.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.Element;
import com.caltarix.cascade.util.GenericAuthorityProvider;
import com.caltarix.cascade.util.NASPretender;
import com.caltarix.cascade.util.SAXEventBuffer;
import com.caltarix.cascade.util.XPathStack;
import com.westgroup.publishingservices.genericauthority.GAException;
import com.westgroup.publishingservices.genericauthority.GenericAuthority;
import com.westgroup.publishingservices.uuidgenerator.UUID;

import java.io.IOException;
import java.sql.SQLException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 *  Allows for exact element and attribute cloning with an option to replace text nodes
 *        and attributes with guids.
 * <PARAM NAME="replaceElements" TYPE="String">   
 *      <DESC>Pipe "|" separated list of element xpaths, or a colon seperated list,
 *            that indicates the element content that is to be replaced with a guid.</DESC>
 * </PARAM>  
 * <PARAM NAME="preserveContent" TYPE="String">   
 *      <DESC>A "true" false value that will save the original content and store it in 
 *            the "orig_content" attribute of the replaced element, only applies to elements</DESC>
 * </PARAM>
 * <PARAM NAME="replaceAttributes" TYPE="String">   
 *      <DESC>Pipe "|" separated list of attributes with xpath form element@attributename,
 *            or a colon seperated list, indicates the attribute text that is to be replaced
 *            with a guid.</DESC>
 * </PARAM>
 * <PARAM NAME="preserveAttr" TYPE="String">   
 *      <DESC>A "true" false value that will save the original content and store it in 
 *            an "orig_" prefixed copy of the replaced attribute, 
 *            only applies to attributes</DESC>
 * </PARAM>
 * <PARAM NAME="uniqueElemOrAttr" TYPE="String">   
 *      <DESC>Optional property que indicating which piece of text should be used as the unique
 *            identifier for the replaced elements.  If the uniqueElemOrAttr parameter is 
 *            not specified the uniquenessConstant will be used.  If neither the  
 *            uniqueElemOrAttr nor uniquenessConstant parameters exist the filter will 
 *            generate a guid based on the  elements and/or attributes listed
 *            in the replaceElements and replaceAttributes parameters</DESC>
 * </PARAM> 
 * <PARAM NAME="uniquenessConstant" TYPE="String">    
 *      <DESC>Optional property that indicates the value that is to be appended to the 
 *            text of the uniqueElemOrAttr element .  This property is specified 
 *            to uniquely identify each document and to avoid collisions across documents.
 *            If this parameter is specified, it will be evaluated first, 
 *            if not specified then the uniqueElemOrAttr parameter will be evaluated.
 *            If neither are specified then a guid will be generated based on the 
 *            data from the replaceElements and replaceAttributes element content.
 *      </DESC>
 * </PARAM>   
 * <PARAM NAME="domain" TYPE="String">    
 *      <DESC>This is the domain type under which the generated unique identifiers 
 *            will be registered within Generic Authority.</DESC>
 * </PARAM> 
 * <PARAM NAME="logVerbose" TYPE="String">    
 *      <DESC>Optional property that determines if all id values kept at generic authority
 *            level should be logged or not.</DESC>
 * </PARAM>  
 * <PARAM NAME="persistGuids" TYPE="String">    
 *      <DESC>Determines if the generated unique identifiers should be registered within
 *            the Generic Authority schema.</DESC>
 * </PARAM>
 * <PARAM NAME="normalize" TYPE="String">    
 *      <DESC>Determines if the generated unique identifiers should be generated 
 *            from non-normalized content or normalized content (all white space removed).</DESC>
 * </PARAM> 
 */
public class CloneFilter extends ContextAwareBaseFilter
{
    public final static String UNIQUE_ELEM_OR_ATTR = "uniqueElemOrAttr";
    
    public final static String UNIQUE_CONSTANT = "uniquenessConstant";
    
    public final static String PERSIST_GUIDS = "persistGuids";
    
    public final static String REPLACE_ELEMENTS = "replaceElements";
    
    public final static String REPLACE_ATTRIBUTES = "replaceAttributes";
    
    public final static String PRESERVED_ATTR = "preserveAttr";
    
    public final static String PRESERVED_CONTENT = "preserveContent";
    
    public final static String LOG_VERBOSE = "logVerbose";
    
    public final static String DOMAIN = "domain";
    
    public static final String ORIGINAL_PREFIX = "orig";
    
    public static final String CONTENT_NAME = "content";
    
    public static final String NEW_LINE = System.getProperty("line.separator");
    
    private final static String ATTRIBUTE_DELIMITER = "@";
    
    public static final String NORMALIZE = "normalize";
    
    private final static String USE_TODAY = "USE_TODAY";
    
    private final static String USE_CURRENT_DATETIME = "USE_CURRENT_DATETIME";
    
    /**
     * Collects identifier log lines when logVerbose is on. It is flushed to logInfo whenever it
     * passes 1000 characters, and once more in endDocument.
     */
    private StringBuffer logString = new StringBuffer();
 
    /**
     * True only while processEvents replays buffered events. The callbacks then take context paths
     * from bufferElementStack instead of the live parser context, and endElement leaves the live
     * context stack alone.
     */
    private boolean processBufferedEvents = false;
    
    /**
     * Defaults to true, so a domain and a GenericAuthority connection are required unless
     * persistGuids is explicitly false.
     */
    private boolean persistGuids = true;
    
    /**
     * When true, all whitespace is stripped from the identifier source text before an identifier
     * is requested or generated.
     */
    private boolean normalizeGuidSource = true;
    
    /**
     * Context paths whose element content is replaced, filled from the replaceElements property in
     * startDocument.
     */
    private CascadeArrayList replaceElements = new CascadeArrayList();
    
    /**
     * Entries in element@attribute form, compared with the qName, "@" and attribute qName of each
     * attribute of a matching element.
     */
    private CascadeArrayList replaceAttributes = new CascadeArrayList();
   
    /**
     * Static, so the value last set by any instance's startDocument applies to every instance of
     * the filter.
     */
    private static boolean preserveOriginalAttr = true;
    
    private static boolean preserveOriginalCont = true;
     
    private static boolean logVerbose = false;
    
    /**
     * Holds every event that arrives before the uniqueness value is known; processEvents replays
     * it and it is cleared once the value is found.
     */
    private SAXEventBuffer docOrPayloadBuf = new SAXEventBuffer();
     
    /**
     * Holds only the start tag of the element being replaced, so an orig_content attribute can
     * still be added to it before it is sent on.
     */
    private SAXEventBuffer replaceElementBuf = new  SAXEventBuffer(); 
    
    /**
     * Context path of the element whose content is being replaced. The empty string means no
     * replacement is in progress, which also stops a nested match from starting a second
     * replacement.
     */
    private String replaceTrigger = "";
    
    /**
     * Paths from uniqueElemOrAttr, used to find the uniqueness value in the document.
     */
    private CascadeArrayList uniquenessElement = new CascadeArrayList();
    
    /**
     * Context path of the element whose text is being collected as the uniqueness value; its end
     * tag completes the value.
     */
    private String uniquenessTrigger = "";
    
    /**
     * Suffix appended to every identifier source, so the same text in different documents gives
     * different sources. It holds the constant, a formatted date, or text or an attribute value
     * found in the document.
     */
    private StringBuffer uniquenessValue = new StringBuffer();
    
    /**
     * Gathers the text, and the serialized nested tags, of the element being replaced; it serves
     * both as the identifier source and as the orig_content value.
     */
    private StringBuffer replaceElementOrigText = new StringBuffer();
    
    /**
     * Element names pushed and popped during replay, standing in for the live context path.
     */
    private XPathStack bufferElementStack = new XPathStack();
    
    private String fullContext = "";
    
    /**
     * While false, incoming events are held in docOrPayloadBuf rather than processed and passed
     * on.
     */
    private boolean isUniquenessValueSet = false;
    
    /**
     * True from the start to the end of the uniqueness element, so its character data, including
     * that of nested children, goes into uniquenessValue.
     */
    private boolean isInUniquenessText = false;
    
    /**
     * True inside a replaced element; nested tags and text are captured as text instead of being
     * passed on.
     */
    private boolean isInReplaceElementText = false;
    
    private boolean hasReplaceAttributesSet = false;
    
    private GenericAuthority ga = null;
    
    private String domain = "";
    
    private NASPretender nasPretender = null;
    
    /**
     * String.matches needs the whole GAException message to fit this pattern for a failed
     * identifier-type creation to be only logged.
     */
    private final static String IDENTIFIER_TYPE_ALREADY_EXISTS = "(Identifier.*exists.*)";
    
    public CloneFilter()
    {
        super();
        init();
    }

    public CloneFilter(XMLReader reader)
    {
        super(reader);
        init();
    }

    
    /**
     * Registers every property name the filter reads; both constructors call it.
     */
    private void init()
    {
        super.setRecognizedProperty(PERSIST_GUIDS);
        super.setRecognizedProperty(UNIQUE_ELEM_OR_ATTR);
        super.setRecognizedProperty(UNIQUE_CONSTANT);
        super.setRecognizedProperty(REPLACE_ELEMENTS);
        super.setRecognizedProperty(REPLACE_ATTRIBUTES);
        super.setRecognizedProperty(PRESERVED_ATTR);
        super.setRecognizedProperty(PRESERVED_CONTENT);
        super.setRecognizedProperty(DOMAIN);
        super.setRecognizedProperty(LOG_VERBOSE);  
        super.setRecognizedProperty(NORMALIZE);
    }
    
    /**
     * @see org.xml.sax.helpers.XMLFilterImpl#parse(String systemId)
     */
    public void parse(String systemId) throws SAXException, IOException
    {
      // Closing in finally releases the connection opened in startDocument whether parsing
      // succeeds or throws. ga is then reset so the next run's startDocument opens a fresh one.
      try
      {
        super.parse(systemId);
      }
      finally
      {
        if(ga != null)
        {
            try {GenericAuthorityProvider.closeGenericAuthority();}
            catch(GAException ge)
            {
                logSevere("Exception occured closing GenericAuthority connection.\n" 
                      + ge.getMessage());
                throw new SAXException(ge);
            } 
            ga = null;
        }
      }
    }

    /**
     * @see org.xml.sax.helpers.XMLFilterImpl#parse(InputSource input)
     */
    public void parse(InputSource input) throws SAXException, IOException
    {
      // Same cleanup as the systemId overload, for input given as an InputSource.
      try
      {
        super.parse(input);
      }
      finally
      {
        if(ga != null)
        {
            try{GenericAuthorityProvider.closeGenericAuthority();}
            catch(GAException ge)
            {
                logSevere("Exception occured closing GenericAuthority connection.\n" 
                      + ge.getMessage());
                throw new SAXException(ge);
            }
            ga = null;
        }
      }
    }
    
    /* (non-Javadoc)
     * @see com.caltarix.cascade.filters.ContextAwareBaseFilter#startDocument()
     */
    public void startDocument() throws SAXException
    {
        // When the property is missing, persistGuids keeps its default of true.
        if(super.propertyExists(PERSIST_GUIDS))
        {
            persistGuids = super.getBooleanValue(PERSIST_GUIDS);
        }
        else
        {
            super.logInfo("persistGuids parametaer not specified, using default " +
            		      "value of true");
        }
        // Without persistence, identifiers come from NASPretender and no domain or connection is
        // needed.
        if(!persistGuids)
        {
            //generate identifiers without accessing GenericAuthority
            nasPretender = new NASPretender();
        }
        else
        {
            // grab domain so we can generate the id's
            try
            {
                // A missing domain is fatal only when persisting, because identifiers are
                // registered under this domain.
                domain = getStringValue(DOMAIN);
            } 
            catch (Exception e)
            {
                throw new SAXException("Domain name not provided where persist guid was selected.", e);
            }
            // Gets the connection and makes sure the domain exists as an identifier type, creating
            // and committing it when it is not listed. Every exception here, including the
            // SAXExceptions thrown by the inner handlers, reaches the outer catch and is rethrown
            // wrapped in a setup-failure SAXException naming the domain.
            try
            { 
               //get Generic Authority class instance
               ga = GenericAuthorityProvider.getGenericAuthority(domain);
               List identifierTypes = null;
               identifierTypes = ga.getIdentifierTypes();
               if(!identifierTypes.contains(domain))
               {
                   Properties oProps = new Properties();
                   oProps.setProperty("name", domain.toString());
                   try
                   {
                       ga.newIdentifierType(oProps);
                       ga.commitTxn();
                   }
                   catch(GAException e)
                   {
                      String errorMessage = e.getMessage();
                      // A message beginning with "Identifier" and containing "exists" is only
                      // logged at info level and setup continues; any other GAException aborts.
                      if(!errorMessage.matches(IDENTIFIER_TYPE_ALREADY_EXISTS))
                      {
                          super.logSevere("Exception occurred while creating new identifier type in Generic Authority.\n"
                                + e.getMessage());
                          throw new SAXException(e);
                      }
                      else
                      {
                          super.logInfo("Exception occurred while creating new identifier type in Generic Authority.\n"
                                  + e.getMessage());

                      }
                   }
                   catch(SQLException e)
                   {
                       super.logSevere("Exception occurred while creating new identifier type in Generic Authority.\n"
                               + e.getMessage());
                       throw new SAXException(e);
                   }
               }
            }
            catch(Exception ge)
            {
                throw new SAXException("Generic Authority connection setup failed for domain "+domain 
                        +" where persist guid was selected.", ge);
            }
        }
        // hasReplaceAttributesSet lets startElement skip the attribute scan entirely when no
        // attributes are configured.
        if(super.propertyExists(REPLACE_ATTRIBUTES))
        {
            replaceAttributes.addAll(getListValue(REPLACE_ATTRIBUTES));
            hasReplaceAttributesSet = true;
        }
        if(super.propertyExists(NORMALIZE))
        {
            normalizeGuidSource = super.getBooleanValue(NORMALIZE);
        }
        // With neither list set, the filter only logs and still runs, passing the input through as
        // it is.
        if(super.propertyExists(REPLACE_ELEMENTS))
        {
            replaceElements.addAll(super.getListValue(REPLACE_ELEMENTS));
        }
        else if(!hasReplaceAttributesSet)
        {
            super.logSevere("Neither Replace elements or attributes are specified. " +
                            "Cloned data will be same as input data.");
        }
        // The uniqueness source is chosen in priority order: uniquenessConstant, then
        // uniqueElemOrAttr, else none. In the last case uniquenessValue stays empty and
        // isUniquenessValueSet becomes true, so identifiers come from the replaced text alone and
        // nothing is buffered.
        if(super.propertyExists(UNIQUE_CONSTANT))
        {
            uniquenessValue.append(super.getStringValue(UNIQUE_CONSTANT));
            isUniquenessValueSet = true;
            super.logInfo("Uniqueness constant is:"
                    + uniquenessValue.toString());
        } 
        else if(super.propertyExists(UNIQUE_ELEM_OR_ATTR))
        {
          // Only the first list entry is checked. Without a "/" it may be USE_TODAY (formatted
          // yyyy/MM/dd) or USE_CURRENT_DATETIME (yyyy/MM/dd HH:mm:ss), compared ignoring case.
          // Anything else, or a path containing "/", puts the whole list into uniquenessElement to
          // be looked up in the document.
          String uniqueElementStr = getListValue(UNIQUE_ELEM_OR_ATTR).get(0).toString();
          if(uniqueElementStr.indexOf("/") < 0)
          {
            if(uniqueElementStr.equalsIgnoreCase(USE_TODAY)){
                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
                Date date = new Date();
                uniquenessValue.append(dateFormat.format(date).toString());  
                isUniquenessValueSet = true;
            } else if(uniqueElementStr.equalsIgnoreCase(USE_CURRENT_DATETIME)){
                DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                Date date = new Date();
                uniquenessValue.append(dateFormat.format(date).toString());
                isUniquenessValueSet = true;
            } else
            {
              uniquenessElement.addAll(super.getListValue(UNIQUE_ELEM_OR_ATTR)); 
            }
          }
          else
          {
            uniquenessElement.addAll(super.getListValue(UNIQUE_ELEM_OR_ATTR));
          }
          // Here the value must come from the document, so events are held until the uniqueness
          // element is seen.
          if(!isUniquenessValueSet)
          {
          super.logInfo("Looking for uniqueness element.....");
          }
        }
        else
        {
            isUniquenessValueSet = true;
            super.logInfo("uniqueElemOrAttr parameter not specified.  The guid will be " +
            		"generated from the text of the elements and/or attributes specified.");
        }
        // A missing property leaves the static flag as it was, starting at true.
        if(super.propertyExists(PRESERVED_ATTR))
        {    
            preserveOriginalAttr = super.getBooleanValue(PRESERVED_ATTR);
        }
        else
        {
            super.logInfo("Preserve attribute is not a true or false value");
        }
        if(super.propertyExists(PRESERVED_CONTENT))
        {    
            preserveOriginalCont = super.getBooleanValue(PRESERVED_CONTENT);
        }
        else
        {
            super.logInfo("Preserve attribute is not a true or false value");
        }
        if(super.propertyExists(LOG_VERBOSE))
        {
            logVerbose = getBooleanValue(LOG_VERBOSE);
        }
        // Both buffers record events without passing them downstream; events leave them only
        // through dumpEvents or processEvents.
        replaceElementBuf.setBuffering(true);
        replaceElementBuf.setPassEvents(false);
        docOrPayloadBuf.setBuffering(true);
        docOrPayloadBuf.setPassEvents(false);
        super.startDocument();
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(String uri, String localName, String qName, Attributes atts)
    throws SAXException
    {
        StringBuffer elementAttributeName = new StringBuffer();
        AttributesImpl updatedAtts = new AttributesImpl(atts);
        String attName = "";        
        // During replay, processEvents has already pushed this element onto bufferElementStack.
        // Live events push qName onto the context first. Either way fullContext includes the
        // current element.
        if(processBufferedEvents)
        {
            fullContext = bufferElementStack.toContextPath();
        }
        else
        {
            addElementContext(qName);
            fullContext = getFullContext();   
        }
        // Replacement runs only once the uniqueness value is known; before that the start tag is
        // held unchanged in docOrPayloadBuf.
        if(isUniquenessValueSet)
        {
            if(hasReplaceAttributesSet && replaceAttributes.hasEntrySubstring(fullContext))
            {
                for(int i = 0; i < atts.getLength(); i++)
                {   
                    attName = atts.getQName(i);
                    elementAttributeName.setLength(0);
                    // For <para id="A 1"> the key is para@id, and only an entry exactly equal to
                    // para@id in replaceAttributes matches.
                    elementAttributeName.append(qName).append(ATTRIBUTE_DELIMITER).append(attName);
                    if(replaceAttributes.contains(elementAttributeName.toString()))
                    {                    
                        // For the para example this appends orig_id="A 1". The new name uses the
                        // attribute's local name.
                        if(preserveOriginalAttr)
                        {
                            //add the original value as a new attribute 
                            //orig_* where * is the name of the attribute being cloned
                            String newAttrName = new StringBuffer().append(ORIGINAL_PREFIX).append("_")
                                                                    .append(atts.getLocalName(i)).toString();
                            updatedAtts.addAttribute("", newAttrName, newAttrName, atts.getType(i), 
                                                    atts.getValue(i));
                        }
                        // The source is the original value followed by uniquenessValue: "A 1" with
                        // uniqueness "X" gives "A 1X", which normalizes to "A1X".
                        String guidSource = new StringBuffer().append(atts.getValue(i)).
                                append(uniquenessValue.toString()).toString();
                        if(normalizeGuidSource && guidSource != null && guidSource.length()>0)
                        {
                            guidSource = Normalizer(guidSource);
                        }
                        String guid = "";
                        // The result list holds the UUID at index 0 and a log line at index 1. An
                        // empty source skips the lookup, so guid stays "" and the attribute is set
                        // to the empty string.
                        if(persistGuids)
                        {
                            //registers guid and  retrieves uuid from GenericAuthority
                            try 
                            {
                                if(guidSource!=null && guidSource.length() > 0)
                                {
                                   //grab a Unique ID from the GenericAuthority
                                    List resultList = GenericAuthorityProvider.retrieveIdentifier(ga, domain, guidSource);
                                    guid = ((UUID)resultList.get(0)).toString();
                                    if(logVerbose)
                                    {
                                        this.logString.append(resultList.get(1).toString()).append(NEW_LINE);
                                        // Flushing once past 1000 characters keeps the verbose log
                                        // buffer bounded during long documents.
                                        if(this.logString.length() > 1000)
                                        {
                                           logInfo(logString.toString());
                                           this.logString.setLength(0);
                                        }
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                throw new SAXException("Unable to register " +
                                		               " guid using Generic Authority" +
                                		               " with a value of " + guidSource, e);
                            }
                        }
                        else
                        {
                            // NASPretender produces the identifier from the same source text,
                            // passing "CRC32" as the second argument.
                            try
                            {
                               //grab a Unique ID from the NASPretender
                               guid = NASPretender.getUUID(guidSource, "CRC32");                              
                            }
                            catch(Exception e)
                            {
                                throw new SAXException("Unable to generate" +
                			               " guid using NASPretender" +
                                		   " with a value of " + NASPretender.getUUID(
            					    		new StringBuffer().append(atts.getValue(i)).
        					            	append(uniquenessValue.toString()).
        					            	toString()),e);
                            }
                        }
                        // The copy keeps the original attribute order and orig_ attributes are
                        // only appended, so the index looked up in atts still points to the same
                        // attribute in updatedAtts.
                        updatedAtts.setValue(atts.getIndex(attName), guid);
                    }
                }
            }
            // A replacement starts only when none is in progress. The start tag, with any replaced
            // attributes, is held in replaceElementBuf so orig_content can still be added when the
            // element ends.
            if(replaceTrigger.equals("") && replaceElements.hasEntrySubstring(fullContext))
            {
                isInReplaceElementText = true;
                replaceTrigger = fullContext;
                //buffer so we can gather the element text before generating the guid
                replaceElementBuf.startElement(uri, localName, qName, updatedAtts);
            }
            else if(isInReplaceElementText)
            {
                // Tags nested in a replaced element are serialized as text. They never reach the
                // output as events, but they become part of the identifier source and of
                // orig_content.
                replaceElementOrigText.append(Element.getStartElement(localName,updatedAtts));
            }
            else
            {
                super.startElement(uri, localName, qName, updatedAtts);
            }
        }
        else
        {
            docOrPayloadBuf.startElement(uri, localName, qName, updatedAtts);
        }
        // Checks whether this element carries or begins the uniqueness value. During replay
        // isUniquenessValueSet is already true, so the element that released the buffer does not
        // trigger again.
        if(!isUniquenessValueSet && uniquenessElement.hasEntrySubstring(fullContext))
        {
            // An attribute match ends the search at once. Its value becomes the uniqueness value,
            // and the held events, including this start tag buffered just above, are replayed and
            // then dropped.
            int attrIndex = Element.getMatchingAttrIndex(
                            uniquenessElement, fullContext, atts);
            if(attrIndex >= 0)
            {
                uniquenessValue.append(atts.getValue(attrIndex));
                isUniquenessValueSet = true;
                super.logInfo("Uniqueness element found. Processing cloning .....");
                processEvents(docOrPayloadBuf);
                docOrPayloadBuf.clearEvents();
            }
            else
            {
                // No matching attribute, so the element's text is collected until its end tag,
                // where endElement completes the value.
                isInUniquenessText = true;
                uniquenessTrigger = fullContext;
            }
        }
    }

    /**
     * Removes white space characters from string content
     * 
     * @param content
     * @return the string with normalized contents
     */
    private String Normalizer(String content)
    {
        // \s* also matches empty spans, which are replaced by nothing, so the net effect is
        // removing every whitespace run: " a b\tc " becomes "abc".
        String patternStr = "\\s*";
        String replacementStr = "";
        // Compile regular expression
        Pattern pattern = Pattern.compile(patternStr);
        // Replace all occurrences of pattern in input
        Matcher matcher = pattern.matcher(content);
        return matcher.replaceAll(replacementStr);
    }
    
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#characters(char[], int, int)
     */
    public void characters(char[] ch, int start, int length)
    throws SAXException
    {
        // Uniqueness text is collected here. Because isUniquenessValueSet is still false, it is
        // also held in docOrPayloadBuf and so still reaches the output on replay.
        if(isInUniquenessText)
        {
            uniquenessValue.append(ch, start, length);
        }
        if(isUniquenessValueSet)
        {
            // A replaced element's text is withheld and gathered, because the identifier takes its
            // place in the output.
            if(isInReplaceElementText)
            {
                replaceElementOrigText.append(ch, start, length);
            }
            else
            {
                super.characters(ch, start, length);
            }
        }
        else
        {
            docOrPayloadBuf.characters(ch, start, length);
        }
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement(String uri, String localName, String qName)
    throws SAXException
    {
        // The live context is popped only at the end of this method, so fullContext still includes
        // the element being closed.
        if(processBufferedEvents)
        {
            fullContext = bufferElementStack.toContextPath();
        }
        else
        {
            fullContext = getFullContext(); 
        }
        // The end tag of the uniqueness element completes the value. It is buffered first, so the
        // replay below includes it and the element is closed in the output.
        if(!isUniquenessValueSet && fullContext.equalsIgnoreCase(uniquenessTrigger))
        {
            isUniquenessValueSet = true;
            isInUniquenessText = false;
            super.logInfo("Uniqueness element found. Processing cloning .....");
            docOrPayloadBuf.endElement(uri, localName, qName);
            processEvents(docOrPayloadBuf);
            docOrPayloadBuf.clearEvents();
        }
        else if(isUniquenessValueSet)
        {
            // End of the replaced element: the held start tag goes out first, then the identifier
            // as its only text, then the end tag. orig_content must be added before dumpEvents,
            // since after that the start tag is already downstream.
            if(replaceTrigger.equalsIgnoreCase(fullContext))
            {
                if(preserveOriginalCont)
                {
                    String newAttrName = new StringBuffer().append(ORIGINAL_PREFIX)
                                              .append("_").append(CONTENT_NAME).toString();
                    replaceElementBuf.addFirstStartElementAttribute("",newAttrName,
                            newAttrName, "CDATA", replaceElementOrigText.toString());
                }
                replaceElementBuf.dumpEvents(getContentHandler());
                replaceElementBuf.clearEvents();
                String guid = "";
                // Appending changes replaceElementOrigText itself, which is harmless because it is
                // cleared below, and orig_content was already read from it. For text "Hello World"
                // and uniqueness "X" the source is "Hello WorldX", normalized to "HelloWorldX".
                String guidSource = replaceElementOrigText.append(uniquenessValue).toString();
                if(normalizeGuidSource && guidSource != null && guidSource.length()>0)
                {
                    guidSource = Normalizer(guidSource);
                }
                if(persistGuids)
                {
                    try 
                    {
                        if(guidSource!=null && guidSource.length() > 0)
                        {
                            //grab a Unique ID from the GenericAuthority
                            List resultList = GenericAuthorityProvider.retrieveIdentifier(ga, domain, guidSource);
                            guid = ((UUID)resultList.get(0)).toString();
                            if(logVerbose)
                            {
                                this.logString.append(resultList.get(1).toString()).append(NEW_LINE);
                                if(this.logString.length() > 1000)
                                {
                                    logInfo(logString.toString());
                                    this.logString.setLength(0);
                                }
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        throw new SAXException("Unable to register " +
                                               " guid using Generic Authority" +
                                               " with a value of " + guidSource, e);
                    }
                }
                else
                {
                    try
                    {
                        
                        guid = NASPretender.getUUID(guidSource, "CRC32");

                    }
                    catch(Exception e)
                    {
                        throw new SAXException("Unable to generate" +
                	               " guid using NASPretender" +
                		           " with a value of  :" + guidSource, e);
                    }
                }
                // Emitted directly to the next handler, so the identifier replaces the element's
                // whole original content.
                super.characters(guid.toCharArray(),0,guid.length());
                super.endElement(uri, localName, qName);
                // Clearing the trigger and the text lets the next matching element start a fresh
                // replacement.
                replaceTrigger = "";
                replaceElementOrigText.delete(0, replaceElementOrigText.length());
                isInReplaceElementText = false;
            }
            else if(isInReplaceElementText)
            {
                // Nested end tags are kept as text, matching the start tags serialized in
                // startElement.
                replaceElementOrigText.append(Element.getEndElement(localName));
            }
            else
            {
                super.endElement(uri, localName, qName);
            }
        }
        else
        {
            docOrPayloadBuf.endElement(uri, localName, qName);
        }
        // Live events pop the context pushed in startElement; during replay processEvents pops
        // bufferElementStack instead.
        if(!processBufferedEvents)
        {
            removeElementContext();
        }
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#processingInstruction(java.lang.String, java.lang.String)
     */
    public void processingInstruction(String target, String data)
    throws SAXException
    {
        // Before the uniqueness value is known, processing instructions are held so they keep
        // their place among the buffered events.
        if(isUniquenessValueSet)
        {
            super.processingInstruction(target,data);
        }
        else
        {
            docOrPayloadBuf.processingInstruction(target,data);
        }
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#endDocument()
     */
    public void endDocument() throws SAXException
    {
        // With no uniqueness value, every event after startDocument is still held in
        // docOrPayloadBuf and the document body was never output, so the run fails.
        if(!isUniquenessValueSet)
        {
            super.logSevere("No uniqueness data was found, output was not " +
            		        "processed.");
            throw new SAXException("No uniqueness data was found, output was not " +
            	                   "processed.");
        }
        else
        {
            // Flushes verbose log lines still below the 1000-character threshold.
            if(this.logString.length() > 0)
            {
                logInfo(logString.toString());
            }
            super.logInfo("Cloning Completed.");
            super.endDocument();
        }
    }

    /**
     * passes each of the SAX based events to the appropriate element of the filter.
     * @param eventBuffer
     * @throws SAXException
     */
    public void processEvents(SAXEventBuffer eventBuffer) throws SAXException
    {     
        // Set for the whole loop, so the callbacks take context from bufferElementStack and leave
        // the live context alone; it is reset at the end.
        processBufferedEvents = true;
        String currentUri = "";
        String currentLocalName = "";
        String currentQName  = "";
        Attributes currentAttr = new AttributesImpl();
        List eventList = eventBuffer.getEventList();
        String currentEventType = "";
        // Dispatches each buffered event by the substring found in its type name: start, end and
        // character events go back through this filter's own callbacks so replacement applies to
        // them.
        for(int i = 0; i < eventList.size(); i++)
        {
           currentEventType = eventBuffer.getEventType(i);
           if(currentEventType.indexOf("StartElement") >= 0)
           {
               // Pushing before startElement makes the replayed context include the element being
               // started.
               bufferElementStack.push(((SAXEventBuffer.StartElementEvent)eventBuffer.getEvent(i)).getLocalName());
               currentUri = ((SAXEventBuffer.StartElementEvent)eventBuffer.getEvent(i)).getUri();
               currentLocalName = ((SAXEventBuffer.StartElementEvent)
                                         eventBuffer.getEvent(i)).getLocalName();
               currentQName = ((SAXEventBuffer.StartElementEvent)eventBuffer.getEvent(i)).getQName();
               currentAttr  = ((SAXEventBuffer.StartElementEvent)eventBuffer.getEvent(i)).getAttributes();
               startElement(currentUri, currentLocalName, currentQName, currentAttr);
           }
           else if(currentEventType.indexOf("EndElement") >= 0)
           {
               currentUri = ((SAXEventBuffer.EndElementEvent)eventBuffer.getEvent(i)).getUri();
               currentLocalName = ((SAXEventBuffer.EndElementEvent)eventBuffer.getEvent(i)).getLocalName();
               currentQName = ((SAXEventBuffer.EndElementEvent)eventBuffer.getEvent(i)).getQName();
               // Popping after endElement lets endElement still see the closing element in its
               // context; the empty check skips a pop when the stack holds nothing.
               endElement(currentUri, currentLocalName, currentQName);
               if(!bufferElementStack.empty())
               {
                   bufferElementStack.pop();
               }
           }
           else if(currentEventType.indexOf("Characters") >= 0)
           {
                char[] charArray = ((SAXEventBuffer.CharactersEvent)
                                     eventBuffer.getEvent(i)).getCharArray();
                int start = ((SAXEventBuffer.CharactersEvent)
                                     eventBuffer.getEvent(i)).getStartOfArray();
                int length = ((SAXEventBuffer.CharactersEvent)
                                     eventBuffer.getEvent(i)).getLenth();
                // Routed through characters so text inside a replaced element is captured rather
                // than passed straight on.
                characters(charArray, start, length);
           }
           else
           {
               // Any other event type, such as a processing instruction, goes straight to the
               // content handler without passing through this filter's callbacks.
               SAXEventBuffer.SAXEvent curEvent = eventBuffer.getEvent(i);
               curEvent.setContentHandler(getContentHandler());
               curEvent.passEvent();
           }
       }
        processBufferedEvents = false;
    }
}
