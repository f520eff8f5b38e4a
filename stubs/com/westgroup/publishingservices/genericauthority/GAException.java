package com.westgroup.publishingservices.genericauthority;

/**
 * Stand-in for the Generic Authority client library (not available): a
 * failed Generic Authority operation.
 */
public class GAException extends Exception
{
	public GAException(String message)
	{
		super(message);
	}

	public GAException(Throwable cause)
	{
		super(cause);
	}
}
