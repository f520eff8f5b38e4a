package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.SAXEventBuffer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Filter for sentence proximity calculation. It removes the sentence marker
 * elements and emits them again, around the buffered sentence content, only
 * when the sentence passes the two word rule or lies in an automatic sentence
 * context. Content inside bypass elements is ignored in the calculation.
 */
public class SentenceProximityCleanupFilter extends ContextAwareBaseFilter 
{
	public static final String BEGIN_ELEMENT = "beginElement";
	public static final String END_ELEMENT = "endElement";
	public static final String AUTOMATIC_SENTENCE_ELEMENTS = "automaticSentenceElements";
	public static final String WORD_SEPARATORS = "wordSeparators";
	public static final String SINGLE_SENTENCE_CONTEXTS = "singleSentenceContexts";
	public static final String BYPASS_ELEMENTS = "bypassElements";
	private static final String DEFAULT_BEGIN_ELEMENT = "bos";
	private static final String DEFAULT_END_ELEMENT = "eos";
	private String fullContext = "";
	private String currentAutoSentContext = "";
	private String currentBypassContext = "";
	private CascadeArrayList automaticSentenceElements = new CascadeArrayList();
	private CascadeArrayList bypassElements = new CascadeArrayList();
	private static final Attributes emptyAttributeObject = new AttributesImpl();
	private String wordSeparators = "";
	private String bosMarker;
	private String eosMarker;
	private StringBuffer charContent = new StringBuffer();
	private boolean inAutoSentence = false;
	private boolean inBypass = false;
	private SAXEventBuffer markerBuffer; // buffers the events between BOS and EOS
	private boolean deleteSentenceTags;
	/**
	 * Per instance, so each filter holds the pattern built from its own word separators
	 * when it last ran startDocument.
	 */
	private Pattern twoWordRulePattern;
	
	public SentenceProximityCleanupFilter () {
		super();
		init();
	}
	public SentenceProximityCleanupFilter(XMLReader parent) {
		super(parent);
		init();
	}
	
	/**
	 * init method to allow recognized properties to be set 
	 */
	private void init() {
		setRecognizedProperty(BEGIN_ELEMENT);
		setRecognizedProperty(END_ELEMENT);
		setRecognizedProperty(AUTOMATIC_SENTENCE_ELEMENTS);
		setRecognizedProperty(WORD_SEPARATORS);
		setRecognizedProperty(SINGLE_SENTENCE_CONTEXTS);
		setRecognizedProperty(BYPASS_ELEMENTS);
	}

	@Override
	public void startDocument() throws SAXException
	{
		super.startDocument();
		if (propertyExists(BEGIN_ELEMENT)) {
			this.bosMarker = getStringValue(BEGIN_ELEMENT);
		} else {
			this.bosMarker = DEFAULT_BEGIN_ELEMENT;
		}
		if (propertyExists(END_ELEMENT)) {
			this.eosMarker = getStringValue(END_ELEMENT);
		} else {
			this.eosMarker = DEFAULT_END_ELEMENT;
		}		
		if (propertyExists(BYPASS_ELEMENTS)) {
			bypassElements.addAll(getListValue(BYPASS_ELEMENTS));
		}
		this.markerBuffer = new SAXEventBuffer();
		markerBuffer.setBuffering(true);
		this.deleteSentenceTags = false;
		if (propertyExists(WORD_SEPARATORS))
		{
			wordSeparators = getStringValue(WORD_SEPARATORS);
			wordSeparators = SentenceProximityFilter.getValidatedWordSeparator(wordSeparators);
		}
		else
		{
			wordSeparators = SentenceProximityFilter.blank;
		}
		twoWordRulePattern = SentenceProximityFilter.getTwoWordPattern(wordSeparators);
		
		// SINGLE_SENTENCE_CONTEXTS wins when both are set; the two properties fill the same list,
		// and AUTOMATIC_SENTENCE_ELEMENTS is then ignored.
		if (propertyExists(SINGLE_SENTENCE_CONTEXTS)) 
		{
			// A list of contexts that each form a single automatic sentence.
			automaticSentenceElements.addAll(getListValue(SINGLE_SENTENCE_CONTEXTS)); 
		} else if (propertyExists(AUTOMATIC_SENTENCE_ELEMENTS))
		{
			automaticSentenceElements.addAll(getListValue(AUTOMATIC_SENTENCE_ELEMENTS));
		}
	}
	
	/**
	 * Validates the two word rule for the given string: it must match the two word
	 * pattern and contain at least one non punctuation character.
	 */
	public boolean validateTwoWordRule(String checkThisString)
	{
		Matcher m = twoWordRulePattern.matcher(checkThisString);
		if (m.find())
		{
			return containsNonPunctuation(checkThisString);
		}
		return false;
	}
	
	private boolean containsNonPunctuation(String checkThisString)
	{
		Matcher m = SentenceProximityFilter.nonPuntuationPattern.matcher(checkThisString);
		return m.find();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		addElementContext(qName);
		fullContext = getFullContext();
		/* -- If not in a bypass element, check for automatic sentence elements. */
		if (!inBypass && !inAutoSentence && automaticSentenceElements.hasSubstringWithWildcard(fullContext)) 
		{
			inAutoSentence = true;
			currentAutoSentContext = fullContext;
		}
		/* -- If not in automatic sentence, check for bypass elements. */
		if (!inBypass && !inAutoSentence && bypassElements.hasSubstringWithWildcard(fullContext))
		{
			currentBypassContext = fullContext;
			inBypass = true;
		}
		/* -- If qName = BOS -> delete sentence tags; else if deleting -> only buffer; else send through normally. */
		if (qName.equals(bosMarker))
		{
			deleteSentenceTags = true;
		} else {
			if (deleteSentenceTags)
			{
				if (!qName.equals(eosMarker))
				{
					markerBuffer.startElement(uri, localName, qName, atts);
				}
			} else {
				super.startElement(uri, localName, qName, atts);
			}
		}
	}

	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (deleteSentenceTags)
		{
			// In a bypass context the characters are buffered but not counted.
			if (!inBypass)
			{
				charContent.append(ch, start, length);
			}
			markerBuffer.characters(ch, start, length);
		} else {
			super.characters(ch, start, length);
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		// Read before removeElementContext so the context still ends with the closing element and
		// can equal the value stored at its start tag.
		fullContext = getFullContext();
		/*
		 * When closing the automatic sentence element.
		 */
		if (currentAutoSentContext.equalsIgnoreCase(fullContext))
		{
			inAutoSentence = false;
			currentAutoSentContext = "";
		}
		
		/*
		 * When closing the bypass element.
		 */
		if (currentBypassContext.equalsIgnoreCase(fullContext))
		{
			inBypass = false;
			currentBypassContext = "";
		}
		/*
		 * Inside a sentence, events are buffered until the end marker.
		 */
		if (this.deleteSentenceTags)
		{
			if (qName.equals(this.eosMarker))
			{
				boolean twoWordValidated = false;
				// Whitespace-only content never counts as valid, not even in an automatic
				// sentence.
				if (!(charContent.toString().trim().length() == 0))
				{
					// Automatic sentences are always valid; others must pass the two word rule.
					if ((validateTwoWordRule(charContent.toString()) && !inAutoSentence) ||
						inAutoSentence)
					{
						twoWordValidated = true;
					}
				}
				if (twoWordValidated)
				{
					// The markers come back as empty elements beside the content, not around it:
					// <bos/>content<eos/>, with no namespace and none of the original attributes.
					super.startElement("", this.bosMarker, this.bosMarker, emptyAttributeObject);
					super.endElement("", this.bosMarker, this.bosMarker);
				}
				// The buffered content is always released; an invalid sentence only loses its
				// markers.
				this.markerBuffer.dumpEvents(this.getContentHandler());
				if (twoWordValidated)
				{
					super.startElement("", this.eosMarker, this.eosMarker, SentenceProximityCleanupFilter.emptyAttributeObject);
					super.endElement("", this.eosMarker, this.eosMarker);
				}
				// Reset so the next sentence starts with an empty buffer and count.
				this.markerBuffer.clearEvents();
				this.deleteSentenceTags = false;
				twoWordValidated = false;
				charContent.delete(0, charContent.length());
			}
			else if (qName.equals(this.bosMarker)) {
				// A begin marker's end tag is dropped to match its dropped start tag.
				;//Do nothing, we want to remove this tag.
			} else {
				markerBuffer.endElement(uri, localName, qName);
			}
		} else {
			super.endElement(uri, localName, qName);
		}
		this.removeElementContext();
	}
}
