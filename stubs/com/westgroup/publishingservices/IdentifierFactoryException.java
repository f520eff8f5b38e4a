package com.westgroup.publishingservices;

/**
 * Stand-in for the Generic Authority client library (not available): thrown
 * when an Identifier cannot be built from the text given.
 */
public class IdentifierFactoryException extends Exception
{
	public IdentifierFactoryException(String message)
	{
		super(message);
	}
}
