/*
 * Runs one input file through a filter chain built from a configuration file and writes the result
 * to one output file. The input, output and config paths, and the optional encoding, are stored in
 * the shared context before the chain is built, because the chain receives that context. The SAX
 * reader feeds the chain, and the writer filter wraps the chain, so parsing the writer drives
 * every event through each filter to the output file.
 */
package com.caltarix.cascade.drivers;

import com.caltarix.cascade.Version;
import com.caltarix.cascade.filters.EnhancedXMLWriterFilter;
import com.caltarix.cascade.filters.FilterChainFilter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Default driver for exercising TLR filters.
 */
public class DefaultDriver extends TLRDriverBase {

	/**
	 * Sets up environment for using filterchain.
	 *
	 * @param args command line values:
	 * <ol>
	 * <li>filename to process</li>
	 * <li>filename to write</li>
	 * <li>configuration filename for filter configuration</li>
	 * <li>[Default: UTF-8] Java ISO name for character encoding</li>
	 * </ol>
	 */
	public static void main(String[] args) {
		String ISOEncoding = "UTF-8";

		// With fewer than three arguments, the version and usage are printed and the process exits
		// with status 1.
		if (args.length < 3) {
			System.out.println(Version.getVersionString());
			System.out.println(
				"Usage:   java com.caltarix.cascade.drivers.DefaultDriver InputFile OutputFile ConfigFile");
			System.out.println(
				"   or:   java com.caltarix.cascade.drivers.DefaultDriver InputFile OutputFile ConfigFile Encoding");
			System.exit(1);
			return;
		}

		setupLogging();

		// Set up file paths for the cascade context
		context.setInputFilepath(args[0]);
		context.setOutputFilepath(args[1]);
		context.setConfigFilepath(args[2]);
		
		// A fourth argument replaces UTF-8, and any later arguments are ignored; the same encoding
		// is used both to read the input and to write the output.
		if (args.length > 3) {
			ISOEncoding = args[3];
		}

		String nameEncoding = "ENCODING";

		context.setProperty(nameEncoding, ISOEncoding);

		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Validation is enabled only when this system property is exactly "true"; any other
			// value leaves the factory's default.
			String validate = 
				System.getProperty("http://xml.org/sax/features/validation", "false");

			if (validate.equals("true")) factory.setValidating(true);
			factory.setNamespaceAware(true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Skipping external DTD loading applies only to a non-validating parser.
			if (!factory.isValidating()) {
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			XMLReader reader = factory.newSAXParser().getXMLReader();

			FilterChainFilter chainFilter = new FilterChainFilter(reader, context);
			
			File outputFile = new File(context.getOutputFilepath()).getAbsoluteFile();
			EnhancedXMLWriterFilter outputSource = new EnhancedXMLWriterFilter(chainFilter,
				new BufferedWriter(
				new OutputStreamWriter(
				new FileOutputStream(outputFile),
				ISOEncoding)));
			outputSource.setEncoding(ISOEncoding);

			File inputFile = new File(context.getInputFilepath()).getAbsoluteFile();
			InputSource inputSource = new InputSource(
				new BufferedReader(
					new InputStreamReader(
						new FileInputStream(inputFile), ISOEncoding)));
			
			// Parsing the outermost filter pulls events from the reader through the chain into the
			// writer.
			outputSource.parse(inputSource);

		} catch (Exception e) {
			// Any failure is only logged, so the process still ends normally.
			logSevere(e.getMessage(), e);
		}
	}
}
