package com.caltarix.cascade.exception;

import com.caltarix.cascade.CascadeException;

/**
 * BatchingExceptions are thrown in response to problems encountered while attempting a batch
 * operation.
 */
public class BatchingException extends CascadeException
{
	/**
	 * All constructors hand their arguments unchanged to CascadeException and add no state.
	 */
	public BatchingException(Exception e)
	{
		super(e);
	}

	public BatchingException(String msg)
	{
		super(msg);
	}

	public BatchingException(String msg, Exception e)
	{
		super(msg, e);
	}
}
