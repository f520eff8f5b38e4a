/*
 * Gathers statistics about the element names, attribute names and attribute values of an XML
 * document as SAX events pass through, and replaces the document's content with an HTML report of
 * them. startDocument resets every collection and reads the filter properties; startElement
 * records names, values and filtered attribute sets into shared lists; characters only adds to a
 * count. Neither source elements nor text are forwarded downstream. endDocument emits the whole
 * report as new SAX events through the superclass, then forwards the end of the document.
 * Duplicate checks are linear scans over ArrayLists, so the cost grows with the number of distinct
 * names and values.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.Element;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * A filter used to analyze
 * data in an xml dataset.  The filter scans an xml document and outputs information in HTML about
 * the elements and attributes used in the source document.  Attribute names and attribute values
 * along with their corresponding elements are displayed and culled for duplicates.  The number
 * of unique elements is also displayed.  Occurances
 * of elements with unique attributes are also listed.  The following information is
 * displayed:
 * <ul>
 * <li>input file name
 * <li>date of filter run
 * <li>filter properties used in run
 * 	<ul><li>output_unique_contexts (optional)
 *  <li>output_unique_attributes (optional)
 *  <li>only_look_for_attributes (optional)
 *  <li>exclude_attributes (optional)
 *	</ul>
 * <li>all unique attributes and corresponding values (optional)
 * <li>all unique element contexts consisting of the element and the complete set of unique attributes
 * with their attribute names and values (optional)
 * <li>the size of the file
 * <li>number of characters in the file
 * <li>number of unique elements
 * <li>number of unique attributes
 * </ul>
 * <p>
 * The following filter properties can be used to customize how the filter performs:
 * <ul>
 * <li>exclude_attributes - a list of attributes not to include in the report
 * <li>only_look_for_attributes - a list of attributes to include in the report
 * <li>output_unique_contexts - 1 or 0 (default 1) - unique contexts to be reported
 * <li>output_unique_attributes - 1 or 0 (default 1) - unique attributes to be reported
 * <li>output_date - 1 or 0 (default 1) 
 * </ul>
 *
 */

public class AttributeAnalysisReportFilter extends TLRFilterBase {

		/**
		 * Property names registered in init and read in startDocument; only_look_for_attributes
		 * and exclude_attributes are read as lists, the output_ ones as booleans that default to
		 * true.
		 */
		public static final String ONLY_LOOK_FOR_ATTRIBUTES =  "only_look_for_attributes";
		public static final String EXCLUDE_ATTRIBUTES =  "exclude_attributes";
		public static final String OUTPUT_UNIQUE_CONTEXTS =  "output_unique_contexts";
		public static final String OUTPUT_UNIQUE_ATTRIBUTES =  "output_unique_attributes";
		public static final String OUTPUT_DATE =  "output_date";

		// helper classes used to display unique attributes and attribute values along with
		// the elements that they exist in
		
		// this class holds all the elements that contain a certain attribute value
		protected class ElementsContainingAttValue implements Comparable{
			/**
			 * Text of one attribute value; equality and ordering of this holder go by this text
			 * alone.
			 */
			private StringBuffer value;
			/**
			 * StringBuffer names of the elements seen carrying this value, with no duplicates,
			 * kept in first-seen order until endDocument sorts a copy.
			 */
			private ArrayList elements;
			
			 /**
			  * Starts with an empty element list; startElement adds names after locating the
			  * stored instance.
			  */
			 public ElementsContainingAttValue(String val){
			    value = new StringBuffer(val);
			    elements = new ArrayList();
			  }
			 
			 public String getValue(){
			    return value.toString();
			  }

			 public ArrayList getElements(){
			    return elements;
			  }
			 
			 /**
			  * Compares value text through contentEquals, so two holders built separately for the
			  * same value are equal; ArrayList.contains and indexOf depend on this to find the
			  * stored instance.
			  */
			 public boolean equals(Object o){
				  ElementsContainingAttValue other = (ElementsContainingAttValue) o;
			    	return other.getValue().contentEquals(value);
			    }
			 
			 /**
			  * Orders by natural String order, which is case-sensitive: "B" sorts before "a".
			  */
			 public int compareTo(Object o){
				 ElementsContainingAttValue other = (ElementsContainingAttValue) o;
			    	return value.toString().compareTo(other.getValue());
			    }
		}
		
		// this class holds all the values for a certain attribute name
		protected class UniqueAttribute implements Comparable{
		  /**
		   * Attribute qualified name; equality and ordering use this text only.
		   */
		  private StringBuffer attName;
		  /**
		   * ElementsContainingAttValue entries, one per distinct value seen for this name.
		   */
		  private ArrayList values;
		  
		  public UniqueAttribute(String name){
		    attName = new StringBuffer(name);
		    values = new ArrayList();
		  }
		  
		  public String getName(){
		    return attName.toString();
		  }
		  
		  public ArrayList getValues(){
		    return values;
		  }
		  
		  /**
		   * Name-only equality lets startElement probe the list with a fresh object and then fetch
		   * the stored one holding the accumulated values.
		   */
		  public boolean equals(Object o){
			  UniqueAttribute other = (UniqueAttribute) o;
		    	return other.getName().contentEquals(attName);
		    }
		  
		  /**
		   * Natural String order on the name, used by Collections.sort in endDocument to order the
		   * report rows.
		   */
		  public int compareTo(Object o){
				UniqueAttribute other = (UniqueAttribute) o;
		    	return attName.toString().compareTo(other.getName());
		    }
		}
		
		/**
		 * Reused buffer holding only the name of the latest start tag; since endElement records
		 * nothing, no nesting is tracked.
		 */
		private StringBuffer currentElement = new StringBuffer();
		/**
		 * Sum of the lengths of all character events, so whitespace between tags counts but markup
		 * and attribute values do not.
		 */
		private int numbChars=0;
		/**
		 * Read from the properties at each startDocument and consulted both while collecting and
		 * while writing the report.
		 */
		private boolean outputContext;
		private boolean outputUniqueAtts;
		private boolean outputDate;
		/**
		 * Never null after startDocument: an empty list stands for an absent property, so later
		 * size checks need no null test.
		 */
		private List excludeAttList;
		private List onlyRptAttList;
		
		/**
		 * UniqueAttribute entries, only for names that pass the include/exclude rule, and only
		 * filled when unique attributes are output.
		 */
		private ArrayList uniqueAtts = new ArrayList();
		/**
		 * StringBuffer element names, one per distinct name; only its size appears in the report.
		 */
		private ArrayList uniqueElements = new ArrayList();
		/**
		 * Element objects pairing a name with its filtered attribute set; duplicates are judged by
		 * Element's equals.
		 */
		private ArrayList uniqueContexts = new ArrayList();
		/**
		 * Every distinct attribute name seen, whatever the filters or output flags; its size is
		 * the report's unique attribute count.
		 */
		private ArrayList uniqueAttNames = new ArrayList();
		 
		/**
		 * Never filled, passed for tags written without attributes.
		 */
		private AttributesImpl emptyAtts = new AttributesImpl();
		/**
		 * Scratch attribute set shared by every generated tag; each use clears it first, except
		 * the first meta tag, which relies on the clear in startDocument.
		 */
		private AttributesImpl curAtts = new AttributesImpl();
		private String curText;
		/**
		 * One-character arrays filled in startDocument so a single non-breaking space or ampersand
		 * can be sent as its own character event.
		 */
		private char [] nbspChar = new char [1];
		private char [] ampChar = new char [1];

		/**
		 * Both constructors end in init so the five property names are registered however the
		 * filter is built.
		 */
		public AttributeAnalysisReportFilter() {
			super();
			init();
		}

		public AttributeAnalysisReportFilter(XMLReader parent) {
			super(parent);
			init();
		}

		/**
		 * Registers the property names this filter accepts; the values themselves are read later
		 * in startDocument.
		 */
		private void init() {
			setRecognizedProperty(ONLY_LOOK_FOR_ATTRIBUTES);
			setRecognizedProperty(EXCLUDE_ATTRIBUTES);
			setRecognizedProperty(OUTPUT_UNIQUE_CONTEXTS);
			setRecognizedProperty(OUTPUT_UNIQUE_ATTRIBUTES);
			setRecognizedProperty(OUTPUT_DATE);
		}

		/**
		 * Forwards the start event first, then resets all per-document state, so one instance can
		 * process several documents in turn.
		 */
		public void startDocument() throws SAXException {
			super.startDocument();

			// Clearing here matters because the lists and counter are fields that would otherwise
			// carry totals over from a previous document.
			numbChars=0;
			uniqueAtts.clear();
			uniqueElements.clear();
			uniqueContexts.clear();
			uniqueAttNames.clear();
			curAtts.clear();

			// The arrays are filled again on each run; their contents never change afterwards.
			nbspChar[0]='\u00A0';   // non-breaking space char
			ampChar[0]='\u0026';
			
			// Each flag falls back to true, so all report sections are on unless a property turns
			// them off.
			outputContext = getBooleanValue(OUTPUT_UNIQUE_CONTEXTS,true);
			outputUniqueAtts = getBooleanValue(OUTPUT_UNIQUE_ATTRIBUTES,true);
			outputDate = getBooleanValue(OUTPUT_DATE,true);
		    // The include list is taken only when the property exists; otherwise an empty list
		    // means no include restriction.
		    if (propertyExists(ONLY_LOOK_FOR_ATTRIBUTES))
		    	onlyRptAttList =getListValue(ONLY_LOOK_FOR_ATTRIBUTES);
		    else
		    	onlyRptAttList = new ArrayList();
		    // Same pattern for the exclude list, which only takes effect when the include list is
		    // empty.
		    if (propertyExists(EXCLUDE_ATTRIBUTES))
		    	excludeAttList = getListValue(EXCLUDE_ATTRIBUTES);
		    else
		    	excludeAttList = new ArrayList();

		}
		
		/**
		 * Records statistics for one start tag and does not pass it on, so the source markup never
		 * reaches downstream handlers.
		 */
		public void startElement(String namespaceURI, String localName,
				String qualifiedName, Attributes atts) throws SAXException {

			// Empties the shared buffer so the new name does not append to the previous one.
			if (currentElement.length()>0)
				currentElement.delete(0, currentElement.length());
			// Without a namespace the qualified name is kept; with one the local name is kept, so
			// a prefix such as x:item is stored as item.
			if ("".equals(namespaceURI))
				currentElement.append(qualifiedName);
			else
				currentElement.append(localName);
			
			// Scratch results of findStringInBufferList; -1 means not found.
			int uniqueAttIndex;
			int uniqueElementIndex;

		    // Walks every attribute of this tag, using its qualified name throughout.
		    for(int i=0; i < atts.getLength(); i++){
		    	// see if the attribute has been added to the unique attributes list yet
		    	uniqueAttIndex = findStringInBufferList(atts.getQName(i),uniqueAttNames);
		    	// if the attribute hasn't been added yet then add it to the unique attributes list
		    	if (uniqueAttIndex == -1){
		    		// The total name list is filled before any filtering, so excluded names still
		    		// count in the report's unique attribute number.
		    		uniqueAttNames.add(new StringBuffer(atts.getQName(i)));
		    	}
		    	// find out whether to output the unique attribute info
		    	if (outputUniqueAtts){
		    		// check the only list versus the exclusion list
		    		if (((onlyRptAttList.size() <= 0) && (excludeAttList.size() <= 0)) || 
		    				((onlyRptAttList.size() > 0) && (onlyRptAttList.contains(atts.getQName(i)))) ||
		    				((onlyRptAttList.size() <= 0) && (!excludeAttList.contains(atts.getQName(i))))){
		    			// The condition above means a non-empty include list alone decides;
		    			// otherwise the exclude list decides. With include [id] and exclude
		    			// [lang], id passes and lang and class are dropped; with only exclude
		    			// [lang], everything but lang passes.
		    			UniqueAttribute myAtt = new UniqueAttribute(atts.getQName(i));
		    			// see if this Unique att already exists
		    			if (!uniqueAtts.contains(myAtt)){
		    				uniqueAtts.add(myAtt);
		    			}
		    			// load the proper unique att in the local MyAtt var
		    			myAtt = (UniqueAttribute)(uniqueAtts.get(uniqueAtts.indexOf(myAtt)));
		    			ArrayList vals = myAtt.getValues();
		    			// Same probe-then-fetch pattern for the value inside this attribute's
		    			// value list.
		    			ElementsContainingAttValue myVal = new ElementsContainingAttValue(atts.getValue(i));
		    			if (!vals.contains(myVal)){
		    				vals.add(myVal);
		    			}
		    			// load correct value in the local MyVal variable
		    			myVal = (ElementsContainingAttValue)(vals.get(vals.indexOf(myVal)));
		    			ArrayList elements = myVal.getElements();
				    	// Adds the current element name to this value's list only once; for
				    	// instance, two para tags with lang="en" leave just one para entry.
				    	if (findStringInBufferList(currentElement.toString(),elements) == -1){
				    		elements.add(new StringBuffer(currentElement.toString()));
				    	}
		    		}
		    	}
		    }
		    	// see if the element has been added to the unique elements list yet
		    	uniqueElementIndex = findStringInBufferList(currentElement.toString(),uniqueElements);
		    	// if the element hasn't been added yet then add it to the unique elements list
		    	if (uniqueElementIndex == -1){
		    		uniqueElements.add(new StringBuffer(currentElement.toString()));
		    	}

			    // Add Element to unique contexts if necessary
			    if (outputContext){
			    	// Works on a copy so that removing filtered attributes leaves the parser's
			    	// Attributes untouched.
			    	AttributesImpl myAtts = new AttributesImpl(atts);
			    	// see if they are useing the "only_look_for_attributes" property
			    	if (onlyRptAttList.size() > 0){
			    		// remove any attribute that isn't in the allowed list
			    		for(int i=0;i < myAtts.getLength();i++)
			    			if (!onlyRptAttList.contains(myAtts.getQName(i))){
			    				// Removing shifts later attributes down one place, so the index
			    				// steps back to recheck the same slot. With [a,b,c] and include
			    				// [c], a is removed at 0, b then sits at 0 and is removed, and c
			    				// stays.
			    				myAtts.removeAttribute(i);
			    				i--;
			    			}
			    	}
			    	// otherwise delete any attributes that are on the exclude list
			    	else if (excludeAttList.size() > 0)
			    		for(int i=0;i < myAtts.getLength();i++){
			    			// Exclude list is applied only when no include list is given, matching
			    			// the rule used for unique attributes.
			    			if (excludeAttList.contains(myAtts.getQName(i))){
			    				myAtts.removeAttribute(i);
			    				i--;
			    			}	
			    		}
			    		
			    	// only add an element to the unique contexts list if
			    	// we are reporting all attributes or there are included
			    	// attributes left in the list
			    	if (((onlyRptAttList.size() <= 0) && (excludeAttList.size() <= 0)) || (myAtts.getLength() > 0)){
						// Element text is empty because only name and attributes define a context
						// here.
						Element thisElement = new Element(currentElement.toString(),myAtts,"");
						if (!uniqueContexts.contains(thisElement))
							uniqueContexts.add(thisElement);
			    	}
			    }

		}
			    
		/**
		 * Only the count is kept; the text itself is not forwarded.
		 */
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// No overflow check: the count is a plain int.
			numbChars +=length;
		}
		
		/**
		 * End tags are neither forwarded nor used; the next startElement overwrites
		 * currentElement.
		 */
		public void endElement(String namespaceURI, String localName,
				String qualifiedName) throws SAXException {
		}
		
		/**
		 * Writes the entire HTML report as SAX events through the superclass, using the data
		 * gathered since startDocument, then forwards the end of the document last so every report
		 * tag is closed first.
		 */
		public void endDocument() throws SAXException {
		    // Calendar and format both use the default time zone, so the run time shows in the
		    // machine's local zone.
		    Calendar cal = Calendar.getInstance(TimeZone.getDefault());
		    String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
		    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT.toString());
		    sdf.setTimeZone( TimeZone.getDefault() );
		    StringBuffer inputFile = new StringBuffer();
		    // Without a context the input file cell is written empty.
		    if (context!=null)
		    	inputFile.append(context.getInputFilepath());
		    

			// Root and head elements; every tag opened here is closed in matching order before
			// super.endDocument.
			super.startElement("","html","html",emptyAtts);
			super.startElement("","head","head",emptyAtts);
				// curAtts is assumed empty at this point, which the clear in startDocument
				// guarantees.
				curAtts.addAttribute("","http-equiv","http-equiv","CDATA","Content-Language");
				curAtts.addAttribute("","content","content","CDATA","en-us");
				super.startElement("","meta","meta",curAtts);
				super.endElement("", "meta","meta");
				// Cleared between tags because curAtts is shared; leftover attributes would attach
				// to the next tag.
				curAtts.clear();
				curAtts.addAttribute("","http-equiv","http-equiv","CDATA","Content-Type");
				curAtts.addAttribute("","content","content","CDATA","text/html");
				curAtts.addAttribute("","charset","charset","CDATA","UTF-8");
				super.startElement("","meta","meta",curAtts);
				super.endElement("", "meta","meta");
				// The same title text is used for the page title and the h1 heading.
				super.startElement("","title","title",emptyAtts);
					curText="Attribute Analysis Report";
					super.characters(curText.toCharArray(),0,curText.length());
				super.endElement("", "title","title");
			super.endElement("", "head","head");
			super.startElement("","body","body",emptyAtts);
				super.startElement("","h1","h1",emptyAtts);
					curText = "Attribute Analysis Report";
					super.characters(curText.toCharArray(),0,curText.length());
				super.endElement("", "h1","h1");
				// Unique attributes section: a header row, then one row per attribute name holding
				// a nested table of its values.
				if (outputUniqueAtts){
					super.startElement("","h2","h2",emptyAtts);
						curText = "Unique Attributes:";
						super.characters(curText.toCharArray(),0,curText.length());
					super.endElement("", "h2","h2");
					
					//*** main table for unique atts
					curAtts.clear();
					// Paragraph wrapper for the main table; closed at the end of this section.
					curAtts.addAttribute("","align","align","CDATA","center");
					super.startElement("","p","p",curAtts);
					curAtts.clear();
					curAtts.addAttribute("","border","border","CDATA","1");
					curAtts.addAttribute("","cellpadding","cellpadding","CDATA","0");
					curAtts.addAttribute("","width","width","CDATA","90%");
					super.startElement("","table","table",curAtts);
						curAtts.clear();
						curAtts.addAttribute("","valign","valign","CDATA","top");
						super.startElement("","tr","tr",curAtts);
							curAtts.clear();
							curAtts.addAttribute("","width","width","CDATA","25%");
							super.startElement("","td","td",curAtts);
								curAtts.clear();
								curAtts.addAttribute("","size","size","CDATA","4");
								super.startElement("","font","font",curAtts);
									curText = "Attribute Name";
									super.characters(curText.toCharArray(),0,curText.length());
								super.endElement("", "font","font");
							super.endElement("", "td","td");
							curAtts.clear();
							curAtts.addAttribute("","width","width","CDATA","75%");
							super.startElement("","td","td",curAtts);
								curAtts.clear();
								curAtts.addAttribute("","align","align","CDATA","center");
								super.startElement("","p","p",curAtts);
									curAtts.clear();
									curAtts.addAttribute("","size","size","CDATA","4");
									super.startElement("","font","font",curAtts);
										curText = "Attribute Properties";
										super.characters(curText.toCharArray(),0,curText.length());
									super.endElement("", "font","font");
								super.endElement("", "p","p");
								// *** nested table to hold properties of the attributes ***
								curAtts.clear();
								curAtts.addAttribute("","border","border","CDATA","0");
								curAtts.addAttribute("","cellpadding","cellpadding","CDATA","0");
								curAtts.addAttribute("","width","width","CDATA","100%");
								super.startElement("","table","table",curAtts);
									curAtts.clear();
									curAtts.addAttribute("","valign","valign","CDATA","top");
									super.startElement("","tr","tr",curAtts);
										curAtts.clear();
										curAtts.addAttribute("","width","width","CDATA","75%");
										super.startElement("","td","td",curAtts);
											super.startElement("","b","b",emptyAtts);
											curText = "Value";
											super.characters(curText.toCharArray(),0,curText.length());
											super.endElement("", "b","b");
										super.endElement("", "td","td");
										curAtts.clear();
										curAtts.addAttribute("","width","width","CDATA","25%");
										super.startElement("","td","td",curAtts);
											super.startElement("","b","b",emptyAtts);
											curText = "Elements Containing Att ";
											super.characters(curText.toCharArray(),0,curText.length());
											// The ampersand goes out as a separate one-character
											// event between the two text pieces.
											super.characters(ampChar,0,1);
											curText = " Val";
											super.characters(curText.toCharArray(),0,curText.length());
											super.endElement("", "b","b");
										super.endElement("", "td","td");
									super.endElement("", "tr", "tr");
								super.endElement("", "table", "table");
								// *** end of nested table for att properties ***
							super.endElement("", "td","td");
						super.endElement("", "tr", "tr");
						// sort and print  all the attribute data
						Collections.sort(uniqueAtts);
						// one row per attribute value, with the elements that use it
						// listed in a single cell
						Iterator iter = uniqueAtts.iterator();
					    UniqueAttribute curAtt;
						// Each pass writes one outer row: the name cell, then a cell with that
						// name's values.
						while (iter.hasNext())	{	
							curAtts.clear();
							curAtts.addAttribute("","valign","valign","CDATA","top");
							super.startElement("","tr","tr",curAtts);							
								curAtt=(UniqueAttribute)(iter.next());
								curAtts.clear();
								curAtts.addAttribute("","width","width","CDATA","25%");
								super.startElement("","td","td",curAtts);
								// The name is sent as characters, so any escaping is left to the
								// downstream handler.
								super.characters(curAtt.getName().toCharArray(),0,curAtt.getName().length());
							super.endElement("", "td", "td");
							curAtts.clear();
							curAtts.addAttribute("","width","width","CDATA","75%");
							super.startElement("","td","td",curAtts);
								ArrayList vals=curAtt.getValues();
								// A name can have an empty value list only if no value was
								// recorded, in which case the cell gets a single non-breaking
								// space instead of an empty table.
								if (vals.size() > 0){
									// Values are sorted in place by text with the same
									// case-sensitive order.
									Collections.sort(vals);
									// *** start second level of nested table for each row of attribute properties ***
									curAtts.clear();
									curAtts.addAttribute("","cellpadding","cellpadding","CDATA","0");
									curAtts.addAttribute("","width","width","CDATA","100%");
									curAtts.addAttribute("","cellspacing","cellspacing","CDATA","0");
									super.startElement("","table","table",curAtts);
									Iterator valsIter = vals.iterator();
									ElementsContainingAttValue curVal;
									// One inner row per distinct value: the value on the left, the
									// elements carrying it on the right.
									while (valsIter.hasNext()){
										curVal = (ElementsContainingAttValue)(valsIter.next());
											curAtts.clear();
											curAtts.addAttribute("","valign","valign","CDATA","top");
											super.startElement("","tr","tr",curAtts);
												curAtts.clear();
												curAtts.addAttribute("","width","width","CDATA","75%");
												super.startElement("","td","td",curAtts);
													super.characters(curVal.getValue().toCharArray(),0,curVal.getValue().length());
												super.endElement("", "td","td");
												ArrayList elements= curVal.getElements();
												// Copies the StringBuffer names into Strings so
												// Collections.sort orders them by text without
												// touching the stored list.
												ArrayList sortedElements = new ArrayList();
												for (int i=0; i < elements.size();i++){
													StringBuffer curElement =(StringBuffer)(elements.get(i));
													sortedElements.add(curElement.toString());
												}
												curAtts.clear();
												curAtts.addAttribute("","width","width","CDATA","25%");
												super.startElement("","td","td",curAtts);
													Collections.sort(sortedElements);
													Iterator elementsIter = sortedElements.iterator();
													// following will put elements in one td and 
													// separate them by comma delimiters
													while (elementsIter.hasNext()){
														// Writes names with a comma and space between them
														// but not after the last: elements title and para
														// give "para, title".
														curText = elementsIter.next().toString();
														super.characters(curText.toCharArray(),0,curText.length());
														if (elementsIter.hasNext()){
															curText = ", ";
															super.characters(curText.toCharArray(),0,curText.length());
														}
												}
									            super.endElement("", "td", "td");
									          super.endElement("", "tr", "tr");
									    }
									// Closes the inner value table opened for this attribute name.
									super.endElement("", "table", "table");
									// *** end of nested table for each row of att properties ***
								}
								else
									super.characters(nbspChar,0,1);
								super.endElement("", "td", "td");
							super.endElement("", "tr", "tr");
							
						}
					// Closes the main unique attributes table and its paragraph.
					super.endElement("", "table", "table");
					super.endElement("", "p", "p");
				}

				// Unique contexts section, built the same way: a header row, then one row per
				// element context.
				if (outputContext){
				
					super.startElement("","h2","h2",emptyAtts);
					curText = "Unique Element/Attribute Contexts:";
					super.characters(curText.toCharArray(),0,curText.length());
				super.endElement("", "h2","h2");
				
				//*** main table for unique contexts
				curAtts.clear();
				curAtts.addAttribute("","align","align","CDATA","center");
				super.startElement("","p","p",curAtts);
				curAtts.clear();
				curAtts.addAttribute("","border","border","CDATA","1");
				curAtts.addAttribute("","cellpadding","cellpadding","CDATA","0");
				curAtts.addAttribute("","width","width","CDATA","90%");
				super.startElement("","table","table",curAtts);
					curAtts.clear();
					curAtts.addAttribute("","valign","valign","CDATA","top");
					super.startElement("","tr","tr",curAtts);
						curAtts.clear();
						curAtts.addAttribute("","width","width","CDATA","25%");
						super.startElement("","td","td",curAtts);
							curAtts.clear();
							curAtts.addAttribute("","size","size","CDATA","4");
							super.startElement("","font","font",curAtts);
								curText = "Element Name";
								super.characters(curText.toCharArray(),0,curText.length());
							super.endElement("", "font","font");
						super.endElement("", "td","td");
						curAtts.clear();
						curAtts.addAttribute("","width","width","CDATA","75%");
						super.startElement("","td","td",curAtts);
							curAtts.clear();
							curAtts.addAttribute("","align","align","CDATA","center");
							super.startElement("","p","p",curAtts);
								curAtts.clear();
								curAtts.addAttribute("","size","size","CDATA","4");
								super.startElement("","font","font",curAtts);
									curText = "Attributes";
									super.characters(curText.toCharArray(),0,curText.length());
								super.endElement("", "font","font");
							super.endElement("", "p","p");
							// *** nested table to hold properties of the attributes ***
							curAtts.clear();
							curAtts.addAttribute("","border","border","CDATA","0");
							curAtts.addAttribute("","cellpadding","cellpadding","CDATA","0");
							curAtts.addAttribute("","width","width","CDATA","100%");
							super.startElement("","table","table",curAtts);
								curAtts.clear();
								curAtts.addAttribute("","valign","valign","CDATA","top");
								super.startElement("","tr","tr",curAtts);
									curAtts.clear();
									curAtts.addAttribute("","width","width","CDATA","25%");
									super.startElement("","td","td",curAtts);
										super.startElement("","b","b",emptyAtts);
										curText = "Name";
										super.characters(curText.toCharArray(),0,curText.length());
										super.endElement("", "b","b");
									super.endElement("", "td","td");
									curAtts.clear();
									curAtts.addAttribute("","width","width","CDATA","75%");
									super.startElement("","td","td",curAtts);
										super.startElement("","b","b",emptyAtts);
										curText = "Value";
										super.characters(curText.toCharArray(),0,curText.length());
										super.endElement("", "b","b");
									super.endElement("", "td","td");
								super.endElement("", "tr", "tr");
							super.endElement("", "table", "table");
							// *** end of nested table for att properties ***
						super.endElement("", "td","td");
					super.endElement("", "tr", "tr");
					// sort and print  all the context elements and attributes data
					Collections.sort(uniqueContexts);
				Iterator iter = uniqueContexts.iterator();
				Element nextElement;
				while (iter.hasNext())	{	
					curAtts.clear();
					curAtts.addAttribute("","valign","valign","CDATA","top");
					super.startElement("","tr","tr",curAtts);							
					nextElement=(Element)(iter.next());
						curAtts.clear();
						curAtts.addAttribute("","width","width","CDATA","25%");
						super.startElement("","td","td",curAtts);
						// Name cell for the context; the same element name appears in several rows
						// when its attribute sets differ.
						super.characters(nextElement.getName().toCharArray(),0,nextElement.getName().length());
						super.endElement("", "td", "td");
						curAtts.clear();
						curAtts.addAttribute("","width","width","CDATA","75%");
						super.startElement("","td","td",curAtts);
						// These are the filtered attributes saved in startElement, not the
						// original set.
						AttributesImpl nextAtts = nextElement.getAtts();
						if (nextAtts.getLength() > 0){
							// Names are copied out and sorted so each context lists its attributes
							// alphabetically, whatever order they had in the tag.
							ArrayList attNames = new ArrayList();
							for (int i=0; i < nextAtts.getLength();i++){
								attNames.add(nextAtts.getQName(i));
							}
							Collections.sort(attNames);
							// *** start second level of nested table ***
							curAtts.clear();
							curAtts.addAttribute("","cellpadding","cellpadding","CDATA","0");
							curAtts.addAttribute("","width","width","CDATA","100%");
							curAtts.addAttribute("","cellspacing","cellspacing","CDATA","0");
							super.startElement("","table","table",curAtts);
							Iterator  attNameIter = attNames.iterator();
							// Reused buffer holding the attribute name of the current inner row.
							StringBuffer curAttName =new StringBuffer();
							while (attNameIter.hasNext()){
								curAttName.delete(0,curAttName.length());
								curAttName.append(attNameIter.next().toString());
								curAtts.clear();
								curAtts.addAttribute("","valign","valign","CDATA","top");
								super.startElement("","tr","tr",curAtts);
									curAtts.clear();
									curAtts.addAttribute("","width","width","CDATA","25%");
									super.startElement("","td","td",curAtts);
										super.characters(curAttName.toString().toCharArray(),0,curAttName.toString().length());
									super.endElement("", "td","td");
									curAtts.clear();
									curAtts.addAttribute("","width","width","CDATA","75%");
									super.startElement("","td","td",curAtts);
										// Looks the value up by qualified name; the name came from
										// this same attribute set, so getIndex finds it. For
										// name="x" the cell shows x.
										super.characters(nextAtts.getValue(nextAtts.getIndex(curAttName.toString())).toCharArray(),0,nextAtts.getValue(nextAtts.getIndex(curAttName.toString())).length());
									super.endElement("", "td", "td");
								super.endElement("", "tr", "tr");
							}
							super.endElement("", "table", "table");
							// *** end of second level of nested table ***
						}
						else
							super.characters(nbspChar,0,1);
						super.endElement("", "td", "td");
					super.endElement("", "tr", "tr");
					
				}
			// Closes the contexts table and its paragraph.
			super.endElement("", "table", "table");
			super.endElement("", "p", "p");
		}

				
						// Run information table, written whatever the flags: input file, date, any
						// properties that were set, then size and counts.
						curAtts.clear();
						curAtts.addAttribute("","border","border","CDATA","0");
						curAtts.addAttribute("","cellpadding","cellpadding","CDATA","0");
						curAtts.addAttribute("","width","width","CDATA","100%");
						super.startElement("","table","table",curAtts);
							curAtts.clear();
							curAtts.addAttribute("","valign","valign","CDATA","top");
							super.startElement("","tr","tr",curAtts);
								curAtts.clear();
								curAtts.addAttribute("","width","width","CDATA","25%");
								super.startElement("","td","td",curAtts);
									super.startElement("","b","b",emptyAtts);
									curAtts.clear();
									curAtts.addAttribute("","size","size","CDATA","4");
									super.startElement("","font","font",curAtts);
									curText = "Input File:";
										super.characters(curText.toCharArray(),0,curText.length());
									super.endElement("", "font","font");
									super.endElement("", "b","b");
								super.endElement("", "td","td");
								curAtts.clear();
								curAtts.addAttribute("","width","width","CDATA","75%");
								super.startElement("","td","td",curAtts);
									// Input path taken from the context in the opening lines, or
									// empty when there was none.
									super.characters(inputFile.toString().toCharArray(),0,inputFile.toString().length());
								super.endElement("", "td","td");
							super.endElement("", "tr","tr");
							curAtts.clear();
							curAtts.addAttribute("","valign","valign","CDATA","top");
							super.startElement("","tr","tr",curAtts);
								curAtts.clear();
								curAtts.addAttribute("","width","width","CDATA","25%");
								super.startElement("","td","td",curAtts);
									super.startElement("","b","b",emptyAtts);
									curAtts.clear();
									curAtts.addAttribute("","size","size","CDATA","4");
									super.startElement("","font","font",curAtts);
									curText = "Date ";
										super.characters(curText.toCharArray(),0,curText.length());
										super.characters(ampChar,0,1);
										curText = " Time:";
										super.characters(curText.toCharArray(),0,curText.length());
										super.endElement("", "font","font");
									super.endElement("", "b","b");
								super.endElement("", "td","td");
								curAtts.clear();
								curAtts.addAttribute("","width","width","CDATA","75%");
								super.startElement("","td","td",curAtts);
								// The row is always written; with output_date off, its value cell
								// stays empty.
								if (outputDate){
										// The formatted time is computed twice, once for the text
										// and once for the length, from the same calendar instant,
										// so both agree.
										super.characters( sdf.format( cal.getTime() ).toCharArray(),0,sdf.format( cal.getTime() ).length());
								}
								super.endElement("","td","td");
							super.endElement("", "tr", "tr");

						// Shows the property's raw string, not the parsed flag, and only when it
						// exists and is non-empty.
						if (propertyExists(OUTPUT_UNIQUE_CONTEXTS) && (getStringValue(OUTPUT_UNIQUE_CONTEXTS).length() > 0)){
							curAtts.clear();
							curAtts.addAttribute("","valign","valign","CDATA","top");
							super.startElement("","tr","tr",curAtts);
								curAtts.clear();
								curAtts.addAttribute("","width","width","CDATA","25%");
								super.startElement("","td","td",curAtts);
									super.startElement("","b","b",emptyAtts);
									curAtts.clear();
									curAtts.addAttribute("","size","size","CDATA","4");
									super.startElement("","font","font",curAtts);
									curText = "Output Context:";
										super.characters(curText.toCharArray(),0,curText.length());
									super.endElement("", "font","font");
									super.endElement("", "b","b");
								super.endElement("", "td","td");
								curAtts.clear();
								curAtts.addAttribute("","width","width","CDATA","75%");
								super.startElement("","td","td",curAtts);
									super.characters(getStringValue(OUTPUT_UNIQUE_CONTEXTS).toCharArray(),0,getStringValue(OUTPUT_UNIQUE_CONTEXTS).length());
								super.endElement("","td","td");
						super.endElement("", "tr", "tr");
					}


					
						// Same pattern for the unique attributes property.
						if (propertyExists(OUTPUT_UNIQUE_ATTRIBUTES) && (getStringValue(OUTPUT_UNIQUE_ATTRIBUTES).length() > 0)){
							curAtts.clear();
							curAtts.addAttribute("","valign","valign","CDATA","top");
							super.startElement("","tr","tr",curAtts);
								curAtts.clear();
								curAtts.addAttribute("","width","width","CDATA","25%");
								super.startElement("","td","td",curAtts);
									super.startElement("","b","b",emptyAtts);
									curAtts.clear();
									curAtts.addAttribute("","size","size","CDATA","4");
									super.startElement("","font","font",curAtts);
									curText = "Unique Attributes:";
										super.characters(curText.toCharArray(),0,curText.length());
									super.endElement("", "font","font");
								super.endElement("", "b","b");
								super.endElement("", "td","td");
								curAtts.clear();
								curAtts.addAttribute("","width","width","CDATA","75%");
								super.startElement("","td","td",curAtts);
									super.characters(getStringValue(OUTPUT_UNIQUE_ATTRIBUTES).toCharArray(),0,getStringValue(OUTPUT_UNIQUE_ATTRIBUTES).length());
								super.endElement("","td","td");
						super.endElement("", "tr", "tr");
					}

						// Shows the include list when one was given; the else branch shows the
						// exclude list only otherwise, matching the filtering rule in
						// startElement.
						if (propertyExists(ONLY_LOOK_FOR_ATTRIBUTES) && (onlyRptAttList.size() > 0)){
							curAtts.clear();
							curAtts.addAttribute("","valign","valign","CDATA","top");
							super.startElement("","tr","tr",curAtts);
								curAtts.clear();
								curAtts.addAttribute("","width","width","CDATA","25%");
								super.startElement("","td","td",curAtts);
									super.startElement("","b","b",emptyAtts);
									curAtts.clear();
									curAtts.addAttribute("","size","size","CDATA","4");
									super.startElement("","font","font",curAtts);
									curText = "Only Reported Attributes:";
										super.characters(curText.toCharArray(),0,curText.length());
									super.endElement("", "font","font");
								super.endElement("", "b","b");
								super.endElement("", "td","td");
								curAtts.clear();
								curAtts.addAttribute("","width","width","CDATA","75%");
								super.startElement("","td","td",curAtts);
									super.characters(getStringValue(ONLY_LOOK_FOR_ATTRIBUTES).toCharArray(),0,getStringValue(ONLY_LOOK_FOR_ATTRIBUTES).length());
								super.endElement("","td","td");
						super.endElement("", "tr", "tr");
					}
						else if (propertyExists(EXCLUDE_ATTRIBUTES) && (excludeAttList.size() > 0)){
							curAtts.clear();
							curAtts.addAttribute("","valign","valign","CDATA","top");
							super.startElement("","tr","tr",curAtts);
								curAtts.clear();
								curAtts.addAttribute("","width","width","CDATA","25%");
								super.startElement("","td","td",curAtts);
									super.startElement("","b","b",emptyAtts);
									curAtts.clear();
									curAtts.addAttribute("","size","size","CDATA","4");
									super.startElement("","font","font",curAtts);
									curText = "Excluded Attributes:";
										super.characters(curText.toCharArray(),0,curText.length());
									super.endElement("", "font","font");
								super.endElement("", "b","b");
								super.endElement("", "td","td");
								curAtts.clear();
								curAtts.addAttribute("","width","width","CDATA","75%");
								super.startElement("","td","td",curAtts);
									super.characters(getStringValue(EXCLUDE_ATTRIBUTES).toCharArray(),0,getStringValue(EXCLUDE_ATTRIBUTES).length());
								super.endElement("","td","td");
						super.endElement("", "tr", "tr");
					}


					
						// The Size of File row is underlined as well as bold; its value cell
						// carries only a non-breaking space.
						curAtts.clear();
						curAtts.addAttribute("","valign","valign","CDATA","top");
						super.startElement("","tr","tr",curAtts);
							curAtts.clear();
							curAtts.addAttribute("","width","width","CDATA","25%");
							super.startElement("","td","td",curAtts);
								super.startElement("","u","u",emptyAtts);
								super.startElement("","b","b",emptyAtts);
								curAtts.clear();
								curAtts.addAttribute("","size","size","CDATA","4");
								super.startElement("","font","font",curAtts);
								curText = "Size of File:";
									super.characters(curText.toCharArray(),0,curText.length());
								super.endElement("", "font","font");
								super.endElement("", "b","b");
								super.endElement("","u","u");
							super.endElement("", "td","td");
							curAtts.clear();
							curAtts.addAttribute("","width","width","CDATA","75%");
							super.startElement("","td","td",curAtts);
								super.characters(nbspChar,0,1);
							super.endElement("", "td","td");
						super.endElement("", "tr", "tr");
						curAtts.clear();
						curAtts.addAttribute("","valign","valign","CDATA","top");
						super.startElement("","tr","tr",curAtts);
							curAtts.clear();
							curAtts.addAttribute("","width","width","CDATA","25%");
							super.startElement("","td","td",curAtts);
							curText = "Number of Characters:";
								super.characters(curText.toCharArray(),0,curText.length());
							super.endElement("", "td","td");
							curAtts.clear();
							curAtts.addAttribute("","width","width","CDATA","75%");
							super.startElement("","td","td",curAtts);
								// Count from characters: text lengths only, markup excluded.
								Integer iNumbChars = new Integer(numbChars);
								super.characters(iNumbChars.toString().toCharArray(),0,iNumbChars.toString().length());
							super.endElement("", "td","td");
						super.endElement("", "tr", "tr");
						curAtts.clear();
						curAtts.addAttribute("","valign","valign","CDATA","top");
						super.startElement("","tr","tr",curAtts);
							curAtts.clear();
							curAtts.addAttribute("","width","width","CDATA","25%");
							super.startElement("","td","td",curAtts);
							curText = "Number of Unique Elements:";
								super.characters(curText.toCharArray(),0,curText.length());
							super.endElement("", "td","td");
							curAtts.clear();
							curAtts.addAttribute("","width","width","CDATA","75%");
							super.startElement("","td","td",curAtts);
								// Number of distinct element names, counted whatever the output
								// flags or filters.
								Integer uniqueElementsSize = new Integer(uniqueElements.size());
								super.characters(uniqueElementsSize.toString().toCharArray(),0,uniqueElementsSize.toString().length());
							super.endElement("", "td","td");
						super.endElement("", "tr", "tr");
						curAtts.clear();
						curAtts.addAttribute("","valign","valign","CDATA","top");
						super.startElement("","tr","tr",curAtts);
							curAtts.clear();
							curAtts.addAttribute("","width","width","CDATA","25%");
							super.startElement("","td","td",curAtts);
							curText = "Number of Unique Attributes:";
								super.characters(curText.toCharArray(),0,curText.length());
							super.endElement("","td","td");
							curAtts.clear();
							curAtts.addAttribute("","width","width","CDATA","75%");
							super.startElement("","td","td",curAtts);
								// Counts every distinct attribute name, including excluded ones,
								// so it can exceed the number of rows in the unique attributes
								// table.
								Integer uniqueAttNamesSize = new Integer(uniqueAttNames.size());
								super.characters(uniqueAttNamesSize.toString().toCharArray(),0,uniqueAttNamesSize.toString().length());
							super.endElement("","td","td");
						super.endElement("", "tr", "tr");
						// Closes the info table, body and html in reverse order of opening, then
						// forwards endDocument last.
						super.endElement("", "table", "table");
					super.endElement("", "body","body");
				super.endElement("", "html","html");
		super.endDocument();

		}
		
		/*
		 * finds the index of a string in an ArrayList of StringBuffer objects, or -1 if absent
		 */
		private int findStringInBufferList(String target, ArrayList list){
			  // Linear scan returning the first matching index; an empty list gives -1 at once.
			  for (int i=0; i < list.size(); i++)
			  {
			    // contentEquals compares the String with the buffer's current characters, so a
			    // match works without turning each buffer into a String.
			    if (target.contentEquals((StringBuffer)(list.get(i))))
			      return i;
			  }
			  // -1 tells callers the name is new and should be added.
			  return -1;
		}
		
}
