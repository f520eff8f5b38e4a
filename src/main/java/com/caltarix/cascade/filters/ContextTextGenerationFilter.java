package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.ParameterGroup;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * <p>title: ContextTextGenerationFilter.java</p>
 * <p>description: This filter will take any text strings and add them before and/or after the specified content based on the context.
 * This can support single string additions or compound string additions typically used for formatting. This filter uses the ContextAwareBaseFilter
 * as it's baseline with all the associated features of that class.</p>
 * <p>Notes: :</p>
 * <p>configuration parameters: </p>
 * <table border="1">
 *   <tr> <td>elements</td> <td>Holds the before and after contents to add to an element for each of the supplied elements<br>.
 * 				          Example: <parameter id="elements">
 *                                        <parameter-group>
 *                                           <parameter name="element-match">h1</parameter>
 *                                           <parameter name="before-content">&amp;lt;strong class="h1"&amp;gt;</parameter>
 *                                           <parameter name="after-content">&amp;lt;/strong&amp;gt;</parameter>
 *                                        </parameter-group>
 *                                        <parameter-group>
 *                                           <parameter name="element-match">th</parameter>
 *                                           <parameter name="after-content">&amp;amp;</parameter>
 *                                        </parameter-group>
 *                                        <parameter-group>
 *                                           <parameter name="element-match">some/context/element</parameter>
 *                                           <parameter name="before-content">&amp;lt;</parameter>
 *                                        </parameter-group>
 *                                     </parameter>.</p> </td> </tr>
 *   </table>
 *
 * </p>
 */

public class ContextTextGenerationFilter extends ContextAwareBaseFilter
{
	public final static String ELEMENTS = "elements";
	public final static String ELEMENT_MATCH = "element-match";
	public final static String BEFORE_CONTENT = "before-content";
	public final static String AFTER_CONTENT = "after-content";
	/**
	 * Parameter groups from the "elements" parameter. It is read in startDocument and searched on
	 * every start and end tag.
	 */
	private CompoundParameter elementsCompoundParameter;

	/**
	 * Creates an instance of <code>ContextTextGenerationFilter</code>.
	 */
	public ContextTextGenerationFilter()
	{
		init();
	}

	/**
	 * Creates an instance of <code>ContextTextGenerationFilter</code> with an XMLSource being provided.
	 * @param parent - The XML file.
	 */	public ContextTextGenerationFilter(XMLReader parent)
	{
		super(parent);
		init();
	}

	/**
	 * This initializes the filter with the parameters and any other settings or setup required.
	 */
	private void init()
	{
		// The nested group parameter names are registered alongside the outer one.
		this.setRecognizedProperty(ELEMENTS);
		this.setRecognizedProperty(ELEMENT_MATCH);
		this.setRecognizedProperty(BEFORE_CONTENT);
		this.setRecognizedProperty(AFTER_CONTENT);
	}

	/**
	 * This will receive notification of the beginning of a document. This is required by the SAX2 contract.
	 * @throws org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
	 */
	public void startDocument() throws SAXException
	{
		// Get the compound parameter and do some quick validation on it
		elementsCompoundParameter = CompoundParameterValue(ELEMENTS);
		// Every group must have element-match and at least one of before-content or after-content.
		// The reported index is 1-based, so the third group is reported as "3".
		List paramGroups = elementsCompoundParameter.getParameterGroups();
		for (int i = 0; i < paramGroups.size(); i++)
		{
			ParameterGroup item = (ParameterGroup) paramGroups.get(i);
			String inConfigElements = item.getStringValue(ELEMENT_MATCH);
			int index = i+1;
			if (inConfigElements == null)
				throw new SAXException("The config file is missing a paramter named '" + ELEMENT_MATCH + "' inside the " + index  + " parameter-group for the ContextTextGenerationFilter");
			String inConfigBefore = item.getStringValue(BEFORE_CONTENT);
			String inConfigAfter = item.getStringValue(AFTER_CONTENT);
			if(inConfigBefore == null && inConfigAfter == null)
				throw new SAXException("The config file is missing a paramter named '" + BEFORE_CONTENT + "' or '" + AFTER_CONTENT +
											 "' inside the " + index  + " parameter-group for the ContextTextGenerationFilter");
		}
		// Validation runs before super.startDocument(), so a bad configuration fails before
		// downstream sees any event.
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
	public void startElement(String uri, String localName, String rawName, Attributes atts) throws SAXException
	{
		ParameterGroup item = null;
		// The element is pushed first, so the full context includes it.
		this.addElementContext(rawName);
		// A full-context match takes precedence over a bare element-name match. Within each kind,
		// the first matching group is used.
		if (elementsCompoundParameter.findFirstParameterGroupWith(ELEMENT_MATCH, this.getFullContext()) != null)
			item = elementsCompoundParameter.findFirstParameterGroupWith(ELEMENT_MATCH, this.getFullContext());
		else if (elementsCompoundParameter.findFirstParameterGroupWith(ELEMENT_MATCH, rawName) != null)
			item = elementsCompoundParameter.findFirstParameterGroupWith(ELEMENT_MATCH, rawName);
		else
			super.startElement(uri, localName, rawName, atts);

		// This is the desired element do it's magic.
		if(item != null)
		{
			// Before-content is sent as character data after the start tag, so it becomes the
			// first text inside the element, not text before it.
			String beforeContent = item.getStringValue(BEFORE_CONTENT);
			if(beforeContent != null)
			{
				super.startElement(uri, localName, rawName, atts);
				super.characters(beforeContent.toCharArray(), 0, beforeContent.length());
			}
			else
				super.startElement(uri, localName, rawName, atts);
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
		ParameterGroup item = null;
		// The lookup runs before the context is popped, so it resolves to the same group as at the
		// start tag.
		if (elementsCompoundParameter.findFirstParameterGroupWith(ELEMENT_MATCH, this.getFullContext()) != null)
			item = elementsCompoundParameter.findFirstParameterGroupWith(ELEMENT_MATCH, this.getFullContext());
		else if (elementsCompoundParameter.findFirstParameterGroupWith(ELEMENT_MATCH, rawName) != null)
			item = elementsCompoundParameter.findFirstParameterGroupWith(ELEMENT_MATCH, rawName);
		else
		{
			// Every branch forwards the end tag and pops the context exactly once.
			super.endElement(uri, localName, rawName);
			this.removeElementContext();
		}

		// This is the desired element do it's magic.
		if(item != null)
		{
			// After-content is sent as the last text inside the element, ahead of its end tag.
			String afterContent = item.getStringValue(AFTER_CONTENT);
			if(afterContent != null)
			{
				super.characters(afterContent.toCharArray(), 0, afterContent.length());
				super.endElement(uri, localName, rawName);
				this.removeElementContext();
			}
			else
			{
				super.endElement(uri, localName, rawName);
				this.removeElementContext();
			}
		}
	}
}
