/*
 * Passes SAX events through unchanged and, inside a sentence opened by bos, collects the text of a
 * charfill element whose numchar attribute is "4". When that charfill closes holding exactly the
 * single character U+2024, an empty eos element and then an empty bos element are emitted right
 * after its end tag. The two flags and the text buffer are shared across startElement, characters
 * and endElement, so they depend on events arriving in document order.
 */
package com.caltarix.cascade.filters.west;

import com.caltarix.cascade.filters.TLRFilterBase;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Inside a sentence (after bos), a charfill element with numchar="4" whose only
 * content is the one dot leader character (U+2024) is followed by an empty
 * eos / bos element pair.
 */

public class WestCharfillMarkerFilter extends TLRFilterBase
{
	/**
	 * Set by a bos start tag and cleared by an eos start tag; only charfill elements seen while it
	 * is set are examined.
	 */
	private boolean bosElementFlag=false;
	private boolean charfillElementFlag=false;
	private StringBuffer charfillContent=new StringBuffer();

	public WestCharfillMarkerFilter(){
		init();
	}
	
	public WestCharfillMarkerFilter(org.xml.sax.XMLReader parent) {
		super(parent);
		init();
	}


	private void init(){
		bosElementFlag=false;
		charfillElementFlag=false;
	}

	public void startElement (String uri, String localName, String qName, Attributes atts)
	throws SAXException 
	{
		if (qName.equals("bos")) bosElementFlag=true;
		if (qName.equals("eos")) bosElementFlag=false;
		
		if (bosElementFlag && qName.equals("charfill")) {
			String attValue=atts.getValue("numchar");
			
			if ("4".equals(attValue)) charfillElementFlag=true;
		} 
	
		super.startElement(uri, localName, qName,atts);
	}


	public void characters (char[] ch, int start, int length)
	throws SAXException
	{
		// The text is still forwarded; this copy is kept only for the test at the end tag.
		if (charfillElementFlag) charfillContent.append(ch,start,length);

		super.characters(ch,start,length);
	}


	public void endElement (String uri, String localName, String qName)
	throws SAXException
	{
		// The charfill end tag goes out first so the inserted pair follows it rather than sitting
		// inside it.
		super.endElement(uri, localName, qName);
			
		if (qName.equals("charfill") && charfillElementFlag) {
			if (charfillContent.length()==1) {
				char[] mychar=charfillContent.toString().toCharArray();
				if (mychar[0]==0x2024) {
					Attributes emptyAtts = new AttributesImpl(); // empty attributes
					// Sent through super, so the inserted bos does not reach this filter's
					// startElement and bosElementFlag stays set.
					super.startElement("","eos","eos",emptyAtts);
					super.endElement("","eos","eos");
					super.startElement("","bos","bos",emptyAtts);
					super.endElement("","bos","bos");					
				} 
			}
			charfillContent.setLength(0); // reset it
			charfillElementFlag=false;
		} 
	}
}
