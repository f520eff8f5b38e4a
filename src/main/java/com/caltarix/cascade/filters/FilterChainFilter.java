package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeContext;
import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.ParameterGroup;
import com.caltarix.cascade.util.PropertyURI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * <p>
 * The FilterChainFilter allows for a filter to be constructed using 
 * a configuration file. The FilterChainFilter is considered one
 * filter when constructing a filter chain but is, in fact, a chain
 * of filters itself.
 * <p>
 * When parse is called, the FilterChainFilter will parse the configuration
 * file provided through the CONFIG_FILE_NAME property. The configuration file
 * can be either local or specified as a url. After the configuration is
 * completed, the first filter in the chain is attached to the parent XMLReader
 * and the entityResolver, DTDHandler, contentHandler and errorHandler
 * set on this filter are copied to the last XMLReader in the filter chain
 * represented by this FilterChainFilter.
 */
public class FilterChainFilter extends TLRFilterBase {

	/** 
	 * The name of the property to set the configuration location for the 
	 * filter chain. This can be either a local resource or a URL.
	 */
	public static final String CONFIG_FILE_NAME = "configFileName";	
	
	/**
	 * Null until the first parse builds the chain. While null, the handler and parent accessors
	 * fall back to this filter's own fields.
	 */
	private XMLFilter lastFilterInChain =null;
	/**
	 * The first filter is the one whose parent is the real reader. The last filter is the one that
	 * receives handlers and is asked to parse.
	 */
	private XMLFilter firstFilterInChain =null;
	
    /**
     * Constructs an empty FilterChainFilter
     */
	public FilterChainFilter() {
		super();
		init();
	}
	
	/**
	 * Constructs an FilterChainFilter with the given parent XMLReader
	 * @param parent The parent XMLReader
	 */
	public FilterChainFilter(XMLReader parent) {
		super(parent);
		init();
	}
	
	/**
	 * Constructs a FilterChainFilter with Cascade context. Normally, the
	 * context doesn't need to be passed to the FilterChainFilter separately
	 * from the filter chain configuration file, but this enables this value
	 * to be used for filters that aren't declared in the configuration.
	 * @param cascadeContext The Cascade context
	 * @throws FilterException thrown if the configuration file property cannot be set
	 */	
    public FilterChainFilter(CascadeContext cascadeContext) throws FilterException{
        super(cascadeContext);
        init();
        try {
            // Properties are keyed by this filter's domain plus the short name, which is the form
            // the property lookups read back.
            this.setProperty(getDomain() + CONFIG_FILE_NAME, cascadeContext.getConfigFilepath());
        } catch (SAXNotRecognizedException e) {
        	logSevere(e.getMessage());
            throw new FilterException(e);
        } catch (SAXNotSupportedException e) {
        	logSevere(e.getMessage());
            throw new FilterException(e);
        }        
	}

    
	/**
	 * Constructs a FilterChainFilter with the given parent XMLReader and 
	 * Cascade context. Normally, the context doesn't need to be passed to 
	 * the FilterChainFilter separately from the filter chain configuration 
     * file, but this enables this value to be used for filters that aren't 
     * declared in the configuration.
	 * @param parent The parent XMLReader
	 * @param cascadeContext The Cascade context
	 * @throws FilterException thrown if the configuration file property cannot be set
	 */
	public FilterChainFilter(XMLReader parent, CascadeContext cascadeContext) throws FilterException{
		super(parent, cascadeContext);
        init();
        try {
            this.setProperty(getDomain() + CONFIG_FILE_NAME, cascadeContext.getConfigFilepath());
        } catch (SAXNotRecognizedException e) {
            logSevere(e.getMessage());
            throw new FilterException(e);
        } catch (SAXNotSupportedException e) {
            logSevere(e.getMessage());
            throw new FilterException(e);
        }        
	}
	
    /**
     * Constructs a FilterChainFilter with a path to a configuration file.
     * @param configFilePath The path to a configuration file
     * @throws FilterException thrown if the configuration file property cannot be set
     */
    public FilterChainFilter(String configFilePath) throws FilterException{
        super();
        init();
        try {
            this.setProperty(getDomain() + CONFIG_FILE_NAME, configFilePath);
        } catch (SAXNotRecognizedException e) {
            logSevere(e.getMessage());
            throw new FilterException(e);
        } catch (SAXNotSupportedException e) {
            logSevere(e.getMessage());
            throw new FilterException(e);
        }         
    }	
	
	private void init(){
		setRecognizedProperty(CONFIG_FILE_NAME);
	}
	
	/* ===================== SAX Method Overrides =======================
	 * parse methods build the filter chain and call parse on the last
	 * Filter/XMLReader in the filter chain built. The handler methods use
	 * the Filter/XMLReader at the end of the filter chain, the parent
	 * methods the one at its start. The end of the filter chain is returned
	 * from calling getFilterChain(), which is not usually called by clients
	 * of FilterChainFilter objects.
	 */	
    public void parse(InputSource input) throws SAXException, IOException {
       	// The configuration is read again and the chain rebuilt on every parse call.
       	if(propertyExists(CONFIG_FILE_NAME)){
       		String configFilePath = (String) getStringValue(CONFIG_FILE_NAME);
       			
       		InputSource configInputSource = null;
       		try{
				configInputSource = createConfigInputSource(configFilePath);
			}catch(FilterException e){
				logSevere(e.getMessage());
				throw new SAXException(e);
			}
       		
			try{
				setUpFilterChain(configInputSource);
			}catch(FilterException e){
				logSevere(e.getMessage());
				throw new SAXException(e);
			}	
			// super.getParent is used because the getParent override already reports the chain's
			// parent once a chain exists. The reader given to this filter becomes the parent of
			// the first configured filter.
			firstFilterInChain.setParent(super.getParent());
			// Registers the first filter as the parent's SAX lexical handler so comment and CDATA
			// events enter the chain. Under SAX, a parent that does not recognize this property
			// throws SAXNotRecognizedException.
			firstFilterInChain.getParent().setProperty("http://xml.org/sax/properties/lexical-handler", firstFilterInChain);
			// The handlers stored on this filter itself are copied. The overriding getters would
			// read them from the newly built last filter instead.
			lastFilterInChain.setContentHandler(super.getContentHandler());
      		lastFilterInChain.setEntityResolver(super.getEntityResolver());			
     		lastFilterInChain.setDTDHandler(super.getDTDHandler());
      		lastFilterInChain.setErrorHandler(super.getErrorHandler());
      		// Parsing is started at the end of the chain. Events flow from the parent reader
      		// through each configured filter, and this filter's own SAX event methods are not in
      		// the path.
      		lastFilterInChain.parse(input);
      	}else{
      		String msg = "Missing property for configuration file location (FilterChainFilter.CONFIG_FILE_NAME) for FilterChainFilter.";
      		logSevere(msg);
      		throw new SAXException(msg);
       	}
    }
    
    public void parse(String systemId) throws SAXException, IOException {
       	if(propertyExists(CONFIG_FILE_NAME)){
       		String configFilePath = (String) getStringValue(CONFIG_FILE_NAME);
       			
       		InputSource configInputSource = null;
       		try{
				configInputSource = createConfigInputSource(configFilePath);
			}catch(FilterException e){
				logSevere(e.getMessage());
				throw new SAXException(e);
			}
       		
			try{
				setUpFilterChain(configInputSource);
			}catch(FilterException e){
				logSevere(e.getMessage());
				throw new SAXException(e);
			}	
			firstFilterInChain.setParent(super.getParent());
			lastFilterInChain.setContentHandler(super.getContentHandler());
      		lastFilterInChain.setEntityResolver(super.getEntityResolver());			
     		lastFilterInChain.setDTDHandler(super.getDTDHandler());
      		lastFilterInChain.setErrorHandler(super.getErrorHandler());
      		lastFilterInChain.parse(systemId);
      	}else{
      		String msg = "Missing property for configuration file location (FilterChainFilter.CONFIG_FILE_NAME) for FilterChainFilter.";
      		logSevere(msg);
      		throw new SAXException(msg);
       	}    	
    }
          
    /**
     * Once a chain is built, parent and handler accessors act on the chain: the parent on its
     * first filter, handlers on its last. Before that they act on this filter.
     */
    public XMLReader getParent() {
    	if(firstFilterInChain != null) return firstFilterInChain.getParent();
    	else return super.getParent();
    }
    
    public void setEntityResolver(EntityResolver resolver){
    	if(lastFilterInChain!=null) lastFilterInChain.setEntityResolver(resolver);
    	super.setEntityResolver(resolver);
    }	
    public EntityResolver getEntityResolver(){
    	if(lastFilterInChain!=null) return lastFilterInChain.getEntityResolver();
    	else return super.getEntityResolver();
    }
	public void setDTDHandler(DTDHandler handler){
		if(lastFilterInChain!=null) lastFilterInChain.setDTDHandler(handler);
		super.setDTDHandler(handler);
	}
	public DTDHandler getDTDHandler(){
		if(lastFilterInChain!=null) return lastFilterInChain.getDTDHandler();
		else return super.getDTDHandler();
	}
	public void setContentHandler(ContentHandler handler){
		if(lastFilterInChain!=null) lastFilterInChain.setContentHandler(handler);
		super.setContentHandler(handler);
	}
	public ContentHandler getContentHandler(){
		if(lastFilterInChain!=null) return lastFilterInChain.getContentHandler();
		else return super.getContentHandler();
	}
	public void setErrorHandler(ErrorHandler handler){
		if(lastFilterInChain!=null) lastFilterInChain.setErrorHandler(handler);
		super.setErrorHandler(handler);
	}
	public ErrorHandler getErrorHandler(){
		if(lastFilterInChain!=null) return lastFilterInChain.getErrorHandler();
		else return super.getErrorHandler();
	}

	/* ================================ Filter Chain Configuration
	 * Methods called from parse to configure the filter chain
	 */
    /**
     * Reads the configuration file. Configuration files must follow the
     * DTD below, or mark their elements with tlr-class attributes instead: 
     * <pre>
     * &lt;!DOCTYPE filterchain [
     * &lt;!ELEMENT filterchain (filter)+&gt;
     * &lt;!ELEMENT filter (compound-parameter|parameter)*&gt;
     * &lt;!ATTLIST filter
     * class     CDATA	#REQUIRED
     * &gt;
     * &lt;!ELEMENT compound-parameter (parameter-group)*&gt;
     * &lt;!ATTLIST compound-parameter
     * name      CDATA	#REQUIRED
     * &gt;
     * &lt;!ELEMENT parameter-group (parameter)*&gt;
     * &lt;!ELEMENT parameter EMPTY&gt;
     * &lt;!ATTLIST parameter
     * name      CDATA	#REQUIRED
     * value     CDATA	#REQUIRED
     * &gt;
     * ]&gt;
     * </pre>
     * 
     * @param configInputSource The input source for the configuration file
     */   
     protected void setUpFilterChain(InputSource configInputSource) throws FilterException{

		 XMLReader reader = null;
		 FilterChainConfig filterChainConfig = null;
		 
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness is on, but FilterChainConfig matches elements by qualified name.
			spf.setNamespaceAware(true);
			// external entities are not resolved in the configuration file
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = spf.newSAXParser();							
			reader = parser.getXMLReader();
			// FilterChainConfig sits as a filter on the parser. It consumes the configuration
			// events and builds the chain as a side effect of parsing.
			filterChainConfig = new FilterChainConfig(this, this.getCascadeContext());
			filterChainConfig.setParent(reader);
			filterChainConfig.parse(configInputSource);			
		} catch (ParserConfigurationException e) {
			logSevere(e.getMessage());
			throw new FilterException(e);
		} catch (SAXException e){
			logSevere(e.getMessage());
			throw new FilterException(e);
		} catch (IOException e){
			logSevere(e.getMessage());
			throw new FilterException(e);
		}		 
		
		// A configuration with no filter element leaves both ends null and is rejected here.
		if(filterChainConfig.getStartOfFilterChain()!=null && filterChainConfig.getEndOfFilterChain()!=null){
			firstFilterInChain = filterChainConfig.getStartOfFilterChain();
			lastFilterInChain = filterChainConfig.getEndOfFilterChain();
		}else{
			String msg = "The filter chain is missing either a start or end filter.";
			logSevere(msg);
			throw new FilterException(msg);
		}
     }

	/**
	 * Creates a new InputSource for the configuration file that specified in
	 * the parameter, either local or specified with a URL.
	 * @param configFilePath Filepath for configuration
	 * @return An InputSource for the configuration file.
	 * @throws FilterException thrown if the configuration cannot be opened
	 */
	protected InputSource createConfigInputSource(String configFilePath)
			throws FilterException {
		InputSource configInputSource = null;
		try{
			// A string with a URL protocol is opened as a URL. Anything new URL rejects, such as a
			// plain relative path, falls back to a file resolved against the working directory.
			URL url = new URL(configFilePath);
			try{
				// Both branches decode the bytes as UTF-8 through a Reader. A character stream
				// InputSource makes the parser ignore any encoding declared in the file.
				configInputSource = new InputSource(new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8")));
			}catch(IOException e){
				logSevere("Unable to open InputSource for configuration file path.\n" + e.getMessage());
				throw new FilterException(e);
			}
		}catch (MalformedURLException e){
			File file = new File(configFilePath).getAbsoluteFile();
				try{
					configInputSource = new InputSource(new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")));
				} catch (UnsupportedEncodingException ee) {
					logSevere("Unsupported encoding exception occured while opening configuration file.\n" + ee.getMessage());
					throw new FilterException(ee);
				} catch (FileNotFoundException ee) {
					logSevere("Unable to locate configuration file.\n" +ee.getMessage());
					throw new FilterException(ee);
				}
		}
		return configInputSource;
	}
	
	/**
	 * Returns the last filter in the filter chain.
	 * @return The last filter in the filter chain
	 */
	public XMLFilter getFilterChain(){
		return lastFilterInChain;
	}
		
	/**
	 * After a chain exists, setting the parent re-parents the chain's first filter, not this
	 * object.
	 */
	public void setParent(XMLReader parent){
		if(firstFilterInChain!=null) this.firstFilterInChain.setParent(parent);
		super.setParent(parent);
	}
	
	/* ============================ Inner Class
	 * Parses the filter chain configuration and builds the filter chain.
	 */
	private static class FilterChainConfig extends XMLFilterImpl {
		/**
		 * Names of the open configuration elements, innermost on top. Renamed new-format filter
		 * elements are pushed as "filter" so parameter checks see them.
		 */
		private Stack context;
		private CascadeContext cascadeContext;
		private final FilterChainFilter filterChain;
	
		public FilterChainConfig(FilterChainFilter filterChain, CascadeContext cascadeContext){
			this.filterChain = filterChain;
			context = new Stack();
			this.cascadeContext = null;
			currentFilter = null;
			filterClassName = null;
			firstElement = true;
			newFormat = false;
			compoundParameter = null;
			paramGroup = null;	
			this.cascadeContext = cascadeContext;
		}

		// constants
		public static final String FILTER_CHAIN = "filterchain";
		public static final String FILTER = "filter";
		public static final String COMPOUND_PARAMETER = "compound-parameter";
		public static final String PARAMETER_GROUP = "parameter-group"; 
		public static final String PARAMETER = "parameter";
		
		public static final String NEW_COMPOUND_PARAMETER = "compound.parameter";
		public static final String NEW_PARAMETER_GROUP = "parameter.group";
		public static final String NEW_ATTR = "tlr-class";

		private XMLFilter currentFilter;
		private String filterClassName;
		private boolean firstElement;
		private boolean newFormat;
		private CompoundParameter compoundParameter;
		private ParameterGroup paramGroup;
		
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {

			String currentElement = qName;
			
			// The root must be named filterchain, in any case. Any attribute on the root switches
			// to the new format, where roles come from the tlr-class attribute instead of element
			// names.
			if (firstElement) {
				if (!currentElement.equalsIgnoreCase(FILTER_CHAIN)) {
					this.filterChain.logSevere(FILTER_CHAIN + " expected");
					throw new SAXException(FILTER_CHAIN + " expected");
				}
				firstElement = false;
				int attLen = attributes.getLength();
				if(attLen > 0)newFormat=true;
			}
	
			if(currentElement.equalsIgnoreCase(FILTER)){
				String className = attributes.getValue("class");
				startFilter(className);
			}else if(newFormat && (FILTER.equals(attributes.getValue(NEW_ATTR)))){
				String className = attributes.getValue("class");
				// Renamed so the pushed context reads "filter" and nested compound parameters and
				// parameters accept it as their parent.
				currentElement = FILTER;
				startFilter(className);				
			}else if (currentElement.equalsIgnoreCase(COMPOUND_PARAMETER)) {
				startCompoundParameter(COMPOUND_PARAMETER, attributes);
			}else if(newFormat && (COMPOUND_PARAMETER.equals(attributes.getValue(NEW_ATTR)))){
				// New-format compound parameters are pushed under their own qName. Their names
				// must start with "compound.parameter" for the group and end-tag checks to match
				// them.
				startCompoundParameter(NEW_COMPOUND_PARAMETER, attributes);				
			}else if (currentElement.equalsIgnoreCase(PARAMETER_GROUP)) {
				startParameterGroup(COMPOUND_PARAMETER, PARAMETER_GROUP);
			}else if(newFormat && (PARAMETER_GROUP.equals(attributes.getValue(NEW_ATTR)))){
				startParameterGroup(NEW_COMPOUND_PARAMETER, NEW_PARAMETER_GROUP);				
			}else if (currentElement.equalsIgnoreCase(PARAMETER)) {
				startParameter(attributes);
			}else if(newFormat && (PARAMETER.equals(attributes.getValue(NEW_ATTR)))){
				startParameter(attributes);				
			}
			
			context.push(currentElement);
		}

		public void startFilter(String className) throws SAXException {

			if (className != null && className.length() > 0) {
				
				XMLFilter filter = null;
				
				try {
					// Filter classes need a public no-argument constructor and must implement
					// XMLFilter, or the cast fails.
					Class c = Class.forName(className);
					filter = (XMLFilter)c.newInstance();
					filterClassName = className;
					// set Cascade context on Cascade filters
					if(filter instanceof TLRFilterBase && cascadeContext!=null){
						TLRFilterBase tlrFilter = (TLRFilterBase)filter;
						tlrFilter.setCascadeContext(cascadeContext);
					}
				} catch (IllegalAccessException e) {
					throw new SAXException(e.getMessage(), e);
				} catch (ClassNotFoundException e) {
					throw new SAXException(e.getMessage(), e);
				} catch (InstantiationException e) {
					throw new SAXException(e.getMessage(), e);
				}
				// Each filter's parent is the one declared before it. The first declared filter
				// keeps a null parent and the last declared becomes the chain's end.
				if (currentFilter != null) {
					filter.setParent(currentFilter);
				}
				currentFilter = filter;
			} else {
				this.filterChain.logSevere("class attribute expected in filter");
				throw new SAXException("class attribute expected in filter");
			}
		}

		public void startCompoundParameter(String type, Attributes attributes)
				throws SAXException {

			// A compound parameter is accepted only directly inside a filter element.
			if (!context.peek().equals(FILTER)) {
				this.filterChain.logSevere(type + " not allowed in "+ (String) context.peek());
				throw new SAXException(type + " not allowed in "
						+ (String) context.peek());
			}
			String name = attributes.getValue("name");
			if (name != null && name.length() > 0) {
				compoundParameter = new CompoundParameter(name);
			} else {
				this.filterChain.logSevere(type + " requires name attribute");
				throw new SAXException(type + " requires name attribute");
			}
		}

		public void startParameterGroup(String cpType, String pgType) throws SAXException {
			
			String nextElement = context.peek().toString();
			// A parameter group must sit directly in an element whose name starts with the
			// compound parameter name for the current format.
			if ((nextElement.indexOf(cpType) != 0)) {
				this.filterChain.logSevere(nextElement + " not allowed in "+ context.peek());
				throw new SAXException(nextElement + " not allowed in "+ context.peek());
			}
			paramGroup = new ParameterGroup();
		}

		public void startParameter(Attributes attributes) throws SAXException {

			String name = attributes.getValue("name");
			String value = attributes.getValue("value");
			if (name != null && value != null && name.length() > 0 && value.length() > 0) {
				// A parameter directly in a filter is set on it immediately. Anywhere else it
				// joins the open parameter group, and with no open group it is ignored.
				if (context.peek().equals(FILTER)) {					
					try {
						// The property key is the URI built from the filter's class name followed
						// by the parameter name. The filter must recognize that key or parsing
						// fails.
						currentFilter.setProperty(PropertyURI
								.createURI(filterClassName)
								+ name, value);
					} catch (SAXNotRecognizedException e) {
						this.filterChain.logSevere(PropertyURI.createURI(filterClassName) + name + " not recognized");
						throw new SAXException(PropertyURI.createURI(filterClassName)
										+ name + " not recognized");
					} catch (SAXNotSupportedException e) {
						this.filterChain.logSevere(PropertyURI.createURI(filterClassName) + name + " not supported");
						throw new SAXException(PropertyURI.createURI(filterClassName)
										+ name + " not supported");
					}
				} else {
					if (paramGroup != null) {
						paramGroup.add(name, value);
					}
				}
			} else {
				this.filterChain.logSevere("name and value attribute expected in parameter");
				throw new SAXException(
						"name and value attribute expected in parameter");
			}
		}

		/**
		 * The end tag is matched by prefix for the new format, e.g. "compound.parameter.x" closes
		 * a compound parameter.
		 */
		public void endElement(String uri, String localName, String qName)
				throws SAXException {

			if (qName.equalsIgnoreCase(COMPOUND_PARAMETER) || (qName.indexOf(NEW_COMPOUND_PARAMETER) == 0)) {
				// A compound parameter is set on the filter only when it closes, after all its
				// groups have been added.
				currentFilter.setProperty(PropertyURI
						.createURI(filterClassName)
						+ compoundParameter.getName(), compoundParameter);
				compoundParameter = null;
			} else if (qName.equalsIgnoreCase(PARAMETER_GROUP) || (qName.indexOf(NEW_PARAMETER_GROUP) == 0)) {
				compoundParameter.add(paramGroup);
				paramGroup = null;
			}  
			// Pops for every element, balancing the unconditional push in startElement.
			context.pop();
		}

		public XMLFilter getEndOfFilterChain() {
			return currentFilter;
		}
		
		public XMLFilter getStartOfFilterChain(){
			XMLFilter startOfFilterChain = getEndOfFilterChain();
			if(startOfFilterChain != null){
				// Walks up to the filter without a parent. This works because no parent has been
				// set on the first filter yet when the configuration is parsed.
				while(startOfFilterChain.getParent() != null){
					startOfFilterChain = (XMLFilter)startOfFilterChain.getParent();
				}
			}
			return startOfFilterChain;				
		}
	}
}
