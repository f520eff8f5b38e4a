package com.caltarix.cascade.load;

/**
 * Constants shared by the publishers that send load requests.
 */
public interface CascadePublisherInterface {

	/**
	 * Read once, when the interface is initialised.
	 */
	public static final String NEW_LINE = System.getProperty("line.separator");

	/**
	 * Separator between a directory and a file name.
	 */
	public static final String PATH_SEPARATOR = System.getProperty("file.separator");
}
