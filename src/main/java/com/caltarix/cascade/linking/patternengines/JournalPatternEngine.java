/*
 * Finds journal citations in a text fragment using rules from an XML file. initialize parses the
 * file named by the rulesFile property through the nested JournalsRulesParser, which writes
 * publications and cite styles straight into this engine's fields. findCandidates applies each
 * kept cite style's pattern and turns every match into a DocumentCite, filling fields from capture
 * groups chosen by group name. initialize must run first, since citeStyles stays null until then.
 */
package com.caltarix.cascade.linking.patternengines;

import com.caltarix.cascade.linking.util.CiteStyleObject;
import com.caltarix.cascade.linking.util.DocumentCite;
import com.caltarix.cascade.linking.util.LinkCandidatesBuffer;
import com.caltarix.cascade.linking.util.PublicationContainer;
import com.caltarix.cascade.linking.util.PublicationObject;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public class JournalPatternEngine implements CascadePatternEngineInterface {
	public static final String RULES_FILE="rulesFile";
	/**
	 * Filled by the parser during initialize and read by findCandidates to resolve abbreviations;
	 * replaced by a new container on each initialize.
	 */
	private com.caltarix.cascade.linking.util.PublicationContainer publications=null;
	private ArrayList citeStyles = null;
	private long recordNumber = 0;

	public LinkCandidatesBuffer findCandidates(StringBuffer xmlFragment)
			throws NoCandidatesFoundException {
		LinkCandidatesBuffer linkCandidatesBuffer = new LinkCandidatesBuffer();
		// Incremented before any matching, so a call that finds nothing still uses a number; the
		// first call stamps its cites with 1.
		recordNumber++;
		CiteStyleObject currentCiteStyle = null;
		DocumentCite docCite = null;
		ArrayList pubsForCurrentCite = null;
		PublicationObject pub = null;
		// Styles run one after another over the whole fragment, so text matched by two styles
		// yields two candidates, added in style order.
		for (int i=0; i< citeStyles.size(); i++) {
			currentCiteStyle = (CiteStyleObject)this.citeStyles.get(i);
			Pattern p = currentCiteStyle.getCiteStylePattern();
			Matcher m = p.matcher(xmlFragment);
			while (m.find()) {
				docCite = new DocumentCite();
				docCite.setCitestyle(currentCiteStyle.getCiteStyleName());
				docCite.setCreator(this.getClass().getName());
				int debug_xxx = m.start();
				// Offset counts characters from the fragment's start, so a match beginning at the
				// sixth character gives 5; the length is that of the whole match.
				docCite.setOffset(debug_xxx);
				docCite.setDoccite(m.group());
				docCite.setLength(m.group().length());
				docCite.setTimestamp(new Date().toString());
				docCite.setRecordnumber(this.recordNumber);
				String groupName = null;
				// Regex groups are numbered from 1 while the style's name list starts at 0, so
				// name j describes group j+1; with names pub, vol, page, group 2 fills the volume.
				for(int j=0;j<m.groupCount();j++) {
					
					groupName=currentCiteStyle.getGroupName(j);
					if (groupName.equals("pub")) {
						// The abbreviation captured by the pub group selects publications; when
						// several share it, only the first in the returned list supplies the code
						// and link name.
						pubsForCurrentCite = publications.getPublicationsByAbbreviation(m.group(j+1));
						// add logic to deal w/ multiple matches here
						if (pubsForCurrentCite.size()>1){
							// there is more than one publication possibly indicated.
						}
						pub = (PublicationObject) pubsForCurrentCite.get(0);
						docCite.setPubcode(pub.getPubcode());
						docCite.setPubname(pub.getLinkname());
						docCite.setDoccite(m.group());
						}
					else if (groupName.equals("vol")) {
						// Captured text is stored as found, unconverted; a group that took no part
						// in the match gives null.
						docCite.setVolume(m.group(j+1));

					}
					else if (groupName.equals("issue")) {
						docCite.setIssue(m.group(j+1));
					
					}
					else if (groupName.equals("page")) {
						docCite.setPage(m.group(j+1));
					}

				}
				// end of indexed (regex driven) for loop

				linkCandidatesBuffer.addLinkCandidate(docCite);
			} // closes the while m.find() loop
		} // closes the for loop that itterates through the citestyle patterns

		
		return linkCandidatesBuffer;
	}

	public void clearCache() {
	}

	public void initialize(Properties p) throws NoSuchFieldException,
			NumberFormatException, IllegalArgumentException,
			FileNotFoundException, IncompleteConfigException {
		// The value is opened as a file path; when the property is absent it is null and the
		// FileInputStream constructor throws NullPointerException.
		String rulesFileURI = p.getProperty(RULES_FILE);
		// Fresh containers are assigned before parsing, so old rules are dropped even when parsing
		// fails part way, keeping only what was read before the error.
		this.publications=new  PublicationContainer();
		this.citeStyles=new ArrayList();
		BufferedReader rulesReader = null;
		try
		{
			rulesReader = new BufferedReader(new InputStreamReader(new FileInputStream(rulesFileURI),"UTF-8"));
			// Because the InputSource gets a character stream, the parser uses the UTF-8 decoding
			// above and ignores any encoding in the XML declaration.
			InputSource inputSource = new InputSource(rulesReader);
		    
		    SAXParserFactory factory = SAXParserFactory.newInstance();
		    factory.setNamespaceAware(true);
		    // do not resolve external entities from the rules file
		    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  
			XMLReader reader = factory.newSAXParser().getXMLReader();
		    
			JournalsRulesParser linkingRulesParser = new JournalsRulesParser(this,reader);
			linkingRulesParser.parse(inputSource);

		}
		catch (FileNotFoundException e) {
			// A missing file is rethrown as it is, the other errors as IncompleteConfigException. The
			// IllegalArgumentException from missing attributes is not caught here and escapes initialize.
			throw e;
		}

		catch (IOException ioe) {
			// Only IOExceptions other than FileNotFoundException arrive here, because that
			// subclass's catch comes first.
			throw new IncompleteConfigException(ioe.getMessage(), ioe);
		}

		catch (FactoryConfigurationError fce) {
			throw new IncompleteConfigException(fce.getMessage(), fce);
		}

		catch (SAXException saxe) {
			throw new IncompleteConfigException(saxe.getMessage(), saxe);
		}

		catch (ParserConfigurationException pce) {
			throw new IncompleteConfigException(pce.getMessage(), pce);
		}
		finally {
			// Null when opening the file failed; a close failure is only printed so it cannot hide
			// the exception already in flight.
			if (rulesReader != null) {
				try {
					rulesReader.close();
				}
				catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}

	/**
	 * SAX filter holding parse state for one rules file: one PublicationObject per publication
	 * element, one CiteStyleObject per cite.style, with text of listed child elements gathered in
	 * a shared buffer that each end tag takes and clears.
	 */
	public static class JournalsRulesParser extends XMLFilterImpl {
		
    	protected static final String PUBLICATIONS_ELEMENT = "publication";
    	protected static final String LINK_NAME_ELEMENT = "link.name";
    	protected static final String ABBREVIATION_ELEMENT = "abbreviation";
    	protected static final String PUBLICATION_CODE_ATTR = "publication.code";
    	protected static final String CITATION_STYLE_ATTR = "citation.style";
    	protected static final String DOCUMENT_TYPE_ATTR = "document.type";
    
    	protected static final String CITE_STYLE_ELEMENT = "cite.style";
    	protected static final String STYLE_NAME_ELEMENT = "style.name";
    	protected static final String STYLE_PREFIX_PATTERN_ELEMENT = "style.prefix.pattern";
    	protected static final String STYLE_SUFFIX_PATTERN_ELEMENT = "style.suffix.pattern";
	
    	/**
    	 * Local name of the latest start tag; endElement leaves it unchanged, so non-blank text
    	 * after a listed child closes is still collected.
    	 */
    	protected String currentElement;
    	protected boolean inPublication;
    	protected PublicationObject publication;
    	protected int publicationCounter;
    	protected boolean inCiteStyle;
    	protected int citeStyleCounter;
    	private CiteStyleObject citeStyleObject;
    	private StringBuffer characterBuffer;
    	private final Pattern ELEMENT_LIST_PATTERN;
    	private final JournalPatternEngine engine;
    	
 
    	/**
    	 * Constructor 
    	 * @param engine The engine receiving the parsed publications and cite styles
    	 * @param parent
    	 * @throws SAXException
    	 */
    	public JournalsRulesParser(JournalPatternEngine engine,XMLReader parent) throws SAXException {
    		 super(parent);
    		 this.engine=engine;
    		 // Initialize
    		currentElement = "";
    		inPublication = false;
    		publication = null;
    		publicationCounter = 0;
    		inCiteStyle = false;
    		citeStyleCounter = 0;
    		citeStyleObject = null;
    		characterBuffer = new StringBuffer();
    		// matches() needs the whole local name to fit one of the five alternatives, so text of
    		// other elements is never collected.
    		ELEMENT_LIST_PATTERN = Pattern.compile(LINK_NAME_ELEMENT + '|' + ABBREVIATION_ELEMENT + '|' + STYLE_NAME_ELEMENT + '|' + STYLE_PREFIX_PATTERN_ELEMENT + '|' + STYLE_SUFFIX_PATTERN_ELEMENT);
    	}
    	/**
    	 * Start Element
    	 */
    	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) throws IllegalArgumentException {
    
    		currentElement = localName;
    		// Attributes are checked as code, citation style, then document type, and the first
    		// missing one stops parsing; the third publication lacking publication.code reports
    		// entry number 3.
    		if (qualifiedName.equals(PUBLICATIONS_ELEMENT)) {
				String attValue = "";
    			
    			publication = new PublicationObject();
    			inPublication = true;
    			publicationCounter++;
    			attValue = atts.getValue(PUBLICATION_CODE_ATTR);
    			if (attValue == null) throw new IllegalArgumentException("Missing value for "+PUBLICATION_CODE_ATTR+" for publication entry number "+publicationCounter);
    			publication.setPubcode(attValue);
    			attValue = atts.getValue(CITATION_STYLE_ATTR);
    			if (attValue == null) throw new IllegalArgumentException("Missing value for "+CITATION_STYLE_ATTR+" for publication entry number "+publicationCounter);
    			publication.setCiteStyle(attValue);
    			attValue = atts.getValue(DOCUMENT_TYPE_ATTR);
    			if (attValue == null) throw new IllegalArgumentException("Missing value for "+DOCUMENT_TYPE_ATTR+" for publication entry number "+publicationCounter);
    			publication.setDocumentType(attValue);
    		}
    			if (qualifiedName.equals(CITE_STYLE_ELEMENT)) {
    			
    			citeStyleObject = new CiteStyleObject();
    			inCiteStyle = true;
    		}	
    	}	
    	
    	/**
    	 * characters
    	 * @throws SAXException
    	 */
    	public void characters(char[] ch, int start, int length) throws SAXException {
    	
    		// Note: if spaces are extraneous, change code below to append all non ELEMENT_LIST_PATTERN elements.
    		if (ELEMENT_LIST_PATTERN.matcher(currentElement).matches()) {
    			String chars = String.valueOf(ch, start, length);
    			// Whitespace-only chunks are dropped, and SAX may split one text run over several
    			// calls, so A B delivered as A, space, B is collected as AB.
    			if (chars.trim().length() != 0) characterBuffer.append(chars);
    		}
    	}	
    	
    	/**
    	 * End Element
    	 * @throws SAXException
    	 */
    	
    	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
    		
    		if (qualifiedName.equals(PUBLICATIONS_ELEMENT)) {
    			engine.publications.addPublication(publication);
    			inPublication = false;
    		}
    		if (inPublication) {
    			
    			if (localName.equals(LINK_NAME_ELEMENT)) {
    				publication.setLinkname(getCharBufferText(true));
    			}
    			if (localName.equals(ABBREVIATION_ELEMENT)) {  				
    				publication.addAbbreviation(getCharBufferText(true));
    			}
    		}
    		if (qualifiedName.equals(CITE_STYLE_ELEMENT)) {
    			// The style receives the container as filled so far and is kept only when
    			// getCiteStylePublications is then non-empty; otherwise it is dropped without
    			// error.
    			citeStyleObject.addPublications(engine.publications);   					
    			citeStyleObject.getCiteStylePattern(); //this also returns the compiled pattern
    			if(citeStyleObject.getCiteStylePublications().size()>0) {
					engine.citeStyles.add(citeStyleObject);
				}
    			inCiteStyle = false;
    		}
    		if (inCiteStyle) {
    			
    			if (localName.equals(STYLE_NAME_ELEMENT)) {
    				citeStyleObject.setCiteStyleName(getCharBufferText(true));
    			}
    			if (localName.equals(STYLE_PREFIX_PATTERN_ELEMENT)) {
    				citeStyleObject.setCiteStylePrefix(getCharBufferText(false));
    			}
    			if (localName.equals(STYLE_SUFFIX_PATTERN_ELEMENT)) {
    				
    				citeStyleObject.setCiteStyleSuffix(getCharBufferText(false));
       			}   
    		}

    	}
    	

    	/**
    	 * End Document
    	 * @throws SAXException
    	 */
    	public void endDocument () throws SAXException	{
    	
    		// Throwing here reaches initialize's catch, which rethrows it as IncompleteConfigException.
    		if (engine.citeStyles == null || engine.citeStyles.isEmpty()) {
    			// Fails when no cite style was kept, for instance when every style found no
    			// publications.
    			throw new SAXException("Invalid publication rules file");
    		}
    	
    		if (engine.publications==null) {
    			throw new SAXException("Invalid publication rules file");
    		}
    	}

    	
    	protected String getCharBufferText(boolean performTrim) {
    		// Returns the collected text and empties the buffer so the next listed element starts
    		// fresh; with trimming, two spaces, ABC, one space becomes ABC.
    		String charBufferString = (performTrim) ? characterBuffer.toString().trim() : characterBuffer.toString();
    		characterBuffer.setLength(0);
    		return charBufferString;
    	}

    }	
}
