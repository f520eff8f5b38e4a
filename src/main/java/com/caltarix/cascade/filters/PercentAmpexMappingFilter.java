package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.XMLtoAmpexMappingBean;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Replaces elements whose configured attribute (default "web2-class") maps to an Ampex type of
 * PERCENT with their '%' prefixed Ampex mnemonic. The element itself is dropped and the mnemonic
 * is written as character data in place of both its start and its end.
 */

public class PercentAmpexMappingFilter extends AmpexMappingBaseFilter {
	
	private String mnemonic;
	private String attributeName;
	private Stack mnemonicStack = new Stack();
	private Stack fireStartStack = new Stack();

	public static final String ATTRIBUTE_NAME = "attributeName";

	public PercentAmpexMappingFilter() {
		super();
		init();
	}


	public PercentAmpexMappingFilter(XMLReader parent) {
		super(parent);
		init();
	}


	/** Initialize the class. */
	private void init() {

		// set the recognized properties
		setRecognizedProperty(ATTRIBUTE_NAME);

	}


	/**
	 * Reads the attribute name from the config.
	 * 
	 * @exception org.xml.sax.SAXException
	 */
	public void startDocument() throws SAXException {

		// invoke base class method to cascade event
		super.startDocument();

		// get the attribute name from the config, if none is specified then use "web2-class" 
		attributeName = getStringValue(ATTRIBUTE_NAME);
		// An unset or empty property means "web2-class" is used.
		if (attributeName == null || "".equals(attributeName)) {
			attributeName = "web2-class";
		}
	}


	/**
	 * Replaces the start of a percent element with its mnemonic.
	 * 
	 * @exception org.xml.sax.SAXException
	 */
	public void startElement(String uri, String localName, String qName, Attributes atts)
		throws SAXException {


		/*
		 * This class implements a generalized map to Ampex that specifically looks
		 * for attribute values whose corresponding Ampex type is 'percent'.
		 * It then replaces the element that contains such a percent value attribute
		 * with it s Ampex mnemonic mapping.
		 */

		// This is our 'replacement' flag
		boolean fireStartFlag = true;

		// atts must not be null. Attributes are matched by qualified name, and the match is
		// case-sensitive.
		int attLength = atts.getLength();
		for (int i = 0; i < attLength; i++) {

			String attName = atts.getQName(i);
			if (attName.equals(attributeName)) {

				String attValue = atts.getValue(i);
				if (attValue != null || attValue != "")
					attValue = attValue.toUpperCase();
				
				// The lookup uses the upper-cased attribute value.
				String ampexType = XMLtoAmpexMappingBean.getAmpexType(attValue);

				// We are only interested in percent values at this time
				if (ampexType != null && ampexType.equals("PERCENT")) {

					// turn on the replacement flag
					fireStartFlag = false;

					// then get the corresponding Ampex mnemonic
					mnemonic = XMLtoAmpexMappingBean.getAmpexName(attValue);
					mnemonic = mnemonic.toLowerCase();
					// Example: an Ampex name "Pct" becomes "%pct".
					mnemonic = "%" + mnemonic;
					
					// and save it for retrieval by the endElement method
					mnemonicStack.push(mnemonic);
					
					// write the mnemonic as character data
					super.characters(mnemonic.toCharArray(), 0, mnemonic.length());
					 
				} // End of if then
			} // end of if then
		} // end of loop iterating through attributes

		// Save fire start flag
		fireStartStack.push(new Boolean(fireStartFlag));
		// and, if flag is true then fire super
		if (fireStartFlag) {
			// Only non-percent elements fire their start tag. Children of a replaced element are
			// still passed on with their own events.
			super.startElement(uri, localName, qName, atts);
		} // end of if then
	}



	/**
	 * Replaces the end of a percent element with its mnemonic.
	 * 
	 * @exception org.xml.sax.SAXException
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {

		// Get the fire flag
		Boolean fireStartFlag = (Boolean) fireStartStack.pop();
		// One flag is pushed per start and popped per end, which keeps this stack in step with
		// nesting. A mnemonic is popped only for replaced elements.
		if (!fireStartFlag) {
			// generate character data
			String mnemonic = (String) mnemonicStack.pop();
			// The mnemonic is written again in place of the end tag, so a replaced element's
			// content is framed by it twice.
			super.characters(mnemonic.toCharArray(), 0, mnemonic.length());
		} else {
			// fire super
			super.endElement(uri, localName, qName);
		} // end of if then
		
		
	}
}
