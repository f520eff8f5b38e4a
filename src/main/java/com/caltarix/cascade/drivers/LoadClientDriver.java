package com.caltarix.cascade.drivers;

import com.caltarix.cascade.LoadClient.LoadClientConfigReader;
import com.caltarix.cascade.LoadClient.LoadClientPublisher;
import com.caltarix.cascade.util.CommandLineParser;

import java.util.HashMap;

/**
 * <p>A driver to drive the publication of content loading on the client side.  
 * This driver can be used to publish generic loads supported by the 
 * cascade service.</p>
 *
 * <p>The driver accepts these command-line arguments: configuration file, resource name,
 * file pattern, environment, IP address and port number.</p>
 *
 */

public class LoadClientDriver extends TLRDriverBase {

	/**
	 * The usage text uses the platform line separator.
	 */
	private final static String NEW_LINE = System.getProperty("line.separator");
	/**
	 * This map is static and shared. The constructor and main both write into the same instance
	 * that is handed to LoadClientPublisher.
	 */
	private static HashMap CommandConfig = new HashMap();
	private static LoadClientConfigReader configReader = null;


	/**
	 * Because both fields are static, constructing an instance replaces the reader and the whole
	 * option map for every user of this class.
	 */
	public LoadClientDriver(LoadClientConfigReader loadConfig, HashMap applicationConfig) {

		configReader = loadConfig;

		//Load values into static class attributes
		CommandConfig.clear();
		CommandConfig.putAll(applicationConfig);
	}

	
	public static void main(String[] args) {

		// With no arguments the driver prints usage and exits with status 10 before logging is set
		// up.
		if (args.length == 0) {
			printUsage();
			System.exit(10);
		}

		setupLogging();
		
		// Every raw argument is logged so a run can be traced from its log.
		for (int a = 0; a < args.length; a++) {
			logInfo("args[" + a + "] = " + args[a]);
		}
		
		
		try {
			CommandLineParser cmdline = new CommandLineParser();

			//Command-line overrides for File locations, File patterns and environment
			cmdline.addOption("cf", true);	//Config file
			cmdline.addOption("fl", true);	//File location
			cmdline.addOption("fp", true);	//File pattern
			cmdline.addOption("en", true);	//Environment 'PROD' or 'CLIENT'
			
			cmdline.addOption("ip", true);	//IP Address
			cmdline.addOption("pn", true);	//Port Number

			cmdline.parse(args);

			String cf = cmdline.getStringValue("cf", null);
			if(cf != null) {

				try {
					// The config reader is built first because the file pattern override is
					// validated through it.
					configReader = new LoadClientConfigReader(cf);
					CommandConfig.put("cf", cf);
					// now check for override
					// file location override. use NULL if you don't want to override
					String fileLocation = cmdline.getStringValue("fl", null);
					if (fileLocation != null)
						CommandConfig.put("fl", fileLocation);

					// now check for override
					// file pattern override. use NULL if you don't want to override
					String filePattern = cmdline.getStringValue("fp", null);
					if (filePattern != null)
						CommandConfig.put("fp", configReader.filePatternValidator(filePattern));

			
					//	now check for Environment type	
					String env = "";
					// The environment defaults to "client" and is trimmed. Its value is not
					// checked against PROD or CLIENT here.
					String environment = cmdline.getStringValue("en", null);
					if (environment != null) {
						env = environment;
					} else {
						env = "client";
					}
					env = env.trim();
					CommandConfig.put("en", env);
					
					// now check for override ip address and port number
					String ipAddress = cmdline.getStringValue("ip", null);
					String portNumber = cmdline.getStringValue("pn", null);
					
					// The address and port override only when both are given. One alone is
					// ignored.
					if (ipAddress != null && portNumber != null ) {
						CommandConfig.put("ip", ipAddress); 
						CommandConfig.put("pn", portNumber); 
					}
					
				} catch(Exception e) {
					// Any failure while reading the config or applying overrides exits with status
					// 10 before publishing starts.
					logSevere( e.getMessage());
					System.exit(10);
				}
				
				LoadClientPublisher loadClientPublisher = new LoadClientPublisher(configReader, CommandConfig);
				loadClientPublisher.publishFiles();
				// Status 0 only after publishFiles returns. An exception from publishing reaches
				// the outer handler and exits with status 10.
				System.exit(0);
				
			} else {
				//no config file provided
				logSevere("Configuration file not provided.");
				System.exit(10);
			}
			
		} catch (CommandLineParser.CommandLineParseException e) {
			logSevere(e.getMessage());
			System.exit(10);
		} catch (Exception e) {
			logSevere(e.getMessage());
			System.exit(10);
		}
		
		

	}   // main()

	
	/**
	 * Writes the usage text to standard output.
	 */
	public static void printUsage() {
		StringBuffer usage = new StringBuffer("USAGE LoadClientDriver {-cf configuration file} | {[-rs] Resource name  [-fp] File pattern  ").append(NEW_LINE);
		usage.append(NEW_LINE).append(NEW_LINE);
		usage.append("-cf               Switch for configuration file [required]").append(NEW_LINE);
		usage.append("Configuration file        Path (relative or absolute) to the location of the load configuration file [required]").append(NEW_LINE);
		usage.append("---------------------------------------------------------------- or -------------------------------------------------------------").append(NEW_LINE);
	
		usage.append("-fl               Switch for resource name").append(NEW_LINE);
		usage.append("Resource name     Resource to use when determining location of load datasets. ");
		usage.append("Optional parameter overrides configuration defaults.").append(NEW_LINE);

		usage.append("-fp               Switch to identify file pattern").append(NEW_LINE);
		usage.append("File pattern      File pattern to use when determining location of load datasets.");
		usage.append("Optional parameter overrides configuration defaults.").append(NEW_LINE);

		usage.append("-en               Switch to identify file pattern").append(NEW_LINE);
		usage.append("Environment       Valid values are 'PROD' or 'CLIENT'.");
		usage.append("Optional parameter overrides configuration defaults.").append(NEW_LINE);

		System.out.println(usage.toString());
	
	}
	
}
