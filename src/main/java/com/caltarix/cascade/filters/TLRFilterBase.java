/*
 * An abstract SAX filter base that keeps a per-instance map of named properties and offers typed
 * getters, logging and input opening to filters built on it. Full property names are the domain,
 * derived from the runtime class name, followed by a local name, and only local names registered
 * through setRecognizedProperty are accepted. String values and the strings inside
 * CompoundParameter values have ${name} system-property references replaced when set.
 * startDocument reads the transformers property, copies it into fresh parameter groups for
 * TransformerIOUtils.setup, then forwards the event, so properties must be set before parsing
 * starts. CDATA boundaries reach characters as literal text, and the other lexical events are
 * dropped.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.transformer.TransformerIOUtils;
import com.caltarix.cascade.util.CascadeContext;
import com.caltarix.cascade.util.CascadeLogRecord;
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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.XMLFilterImpl;

/*
	TLRFilterBase provides simplified property declarations, extended logging, 
	and substitution of system properties (ex: ${some.property}) within 
	property values.
	
	TLRFilterBase and classes derived from it provide a replacement for the 
	SAX XMLFilterImpl class.
*/

public abstract class TLRFilterBase extends XMLFilterImpl implements LexicalHandler {
	/**
	 * Maps local names (domain prefix removed) to values; String values are already substituted,
	 * and CompoundParameter values are rebuilt copies, never the caller's object.
	 */
	private HashMap properties;
	/**
	 * Local names accepted by setProperty, getProperty and propertyExists; checked with contains,
	 * so registering a name twice does no harm.
	 */
	private ArrayList recognizedProperties;
	/**
	 * Prefix that a full property name must start with to be handled here rather than passed to
	 * XMLFilterImpl.
	 */
	private String domain;
	private static Logger logger = Logger.getLogger("com.caltarix.cascade.filters");
	/**
	 * The non-greedy .*? makes "${a}x${b}" give two matches, a and b, instead of one spanning
	 * "a}x${b".
	 */
	private static String sysPropPattern = "(\\$\\{(.*?)\\})"; // group 1 -> the whole ${...} statement; group 2 -> the sysProp directly
	
	
	/**
	 * Parameter groups taken from the transformers property in startDocument.
	 */
	private List transformers;
	
	/**
	 * The context of the current filter, if needed.
	 */
	protected CascadeContext context;
	
	/**
	 * lineSeparator
	 */
	protected static final String lineSeparator;
	
	static
	{
		// Used to split the parts of log messages built in getInputSource.
		lineSeparator = System.getProperty("line.separator");
	}
	
	/**
	 * Name of the filter property that holds the transformer definitions.
	 */
	protected static final String TRANSFORMERS = "transformers";
	
	/**
	 * A generic error message for exceptions that occur while transforming attributes.
	 */
	protected static final String TRANSFORMATION_ERROR_MESSAGE = "Error occurred while transforming attribute text.";
	
	/**
	 * Flag variable that indicates if transformers were set up for this filter.
	 */
	protected boolean hasTransformers = false;
	
	/**
	 * Tracks whether or not the filter is buffering.
	 */
	protected boolean stateBuffering = false;
	
	/*
		Creates an instance of class TLRFilterBase that does not
		have a parent XMLReader
	*/
	public TLRFilterBase()
	{
		super();
		// Every constructor calls initialize, so the map exists and transformers is recognized
		// before a subclass constructor registers its own names.
		initialize();
	}
	
	public TLRFilterBase(CascadeContext cascadeContext)
	{
		// Set before initialize, which does not read it.
		context = cascadeContext;
		initialize();
	}
	
	/*
		Creates an instance of class TLRFilterBase with the specified parent
		XMLReader.
	*/
	public TLRFilterBase(XMLReader parent)
	{
		super(parent);
		initialize();
	}
	
	public TLRFilterBase(XMLReader parent, CascadeContext cascadeContext)
	{
		super(parent);
		context = cascadeContext;
		initialize();
	}
	
	/*
		Declares an initialization section for the class.  If a class variable
		is to be initialized on instatiation of the class, do it here--ensuring
		a flexiable interface design.
	*/
	private void initialize()
	{
		properties = new HashMap();
		recognizedProperties = new ArrayList();
		
		// getClass returns the runtime subclass, so each filter class gets its own domain.
		Class clazz = this.getClass();
		String clazzname = clazz.getName();
		domain = PropertyURI.createURI(clazzname);		
		
		/*
			Note that transformers may be defined.
		*/
		setRecognizedProperty(TRANSFORMERS);
	}

	/*
	 * Sets up the transformers, if any were defined, before passing the event on.
	 */
	public void startDocument() throws SAXException {
		ParameterGroup currentPG = null;
	    // Null when the property was never set, which skips setup and leaves hasTransformers
	    // false; a set value must be a CompoundParameter or this cast fails.
	    CompoundParameter compoundParameter = (CompoundParameter)getObjectValue(TLRFilterBase.TRANSFORMERS);
	    if (compoundParameter != null)
	    {
		    transformers = compoundParameter.getParameterGroups();
		    CompoundParameter compound = new CompoundParameter("transformer");
			
		    Map transformersMap = new HashMap();
		    // Each group is copied entry by entry into a new group under a compound named
		    // "transformer", with keys and values cast to String.
		    for (int i = 0; i < transformers.size(); i++)
			{
				currentPG = (ParameterGroup) transformers.get(i);
				ParameterGroup pg = new ParameterGroup();
				//Copy the ParameterGroup's entries into a new group
				transformersMap = currentPG.getParameterMap();
				Set set = transformersMap.entrySet();
				Iterator iterator = set.iterator();
				while(iterator.hasNext())
				{ 
					Map.Entry entry = (Map.Entry) iterator.next();
					pg.add((String)entry.getKey(),(String)entry.getValue());
				}
				compound.add(pg);
			}
		    // hasTransformers is set only after setup returns, so an exception here leaves it
		    // false.
		    TransformerIOUtils.setup(compound, "UTF-8");
		    hasTransformers = true;
		}
		// Forwarded after setup, so downstream handlers see the start only once transformers are
		// ready.
		super.startDocument();
	}

	/**
	 * DTD and entity events stop here and are not passed downstream.
	 */
	public void startDTD(String name, String publicId, String systemId)
	throws SAXException {
		
	}

	public void endDTD() throws SAXException {
		
	}

	public void startEntity(String name) throws SAXException {
		
	}

	public void endEntity(String name) throws SAXException {
		
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#startCDATA()
	 */
	public void startCDATA() throws SAXException {
		// Sent through the overridable characters method, so a subclass override sees the marker
		// like any other text.
		String CDATA_OPEN = "<![CDATA[";
		characters(CDATA_OPEN.toCharArray(), 0, CDATA_OPEN.length());
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.ext.LexicalHandler#endCDATA()
	 */
	public void endCDATA() throws SAXException {
		String CDATA_CLOSE = "]]>";
		characters(CDATA_CLOSE.toCharArray(), 0, CDATA_CLOSE.length());
		
	}

	/**
	 * Comments are dropped rather than forwarded.
	 */
	public void comment(char[] ch, int start, int length) throws SAXException {
		
	}
	
	/**
	 * Returns the {@link CascadeContext} for this filter.
	 */
	public CascadeContext getCascadeContext()
	{
		return this.context;
	}
	
	public void setCascadeContext(CascadeContext cascadeContext)
	{
		this.context = cascadeContext;
	}
	
	/*
		Base method that gets the URI that the filter uses as its domain (see PropertyURI).
	*/
	public String getDomain()
	{
		return domain;
	}
	
	/*
		Takes as a parameter a location to be opened as a stream for an XML reader. Depending on the
		string supplied, the function will try to open the stream from a:
		URL
		local file path
	*/
	public InputSource getInputSource(String location)
	{
		// The location is tried as a URL first; a plain path such as "data/in.xml" has no
		// protocol, so new URL throws and it is opened as a file relative to the working
		// directory. On any failure the error is logged and null is returned.
		File file;
		URL url;
		InputSource inputSource = null; 
		
		/*
			Will assume location is a string URL.  Throws exception if not.
		*/
		try
		{
			url = new URL(location);
			
			try
			{
				// Read as UTF-8 whatever the document declares.
				inputSource = new InputSource(new BufferedReader(new InputStreamReader(url.openStream(),"UTF-8")));
			}
			catch (IOException e)
			{
				logSevere(
					new StringBuffer().append("Unable to open InputSource for ").append(location).append(".").append(lineSeparator).append(e.getMessage()).toString()
				);
			}
		}
		catch (MalformedURLException e)
		{
			/*
				Must be a string file path, attempt to create a valid file
			*/
			file = new File(location).getAbsoluteFile();
			
			try
			{
				inputSource = new InputSource(new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")));
			}
			catch (UnsupportedEncodingException e1)
			{
				logSevere(
					new StringBuffer().append("Unsupported encoding exception occured while opening ").append(location).append(".").append(lineSeparator).append(e1.getMessage()).toString()
				);
			}
			catch (FileNotFoundException e2) 
			{
				logSevere(
					new StringBuffer().append("Unable to locate ").append(location).append(".").append(lineSeparator).append(e2.getMessage()).toString()
				);
			}
		}
		
		return inputSource;
	}

	private String getPropertyURI(String property) throws SAXNotRecognizedException {
		if (isRecognizedProperty(property)) {
			// For example, local name "transformers" becomes domain followed by "transformers".
			return new StringBuffer().append(domain).append(property).toString();
		} else {
			throw new SAXNotRecognizedException(new StringBuffer().append("Property: ").append(property).toString());
		}
	}
	
	protected void setRecognizedProperty(String property)
	{
		recognizedProperties.add(property);
	}
	
	public boolean isRecognizedProperty(String property)
	{
		return recognizedProperties.contains(property);
	}
	
	public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException
	{
		// Names outside this domain go to XMLFilterImpl, which forwards them to the parent reader.
		if (name.startsWith(domain))
		{
			String temp;
			
			temp = name.substring(domain.length());
			
			if (recognizedProperties.contains(temp))
			{
				try
				{
					// Any exception here, including one from substitution, is rethrown as
					// SAXNotRecognizedException with only its message.
					if( (Class.forName("java.lang.String")).isInstance(value) == true){
					properties.put(temp, replaceSystemVariables((String)value));
					}else if( (Class.forName("com.caltarix.cascade.util.CompoundParameter")).isInstance(value) == true){
						
						// Each group is rebuilt with every value substituted, so later changes to
						// the caller's object do not reach this filter; values must be Strings.
						CompoundParameter cp = (CompoundParameter)value;
						CompoundParameter cpNew = new CompoundParameter();
						List pgs = cp.getParameterGroups();
						for(int i=0; i < pgs.size(); i++){
							ParameterGroup pg = (ParameterGroup) pgs.get(i);
							ParameterGroup pgNew = new ParameterGroup();
							Map pgMap = pg.getParameterMap();
							ArrayList arrList = new ArrayList(pgMap.keySet());
							
							for(int j=0; j < arrList.size(); j++){
								String mapKey = (String) arrList.get(j);
								String mapValue = replaceSystemVariables((String)pgMap.get(mapKey));
								pgNew.add(mapKey, mapValue);
							}
							cpNew.add(pgNew);
						}
						properties.put(temp, cpNew);
					}else{
						// Other value types are stored as given, without substitution.
						properties.put(temp, value);
					}
				}
				catch (Exception e)
				{
					throw new SAXNotRecognizedException(e.getMessage());
				}
			}
			else
			{
				throw new SAXNotRecognizedException(new StringBuffer().append("Property: ").append(name).toString());
			}
		}
		else
		{
			super.setProperty(name, value);
		}
	}
	
	public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException
	{
		if (name.startsWith(domain))
		{
			String temp;
			
			temp = name.substring(domain.length());
			
			if (recognizedProperties.contains(temp))
			{
				// A recognized name with no value gives SAXNotSupportedException, while an unknown
				// name gives SAXNotRecognizedException.
				if (properties.get(temp) != null)
				{
					return properties.get(temp);
				}
				else
				{
					throw new SAXNotSupportedException(new StringBuffer().append("Property: ").append(name).toString());
				}
			}
			else
			{
				throw new SAXNotRecognizedException(new StringBuffer().append("Property: ").append(name).toString());
			}
		}
		else
		{
			return super.getProperty(name);
		}
	}
	
	/**
	 * Takes the bare local name, without domain, unlike getProperty.
	 */
	public boolean propertyExists(final String localName) throws SAXNotRecognizedException
	{
		if (recognizedProperties.contains(localName))
		{
			return properties.containsKey(localName);
		}
		else
		{
			throw new SAXNotRecognizedException(new StringBuffer().append("Property: ").append(localName).toString());
		}
	}
	
	private final class ClassAndMethodNames
	{
		private final String className; 
		private final String methodName;
		
		ClassAndMethodNames(final String className, final String methodName)
		{
			this.className = className;
			this.methodName = methodName;
		}
		
		String getClassName()
		{
			return this.className;
		}
		
		String getMethodName()
		{
			return this.methodName;
		}
	}
	
	/**
	 * The first loop skips frames until the first one in TLRFilterBase, which is this method; the
	 * second then returns the first frame outside TLRFilterBase. Because the class name is
	 * compared exactly, a subclass method that calls logSevere is reported as the source. Returns
	 * null if no such frame exists.
	 */
	private ClassAndMethodNames inferCaller()
	{
		ClassAndMethodNames classAndMethod = null;
		StackTraceElement[] stack = new Throwable().getStackTrace();
		StackTraceElement frame;
		String cname;
		int index;
		
		for (index = 0; index < stack.length; index++)
		{
			frame = stack[index];
			cname = frame.getClassName();
			if (cname.equals("com.caltarix.cascade.filters.TLRFilterBase"))
			{
				break;
			}
		}
		
		for (; index < stack.length; index++)
		{
			frame = stack[index];
			
			cname = frame.getClassName();
			
			if (!cname.equals("com.caltarix.cascade.filters.TLRFilterBase"))
			{
				classAndMethod = new ClassAndMethodNames(cname, frame.getMethodName());
				break;
			}
		}
		
		return classAndMethod;
	}
	/** Logs the message to the filters logger, tagged with the calling class and method. */
	private void log(Level level, String message, Throwable thrown)
	{
		// When no caller is found, the source class and method stay as the record's defaults.
		CascadeLogRecord cascadeLogRecord = new CascadeLogRecord(level, message);
		cascadeLogRecord.setLoggerName(logger.getName());
		
		ClassAndMethodNames classAndMethod = inferCaller();
		
		if (classAndMethod != null)
		{
			cascadeLogRecord.setSourceClassName(classAndMethod.getClassName());
			cascadeLogRecord.setSourceMethodName(classAndMethod.getMethodName());
		}
		
		if (thrown != null) cascadeLogRecord.setThrown(thrown);
		logger.log(cascadeLogRecord);
	}
	
	private void log(Level level, String message)
	{
		log(level, message, null);
	}
	
	public void logInfo(String message)
	{
		log(
			Level.INFO,
			message
		);
	}
	
	public void logInfo(String message, Throwable thrown)
	{
		log(
			Level.INFO,
			message,
			thrown
		);
	}
	
	public void logWarning(String message)
	{
		log(
			Level.WARNING,
			message
		);
	}
	
	public void logWarning(String message, Throwable thrown)
	{
		log(
			Level.WARNING,
			message,
			thrown
		);
	}
	
	public void logSevere(String message)
	{
		log(
			Level.SEVERE,
			message
		);
	}
	
	public void logSevere(String message, Throwable thrown)
	{
		log(
			Level.SEVERE,
			message,
			thrown
		);
	}
	
	protected boolean getBooleanValue(String localName)
	{
		// Boolean.valueOf gives true only for "true" in any case; a missing property gives false.
		return Boolean.valueOf((String)properties.get(localName)).booleanValue();
	}
	
	protected boolean getBooleanValue(String localName, boolean defaultValue)
	{
		// The default applies only when the property is unset; a set value other than "true" still
		// gives false.
		String name = (String)properties.get(localName);
		if (name == null)
		{
			return defaultValue;
		}
		else
		{
			return Boolean.valueOf((String)properties.get(localName)).booleanValue();
		}
	}
	
	protected short getShortValue(String localName)
		throws NumberFormatException
	{
		// Throws NumberFormatException when the property is unset or not a valid short.
		return Short.parseShort((String)properties.get(localName));
	}
	
	protected int getIntValue(String localName)
		throws NumberFormatException
	{
		// Throws NumberFormatException when the property is unset or not a valid int.
		return Integer.parseInt((String)properties.get(localName));
	}
	
	protected long getLongValue(String localName)
		throws NumberFormatException
	{
		return Long.parseLong((String)properties.get(localName));
	}
	
	protected float getFloatValue(String localName)
		throws NumberFormatException
	{
		return Float.parseFloat((String)properties.get(localName));
	}
	
	protected double getDoubleValue(String localName)
		throws NumberFormatException
	{
		return Double.parseDouble((String)properties.get(localName));
	}
	
	protected String getStringValue(String localName)
	{
		return (String)properties.get(localName);
	}
	
	
	protected List getListValue(String localName)
	{
		// The property must be set. StringTokenizer skips empty tokens, so "a;;b;" gives [a, b]
		// and ";" gives an empty list.
		String parameters = ((String)properties.get(localName));
		StringTokenizer st = new StringTokenizer(parameters, ";");
		ArrayList list = new ArrayList();
		
		while (st.hasMoreTokens())
		{
			list.add(st.nextElement());
		}
		
		return list;
	}
	
	protected Object getObjectValue(String localName)
	{
		return properties.get(localName);
	}
	
	protected CompoundParameter CompoundParameterValue(String localName)
	{
		return (CompoundParameter)properties.get(localName);
	}
	
    protected String replaceSystemVariables(String value) throws Exception {
        String result = value;

        // DOTALL lets a referenced name span line breaks; the pattern is compiled on every call.
        Pattern p = Pattern.compile(sysPropPattern, Pattern.DOTALL);
        Matcher m = p.matcher(value);
        
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String sysPropDecl = m.group(1);
            String sysPropName = m.group(2);
            String sysPropValue = System.getProperty(sysPropName);
            // A reference to an unset or empty system property is left unchanged, because later
            // appendReplacement and appendTail calls copy the skipped text. For example, with
            // user.home set to "/h", "${user.home}/x" becomes "/h/x", while "${nope}/x" stays as
            // it is. quoteReplacement keeps $ and \ in the value literal.
            if (sysPropValue!=null && sysPropValue.length()>0)
            	m.appendReplacement(sb, Matcher.quoteReplacement(sysPropValue));
        }
        m.appendTail(sb);
        result = sb.toString();
        return result;
    }

}
