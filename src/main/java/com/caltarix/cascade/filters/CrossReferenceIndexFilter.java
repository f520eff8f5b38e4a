package com.caltarix.cascade.filters;

import com.ibm.icu.lang.UCharacter;
import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.SAXEventBuffer;
import com.westgroup.novus.commonutils.termgen.IndexNormalizer;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * <p>title: CrossReferenceIndexFilter.java</p>
 * <p>description: This filter is used to perform various cross reference operations on the scanned elements during transformation.</p>
 * <p>Notes: </p>
 * <p>configuration parameters: </p>
 * <table border="1">
 *   <tr> <td>scanElements</td> <td>Returns a list of paramaters that are used as the xrefIndexed metadata element for a document</td> </tr>
  *    <tr> <td>characterCategories</td> <td>Returns a list of character categories that indicate which characters should be normalized</td>  </tr>
   *     <tr> <td>diacriticList</td> <td>Returns the name of the diacritic list that will be used during normalization</td> </tr>
 *   </table>
 *
 * </p>
 */

public class CrossReferenceIndexFilter extends ContextAwareBaseFilter
{

	/** the below should be set to the code system of the graphic characters you want to normalize

		Unassigned 0
		Uppercase_Letter 1
		Lowercase_Letter 2
		Titlecase_Letter 3
		Modifier_Letter 4
		Other_Letter 5
		Non_Spacing_Mark 6
		Enclosing_Mark 7
		Combining_Spacing_Mark 8
		Decimal_Digit_Number 9
		Letter_Number 10
		Other_Number 11
		Space_Separator 12
		Line_Separator 13
		Paragraph_Separator 14
		Control 15
		Format 16
		Private_Use 17
		Surrogate 18
		Dash_Punctuation 19
		Start_Punctuation 20
		End_Punctuation 21
		Connector_Punctuation 22
		Other_Punctuation 23
		Math_Symbol 24
		Currency_Symbol 25
		Modifier_Symbol 26
		Other_Symbol 27
		Initial_Punctuation 28
		Final_Punctuation 29
	*/
	public static final String SCAN_ELEMENTS = "scanElements";
	/**
	 * Values are compared with Integer.toString(UCharacter.getType(c)), so each must be a plain
	 * decimal category number such as "6".
	 */
	public static final String CHARACTER_CATEGORIES = "characterCategories";
	public static final String DIACRITIC_LIST = "diacriticList";

	/**
	 * n-metadata bounds the scanned area, n-document bounds each buffered document, and n-load
	 * tags bypass the buffer.
	 */
	private static final String N_METADATA_ELEMENT = "n-metadata";
	private static final String N_DOCUMENT_ELEMENT = "n-document";
	private static final String N_DOCUMENT_GUID_ATTRIBUTE = "guid";
	private static final String N_LOAD_ELEMENT = "n-load";

	private CascadeArrayList scanElementList = new CascadeArrayList();
	private ArrayList characterCategories = new ArrayList();
	private String diacriticList = null;

	private boolean isMetadataBlock = false;
	private boolean isScanElement = false;
	private StringBuffer scanElementBuffer = null;

	/**
	 * Each scan element that closes adds the current document's guid to one of these two lists.
	 */
	private ArrayList crossReferencedDocumentGuids = new ArrayList();
	private ArrayList unmodifiedDocumentGuids = new ArrayList();

	IndexNormalizer normalizer = new IndexNormalizer();
    private final Attributes EMPTY_ATTS = new AttributesImpl();

	private SAXEventBuffer documentBuffer = new SAXEventBuffer();

	private String currentGuid = null;
	private boolean isModified = false;

	private static final String fileSeparator = System.getProperty("file.separator");

    /**
     * Creates an instance of <code>CrossReferenceIndexFilter</code>.
     */
	public CrossReferenceIndexFilter()
	{
		init();
	}

    /**
     * Creates an instance of <code>CrossReferenceIndexFilter</code> with an XMLSource being provided.
     * @param parent - The XML file.
     */
	public CrossReferenceIndexFilter(XMLReader parent)
	{
		super(parent);
		init();
	}

    /**
    * This initializes the filter with the parameters and any other settings or setup required.
    */
	public void init()
	{
		this.setRecognizedProperty(SCAN_ELEMENTS);
		this.setRecognizedProperty(CHARACTER_CATEGORIES);
		this.setRecognizedProperty(DIACRITIC_LIST);
	}

    /**
     * This will receive notification of the beginning of a document. This is required by the SAX2 contract.
     * @throws org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
     */
	public void startDocument() throws SAXException
	{
		// scanElements, characterCategories and diacriticList are all required.
		// super.startDocument() is reached only when all three are present.
		if (this.propertyExists(SCAN_ELEMENTS))
		{
			scanElementList.addAll(this.getListValue(SCAN_ELEMENTS));

			if (this.propertyExists(CHARACTER_CATEGORIES))
			{
				characterCategories.addAll(this.getListValue(CHARACTER_CATEGORIES));

				if (this.propertyExists(DIACRITIC_LIST))
				{
					diacriticList = this.getStringValue(DIACRITIC_LIST);
					normalizer.setDiacriticList(diacriticList);
					super.startDocument();
				}
				else
				{
					super.logSevere("Missing diacritic list name.");
					throw new SAXException("Missing diacritic list name.");
				}

			}
			else
			{
				super.logSevere("Missing special character category list.");
				throw new SAXException("Missing special character category list.");
			}
		}
		else
		{
			super.logSevere("Missing element names list that need to be scanned.");
			throw new SAXException("Missing element names list that need to be scanned.");
		}
	}

    /**
     * This will receive notification of the beginning of an element. This is required by the SAX2 contract.
     * @param  uri The namespace URI, or the empty string if the element has no namespace URI or if namespace processing is not being performed.
     * @param  localName The local name (without prefix), or the empty string if namespace processing is not being performed.
     * @param  rawName The qualified XML 1.0 name (with prefix), or the empty string if qualified names are not available. This will be used to determine the element name.
     * @param  atts The attributes attached to the element. If there are no attributes, it shall be an empty Attributes object.
     * @throws org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
     */
	public void startElement(String uri, String localName, String rawName,
							Attributes atts) throws SAXException
	{
		this.addElementContext(rawName);
		String currentPath = this.getFullContext();

		// Set on the n-metadata start tag and cleared on its end tag; scan elements are recognized
		// only while it is set.
		if (rawName.equals(N_METADATA_ELEMENT))
		{
			isMetadataBlock = true;
		}
		if (rawName.equals(N_DOCUMENT_ELEMENT))
		{
			// Each n-document starts buffering its events. currentGuid is whatever its guid
			// attribute holds, or null if there is none.
			documentBuffer.setPassEvents(false);
			documentBuffer.setBuffering(true);
			currentGuid = atts.getValue(N_DOCUMENT_GUID_ATTRIBUTE);
		}

		if (isMetadataBlock && scanElementList.hasEntrySubstring(currentPath))
		{
			isScanElement = true;
		}

		// The n-load start tag goes straight downstream. All other start tags, n-document
		// included, are held in the buffer.
		if(rawName.equals(N_LOAD_ELEMENT))
		{
			// The load element is passed straight to the content handler
			super.startElement(uri, localName, rawName, atts);
		}
		else
		{
			documentBuffer.startElement(uri, localName, rawName, atts);
		}

	}

    /**
     * This will receive notification of characters found within the tag. This is required by the SAX2 contract.
     * @param  ch The array of characters to copy in the new element if we are buffering or to just pass on if we are not.
     * @param  start The starting location in the character array to pull from for processing.
     * @param  length The ending location in the character array for processing.
     * @throws org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
     */
	public void characters(char[] ch, int start, int length)
						   throws SAXException
	{
		// Scan element text is collected whole, because SAX may split it over several calls, and
		// it must be checked and normalized at once in endElement.
		if (isScanElement)
		{
			if (scanElementBuffer == null)
				scanElementBuffer = new StringBuffer();

			scanElementBuffer.append(ch, start, length);
		}
		else
		{
			if (documentBuffer == null)
				documentBuffer = new SAXEventBuffer();
			documentBuffer.characters(ch, start, length);
		}


	}

    /**
     * This will receive notification of the end of an element. This is required by the SAX2 contract.
     * @param  uri The namespace URI, or the empty string if the element has no namespace URI or if namespace processing is not being performed.
     * @param  localName The local name (without prefix), or the empty string if namespace processing is not being performed.
     * @param  rawName The qualified XML 1.0 name (with prefix), or the empty string if qualified names are not available. This will be used to determine the element name.
     * @throws org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
     */
	public void endElement(String uri, String localName, String rawName)
						   throws SAXException
	{
		// Cleared before the scan check, so the n-metadata end tag is not treated as a scan
		// element.
		if (rawName.equals(N_METADATA_ELEMENT))
			isMetadataBlock = false;
		// The original text and end tag are replayed first. If normalization changed the text, a
		// second element with the same name, no attributes and the normalized text follows, e.g.
		// <t>X</t><t>X'</t>.
		if (isScanElement && isMetadataBlock)
		{
			// A scan element without text has no buffer yet
			if (scanElementBuffer == null)
				scanElementBuffer = new StringBuffer();

			StringBuffer normalizedBuffer = null;
			if (hasSpecialCharacter(scanElementBuffer))
			{
				normalizedBuffer = getNormalizedBuffer(scanElementBuffer);
			}

			//Replicate the original buffered metadata element to the documentbuffer
			documentBuffer.characters(scanElementBuffer.toString().toCharArray(), 0, scanElementBuffer.length());
			documentBuffer.endElement(uri, localName, rawName);

			if (normalizedBuffer != null)
			{
				//Add the normalized element to the documentbuffer
				documentBuffer.startElement(uri, localName, rawName, EMPTY_ATTS);
				documentBuffer.characters(normalizedBuffer.toString().toCharArray(), 0, normalizedBuffer.length());
				documentBuffer.endElement(uri, localName, rawName);

				// Marks the document for output.
				isModified = true;
				crossReferencedDocumentGuids.add(currentGuid);
			}
			else
			{
				unmodifiedDocumentGuids.add(currentGuid);
			}
		}

		// Only a modified document is written downstream. An unmodified document's buffered events
		// are discarded, so it never reaches the output.
		if (rawName.equals(N_DOCUMENT_ELEMENT) && isModified)
		{
			documentBuffer.endElement(uri, localName, rawName);
			documentBuffer.dumpEvents(this.getContentHandler());

			documentBuffer.clearEvents();
			isModified = false;
		}
		else if (rawName.equals(N_DOCUMENT_ELEMENT) && !isModified)
		{
			documentBuffer.clearEvents();
		}
		else if (isScanElement)
		{
			isScanElement = false;
			scanElementBuffer = null;
		}
		else
		{
			documentBuffer.endElement(uri, localName, rawName);
		}

		if(rawName.equals(N_LOAD_ELEMENT))
		{
			// The load element is passed straight to the content handler
			super.endElement(uri, localName, rawName);
		}

		this.removeElementContext();
	}

	/**
	 * Returns true at the first UTF-16 unit whose category is listed, and false for an empty
	 * buffer. A supplementary character is judged by its surrogate halves.
	 */
	private boolean hasSpecialCharacter(StringBuffer buffer)
	{
		boolean result = false;
		String category = null;
		for(int i = 0; i < buffer.length(); i++)
		{
			char c = buffer.charAt(i);
			category = Integer.toString(UCharacter.getType(c));

			if (characterCategories.contains(category))
			{
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Characters in the listed categories are kept unchanged. Every other character is passed
	 * through the normalizer on its own. Returns null when the result equals the input, so the
	 * caller adds no second element.
	 */
	private StringBuffer getNormalizedBuffer(StringBuffer buffer)
	{
		StringBuffer normalizedBuffer = new StringBuffer();
		StringBuffer characterBuffer = new StringBuffer();
		String category = null;

		// Iterate through the metadata element content and normalize if necessary
		for(int i = 0; i < buffer.length(); i++)
		{
			char c = buffer.charAt(i);
			category = Integer.toString(UCharacter.getType(c));

			if (characterCategories.contains(category))
			{
				normalizedBuffer.append(c);
				continue;
			}

			characterBuffer.append(c);
			normalizer.normalize(characterBuffer);
			normalizedBuffer.append(characterBuffer);
			// A fresh buffer for each character, so no earlier character is normalized again.
			characterBuffer = new StringBuffer();
		}

		if (!buffer.toString().equals(normalizedBuffer.toString()))
			return normalizedBuffer;
		else
			return null;
	}
}
