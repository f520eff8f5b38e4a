package com.caltarix.cascade.BermudaClient;

/**
* This class <b>BermudaClientConfig</b> holds the configuration
* settings of a BERMUDA client.
*/

public class BermudaClientConfig implements BermudaClientInterface {

  /**
    * This variable <b> dataManagerService </b> is the name of the
    * data manager service.
    */

   private String dataManagerService;

  /**
    * This variable <b> dataType </b> is the name of the data
    * type.
    */

  private String dataType;

  /**
    * This variable <b> dataManagerConfig </b> is the configuration
    * of the data manager.
    */

  private String dataManagerConfig;
  /**
    * This variable <b> ruleFile </b> is the name of the
    * rulefile for BERMUDA
    */
  private String ruleFile;

  /**
   * The cut-off number for validation errors, until the
   * message becomes fatal.
   */
    private int errorThreshold;

  /**
    * This variable <b> engineRequest </b> is the request that will be
    * sent to the engine.
  */
  private String engineRequest;

  /**
    * This variable <b> InputFileFormat </b> consists of the file
    * extension for the file for the input adapter.
    */
  private String inputFileFormat;

  /**
    * This variable <b> outputFileFormat </b> consists of the file
    * extension for the file for the output adapter.
    */
  private String outputFileFormat;

  /**
  * This variable is the pattern that input file names are matched against.
   */
  private String inputFilePattern;
  /**
    * This variable <b> inputPathDefault </b> is the default path for
    * input files.
    */
  private String inputPathDefault;

  /**
    * This variable <b> outputPathDefault </b> is the default path for
    * output files.
    */
  private String outputPathDefault;

  /**
    * This variable is the default path for error files.
    */
  private String errorPathDefault;

  /**
    * This variable is the file node that the file from err will be
    * attached to.
   */
  private String errorFileNode;

  /**
    * This variable is the file node that the file from out will be
    * attached to.
   */
  private String outputFileNode;

  /**
    * This variable <b> bermudaServer </b> is the name or IP address of
    * the BERMUDA server.
    */
  private String bermudaServer;

 /**
    * This variable <b> bermudaUser </b> UserID for connecting BERMUDA server.
    */
  private String bermudaUser;

 /**
    * This variable <b> bermudaPassword </b> Password for connecting BERMUDA
    * server.
    */
  private String bermudaPassword;

  /**
    * This variable <b> bermudaDirectory </b> is the directory to which the
    * BERMUDA server should log in.
    */
  private String bermudaDirectory;

  /**
    * This variable <b> clientID </b> is the client ID identifying a second level
    * directory on the server.
    */
  private String clientID;

  /**
    * This variable <b> environment </b> is the environment ID identifying a third level
    * directory on the server.
    */
  private String environment;

  /**
    * This variable <b> failOnNoFile </b> controls behaviour when no input files exist.
    * False is the default.
    */
  private boolean failOnNoFile;

  /**
    * This variable <b> retryAttempts </b> controls how many times we try to get a file.
    */
  private int retryAttempts;

  /**
    * This variable <b> timeOutMinutes </b> controls the timeout in minutes when
    * trying to get a file.
    */
  private int timeOutMinutes;

  /**
   * This is a constructor that sets all values to their defaults.
   */
 public BermudaClientConfig( ) {
	 // Names, paths and formats default to empty text, so their getters return non-null values
	 // until a setter stores null.
	 this.dataManagerService = "";
	 this.dataType = "";
	 this.dataManagerConfig = "";
	 this.ruleFile = "";
	 this.errorThreshold = 1;
	 // This is the only String field that defaults to null rather than empty, so readers of it
	 // must allow for null.
	 this.engineRequest = null;
	 this.inputFileFormat = "";
	 this.outputFileFormat = "";
	 this.inputFilePattern = DEFAULT_FILE_PATTERN;
	 this.inputPathDefault = "";
	 this.outputPathDefault = "";
	 this.errorPathDefault = "";
	 // The node names default to err and out, as the field comments describe.
	 this.errorFileNode = "err";
	 this.outputFileNode = "out";
	 this.bermudaServer = "";
	 this.bermudaUser = "";
	 this.bermudaPassword = "";
	 this.bermudaDirectory = "";
	 this.clientID = "";
	 this.environment = "";
	 this.failOnNoFile = false;
	 // With these defaults there are no retries and the timeout is 120 minutes, that is two hours.
	 this.retryAttempts = 0;
	 this.timeOutMinutes = 120;
 }

  /**
    * This is the constructor for the client config that sets every
    * value from the parameters passed in.
    */
  public BermudaClientConfig(String inDataManagerService, String inDataType,
		  				String inDataManagerConfig,	String inRuleFile,
						String inInputPathDefault, String inInputFileFormat,
						String inOutputPathDefault, String inOutputFileFormat,
						String inErrorPathDefault, String inErrorFileNode, String inOutputFileNode,
						int inErrorThreshold, String inBermudaServer, String inBermudaUser,
						String inBermudaPassword,String inBermudaDirectory, String inEngineRequest,
						String inClientID, String inEnvironment,String inInputFilePattern,
						boolean inFailOnNoFile,int inRetryAttempts, int inTimeOutMinutes)
  throws Exception {
	  // The parameters are long runs of Strings, in an order that differs from the field order, so
	  // a swapped argument still compiles. Each setter only assigns, so the call order here does
	  // not matter and nothing is checked or defaulted: null and out-of-range numbers are stored
	  // as given. Callers must still handle the declared Exception.
	  setDataManagerService(inDataManagerService);
	  setDataType(inDataType);
	  setDataManagerConfig(inDataManagerConfig);
	  setRuleFile(inRuleFile);
	  setInputPathDefault(inInputPathDefault);
	  setInputFileFormat(inInputFileFormat);
	  setOutputPathDefault(inOutputPathDefault);
	  setOutputFileFormat(inOutputFileFormat);
	  setErrorPathDefault(inErrorPathDefault);
	  setErrorFileNode(inErrorFileNode);
	  setOutputFileNode(inOutputFileNode);
	  setErrorThreshold(inErrorThreshold);
	  setBermudaServer(inBermudaServer);
	  setBermudaUser(inBermudaUser);
	  setBermudaPassword(inBermudaPassword);
	  setBermudaDirectory(inBermudaDirectory);
	  setEngineRequest(inEngineRequest);
	  setClientID(inClientID);
	  setEnvironment(inEnvironment);
	  setInputFilePattern(inInputFilePattern);
	  setFailOnNoFile(inFailOnNoFile);
	  setRetryAttempts(inRetryAttempts);
	  setTimeOutMinutes(inTimeOutMinutes);
  }

  public String getDataManagerService() {
	return dataManagerService;
}

public String getDataType() {
	return dataType;
}

public String getDataManagerConfig() {
	return dataManagerConfig;
}

public String getRuleFile() {
	return ruleFile;
}

public String getInputPathDefault() {
	return inputPathDefault;
}

public String getInputFileFormat() {
	return inputFileFormat;
}

/**
 * Returns the field written by setOutputPathDefault, despite the shorter name.
 */
public String getOutPathDefault() {
	return outputPathDefault;
}

public String getOutputFileFormat() {
	return outputFileFormat;
}

public String getErrorPathDefault() {
	return errorPathDefault;
}

public String getErrorFileNode() {
	return errorFileNode;
}

public String getOutputFileNode() {
	return outputFileNode;
}

public int getErrorThreshold() {
	return errorThreshold;
}

public String getBermudaServer() {
	return bermudaServer;
}

public String getBermudaUser() {
	return bermudaUser;
}

/**
 * Returns the password as plain text, exactly as it was stored.
 */
public String getBermudaPassword() {
	return bermudaPassword;
}

public String getBermudaDirectory() {
	return bermudaDirectory;
}

public String getEngineRequest() {
	return engineRequest;
}

public String getClientID() {
	return clientID;
}

public String getEnvironment() {
	return environment;
}

public String getInputFilePattern() {
	return inputFilePattern;
}

public boolean getFailOnNoFile() {
	return failOnNoFile;
}

public int getRetryAttempts() {
	return retryAttempts;
}

public int getTimeOutMinutes() {
	return timeOutMinutes;
}

/**
 * The setters store values without checks, so an empty or null value replaces the default.
 */
public void setDataManagerService(String inDataManagerService) {
	this.dataManagerService = inDataManagerService;
}

public void setDataType(String inDataType) {
	this.dataType = inDataType;
}

public void setDataManagerConfig(String inDataManagerConfig) {
	this.dataManagerConfig = inDataManagerConfig;
}

public void setRuleFile(String inRuleFile) {
	this.ruleFile = inRuleFile;
}

public void setInputPathDefault(String inInputPathDefault) {
	this.inputPathDefault = inInputPathDefault;
}

public void setInputFileFormat(String inInputFileFormat) {
	this.inputFileFormat = inInputFileFormat;
}

public void setOutputPathDefault(String inOutputPathDefault) {
	this.outputPathDefault = inOutputPathDefault;
}

public void setOutputFileFormat(String inOutputFileFormat) {
	this.outputFileFormat = inOutputFileFormat;
}

public void setErrorFileNode(String inErrorFileNode) {
	this.errorFileNode = inErrorFileNode;
}

public void setOutputFileNode(String inOutputFileNode) {
	this.outputFileNode = inOutputFileNode;
}

public void setErrorPathDefault(String inErrorPathDefault) {
	this.errorPathDefault = inErrorPathDefault;
}

/**
 * There is no range check: zero or negative thresholds are stored as given.
 */
public void setErrorThreshold(int inErrorThreshold) {
	this.errorThreshold = inErrorThreshold;
}

public void setBermudaServer(String inBermudaServer) {
	this.bermudaServer = inBermudaServer;
}

public void setBermudaUser(String inBermudaUser) {
	this.bermudaUser = inBermudaUser;
}

public void setBermudaPassword(String inBermudaPassword) {
	this.bermudaPassword = inBermudaPassword;
}

public void setBermudaDirectory(String inBermudaDirectory) {
	this.bermudaDirectory = inBermudaDirectory;
}

public void setEngineRequest(String inEngineRequest) {
	this.engineRequest = inEngineRequest;
}

public void setClientID(String inClientID) {
	this.clientID = inClientID;
}

public void setEnvironment(String inEnvironment) {
	this.environment = inEnvironment;
}

public void setInputFilePattern(String inInputFilePattern) {
	this.inputFilePattern = inInputFilePattern;
}

public void setFailOnNoFile(boolean inFailOnNoFile) {
	this.failOnNoFile = inFailOnNoFile;
}

/**
 * Negative counts are stored as given.
 */
public void setRetryAttempts(int inRetryAttempts) {
	this.retryAttempts = inRetryAttempts;
}

/**
 * Zero or negative minutes are stored as given.
 */
public void setTimeOutMinutes(int inTimeOutMinutes) {
	this.timeOutMinutes = inTimeOutMinutes;
}
}
