package com.westgroup.publishingservices;

/**
 * Stand-in for the Generic Authority client library (not available): thrown
 * when an IndexedMetadata cannot be built from the values given.
 */
public class IndexedMetadataFactoryException extends Exception
{
	public IndexedMetadataFactoryException(String message)
	{
		super(message);
	}
}
