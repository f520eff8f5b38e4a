/*
 * Rewrites selected link elements in a SAX event stream into inline text markup delimited by "%4A"
 * codes, and passes all other events downstream unchanged. startDocument reads attribute names and
 * values from the filter configuration and rejects incomplete setups. startElement sorts each
 * element whose class attribute equals CENT-Y into one of five kinds: an external link, an
 * internal reference or target, or a footnote reference or target; it then withholds the element's
 * start tag. A stack of LinkAtts is pushed once per startElement and read in characters and
 * endElement, so later events know which kind of element they belong to; link text is buffered and
 * sent out as wrapped character data when the element closes. Hashtables keyed by link id pair
 * references with targets across the document, give both sides a shared number, and feed the
 * warnings in endDocument about ids that lack one side.
 */
package com.caltarix.cascade.filters;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Builds on TLRFilterBase, whose property lookups (getStringValue, getBooleanValue,
 * propertyExists) and log methods are used throughout; a start tag swallowed here has its end tag
 * swallowed too, because both decisions read the same LinkAtts flags.
 */
public class CentAmpexMappingFilter extends TLRFilterBase {
	
	// -------------------------------------
	// ======== PRIVATE Member Classes ========
	// -------------------------------------

	protected class LinkAtts {
		/**
		 * Per-element classification; startElement sets at most one of the centLb, centO,
		 * centFNTarget and centFNRef flags, while centYFlag and centRFlag can accompany it.
		 */
		public boolean centYFlag = false;
		public boolean centRFlag = false;
		public boolean centOFlag = false;
		public boolean centLbFlag = false;
		public boolean centFNTargetFlag = false;
		public boolean centFNRefFlag = false;

		/**
		 * Values read from the current element. A missing attribute is replaced by an empty
		 * string, except for the four link-id values, which stay null when absent and are set to
		 * empty when their flag is not chosen.
		 */
		public String sourceDocSerialNumberAttValue = "";
		public String seqNumberAttValue = "";
		public String targetDocSerialNumberAttValue = "";
		public String referenceTypeAttValue = "";
		public String targetDocNormCiteAttValue = "";
		public String pubIdAttValue = "";
		public String pinPointPageAttValue = "";
		public String centOAttValue = "";
		public String centLbAttValue = "";
		public String typeAttValue = "";
		public String fnTargetAttValue = "";
		public String fnRefAttValue = "";
		public LinkAtts() {
		}
	}

	/**
	 * One entry per link id in centOTable or fnTable; the reference and the target with that id
	 * fetch the same object, so they share numb and between them set refFound and targetFound.
	 */
	protected class LinkID {
		public String id = "";
		/**
		 * Assigned when the id is first seen if generateNumb is on; otherwise it stays 0 and the
		 * id itself is written instead.
		 */
		public int numb = 0;
		public boolean refFound = false;
		public boolean targetFound = false;
		public LinkID() {
			refFound = false;
			targetFound = false;
			numb = 0;
		}
	}
	
	// -------------------------------------
	// ======== PRIVATE MEMBERS ========
	// -------------------------------------
	
	 // the root element of the xml document
    private String docElement = "";
	
	// internal raw link markup flags
	private boolean externalFlag = false;
	/**
	 * internalFlag turns on the check that both centO and cent# names are configured, and
	 * footnoteFlag the footnote check; like externalFlag, they are only read in startDocument.
	 */
	private boolean internalFlag = false;
	private boolean footnoteFlag = false;

	// hold the content of important elements in the raw link markup so that it can be replaced when necessary
	private StringBuffer valueContent = new StringBuffer();
	
	// these are the individual attribute names stored in the configuration file for the filter
	private String attributeName, sourceDocSerialNumberAtt, seqNumberAtt, targetDocSerialNumberAtt,
		referenceTypeAtt, assignedreferenceTypeValue, targetDocNormCiteAtt, pubIdAtt, pinPointPageAtt,
		centOAtt, centLbAtt, typeAtt, fnTargetAtt, fnTargetPrefix, fnTargetPostfix,
		fnRefAtt, fnRefPrefix, fnRefPostfix;
	
    // keep track of the cent# and cent-o link to preserve link id and # of occurrences
	private Hashtable centOTable = new Hashtable();
	/**
	 * One counter numbers both centO references and cent# targets, because both are keyed into
	 * centOTable; whichever side of a pair appears first takes the next number. Reset at the
	 * document element.
	 */
	private int centONumber = 0;
	
    // keep track of the fnTarget and fnRef link to preserve link id and # of occurrences
	private Hashtable fnTable = new Hashtable();
	/**
	 * Separate counter for footnote ids in fnTable, advanced the same way. Example: fnRef ids a
	 * then b, followed by fnTarget a, gives a=1 and b=2, and the target reuses 1.
	 */
	private int fnNumber = 0;
	
    // keep track of fn content (for adding back footnote text)
	private Hashtable fnContentTable = new Hashtable();
	
	// current attributes
	private LinkAtts curAtts = new LinkAtts();
	
	// hold information about the current link element being processed
	private Stack attsStack = new Stack();
	
	// link element id
	private LinkID curLinkID = new LinkID();
	
	// generate the numb attribute for the footnote element, otherwise use the appropriate id attribute from the link markup
	private boolean generateNumb = true;

	// matchers for link elements
    Pattern refTypePattern = Pattern.compile("^\\w{2}$");
    /**
     * Together with refTypePattern, which accepts exactly two word characters (letters, digits or
     * underscore), these only trigger warnings; a value that fails is still written to the output.
     * tenDigitPattern checks source and target serial numbers, fourDigitPattern the sequence
     * number.
     */
    Pattern tenDigitPattern = Pattern.compile("^\\d{10}$");
    Pattern fourDigitPattern = Pattern.compile("^\\d{4}$");

	// -------------------------------------
	// ======== CONFIG FIELDS ========
	// -------------------------------------

	public static final String MAPPINGRULES = "ampexMappingFilename";
	/**
	 * Keys looked up in the filter configuration, each registered in init. Most hold names of
	 * attributes to read from link elements; DOCELEMENT holds an element name, and
	 * ASSIGNEDREFERENCETYPE, the prefix and postfix keys and GENERATENUMB hold literal values.
	 */
	public static final String DOCELEMENT = "documentElement";
	public static final String ATTRIBUTE_NAME = "attributeName";
	public static final String SOURCEDOCSERIALNUMBER = "sourceDocSerialNumber";
	public static final String SEQUENCENUMBER = "sequenceNumber";
	public static final String TARGETDOCSERIALNUMBER = "targetDocSerialNumber";
	public static final String REFERENCETYPE = "referenceType";
	public static final String ASSIGNEDREFERENCETYPE = "assignedReferenceType";
	public static final String TARGETDOCNORMALCITATION = "TargetDocNormCite";
	public static final String PUBID = "pubId";
	public static final String PINPOINTPAGE = "pinPointPage";
	public static final String CENTO = "centO";
	public static final String CENTLB = "cent#";
	public static final String TYPE = "type";
	public static final String FNTARGET = "fnTarget";
	public static final String FNTARGETPREFIX = "fnTargetPrefix";
	public static final String FNTARGETPOSTFIX = "fnTargetPostfix";
	public static final String FNREFERENCE = "fnReference";
	public static final String FNREFPREFIX = "fnRefPrefix";
	public static final String FNREFPOSTFIX = "fnRefPostfix";
	public static final String GENERATENUMB = "generateNumb";
	
	// max number of chars I can use for the footnote numb attribute
	public static final int MAXFNATTLENGTH = 12;

	// max number of chars I can use for the linkid# (typically from centO or cent#) field
	public static final int MAXINTERNALATTLENGTH = 13;
	
	// -------------------------------------
	// ======== CONSTRUCTORS ========
	// -------------------------------------	  

	public CentAmpexMappingFilter() {
		// Both constructors finish by registering the configuration keys through init.
		super();
		init();
	}
	
	/** Constructs an ampexFilter
	 */
	public CentAmpexMappingFilter(XMLReader parent) {
		super(parent);
		init();
	}
	
	/**
	 * Registers the keys declared above with the base class; each key read in startDocument is
	 * registered here as well.
	 */
	private void init() {
		setRecognizedProperty(MAPPINGRULES);
		setRecognizedProperty(DOCELEMENT);
		setRecognizedProperty(ATTRIBUTE_NAME);
		setRecognizedProperty(SOURCEDOCSERIALNUMBER);
		setRecognizedProperty(SEQUENCENUMBER);
		setRecognizedProperty(TARGETDOCSERIALNUMBER);
		setRecognizedProperty(REFERENCETYPE);
		setRecognizedProperty(ASSIGNEDREFERENCETYPE);
		setRecognizedProperty(TARGETDOCNORMALCITATION);
		setRecognizedProperty(PUBID);
		setRecognizedProperty(PINPOINTPAGE);
		setRecognizedProperty(CENTO);
		setRecognizedProperty(CENTLB);
		setRecognizedProperty(TYPE);
		setRecognizedProperty(FNTARGET);
		setRecognizedProperty(FNTARGETPREFIX);
		setRecognizedProperty(FNTARGETPOSTFIX);
		setRecognizedProperty(FNREFERENCE);
		setRecognizedProperty(FNREFPREFIX);
		setRecognizedProperty(FNREFPOSTFIX);
		setRecognizedProperty(GENERATENUMB);
	}
	
	// -------------------------------------
	// ======== PUBLIC METHODS ========
	// -------------------------------------	

	// ======== public SAX event handlers ========

    public void startDocument() throws SAXException {
    	// Configuration is read once per document, before any element, so these fields stay fixed
    	// while the other handlers run. The class attribute name defaults to web2-class when unset
    	// or empty.
    	attributeName = getStringValue(ATTRIBUTE_NAME);
    	if((attributeName == null) || ("").equals(attributeName)) {
    		attributeName = "web2-class";
    	}  
    	
    	// An element with this name starts a new document body; startElement resets all counters
    	// and tables when it sees one.
    	docElement = getStringValue(DOCELEMENT);
    	
    	// Each external-link key found non-empty turns on externalFlag; a missing or empty key
    	// becomes an empty string, so later equals and length checks never meet null.
    	sourceDocSerialNumberAtt = getStringValue(SOURCEDOCSERIALNUMBER);
    	if((sourceDocSerialNumberAtt != null) && (!("").equals(sourceDocSerialNumberAtt))) {
    		this.externalFlag = true;
    	} else { sourceDocSerialNumberAtt = ""; }
    	
    	seqNumberAtt = getStringValue(SEQUENCENUMBER);
    	if((seqNumberAtt != null) && (!("").equals(seqNumberAtt))) {
    		this.externalFlag = true;
    	} else { seqNumberAtt = ""; }
    	
    	targetDocSerialNumberAtt = getStringValue(TARGETDOCSERIALNUMBER);
    	if((targetDocSerialNumberAtt != null) && (!("").equals(targetDocSerialNumberAtt))) {
    		this.externalFlag = true;
    	} else { targetDocSerialNumberAtt = ""; }
    	
    	referenceTypeAtt = getStringValue(REFERENCETYPE);
    	if((referenceTypeAtt != null) && (!("").equals(referenceTypeAtt))) {
    		this.externalFlag = true;
    	} else { referenceTypeAtt = ""; }

       	assignedreferenceTypeValue = getStringValue(ASSIGNEDREFERENCETYPE);
    	if((assignedreferenceTypeValue != null) && (!("").equals(assignedreferenceTypeValue))) {
    		this.externalFlag = true;
    	} else { assignedreferenceTypeValue = ""; }
    	
    	targetDocNormCiteAtt = getStringValue(TARGETDOCNORMALCITATION);
    	if((targetDocNormCiteAtt != null) && (!("").equals(targetDocNormCiteAtt))) {
    		this.externalFlag = true;
    	} else { targetDocNormCiteAtt = ""; }
    	
    	pubIdAtt = getStringValue(PUBID);
    	if((pubIdAtt != null) && (!("").equals(pubIdAtt))) {
    		this.externalFlag = true;
    	} else { pubIdAtt = ""; }
    	
    	pinPointPageAtt = getStringValue(PINPOINTPAGE);
    	if((pinPointPageAtt != null) && (!("").equals(pinPointPageAtt))) {
    		this.externalFlag = true;
    	} else { pinPointPageAtt = ""; }

    	// With external linking configured, three things are required: a reference type (attribute
    	// name or assigned value), a pubId attribute name, and a target serial number or
    	// normalized citation attribute name. A failure throws before super.startDocument is
    	// reached, so downstream handlers never see the document start.
    	if(this.externalFlag && referenceTypeAtt.equals("") && assignedreferenceTypeValue.equals("")) {
    		throw new SAXException("The '"+CentAmpexMappingFilter.REFERENCETYPE+"' parameter OR the '"+CentAmpexMappingFilter.ASSIGNEDREFERENCETYPE+"' parameter must exist in the config file of the CentAmpexMappingFilter for external linking");
    	}
    	
    	if(this.externalFlag && pubIdAtt.equals("")) {
    		throw new SAXException("The 'pubID' parameter must exist in the config file of the CentAmpexMappingFilter for external linking");
    	}

    	if(this.externalFlag && targetDocNormCiteAtt.equals("") && targetDocSerialNumberAtt.equals("")) {
    		throw new SAXException("The '"+CentAmpexMappingFilter.TARGETDOCSERIALNUMBER+"' parameter AND/OR the 'targetDocNormCiteAtt' parameter must exist in the config file of the CentAmpexMappingFilter for external linking");
    	}
    	
    	// The length test keeps an unset assigned value from producing the warning.
    	Matcher m = refTypePattern.matcher(assignedreferenceTypeValue);
    	if((assignedreferenceTypeValue.length() > 0) && !m.matches()) {
    		super.logWarning("The '"+CentAmpexMappingFilter.ASSIGNEDREFERENCETYPE+"' config file parameter value should be 2 alpha-numeric characters");
    	}
    	
    	// Internal linking needs both the reference (centO) and the target (cent#) attribute
    	// names, because startElement looks up each kind by its own name.
    	centOAtt = getStringValue(CENTO);
    	if((centOAtt != null) && (!("").equals(centOAtt))) {
    		this.internalFlag = true;
    	} else { centOAtt = ""; }
    	
    	centLbAtt = getStringValue(CENTLB);
    	if((centLbAtt != null) && (!("").equals(centLbAtt))) {
    		this.internalFlag = true;
    	} else { centLbAtt = ""; }

    	if(this.internalFlag && (centOAtt.equals("") || (centLbAtt.equals("")))) {
    		throw new SAXException("The '"+CentAmpexMappingFilter.CENTO+"' parameter AND the '"+CentAmpexMappingFilter.CENTLB+"' parameter must exist in the config file of the CentAmpexMappingFilter for internal linking");
    	}
    	
    	// typeAtt is optional on its own; it matters only for the footnote alternative checked
    	// below and the footnote handling in startElement.
    	typeAtt = getStringValue(TYPE);
    	if((typeAtt == null) || (("").equals(typeAtt))) {
    		typeAtt = "";
    	}    	
    	
    	// Any footnote key turns on footnoteFlag, even a prefix or postfix on its own.
    	fnTargetAtt = getStringValue(FNTARGET);
    	if((fnTargetAtt != null) && (!("").equals(fnTargetAtt))) {
    		this.footnoteFlag = true;
    	} else { fnTargetAtt = ""; }
    	
    	fnTargetPrefix = getStringValue(FNTARGETPREFIX);
    	if((fnTargetPrefix != null) && (!("").equals(fnTargetPrefix))) {
    		this.footnoteFlag = true;
    	} else { fnTargetPrefix = ""; }
    	
    	fnTargetPostfix = getStringValue(FNTARGETPOSTFIX);
    	if((fnTargetPostfix != null) && (!("").equals(fnTargetPostfix))) {
    		this.footnoteFlag = true;
    	} else { fnTargetPostfix = ""; }

       	fnRefAtt = getStringValue(FNREFERENCE);
    	if((fnRefAtt != null) && (!("").equals(fnRefAtt))) {
    		this.footnoteFlag = true;
    	} else { fnRefAtt = ""; }
    	
    	fnRefPrefix = getStringValue(FNREFPREFIX);
    	if((fnRefPrefix != null) && (!("").equals(fnRefPrefix))) {
    		this.footnoteFlag = true;
    	} else { fnRefPrefix = ""; }
    	
    	fnRefPostfix = getStringValue(FNREFPOSTFIX);
    	if((fnRefPostfix != null) && (!("").equals(fnRefPostfix))) {
    		this.footnoteFlag = true;
    	} else { fnRefPostfix = ""; }
    	
    	// check to see if the generateNumb property exists
    	if(propertyExists(GENERATENUMB)) {
    		// generateNumb keeps its default of true unless the key is present.
    		generateNumb = getBooleanValue(GENERATENUMB);
    	}

    	// Footnotes can be configured with the dedicated fnTarget and fnReference attribute names,
    	// or with the type attribute plus the centO and cent# names, which startElement uses as
    	// footnote ids when type is footnote. Only when both alternatives are incomplete is the
    	// configuration rejected.
    	if(this.footnoteFlag && (fnTargetAtt.equals("") ||(fnRefAtt.equals(""))) && 
    		(typeAtt.equals("") || centOAtt.equals("") || centLbAtt.equals(""))) {
    		throw new SAXException("The '"+CentAmpexMappingFilter.FNTARGET+"' parameter AND the '"+CentAmpexMappingFilter.FNREFERENCE+"' parameter must exist or the 'typeAtt' AND the '"+CentAmpexMappingFilter.CENTO+"'"+" AND the '"+CentAmpexMappingFilter.CENTLB+"'"+" parameters must exist in the config file of the CentAmpexMappingFilter for footnote linking");
    	}    	
    	
    	super.startDocument();
    }    
    
    /**
     * Each call pushes exactly one LinkAtts, including for elements that are not links, so for
     * balanced input the stack depth matches the number of open elements and endElement can pop
     * without checking.
     */
    public void startElement(String uri, String localName,
                                            String qName, Attributes atts)
        throws SAXException {
    	
    	// check to see if the element is the document element, if so, reset all possible counters
    	if(qName.equals(docElement)) {
    		// Reaching the document element restarts numbering and drops earlier pairing and
    		// footnote text, so ids are matched only within one document element.
    		centONumber = 0;
    		centOTable.clear();
    		fnNumber = 0;
    		fnContentTable.clear();
    		fnTable.clear();
    	}
    	
    	// create a new object to hold the current values of the atts
    	curAtts = new CentAmpexMappingFilter.LinkAtts();
    	
    	// Elements without the class attribute, or with another value, keep the fresh LinkAtts
    	// with every flag false and pass through unchanged.
    	String att = atts.getValue(attributeName);
    	boolean curIsExternal = false;
    	// look for CENT-Y
       	if((att != null) && (atts.getValue(attributeName).toUpperCase().equals("CENT-Y"))) {
    		// The CENT-Y test ignores case because the value is upper-cased before comparing.
    		curAtts.centYFlag = true;
    		
    		// process the attributes of the link element markup
    		// sourceDocSerialNumber is optional
        	curAtts.sourceDocSerialNumberAttValue = atts.getValue(sourceDocSerialNumberAtt);
        	// An empty source serial number is kept as an empty string but does not make the link
        	// external; only a non-empty value does.
        	if(curAtts.sourceDocSerialNumberAttValue == null) {
        		curAtts.sourceDocSerialNumberAttValue = "";
        	}
        	else if (curAtts.sourceDocSerialNumberAttValue.length() > 0) {
        		// A malformed value is logged together with the full start tag and is still used
        		// as it is.
        		Matcher m = tenDigitPattern.matcher(curAtts.sourceDocSerialNumberAttValue);
        		if (!m.matches()) {
        			super.logWarning("The external link 'sourceDocSerialNumber' attribute value '" + curAtts.sourceDocSerialNumberAttValue + "' should have been 10 digits");
        			super.logInfo(new StringBuffer().append("Link was: ").append(printElementString(qName, atts)).toString());
        		}
        		curIsExternal = true;
        	}
    	
        	// sequenceNumber is optional
        	curAtts.seqNumberAttValue = atts.getValue(seqNumberAtt);
        	// Handled like the source serial number, but checked against four digits.
        	if(curAtts.seqNumberAttValue == null) {
        		curAtts.seqNumberAttValue = "";
        	}
        	else if (curAtts.seqNumberAttValue.length() > 0) {
        		Matcher m = fourDigitPattern.matcher(curAtts.seqNumberAttValue);
        		if(!m.matches()) {
        			super.logWarning("The external link 'sequenceNumber' attribute value '" + curAtts.seqNumberAttValue + "' should have been 4 digits");
        			super.logInfo(new StringBuffer().append("Link was: ").append(printElementString(qName, atts)).toString());
        		}
        		curIsExternal = true;
        	}
    	
	        	// Unlike the two fields above, a target serial number makes the link external
	        	// whenever the attribute is present, even if empty, since an empty value is padded
	        	// to ten zeros.
	        	curAtts.targetDocSerialNumberAttValue = atts.getValue(targetDocSerialNumberAtt);
	        	if(curAtts.targetDocSerialNumberAttValue == null) {
	        		curAtts.targetDocSerialNumberAttValue = "";
	        	}
	        	else {
	        		// left-pad the target serial number with zeros to 10 digits
	        		if (curAtts.targetDocSerialNumberAttValue.length() < 10)
					{
	        			String padding = "";
	        			// Example: 4821 has length 4, so six zeros are prepended to give
	        			// 0000004821; a value of ten or more characters is left as it is, and a
	        			// longer one then fails the ten-digit check.
	        			int zeropadding = (10 - curAtts.targetDocSerialNumberAttValue.length());
	        			for (int pad = 0; pad < zeropadding; pad++) {
	        				padding = padding + "0";
	        			}
	        			curAtts.targetDocSerialNumberAttValue = padding + curAtts.targetDocSerialNumberAttValue;
	        		}
	        		Matcher m = tenDigitPattern.matcher(curAtts.targetDocSerialNumberAttValue);
	        		
	        		if(!m.matches()) {
	        			super.logWarning("The external link 'targetDocSerialNumber' attribute value '" + curAtts.targetDocSerialNumberAttValue + "' should have been 10 digits");
	        			super.logInfo(new StringBuffer().append("Link was: ").append(printElementString(qName, atts)).toString());
	        		}
	        		
	        		curIsExternal = true;
	        	}
        	
        	
        	// An absent attribute falls back to the assigned value, which may be empty; a present
        	// attribute is overridden by a non-empty assigned value; only a present attribute with
        	// no assigned value is checked and marks the link external.
        	curAtts.referenceTypeAttValue = atts.getValue(referenceTypeAtt);
        	if(curAtts.referenceTypeAttValue == null) {
        		curAtts.referenceTypeAttValue = assignedreferenceTypeValue;
        	}
    		else if (assignedreferenceTypeValue != "") {
    			curAtts.referenceTypeAttValue = assignedreferenceTypeValue;
    		}
        	else {
        		curIsExternal = true;
        		Matcher m = refTypePattern.matcher(curAtts.referenceTypeAttValue);
        		if(!m.matches()) {
        			super.logWarning("The external link 'referenceType' attribute value '" + curAtts.referenceTypeAttValue + "' should have been 2 alpha-numeric characters");
        			super.logInfo(new StringBuffer().append("Link was: ").append(printElementString(qName, atts)).toString());
        		} 
        	}

        	// For pubId, the normalized citation and the pin-point page, presence alone marks the
        	// link external, even with an empty value.
        	curAtts.pubIdAttValue = atts.getValue(pubIdAtt);    		
    		if(curAtts.pubIdAttValue == null) {
    			curAtts.pubIdAttValue = "";
    		}else { 
    			curIsExternal = true; 
    		}

    		curAtts.targetDocNormCiteAttValue = atts.getValue(targetDocNormCiteAtt);    		
    		if(curAtts.targetDocNormCiteAttValue == null) {
    			curAtts.targetDocNormCiteAttValue = "";
    		}else { 
    			curIsExternal = true; 
    		}
    		
    		curAtts.pinPointPageAttValue = atts.getValue(pinPointPageAtt);    		
    		if(curAtts.pinPointPageAttValue == null) {
    			curAtts.pinPointPageAttValue = "";
    		}else { 
    			curIsExternal = true; 
    		}
    		
           	// A link that looks external becomes one (centRFlag) only if it has a reference type,
           	// a pubId, and a target serial number or citation; otherwise only the first missing
           	// item is warned about and the element gets no external markup.
           	if(curIsExternal && (curAtts.referenceTypeAttValue.length() == 0)) {
	    		super.logWarning("External link found that does not have a referenceType and no assignedReferenceType was set in config");
	    		super.logInfo(new StringBuffer().append("Link was: ").append(printElementString(qName, atts)).toString());
	    	} else if (curIsExternal && (curAtts.pubIdAttValue.length() == 0)) {
	    		super.logWarning("External link found that does not have a pubID");
	    		super.logInfo(new StringBuffer().append("Link was: ").append(printElementString(qName, atts)).toString());
    		} else if (curIsExternal && (curAtts.targetDocSerialNumberAttValue.length() == 0) && (curAtts.targetDocNormCiteAttValue.length() == 0)) {
	    		super.logWarning("External link found that does not have either a targetDocSerialNumber or targetDocNormCite");
	    		super.logInfo(new StringBuffer().append("Link was: ").append(printElementString(qName, atts)).toString());
	    	} else if(curIsExternal) {
    			curAtts.centRFlag = true;
    		}

    		// Defaults to empty so the equalsIgnoreCase test below can run.
    		curAtts.typeAttValue = atts.getValue(typeAtt);    		
    		if(curAtts.typeAttValue == null) {
    			curAtts.typeAttValue = "";
    		}

    		// These four stay null when absent; null or non-null is what selects the link kind
    		// below.
    		curAtts.fnTargetAttValue = atts.getValue(fnTargetAtt);    		
    		curAtts.fnRefAttValue = atts.getValue(fnRefAtt);    		
    		curAtts.centOAttValue = atts.getValue(centOAtt);
    		curAtts.centLbAttValue = atts.getValue(centLbAtt);

    		// correct problems with link markup when certain attributes are missing
    		if(curAtts.typeAttValue.equalsIgnoreCase("footnote")) {
	    		// For type footnote, the cent# and centO values are used as the fnTarget and fnRef
	    		// ids when those are absent, and the borrowed value is blanked so it is not also
	    		// treated as an internal link. Example: type=footnote, cent#=n3 and no fnTarget
	    		// give a footnote target with id n3.
	    		if((curAtts.fnTargetAttValue == null) && (curAtts.centLbAttValue != null)) {
	    			curAtts.fnTargetAttValue = curAtts.centLbAttValue;
	    			curAtts.centLbAttValue = "";
	        		curAtts.centFNTargetFlag = true;    			
	    		} else if ((curAtts.fnRefAttValue == null) && (curAtts.centOAttValue != null)) {
	    			curAtts.fnRefAttValue = curAtts.centOAttValue;
	    			curAtts.centOAttValue = "";
	        		curAtts.centFNRefFlag = true;    			
	    		} else if(curAtts.fnTargetAttValue != null) {
	    			curAtts.centFNTargetFlag = true;    			
	    		} else if (curAtts.fnRefAttValue != null) {
	    			curAtts.centFNRefFlag = true;    			
	    		}
    		} else {
		   		// Otherwise the first attribute present, in the order cent#, centO, fnTarget,
		   		// fnRef, decides the kind; any later ones are ignored.
		   		if(curAtts.centLbAttValue != null) {
		    		curAtts.centLbFlag = true;    			
		    	} else if(curAtts.centOAttValue != null) {
		    		curAtts.centOFlag = true;    			
		    	} else if(curAtts.fnTargetAttValue != null) {
	    			curAtts.centFNTargetFlag = true;    			
	    		} else if (curAtts.fnRefAttValue != null) {
	    			curAtts.centFNRefFlag = true;    			
	    		}
    		}
    		
    		// Footnote target: registers or looks up the id, marks its target as seen, and writes
    		// the opening footnote markup to the output at once, ahead of any buffered link text.
    		if(curAtts.centFNTargetFlag) {
    			curAtts.centFNTargetFlag = true;
	    		if(!fnTable.containsKey(curAtts.fnTargetAttValue)) {
		    		curLinkID = new CentAmpexMappingFilter.LinkID();
		    		curLinkID.id = curAtts.fnTargetAttValue;
	    			// When generating, the number is taken on first sight of the id, so a later
	    			// reference with the same id reuses it.
	    			if(generateNumb) {
	        			fnNumber = fnNumber + 1;
		    			curLinkID.numb = fnNumber;
		    		}
	    			curLinkID.targetFound = true; 
		    		fnTable.put(curAtts.fnTargetAttValue, curLinkID);		    		
	    		} else {
	    			curLinkID = (CentAmpexMappingFilter.LinkID)fnTable.get(curAtts.fnTargetAttValue);
	    			curLinkID.targetFound = true; 
	    		}
	    		
	    		String fnNumb = "";
	    		if(generateNumb) {
	    			Integer myNumb = new Integer(curLinkID.numb);
	    			fnNumb = myNumb.toString();
	    		} else {
	    			fnNumb = curLinkID.id;
	    			if(fnNumb.length() > MAXFNATTLENGTH) {
	    				super.logWarning("Footnote target attribute value '" + fnNumb + "' is too long to use in link markup, max length is " + MAXFNATTLENGTH + ", you may want to consider generating numbers.");
	    			}
	    		}
	    		
	    		// If the matching reference has already closed, its stored text is repeated here;
	    		// otherwise the number or id is used. Example with generated number 2 and no
	    		// stored text: %4A#FN;F2%4A#%4Ay, then prefix, 2 and postfix, then
	    		// %4Ay%4AoFN;B2%4Ao.
	    		String content = (String)fnContentTable.get(curAtts.fnTargetAttValue);
	    		if((content == null) || (content.length() == 0)) {
	    			content = fnNumb;
	    		}
	    		
	    		String start = "%4A#" + "FN;F" + fnNumb + "%4A#" + "%4Ay" + fnTargetPrefix + content + fnTargetPostfix + "%4Ay" + "%4Ao" + "FN;B" + fnNumb + "%4Ao";
	    		// Sent through super.characters rather than this class's characters, so it skips
	    		// the buffering and the stack.
	    		super.characters(start.toCharArray(), 0, start.length());
    		} else {
    			curAtts.fnTargetAttValue = "";
    		}    			
    		
    		// Footnote reference: only registered here; its markup is built in endElement once the
    		// reference text is known.
    		if(curAtts.centFNRefFlag) {
    			curAtts.centFNRefFlag = true;
	    		if(!fnTable.containsKey(curAtts.fnRefAttValue)) {
		    		curLinkID = new CentAmpexMappingFilter.LinkID();
		    		curLinkID.id = curAtts.fnRefAttValue;
	    			if(generateNumb) {
	        			fnNumber = fnNumber + 1;
		    			curLinkID.numb = fnNumber;
		    		}
	    			curLinkID.refFound = true; 
		    		fnTable.put(curAtts.fnRefAttValue, curLinkID);		    		
	    		} else {
	    			curLinkID = (CentAmpexMappingFilter.LinkID)fnTable.get(curAtts.fnRefAttValue);
	    			curLinkID.refFound = true; 
	    		}
    		} else {
    			curAtts.fnRefAttValue = "";
    		}
    		
    		// Internal reference (centO) and target (cent#) share centOTable, so whichever side
    		// appears first creates the entry and the other reuses its number.
    		if(curAtts.centOFlag) {
    			curAtts.centOFlag = true;
	    		if(!centOTable.containsKey(curAtts.centOAttValue)) {
		    		curLinkID = new CentAmpexMappingFilter.LinkID();
		    		curLinkID.id = curAtts.centOAttValue;
		    		if(generateNumb) {
		    			centONumber = centONumber + 1;
		    			curLinkID.numb = centONumber;
		    		}		    		
	    			curLinkID.refFound = true; 
		    		centOTable.put(curAtts.centOAttValue, curLinkID);
	    		} else {
    				curLinkID = null;
    				curLinkID = (CentAmpexMappingFilter.LinkID)centOTable.get(curAtts.centOAttValue);
    				curLinkID.refFound = true; 
	    		}
    		} else {
    			curAtts.centOAttValue = "";
    		}
    		
    		if(curAtts.centLbFlag) {
    			curAtts.centLbFlag = true;
	    		if(!centOTable.containsKey(curAtts.centLbAttValue)) {
		    		curLinkID = new CentAmpexMappingFilter.LinkID();
		    		curLinkID.id = curAtts.centLbAttValue;
		    		if(generateNumb) {
		    			centONumber = centONumber + 1;
		    			curLinkID.numb = centONumber;
		    		}		    		
	    			curLinkID.targetFound = true; 
		    		centOTable.put(curAtts.centLbAttValue, curLinkID);		    		
	    		} else {
    				curLinkID = null;
    				curLinkID = (CentAmpexMappingFilter.LinkID)centOTable.get(curAtts.centLbAttValue);
    				curLinkID.targetFound = true; 
	    		}
    		} else {
    			curAtts.centLbAttValue = "";
    		}
    	}
    		
    	// Only elements that took no link role forward their start tag; link elements lose their
    	// tags and are replaced by the character markup built in endElement and, for footnote
    	// targets, above.
    	if(!(curAtts.centFNRefFlag) && !(curAtts.centFNTargetFlag) && !(curAtts.centLbFlag) && !(curAtts.centOFlag) && !(curAtts.centRFlag)) {
    		super.startElement(uri, localName, qName, atts);
    	}
    	
    	
    	// before leaving, push the current atts reference onto the stack so that I can pull it off during the endElement
    	attsStack.push(curAtts);
    }
        
    /**
     * Pops the innermost open element's LinkAtts to inspect it and pushes it back, so the stack
     * ends unchanged.
     */
    public void characters(char[] ch, int start, int length)
        throws SAXException {

    	// process the content (either output or throw away) of the link... theoretically, the elements should be there.
    	curAtts = (CentAmpexMappingFilter.LinkAtts)attsStack.pop();
    	// The pop above removed the current element, so insideLink inspects only its ancestors;
    	// text of a plain element nested in a link therefore goes to the buffer too.
    	if(curAtts.centFNRefFlag || curAtts.centFNTargetFlag || curAtts.centLbFlag || curAtts.centOFlag || curAtts.centRFlag || insideLink()) {
    		// SAX may split text into several calls, so chunks accumulate until endElement.
    		// Text of elements nested in a link is buffered too, so it keeps its place in the link text.
    		valueContent.append(ch, start, length);
    	} else {
    		super.characters(ch, start, length);
    	}
    	attsStack.push(curAtts);
    }
    
    /**
     * Pops the LinkAtts pushed by the matching startElement; the same flags that swallowed the
     * start tag decide here whether to swallow the end tag, which keeps tags balanced downstream.
     */
    public void endElement(String uri, String localName, String qName)
        throws SAXException {

    	
    	curAtts = (CentAmpexMappingFilter.LinkAtts)attsStack.pop();
    	if(curAtts.centFNRefFlag || curAtts.centFNTargetFlag || curAtts.centLbFlag || curAtts.centOFlag || curAtts.centRFlag) {

        	// External markup wins: when centRFlag is set together with an internal or footnote
        	// flag, only this branch runs. Example: text Smith, source 0000000001, seq 0002,
        	// target 0000004821, type CA, no citation, pubId P1, no pin give
        	// %4AySmith%4Ay%4Ar0000000001;0002;0000004821;CA;;P1;%4Ar.
        	if(curAtts.centRFlag) { 
	    		
	    		// The link text becomes the visible part wrapped in %4Ay; the fields follow in a
	    		// fixed order separated by semicolons, and each empty one leaves two separators
	    		// side by side.
	    		valueContent.insert(0, "%4Ay");
	    		valueContent.append("%4Ay");
	    		valueContent.append("%4Ar");
	    		valueContent.append(curAtts.sourceDocSerialNumberAttValue + ";");
	    		valueContent.append(curAtts.seqNumberAttValue + ";");
	    		valueContent.append(curAtts.targetDocSerialNumberAttValue + ";");
	    		valueContent.append(curAtts.referenceTypeAttValue + ";");
	    		valueContent.append(curAtts.targetDocNormCiteAttValue + ";");
	    		valueContent.append(curAtts.pubIdAttValue + ";");
	    		valueContent.append(curAtts.pinPointPageAttValue);
	    		valueContent.append("%4Ar");
	    		
	    		
	    	} else if(curAtts.centOFlag) { 
	    		
	    		// Internal reference: the text is wrapped in %4Ay, followed by %4AoIN; and the
	    		// shared number or raw id. Example: text see above with numb 3 gives %4Aysee
	    		// above%4Ay%4AoIN;3%4Ao.
	    		valueContent.insert(0, "%4Ay");
	    		valueContent.append("%4Ay");
	    		valueContent.append("%4AoIN;");
	    		
	    		curLinkID = null;
	    		// The entry exists because startElement created or fetched it for this id.
	    		curLinkID = (CentAmpexMappingFilter.LinkID)centOTable.get(curAtts.centOAttValue);
    			if(generateNumb) {
	    			Integer myNumb = new Integer(curLinkID.numb);
	    			valueContent.append(myNumb.toString());
	    		} else {
	    			// Ids longer than 13 characters are only warned about and are written in full.
	    			if(curLinkID.id.length() > MAXINTERNALATTLENGTH) {
	    				super.logWarning("CentO attribute value '" + curLinkID.id + "' is too long to use in link markup, max length is " + MAXINTERNALATTLENGTH + ", you may want to consider generating numbers.");
	    			}
	    			valueContent.append(curLinkID.id);
	    		}
	    		valueContent.append("%4Ao");
	    		
	    	} else if(curAtts.centLbFlag) {
	    		
	    		// Internal target: the text stays unwrapped and the anchor %4A#IN;n%4A# follows
	    		// it, with n the same number its reference gets.
	    		valueContent.append("%4A#IN;");
	    		curLinkID = (CentAmpexMappingFilter.LinkID)centOTable.get(curAtts.centLbAttValue);
    			if(generateNumb) {
	    			Integer myNumb = new Integer(curLinkID.numb);
	    			valueContent.append(myNumb.toString());
	    		} else {
	    			if(curLinkID.id.length() > MAXINTERNALATTLENGTH) {
	    				super.logWarning("Cent# attribute value '" + curLinkID.id + "' is too long to use in link markup, max length is " + MAXINTERNALATTLENGTH + ", you may want to consider generating numbers.");
	    			}
	    			valueContent.append(curLinkID.id);
	    		}
	    		valueContent.append("%4A#");
	    		
	    	} else if (curAtts.centFNRefFlag) {
	    		
	    		// since this is FNReference markup, put the content into a hashtable so that if 
	    		// the corresponding target footnote markup is encountered later, add the footnote content in correctly
	    		fnContentTable.put(curAtts.fnRefAttValue, new String(valueContent.toString()));
	    		
	    		// The stored text is the raw link text, saved before any markup is added, so a
	    		// later target with this id repeats only the plain words.
	    		curLinkID = (CentAmpexMappingFilter.LinkID)fnTable.get(curAtts.fnRefAttValue);
	    		
	    		
	    		String fnNumb;
	    		if(generateNumb) {
	    			Integer myNumb = new Integer(curLinkID.numb);
	    			fnNumb = myNumb.toString();
	    		} else {
	    			fnNumb = curLinkID.id;
	    			if(fnNumb.length() > MAXFNATTLENGTH) {
	    				super.logWarning("Footnote reference attribute value '" + fnNumb + "' is too long to use in link markup, max length is " + MAXFNATTLENGTH + ", you may want to consider generating numbers.");
	    			}
	    		}

	    		// An empty reference shows the number or id as its text. Example: numb 1 with no
	    		// text gives %4A#FN;B1%4A#%4Ay, then prefix, 1 and postfix, then
	    		// %4Ay%4AoFN;F1%4Ao, the reverse of the target, which opens with F and closes with
	    		// B.
	    		if(valueContent.length() == 0) {
	    			valueContent.append(fnNumb);
	    		}

	    		String start = "%4A#" + "FN;B" + fnNumb + "%4A#" + "%4Ay" + fnRefPrefix;
	    		String end = fnRefPostfix + "%4Ay" + "%4Ao" + "FN;F" + fnNumb + "%4Ao";
	    		valueContent.insert(0, start);
	    		valueContent.append(end);
	    		
	    		
	    	} 
	    	// For footnote targets no branch above matches, so the buffered text simply follows
	    	// the markup already written in startElement.
	    	super.characters(valueContent.toString().toCharArray(), 0, valueContent.length());		    		
	    	// Emptying the buffer after each link keeps its text out of the next link.
	    	valueContent.delete(0, valueContent.length());
	    		
    	} else {
    		// Non-link elements, including those nested inside a link, forward their end tag.
    		super.endElement(uri, localName, qName);
    	}
    	
    	// no need to push here because any element that uses the chars and end methods should have a start and would have pushed
    }
    
    /**
     * Runs after the whole stream; entries come in Hashtable order, which is unspecified, so the
     * warnings can appear in any order. Only ids added since the last document element reset are
     * checked.
     */
    public void endDocument() throws SAXException {
    	Enumeration e = centOTable.elements();
    	// log internal links that fail to pair correctly
    	while(e.hasMoreElements()) {
    		curLinkID = (CentAmpexMappingFilter.LinkID)e.nextElement();
    		if(curLinkID.refFound == false) {
    			super.logWarning("Internal Link reference was not found for link id '" + curLinkID.id + "'");
    		}
    		if(curLinkID.targetFound == false) {
    			super.logWarning("Internal Link target was not found for link id '" + curLinkID.id + "'");
    		}
    	}
    	
    	// Footnote ids are checked the same way, with each missing side reported separately.
    	Enumeration e1 = fnTable.elements();
    	// log footnote links that fail to pair correctly
    	while(e1.hasMoreElements()) {
    		curLinkID = (CentAmpexMappingFilter.LinkID)e1.nextElement();
    		if(curLinkID.refFound == false) {
    			super.logWarning("Footnote Link reference was not found for link id '" + curLinkID.id + "'");
    		}
    		if(curLinkID.targetFound == false) {
    			super.logWarning("Footnote Link target was not found for link id '" + curLinkID.id + "'");
    		}
    	}
    	
    	// The downstream endDocument is called only after all pairing warnings are logged.
    	super.endDocument();
    }
    
    /**
     * Scans the stack from bottom to top and stops at the first enclosing link element.
     */
    private boolean insideLink() {
    	// True when any enclosing element on the stack is a link whose text is being buffered.
    	for(int i = 0; i < attsStack.size(); i++) {
    		CentAmpexMappingFilter.LinkAtts a = (CentAmpexMappingFilter.LinkAtts)attsStack.get(i);
    		if(a.centFNRefFlag || a.centFNTargetFlag || a.centLbFlag || a.centOFlag || a.centRFlag) {
    			return true;
    		}
    	}
    	return false;
    }
    
    /**
     * Rebuilds the start tag with its attributes, without escaping, only for the log text that
     * follows a warning. Example: <a web2-class="CENT-Y" pub="P1">.
     */
    private String printElementString(String qName, Attributes atts) {
    	String str = new StringBuffer().append("<").append(qName).toString();
		for(int i=0; i<atts.getLength(); i++) {
			str = new StringBuffer().append(str).append(" ").append(atts.getQName(i)).append("=\"").append(atts.getValue(i)).append("\"").toString();
		}
		str = new StringBuffer().append(str).append(">").toString();
		return str;
    }
}
