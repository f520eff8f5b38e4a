package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.XMLtoAmpexMappingBean;

import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Filter to generate mnemonic start/end elements that contain attribute "ampexName"
 *  Ignores XML elements based on Ampex mappings.
 *  Ignores XML elements recursively based on Ampex mappings.
 */
public class MnemonicAmpexMappingFilter extends AmpexMappingBaseFilter
{
	private String currentElement;
	private String rootElement;
	private String mneumonic;
	private String attributeName;

	private StringBuffer mnemonicContent = new StringBuffer();
	private StringBuffer previousMnemonicContent = new StringBuffer(); // keep characters of previous mnemonic

	private boolean rootElementFlag = true;
	private boolean previousMnemonicFlag = false;
	private boolean mnemonicFlag = false;

	private boolean ignoreRecursiveFlag = false;
	private int elementDepth = 0;

	private Stack mnemonicStack = new Stack();
	private Stack ignoreRecursiveStack = new Stack();


	/** 
	* The name of the property that contains the target web2class attribute name.
	* OPT: default = web2-class
	*/
	public static final String ATTRIBUTE_NAME = "attributeName";


	public MnemonicAmpexMappingFilter()
	{
		super();
		init();
	}
	public MnemonicAmpexMappingFilter(XMLReader parent)
	{
		super(parent);
		init();
	}
	
	private void init()
	{
		setRecognizedProperty(ATTRIBUTE_NAME);
	}

	public void startDocument() throws SAXException {

		// Get property
		attributeName = getStringValue(ATTRIBUTE_NAME);
		if ((attributeName == null) || ("".equals(attributeName))) { //default value case
			attributeName = "web2-class";
		}
		super.startDocument();
	}

	/**
	 * Prefix AmpexName to element with that attribute
	 *  Ignore element if contains ignore ampexName
	 */
	public void startElement(String uri, String localName, String qName, org.xml.sax.Attributes atts) throws SAXException
	{
		// Only the root element and mnemonic elements are forwarded. All other start tags are
		// consumed, and only their mapped mnemonic wrapper may appear in the output.
		currentElement = qName;
		elementDepth++;

		// The first element seen is taken as the root. It is always passed through, and endElement
		// matches its end tag by depth.
		if (rootElementFlag) {
			rootElement = currentElement;
			rootElementFlag = false;
			super.startElement(uri, localName, qName, atts);
		}

		// Existing mnemonic elements outside an ignored subtree pass through. Their text is buffered
		// and written only when their end tag arrives.
		if (currentElement.equals("mnemonic") && !ignoreRecursiveFlag) {
			previousMnemonicFlag = true;
			super.startElement(uri, localName, qName, atts);
		}
		else if (ignoreRecursiveFlag) {
			// Every start tag inside an ignored subtree is pushed, so a nested element with the
			// same name cannot end the subtree early.
			ignoreRecursiveStack.push(currentElement);
		}
		else {
			int stackSize = mnemonicStack.size();
			// Get "class" or "web2-class" attribute
			String web2classAttVal = atts.getValue(attributeName);
			if (web2classAttVal != null) {
				// Lookup keys are matched in upper case, so "Title" and "TITLE" map alike.
				web2classAttVal = web2classAttVal.toUpperCase();
				// Get ampexType
				String ampextype = XMLtoAmpexMappingBean.getAmpexType(web2classAttVal); //ampextype = IGNORE, IGNORE-RECURSIVE, or MNEMONIC

				if (ampextype != null) {
					if (ampextype.equals("IGNORE-RECURSIVE")) {
						ignoreRecursiveFlag = true;
						ignoreRecursiveStack.push(currentElement);
					}
					else if (ampextype.equals("IGNORE")) {
						// the element itself is dropped; its children are still processed
					}
					else if (ampextype.equals("MNEMONIC")) {
						// The outer element stays on mnemonicStack, so the new mnemonic is closed
						// only when the outermost mapped element ends.
						if (mnemonicFlag) {
							// nested mnemonic: close the open one before starting the new one
							super.characters(mnemonicContent.toString().toCharArray(), 0, mnemonicContent.length());
							super.endElement("", "mnemonic", "mnemonic");

							mnemonicContent.delete(0, mnemonicContent.length());
			
						}
						mneumonic = XMLtoAmpexMappingBean.getAmpexName(web2classAttVal); //get AmpexName from Ampex mapping
						AttributesImpl temp = new AttributesImpl();
						temp.addAttribute("","ampexName","ampexName","",mneumonic);
						super.startElement("", "mnemonic", "mnemonic", temp);
			
						mnemonicFlag = true;
						mnemonicStack.push(currentElement);
					}
				}
			}
			if (mnemonicFlag && !ignoreRecursiveFlag && mnemonicStack.size() == stackSize) {
				mnemonicStack.push(currentElement);
			}
		}
	}

	/**
	 * Text is never forwarded directly. Text outside a mnemonic or existing mnemonic element is
	 * dropped.
	 */
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		if (mnemonicFlag && !ignoreRecursiveFlag && !previousMnemonicFlag) {
			mnemonicContent.append(ch, start, length);
		}
		if (previousMnemonicFlag) {
			previousMnemonicContent.append(ch, start, length);
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		currentElement = qName;
		elementDepth--;

		if (elementDepth == 0) {
			super.endElement(uri, localName, qName);
		}

		// The buffered text is written just before the end tag, then cleared for the next mnemonic
		// element.
		if (currentElement.equals("mnemonic") && !ignoreRecursiveFlag) {
			String content = previousMnemonicContent.toString();
			super.characters(content.toCharArray(), 0, content.length());
			super.endElement(uri, localName, qName);
			previousMnemonicContent.delete(0, previousMnemonicContent.length());	
			previousMnemonicFlag = false;
		}
		else if (ignoreRecursiveFlag) {
			// Only an end tag matching the top of the stack pops it. The flag clears when the
			// outermost ignored element closes.
			if (currentElement.equals(ignoreRecursiveStack.peek())) {
				ignoreRecursiveStack.pop();
				if (ignoreRecursiveStack.empty()) {
					ignoreRecursiveFlag = false;
				}
			}
		}
		else if (mnemonicFlag) {
			// End tags of unmapped elements inside a mnemonic are swallowed. The mnemonic closes
			// with its text once the stack empties.
			if (currentElement.equals(mnemonicStack.peek())) {
				mnemonicStack.pop();
				if (mnemonicStack.empty()) {
					String content = mnemonicContent.toString();
					super.characters(content.toCharArray(), 0, content.length());
					super.endElement("", "mnemonic", "mnemonic");
					mnemonicContent.delete(0, mnemonicContent.length());	
					mnemonicFlag = false;
				}
			}
		}
	}
}
