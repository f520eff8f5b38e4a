package com.westgroup.novus.publishing;

/**
 * Stand-in for the Novus publishing bean of this name: the reason code of an added load (0 when queued).
 */
public class AddLoadRequestResponse {
	int reasonCode;

	AddLoadRequestResponse(int reasonCode) {
		this.reasonCode = reasonCode;
	}

	public int getReasonCode() {
		return reasonCode;
	}
}
