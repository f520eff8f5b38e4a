/*
 * Rewrites a table-of-contents SAX stream into n-load, n-node and n-label events, and logs timings
 * of GUID lookups to a text file. Each toc-node is buffered from its start until its
 * referencedDocID ends. During that time the hierarchyID and rank text is collected instead of
 * being forwarded. When referencedDocID ends, the collected values are sent to
 * NASPretender.getUUID, and n-node, n-rank, n-parent-guid and n-doc-guid elements are emitted.
 * Elements with other names are not forwarded, though their text is forwarded while nothing is
 * buffered.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.NASPretender;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class TOCPublisherFilter extends TLRFilterBase {

	/**
	 * Per-node scratch buffers, emptied when each toc-node starts.
	 */
	private StringBuffer referencedDocID = new StringBuffer();    
	private StringBuffer nNodeControlID  = new StringBuffer();
	private StringBuffer uuidInput       = new StringBuffer();
	private StringBuffer tagContents     = new StringBuffer();
	private StringBuffer rankRecord      = new StringBuffer();
	private StringBuffer nParentGuid     = new StringBuffer();
	private StringBuffer nDocGuid        = new StringBuffer();
	private StringBuffer nLabel          = new StringBuffer();
	
	/**
	 * True from a toc-node start until its referencedDocID ends; while true, text is captured in
	 * tagContents instead of being forwarded.
	 */
	private boolean hold = false;
	/**
	 * Timing log; null after a parse or endDocument closes it, and reopened by the next
	 * startDocument.
	 */
	private PrintWriter out = null;

	public TOCPublisherFilter() throws SAXException {
		init(false);
	}

	public TOCPublisherFilter(XMLReader parent) throws SAXException {
		super(parent);
		init(false);
	}
	
	/**
	 * Opens Timer.txt in UTF-8; append is false from the constructors, so a new filter truncates
	 * the file. An IOException leaves out null, and logging is then skipped.
	 */
	private void init(boolean append) {
		try {
			out = new PrintWriter(new BufferedWriter( new OutputStreamWriter(new FileOutputStream("Timer.txt", append), "UTF-8")));
			
			
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void startDocument() throws SAXException {
		// A later parse of the same filter adds its lines to the log.
		if (out == null) init(true);
		super.startDocument();
	}

	/**
	 * Wraps the parent parse so the log is closed even when parsing throws.
	 */
	public void parse(InputSource input) throws SAXException, IOException {
		try {
			super.parse(input);
		} finally {
			// Closed however the parse ends.
			if (out != null) {
				out.close();
				out = null;
			}
		}
	}

	public void startElement(
		String uri,
		String localName,
		String qName,
		Attributes atts)
		throws SAXException {

		// The toc element is renamed n-load and keeps its attributes.
		if (qName.equals("toc"))		{			super.startElement(uri, "n-load", "n-load", atts);}
		if (qName.equals("toc-node")) {
		    if(nNodeControlID.length() > 0) nNodeControlID.delete(0,nNodeControlID.length());
		    if(referencedDocID.length() > 0) referencedDocID.delete(0,referencedDocID.length());
		    if(uuidInput.length() > 0)uuidInput.delete(0,uuidInput.length());
		    if(nDocGuid.length() > 0) nDocGuid.delete(0,nDocGuid.length());	
		    if(nParentGuid.length() > 0) nParentGuid.delete(0,nParentGuid.length());
			if(tagContents.length() > 0) tagContents.delete(0,tagContents.length());
			if(rankRecord.length() > 0) rankRecord.delete(0,rankRecord.length());
			if(nLabel.length() > 0) nLabel.delete(0,nLabel.length());
			hold = true;
		}
		// Clearing at each start keeps only this element's own text in tagContents.
		if (qName.equals("hierarchyID")) {tagContents.delete(0,tagContents.length());}
		if (qName.equals("rank")) {tagContents.delete(0,tagContents.length());}								
		if (qName.equals("referencedDocID")) {tagContents.delete(0,tagContents.length());}  									
		if (qName.equals("label")) {super.startElement(uri, "n-label", "n-label", atts); tagContents.delete(0,tagContents.length());}
			
	}
	
	public void characters(char[] ch, int start, int length)
		throws SAXException {

		if (hold) tagContents.append(ch, start, length);
		else super.characters(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
		throws SAXException {
		
		if (qName.equals("toc")) 	{ super.endElement(uri, "n-load", "n-load");}
		// Runs before the hold block, so a toc-node end also drops any hierarchy path left over
		// from that node.
		if (qName.equals("toc-node")) {nNodeControlID.delete(0,nNodeControlID.length());}
		
		if (hold) {
			try{
			    if (qName.equals("hierarchyID")) {
					// Builds a dash-joined path from successive hierarchyIDs; for example, "1"
					// then "2" gives "TOC-1-2".
					if(nNodeControlID.length() == 0) {
						nNodeControlID.append("TOC-");
						nNodeControlID.append(tagContents);
					}else{
						nNodeControlID.append("-");
						nNodeControlID.append(tagContents);
					}
					tagContents.delete(0,tagContents.length());
					
				}
				
				// Appends rather than replaces, so several rank elements in one node are
				// concatenated into the n-rank text.
				if (qName.equals("rank")) rankRecord.append(tagContents);												
				   									
				if (qName.equals("referencedDocID")) {
					// After this assignment both fields name the same buffer, so the later
					// clearing of nNodeControlID also empties nParentGuid.
					nParentGuid = nNodeControlID;
					

					// Without a hierarchy path, a doc ID "D9" gives the key "TOC-D9". With the
					// path "TOC-1-2", it gives "TOC-1-2-D9".
					if(nNodeControlID.length() == 0) {
						uuidInput.append("TOC");
						uuidInput.append("-");
						nDocGuid.append(tagContents);
						uuidInput.append(tagContents);
					}else{
						
						if (uuidInput.length() == 0) uuidInput.append(nNodeControlID);											
						uuidInput.append("-");
						uuidInput.append(tagContents);
						nDocGuid.append(tagContents);
					}

						
						try{
							long time = System.currentTimeMillis();							
							// The logged time covers only the getUUID call.
							String uuid = NASPretender.getUUID(uuidInput.toString());
							String uuidx =  uuidInput.toString();
							
							if (out != null) out.println("Time elapsed n-node    : " + (System.currentTimeMillis() - time) + " ms  : " +  uuidx);
							AttributesImpl atts = new AttributesImpl(); 											
							atts.addAttribute(uri, "control", "control", "CDATA", "ADD");
							atts.addAttribute(uri, "guid", "guid", "CDATA", uuid);
							// The n-node opened here is closed when toc-node ends, so the n-rank,
							// n-parent-guid, n-doc-guid and n-label that follow are nested inside
							// it.
							super.startElement(uri, "n-node", "n-node", atts);
							atts.clear();
							super.startElement(uri, "n-rank", "n-rank", atts);							
							super.characters(rankRecord.toString().toCharArray(), 0, rankRecord.length() );
							super.endElement(uri, "n-rank", "n-rank" );
							uuid = null; 
	
						 }catch (Exception e){
							 throw new SAXException(e);
						 }
					    
					    try{		
					    	// Empty when the node had no hierarchyID, so no n-parent-guid element
					    	// is emitted.
					    	if(nParentGuid.length() > 0) {
								long time = System.currentTimeMillis();
								
								String uuid = NASPretender.getUUID(nParentGuid.toString());
								String uuidx =  nParentGuid.toString();
								if (out != null) out.println("Time elapsed n-parent  : " + (System.currentTimeMillis() - time) + " ms  : " +  uuidx);								
								Attributes attr = new AttributesImpl(); 
								super.startElement(uri, "n-parent-guid", "n-parent-guid",attr);
								super.characters(uuid.toString().toCharArray(), 0, uuid.length() );
								super.endElement(uri, "n-parent-guid", "n-parent-guid" );
								uuid = null; 
					    	}
						 }catch (Exception e){
							 throw new SAXException(e);
						 }

					    
					    uuidInput.append(tagContents);
					    try{
							long time = System.currentTimeMillis();							
							// The document GUID is derived from the referenced doc ID alone,
							// without the hierarchy path.
							String uuid = NASPretender.getUUID(nDocGuid.toString());
							String uuidx =  nDocGuid.toString();
							if (out != null) out.println("Time elapsed n-parent  : " + (System.currentTimeMillis() - time) + " ms  : " +  uuidx);							
							Attributes attrs = new AttributesImpl(); 
						
							super.startElement(uri, "n-doc-guid", "n-doc-guid",attrs);
							super.characters(uuid.toString().toCharArray(), 0, uuid.length() );
							super.endElement(uri, "n-doc-guid", "n-doc-guid" );
							uuid = null;
							
						 }catch (Exception e){
							 throw new SAXException(e);
						 }
					    

					
					tagContents.delete(0,tagContents.length());	
					nNodeControlID.delete(0,nNodeControlID.length());
					// After this, label text is forwarded inside n-label because characters no
					// longer captures it.
					hold = false;									
				}
									
			}catch (Exception e){
				throw new SAXException(e);
			}
						
							
		}
		if (qName.equals("label") ){super.endElement(uri, "n-label", "n-label");}
		if (qName.equals("toc-node") ){super.endElement(uri, "n-node", "n-node");}
		
	}

	/**
	 * Closing here and again in parse is harmless, because out is set to null after the first
	 * close.
	 */
	public void endDocument() throws SAXException {	    
	    if (out != null) {
	        out.flush();
	        out.close();
	        out = null;
	    }
		super.endDocument();
	}


}
