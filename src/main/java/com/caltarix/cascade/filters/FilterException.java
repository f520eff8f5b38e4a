package com.caltarix.cascade.filters;

import com.caltarix.cascade.CascadeException;

/**
 * Exception thrown by Cascade filters.
 */
public class FilterException extends CascadeException {

    /**
     * Creates a FilterException with a message.
     * @param message The message.
     */
    public FilterException(String message) {
        super(message);
    }	
    
	/**
	 * Creates a FilterException with a cause.
	 * @param e The cause
	 */
	public FilterException(Exception e) {
        // Keeps the original exception as cause; parser and I/O failures are wrapped this way.
        super(e);
    }
}
