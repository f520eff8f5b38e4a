package com.caltarix.cascade.LoadClient;

/**
 * Constants shared by the load client.
 */
public interface LoadClientInterface {

	// Process Types
	public static final String NEW = "new";
	/**
	 * Process type names, held as lowercase strings.
	 */
	public static final String SUBMIT = "submit";
	public static final String RETURNED = "returned";
	public static final String LOADED = "loaded";
	public static final String PROMOTED = "promoted";
	public static final String FAILED = "failed";
	public static final String ROLLBACK = "rollback";

 	/*
	* Constants used in the load process 
	* Default values will be set here if value is not set in the xml file.
	*/
	public static final int NAP_LENGTH = 30000;
	/**
	 * LoadClientConfig starts from these defaults, so they apply whenever the XML leaves the
	 * element out.
	 */
	public static final int DEFAULT_LOAD_PRIORITY = 1;
	public static final String DEFAULT_FILE_PATTERN = ".*..*";	// "*.*" as filePatternValidator converts it
	public static final boolean DEFAULT_FAIL_ON_NO_FILE = false;
	public static final int DEFAULT_RETRY_ATTEMPTS = 0;
	public static final int DEFAULT_TIME_OUT_MINUTES = 120;
	public static final boolean DEFAULT_AUTO_PROMOTE = false;
	public static final boolean DEFAULT_UNLOCK_PRIOR_TO_LOAD = false;
	public static final boolean DEFAULT_ROLLBACK_ON_FAILURE = false;
	public static final boolean DEFAULT_UNLOCK_AFTER_ROLLBACK = false;
	public static final boolean DEFAULT_WAIT_FOR_NOVUS_LOAD = false;
	/**
	 * Read once, when the interface is initialised.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");
	public static final boolean IS_DYNAMIC_FILE_LOCATION = false;

    //Client Environments
    public static final String PRODUCTION_ENV = "prod";
    /**
     * DEFAULT_ENV refers to this constant, so the default environment is "client".
     */
    public static final String CLIENT_ENV = "client";

    //Default Client Environment
    public static final String DEFAULT_ENV = CLIENT_ENV;
}
