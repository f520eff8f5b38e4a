package com.westgroup.novus.publishing;

/**
 * Stand-in for the Novus publishing bean of this name: promotes R stages, given the owner and password.
 */
public class PromoteRStageRequest {
	String owner;
	String password;
	PromoteRecord[] promoteRecords;

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setPromoteRecords(PromoteRecord[] promoteRecords) {
		this.promoteRecords = promoteRecords;
	}
}
