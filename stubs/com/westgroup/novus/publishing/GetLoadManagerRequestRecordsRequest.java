package com.westgroup.novus.publishing;

/**
 * Stand-in for the Novus publishing bean of this name: asks for the load manager records of some collections.
 */
public class GetLoadManagerRequestRecordsRequest {
	String[] collectionNames;

	public void setCollectionNames(String[] collectionNames) {
		this.collectionNames = collectionNames;
	}
}
