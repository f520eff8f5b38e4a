/*
 * Holds the constants shared by the Bermuda client classes: request status names, defaults for
 * optional settings, and the environment names that the config reader accepts.
 */
package com.caltarix.cascade.BermudaClient;

/**
 * This interface contains the constants used by the Bermuda client classes
 * in this package.
 * 
 */
public interface BermudaClientInterface {
  /**
   * Status values: BermudaClientConnect sets SUBMIT after sending and RETURNED once a reply
   * arrives.
   */
  public static final String NEW = "new";
  public static final String SUBMIT = "submit";
  public static final String RETURNED = "returned";
  public static final String SUCCESS = "success";
  public static final String FAIL = "fail";
  public static final int NAP_LENGTH = 30000;
  public static final int DEFAULT_ERROR_THRESHOLD = 1;
  /**
   * "*.*" as filePatternValidator converts it.
   */
  public static final String DEFAULT_FILE_PATTERN = ".*..*";
  public static final boolean DEFAULT_FAIL_ON_NO_FILE = false;
  public static final int DEFAULT_RETRY_ATTEMPTS = 0;
  public static final int DEFAULT_TIME_OUT_MINUTES = 120;
  /**
   * Inside BermudaClientConfigReader these two are hidden by private constants of the same names
   * that hold element names.
   */
  public static final String ERROR_FILE_NODE = "err";
  public static final String OUTPUT_FILE_NODE = "out";
  public static final String NEW_LINE = System.getProperty("line.separator");
  public static final boolean IS_DYNAMIC_FILE_LOCATION = false;
  public static final String PRODUCTION_ENV = "prod";
  public static final String UAT_ENV = "uat";
  public static final String DEVELOPMENT_ENV = "dev";
  public static final String DEFAULT_ENV = PRODUCTION_ENV;

  
}
