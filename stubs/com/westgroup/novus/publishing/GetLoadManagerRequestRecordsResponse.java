package com.westgroup.novus.publishing;

/**
 * Stand-in for the Novus publishing bean of this name: the load manager records found.
 */
public class GetLoadManagerRequestRecordsResponse {
	LoadManagerRequestRecord[] loadManagerRequestRecords;

	GetLoadManagerRequestRecordsResponse(LoadManagerRequestRecord[] loadManagerRequestRecords) {
		this.loadManagerRequestRecords = loadManagerRequestRecords;
	}

	public LoadManagerRequestRecord[] getLoadManagerRequestRecords() {
		return loadManagerRequestRecords;
	}
}
