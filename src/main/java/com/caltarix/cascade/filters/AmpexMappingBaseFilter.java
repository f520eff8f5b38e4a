package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.XMLtoAmpexMappingBean;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * AmpexMappingBaseFilter: This is a base class for all filters using the mapping of XML source to Ampex 
 * destination.
 * class-name:	com.caltarix.cascade.filters.AmpexMappingBaseFilter
 */
public abstract class AmpexMappingBaseFilter extends TLRFilterBase {

	/**
	 * The variable indicating the XML to Ampex mapping rules
	 */	
	protected XMLtoAmpexMappingBean myMappingRules = null;
	
	public static final String MAPPINGRULES = "ampexMappingFilename";
	
	/**
	 * No-argument contrusctor
	 */
	public AmpexMappingBaseFilter(){
		
		super();
		init();
	}
	
	/**
	 * Contructor with parent reader parameter
	 * @param parent
	 */
	public AmpexMappingBaseFilter(XMLReader parent) {
		
		super(parent);
		init();
	}

	/**
	 * Method to initialize the filter properties
	 */
	private void init() {
		// Registers the mapping file name parameter, so every subclass accepts it without
		// declaring it itself.
		setRecognizedProperty(MAPPINGRULES);
	}
	
	/**
	 * @see BaseFilter#startDocument()
	 */
	public void startDocument() throws SAXException {
		
		super.startDocument();
		// The rules are rebuilt for every document from the configured file name, after the parent
		// has started the document.
		myMappingRules = new XMLtoAmpexMappingBean(getStringValue(MAPPINGRULES));
	}

}
