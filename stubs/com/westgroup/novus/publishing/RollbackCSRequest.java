package com.westgroup.novus.publishing;

/**
 * Stand-in for the Novus publishing bean of this name: returns a collection to an earlier stage.
 */
public class RollbackCSRequest {
	String owner;
	String password;
	String CSName;
	int stageId;

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setCSName(String CSName) {
		this.CSName = CSName;
	}

	public void setStageId(int stageId) {
		this.stageId = stageId;
	}
}
