package com.westgroup.publishingservices.genericauthority;

/**
 * Stand-in for the Generic Authority client library (not available): thrown
 * when nothing is registered for what was asked.
 */
public class DataNotFoundException extends GAException
{
	public DataNotFoundException(String message)
	{
		super(message);
	}
}
