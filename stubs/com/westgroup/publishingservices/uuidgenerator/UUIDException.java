package com.westgroup.publishingservices.uuidgenerator;

/**
 * Stand-in for the UUID generator library (not available): thrown for a text
 * that is not a UUID.
 */
public class UUIDException extends Exception
{
	public UUIDException(String message)
	{
		super(message);
	}
}
