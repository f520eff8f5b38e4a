/*
 * Buffers the character data between element boundaries, runs it through every configured pattern
 * engine, and re-emits it downstream with each found citation wrapped in a cite element.
 * startDocument must run first. It loads the engine classes by name, gives each one its own rules
 * file, and reads the optional bypass, document, in-scope and cite settings. Text is flushed each
 * time an element starts or ends, so a candidate never spans a tag. Bypassed subtrees pass
 * straight through, and closing a document element clears the engines' caches.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.linking.patternengines.CascadePatternEngineInterface;
import com.caltarix.cascade.linking.patternengines.ConflictingPublicationsException;
import com.caltarix.cascade.linking.patternengines.IncompleteConfigException;
import com.caltarix.cascade.linking.patternengines.NoCandidatesFoundException;
import com.caltarix.cascade.linking.util.DocumentCite;
import com.caltarix.cascade.linking.util.LinkCandidatesBuffer;
import com.caltarix.cascade.util.CascadeArrayList;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Linking Filter takes input source and finds any potential links (citations) from the text.
 * Using a combination of rule sets and other configurations, text will be evaluated to 
 * determine if a link can be made.
 */
public class LinkingFilter extends ContextAwareBaseFilter
{
	/**
	 * Configuration keys, all registered in init. The startDocument messages describe the
	 * list-valued ones as semicolon-delimited.
	 */
	public static final String LINKING_ENGINES_TO_RUN = "linkingEnginesToRun";
	public static final String BYPASS_ELEMENTS = "bypassElements";
	public static final String IN_SCOPE_ELEMENTS = "inScopeElements";
	public static final String CITE_ELEMENT_NAME = "citeElementName";
	public static final String DOCUMENT_ELEMENTS = "documentElements";
	public static final String RULES_FILES = "rulesFiles";
	
	/**
	 * Key under which each engine receives its own rules file in the Properties passed to
	 * initialize.
	 */
	private static final String RULES_FILE = "rulesFile";
	
	private List linkingEnginesToRun = null;
	private List rulesFiles = null;
	
	/**
	 * Engines in configured order; the engine at index i was initialized with the i-th rules file.
	 */
	protected ArrayList instantiatedLinkingEngines = null;
	
	protected CascadeArrayList documentElements = null;
	protected CascadeArrayList byPassElements = null;
	protected CascadeArrayList inScopeElements = null;
	/**
	 * True from the start of the bypass element until it closes. While it is set, characters skips
	 * the buffer and no linking runs.
	 */
	protected boolean isByPassElement = false;
	/**
	 * Context of the element that turned bypass on. Bypass ends when this element closes.
	 */
	private String byPassContext = null;
	private boolean isInscopeElement = false;
	
	/**
	 * Text gathered since the last element start or end. It is emptied after each flush, so the
	 * offsets in DocumentCite results are relative to it.
	 */
	protected StringBuffer linkCandidateText = new StringBuffer();
	/**
	 * Engine of the current iteration of the loops in startElement and endElement; it is
	 * meaningful only during those loops.
	 */
	protected CascadePatternEngineInterface patternEngine = null;
	
	/**
	 * Optional cite element name; when it is null, each cite supplies its own start event.
	 */
	private String citeElementName = null;
	/**
	 * Set when a document element closes; the next flush in startElement runs one cache clear and
	 * drops the flag.
	 */
	private boolean lastElementWasDocElement = false;
	
	/**
	 * Creates a new instance of LinkingFilter 
	 */
	public LinkingFilter()
	{
		super();
		init();
	}
	
	/**
	 * Creates a new instance of LinkingFilter 
	 * @param parent the parent XML reader
	 */
	public LinkingFilter(XMLReader parent)
	{
		super(parent);
		init();
	}
	/**
	 * Initializes the filter.
	 */
	protected void init()
	{	
		setRecognizedProperty(LINKING_ENGINES_TO_RUN);
		setRecognizedProperty(BYPASS_ELEMENTS);
		setRecognizedProperty(RULES_FILES);
		setRecognizedProperty(CITE_ELEMENT_NAME);
		setRecognizedProperty(DOCUMENT_ELEMENTS);
		setRecognizedProperty(IN_SCOPE_ELEMENTS);
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() throws SAXException
	{
		// One Properties object is reused for every engine, and its rulesFile value is overwritten
		// on each pass before initialize is called.
		Properties props = new Properties();
		Class clazz = null;
		CascadePatternEngineInterface myclass = null;
		String patEngineClassName = "";
		
		// Both lists are required and pair up by position: engine i is initialized with rules file
		// i.
		if(!propertyExists(RULES_FILES))
		{
			throw new SAXException("The rulesFile property must be set.  There should be a semi-colon delimited list of rules files, one for each pattern engine being run");
		}
		
		if(!propertyExists(LINKING_ENGINES_TO_RUN))
		{
			throw new SAXException("The linkingEnginesToRun property must be set.  There should be a semi-colon delimited list of linking engines to run");
		}
		
		linkingEnginesToRun = getListValue(LINKING_ENGINES_TO_RUN);
		rulesFiles = getListValue(RULES_FILES);
		
		// Equal sizes are checked before emptiness, so two empty lists fail with the no-engines
		// message below.
		if(linkingEnginesToRun.size() != rulesFiles.size())
		{
			throw new SAXException("The number of linking engines and rules files specified must be equal");
		}
		
		if(linkingEnginesToRun != null && linkingEnginesToRun.size() < 1)
		{
			throw new SAXException("No Linking engines were defined in the Cascade configuration file");
		}
		
		this.instantiatedLinkingEngines = new ArrayList();
		
		for(int i = 0; i < linkingEnginesToRun.size(); i++)
		{
			// Any configuration failure for an engine aborts the document with a SAXException that
			// wraps the cause.
			try
			{	
				patEngineClassName = (String) linkingEnginesToRun.get(i);
				
				clazz = Class.forName(patEngineClassName);
				myclass = (CascadePatternEngineInterface)clazz.newInstance();
				
				props.setProperty(RULES_FILE, (String)rulesFiles.get(i));
				myclass.initialize(props);
				
				this.instantiatedLinkingEngines.add(myclass);
			}
			catch(java.lang.IllegalAccessException e)
			{
				throw new SAXException(e.getMessage(),e);
			}
			catch(java.lang.ClassNotFoundException e)
			{
				throw new SAXException(e.getMessage(),e);
			}
			catch(java.lang.InstantiationException e)
			{
				throw new SAXException(e.getMessage(),e);
			}
			catch(java.lang.NoSuchFieldException e)
			{
				throw new SAXException(e.getMessage(),e);
			}
			catch(java.lang.IllegalArgumentException e)
			{
				throw new SAXException(e.getMessage(),e);
			}
			catch(FileNotFoundException e)
			{
				throw new SAXException(e.getMessage(),e);
			}
			catch(IncompleteConfigException e)
			{
				throw new SAXException(e.getMessage(),e);
			}	
		}
		
		// The remaining settings are optional. A missing one leaves its field null, and each later
		// use checks for null.
		if(propertyExists(BYPASS_ELEMENTS))
		{
			this.byPassElements = new CascadeArrayList();
			this.byPassElements.addAll(getListValue(BYPASS_ELEMENTS));
		}
		
		if(propertyExists(CITE_ELEMENT_NAME))
		{
			this.citeElementName = getStringValue(CITE_ELEMENT_NAME);
		}
		
		if(propertyExists(DOCUMENT_ELEMENTS))
		{
			this.documentElements = new CascadeArrayList();
			this.documentElements.addAll(getListValue(DOCUMENT_ELEMENTS));
		}
		
		if(propertyExists(IN_SCOPE_ELEMENTS))
		{
			this.inScopeElements = new CascadeArrayList();
			this.inScopeElements.addAll(getListValue(IN_SCOPE_ELEMENTS));
		}
		
		// Forwarded only after all engines have loaded, so a configuration failure stops the
		// document before anything reaches the downstream handler.
		super.startDocument();
	}
		
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{	
		LinkCandidatesBuffer linkBuffer = null;
		DocumentCite docCite = null;
		int length = 0;
		int offset = 0;
		char[] linkText = null;
		
		// The context is pushed before the flush, so fullContext already includes the new element.
		super.addElementContext(qName);
		
		String fullContext = this.getFullContext();
		
		// Text seen before this start tag is linked and written now, ahead of the tag, so it keeps
		// its place in the parent element.
		if (this.linkCandidateText.length() > 0)
		{
//			if we have buffered up some text, need to check if it's link candidate
			//text, and clear out any buffer that we might already have
			
			if (this.inScopeElements != null && this.inScopeElements.hasEntrySubstring(fullContext))
			{
				System.out.println("Element: " + fullContext + " is an in scope element");
				
			}
			linkBuffer = new LinkCandidatesBuffer();
			for (int j = 0; j < this.instantiatedLinkingEngines.size(); j++)
			{
				this.patternEngine = (CascadePatternEngineInterface)this.instantiatedLinkingEngines.get(j);
				// A publication conflict stops the parse. An engine that finds nothing is only
				// logged, and the next engine still runs.
				try
				{
					//add to the link candidates that we found
					linkBuffer.addAll(patternEngine.findCandidates(this.linkCandidateText));
				}
				catch (ConflictingPublicationsException e)
				{
					super.logSevere("Conflicting Publications exception: " + e.getMessage());
					throw new SAXException("Conflicting Publications exception: ", e);
				}
				catch (NoCandidatesFoundException e)
				{
					super.logInfo(e.getMessage());
				}
//				need to clear out our cache (if we've cached any variables) once we hit a case engine table
				if (this.lastElementWasDocElement)
				{
					// The flag is dropped inside the engine loop, so this clear runs once per flag
					// setting.
					patternEngine.clearCache();
					this.lastElementWasDocElement = false;
				}
			}
			// Candidates from all engines are merged first, then cleaned of conflicts before
			// anything is written.
			linkBuffer.cleanupConflictingEntries();
//			we need to write out to content handler cite elements around the candidates
			docCite = null;
			linkText = this.linkCandidateText.toString().toCharArray();
			offset = 0;
			length = 0;
			if (linkBuffer.size() > 0)
			{
				for (int i = 0; i < linkBuffer.size(); i++)
				{
					docCite = (DocumentCite)linkBuffer.get(i);
					// Writes the plain text between the end of the previous cite and the start of
					// this one. For "see 12 AB 3 here" with one cite at offset 4, length 7, this
					// writes "see " (0-4), then the cite start, chars 4-11, the cite end, and
					// offset becomes 11. The entries must come in ascending, non-overlapping order
					// for this length to be valid.
					length = (docCite.getOffset() - offset);
					super.characters(linkText, offset, length);
					
					if (citeElementName != null)
					{
						// A configured cite element name replaces the one the cite would otherwise
						// use.
						docCite.getStartElementEvent(citeElementName).fireSAXEvent(this.getContentHandler());
					}
					else
					{
						docCite.getStartElementEvent().fireSAXEvent(this.getContentHandler());
					}
					
					super.characters(linkText, docCite.getOffset(), docCite.getLength());
					
					docCite.getEndElementEvent().fireSAXEvent(this.getContentHandler());
					
					offset = docCite.getOffset() + docCite.getLength();
				}
			}
			// Writes the tail after the last cite. With no cites, offset stays 0 and the whole
			// text goes out; in the example above, " here" (11-16) is written.
			super.characters(linkText, offset, linkText.length-offset);
//			reset our link candidates text
			this.linkCandidateText.setLength(0);
		}
//		need to check the element to see if it's one that we're supposed to bypass
		if (this.byPassElements != null)
		{
			// Only the outermost matching element turns bypass on; nested matches are ignored
			// while it is on. byPassContext records where bypass ends.
			if (!this.isByPassElement && this.byPassElements.hasEntrySubstring(fullContext))
			{
				this.isByPassElement = true;
				this.byPassContext = fullContext;
			}
		}
		super.startElement(uri, localName, qName, atts);
	}
	
	/* (non-Javadoc)
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// Outside bypass, text is held until the next element boundary, so a candidate split
		// across several characters calls is matched as one string.
		if(!this.isByPassElement)
		{
			this.linkCandidateText.append(ch, start, length);
		}
		else
		{
			super.characters(ch, start, length);
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.caltarix.cascade.filters.ContextAwareBaseFilter#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		LinkCandidatesBuffer linkBuffer = null;
		DocumentCite docCite = null;
		int length = 0;
		int offset = 0;
		char[] linkText = null;
		// Read before removeElementContext, so the path still ends with the closing element; the
		// document and bypass matches below use it.
		String fullContext = this.getFullContext();
		
		// While bypass is on the buffer stays empty, because characters forwards text directly.
		if(!this.isByPassElement && this.linkCandidateText.length() > 0)
		{
			linkBuffer = new LinkCandidatesBuffer();
			for (int j = 0; j < this.instantiatedLinkingEngines.size(); j++)
			{
				this.patternEngine = (CascadePatternEngineInterface)this.instantiatedLinkingEngines.get(j);
				try
				{
					//add to the link candidates that we found
					linkBuffer.addAll(patternEngine.findCandidates(this.linkCandidateText));
				}
				catch (ConflictingPublicationsException e)
				{
					super.logSevere("Conflicting Publications exception: " + e.getMessage());
					throw new SAXException("Conflicting Publications exception: ", e);
				}
				catch (NoCandidatesFoundException e)
				{
					super.logInfo(e.getMessage());
				}
//				check to see if we've just hit a case table, if so clear out variable caches
				if (this.documentElements != null && this.documentElements.hasEntrySubstring(fullContext))
				{
					// This clear happens after that engine has searched this element's text. The
					// flag makes the next startElement flush run one more clear.
					patternEngine.clearCache();
					this.lastElementWasDocElement = true;
				}
			}
			linkBuffer.cleanupConflictingEntries();
			
			docCite = null;
			linkText = this.linkCandidateText.toString().toCharArray();
			offset = 0;
			length = 0;
			if (linkBuffer.size() > 0)
			{
				for (int i = 0; i < linkBuffer.size(); i++)
				{
					docCite = (DocumentCite)linkBuffer.get(i);
					length = (docCite.getOffset() - offset);
					super.characters(linkText, offset, length);
					
					if (citeElementName != null)
					{
						docCite.getStartElementEvent(citeElementName).fireSAXEvent(this.getContentHandler());
					}
					else
					{
						docCite.getStartElementEvent().fireSAXEvent(this.getContentHandler());
					}
					
					super.characters(linkText, docCite.getOffset(), docCite.getLength());
					
					docCite.getEndElementEvent().fireSAXEvent(this.getContentHandler());
					
					offset = docCite.getOffset() + docCite.getLength();
				}
				// In both branches the end tag is forwarded after the text, so the linked text
				// stays inside this element.
				super.characters(linkText, offset, linkText.length-offset);
				super.endElement(uri, localName, qName);
			}
			else
			{
				// No cites were found, so the whole buffered text is written unchanged.
				super.characters(linkText, 0, linkText.length);
				super.endElement(uri, localName, qName);
				
			}
		}
		else
		{
			// Bypass is turned off when the element that turned it on closes.
			if (this.byPassElements != null && fullContext.equals(this.byPassContext))
			{
				this.isByPassElement = false;
				this.byPassContext = null;
			}
			
			// This branch handles closings with no pending text or during bypass, so document
			// elements still reset every engine's cache here.
			if (this.documentElements != null && this.documentElements.hasEntrySubstring(fullContext))
			{
				for (int j = 0; j < this.instantiatedLinkingEngines.size(); j++)
				{
					((CascadePatternEngineInterface)this.instantiatedLinkingEngines.get(j)).clearCache();
				}
				this.lastElementWasDocElement = true;
			}
			
			super.endElement(uri, localName, qName);
		}
		// The buffer is emptied in both branches, and the context is popped last, after every use
		// of fullContext.
		this.linkCandidateText.setLength(0);
		super.removeElementContext();
	}
}
