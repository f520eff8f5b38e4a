package com.westgroup.novus.publishing;

/**
 * Stand-in for the Novus publishing bean of this name: unlocks a collection that a failed load has locked.
 */
public class UnlockCollectionRequest {
	String collectionName;
	String owner;
	String password;

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
