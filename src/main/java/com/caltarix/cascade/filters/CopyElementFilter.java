package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.SAXEventBuffer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * <p>title: CopyElementFilter.java</p>
 * <p>description: This filter will copy a currently existing element to a new element under a different name and
 * and optionally only keep the text of the element</p>
 * <p>Notes: </p>
 * <p>configuration parameters: </p>
 * <table border="1">
 *   <tr> <td>elementToCopy</td> <td>list of elements to be copied</td> </tr>
 *   <tr> <td>newElementName</td> <td>list of new element names to copy the original elements to</td> </tr>
 *   <tr> <td>copyTextOnly<br>(optional)</td> <td>Optional parameter used to indicate whether or not to copy all the contents
 * of the original body or just copy the text</td> </tr>
 *   </table>
 *
 * </p>
 */

public class CopyElementFilter extends ContextAwareBaseFilter
{
	/**
	 * Holds the copy while it is built. It is told not to pass events on, and its events are
	 * written out when the copied element closes.
	 */
	private SAXEventBuffer documentBuffer = new SAXEventBuffer();

	public static final String ELEMENT_TO_COPY = "elementToCopy";
	public static final String NEW_ELEMENT_NAME = "newElementName";
	public static final String COPY_TEXT_ONLY = "copyTextOnly";

	private String currentPath = "";
	/**
	 * Parallel lists. The index of a match in elementToCopyList selects the new name at the same
	 * index in newElementList; with newElementName "x, y", a match at index 1 produces "y".
	 */
	private CascadeArrayList elementToCopyList = new CascadeArrayList();
	private CascadeArrayList newElementList = new CascadeArrayList();
	private boolean isBuffering = false;
	private boolean copyTextOnly = false;
	private boolean isCopyElement = false;
	private boolean textAlreadyCopied = false;
	private final Attributes EMPTY_ATTS = new AttributesImpl();

    /**
     * Creates an instance of <code>CopyElementFilter</code>.
     */
	public CopyElementFilter()
	{
		init();
	}

    /**
     * Creates an instance of <code>CopyElementFilter</code>.
     * @param parent - The XML file.
     */
	public CopyElementFilter(XMLReader parent)
	{
		super(parent);
		init();
	}

    /**
    * This initializes the filter with the parameters and any other settings or setup required.
    */
	public void init()
	{
		this.setRecognizedProperty(ELEMENT_TO_COPY);
		this.setRecognizedProperty(NEW_ELEMENT_NAME);
		this.setRecognizedProperty(COPY_TEXT_ONLY);
	}

    /**
     * This will receive notification of the beginning of a document. This is required by the SAX2 contract.
     * @throws org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
     */
	public void startDocument() throws SAXException
	{
		// elementToCopy and newElementName are both required and must have the same length.
		// copyTextOnly is optional and defaults to false.
		if(this.propertyExists(ELEMENT_TO_COPY))
		{
			elementToCopyList.addAll(this.getListValue(ELEMENT_TO_COPY));

			if(this.propertyExists(NEW_ELEMENT_NAME))
			{
				newElementList.addAll(this.getListValue(NEW_ELEMENT_NAME));
				if(this.propertyExists(COPY_TEXT_ONLY))
					copyTextOnly = this.getBooleanValue(COPY_TEXT_ONLY);

				if(elementToCopyList.size() != newElementList.size())
				{
					super.logSevere("Mis match in the config file. \n" +
						"The 'elementToCopy' and 'newElement' parameter MUST have the same number of element.");
					throw new SAXException("Mis match in the config file. \n" +
						" The 'elementToCopy' and 'newElement' parameter MUST have the same number of element.");
				}
			}
			else
			{
				super.logSevere("Missing new element names list in conguration file.");
				throw new SAXException("Missing new element names list in conguration file.");
			}
		}
		else
		{
			super.logSevere("Missing element names list that need to be copied in conguration file.");
			throw new SAXException("Missing element names list that need to be copied in conguration file.");
		}
		super.startDocument();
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
		// The path includes the element just opened.
		currentPath = this.getFullContext();

		// We have matched an element to be copied.
		if (elementToCopyList.getMatchedListIndex(currentPath) >= 0)
		{
			isCopyElement = true;
			isBuffering = true;
			documentBuffer.setPassEvents(false);
			documentBuffer.setBuffering(true);
			int newElementIndex = elementToCopyList.getMatchedListIndex(currentPath);
			// In text-only mode the copy's root gets no attributes, and descendant tags are not
			// recorded below.
			if(!copyTextOnly)
				documentBuffer.startElement(uri, newElementList.get(newElementIndex).toString(),
						newElementList.get(newElementIndex).toString(), atts);
			else
				documentBuffer.startElement(uri, newElementList.get(newElementIndex).toString(),
						newElementList.get(newElementIndex).toString(), EMPTY_ATTS);
		}
		else if(isBuffering && !copyTextOnly)
			documentBuffer.startElement(uri, localName, rawName, atts);

		// The original element is always passed on
		super.startElement(uri, localName, rawName, atts);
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
		if (isBuffering)
		{
			// In full mode, all text inside the copied element is recorded. In text-only mode,
			// every characters event after the match is kept as well, until the copy is written
			// out.
			if (isCopyElement && !copyTextOnly)
				documentBuffer.characters(ch, start, length);
			else if(isCopyElement && copyTextOnly)
			{
				documentBuffer.characters(ch, start, length);
				textAlreadyCopied = true;
			}
		}
		// Text always passes downstream as well.
		super.characters(ch, start, length);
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
		// Read before the context is popped, so this is the path of the element being closed.
		currentPath = this.getFullContext();

		// We've reached the end of the element to be copied, need to finish copying it over
		super.endElement(uri, localName, rawName);
		if (elementToCopyList.getMatchedListIndex(currentPath) >= 0)
		{
			int newElementIndex = elementToCopyList.getMatchedListIndex(currentPath);
			documentBuffer.endElement(uri,
					newElementList.get(newElementIndex).toString(),
						newElementList.get(newElementIndex).toString());
			// Written to the current content handler directly, bypassing this filter's own event
			// methods.
			documentBuffer.dumpEvents(this.getContentHandler());

			// Re-initialize these so we can find the next copy point
			documentBuffer.clearEvents();
			isBuffering = false;
			isCopyElement = false;
			textAlreadyCopied = false;
		}

		// For the copied root, isBuffering is already false here, so its end tag is not recorded a
		// second time.
		if(isBuffering && !copyTextOnly)
			documentBuffer.endElement(uri, localName, rawName);
		this.removeElementContext();
	}

    /**
     * This will receive notification of the end of a document. This is required by the SAX2 contract.
     * @throws org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
     */
	public void endDocument() throws SAXException
	{
		// Clears any context left over, so state from this document does not carry into the next
		// one.
		this.clearContextStack();
		super.endDocument();
	}
}
