/*
 * Keeps only selected occurrences of one element path from a SAX stream and wraps them in a single
 * root element. startDocument builds the set of selected zero-based ranks for the access mode,
 * writes the document start and the root start tag to the real downstream handler, then swaps in a
 * handler that discards events. startElement counts matching elements and switches output back on
 * for selected ranks; endElement switches it off after a matching element's end tag. endDocument
 * restores the real handler to close the root and logs shortfalls. matchStack mirrors element
 * nesting, so each end tag knows whether its start tag matched.
 */
package com.caltarix.cascade.filters;

import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

public class ContextElementGrabberFilter extends ContextAwareBaseFilter {
	/**
	 * Matches seen so far, which is also the zero-based rank of the next match; it only advances
	 * when not grabbing all.
	 */
	private int count;
	private String elementpath;
	private List rankVals;
	private String rootElement;	// Name of the root element wrapped around the grabbed elements
	/**
	 * Downstream handler captured in startDocument; output reaches it only while it is the current
	 * handler.
	 */
	private ContentHandler myContentHandler;
	/**
	 * An XMLFilterImpl with no handler of its own, so events sent to it are dropped.
	 */
	private ContentHandler myNullContentHandler;

	public static final String ACCESS = "access";    
    public static final String OFFSET = "offset";
    public static final String POPULATION = "population";
    public static final String SAMPLESIZE = "samplesize";
    public static final String ELEMENTPATH = "elementpath";
    public static final String SAMPLELIST = "samplelist";
    public static final String ROOTELEMENT = "rootelement";
    
	private boolean grabAll;

	private int population ;      // random number max value to select from
	private int sampleSize ;      // maximum value accepted
	private int offset;
	private HashMap hm;           // Hashmap storing the selected ranks
	private String access ;       // All, Random, Sequential or List
    private Random generator;
    /**
     * One Boolean per open element, pushed in startElement and popped in endElement.
     */
    private Stack matchStack;
    private static final Attributes EMPTY_ATTR = new AttributesImpl();
	private boolean foundOne;
    
	public ContextElementGrabberFilter() throws SAXException{
		// Initialize needed properties...
		super();
		
		// Initialize objects needed on each run
		count = 0;
		rootElement = "ampexfile";
		grabAll = false;
		population = 0;
		sampleSize = 0;
		offset = 0;
		hm = new HashMap();
		access = "Random";
		myNullContentHandler = (ContentHandler)new XMLFilterImpl();
		generator= new Random();
		matchStack = new Stack();
		foundOne=false;
		
		init();
	}
	
	public ContextElementGrabberFilter(XMLReader parent) throws SAXException{
		// Initialize needed properties...
		super(parent);
		
		// Initialize objects needed on each run
		count = 0;
		rootElement = "ampexfile";
		grabAll = false;
		population = 0;
		sampleSize = 0;
		offset = 0;
		hm = new HashMap();
		access = "Random";
		myNullContentHandler = (ContentHandler)new XMLFilterImpl();
		generator= new Random();
		matchStack = new Stack();
		foundOne=false;
		
		init();
	}
	
	private void init() {
		setRecognizedProperty(ACCESS);
		setRecognizedProperty(OFFSET);
		setRecognizedProperty(POPULATION);
		setRecognizedProperty(SAMPLESIZE);
		setRecognizedProperty(ELEMENTPATH);
		setRecognizedProperty(SAMPLELIST);
		setRecognizedProperty(ROOTELEMENT);
	}
	
	/**
	 * Parameters are checked first, so a missing or invalid one fails before any output. Every
	 * mode needs elementpath, and random and sequential modes also need samplesize.
	 */
	public void startDocument() throws SAXException {
		int i = 0;
		int ival = 0;
		
		// Gather the parameters
		rootElement = getStringValue(ROOTELEMENT);
		if (rootElement==null || rootElement.equals("")){
			rootElement = "ampexfile";
		}
		
		access = getStringValue(ACCESS);
		if (access==null){
			access = "Random";
		}
		System.out.println("Access Method:    " + access);
		
		elementpath = getStringValue(ELEMENTPATH);
		if (elementpath==null){
			throw new SAXException("The parameter '" + ELEMENTPATH + "' is required in the config file for ContextElementGrabberFilter");
		}
		
		if (access.equalsIgnoreCase("random") || access.equalsIgnoreCase("sequential")){
			String sampleSizeStr = getStringValue(SAMPLESIZE);
			if (sampleSizeStr==null){
				throw new SAXException("The parameter 'sampleSize' is required in the config file for random and sequential access modes in ContextElementGrabberFilter");
			}
			sampleSize = getIntValue(SAMPLESIZE);
		}

		if (access.equalsIgnoreCase("All")){
			grabAll = true;
			System.out.println("Sample Size:      All/Total Population");
		}
		else if (access.equalsIgnoreCase("Random")){
			String strPop = getStringValue(POPULATION);
			if (strPop==null){
				throw new SAXException("The parameter '" + POPULATION + "' is required in the config file for random access mode in ContextElementGrabberFilter");
			}
			population = getIntValue(POPULATION);
			// This guarantees sampleSize distinct ranks exist in 0..population-1, so the loop
			// below ends.
			if (sampleSize >= population){
				throw new SAXException("The parameter 'sampleSize' must be less than the parameter '" + POPULATION + "' in the config file for random access mode in ContextElementGrabberFilter");							
			}
			System.out.println("Total Population: " + population);
			System.out.println("Sample Size:      " + sampleSize);
			int value = 0;
			
			// With population 10, ranks 0 to 11 are stored and sampleSize is not used.
			if (population <= 20){
				ival = population+1;
				for (i=0; i<=ival; i++){
					Object val = new Integer(i);
					hm.put(val,val);
				}
			}
			else{
				// Draws repeat until sampleSize distinct ranks are held; a repeated draw
				// overwrites the same map entry and adds nothing.
				while (hm.size() < sampleSize) {
					// Ranks fall in 0..population-1, the same zero-based range as the count.
					value = generator.nextInt(population);
					Object val = new Integer(value);
					hm.put(val,val);
				}
			}
		}
		
		else if (access.equalsIgnoreCase("Sequential")){
			String strOffset = getStringValue(OFFSET);
			if (strOffset==null){
				throw new SAXException("The parameter '" + OFFSET + "' is required in the config file for sequential access mode in ContextElementGrabberFilter");
			}
			offset = getIntValue(OFFSET);
			sampleSize = getIntValue(SAMPLESIZE);
			System.out.println("Offset:           " + offset);
			System.out.println("Sample Size:      " + sampleSize);
			System.out.println("***************************************");
			System.out.println("Sample list includes:");
			
			// Ranks run from offset up to sampleSize minus one, so sampleSize acts as an end rank:
			// offset 5 and sampleSize 10 select ranks 5 to 9, and an offset at or above sampleSize
			// selects none.
			ival = sampleSize;
			for (i=offset; i<ival; i++){
				Object val = new Integer(i);
				System.out.println("Rank     :      " + val.toString());
				hm.put(val,val);
			}
		}

		else if (access.equalsIgnoreCase("List")){
			String strRankVals = getStringValue(SAMPLELIST);
			if (strRankVals==null){
				throw new SAXException("The parameter '" + SAMPLELIST + "' is required in the config file for list access mode in ContextElementGrabberFilter");
			}
			rankVals = getListValue(SAMPLELIST);
			System.out.println("Sample Size:      " + rankVals.size());
			System.out.println("***************************************");
			System.out.println("Sample list includes:");
			
			for (i=0; i<rankVals.size(); i++){
				// Each entry is parsed as an integer, so a non-numeric entry makes the Integer
				// constructor throw NumberFormatException.
				Integer val = new Integer(rankVals.get(i).toString());
				System.out.println("Rank     :      " + rankVals.get(i).toString());
				hm.put(val,val);
			}
		}
		else{
			throw new SAXException("The parameter '" + ACCESS + "' value '" + access + "'is invalid in the config file for ContextElementGrabberFilter, accepted values are 'All', 'Random', 'Sequential', and 'List'");
		}
		
		// The handler is captured before any swap so endDocument can restore it; the document and
		// root start events reach it before output is muted.
		myContentHandler = super.getContentHandler();
		super.setContentHandler(myContentHandler);
		super.startDocument();
		super.startElement("",rootElement,rootElement, EMPTY_ATTR);

		// set the content handler to null
		super.setContentHandler(myNullContentHandler);
	}
	
	
	/**
	 * The real handler is restored before the root end tag and endDocument are sent. In sequential
	 * mode with offset 5, sampleSize 10 and count 3, the offset-not-reached warning fires. List
	 * mode compares count minus one with the last list entry, so the list 2,8 with count 5 warns
	 * because 4 < 8.
	 */
	public void endDocument() throws SAXException {
		super.setContentHandler(myContentHandler);
		super.endElement("",rootElement,rootElement);
		super.endDocument();
		if (grabAll && !foundOne){
			super.logWarning("No '" + elementpath + "' element path/context/hierarchy found");
		}
		else if (access.equalsIgnoreCase("sequential")){
			if (count < offset){
				super.logWarning("Did not reach offset of '" + offset + "'");
			}
			else if (count < sampleSize-offset){
				super.logWarning("Only found element path " + count + " times, Sample Size was " + sampleSize + ", Offest was " + offset);
			}
		}
		else if (access.equalsIgnoreCase("list")){
			Integer lastRank = new Integer(rankVals.get(rankVals.size()-1).toString());
			if (count-1 < lastRank.intValue()){
				super.logWarning("Only found element path " + count + " times, Sample List was " + getStringValue(SAMPLELIST));				
			}
		}
	}

	/**
	 * The context uses the qualified name, and an elementpath without "/" matches on the element
	 * name alone.
	 */
	public void startElement(String uri, String localName,
			String qName, Attributes atts) throws SAXException {
		boolean match=false;
		addElementContext(qName);
		// Cheap shortcut: exact match on the full context
		if (elementpath.indexOf("/") != -1){
			if (elementpath.equals(getFullContext())){
				match=true;
			}
			else{
				// More difficult to see if we match, allows checks on elements regardless of full context, much slower
				Pattern pattern = Pattern.compile(".+/" + elementpath + "$");
				Matcher m = pattern.matcher(getFullContext());
				match = m.matches();
			}
		}
		else if (qName.equals(elementpath)){
			match = true;
		}
		matchStack.push(new Boolean(match));
		if (match) {	// new round of matching
			foundOne=true;
			if (grabAll){	// Get all so...
				super.setContentHandler(myContentHandler);
			}
			else{	// Check the selected ranks
				Object valCnt = new Integer(count);
				// The rank test uses count before incrementing, so the first match is rank 0, and
				// every match advances count whether selected or not.
				if (hm.containsValue(valCnt)) {
					super.setContentHandler(myContentHandler);
				}
				// increment our match count 
				count++;
			}
		}
		super.startElement(uri,localName,qName,atts);
	}
	
    public void endElement(String uri, String localName, String qName) throws SAXException{
		// The end tag is forwarded while the handler is still the real one, so a selected
		// element's end tag reaches the output before output is muted again.
		Boolean match = (Boolean)matchStack.pop();
    	removeElementContext();
		super.endElement(uri,localName,qName);
		
		if (match){
			super.setContentHandler(myNullContentHandler);
		}
    }
}
