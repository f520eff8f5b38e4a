package com.westgroup.novus.publishing;

/**
 * Stand-in for the Novus publishing bean of this name: the id of a promote request.
 */
public class PromoteRStageResponse {
	int requestId;

	PromoteRStageResponse(int requestId) {
		this.requestId = requestId;
	}

	public int getRequestId() {
		return requestId;
	}
}
