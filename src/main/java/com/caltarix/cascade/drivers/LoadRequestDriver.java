package com.caltarix.cascade.drivers;

import com.caltarix.cascade.exception.LoadException;
import com.caltarix.cascade.load.LoadConfigReader;
import com.caltarix.cascade.load.client.LTCPublisher;
import com.caltarix.cascade.load.client.LtcLoadClient;
import com.caltarix.cascade.load.client.MockLtcLoadClient;
import com.caltarix.cascade.util.CommandLineParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * LoadRequestDriver is intended to be called from the command line and will
 * create load requests to be published to the Load Traffic Controller.
 * 
 * The configuration file is used to parse the input directories for new input
 * files.
 * 
 * load.properties contains information necessary for publishing requests to LTC
 * 
 * Command line switches can be used to override the default input directory
 * settings contained in the configuration file.
 * 
 * 
 * Exits with code 10 on failure.
 * 
 */
public class LoadRequestDriver extends TLRDriverBase {

	/** Set the encoding to use to parse files. */
	public final static String DEFAULT_ENCODING = "UTF-8";
	public static final String NEW_LINE = System.getProperty("line.separator");
	private static HashMap CommandConfig = new HashMap();
	private static LoadConfigReader configReader;

	/**
	 * Constructor for test class to fully test driver without making web
	 * services call
	 */
	public LoadRequestDriver(LoadConfigReader loadConfig, HashMap applicationConfig) {
		// The reader and option map are static, so this constructor replaces the state every
		// instance and the static methods share; the last one built wins.
		configReader = loadConfig;
		CommandConfig.clear();
		CommandConfig.putAll(applicationConfig);
	}

	/**
	 * Command line entry point
	 */
	public static void main(String[] args) {

		// With no arguments at all, only the usage is printed before exiting with code 10.
		if (args.length == 0) {
			printUsage();
			System.exit(10);
		}
		
		setupLogging();

		for (int a = 0; a < args.length; a++) {
			logInfo("args[" + a + "] = " + args[a]);
		}

		try {

			// ////////////////////////////////////////////////////////////////////////////////
			// Parse command line options
			// ////////////////////////////////////////////////////////////////////////////////
			CommandLineParser cmdline = new CommandLineParser();
			cmdline.addOption("cf", true).addOption("rs", true).addOption("fp", true).addOption("en", true)
					.addOption("ow", true).addOption("re", true).addOption("dg", true).parse(args);

			// Get resource specific switch value
			// Re: option = "rs"
			CommandConfig.put("rs", cmdline.getStringValue("rs", null));
			// ////////////////////////////////////////////////////////////////////////////////
			// Configuration file to be used [MANDATORY]
			// Re: option = "cf"
			// NB: Fail if not supplied
			// ////////////////////////////////////////////////////////////////////////////////
			String cf = cmdline.getStringValue("cf", null);

			if (cf != null) {
				try {
					// Instantiate object that reads config file
					configReader = new LoadConfigReader(cf);

					// Check for -Fp switch
					// If supplied, use for folder pattern
					String filePattern = cmdline.getStringValue("fp", null);
					if (filePattern != null) {

						// The map gets the value returned by the validator, not the raw switch
						// text.
						CommandConfig.put("fp", configReader.filePatternValidator(filePattern));
					}

					// -re defaults to "yes"; any value other than "yes" (in any case) is stored as
					// "no", so only these two strings reach the map.
					String replaceFile = cmdline.getStringValue("re", "yes");
					if (replaceFile.equalsIgnoreCase("yes")) {
						replaceFile = "yes";
					} else {
						replaceFile = "no";
					}
					CommandConfig.put("re", replaceFile);

					// Load the properties file for the Load Traffic Controller.
					Properties properties = new Properties();

					// Looks on the classpath first; if that fails, falls back to load.properties
					// in the working directory. Properties.load throws on a null stream, which is
					// why any Exception here leads to the file fallback.
					InputStream loadPropertyInputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("load.properties");

					try {
						properties.load(loadPropertyInputStream);
					} catch (Exception ie) {
						try {
							loadPropertyInputStream = new FileInputStream("load.properties");
							properties.load(loadPropertyInputStream);
						} catch (IOException e) {
							logSevere("load.properties file could not be loaded, check path " + System.getProperty("user.dir"));
							System.exit(10);
						}
					}
					loadPropertyInputStream.close();

					String url = "";

					// With no -en the production key "ltc" is used; "prod" and "qa" match
					// case-insensitively. Any other value throws and ends the run with code 10
					// through the catch below.
					String environment = cmdline.getStringValue("en", null);
					if (environment != null) {
						if (environment.equalsIgnoreCase("prod")) {
							url = properties.getProperty("ltc");

						} else if (environment.equalsIgnoreCase("qa")) {
							url = properties.getProperty("ltcqa");

						} else {
							throw new LoadException("environment not recognized");
						}

					} else {
						url = properties.getProperty("ltc");
					}

					url = url.trim();
					CommandConfig.put("url", url);

					// Owner defaults to CASCADE_CLIENT when -ow is not given.
					if (cmdline.getStringValue("ow", null) != null) {
						CommandConfig.put("ow", cmdline.getStringValue("ow", null));
					} else {
						CommandConfig.put("ow", "CASCADE_CLIENT");
					}

				} catch (Exception e) {
					logSevere(e.getMessage());
					System.exit(10);
				}
			} else {
				logSevere("Configuration file not provided.");
				System.exit(10);
			}

			// if debug option is request, write out publish request files and end processing
			String debugPath = cmdline.getStringValue("dg", null);
			// Debug mode writes the request files through a mock client and then ends the process
			// with the same exit code as a failure.
			if (debugPath != null) {
				File debugDir = new File(cmdline.getStringValue("dg", null));
				runDebug(debugDir);
				System.exit(10);
			} else {
				createPublishRequestToLTC(null);
			}
		} catch (CommandLineParser.CommandLineParseException e) {
			logSevere(e.getMessage());
			System.exit(10);
		} catch (Exception e) {
			logSevere(e.getMessage());
			System.exit(10);
		}
	}

	/**
	 * 
	 * @param ltcPublishingClient the client into the load traffic controller (real or mock)
	 * @throws LoadException
	 */
	public static void createPublishRequestToLTC(LtcLoadClient ltcPublishingClient) throws LoadException {
		// Depends on configReader and CommandConfig having been filled by main or the constructor
		// first.
		LTCPublisher ltcPublisher = new LTCPublisher(configReader, CommandConfig);

		// A null client leaves the publisher's own client setting in place.
		if (ltcPublishingClient != null) {
			ltcPublisher.setLtcPublishingClient(ltcPublishingClient);
		}

		ltcPublisher.publishFiles();
	}

	/**
	 * Print program usage
	 */
	public static void printUsage() {
		StringBuffer usage = new StringBuffer("USAGE LoadRequestDriver {-cf configuration file} | {[-rs] Resource name " + " [-fp] File pattern  ").append(NEW_LINE);
		usage.append(NEW_LINE).append(NEW_LINE);
		usage.append("-cf               Switch for configuration file [required]").append(NEW_LINE);
		usage.append("Configuration file        Path (relative or absolute) to the location of the load configuration file [required]").append(NEW_LINE);
		usage.append("---------------------------------------------------------------- or -------------------------------------------------------------").append(NEW_LINE);
		usage.append("-rs               Switch for resource name").append(NEW_LINE);
		usage.append("Resource name     Resource to use when determining location of load datasets. ");
		usage.append("Optional parameter overrides configuration defaults.").append(NEW_LINE);
		usage.append("-fp               Switch to identify file pattern").append(NEW_LINE);
		usage.append("File pattern      File pattern to use when determining location of load datasets.");
		usage.append("Optional parameter overrides configuration defaults.").append(NEW_LINE);
		usage.append("-en               Switch to identify file pattern").append(NEW_LINE);
		usage.append("Environment       Valid values are 'PROD' or 'QA'.");
		usage.append("Optional parameter overrides configuration defaults.").append(NEW_LINE);
		usage.append("-ow               Switch to identify file pattern").append(NEW_LINE);
		usage.append("Owner             Defines the owner of the load request.  Must be a valid user of the Load Traffic Controller.");
		usage.append("Optional parameter overrides configuration defaults.").append(NEW_LINE);

		System.out.println(usage.toString());
	}

	/**
	 * Runs the program in debug mode and writes input folder patterns to debug
	 * directory
	 * 
	 * @param debugDirectory
	 * @throws LoadException
	 */
	public static void runDebug(File debugDirectory) throws LoadException {

		MockLtcLoadClient mltc = new MockLtcLoadClient(CommandConfig);
		if (!debugDirectory.exists()) {
			// mkdir creates only the last directory level, so the parent of the debug directory
			// must already exist.
			debugDirectory.mkdir();
		}
		mltc.setRequestFilePath(debugDirectory.getPath(), "commandLineTest", ".xml");

		createPublishRequestToLTC(mltc);

		logSevere("LTC request files created in debug mode in directory " + debugDirectory.getPath() + ", no requests have been sent. Application exits.");
	}
}
