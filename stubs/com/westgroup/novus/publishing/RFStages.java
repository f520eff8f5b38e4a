package com.westgroup.novus.publishing;

/**
 * Stand-in for the Novus publishing bean of this name: the current R stage id of a collection.
 */
public class RFStages {
	int rStageId;

	RFStages(int rStageId) {
		this.rStageId = rStageId;
	}

	public int getRStageId() {
		return rStageId;
	}
}
