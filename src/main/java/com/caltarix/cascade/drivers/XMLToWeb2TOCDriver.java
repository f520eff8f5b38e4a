package com.caltarix.cascade.drivers;

import com.caltarix.cascade.Version;
import com.caltarix.cascade.filters.FilterChainFilter;
import com.caltarix.cascade.filters.Web2TOCWriterFilter;
import com.caltarix.cascade.util.PropertyURI;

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
 * The XMLToWeb2TOCDriver is a stand-alone utility for producing Web2TOC files based on .cascade
 * configuration files.  Without a config file the parent of the Web2TOCWriterFilter is the
 * XMLReader; with one it is a filter chain built on the XMLReader.  Validation of the input
 * stream is enabled by setting the system property "http://xml.org/sax/features/validation"
 * to "true".
 *
 * Usage: java com.caltarix.cascade.drivers.XMLToWeb2TOCDriver InputFile OutputFile CollectionName ConfigFile
 * or
 * Usage: java com.caltarix.cascade.drivers.XMLToWeb2TOCDriver InputFile OutputFile CollectionName
 */
 
public class XMLToWeb2TOCDriver extends TLRDriverBase
{
	public static void main(final String[] args)
	{
		// CollectionName is args[2] in both forms; the optional fourth argument is the config
		// file.
		if (args.length != 3 && args.length != 4)
		{
			System.out.println(Version.getVersionString());
			System.out.println("Usage:   java com.caltarix.cascade.drivers.XMLToWeb2TOCDriver " +
					"InputFile OutputFile CollectionName");
			System.out.println("Or:   java com.caltarix.cascade.drivers.XMLToWeb2TOCDriver " +
				"InputFile OutputFile CollectionName ConfigFile");
			System.exit(1);
			return;
		}
	
		setupLogging();
	
		// The three-argument form leaves the config path on context unset.
		if ( args.length == 3 )
		{
			// Set context based on program arguments.
			context.setInputFilepath(args[0]);
			context.setOutputFilepath(args[1]);
		}
		else
		{
			// Set context based on program arguments.
			context.setInputFilepath(args[0]);
			context.setOutputFilepath(args[1]);
			context.setConfigFilepath(args[3]);
		}
	
		try
		{
			// The input file is opened first so that a missing file is reported before
			// any filters are constructed.
			InputSource inputSource = new InputSource(new BufferedReader(new InputStreamReader(
				new FileInputStream(context.getInputFilepath()), "UTF-8")));
	
			// Output is created or truncated before the parser is configured, so a later setup
			// failure leaves an empty file.
			Web2TOCWriterFilter outputSource = new Web2TOCWriterFilter(
				new BufferedWriter(new OutputStreamWriter(new FileOutputStream(context.getOutputFilepath()), "UTF-8")));
	
			SAXParserFactory factory = SAXParserFactory.newInstance();
	
			// Validation is only turned on when the validation system property is "true".
			String validate = System.getProperty("http://xml.org/sax/features/validation","false");
			if(validate.equals("true"))
			{
				factory.setValidating(true);
			}
			factory.setNamespaceAware(true);
			XMLReader xr = factory.newSAXParser().getXMLReader();
			// Without a config file the writer reads the raw parser; with one it reads the filter
			// chain built from context.
			if ( args.length == 3 )
			{
				outputSource.setParent(xr);
				// The property name is the writer's class URI from PropertyURI with "collection"
				// appended; it must be set before parse.
				outputSource.setProperty(PropertyURI.createURI(Web2TOCWriterFilter.class) +
					"collection", args[2]);
				outputSource.parse(inputSource);
			}
			else
			{
				outputSource.setProperty(PropertyURI.createURI(Web2TOCWriterFilter.class) +
					"collection", args[2]);
				FilterChainFilter filterChainFilter = new FilterChainFilter(xr, context);
				// The parent must be set before parse, since parse reads its events from it.
				outputSource.setParent(filterChainFilter);
				outputSource.parse(inputSource);
			}
		}
		catch (Exception e)
		{
			TLRDriverBase.logSevere(e.getMessage(), e);
		}
	}
}
