package com.caltarix.cascade.drivers;

import com.caltarix.cascade.io.BatchFileWriter;
import com.caltarix.cascade.io.LoadFileProcessor;
import com.caltarix.cascade.util.CommandLineParser;
import com.caltarix.cascade.util.SimpleNameValueConfig;

import java.io.File;
import java.util.Hashtable;
import java.util.List;

/**
 * The BatchingDriver class acts as an orchestration class, and this class loads
 * all loadable files from user provided input directory. This class also calls
 * the Processor classes and finally when loading is successful, deletes input 
 * files, if user has set to do so. It prunes output files in case of error, 
 * again, if user has set to do so.
 * 
  */

public class BatchingDriver extends TLRDriverBase {
    
     // Constant definitions
    public final static String DEFAULT_ENCODING = "UTF-8";
    public final static String DEFAULT_DELETE_INPUT = "no";
    public final static String DEFAULT_DELETE_OUTPUT = "yes";
    public final static String DEFAULT_LOGGING = "default";
    public final static String VERBOSE_LOGGING = "verbose";
    public final static String JAR_FILE_EXTENSION = "jar";
    public final static String ZIP_FILE_EXTENSION = "zip";
    public final static String XML_FILE_EXTENSION = "xml";
    public final static String GZ_FILE_EXTENSION = "gz";
    public final static String GZIP_FILE_EXTENSION = "gzip";
    public final static String SPRTR = "," ;
    /**
     * Evaluates to "xml,gz,jar,zip,gzip". It is comma-separated, although the usage text asks
     * users for semicolons.
     */
    public final static String DEFAULT_VALID_EXT  = "xml" +SPRTR+"gz"+SPRTR+"jar"+SPRTR+"zip"+SPRTR+"gzip" ;
    public static String deleteInputOnSuccess = DEFAULT_DELETE_INPUT;
    public static String deleteOutputOnError = DEFAULT_DELETE_OUTPUT;
    public static String logLevel = DEFAULT_LOGGING;
    public static boolean mergeAll = true;
    public static File inputDir = null;
    public static File outputDir = null;
    
    /**
     * The NEW_LINE variable is a string value of new line character for 
     * different systems.
     */
    private static final String NEW_LINE = System.getProperty("line.separator");
    
    /**
     * Hashtable to store the configurations at key value pairs. For example "outputDir","C:/data/" pair is stored here.
     */
    static Hashtable config = new Hashtable();
    
    /**
     * The maximum severity of errors found during validation. This value is used
     * as the exit code.
     */
    static int maxError = 0;
    
    /**
     * This is the constructor that sets the configuration table values.
     * @param configTable - Hashtable with configuration values.
     */
    public BatchingDriver(Hashtable configTable) {
        // config is static, so every instance and main share one table, and each construction
        // replaces its contents.
        setConfig(configTable);
    }
    
    /**
     * This method sets the configuration table values.
     * @param configTable - Hashtable with configuration values
     */
    public static void setConfig(Hashtable configTable) {
        // Clearing first means no key from an earlier configuration survives. Hashtable.putAll
        // throws NullPointerException on a null key or value.
        config.clear();
        config.putAll(configTable);
    }
    
    /**
     * This is the main method that processes command line
     * parameters and loads the Hashtable with the configuration values which can be given by 
     * parsing config file or set by the command line directly. It then starts the
     * data loading process.
     * @param args - command line parameters. 
     */
    public static void main(String[] args) {
        
        // If no parameters are passed to configure the application, print usage.
        if( args.length == 0 ) 
        {
            StringBuffer usage = new StringBuffer("USAGE \r\n" +
                    "BachingDriver {-cf configuration file} | " +
                    "{-id Input Directory  -od Output Directory [-ve] [Semicolon separated extensions]");
            usage.append(NEW_LINE);
            
            usage.append("[-sf] [suffix] [-pf]  [prefix] [-bn] [Base name] [-lg ] [default|verbose] [-di] [yes|no] [-do] [yes|no] [-md] [Number of documents]");
            usage.append(NEW_LINE);
            usage.append("[-mc] [Number of Characters] [-de] [Document element names] [-ec] [Valid encodings]}");
            usage.append(NEW_LINE);
             		
            usage.append(NEW_LINE).append(NEW_LINE);
            usage.append("-cf\t\t\t\tSwitch for configuration file [required]");
            usage.append(NEW_LINE);
            usage.append("Configuration file\t\tPath for configuration file [required]");
            usage.append(NEW_LINE);
            usage.append("---------------------------------------------------------------- or -------------------------------------------------------------");
            usage.append(NEW_LINE);
            usage.append("-id \t\t\t\tSwitch for input directory [required]");
            usage.append(NEW_LINE);
            usage.append("Input Directory\t\t\tPath for input directory [required]");
            usage.append(NEW_LINE);
            usage.append("-od \t\t\t\tSwitch for output directory [required]");
            usage.append(NEW_LINE);
            usage.append("Output Directory\t\tPath for output directory [required]");
            usage.append(NEW_LINE);
            usage.append("-ve\t \t\t\tSwitch for valid extensions");
            usage.append(NEW_LINE);
            usage.append("Semicolon separated extensions\tValid extensions are .xml, .gz, .gzip, .zip");
            usage.append(NEW_LINE);
            usage.append("-sf\t \t\t\tSwitch for suffix");
            usage.append(NEW_LINE);
            usage.append("Suffix\t\t\t\tOutput file suffix, extension needs to be included");
            usage.append(NEW_LINE);
            usage.append("-pf\t\t\t\tOutput file prefix.");
            usage.append(NEW_LINE);
            usage.append("-bn\t\t\t\tSwitch for base file name.");
            usage.append(NEW_LINE);
            usage.append("Base name\t\t\tThe base output file name");
            usage.append(NEW_LINE);
            usage.append("-lg\t\t\t\tSwitch for extensive logging");
            usage.append(NEW_LINE);
            usage.append("Default\t\t\tCommand line arguments are logged");
            usage.append(NEW_LINE);
            usage.append("Verbose\t\t\tInput file names, output file names, total document count and total source size are logged.");
            usage.append(NEW_LINE);
            usage.append("-do\t\t\t\tSwitch for deleting output on success");
            usage.append(NEW_LINE);
            usage.append("-mc\t\t\t\tSwitch for number of characters [required]");
            usage.append(NEW_LINE);
            usage.append("Number of Characters\t\tMaximum number of characters in a output file");
            usage.append(NEW_LINE);
            usage.append("-md               Switch for number of documents. It has control within maximum characters limit.");
            usage.append(NEW_LINE);
            usage.append("Number of Documents       Maximum number of documents in an output file");
            usage.append(NEW_LINE);
            usage.append("-de\t\t\t\tSwitch to identify document element name [required]");
            usage.append(NEW_LINE);
            usage.append("Document element names\t\tSemicolon separated non-nested xml Element name to identify file split point.");
            usage.append(NEW_LINE);
            usage.append("-ec\t\t\t\tSwitch to identify encoding");
            usage.append(NEW_LINE);
            usage.append("Valid encoding\t\t\tIdentifies valid encoding.");
            usage.append(NEW_LINE);
            System.out.println(usage.toString());
            // Exit code 10 is used for every argument or configuration failure in this driver.
            System.exit(10);
        }
        setupLogging();
        // Starts true so that, without -cf, the command-line values fill config.
        boolean configInvalid = true;
        // Log the command line arguments
        for( int a=0; a<args.length; a++ ) {
            logInfo("args[" + a + "] = " + args[a]);
        }
        try {
            // Create a command line parser and process the command line.
            CommandLineParser cmdline = new CommandLineParser();
            cmdline.addOption("cf", true)
                .addOption("id", true)
                .addOption("od", true)
                .addOption("bn", true)
                .addOption("sf", true)
                .addOption("pf", true)
                .addOption("ve", true)
                .addOption("ec", true)
                .addOption("de", true)
                .addOption("md", true)
                .addOption("mc", true)
                .addOption("di", true)
                .addOption("do", true)
                .addOption("lg", true)
                .parse(args);
                       
            // Save value of the configuration file argument.
            String cf = cmdline.getStringValue("cf", null);
            if (cf != null)
            {
                // Load the configuration file.
                try {
                    SimpleNameValueConfig configReader = new SimpleNameValueConfig(cf);
                    // A loaded configuration file replaces the whole table, and configInvalid
                    // becomes false. In that case every other command-line option is ignored.
                    setConfig(configReader.getConfigTable());
                    configInvalid = false;
                } catch (Exception e) {
                    logSevere("Configuration file option was provided, but no valid configuration was found."+ e.getMessage());
                    configInvalid = true;
                    System.exit(10);
                }
            }
            /**
             * Set the inputDir,outputDir,suffix,basename,encoding.
             */
            if( configInvalid) {
                // Options that are not given become "", except validExt, encoding, di, do and lg,
                // which get defaults. An empty od or id then fails validate.
                config.put("outputDir", cmdline.getStringValue("od", ""));
                config.put("inputDir", cmdline.getStringValue("id", ""));
                // This branch only runs when no -cf was given, because a failed load exits. So
                // configFile is always "" here.
                config.put("configFile", cmdline.getStringValue("cf", ""));
                config.put("baseName", cmdline.getStringValue("bn", ""));
                config.put("suffix", cmdline.getStringValue("sf", ""));
                config.put("prefix", cmdline.getStringValue("pf", ""));
                config.put("validExt", cmdline.getStringValue("ve", DEFAULT_VALID_EXT));
                config.put("encoding", cmdline.getStringValue("ec", DEFAULT_ENCODING));
                config.put("docElementNames", cmdline.getStringValue("de", ""));
                config.put("maxNumberOfDocs", cmdline.getStringValue("md", ""));
                config.put("maxChars", cmdline.getStringValue("mc", ""));
                config.put("deleteInputOnSuccess", cmdline.getStringValue("di", DEFAULT_DELETE_INPUT));
                config.put("deleteOutputOnError", cmdline.getStringValue("do", DEFAULT_DELETE_OUTPUT));
                config.put("logLevel", cmdline.getStringValue("lg", DEFAULT_LOGGING));
            }
        }    
            catch( CommandLineParser.CommandLineParseException e ) {
            logSevere(e.getMessage());
            System.exit(10);
        }
        // validate may end the JVM. It also sets inputDir and outputDir, which createBatchFiles
        // reads, so the order of these two calls matters.
        validate();
        createBatchFiles();
        if( maxError > 0 ) {
            System.exit( maxError );
        }
    }
    
    /**
     * validate method validates the values from configuration file which are 
     * not force valued arguments. Empty key values are also checked and if it exists,
     * default values are set alternatively.
     */
    public static void  validate() {
        // Checking for Output Directory existence
         String od = (String)config.get("outputDir");
         // A missing or empty setting, or a directory that cannot be created, is counted in
         // maxError.
         if (od != null && !"".equals(od)){
             outputDir = new File(od);
             if (outputDir.isDirectory() == false) { 
                 if (outputDir.mkdirs()) {
                     logSevere("Output directory does not exist Creating Directory: " + outputDir.toString());
                 }
                 else {
                     logSevere("Output directory could not be created, quiting..");
                     maxError = 10;
                 }
             }
         }
         else{
             logSevere("Output directory was not set, quiting..");
             maxError = 10;
         }
         String id = (String)config.get("inputDir");
         // Checking for Input directory existence.
         if (id != null && !"".equals(id)) {
             inputDir = new File(id);
             // exists() is true for a plain file as well as a directory.
             if (inputDir.exists() == false) {
                 logSevere("Input directory/file does not exist,quiting..");
                     maxError = 10;
             }
         }
         else{
            logSevere("Input directory expected not received, quiting..");    
            maxError = 10;
         }
         String vExt =(String)config.get("validExt");
         if (vExt!= null) {
            // Turns user input such as ".xml;.gz" into " xml, gz". The result matches the comma
            // form of DEFAULT_VALID_EXT, but the spaces are kept.
            String newExt = vExt.replace('.', ' ').replace(';',',');
            config.remove("validExt"); // Make sure no two values exists in config.
            config.put("validExt", newExt);
         }
         else{
            config.put("validExt", DEFAULT_VALID_EXT);
         }
        
         // The default applies only when the key is absent. An empty value from a configuration
         // file is kept as "".
         deleteInputOnSuccess = ((String)config.get("deleteInputOnSuccess")!=null) ? (String)config.get("deleteInputOnSuccess") : DEFAULT_DELETE_INPUT;
         deleteOutputOnError = ((String)config.get("deleteOutputOnError")!=null) ? (String)config.get("deleteOutputOnError") : DEFAULT_DELETE_OUTPUT;
         logLevel = ((String)config.get("logLevel")!=null) ? (String)config.get("logLevel") : DEFAULT_LOGGING;
         // A missing break element is only logged; it does not set maxError, so processing
         // continues.
         if((String)config.get("docElementNames")==null) {
             logSevere("Document break element(s) is null: ");
         }
         String maximumchars = (String)config.get("maxChars");
         String maximumdocs = (String)config.get("maxNumberOfDocs");
         if( maximumchars != null && !maximumchars.equalsIgnoreCase("") ) { 
             try {
                 // Parsed only to check the format; the string itself stays in config. "0" and
                 // "-5" both count as valid.
                 Integer.parseInt(maximumchars);
                 config.put("maxCharsValid", "true");
                 // Any valid limit turns mergeAll off. Nothing sets it back to true, and it is
                 // static, so a later validate in the same JVM still sees false.
                 mergeAll = false;
             }
             catch (Exception e) {
                 logSevere("Provided maximum number of characters is invalid: "+ e.getMessage());
                 config.put("maxCharsValid", "false");
             }
         }
         else {
            config.put("maxCharsValid", "false");
         }
         if( maximumdocs != null && !maximumdocs.equalsIgnoreCase("") ) { 
              try {
                 Integer.parseInt(maximumdocs);
                 config.put("maxDocsValid", "true");
                 mergeAll = false;
              }
              catch (Exception e) {
                 logSevere("Provided maximum number of documents is invalid: "+ e.getMessage() );
                 config.put("maxDocsValid", "false");
              }
         }
         else {
            config.put("maxDocsValid", "false");
         }
         // The exit happens only after every check has run, so all missing settings are logged in
         // one pass. The exit code is 10.
         if( maxError > 0 ) {
             System.exit( maxError );
         }
    }
    
    public static void createBatchFiles() {
        try {
            int totalDocCount = 0;
            LoadFileProcessor lp = new LoadFileProcessor(config);
            // File.list gives names in no guaranteed order, and it returns null when inputDir is a
            // plain file, which validate accepts.
            List loadFiles = LoadFileProcessor.getAllLoadableFiles(inputDir.getAbsolutePath(), inputDir.list());
            BatchFileWriter bfw = new BatchFileWriter( config );
            try {
                bfw.setLoadFiles(loadFiles);
                // Process the load files.
                bfw.batchWrite();
                totalDocCount = bfw.getTotalDocumentCount();
                List outputFileNames =  bfw.getOutputFileNameList();
                // Log extensive information if user has provided.
                if(logLevel.equalsIgnoreCase(VERBOSE_LOGGING))
                    {
                        StringBuffer FileInfo = new StringBuffer("<FileInfo>Printing Processed input files</<FileInfo>").append(NEW_LINE);
                        for(int i=0; i < loadFiles.size(); i++)
                        {
                           FileInfo.append( new StringBuffer().append("<filename>").append((String)loadFiles.get(i)).append("</filename>").toString()).append(NEW_LINE);        
                        }
                        // Logs the input list. The same buffer keeps growing, so the second
                        // logInfo repeats the input list before the output list.
                        logInfo(FileInfo.toString());
                        FileInfo.append("<FileInfo>Printing Processed output files</<FileInfo>").append(NEW_LINE);
                        for(int i=0; i < outputFileNames.size(); i++)
                        {
                           FileInfo.append( new StringBuffer().append("<filename>").append((String)outputFileNames.get(i)).append("</filename>").toString()).append(NEW_LINE);        
                        }
                        FileInfo.append("<totalSourceSize>Total Source size processed::  ").append(bfw.getTotalSize()).append("</totalSourceSize>").append(NEW_LINE);
                        FileInfo.append("<totalDocCount>Total Number of documents processed::  ").append(totalDocCount).append("</totalDocCount>").append(NEW_LINE);
                        logInfo(FileInfo.toString());
                    }
                // lp is closed only on the success path. When batchWrite throws, this line is
                // skipped.
                lp.close();
                // Delete input files if asked by user.
              if(deleteInputOnSuccess.equalsIgnoreCase("yes") ) {
                  deleteDirectory(inputDir , false);
              }
            }
            catch (Exception e) {
                // Compares with DEFAULT_DELETE_OUTPUT, so only "yes", in any case, prunes the
                // output directory.
                if(deleteOutputOnError.equalsIgnoreCase(DEFAULT_DELETE_OUTPUT ) ) {
                  deleteDirectory (outputDir, false);
                }
                // Batching errors are logged and recorded in maxError, which main uses as the
                // exit code.
                logSevere("Batching Error:" + e.getMessage() );
                maxError = 10;
                lp.close();
            
            }
        }
        catch(Exception e) {
            // Catches failures before batching starts, such as building LoadFileProcessor or
            // listing files. No output is deleted on this path.
            logSevere(e.getMessage());
            maxError = 10;
        }
    }
    
   

   
       
    
}
// --- EOF ---
