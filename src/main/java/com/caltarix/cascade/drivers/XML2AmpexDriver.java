package com.caltarix.cascade.drivers;

import com.caltarix.cascade.Version;
import com.caltarix.cascade.filters.FilterChainFilter;
import com.caltarix.cascade.filters.XML2AmpexWriterFilter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * The XML2AmpexDriver is a stand-alone utility for producing Ampex listings from XML files based on
 * a .cascade configuration file.  Configuration file parsing occurs on a filter-chain built on the
 * XMLReader, which is then used as parent for the Ampex writer filter, which finally performs the
 * Ampex output.  Validation of the input stream is enabled by setting the system property
 * "http://xml.org/sax/features/validation" to "true".
 * <p/>
 * Usage: java com.caltarix.cascade.drivers.XML2AmpexDriver InputFile OutputFile ConfigFile
 */
public class XML2AmpexDriver extends TLRDriverBase
{

	public static void main(String[] args)
	{
		if (args.length != 3)
		{
			System.out.println(Version.getVersionString());
			System.out.println("Usage:   java com.caltarix.cascade.drivers.XML2AmpexDriver " +
				"InputFile OutputFile ConfigFile");
			System.exit(1);
			return;
		}

		setupLogging();

		// Set context based on program arguments.
		context.setInputFilepath(args[0]);
		context.setOutputFilepath(args[1]);
		context.setConfigFilepath(args[2]);

		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();

			// Validation is only turned on when the validation system property is "true".
			String validate = System.getProperty("http://xml.org/sax/features/validation", "false");
			if (validate.equals("true"))
			{
				factory.setValidating(true);
			}
			factory.setNamespaceAware(true);

			XMLReader reader = factory.newSAXParser().getXMLReader();
			FilterChainFilter filterChainFilter = new FilterChainFilter(reader, context);

			// Output is opened before input, so a missing input file still leaves an empty output
			// file behind.
			XML2AmpexWriterFilter outputSource =
				new XML2AmpexWriterFilter(filterChainFilter, new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(context.getOutputFilepath()), "UTF-8")));

			InputSource inputSource = new InputSource(new BufferedReader(new InputStreamReader(
				new FileInputStream(context.getInputFilepath()), "UTF-8")));

			// Events flow from reader to filter chain to writer filter; parsing through the
			// outermost filter drives the whole chain.
			outputSource.parse(inputSource);
		}
		catch (Exception e)
		{
			TLRDriverBase.logSevere(e.getMessage(), e);
		}
	}
}
