package com.caltarix.cascade.drivers;

import com.caltarix.cascade.CascadeException;
import com.caltarix.cascade.filters.TLRFilterBase;
import com.caltarix.cascade.util.CascadeContext;
import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.ParameterGroup;
import com.caltarix.cascade.util.PropertyURI;

import java.io.IOException;
import java.util.Stack;

import javax.xml.parsers.FactoryConfigurationError;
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
import org.xml.sax.helpers.DefaultHandler;

/**
 * Executes a series of filters on input document.
 */
public class FilterChain {

	private FilterChainConfig filterchain = new FilterChainConfig(this);

	private XMLReader reader;

	private InputSource input;

	private ContentHandler handler;

	/**
	 * Names of currently open configuration elements, used to check how parameters are nested.
	 */
	private Stack context = new Stack();
	
	private CascadeContext contextVals = null;

	/**
	 * Constructor.
	 *
	 * @param reader Filter chain's XMLReader.
	 * @param input Filter chain's InputSource.
	 * @param handler Filter chain's ContentHandler.
	 * @param configFilePath
	 *            absolute file path of configuration file
	 * @throws CascadeException
	 *             &nbsp;
	 */
	public FilterChain(XMLReader reader, InputSource input, 
			ContentHandler handler, String configFilePath)
			throws CascadeException {
		this.reader = reader;
		this.input = input;
		this.handler = handler;

		this.setUp(configFilePath);
	}

	/**
	 * Constructor using CAScadeContext.
	 *
	 * @param reader XMLReader for filter chain.
	 * @param input InputSource for filter chain.
	 * @param handler ContentHandler for filter chain.
	 * @param configFilePath absolute file path of configuration file.
	 * @param cascadeContext CAScadeContext of cascade parameters.
	 * @throws CascadeException thrown by CAScade.
	 */
	public FilterChain(XMLReader reader, InputSource input, 
			ContentHandler handler, String configFilePath, CascadeContext cascadeContext)
			throws CascadeException {
		this.reader = reader;
		this.input = input;
		this.handler = handler;
		// Must be set before setUp, because startElement reads contextVals while the config is
		// parsed.
		this.contextVals = cascadeContext;
		
		this.setUp(configFilePath);
	}
	
	/**
	 * Useful for filters those set their own SAXParser.
	 * 
	 * @param handler
	 *            &nbsp;
	 * @param configFilePath
	 *            &nbsp;
	 * @throws CascadeException
	 *             &nbsp;
	 */
	public FilterChain(ContentHandler handler, String configFilePath)
			throws CascadeException {
		this.reader = null;
		this.input = null;
		this.handler = handler;

		this.setUp(configFilePath);
	}
	
	/**
	 * Constructor.
	 *
	 * @param handler ContentHandler for filter chain.
	 * @param configFilePath absolute path of configuration file.
	 * @param cascadeContext CAScadeContext of cascade parameters.
	 * @throws CascadeException thrown by CAScade.
	 */
	public FilterChain(ContentHandler handler, String configFilePath, CascadeContext cascadeContext)
		throws CascadeException {
		this.reader = null;
		this.input = null;
		this.handler = handler;
		this.contextVals = cascadeContext;
		
		this.setUp(configFilePath);
	}

	/**
	 * Useful for filters that set their own SAXParser.
	 * <code>parse()</code> is not useful for this constructor
	 * 
	 * @param configFilePath
	 *            &nbsp;
	 * @throws CascadeException
	 *             &nbsp;
	 */
	public FilterChain(String configFilePath) throws CascadeException {
		this.reader = null;
		this.input = null;
		this.handler = null;

		this.setUp(configFilePath);
	}
	
	/**
	 * Constructor.
	 *
	 * @param configFilePath absolute path of configuration file.
	 * @param cascadeContext CAScadeContext of cascade parameters.
	 * @throws CascadeException thrown by CAScade.
	 */
	public FilterChain(String configFilePath, CascadeContext cascadeContext) throws CascadeException {

		this.reader = null;
		this.input = null;
		this.handler = null;
		this.contextVals = cascadeContext;
	
		this.setUp(configFilePath);
	}
	
	/**
	 * The config is parsed with external entities and external DTD loading off. Any parse or I/O
	 * failure surfaces as CascadeException.
	 */
	private void setUp(String configFilePath) throws CascadeException {
		try {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			SAXParser parser = spf.newSAXParser();
			XMLReader configReader = parser.getXMLReader();
			configReader.setContentHandler(filterchain);
			configReader.parse(configFilePath);
		} catch (FactoryConfigurationError e) {
			// Wraps the exception carried by the factory error.
			throw new CascadeException(e.getException());
		} catch (ParserConfigurationException e) {
			throw new CascadeException(e);
		} catch (SAXException e) {
			throw new CascadeException(e);
		} catch (IOException e) {
			throw new CascadeException(e);
		}
	}

	/**
	 * Parse the InputSource specified.
	 * 
	 * @throws SAXException
	 *             &nbsp;
	 * @throws IOException
	 *             &nbsp;
	 */
	public void parse() throws SAXException, IOException {
		// Constructors that take no InputSource leave input null, so parse always fails for them.
		if (input == null) {
			throw new SAXException("InputSource is null");
		}
		// Parsing starts at the last filter, which pulls events through its parents.
		filterchain.getFilterChain().parse(input);
	}

	/**
	 * Get the actual XMLFilter.
	 * 
	 * @return &nbsp;
	 */
	public XMLFilter getFilterChain() {
		return filterchain.getFilterChain();
	}

	private static class FilterChainConfig extends DefaultHandler {

		/**
		 * Constant <var>FILTER_CHAIN</var> holds name of expected root filterchain element.
		 */
		public static final String FILTER_CHAIN = "filterchain";
		
		/**
		 * Constant <var>FILTER</var> holds name of expected filter chain filter element.
		 */
		public static final String FILTER = "filter";
		
		/**
		 * Constant <var>COMPOUND_PARAMETER</var> holds name of expected compound-parameter element.
		 */
		public static final String COMPOUND_PARAMETER = "compound-parameter";
		
		/**
		 * Constant <var>PARAMETER_GROUP</var> holds string name for parameter-group element.
		 */
		public static final String PARAMETER_GROUP = "parameter-group";
		
		/**
		 * Constant <var>PARAMETER</var> holds string name for parameter element.
		 */
		public static final String PARAMETER = "parameter";

		private XMLFilter currentFilter;

		private String filterClassName;

		private boolean firstElement;
		
		// added for compound parameters
		private CompoundParameter compoundParamter;
		
		// added for parameter groups
		private ParameterGroup paramGroup;
		
		
		/**
		 * Reference for parent class
		 */
		private final FilterChain filterChain;
		

		/**
		 * Constructor.
		 *
		 * @param filterChain FilterChain object containing context.
		 */
		public FilterChainConfig(FilterChain filterChain) {
			this.filterChain = filterChain;
			firstElement = true;
		}

		/**
		 * Override <var>endDocument</var> to set end of our filter chain.
		 *
		 * @throws org.xml.sax.SAXException thrown by TLR Cascade.
		 */
		public void endDocument() throws SAXException {
			// The caller's handler receives the output of the last filter once the whole config
			// has been read.
			if (filterChain.handler != null) {
				currentFilter.setContentHandler(filterChain.handler);
			}
		}

		/**
		 * Override <var>startElement</var> to set values of each filter in chain.
		 *
		 * @param uri uri for the filter.
		 * @param localName local name for the filter.
		 * @param qName qualified name for the filter.
		 * @param attributes xml attributes for the filter from configuration file.
		 * @throws org.xml.sax.SAXException thrown by TLR Cascade.
		 */
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {

			String currentElement = qName;
			
			if (firstElement) {
				// Only the root is checked, case-insensitively. Later elements are matched
				// case-insensitively as well.
				if (!currentElement.equalsIgnoreCase(FILTER_CHAIN)) {
					throw new SAXException(FILTER_CHAIN + " expected");
				}
				
				firstElement = false;
			}
			
			if (currentElement.equalsIgnoreCase(FILTER)) {
				String className = attributes.getValue("class");
				if (className == null || className.length() <= 0) {
					throw new SAXException(
							"class attribute expected in "+FILTER);
				}

				XMLFilter filter = null;
				try {
					// Each filter class needs a public no-argument constructor and must implement
					// XMLFilter.
					Class clazz = Class.forName(className);
					filter = (XMLFilter) clazz.newInstance();
					
					this.filterClassName = className;
					
					// If this filter is a TLR filter and the Cascade contexts are set, use them
					if (filter instanceof TLRFilterBase && filterChain.contextVals != null){
						// Cast the filter to a TLR filter base
						TLRFilterBase tlr = (TLRFilterBase)filter;
						// Add the cascade context
						tlr.setCascadeContext(filterChain.contextVals);
					}
					
				} catch (IllegalAccessException iae) {
					throw new SAXException(iae.getMessage(), iae);
				} catch (ClassNotFoundException cnf) {
					throw new SAXException(cnf.getMessage(), cnf);
				} catch (InstantiationException ie) {
					throw new SAXException(ie.getMessage(), ie);
				}

				// With a reader, the first filter reads from it and setParent alone links the
				// chain.
				if (currentFilter == null && filterChain.reader != null) {
					filter.setParent(filterChain.reader);
				}

				if (currentFilter != null) {
					filter.setParent(currentFilter);
					// Without a reader, events are pushed into the first filter, so each filter's
					// handlers are wired directly to the next one. The next filter must then
					// implement all four handler interfaces or the cast fails.
					if (filterChain.reader == null) {
						currentFilter.setEntityResolver((EntityResolver) filter);
						currentFilter.setDTDHandler((DTDHandler) filter);
						currentFilter.setContentHandler((ContentHandler) filter);
						currentFilter.setErrorHandler((ErrorHandler) filter);
					}
				}
				currentFilter = filter;

			} else if (currentElement.equalsIgnoreCase(COMPOUND_PARAMETER)) {
				// The root is always pushed first, so peek has an element here. A
				// compound-parameter must sit directly inside a filter.
				if (!FILTER.equalsIgnoreCase((String) filterChain.context.peek())) {
					throw new SAXException(COMPOUND_PARAMETER
							+ " not allowed in " + filterChain.context.peek());
				}
				
				String name = attributes.getValue("name");
				if (name == null || name.length() <= 0){
					throw new SAXException(COMPOUND_PARAMETER+" requires name attribute");
				}
				
				compoundParamter = new CompoundParameter(name);


			} else if (currentElement.equalsIgnoreCase(PARAMETER_GROUP )) {
				if (!COMPOUND_PARAMETER.equalsIgnoreCase((String) filterChain.context.peek())) {
					throw new SAXException(PARAMETER_GROUP
							+ " not allowed in " + filterChain.context.peek());
				}
				
				paramGroup = new ParameterGroup();

			} else if (currentElement.equalsIgnoreCase(PARAMETER)) {
				// Empty names and values are rejected along with missing ones.
				String name = attributes.getValue("name");
				String value = attributes.getValue("value");
				if (name == null || value == null || name.length() <= 0
						|| value.length() <= 0) {
					throw new SAXException("name and value attribute expected" +
							" in "+PARAMETER);
				}
				
				// Inside a filter, the value is set at once as a property whose name is prefixed
				// with the filter class URI. Inside a parameter-group, it is collected. Anywhere
				// else it is dropped.
				if (FILTER.equalsIgnoreCase((String) filterChain.context.peek()) ){
					try{
						currentFilter.setProperty(PropertyURI.createURI(this.filterClassName)+name,
								value);
					}catch (SAXNotRecognizedException nre){
						throw new SAXException(PropertyURI.createURI(this.filterClassName)+name+
								" not recognized");
					}catch (SAXNotSupportedException nse){
						throw new SAXException(PropertyURI.createURI(this.filterClassName)+name+
								" not supported");
					}

				}else if (paramGroup != null) {
					paramGroup.add(name, value);
				}
				
			}

			// Every element is pushed, including unrecognised ones, so the pop in endElement stays
			// balanced.
			filterChain.context.push(currentElement);

		}

		/**
		 * Override <var>endElement</var> to handle compound parameters.
		 *
		 * @param uri namespace for element.
		 * @param localname local name of element.
		 * @param qname qualified name of element.
		 * @throws org.xml.sax.SAXException thrown by Cascade.
		 */
		public void endElement(String uri, String localname, String qname)
						throws SAXException {
			if (qname.equalsIgnoreCase(COMPOUND_PARAMETER)){
				
				// The whole CompoundParameter object is passed as the property value once all its
				// groups have been added.
				currentFilter.setProperty(PropertyURI.createURI(this.filterClassName)+compoundParamter.getName(),
						compoundParamter);
				
				compoundParamter = null;
				
			} else if (qname.equalsIgnoreCase(PARAMETER_GROUP)){
				
				// A group joins its compound parameter only when the group closes.
				compoundParamter.add(paramGroup);
				
				paramGroup = null;
			}
			
			filterChain.context.pop();
		}

		/**
		 * Defined method to get current filter in the chain.
		 *
		 * @return XMLFilter object this object contains.
		 */
		public XMLFilter getFilterChain() {
			return currentFilter;
		}
	}
}
