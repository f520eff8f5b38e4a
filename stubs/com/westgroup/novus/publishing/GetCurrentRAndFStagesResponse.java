package com.westgroup.novus.publishing;

/**
 * Stand-in for the Novus publishing bean of this name: carries the stages of the collection.
 */
public class GetCurrentRAndFStagesResponse {
	RFStages rfStages;

	GetCurrentRAndFStagesResponse(RFStages rfStages) {
		this.rfStages = rfStages;
	}

	public RFStages getRFStages() {
		return rfStages;
	}
}
