/*
 * Collects element names from a schema document as it streams through, then writes them out at end
 * of document as a sorted content analysis template, one entry per name. Names come either from
 * the text of a name element or from the name attribute of an element declaration, and anything
 * inside an attlist is ignored. Element and text events are only recorded, never passed on, so
 * endDocument produces all of the output.
 */
package com.caltarix.cascade.filters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 *
 *  Collects the element names of a schema and writes them out
 *  as a sorted content analysis template
 * 
 **/
public class Schema2TemplateFilter extends TLRFilterBase {


  boolean inName = false;
  StringBuffer curElement = new StringBuffer();
  private Attributes emptyAtts = new AttributesImpl();
  private ArrayList elements = new ArrayList();
  boolean inAttList = false;
  
  /*
   * XML configuration properties as defined in xml config file
   *   Default is true
   * 
   */
  public static final String OUTPUT_METADATA_BLOCK = "output_metadata_block";
  /**
   * Read in startDocument with a default of true; when false, both "metadata.block" and names
   * beginning with "md." are left out of the template.
   */
  boolean outputMetadataBlock;
  boolean inMetadataBlock = false;
  


  public Schema2TemplateFilter() {

    init();

  }


  public Schema2TemplateFilter(XMLReader parent) {

    super(parent);

    init();

  }


  private void init() {

    setRecognizedProperty(OUTPUT_METADATA_BLOCK);

  }
  
  
  public void startDocument() throws SAXException {

    outputMetadataBlock = getBooleanValue(OUTPUT_METADATA_BLOCK, true);

    super.startDocument();
    
  }
  

  public void startElement(String uri, String localName, String qName, Attributes atts)
      throws SAXException {

	// While this flag is set, name elements and element declarations are ignored, so attribute
	// names never reach the list.
	if (qName.compareTo("attlist") == 0)
		inAttList = true;
	
    if (!inAttList && qName.compareTo("name") == 0) {
		inName = true;
		curElement.delete(0,curElement.length());
    }

    // An XML Schema element declaration gives its name in the name attribute.
    if (!inAttList && localName.compareTo("element") == 0 && atts.getValue("name") != null) {
		curElement.delete(0,curElement.length()).append(atts.getValue("name"));
		// Calls endElement so that a declared name goes through the same filtering and duplicate
		// check as name text; for example, name="title" adds "title" once.
		endElement(uri, "name", "name");
    }

  }
  
  
  public void characters(char[] ch, int start, int length)
      throws SAXException {

		if (!inAttList && inName) {
			curElement.append(ch, start, length);
		}

	}

	public void endElement(String namespaceURI, String localName, String qName)
		throws SAXException {

		if (!inAttList && qName.compareTo("name") == 0) {
			inName = false;
			// The empty branch skips md. names when the metadata block is off. The next condition
			// also keeps out "metadata.block" and names already listed.
			if (!outputMetadataBlock && curElement.toString().compareTo("metadata.block") != 0 && curElement.toString().indexOf("md.") == 0) {
				;
			} else {
				if (!elements.contains(curElement.toString()) && (outputMetadataBlock || (curElement.toString().compareTo("metadata.block") != 0 && curElement.toString().indexOf("md.") != 0))) {
					elements.add(curElement.toString());
				}
			}
		}
		if (qName.compareTo("attlist") == 0)
			inAttList = false;
	}

	public void endDocument() throws SAXException {

  super.processingInstruction("xmlspysps","C:/easeltemp/sps/AmpexAnalysis.sps");     	
  super.startElement("","contentAnalysis","contentAnalysis",emptyAtts);
  // Names stay in arrival order until here. Duplicates were already dropped when each name was
  // added.
  Collections.sort(elements);
  Iterator iter = elements.iterator();
    while (iter.hasNext()){
      String curEl = iter.next().toString();
      // web2-class, tlr-class and explanation are written as empty elements, so only the name
      // carries content.
      super.startElement("","elementClassification","elementClassification",emptyAtts);
        super.startElement("","name","name",emptyAtts);
          super.characters(curEl.toCharArray(),0,curEl.length());
        super.endElement("","name","name");
        super.startElement("","web2-class","web2-class",emptyAtts);
        super.endElement("","web2-class","web2-class");
        super.startElement("","tlr-class","tlr-class",emptyAtts);
        super.endElement("","tlr-class","tlr-class");
        super.startElement("","explanation","explanation",emptyAtts);
        super.endElement("","explanation","explanation");
      super.endElement("","elementClassification","elementClassification");
    }
  super.endElement("","contentAnalysis","contentAnalysis");
	super.endDocument();

	}

}
