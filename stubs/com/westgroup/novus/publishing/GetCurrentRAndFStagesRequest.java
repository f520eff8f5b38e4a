package com.westgroup.novus.publishing;

/**
 * Stand-in for the Novus publishing bean of this name: asks for the current R stage of a collection.
 */
public class GetCurrentRAndFStagesRequest {
	String collectionName;

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}
}
