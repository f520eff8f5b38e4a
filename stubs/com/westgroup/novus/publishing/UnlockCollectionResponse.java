package com.westgroup.novus.publishing;

/**
 * Stand-in for the Novus publishing bean of this name: the id of an unlock request.
 */
public class UnlockCollectionResponse {
	int requestId;

	UnlockCollectionResponse(int requestId) {
		this.requestId = requestId;
	}

	public int getRequestId() {
		return requestId;
	}
}
