package com.westgroup.novus.publishing;

/**
 * Stand-in for the Novus publishing bean of this name: adds a load, given the collection owner and password.
 */
public class AddLoadRequestRequest {
	AddLoadRequestRecord addLoadRequestRecord;
	String owner;
	String password;

	public void setAddLoadRequestRecord(AddLoadRequestRecord addLoadRequestRecord) {
		this.addLoadRequestRecord = addLoadRequestRecord;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
