/*
 * Defines a CascadeException subtype whose three constructors each hand their message and/or cause
 * straight to the superclass.
 */
package com.caltarix.cascade.exception;

import com.caltarix.cascade.CascadeException;

public class TransformerException extends CascadeException
{

	public TransformerException(Exception e)
	{

		super(e);
	}

	public TransformerException(String msg)
	{

		super(msg);
	}

	public TransformerException(String msg, Exception e)
	{

		super(msg, e);
	}

}
