package com.caltarix.cascade.exception;

import com.caltarix.cascade.CascadeException;

/**
 * LoadExceptions are thrown in response to problems encountered while attempting a load
 * operation.
 */
public class LoadException extends CascadeException
{
	/**
	 * All constructors hand their arguments unchanged to CascadeException and add no state.
	 */
	public LoadException(Exception e)
	{
		super(e);
	}

	public LoadException(String msg)
	{
		super(msg);
	}

	public LoadException(String msg, Exception e)
	{
		super(msg, e);
	}
}
