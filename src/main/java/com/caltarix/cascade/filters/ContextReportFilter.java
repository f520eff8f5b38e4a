package com.caltarix.cascade.filters;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * <p>title: ContextReportFilter.java</p>
 * <p>description: This filter will attempt to locate every element in the XML file and keep track of it's context and location.
 * Once the end of the file is reached, a list of the elements and contexts encountered will be created. This list can be displayed in
 * the default output or written to an output file depending on the configuration settings.</p>
 * <p>Notes: </p>
 * <p>configuration parameters: </p>
 * <table border="1">
 *   <tr> <td>output_filename<br>(optional)</td> <td>The filename for the output to be written to.<br>
 * 						If not provided, output won't be written to a file.<br>.
 * 				          Example: <parameter id="output_filename">c:\temp\elements.xml</parameter></td> </tr>
 *	 <tr> <td>unique_output<br>(optional)</td> <td>Specifies if the output should contain only unique values for element contexts.<br>
 * 						Example: <parameter id="unique_output">false</parameter> </td> </tr>
 *	 <tr> <td>sort_output<br>(optional)</td> <td>Specifies if the output should be sorted alphabeticaly.<br>
 * 						Example: <parameter id="sort_output">false</parameter> </td> </tr>
 *   </table>
 *
 * </p>
 */

public class ContextReportFilter extends TLRFilterBase
{
	/**
	 * Names of the configuration parameters; they are registered in init() so the base class
	 * accepts them.
	 */
	private static final String SORT_OUTPUT = "sort_output";
	private static final String UNIQUE_OUTPUT = "unique_output";
	private static final String OUTPUT_FILENAME = "output_filename";
	/**
	 * Names of the currently open elements, root at the bottom, pushed in startElement and popped
	 * in endElement.
	 */
	private Stack pathElements = new Stack();
	/**
	 * One path per start tag in document order, duplicates included; this is the raw report before
	 * the unique and sort options apply.
	 */
	private ArrayList  elementPaths = new ArrayList();
	private String currentElement;

	/**
	 * Creates an instance of <code>ContextReportFilter</code>.
	 */
	public ContextReportFilter()
	{
		init();
	}

	/**
	 * Creates an instance of <code>ContextReportFilter</code> with an XMLSource being provided.
	 * @param parent - The XML file.
	 */
	public ContextReportFilter(XMLReader parent)
	{
		super(parent);
		init();
	}

	/**
	 * This initializes the filter with the parameters and any other settings or setup required.
	 */
	private void init()
	{
		this.setRecognizedProperty(SORT_OUTPUT);
		this.setRecognizedProperty(UNIQUE_OUTPUT);
		this.setRecognizedProperty(OUTPUT_FILENAME);
	}

	/**
	 * This will receive notification of the beginning of an element. This is required by the SAX2 contract.
	 * @param  namespaceURI The namespace URI, or the empty string if the element has no namespace URI or if namespace processing is not being performed.
	 * @param  localName The local name (without prefix), or the empty string if namespace processing is not being performed.
	 * @param  qualifiedName The qualified XML 1.0 name (with prefix), or the empty string if qualified names are not available. This will be used to determine the element name.
	 * @param  atts The specified or defaulted attributes. Not used in this filter.
	 * @throws org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
	 */
	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) throws SAXException
	{
		// With no namespace URI the qualified name is used as written, so a prefix, if present,
		// stays in the path.
		if ("".equals(namespaceURI))
			currentElement = qualifiedName;
		else
			currentElement = localName; // Namespaced elements are recorded by their local name.
		pathElements.push(currentElement);
		StringBuffer fullPath = new StringBuffer();
		// A Stack indexes from the bottom, so the path reads root first. For example, inside
		// <a><b><c> this builds "/a/b/c".
		for(int i = 0; i < pathElements.size(); i++)
		{
			fullPath.append("/" + pathElements.get(i));
		}

		elementPaths.add(fullPath.toString());
		// Document will pass through, so call super
		super.startElement(namespaceURI, localName, qualifiedName, atts);
	}

	/**
	 * This will receive notification of the end of an element. This is required by the SAX2 contract.
	 * @param  namespaceURI The namespace URI, or the empty string if the element has no namespace URI or if namespace processing is not being performed.
	 * @param  localName The local name (without prefix), or the empty string if namespace processing is not being performed.
	 * @param  qualifiedName The qualified XML 1.0 name (with prefix), or the empty string if qualified names are not available. This will be used to determine the element name.
	 * @throws org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
	 */
	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException
	{
		// Removes the name pushed by the matching startElement, so the stack depth always equals
		// the current nesting depth.
		pathElements.pop();
		// Document will pass through, so call super
		super.endElement(namespaceURI, localName, qualifiedName);
	}

	/**
	 * This will receive notification of the end of a document. This is required by the SAX2 contract.
	 * @throws org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
	 */
	public void endDocument() throws SAXException
	{
		ArrayList outputArray;
		// Keeps the first occurrence of each path and preserves document order. The contains()
		// check is linear, so the cost grows with the square of the number of paths.
		if (this.getBooleanValue(UNIQUE_OUTPUT))
		{
			outputArray = new ArrayList();
			Iterator iter = elementPaths.iterator();
			while (iter.hasNext())
			{
				Object item = iter.next();
				if (!outputArray.contains(item))
					outputArray.add(item);
			}
		}
		else
			outputArray = elementPaths;

		// Sorting runs after de-duplication. When unique_output is off, this sorts elementPaths
		// itself.
		if (this.getBooleanValue(SORT_OUTPUT))
			Collections.sort(outputArray);

		// A null or empty filename both send the report to standard output.
		if (getStringValue(OUTPUT_FILENAME) != null && !"".equals(getStringValue(OUTPUT_FILENAME)))
		{
			Writer elementContextFile = null;
			try
			{
				// Write the report to the configured file.
				elementContextFile = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getStringValue(OUTPUT_FILENAME)), "UTF-8"));
				// The report is written as UTF-8, matching the encoding named in this declaration.
				elementContextFile.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
				elementContextFile.write("<path_list sort_output=\"");
				if (getBooleanValue(SORT_OUTPUT))
					elementContextFile.write("true\" ");
				else
					elementContextFile.write("false\" ");
				elementContextFile.write("unique_output=\"");
				if (getBooleanValue(UNIQUE_OUTPUT))
					elementContextFile.write("true\">\n");
				else
					elementContextFile.write("false\">\n");

				Iterator iter = outputArray.iterator();
				while (iter.hasNext())
				{
					elementContextFile.write("<path>" + iter.next().toString() + "</path>\n");

				}
				elementContextFile.write("</path_list>\n");
				elementContextFile.flush();

			}
			catch (IOException e)
			{
				// Wrapped so the I/O failure can leave through the SAX method signature.
				// super.endDocument() is then not reached.
				throw new SAXException(e);
			}
			finally
			{
				if (elementContextFile != null)
				{
					try
					{
						elementContextFile.close();
					}
					catch (IOException e)
					{
						// The report was already flushed; nothing more can be done here.
					}
				}
			}
		}
		else
		{
			// No output file configured, so print the results to standard output.
			if (getBooleanValue(SORT_OUTPUT))
				System.out.print("Sorted ");
			System.out.print("List of ");
			if (getBooleanValue(UNIQUE_OUTPUT))
				System.out.print("Unique ");
			System.out.println("Element Contexts");
			System.out.println("--------------------------------------");
			Iterator iter = outputArray.iterator();
			while (iter.hasNext())
				System.out.println(iter.next());

		}

		// Runs only after the report is written, so downstream handlers see the end of the
		// document last.
		super.endDocument();
	}
}
