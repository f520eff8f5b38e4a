package com.caltarix.cascade.drivers;

import com.caltarix.cascade.BermudaClient.BermudaClientConfigReader;
import com.caltarix.cascade.BermudaClient.BermudaClientManager;
import com.caltarix.cascade.util.CommandLineParser;

import java.util.HashMap;

/**
 *  This is the driver class of BermudaClient.
 *  The BermudaClientConfigReader uses command line as source to build configuration object.
 *  The command line arguments will override configuration specified in the configuration file.
 *
 */
public class  BermudaClientDriver extends TLRDriverBase{
    /**
     * The NEW_LINE variable is a string value of new line character for
     * different systems.
     */
    private static final String NEW_LINE = System.getProperty("line.separator");
    
    /**
     * Static and shared with the constructor, which clears it and refills it from
     * applicationConfig.
     */
    private static HashMap CommandConfig = new HashMap() ;
    
    /**
     * Command Line Parameters of this class are stored in configReader object.
     */
    private static BermudaClientConfigReader configReader ;
    /**
     * Class Constructor setting configReader with valus from command line parameters
     * and CommandConfig from application config file arguments.
     */    
    public BermudaClientDriver(BermudaClientConfigReader bermudaRequest, HashMap applicationConfig){
        // Overwrites the static fields that main also uses, so constructing an instance changes
        // what main sees.
        configReader = bermudaRequest ;
        CommandConfig.clear() ;
        CommandConfig.putAll(applicationConfig) ;
        
    }
    
    /**
     * This is the main method that parse and processes command line
     * parameters.It then starts the
     * data loading process.
     * @param args - command line parameters.
     */
    
    public static void main(String[] args) {
        /**
         * Display Usage of this class
         */
        if( args.length == 0 )
        {
          printUsage() ;
          System.exit(10);
        }
        setupLogging(); // Log to a file handler.
        // Log the command line arguments
        for( int a=0; a<args.length; a++ ) {
            logInfo("args[" + a + "] = " + args[a]);
        }
        try {
            //Setting the the command line parameters.
            CommandLineParser cmdline = new CommandLineParser();
            cmdline.addOption("cf", true);
            cmdline.addOption("fl", true);
            cmdline.addOption("fp", true);
            cmdline.addOption("en", true);

            cmdline.parse(args);

            /**
             * This parameter is the configuration file location.
             */
            String cf = cmdline.getStringValue("cf", null);
            // Without -cf, no other option is used and the run ends with exit code 10.
            if (cf != null)
            {
                try {
                    configReader = new BermudaClientConfigReader(cf);
                    // The -cf path goes into CommandConfig so the manager receives it along with
                    // the overrides.
                    CommandConfig.put("cf", cf) ;
                    String fileLocation = cmdline.getStringValue("fl", null);
                    // Options that are not given add no key to CommandConfig.
                    if (fileLocation != null) 
                    {
                        CommandConfig.put("fl", fileLocation) ;
                    }                    
                    String  filePattern = cmdline.getStringValue("fp", null);
                    if (filePattern != null) 
                    {
                        // Stores whatever filePatternValidator returns, not the raw command-line
                        // text; a validator exception ends in exit code 10.
                        CommandConfig.put("fp", configReader.filePatternValidator(filePattern)) ;
                    }
                    String env = "" ;
                    /**
                     * Making sure "en" is specified correctly.
                     */                    
                    String environment = cmdline.getStringValue("en", null);
                    if (environment != null) 
                    {
                    	// Only prod, uat and dev are accepted, ignoring case. The value is stored
                    	// as typed, so "PROD" stays "PROD".
                    	if ((environment.equalsIgnoreCase("prod")))  
                        {
                        	env = environment ;
                        }
                    	else if ((environment.equalsIgnoreCase("uat")))
                        {
                        	env = environment ;
                        }
                        else if ((environment.equalsIgnoreCase("dev"))) 
                        {
                            env = environment ;
                        }                        
                    	else {
                        	logSevere("Environment value " + environment + " is not valid.");
                        	// System.exit does not return, so the catch below is not reached from
                        	// here.
                        	System.exit(10);
                        }
                        // Leading or trailing spaces would already have failed the comparisons
                        // above, so trim leaves the value unchanged.
                        env = env.trim() ;
                        CommandConfig.put("en", env);
                    }
                }
                catch (Exception e) {
	        		// Any failure while reading the configuration or checking overrides stops the
	        		// run before the manager is built.
	        		logSevere(e.getMessage());
	        		System.exit(10) ;
                }
    			// Built only after every override has been recorded in CommandConfig. Exceptions
    			// from processFiles reach the outer catch and give exit code 10.
    			BermudaClientManager bermudaClientManager = new BermudaClientManager(configReader, CommandConfig);
    			bermudaClientManager.processFiles() ;
    			// Only a completed processFiles exits with code 0.
    			System.exit(0) ;
            }
            else {
            	logSevere("Configuration file not provided.");
            	System.exit(10) ;
            }
        }
        catch( CommandLineParser.CommandLineParseException e ) {
            logSevere(e.getMessage());
            System.exit(10) ;
        }
    	catch (Exception e) 
    	{
       		logSevere(e.getMessage()) ;
       		System.exit(10) ;
    	}

    }
    /**
     * printUsage method shows Main method usage at command line.
     */
    public static void printUsage() {
        StringBuffer usage = new StringBuffer("USAGE BermudaClientDriver {-cf configuration file} | " +
                "{[-fl] File location  [-fp] File pattern [-en] environment}");
        usage.append(NEW_LINE);
        usage.append(NEW_LINE);
        usage.append("-cf               Switch for configuration file [required]");
        usage.append(NEW_LINE);
        usage.append("Configuration file   Path (relative or absolute) to the location of the "
    				+ "BermudaClientDriver configuration file [required]");
        usage.append(NEW_LINE);
        usage.append("---------------------------------------------------------------- or -------------------------------------------------------------");
        usage.append(NEW_LINE);
        usage.append("-fl               Switch for file location name");
        usage.append(NEW_LINE);
        usage.append("File Location     Path to use when determining location of load datasets. ");
        usage.append("Optional parameter overrides configuration defaults.");
        usage.append(NEW_LINE);
        usage.append("-fp               Switch to identify file pattern");
        usage.append(NEW_LINE);
        usage.append("File pattern      File pattern to use when determining location of load datasets.");
        usage.append("Optional parameter overrides configuration defaults.");
        usage.append(NEW_LINE);
        usage.append("-en               Switch to identify Bermuda evironment");
        usage.append(NEW_LINE);
        usage.append("Environment       Valid values are 'prod' or 'uat' or 'dev'.");
        usage.append("Optional parameter overrides configuration defaults.");
        usage.append(NEW_LINE);
        System.out.println(usage.toString());
        
    }
}
