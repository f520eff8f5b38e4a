package com.caltarix.cascade.filters;

import com.caltarix.cascade.CascadeException;
import com.caltarix.cascade.linking.resolver.CascadeLinkResolver;
import com.caltarix.cascade.linking.resolver.CascadeLinkResolverInterface;
import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.GenericAuthorityProvider;
import com.westgroup.publishingservices.genericauthority.GAException;
import com.westgroup.publishingservices.genericauthority.GenericAuthority;
import com.westgroup.publishingservices.uuidgenerator.UUID;
import com.westgroup.publishingservices.uuidgenerator.UUIDException;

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
 * filters.RelationshipAddFilter adds to the relationship table in Generic Authority each instance of the 
 * targetUUID that is found within the document that is being processed.  The source for the relationship is the UUID
 * that is located in the configuration file indentified by the parameter 'document_uuid' which should point to a path that
 * in the document will have the sourceUUID stored within it.  The remaining data required to populate the relationship
 * is retrieved from the cascade.container attributes normalizedcite, contenttype, uuid, id.
 * The following are the configuration parameters for this Filter:
 * <br> <b>domain</b> - the domain within which the source UUID should reside. </br>
 * <br> <b>document_element</b> - the element within the XML that indentifies the source UUID. </br>
 * <br> <b>document_type</b> - the document type of the source UUID. </br>
 * <br> <b>document_uuid</b> - the path within the 'document_element' where the document's UUID is located. </br>
 * <br> <b>document_normalized_cite</b> - the path within the 'document_element' where the document's normalized cite is located. </br>
 * <br> <b>link_type</b> - the relationship_type to be used in populating the relationship_type field for each relationship. </br>
 * <br> <b>link_resolver_name</b> the optional full-name of a class to use for resolving links.  The class
 * must implement com.caltarix.cascade.linking.resolver.CascadeLinkResolverInterface.  If not specified, a generic link resolver instance will
 * be used.
 * </br> 
 */
 
public class RelationshipAddFilter extends ContextAwareBaseFilter
{	
	public static final String DOMAIN = "domain";
	public static final String DOCUMENT_ELEMENT_PATH = "document_element";
    public static final String DOCUMENT_TYPE = "document_type";    
    public static final String DOCUMENT_UUID_PATH = "document_uuid";
    public static final String DOCUMENT_NORMALIZED_CITE_PATH = "document_normalized_cite";
    public static final String LINK_TYPE = "link_type";
    public static final String LINK_RESOLVER_NAME = "link_resolver_name";
    
    //will have all the filter parameters from the configuration file
    private String configRelationshipType = null;
    private String configSourceDomain = null;
    private String configSourceType = null;
    private CascadeArrayList documentElementPath = new CascadeArrayList();
    private CascadeArrayList documentUuidPath = new CascadeArrayList();
    private CascadeArrayList documentNormalizedCitePath = new CascadeArrayList();
    private String targetNormalizedCite = null;
    private String targetUuid = null;
    private String targetType = null;
    private String targetLegacyId = null;
    private String sourceUuid = null;
    private String sourceNormalizedCite = null;
    private StringBuffer charBuffer = null;
  

    private GenericAuthority ga = null;
    private String currentPath = "";

    CascadeLinkResolver genericResolver = new CascadeLinkResolver();
    
    public static final String REGISTER_TARGETS = "registerTargets";
    public static final String DECODER_FILE_PATH_NAME = "decoderFilePath";
    public static final String USE_LEGACY_ID_AS = "useLegacyIdAs";
    CascadeLinkResolverInterface specifiedResolver = null;
    boolean useGenericResolver = true;
	
	private boolean bufferChars = false;
	private boolean processedContainerElement = false;

    //elements within the document being parsed
    public static final String CASCADE_CONTAINER = "cascade.container";
    public static final String TLR_CLASS = "tlr-class";
    public static final String NORMALIZED_CITE = "normalizedcite";
    public static final String DATE = "date";
    public static final String CONTENT_TYPE = "contenttype";
    public static final String RELATIVE_VERSION = "relativeversion";
    public static final String UUID = "uuid";
    public static final String ID = "id";

    public RelationshipAddFilter()
    {
        init();
    }

    public RelationshipAddFilter(XMLReader parent)
    {
        super(parent);
        init();
    }

    /*
    ** Tell the parser which optional properties can be set
    */
    private void init()
    {
        setRecognizedProperty(DOMAIN);
		setRecognizedProperty(DOCUMENT_ELEMENT_PATH);
        setRecognizedProperty(DOCUMENT_TYPE);
        setRecognizedProperty(DOCUMENT_UUID_PATH);
        setRecognizedProperty(DOCUMENT_NORMALIZED_CITE_PATH);
        setRecognizedProperty(LINK_TYPE);
        setRecognizedProperty(LINK_RESOLVER_NAME);
    }

    /* parse()
     * @param systemId - The name of the file
     * @throws SAXException
     * @throws IOException
     * Need to close the GA connection
     */
    public void parse(String systemId) throws SAXException, IOException
    {
		// The GenericAuthority handle opened in startDocument is released here whether the parse
		// completes or fails. Clearing ga lets the next parse open a fresh one. If closing throws,
		// that SAXException replaces any exception the parse itself raised.
		try
		{			
		    super.parse(systemId);  		    
		}
      	finally
      	{     
        	if(ga != null)
        	{
            	try
	            {
        	        GenericAuthorityProvider.closeGenericAuthority();
            	}                                   
            	catch (GAException e)
            	{
                	logSevere("RelationshipAddFilter - Exception occured closing GenericAuthority connection.\n", e);
                	throw new SAXException("RelationshipAddFilter - Exception occured closing GenericAuthority connection.\n", e);
            	}
            	ga = null;
        	}
      	}
    }

    /*
     * parse()
     * @param input
     * @throws SAXException, IOException
     * Need to close the GA connection
     */
    public void parse(InputSource input) throws SAXException, IOException
    {
        // Same release of the GenericAuthority handle as parse(String), for input given as an
        // InputSource.
        try 
        {
            super.parse(input);            
        }
        finally
        {
            if(ga != null)
            {
                try
                {
                    GenericAuthorityProvider.closeGenericAuthority();
                }
        	    catch (GAException e)
            	{
                	logSevere("RelationshipAddFilter - Exception occured closing GenericAuthority connection.\n", e);
                	throw new SAXException("RelationshipAddFilter - Exception occured closing GenericAuthority connection.\n", e);
           		}                    
                ga = null;
            }         
        }
    }

	/*
     * startDocument()
     * @throws SAXException
     * Get the filter parameters from the configuration file
     * get the GA connection.
     */
    public void startDocument() throws SAXException
    {
    	sourceUuid = null;
    	sourceNormalizedCite = null;
    	/** get the domain **/
    	if(propertyExists(DOMAIN))
        {
        	configSourceDomain = getStringValue(DOMAIN);
        }
		// The domain is validated first. It names the GenericAuthority instance, the resolver
		// domain and the source domain of every relationship written.
		if(configSourceDomain == null || "".equals(configSourceDomain))
		{
			super.logSevere("RelationshipAddFilter - The parameter 'domain' is required.");    
            throw new SAXException("RelationshipAddFilter - configuration severe error");
		}
        else	
        {
        	try
            {
                // The connection is opened before the remaining parameters are checked. A later
                // configuration error therefore leaves it open until the finally block in parse()
                // closes it.
                ga = GenericAuthorityProvider.getGenericAuthority(configSourceDomain);
            }
            catch (CascadeException e)
            {
                super.logSevere("RelationshipAddFilter - Generic Authority error.");
                throw new SAXException("RelationshipAddFilter - Generic Authority error= ", e);
            }
    	
	    	// get the document element path	
	        if(propertyExists(DOCUMENT_ELEMENT_PATH))
	        {
	        	documentElementPath.addAll(getListValue(DOCUMENT_ELEMENT_PATH));
	        }
	        if(documentElementPath == null || documentElementPath.isEmpty())
	        {
				super.logSevere("RelationshipAddFilter - The parameter 'document_element_path' is required.");    
	            throw new SAXException("RelationshipAddFilter - configuration severe error");
	        }
	        else	
	        {
		        /** get the document type **/
		        if(propertyExists(DOCUMENT_TYPE))
		        {
		            configSourceType = getStringValue(DOCUMENT_TYPE);
		        }
		        if(configSourceType == null || "".equals(configSourceType))
		        {
					super.logSevere("RelationshipAddFilter - The parameter 'document_type' is required.");    
		            throw new SAXException("RelationshipAddFilter - configuration severe error");
		        }
		        else	
		        {	        	
			        /** get the link type **/
			        if(propertyExists(LINK_TYPE))
			        {
			            configRelationshipType = getStringValue(LINK_TYPE);
			        }
			        // The link type becomes the relationship type of every row written in
			        // endElement. A missing value stops the document before any element is
			        // processed.
			        if(configRelationshipType == null || "".equals(configRelationshipType))
			        {
						super.logSevere("RelationshipAddFilter - The parameter 'link_type' is required.");    
			            throw new SAXException("RelationshipAddFilter - configuration severe error");
			        }
			        else	
			        {
				        /** 
				         * get the document UUID path.  this defaults to 'md.uuid'
				         * when none is configured.
			         	 **/
				        if(propertyExists(DOCUMENT_UUID_PATH))
				        {
				            documentUuidPath.addAll(getListValue(DOCUMENT_UUID_PATH));
				        }
				        if(documentUuidPath == null || documentUuidPath.isEmpty())
				        {				            
				            documentUuidPath.add("md.uuid");
				        }
				        
				         /** 
				         * get the normalized cite path.
			         	 **/
				        if(propertyExists(DOCUMENT_NORMALIZED_CITE_PATH))
				        {
				            // This parameter is optional. Without it, rows carry whatever
				            // sourceNormalizedCite holds, which is null.
				            documentNormalizedCitePath.addAll(getListValue(DOCUMENT_NORMALIZED_CITE_PATH));
				        }
				        
				        /**
				         * See if a link resolver name was specified
				         */
				        if(propertyExists(LINK_RESOLVER_NAME))
				        {
				        	String linkResolverName = getStringValue(LINK_RESOLVER_NAME);
				        	
				        	if(linkResolverName != null && !"".equals(linkResolverName))
				        	{
				        		initializeSpecifiedResolver(linkResolverName);
				        	}
				        	else
				        	{
				        		initializeGenericResolver();
				        	}
				        }
				        else
				        {
				        	initializeGenericResolver();
				        }
			    }
			}
			}
		}

        //pass the event on to the next handler
        super.startDocument();
    }
    
    /**
     * Must run after ga is opened in startDocument, because the resolver is handed the current ga.
     * It also gets the configured domain, with registerTargets set to "false".
     */
    public void initializeGenericResolver()
    	throws SAXException
    {    	
    	genericResolver.setGA(ga);
    	
        Properties props = new Properties();
        props.setProperty(DOMAIN, configSourceDomain);
        props.setProperty(REGISTER_TARGETS, "false");

        try
        {
            genericResolver.initialize(props);
        }
        catch (CascadeException e)
        {
        	super.logSevere(
	        	new StringBuffer()
				.append("RelationshipAddFilter - Error initializing CascadeLinkResolver.")
				.append(e.getMessage()).toString());
        	
            throw new SAXException("RelationshipAddFilter - Error initializing CascadeLinkResolver.", e);
        }       
        // The legacy-id setting is applied after initialize(). The specified resolver never
        // receives it.
        Properties config = new Properties();
        config.put(USE_LEGACY_ID_AS, "legacyId");
        genericResolver.setConfiguration(config);  
        
        useGenericResolver = true;     
    }  
    
    /**
     * Loads the named class by reflection. It needs an accessible no-argument constructor and must
     * implement CascadeLinkResolverInterface. It receives only the domain and registerTargets
     * properties, not the GenericAuthority handle. Load, creation and initialize failures are
     * logged and rethrown as SAXException.
     */
    public void initializeSpecifiedResolver(String linkResolverName)
    	throws SAXException
    {    	
    	try
    	{
	        Class clazz =  null;
            clazz = Class.forName(linkResolverName);
             
	        specifiedResolver = (CascadeLinkResolverInterface) clazz.newInstance();

	        Properties props = new Properties();
	        props.setProperty(DOMAIN, configSourceDomain);
	        props.setProperty(REGISTER_TARGETS, "false");
	
	        try
	        {
	            specifiedResolver.initialize(props);
	        }
	        catch (CascadeException e)
	        {
	        	super.logSevere(
		        	new StringBuffer()
					.append("RelationshipAddFilter - Error finding link resolver.")
					.append(e.getMessage()).toString());
	        	
	            throw new SAXException("RelationshipAddFilter - Error finding link resolver.", e);
	        }  
	        
	        useGenericResolver = false;     
    	}
    	catch (ClassNotFoundException e)
        {
        	super.logSevere(
	        	new StringBuffer()
				.append("RelationshipAddFilter - Error finding link resolver.")
				.append(e.getMessage()).toString());

            throw new SAXException("RelationshipAddFilter - Error finding link resolver.", e);
        }
        catch(InstantiationException e)
        {
        	super.logSevere(
	        	new StringBuffer()
				.append("RelationshipAddFilter - Error creating link resolver.")
				.append(e.getMessage()).toString());
 
            throw new SAXException("RelationshipAddFilter - Error creating link resolver.", e);
        }
        catch(IllegalAccessException e)
        {
        	super.logSevere(
	        	new StringBuffer()
				.append("RelationshipAddFilter - Error accessing link resolver.")
				.append(e.getMessage()).toString());
 
            throw new SAXException("RelationshipAddFilter - Error accessing link resolver.", e);
        } 
    } 

    /**
     * Records the element path and passes the event on. For a cascade.container, matched
     * case-insensitively, it captures the target attributes and resolves a UUID when uuid is
     * absent or empty. Finally it turns on text buffering when the path matches the source uuid or
     * cite path.
     */
    public void startElement(String uri, String localName, String qName,
                             Attributes atts) throws SAXException
    {
    	// keep track of the current element context.
        addElementContext(qName);
        currentPath = getFullContext();
       	super.startElement(uri, localName, qName, atts);
       
        /*
        ** The container element supplies the target's
        ** normalizedcite, contenttype, uuid and id attributes.
        ** Without a uuid the target is resolved from the id or the normalized cite.
        */
        if(qName.equalsIgnoreCase(CASCADE_CONTAINER))
        {
		    // create a new attributes object that can be modified
		    AttributesImpl myAtts = new AttributesImpl(atts);
		    // Each container overwrites all four target values, so only the latest container's
		    // target is used when the document element closes.
		    targetNormalizedCite = myAtts.getValue(NORMALIZED_CITE);
        	targetType = myAtts.getValue(CONTENT_TYPE);
        	targetUuid = myAtts.getValue(UUID);
        	targetLegacyId = myAtts.getValue(ID);
           
            if(targetUuid == null || "".equals(targetUuid))
            {	                
                //resolve the reference to get the UUID
                try
                {
                	String ref = new String();
                	// Lookup order is the legacy id first, then the normalized cite. With neither,
                	// an empty reference is passed to the resolver.
                	if(targetLegacyId != null && !"".equals(targetLegacyId))
                	{                	
                	ref = targetLegacyId;
                	}
                	else
                	{
                		if(targetNormalizedCite != null && !"".equals(targetNormalizedCite))
                		{
                			ref = targetNormalizedCite;
                		}
                	}
                	List uuids = new ArrayList();                	
                	if(useGenericResolver)
                	{
	                	uuids = genericResolver.resolveLinkReference(ref);
                	}
                	else
                	{
                		uuids = specifiedResolver.resolveLinkReference(ref);
                	}
                	// The resolver gives the UUIDs as strings, or null when the reference is
                	// unknown; the first one is the target.
                	targetUuid = uuids == null ? null : uuids.get(0).toString();
                }
                catch (CascadeException e)
                {
                	logSevere("RelationshipAddFilter - CascadeException occured with CascadeLinkResolver.\n", e);
		            throw new SAXException("RelationshipAddFilter - CascadeException occured with CascadeLinkResolver.\n", e);
                }
            }           
            // The close of the document element path writes a relationship using the most recent
            // target values, and clears this flag for the next document.
            processedContainerElement = true;
        }
	            
           
        // Text is collected from the next characters() call onward. endElement turns buffering off
        // and reads the text when a matching path closes.
        if(documentUuidPath.hasEntrySubstring(currentPath))
       	{      		
       		bufferChars = true;
       	}
       	if(documentNormalizedCitePath.hasEntrySubstring(currentPath))
       	{      		
       		bufferChars = true;
       	}
    }

    /*
     * characters()
     * @param char ch[]
     * @param int start
     * @param int length
     * @throws SAXException
     * add these characters to the charBuffer
     */
    public void characters(char[] ch, int start, int length)
        throws SAXException
    {
    	if(bufferChars)
    	{		
    		if(charBuffer == null)
    	    {
    	        charBuffer = new StringBuffer();
    	    }
    	    // Chunks are appended because a parser may split one text node over several
    	    // characters() calls.
    	    charBuffer.append(ch, start, length);    	    
    	}       
        super.characters(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException
    {
    	// Taken before removeElementContext(), so the path still ends with the closing element.
    	String currentPath = getFullContext();
    	
    	if(documentUuidPath.hasEntrySubstring(currentPath))
      	{
      		bufferChars = false;	
            // Only non-empty text replaces the stored value; an empty element leaves the earlier
            // value in place.
            if(charBuffer != null && charBuffer.length() > 0)
            {
            	sourceUuid = charBuffer.toString();	                  
            }
      	}
      	if(documentNormalizedCitePath.hasEntrySubstring(currentPath))
      	{
      		bufferChars = false;	
            if(charBuffer != null && charBuffer.length() > 0)
            {
            	sourceNormalizedCite = charBuffer.toString();	                  
            }
      	}   	
      
      	/*
         * After the document element has been processed there is enough information 
         * to update the relationship table
         */
        if(documentElementPath.hasEntrySubstring(currentPath) && processedContainerElement)
          {   	
         	UUID sourceUUID = null;
        	UUID targetUUID = null;  
         	try
         	{
	           	sourceUUID = new UUID(sourceUuid);
	        	targetUUID = new UUID(targetUuid);
         	}
         	catch (UUIDException e)
		    {
		    	logSevere("RelationshipAddFilter - Error occured creating source or target UUID.\n", e);
		        throw new SAXException("RelationshipAddFilter - Error occured creating source or target UUID.\n", e);
		    }
         	
            try 
            {
            	if(processedContainerElement)
            	{          			
	                // Writes one row: the source UUID, configured type, source cite and domain,
	                // link_type, and the container's target UUID and content type.
	                ga.updateRelationship(sourceUUID,  
            							  configSourceType,
            							  sourceNormalizedCite,  
            							  configSourceDomain, 
            							  configRelationshipType,
            							  targetUUID,
            							  targetType);
            	}   
                   
            }
            catch (GAException e)
            {
                logSevere("RelationshipAddFilter - Error occured updating GA relatiohship table.\n", e);
                throw new SAXException("RelationshipAddFilter - error occured updating GA relationship table.\n", e);
            }      	
            processedContainerElement = false;
      	}
      	// The source values belong to this document only.
      	if(documentElementPath.hasEntrySubstring(currentPath))
      	{
      		sourceUuid = null;
      		sourceNormalizedCite = null;
      	}
      	// The buffer is cleared on every element close. Only text that follows the last nested
      	// close is kept for a uuid or cite path, so those values must be the direct text of their
      	// element.
      	charBuffer = null;
        super.endElement(uri, localName, qName);
        removeElementContext();       
    }

    public void endDocument() throws SAXException
    {    	
        super.endDocument();
    }
}
