package com.westgroup.novus.publishing;

/**
 * Stand-in for the Novus publishing bean of this name: the id of a rollback request.
 */
public class RollbackCSResponse {
	int requestId;

	RollbackCSResponse(int requestId) {
		this.requestId = requestId;
	}

	public int getRequestId() {
		return requestId;
	}
}
