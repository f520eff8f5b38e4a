package com.caltarix.cascade.filters;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * AmpexWriterFilter: Filter class to create a sidecar file in ampex format.
 * class-name:	com.caltarix.cascade.filters.AmpexWriterFilter
 * <pre>&lt;ifp:implementation&gt;
<ifp:class class-name="com.caltarix.cascade.filters.AmpexWriterFilter"/>
<p:param name="destinationDir" value=" path to the ampex sidecar file"/>
<p:param name="filenameTemplate" value="<tagPath> with regular expression, to specify multiple sidecar files to be created"/>
<p:param name="fileExtension" value="file path, specifying the value to be used as extension for each sidecar file"/>
&lt;/ifp:implementation&gt;
</pre>
 */
public class AmpexWriterFilter extends MultiFileWriterFilter {

	/**
	 * The variable indicating the mnemonic of the element
	 */	
	private String mnemonic;
	/**
	 * The variable indicating the current tag of element
	 */	
	private String currentElement;
	/**
	 * The variable indicating the content of the tag appended in StringBuffer
	 */	
	private StringBuffer valueContent = new StringBuffer();
	/**
	 * The variable indicating if the mnemonic tag's content is needed
	 */	
	private boolean mnemonicFlag = false;
	/**
	 * No-argument contrusctor
	 * @throws SAXException
	 */
	public AmpexWriterFilter() throws SAXException {
		super();
	}
	
	/**
	 * Contructor with parent reader parameter
	 * @throws SAXException
	 * @param parent
	 */
	public AmpexWriterFilter(XMLReader parent) throws SAXException {
		super(parent);
	}
	
	/**
	 * @see BaseFilter#startElement(String,String, String, Attributes)
	 */
	public void startElement (String uri, String localName, String qName, Attributes atts)
	throws SAXException {
		// Only the qName is matched, so a prefixed element such as x:mnemonic does not start a
		// line.
		currentElement = qName;
		if (currentElement.equals("mnemonic")){
			mnemonicFlag = true;
			mnemonic = atts.getValue("ampexName");
			if (mnemonic != null) {
				// A fixed suffix is appended to the ampexName value, and the line body follows it
				// directly.
				mnemonic += "%9C";
			}
		}
		super.startElement(uri, localName, qName, atts);
	}

	/**
	 * @see BaseFilter#characters(char[], int, int)
	 */
	public void characters(char ch[], int start, int length) throws SAXException {
		// Text is collected only between a mnemonic start tag and the next end tag; all events
		// still pass downstream.
		if (mnemonicFlag){
			valueContent.append(ch, start, length);
		}
		super.characters(ch, start, length);
	}
	/**
	 * @see BaseFilter#endElement(String, String, String)
	 */
	public void endElement (String uri, String localName, String qName)
	throws SAXException {
		// The line is written at the first end tag after a mnemonic start, whether that tag closes
		// the mnemonic or a child inside it. Example: content "  Big\nNews " gives the ampexName
		// value, the suffix, "Big News" and a line separator.
		if (mnemonicFlag){
			// collapse multi-line content into a single line
			String content = valueContent.toString();
			content = content.replaceAll("\n", " ");
			content = content.replaceAll("\\x0A", " ");
			content = content.trim();
			valueContent.replace(0, valueContent.length(), content);
			if (mnemonic != null) {
				valueContent.insert(0, mnemonic);
			}
			valueContent.append(lineSeparator);
			try {
				super.write(valueContent.toString().toCharArray(), 0, valueContent.length());
			} catch (IOException e) {
				// The IOException is logged here because the SAXException thrown next does not
				// carry it as a cause.
				super.logSevere("Error in writing contents to output file in AmpexWriterFilter", e);
				throw new SAXException("Error in writing contents to output file in AmpexWriterFilter");
			}
			mnemonicFlag = false;
		}
		// Cleared on every end tag so that no text carries into the next line.
		valueContent.delete(0, valueContent.length());
		super.endElement(uri, localName, qName);
	}

}
