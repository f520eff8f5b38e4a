package com.caltarix.cascade.util;

import java.util.HashMap;

/**
 * This class is used as a parameter to set application context data such as 
 * command line parameters, etc.
 *
 */
public class CascadeContext
{
	/**
	 * These are the map keys the file-path accessors use.
	 */
	private static final String inputFileKey = "INPUT_FILE_PATH";
	private static final String outputFileKey = "OUTPUT_FILE_PATH";
	private static final String configFileKey = "CONFIG_FILE_PATH";
	/**
	 * All values share this one map, so setProperty("INPUT_FILE_PATH", x) also changes what
	 * getInputFilepath() returns. Null values are stored as given.
	 */
	private HashMap map = new HashMap();
	
	
	/**
	 * No argument constructor.
	 */
	public CascadeContext()
	{
	}
	
	/**
	 * Constructor with the required input file and output file arguments.
	 * @param inputFilePath The path to the input file.
	 * @param outputFilePath The path to the output file.
	 */
	public CascadeContext(String inputFilePath,  String outputFilePath )
	{
		map.put(inputFileKey, inputFilePath);
		map.put(outputFileKey, outputFilePath);
	}
	
	/**
	 * Constructor with the required input file and output file arguments and the 
	 * optional configuration file argument.
	 * @param inputFilePath The path to the input file.
	 * @param outputFilePath The path to the output file.
	 * @param configFilePath The path to the configuration file.
	 */
	public CascadeContext(String inputFilePath,  String outputFilePath, String configFilePath)
	{
		map.put(inputFileKey, inputFilePath);
		map.put(outputFileKey, outputFilePath);
		map.put(configFileKey, configFilePath);
	}
	
	/**
	 * Gets the input file path.
	 * @return The input file path.
	 */
	public String getInputFilepath()
	{
		return (String)map.get(inputFileKey);
	}
	
	/**
	 * Gets the output file path.
	 * @return The output file path.
	 */
	public String getOutputFilepath()
	{
		return (String)map.get(outputFileKey);
	}
	
	/**
	 * Gets the configuration file path.
	 * @return The configuration file path.
	 */
	public String getConfigFilepath()
	{
		return (String)map.get(configFileKey);
	}
	
	/**
	 * Sets the input file path.
	 * @param inputFilePath The input file path.
	 */
	public void setInputFilepath(String inputFilePath)
	{
		map.put(inputFileKey, inputFilePath);
	}
	
	/**
	 * Sets the output file path.
	 * @param outputFilePath The output file path.
	 */
	public void setOutputFilepath(String outputFilePath)
	{
		map.put(outputFileKey, outputFilePath);
	}
	
	/**
	 * Sets the configuration file path.
	 * @param configFilePath The configuration file path.
	 */
	public void setConfigFilepath(String configFilePath)
	{
		map.put(configFileKey, configFilePath);
	}
	
	/**
	 * Gets the current value of a property.
	 * @param name The name of the property to return.
	 * @return The value of the property named <code>name</code>
	 */
	public String getProperty(String name)
	{
		// Returns null for a name that was never set.
		return (String)map.get(name);
	}
	
	/**
	 * Sets a named property to a given value.
	 * @param name the name of the property to set.
	 * @param value The value to which the property named <code>name</code>
	 *              is set.
	 */
	public void setProperty(String name, String value)
	{
		map.put(name, value);
	}
	

}
