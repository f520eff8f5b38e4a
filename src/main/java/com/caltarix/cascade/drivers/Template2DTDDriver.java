package com.caltarix.cascade.drivers;

import com.caltarix.cascade.Version;
import com.caltarix.cascade.filters.Template2DTDWriterFilter;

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
 * The Template2DTDDriver is a stand-alone utility for producing DTDs based on .cascade
 * configuration files.  The XMLReader is used as parent for the DTD writer filter, which
 * performs the DTD output.
 *
 * Usage: java com.caltarix.cascade.drivers.Template2DTDDriver inputTemplate.cascade /path/to/output.dtd
 */
 
public class Template2DTDDriver extends TLRDriverBase
{
	public static void main(final String[] args)
	{
		// Exactly two arguments, the input template and the output DTD path; anything else prints
		// usage and exits with status 1.
		if (args.length != 2)
		{
			System.out.println(Version.getVersionString());
			System.out.println("Usage:   java com.caltarix.cascade.drivers.Template2DTDDriver " +
				"InputFile OutputFile");
			System.exit(1);
			return;
		}

		setupLogging();

		try
		{
			// The input file is opened first so that a missing file is reported before
			// any filters are constructed.
			InputSource inputSource = new InputSource(new BufferedReader(new InputStreamReader(
				new FileInputStream(args[0]), "UTF-8")));

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();

			// The output file is created or truncated here, before parsing starts; the filter
			// drives the reader as its parent.
			Template2DTDWriterFilter filter = new Template2DTDWriterFilter(reader,
				new BufferedWriter(new OutputStreamWriter(new FileOutputStream(args[1]), "UTF-8")));

			filter.parse(inputSource);
		}
		catch (Exception e)
		{
			// All failures end here; main then returns normally after logging.
			TLRDriverBase.logSevere(e.getMessage(), e);
		}
	}
}
