package com.caltarix.cascade.filters;

import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * 
 * <CODE>LinkPreparationFilter</CODE> extends {@link TLRFilterBase TLRFilterBase}.  This 
 * filter extracts relationship information from the front matter and stores it until the reference
 * tagging filter elements come along at which time the data about the link is added to the tag 
 * as additional attributes.
 *
 */
public class LinkPreparationFilter extends TLRFilterBase{

	/**
	 * Flags that carry state between SAX events. The cite, summaryID, error, link and image flags
	 * are single booleans that record which element name the matching end tag must use. The cite
	 * and subcite handlers share them, so this only holds when each cite or subcite closes before
	 * the next one opens.
	 */
	private boolean removeRelBlockFlag = true;
	private boolean relationshipsBlockFlag = false;
	private boolean lnkmdbFlag = false;
	private boolean valueFlag = false;
	private boolean citeFlag = false;
	private boolean imageFlag = false;
	private boolean summaryIDFlag = false;
	private boolean errorFlag = false;
	private boolean linkFlag = false;
	
	/**
	 * Collects the text of a v element across character chunks. It is cleared when the v element
	 * ends.
	 */
	private StringBuffer valueContent = new StringBuffer();
	private StringBuffer mdKey = new StringBuffer();
	private StringBuffer mdValue = new StringBuffer();
	private StringBuffer rKey = new StringBuffer();
	private StringBuffer relationshipType = new StringBuffer();
	private StringBuffer rValue = new StringBuffer();

	/**
	 * Link metadata being built for the current lnk.md.b. The reference is stored in mdTable, so a
	 * new instance must replace it afterwards.
	 */
	private AttributesImpl attsList = new AttributesImpl();
	/**
	 * Maps relationship rel.ID to the ID of its target resource.
	 */
	private Hashtable rTable = new Hashtable();
	/**
	 * Maps lnk.md.b owner to its prepared attribute list. A cite is resolved through both tables:
	 * cite ID, then rel.ID, then resource ID, then owner.
	 */
	private Hashtable mdTable = new Hashtable();
	
	public static final String REMOVE_REL_BLOCK = "RemoveRelBlock";

  /**
   * Default constructor.
   */
	public LinkPreparationFilter (){
		init();
	}
	/**
	 * Construct a XML filter with the specified parent.
	 * 
	 * @param parent The parent XML Reader.
	 */
	public LinkPreparationFilter (XMLReader parent) {
		super(parent);
		init();
	}
	
	private void init(){
		setRecognizedProperty(REMOVE_REL_BLOCK);
	}
	
	/**
	 * Receive notification of the beginning of a document.
	 * 	 
	 * @exception org.xml.sax.SAXException The client may raise a
	 *            processing exception.
	 */
	public void startDocument() throws SAXException {
		
		// The relationships block is dropped from the output unless the property is present and
		// false.
		if (propertyExists(REMOVE_REL_BLOCK)) {
			removeRelBlockFlag = getBooleanValue(REMOVE_REL_BLOCK);
		}
		
		super.startDocument();		
	}

  /**
   * Receive notification of the beginning of an element.
   *
   * @param uri The Namespace URI, or the empty string if the
   *        element has no Namespace URI or if Namespace
   *        processing is not being performed.
   * @param localName The local name (without prefix), or the
   *        empty string if Namespace processing is not being
   *        performed.
   * @param qName The qualified name (with prefix), or the
   *        empty string if qualified names are not available.
   * @param atts The attributes attached to the element.  If
   *        there are no attributes, it shall be an empty
   *        Attributes object.
   * @exception org.xml.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   * @see org.xml.sax.ContentHandler#startElement
   * 
   * @see org.xml.sax.AttributesImpl
   */
	public void startElement(String uri, String localName, String qName,
			Attributes atts) throws SAXException {

		// The flag is set before the block test so that the relationships.block start tag itself
		// follows the suppression rule.
		if(qName.equals("relationships.block")){
			relationshipsBlockFlag = true;
		}				
		
		if(relationshipsBlockFlag){			
			if(qName.equals("relationship")){
				// rKey and rValue are appended to here and cleared when the relationship ends.
				// relationshipType is cleared only when a lnk.md.b ends. Each relationship
				// therefore needs exactly one lnk.md.b before the next relationship starts, or the
				// types run together.
				rKey.append(atts.getValue("rel.ID"));
				relationshipType.append(atts.getValue("relationship.type"));				
			}else if(qName.equals("resource")){
				String role = atts.getValue("role");											
				
				//reality check for OIDs or roles other then 'target'
				//here we assume that there will be only one relationship role that requires processing 
				if(!role.equals("target")){	
					logSevere("Unknown role in resource element.");
					throw new SAXException("Unknown role in resource element.");
				}
				
				rValue.append(atts.getValue("ID"));
				
			}else if(qName.equals("lnk.md.b")){					
				mdKey.append(atts.getValue("owner"));
				lnkmdbFlag = true;
			}else if(qName.equals("md")){					//<lnk.md.b><md>
				if(lnkmdbFlag){						
					// Each md names the field that its following v value fills.
					mdValue.setLength(0);
					mdValue.append(atts.getValue("f"));											
				}
			}else if(qName.equals("v")){				//<lnk.md.b><md><v>
				if(lnkmdbFlag)
					valueFlag = true;
			}
			
			//we have remove relationships set to true in the property then do not print elements
			if(!removeRelBlockFlag)
				super.startElement(uri,localName,qName,atts);
		
		}else if(qName.equals("cite")){				//we have met a citation element
		
			AttributesImpl citeAttsList;

			String id;
			String rTypeValue;
			String citeID = new String(atts.getValue("ID"));

			int rType;
			int logicalAtts;
			int locidAtts;
			int tAnchorAtts;
			int citeFormatAtts;
			
			// The relationships block must come before every cite, subcite and image that refers
			// to it. Otherwise the lookup fails here and parsing stops.
			if (!rTable.containsKey(citeID)){
				
				logSevere("<cite ID="+citeID+"> not found in <relationship> tag");
				throw new SAXException("<cite ID="+citeID+"> not found in <relationship> tag");
			}

			id = new String((String)rTable.get(citeID));
			
			if(mdTable.isEmpty()){
				super.startElement("", "cite", "cite", atts);
			}else{
				// Copies the stored list because several cites may share one owner entry. Adding
				// the ID or removing attributes must not change the shared entry.
				citeAttsList = new AttributesImpl((AttributesImpl)mdTable.get(id));
				
				citeAttsList.addAttribute("","ID","ID","",citeID);				
				
				// Length 1 means only the ID added above, which is the case when a 'no' entry had
				// no summaryID.
				if(citeAttsList.getLength() > 1){		//more than just an @ID attribute
					
					// The type value is read before the attribute is removed. Once removed, it
					// would be gone.
					rType = citeAttsList.getIndex("relationship.type");	//did a lookup on the rType first
					rTypeValue = citeAttsList.getValue(rType);
					
					if(rType > -1){
						citeAttsList.removeAttribute(rType);				
					}
										
					// The 'no' path with a summaryID leaves only summaryID and relationship.type.
					// After ID is added and the type removed, the length is 2: summaryID plus ID.
					if(citeAttsList.getLength() == 2 && citeAttsList.getIndex("summaryID") > -1){	//sets summary ID
						summaryIDFlag = true;
						
						if(rTypeValue.equals("citation")){
							super.startElement("","cite.anchor","cite.anchor",citeAttsList);								
						}else if(rTypeValue.equals("profiler_sl")){
							super.startElement("","cite.anchor","cite.anchor",citeAttsList);
						}else if(rTypeValue.equals("citation_error")){
							errorFlag = true;
							
							// Error elements drop the link-target attributes (logical, loc.id,
							// tanchor, cite.format) and keep the rest, such as ID and summaryID.
							logicalAtts = citeAttsList.getIndex("logical");
							
							if(logicalAtts > -1){
								citeAttsList.removeAttribute(logicalAtts);
							}
							
							locidAtts = citeAttsList.getIndex("loc.id");
							
							if(locidAtts > -1){
								citeAttsList.removeAttribute(locidAtts);
							}
							
							tAnchorAtts = citeAttsList.getIndex("tanchor");
							
							if(tAnchorAtts > -1){
								citeAttsList.removeAttribute(tAnchorAtts);							
							}
							
							citeFormatAtts = citeAttsList.getIndex("cite.format");
							
							if(citeFormatAtts > -1){
								citeAttsList.removeAttribute(citeFormatAtts);
							}
						
							super.startElement("","cite.error","cite.error",citeAttsList);
						}else if(rTypeValue.equals("profiler_sl_error")){
							errorFlag = true;
							
							logicalAtts = citeAttsList.getIndex("logical");
							
							if(logicalAtts > -1){
								citeAttsList.removeAttribute(logicalAtts);
							}
							
							locidAtts = citeAttsList.getIndex("loc.id");
							
							if(locidAtts > -1){
								citeAttsList.removeAttribute(locidAtts);
							}
							
							tAnchorAtts = citeAttsList.getIndex("tanchor");
							
							if(tAnchorAtts > -1){
								citeAttsList.removeAttribute(tAnchorAtts);							
							}
							
							citeFormatAtts = citeAttsList.getIndex("cite.format");
							
							if(citeFormatAtts > -1){
								citeAttsList.removeAttribute(citeFormatAtts);
							}
						
							super.startElement("","cite.error","cite.error",citeAttsList);
						}else{
							summaryIDFlag = false;
							super.startElement("", "cite", "cite", atts);
							super.logWarning("LinkPreparationFilter: Relationship Type '" + rTypeValue + "' is currently not supported");
						}						
					}else if(rType > -1){
						
						if(rTypeValue.equals("citation")){
							linkFlag = true;							
							super.startElement("","cite.link","cite.link",citeAttsList);
						}else if(rTypeValue.equals("profiler_sl")){
							linkFlag = true;
							super.startElement("","cite.link","cite.link",citeAttsList);
						}else if(rTypeValue.equals("citation_error")){
							errorFlag = true;
							
							logicalAtts = citeAttsList.getIndex("logical");
							
							if(logicalAtts > -1){
								citeAttsList.removeAttribute(logicalAtts);
							}
							
							locidAtts = citeAttsList.getIndex("loc.id");
							
							if(locidAtts > -1){
								citeAttsList.removeAttribute(locidAtts);
							}
							
							tAnchorAtts = citeAttsList.getIndex("tanchor");
							
							if(tAnchorAtts > -1){
								citeAttsList.removeAttribute(tAnchorAtts);							
							}
							
							citeFormatAtts = citeAttsList.getIndex("cite.format");
							
							if(citeFormatAtts > -1){
								citeAttsList.removeAttribute(citeFormatAtts);
							}
							
							super.startElement("","cite.error","cite.error",citeAttsList);
						}else if(rTypeValue.equals("profiler_sl_error")){
							errorFlag = true;
							
							logicalAtts = citeAttsList.getIndex("logical");
							
							if(logicalAtts > -1){
								citeAttsList.removeAttribute(logicalAtts);
							}
							
							locidAtts = citeAttsList.getIndex("loc.id");
							
							if(locidAtts > -1){
								citeAttsList.removeAttribute(locidAtts);
							}
							
							tAnchorAtts = citeAttsList.getIndex("tanchor");
							
							if(tAnchorAtts > -1){
								citeAttsList.removeAttribute(tAnchorAtts);							
							}
							
							citeFormatAtts = citeAttsList.getIndex("cite.format");
							
							if(citeFormatAtts > -1){
								citeAttsList.removeAttribute(citeFormatAtts);
							}
							
							super.startElement("","cite.error","cite.error",citeAttsList);
						}else{
							// Unsupported types pass the original attributes through unchanged and
							// set no flag. The end handler then closes them as plain cite.
							super.startElement("", "cite", "cite", atts);
							super.logWarning("LinkPreparationFilter: Relationship Type '" + rTypeValue + "' is currently not supported");
						}
						
					}
				}else{

					citeFlag = true;
					
					rType = citeAttsList.getIndex("relationship.type");
					
					if(rType > -1){
						citeAttsList.removeAttribute(rType);
					}
					
					super.startElement("","cite","cite",citeAttsList);

				}				
			}

		}else if(qName.equals("subcite")){	//we have a subcite element
			// Mirrors the cite handling, with subcite element names.
			AttributesImpl subciteAttsList;

			String id;
			String rTypeValue;
			String subciteID = new String(atts.getValue("ID"));

			int rType;
			int logicalAtts;
			int locidAtts;
			int tAnchorAtts;
			int citeFormatAtts;
			
			if (!rTable.containsKey(subciteID)){
				
				logSevere("<subcite ID="+subciteID+"> not found in <relationship> tag");
				throw new SAXException("<subcite ID="+subciteID+"> not found in <relationship> tag");
			}

			id = new String((String)rTable.get(subciteID));

			if(mdTable.isEmpty()){
				citeFlag = true;
				super.startElement("", "subcite", "subcite", atts);
			}else{
				subciteAttsList = new AttributesImpl((AttributesImpl)mdTable.get(id));
				subciteAttsList.addAttribute("","ID","ID","",subciteID);				
				
				// Same length rules as for cite: 1 is the ID alone, and 2 after removing the type,
				// with a summaryID, is the summaryID shape.
				if(subciteAttsList.getLength() > 1){	//more than just an ID attribute
					rType = subciteAttsList.getIndex("relationship.type");
					rTypeValue = subciteAttsList.getValue(rType);
					
					if(rType > -1){
						subciteAttsList.removeAttribute(rType);
					}
										
					if(subciteAttsList.getLength() == 2 && subciteAttsList.getIndex("summaryID") > -1){
						summaryIDFlag = true;
						
						if(rTypeValue.equals("citation")){
							super.startElement("","subcite.anchor","subcite.anchor",subciteAttsList);
						}else if(rTypeValue.equals("profiler_sl")){
							super.startElement("","subcite.anchor","subcite.anchor",subciteAttsList);
						}else if(rTypeValue.equals("citation_error")){
							errorFlag = true;	//write a tag for subcite.error
							
							logicalAtts = subciteAttsList.getIndex("logical");
							
							if(logicalAtts > -1){
								subciteAttsList.removeAttribute(logicalAtts);
							}
							
							locidAtts = subciteAttsList.getIndex("loc.id");
							
							if(locidAtts > -1){
								subciteAttsList.removeAttribute(locidAtts);
							}
							
							tAnchorAtts = subciteAttsList.getIndex("tanchor");
							
							if(tAnchorAtts > -1){
								subciteAttsList.removeAttribute(tAnchorAtts);							
							}
							
							citeFormatAtts = subciteAttsList.getIndex("cite.format");
							
							if(citeFormatAtts > -1){
								subciteAttsList.removeAttribute(citeFormatAtts);
							}
							
							super.startElement("","subcite.error","subcite.error",subciteAttsList);
						}else if(rTypeValue.equals("profiler_sl_error")){
							errorFlag = true;	//write a tag for subcite.error
							
							logicalAtts = subciteAttsList.getIndex("logical");
							
							if(logicalAtts > -1){
								subciteAttsList.removeAttribute(logicalAtts);
							}
							
							locidAtts = subciteAttsList.getIndex("loc.id");
							
							if(locidAtts > -1){
								subciteAttsList.removeAttribute(locidAtts);
							}
							
							tAnchorAtts = subciteAttsList.getIndex("tanchor");
							
							if(tAnchorAtts > -1){
								subciteAttsList.removeAttribute(tAnchorAtts);							
							}
							
							citeFormatAtts = subciteAttsList.getIndex("cite.format");
							
							if(citeFormatAtts > -1){
								subciteAttsList.removeAttribute(citeFormatAtts);
							}
							
							super.startElement("","subcite.error","subcite.error",subciteAttsList);
						}else{
							summaryIDFlag = false;
							citeFlag = true;
							super.startElement("", "subcite", "subcite", atts);
							super.logWarning("LinkPreparationFilter: Relationship Type '" + rTypeValue + "' is currently not supported");
						}						
					}else if(rType > -1){
						// No flag is set for subcite links. The end handler treats the no-flag
						// case as subcite.link.
						if(rTypeValue.equals("citation")){
							super.startElement("","subcite.link","subcite.link",subciteAttsList);
						}else if(rTypeValue.equals("profiler_sl")){
							super.startElement("","subcite.link","subcite.link",subciteAttsList);
						}else if(rTypeValue.equals("citation_error")){
							errorFlag = true;	//write a tag for subcite.error
							
							logicalAtts = subciteAttsList.getIndex("logical");
							
							if(logicalAtts > -1){
								subciteAttsList.removeAttribute(logicalAtts);
							}
							
							locidAtts = subciteAttsList.getIndex("loc.id");
							
							if(locidAtts > -1){
								subciteAttsList.removeAttribute(locidAtts);
							}
							
							tAnchorAtts = subciteAttsList.getIndex("tanchor");
							
							if(tAnchorAtts > -1){
								subciteAttsList.removeAttribute(tAnchorAtts);							
							}
							
							citeFormatAtts = subciteAttsList.getIndex("cite.format");
							
							if(citeFormatAtts > -1){
								subciteAttsList.removeAttribute(citeFormatAtts);
							}

							super.startElement("","subcite.error","subcite.error",subciteAttsList);
						}else if(rTypeValue.equals("profiler_sl_error")){
							errorFlag = true;	//write a tag for subcite.error
							
							logicalAtts = subciteAttsList.getIndex("logical");
							
							if(logicalAtts > -1){
								subciteAttsList.removeAttribute(logicalAtts);
							}
							
							locidAtts = subciteAttsList.getIndex("loc.id");
							
							if(locidAtts > -1){
								subciteAttsList.removeAttribute(locidAtts);
							}
							
							tAnchorAtts = subciteAttsList.getIndex("tanchor");
							
							if(tAnchorAtts > -1){
								subciteAttsList.removeAttribute(tAnchorAtts);							
							}
							
							citeFormatAtts = subciteAttsList.getIndex("cite.format");
							
							if(citeFormatAtts > -1){
								subciteAttsList.removeAttribute(citeFormatAtts);
							}

							super.startElement("","subcite.error","subcite.error",subciteAttsList);
						}else{
							citeFlag = true;
							super.startElement("", "subcite", "subcite", atts);
							super.logWarning("LinkPreparationFilter: Relationship Type '" + rTypeValue + "' is currently not supported");
							
						}
						
					}
				}else{
					rType = subciteAttsList.getIndex("relationship.type");
					
					if(rType > -1){
						subciteAttsList.removeAttribute(rType);
					}
					
					// Shares citeFlag with cite; see the note on the flag fields.
					citeFlag = true;
					super.startElement("","subcite","subcite",subciteAttsList);
				}
				
			}
			
		}else if(qName.equals("image")){	//we have an image element
			AttributesImpl imageAttsList;	
			String id;
			String imageID = new String(atts.getValue("ID"));			
			int rType;

			if (!rTable.containsKey(imageID)){
				logSevere("<image ID="+imageID+"> not found in <relationship> tag");	
				throw new SAXException("<image ID="+imageID+"> not found in <relationship> tag");
			}

			id = new String((String)rTable.get(imageID));

			if(mdTable.isEmpty()){
				imageFlag = true;
				super.startElement("", "image", "image", atts);
			}else{
				// Copied for the same reason as for cite: the mdTable entry may be shared.
				imageAttsList = new AttributesImpl((AttributesImpl)mdTable.get(id));
				imageAttsList.addAttribute("","ID","ID","",imageID);
								
				// Metadata beyond the ID turns the image into image.link. Otherwise a plain image
				// is emitted and imageFlag marks it for the end tag.
				if(imageAttsList.getLength() > 1){
					rType = imageAttsList.getIndex("relationship.type");
					if(rType > -1){
						imageAttsList.removeAttribute(rType);
					}						
					super.startElement("","image.link","image.link",imageAttsList);
				}else{
					imageFlag = true;
					
					rType = imageAttsList.getIndex("relationship.type");
					if(rType > -1){
						imageAttsList.removeAttribute(rType);
					}
					
					super.startElement("","image","image",imageAttsList);
				}
				
			}
			
		}else{
			super.startElement(uri,localName,qName,atts);
		}
		
	}

  /**
   * Receive notification of character data.
   *
   * <p>The Parser will call this method to report each chunk of
   * character data.  SAX parsers may return all contiguous
   * character data in a single chunk, or they may split it into
   * several chunks; however, all of the characters in any single
   * event must come from the same external entity so that the
   * Locator provides useful information.</p>
   *
   * <p>The application must not attempt to read from the array
   * outside of the specified range.</p>
   *
   * @param ch The characters from the XML document.
   * @param start The start position in the array.
   * @param length The number of characters to read from the array.
   * @exception org.xml.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   * @see #startElement
   * @see #endElement
   * 
   * @see org.xml.sax.ContentHandler#characters
   */
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		if(!relationshipsBlockFlag){
			super.characters(ch,start,length);
		}else{

			// Text outside a v element is not collected, only passed on or dropped.
			if(valueFlag){
				valueContent.append(ch,start,length);
			}
			
			//if we have the removeRelBlockFlag set to true then do not print out any of the char data
			if(!removeRelBlockFlag)
				super.characters(ch,start,length);
		}
	}

  /**
   * Receive notification of the end of an element.
   *
   * @param uri The Namespace URI, or the empty string if the
   *        element has no Namespace URI or if Namespace
   *        processing is not being performed.
   * @param localName The local name (without prefix), or the
   *        empty string if Namespace processing is not being
   *        performed.
   * @param qName The qualified name (with prefix), or the
   *        empty string if qualified names are not available.
   * @exception org.xml.sax.SAXException Any SAX exception, possibly
   *            wrapping another exception.
   * @see org.xml.sax.ContentHandler#endElement
   */
	public void endElement(java.lang.String uri, java.lang.String localName,
			java.lang.String qName) throws SAXException {

		if(relationshipsBlockFlag){

			// The flag is cleared here, but this call is still inside the block branch. The
			// closing relationships.block tag therefore still follows the suppression rule below.
			if(qName.equals("relationships.block")){
				relationshipsBlockFlag = false;
			}else if(qName.equals("relationship")){
				
				// A repeated rel.ID replaces the earlier mapping.
				rTable.put(rKey.toString(),rValue.toString());
				rKey.setLength(0);
				rValue.setLength(0);
				
			}else if(qName.equals("lnk.md.b")){
				int createLinkIndex;
				String createLinkValue;
				
				int typeIndex;
				String typeValue;
				int targetIndex;
				int vruleIndex;
				int pvIndex;
				int tuuidIndex;
				int clIndex;
				int citeformatIndex;
				int locIfIndex;
				int tAnchorIndex;				
				
				// create-link must have been supplied through an md/v pair inside this lnk.md.b.
				createLinkIndex = attsList.getIndex("create-link");
				createLinkValue = attsList.getValue(createLinkIndex);
				
				// Every stored entry carries relationship.type so that the cite handlers can
				// choose the output element. Those handlers strip it before emitting.
				attsList.addAttribute("","relationship.type","relationship.type","",relationshipType.toString());
				
				// The comparison ignores case, so 'yes', 'Yes' and 'YES' all match.
				if(createLinkValue.toUpperCase().equals("YES")){	//we have reference tagging
					
					attsList.removeAttribute(createLinkIndex);					
					
					typeIndex = attsList.getIndex("type");
					typeValue = attsList.getValue(typeIndex);
					
					// Dynamic links drop the publication attributes. They keep the target under
					// the name logical, which is the name the error branches later strip.
					if(typeValue.toUpperCase().equals("DYNAMIC")){						
						targetIndex = attsList.getIndex("pubid");
						if(targetIndex > -1)
							attsList.removeAttribute(targetIndex);
						
							
						vruleIndex = attsList.getIndex("vrule");
						if(vruleIndex > -1)
							attsList.removeAttribute(vruleIndex);

						pvIndex = attsList.getIndex("pv");
						if(pvIndex > -1)
							attsList.removeAttribute(pvIndex);
						
						tuuidIndex = attsList.getIndex("tuuid");
						if(tuuidIndex > -1){
							attsList.setQName(tuuidIndex,"logical");
							attsList.setLocalName(tuuidIndex,"logical");
						}
						

						
					}
				
					// Re-reads the index because the removals above shift positions in the list.
					typeIndex = attsList.getIndex("type");
					if(typeIndex > -1)
						attsList.removeAttribute(typeIndex);						
					
					// A repeated owner replaces the earlier entry.
					mdTable.put(mdKey.toString(),attsList);
					
				}else if(createLinkValue.toUpperCase().equals("NO")){
					String summaryID = "";
					
					// getValue returns null when the attribute is absent, which selects the branch
					// that stores an empty list.
					summaryID = (String)attsList.getValue("summaryID");

					
					if(summaryID != null){
						//use the attsList to store the attributes that we can map our Cite<> and Sub.cite<> values to						
						targetIndex = attsList.getIndex("pubid");
						if(targetIndex > -1){
							attsList.removeAttribute(targetIndex);
						}
						vruleIndex = attsList.getIndex("vrule");
						if(vruleIndex > -1){
							attsList.removeAttribute(vruleIndex);
						}
						typeIndex = attsList.getIndex("type");
						if(typeIndex > -1){
							attsList.removeAttribute(typeIndex);
						}
						pvIndex = attsList.getIndex("pv");
						if(pvIndex > -1){
							attsList.removeAttribute(pvIndex);
						}
						clIndex = attsList.getIndex("create-link");
						if(clIndex > -1){
							attsList.removeAttribute(clIndex);
						}						
						citeformatIndex = attsList.getIndex("cite.format");
						if(citeformatIndex > -1){
							attsList.removeAttribute(citeformatIndex);
						}
						locIfIndex = attsList.getIndex("loc.id");
						if(locIfIndex > -1){
							attsList.removeAttribute(locIfIndex);
						}	
						tAnchorIndex = attsList.getIndex("tanchor");
						if(tAnchorIndex > -1){
							attsList.removeAttribute(tAnchorIndex);							
						}
						tuuidIndex = attsList.getIndex("tuuid");
						if(tuuidIndex > -1){
							attsList.removeAttribute(tuuidIndex);
						}
						
						mdTable.put(mdKey.toString(),attsList);							
					}else{
						// Storing an empty list makes cites to this owner fall through to a plain
						// cite or image carrying only the ID.
						attsList.clear();
						mdTable.put(mdKey.toString(),attsList);							
					}
															
				}else{
					logSevere("Unkown 'create-link' value within <lnk.md.b> for LinkPreparationFilter. Excepting a value of 'yes' or 'no' and found - '"+createLinkValue+"'");
					throw new SAXException("Unkown 'create-link' value within <lnk.md.b> for LinkPreparationFilter. Excepting a value of 'yes' or 'no' and found - '"+createLinkValue+"'");
				}
				
				// A fresh list is needed because mdTable still holds the previous one. Clearing or
				// reusing it would alter the stored entry.
				attsList = new AttributesImpl();
				
				mdKey.setLength(0);
				relationshipType.setLength(0);
				
				lnkmdbFlag = false;				
				
			}else if(qName.equals("v")){	//populate the attsList with the link metadata values
				if(lnkmdbFlag){
					// Maps metadata field names to attribute names; for example, 'target' becomes
					// tuuid and 'anchor' becomes tanchor. Fields not listed are ignored.
					if(mdValue.toString().equals("target")){
						//populate the tuuid attribute with the contents of this element
						attsList.addAttribute("","tuuid","tuuid","",valueContent.toString());
					}else if(mdValue.toString().equals("pub-num")){
						attsList.addAttribute("","pubid","pubid","",valueContent.toString());
					}else if(mdValue.toString().equals("vrule")){
						attsList.addAttribute("","vrule","vrule","",valueContent.toString());					
					}else if(mdValue.toString().equals("pub-valid")){
						attsList.addAttribute("","pv","pv","",valueContent.toString());
					}else if(mdValue.toString().equals("anchor")){
						attsList.addAttribute("","tanchor","tanchor","",valueContent.toString());
					}else if(mdValue.toString().equals("create-link")){
						attsList.addAttribute("","create-link", "create-link","",valueContent.toString());
					}else if(mdValue.toString().equals("type")){
						attsList.addAttribute("","type","type","",valueContent.toString());
					}else if(mdValue.toString().equals("loc-id")){
						attsList.addAttribute("","loc.id","loc.id","",valueContent.toString());
					}else if(mdValue.toString().equals("cite-format")){
						attsList.addAttribute("","cite.format","cite.format","",valueContent.toString());
					}else if(mdValue.toString().equals("summaryID")){
						attsList.addAttribute("","summaryID","summaryID","",valueContent.toString());						
					}
				}
				// Cleared even outside lnk.md.b so that text never carries over into the next v.
				valueContent.setLength(0);
				valueFlag = false;
			}
			

			//if we have the removeRelBlockFlag set to true then do not print out any of the end tags
			if(!removeRelBlockFlag)
				super.endElement(uri, localName, qName);
			
		}else if(qName.equals("cite")){
			
			// The flag order mirrors the start handler. Each flag is cleared once its end tag has
			// been written.
			if(citeFlag){
				super.endElement("","cite","cite");
				citeFlag = false;				
			}else if(errorFlag){
				// An error cite with a summaryID has both flags set and opened as the error
				// element.
				super.endElement("","cite.error","cite.error");
				errorFlag = false;
				summaryIDFlag = false;
			}else if(summaryIDFlag){
				super.endElement("","cite.anchor","cite.anchor");
				summaryIDFlag = false;
			}else if(linkFlag){
				super.endElement("","cite.link","cite.link");
				linkFlag = false;
			}else{
				// Reached for start events that set no flag, such as an unsupported type on the
				// link path, which passed through as cite.
				super.endElement("","cite","cite");
			}

		}else if(qName.equals("subcite")){										
			
			if(citeFlag){
				super.endElement("","subcite","subcite");
				citeFlag = false;
			}else if(errorFlag){
				// An error cite with a summaryID has both flags set and opened as the error
				// element.
				super.endElement("","subcite.error","subcite.error");
				errorFlag = false;
				summaryIDFlag = false;
			}else if(summaryIDFlag){
				super.endElement("","subcite.anchor","subcite.anchor");
				summaryIDFlag = false;
			}else{
				// Matches subcite.link, the only subcite start that sets no flag.
				super.endElement("","subcite.link","subcite.link");
			}
			
		}else if(qName.equals("image")){
			
			if(imageFlag){
				super.endElement("","image","image");
				imageFlag = false;
			}else{
				// Matches image.link, which is emitted without setting imageFlag.
				super.endElement("","image.link","image.link");
			}

		}else{
			super.endElement(uri, localName, qName);
		}
	}
}
