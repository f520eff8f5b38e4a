package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeContext;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
* Base file writer filter.
*/
public abstract class MultiFileWriterFilter extends TLRFilterBase
{

	/** 
	* The name of the property that contains the output file name prefix. 
	* OPT: defaults to the context output file path, or "output" without a context.
	*/
	public static final String FILE_PREFIX = "filePrefix";

	/** 
	* The name of the property that contains the output file name suffix. 
	*/
	public static final String FILE_SUFFIX = "fileSuffix";

	/**
	* This is the filter status flag.  True indicates that the filter has been started,
	* but not stopped.
	*/
	private boolean processing = false;

	/**
	* The writer for the current output file.
	*/
	private Writer out;

	/**
	 * This counter is static, so file numbers keep rising across all instances and documents in
	 * the JVM, without synchronization.
	 */
	private static int fileCount = 0;


	/** 
	* This is the default constructor.  
	*/
	protected MultiFileWriterFilter()
	{
		initialize();
	}

	/** 
	* This is the constructor created with a reference to the SAX XMLReader.  
	*/
	protected MultiFileWriterFilter(XMLReader parent)
	{	
		super(parent);
		initialize();
	}

	private void initialize()
	{
        setRecognizedProperty(FILE_PREFIX);
        setRecognizedProperty(FILE_SUFFIX);
	}

	/** 
	* This is the SAX startDocument event.  It is called when the parser has initiated parsing the document.  
	* Opens a new numbered output file.
	*/
    public void startDocument()
		throws SAXException
    {
        // Guards against a second startDocument before the current file has been closed.
        if (processing)
	    {
            throw new SAXException("start document event received before an end document event");
        }

		processing = true;

        setRecognizedProperty(FILE_PREFIX);
        setRecognizedProperty(FILE_SUFFIX);

		// The prefix falls back to the context output path, then to "output".
		String prefix = getStringValue(FILE_PREFIX);
		if (prefix == null) {
			CascadeContext cascadeContext = getCascadeContext();
			if (cascadeContext != null) {
				prefix = cascadeContext.getOutputFilepath();
			} else {
				prefix = "output";
			}
		}
		// With prefix "out", suffix "xml" and count 0, the file is "out-0.xml". A missing suffix
		// yields "out-0.null".
		String outFile = prefix + "-" + fileCount++ + "." + getStringValue(FILE_SUFFIX);
		try {
			// The file is written as UTF-8, and an existing file of the same name is overwritten.
			out = new BufferedWriter(
				new OutputStreamWriter(
					new FileOutputStream(outFile), "UTF-8"));
		} catch (IOException e) {
			throw new SAXException(e);
		}

		super.startDocument();
    }

	/**
	* Closes the output file of a parse that failed before endDocument.
	*/
	public void parse(InputSource input)
		throws SAXException, IOException
	{
		try {
			super.parse(input);
		} finally {
			if (processing) {
				processing = false;
				try {
					if (out != null) {
						out.close();
					}
				} catch (IOException e) {
					// the parse failure is reported instead
				}
			}
		}
	}

	/**
	* Flushes and closes the current output file.
	*/
	public void endDocument()
		throws SAXException
	{
		// The event is forwarded first, so anything written in response reaches the file before it
		// is closed.
		try {
			super.endDocument();
		} finally {
			processing = false;
			try {
				try {
					out.flush();
				} finally {
					out.close();
				}
			} catch (IOException e) {
				throw new SAXException(e);
			}
		}
	}

	/**
	 * The write methods are valid only between startDocument and endDocument, while out is open.
	 */
	public void write(int c) throws IOException {
		out.write(c);
	}

	public void write(char[] cbuf) throws IOException {
		out.write(cbuf);
	}

	public void write(char[] cbuf, int off, int len) throws IOException {
		out.write(cbuf, off, len);
	}

	public void flush() throws IOException {
		out.flush();
	}

	public void close() throws IOException {
		out.close();
	}
}
