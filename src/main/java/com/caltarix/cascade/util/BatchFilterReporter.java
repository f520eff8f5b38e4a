package com.caltarix.cascade.util;

/**
 * Implementations report on a batch filter run: getProcessingReport returns the accumulated report
 * text, and getStatus returns the state of the last document processed.
 */
public interface BatchFilterReporter
{
	/**
	 * Returns a String with message/processing data. The process should be populated 
	 * with the report so that any processing errors can be added and returned
	 * in the form of a String.
	 * @return The String report of the processing.
	 */
	public String getProcessingReport();
	
	/**
	 * Returns a String with a status of the last processed document.  This is used to 
	 * check the current job status.
	 * @return The String status of the current filter job.
	 */
	public String getStatus();
}
