package com.caltarix.cascade.drivers;

import com.caltarix.cascade.filters.EnhancedXMLWriterFilter;
import com.caltarix.cascade.filters.FilterChainFilter;
import com.caltarix.cascade.filters.FilterException;
import com.caltarix.cascade.io.PrologChangerReader;
import com.caltarix.cascade.util.CommandLineParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Driver for running Cascade TLR filters over a directory of files,
 * and writing the output to an output directory.
*/
public class DirectoryDriver extends TLRDriverBase
{
	/**
	 * Filled by validateFiles and reported at the end of main. dRead counts the accepted input
	 * argument, fRead the listed files, and fCreated only the parses that completed.
	 */
	private static int fCreated = 0;
	private static int fRead = 0;
	private static int dRead = 0;

	private static ArrayList iFiles = new ArrayList();
	
	/**
	 * Runs a series of filter chains on a each document in a directory.
	 */
	public static void main(String[] args)
	{
		setupLogging();
		String configURI = null;
		File inputDir = null;
		File outputDir = null;
		int maxError=0;
		// Exit status for a failed file when failOnError is set; argument errors end with 10.
		final int FAILED_PROCESS_ERROR = 20;
		boolean failOnError = false;
		boolean escapeEntities = true;
		boolean overwrite=false;
		String prolog = null;
		String suffix = null;
		String id = null;
		String vExt = ".xml";
		String fileSeparator = System.getProperty("file.separator");
		String encoding = "UTF-8";

		for (int argIndex = 0; argIndex < args.length ; argIndex++){
			logInfo("args["+argIndex+"] = "+args[argIndex]);
		}

		try {

			// Every option takes a value, including the boolean ones.
			CommandLineParser cmdline = new CommandLineParser();
			cmdline.addOption("ld", true)
				   .addOption("od", true)
				   .addOption("pl", true)
				   .addOption("id", true)
				   .addOption("cf", true)
				   .addOption("sf", true)
				   .addOption("ve", true)
				   .addOption("ec", true)
				   .addOption("esc", true)
				   .addOption("ow", true)
				   .addOption("failOnError", true)
				   .parse(args);

			String ld = 	cmdline.getStringValue("ld", null);	
			String od = 	cmdline.getStringValue("od", null);	
			prolog = 	cmdline.getStringValue("pl", null);
			id = 	cmdline.getStringValue("id", null);
			configURI = 	cmdline.getStringValue("cf", null);
			suffix = 	cmdline.getStringValue("sf", null);
			vExt =  	cmdline.getStringValue("ve", ".xml");
			encoding = 	cmdline.getStringValue("ec", "UTF-8");
			failOnError = 	cmdline.getBooleanValue("failOnError", false);
			overwrite =     cmdline.getBooleanValue("ow", false);
			escapeEntities =cmdline.getBooleanValue("esc", true);
			//////////
			//	Depreciated
			//////////
			if (ld != null ) {
				// The -ld value is otherwise ignored.
				logWarning("The -ld option is no longer supported.  Use the -D");
			}
			
			if (od != null )
			{
				// The directory is created later if it does not exist
				outputDir = new File (od);
				if (!outputDir.isDirectory()){
					logInfo(	"Output directory does not exist--One will be created.");
				}
			}
			else 
			{
				logInfo("Output directory was not set on the command line.");
			}			
			//	Check the xml document containing the Prologs.
			if ("".equals(prolog)) {
				logSevere("Prolog -pl argument expected but not valued.");
				maxError=10;
			}
			else if (prolog != null)
			{
				try
				{
					File prol = new File (prolog);
					// The prolog file is only logged here and is first read by PrologChangerReader
					// during the parse. A MalformedURLException from toURL lands in this catch.
					logInfo("Prolog URL:  "+prol.toURL() );
				}
				catch(IOException e)
				{
					logSevere("Severe Prolog error: " + e.getMessage());
				}
			}
			//	Get the location of the input files.
			inputDir = new File(null == id ? "" : id);
			if (!inputDir.isDirectory()){
				logSevere("Input directory expected but not received.");
				maxError=10;
			}
			// Get the target file extension 
			if(!vExt.startsWith(".")){
				vExt=('.'+vExt);
			}
		}
		catch(CommandLineParser.CommandLineParseException e)
		{
			logSevere(e.getMessage());
			maxError=10; 
		}

		// Errors are collected so that every argument problem is logged before exiting.
		if (maxError > 0) System.exit(maxError);

		// Argument validation
		if (!validateFiles(inputDir,outputDir,configURI)){
			System.exit(10);
		}

		// Check for SAX parser validing the source files
		SAXParserFactory factory = SAXParserFactory.newInstance();
		String validate = 
			System.getProperty("http://xml.org/sax/features/validation", "false");

		if (validate.equals("true")) factory.setValidating(true);
		factory.setNamespaceAware(true);

		XMLReader reader = null;

		try
		{
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			if (!factory.isValidating()) {
				factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			}
			reader = factory.newSAXParser().getXMLReader();
		}
		catch(SAXException e)
		{
			logSevere(e.getMessage());
			System.exit(10);
		}
		catch(ParserConfigurationException e)
		{
			logSevere(e.getMessage());
			System.exit(10);
		}

		// create a filter chain from the configuration file
		context.setConfigFilepath(configURI);
 
		FilterChainFilter chainFilter = null;
		try{
			chainFilter = new FilterChainFilter(reader, context);
		}
		catch(FilterException e)
		{
			logSevere(e.getMessage());
			System.exit(10);
		}

		// One writer is reused for every file. Its output is replaced before each parse.
		EnhancedXMLWriterFilter outputSource = new EnhancedXMLWriterFilter(chainFilter);
		outputSource.setEscaped(escapeEntities);

		//Run the filterchain across the file to process
		Iterator ckIFiles = iFiles.iterator();	//Verify which iFiles will be processed.

		while( ckIFiles.hasNext() ){
			String iFile = new String (ckIFiles.next().toString());
			String iName = new File(iFile).getName();
			String ext;	//	Obtain the extension of the input file.
			try{
				// Checked on the file's own name. A name with no dot, or whose only dot comes
				// first, gets ".txt" appended (the path read stays as it is), so the baseName
				// extraction below always finds a dot.
				if (iName.lastIndexOf('.') < 1)
				{
					ext = ".txt";
					iName = iName + ext;
				}
				else
				{
					ext = iName.substring(iName.lastIndexOf('.'));
				}
			}// If the file does not have an extension .txt will be assumed.
			catch(StringIndexOutOfBoundsException e){
				ext = "";
			}
			// Get the base name so as to construct a destination file.
			String baseName = iName.substring(0, iName.lastIndexOf('.'));

			// A file named exactly maestro.xml is always skipped.
			if ("maestro.xml".equals(iFile.substring(iFile.lastIndexOf(fileSeparator)+1))){
				logInfo("File = " + iFile + " is a Maestro file. "+"  File = " + iFile + "  Not Processed");
			}
			else 
			{ 
				String oFile = null;
				// Without -sf the input extension is kept. With -sf "out", "report.xml" becomes
				// "report.out".
				if(null == suffix){
					oFile = outputDir + fileSeparator + baseName + ext; 
				}
				else {
					oFile = outputDir + fileSeparator + baseName + "." + suffix; 
				}
				// Only files whose extension equals vExt are processed. An existing output file is
				// skipped unless -ow is true.
				if(!vExt.equals(ext)){
					logInfo("File = " + iFile + " is not " + vExt + "  File = " + iFile + "  Not Processed");
				} 
				else if (new File(oFile.toString()).isFile() && !overwrite)
				{
					logInfo("Output File exists = " + oFile + "   " + iFile + "  Not Processed");
				}
				else 
				{	
					logInfo("Processing File: " + iFile + "  output file:  " + oFile);
					try{
						// Context paths are updated per file before the parse.
						context.setInputFilepath(iFile);
						context.setOutputFilepath(oFile);

						InputSource inputSource = null;
						
						if (null != prolog && !"".equals(prolog)){
							inputSource = 
								new InputSource(
								new BufferedReader(
								new PrologChangerReader(
								new InputStreamReader(new FileInputStream(iFile.toString()),
								encoding), 
								prolog)));
						}
						else
						{
							inputSource = 
								new InputSource(
								new BufferedReader(
								new InputStreamReader(
								new FileInputStream(iFile.toString()), encoding)));
						}
						// The output file is opened, and truncated, only after all skip checks
						// pass.
						outputSource.setOutput(
							new BufferedWriter(
							new OutputStreamWriter(
								new FileOutputStream(context.getOutputFilepath()), encoding)));
						outputSource.setEncoding(encoding);
						outputSource.parse(inputSource);
						fCreated++;
					} catch (IOException e) {
						// Without failOnError, the failure is logged and the loop moves to the
						// next file.
						logSevere(e.getMessage(), e);
						if (failOnError){System.exit(FAILED_PROCESS_ERROR);}
					} catch (SAXException e) {
						logSevere(e.getMessage(), e);
						if (failOnError){System.exit(FAILED_PROCESS_ERROR);}
					} catch (Exception e)
					{
						logSevere(e.getMessage(), e);
						if (failOnError){System.exit(FAILED_PROCESS_ERROR);}
					}
				}
			}
		}
		logInfo("Directories Read:     " + dRead );
		logInfo("Input Files Read    : " + fRead );
		logInfo("Output Files Created: " + fCreated );
	}

	/**
	* arguments verification. 
	* At least one input file, one output directory, and one config file must exist as well.
	**/
	private static boolean validateFiles(File in, File out, String cf)
	{
		// Validation of the input Dir/File.
		if (null != in && !"".equals(in)){
			dRead++;	// Verify the input file or directory is available
		}
		else{
			logSevere("Input file or directory not found: Program is being terminated");
			System.exit(10);
		}

		// Validation of the output Dir/File.
		if (null == out || "".equals(out)){
			logSevere("Output file or directory not found: Program is being terminated");
			System.exit(10);
		}

		// Validation of the config. file
		if (null == cf || "".equals(cf)){	// Validate the config file value
			logSevere("Config file not found: Program is being terminated");
			System.exit(10);
		}

		// The output directory is created with any missing parents. A message is logged only when
		// mkdirs succeeds.
		if (!out.exists()){
			if(out.mkdirs()){	//create the directory structure
				logSevere("Output directory does not exist Creating Directory: " + out.toString());
			}
		}

		if( in.isFile() ){
			fRead++;
			iFiles.add(in);
		}
		else
		{
			// Only direct entries are taken; subdirectories are skipped, not searched.
			String[] files = in.list();

			for( int i=0; i<in.list().length; i++ )
			{ 
				File file=new File(in,files[i]);
				if( !file.isDirectory() ){
					fRead++;
					iFiles.add(file);
				}
			}
		}
		return true;
	}
}
