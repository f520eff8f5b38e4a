package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.NASPretender;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
    Emits a uuid element, generated from the text of the legacy ID element, after that element.
*/
public class NASRegistrationFilter extends TLRFilterBase
{
    private String legacyIDElement = new String();
	private StringBuffer legacyContent = new StringBuffer();
	private boolean hold = false;

	/**
	* The name of the property that names the legacy ID element, whose text is used to generate an
	* Asset Registration UUID.
	*/
    public static final String LEGACY_ID_ELEMENT = "legacyIDElement";
	/**
	* The name of the legacy domain property.
	*/
	public static final String LEGACY_DOMAIN = "legacyDomain";

    public NASRegistrationFilter()
	throws SAXException
    {
		init();
    }

    public NASRegistrationFilter(XMLReader parent)
	throws SAXException
    {
		super(parent);
		init();
    }

    private void init()
    {
		setRecognizedProperty(LEGACY_ID_ELEMENT);
		setRecognizedProperty(LEGACY_DOMAIN);
    }

	/**
	* This is the SAX startDocument event.  It is called when the parser has initiated parsing the document.
	*/
    public void startDocument()
	throws SAXException
    {
		super.startDocument();
		// If the property is unset, no element name equals null, so no uuid is ever emitted.
		legacyIDElement = getStringValue(LEGACY_ID_ELEMENT);
    }

	public void startElement(String uri, String localName, String qName, Attributes atts)
	throws SAXException {
		// Text is collected from this start tag until the next end tag, including text of nested
		// children.
		if (qName.equals(legacyIDElement)) {
			hold = true;
		}
		super.startElement(uri, localName, qName, atts);
	}

	public void characters(char[] ch, int start, int length)
	throws SAXException {
		if (hold) {
			legacyContent.append(ch, start, length);
		}
		// Text is passed through unchanged as well as buffered.
		super.characters(ch, start, length);
	}

	public void endElement(String uri, String localName, String qName)
	throws SAXException{
		// The end tag is forwarded first, so the uuid element follows it as a sibling. Any end tag
		// while holding triggers this, including a child's.
		super.endElement(uri, localName, qName);
		if (hold) {
			// A legacy element with no text aborts the parse.
			if (legacyContent.length() == 0) {
				logSevere("legacyContent is null");
				throw new SAXException("legacyContent is null");
			}
			try {
				String uuid = NASPretender.getUUID(legacyContent.toString());
				Attributes atts = new AttributesImpl();
				super.startElement(uri, "uuid", "uuid", atts);
				super.characters(uuid.toCharArray(), 0, uuid.length());
				super.endElement(uri, "uuid", "uuid");
			} catch (Exception e) {
				// Any failure from getUUID aborts the parse.
				throw new SAXException(e);
			}
			// Cleared so the next legacy element starts from empty text.
			legacyContent.delete(0, legacyContent.length());
			hold = false;
		}
	}
}
