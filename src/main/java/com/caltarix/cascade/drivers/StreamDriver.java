/*
 * Streams one XML document from a file or standard input through the filter chain named by a
 * config file, and writes the result to a file or standard output. main parses the switches and
 * exits with code 10 on an empty prolog switch, a command-line parse error or a missing config. It
 * then stores the config path in the inherited context, builds a SAX reader, wraps it in
 * FilterChainFilter and EnhancedXMLWriterFilter, and parses through the outermost filter so that
 * every event passes the chain before it is written.
 */
package com.caltarix.cascade.drivers;

import com.caltarix.cascade.filters.EnhancedXMLWriterFilter;
import com.caltarix.cascade.filters.FilterChainFilter;
import com.caltarix.cascade.io.PrologChangerReader;
import com.caltarix.cascade.util.CommandLineParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Driver program that streams an XML document through the configured
 * filter chain and writes the result.
 *
 */
public class StreamDriver extends TLRDriverBase {

	/** Main program. */
	public static void main(String[] args) {
                setupLogging();
            String configURI = null;
	    int maxError = 0;
	    String prolog = null;
	    String encoding = "UTF-8";
	    String testInputFile=null, testOutputFile=null;

		for (int a = 0; a < args.length; a++) {
			logInfo("args[" + a + "] = " + args[a]);
		}
		try {
			// ////////////////////////////////////////////////////////////////////////////////
			// Parse command line options
			// ////////////////////////////////////////////////////////////////////////////////
			CommandLineParser cmdline = new CommandLineParser();
			// Switches: cf config path, pl prolog file, ec charset for both reading and writing,
			// tf input file, of output file; each takes a value.
			cmdline.addOption("cf", true).addOption("pl", true).addOption("ec", true).addOption("tf", true).addOption("of", true).parse(args);
			prolog = cmdline.getStringValue("pl", null);
			configURI = cmdline.getStringValue("cf", null);
			encoding = cmdline.getStringValue("ec", "UTF-8");
			testInputFile = cmdline.getStringValue("tf", null);
			testOutputFile = cmdline.getStringValue("of", null);

			// //////////////////////////////////
			// Input prolog file settings
			// Re: option = "pl"
			// //////////////////////////////////
			if ("".equals(prolog)) {
				// Log warning if -pl[option] is supplied but no file supplied
				logWarning("Prolog -pl argument expected but not valued.");
				// A -pl switch with an empty value counts as an error and causes exit code 10 once
				// parsing is done.
				maxError = 10;
			} else if (prolog != null) {
				// Attempt to open prolog file
				try {
					// A named prolog is only turned into a URL and logged here; the value itself
					// is handed to PrologChangerReader further down.
					File prol = new File(prolog);
					logInfo("Prolog URL:  " + prol.toURL());
				} catch (IOException e) {
					logSevere("Severe Prolog error: " + e.getMessage());
				}
			}
		} catch (CommandLineParser.CommandLineParseException e) {
			logSevere(e.getMessage());
			maxError = 10;
		}

		if (maxError > 0) {
			System.exit(maxError);
		}

		// validateConfig exits the program itself on a null or empty path, so it can only return
		// true.
		if(!validateConfig(configURI)) {
		   System.exit(10);
		}
		
		context.setConfigFilepath(configURI);
		
		try {
                    OutputStream out=null;
                    InputStream in=null;
                    if(null!=testInputFile){
                        in = new FileInputStream(new File(testInputFile));
                    }
                    else{
                        in=System.in;
                    }
                    if(null!=testOutputFile){
                        out = new FileOutputStream(new File(testOutputFile));
                    }
                    else{
                        out=System.out;
                    }
			SAXParserFactory factory = SAXParserFactory.newInstance();

			// Validation is switched on by a system property whose name is the SAX validation
			// feature URI, set to "true"; without it, validation stays off.
			String validate = System.getProperty("http://xml.org/sax/features/validation", "false");
			if (validate.equals("true")) {
				factory.setValidating(true);
			}

			factory.setNamespaceAware(true);
			// External general and parameter entities and external DTD loading are turned off, so
			// parsing does not fetch outside resources named in the document.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			XMLReader reader = factory.newSAXParser().getXMLReader();

			FilterChainFilter filterChainFilter = new FilterChainFilter(reader, context);
			// The same encoding is used for this writer and for decoding the input below, so input
			// and output share one charset.
			EnhancedXMLWriterFilter outputSource = new EnhancedXMLWriterFilter(filterChainFilter, new BufferedWriter( new OutputStreamWriter(out, encoding)));
			outputSource.setEncoding(encoding);
                        InputSource inputSource = null;
			if (null != prolog && !"".equals(prolog)) {
                            inputSource = new InputSource(new BufferedReader(new PrologChangerReader(new InputStreamReader(in, encoding), prolog)));
			} else {
                            inputSource = new InputSource(new BufferedReader(new InputStreamReader(in, encoding)));
			}
			// Parsing through the outermost filter drives the whole pipeline. Any exception is
			// only logged, and main then returns without calling System.exit.
			outputSource.parse(inputSource);

		} catch (Exception e) {
			logSevere(e.getMessage(), e);
		}
	}

	private static boolean validateConfig(String cf) {
		boolean isValid = false;
		if (null == cf || "".equals(cf)) {
			logSevere("Config file not found: Program is being terminated");
			System.exit(10);
		} else {
			isValid = true;
		}
		return isValid;
	}

}
