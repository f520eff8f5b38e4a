package com.westgroup.novus.publishing;

/**
 * Stand-in for the Novus publishing bean of this name: one load in the load manager and its
 * status code (3 while a failed load locks the collection).
 */
public class LoadManagerRequestRecord {
	int statusCode;

	LoadManagerRequestRecord(int statusCode) {
		this.statusCode = statusCode;
	}

	public int getStatusCode() {
		return statusCode;
	}
}
