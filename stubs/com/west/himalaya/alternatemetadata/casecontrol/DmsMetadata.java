// Stand-in for outside code that cannot be had; see README, "Stand-ins (stubs/)".
package com.west.himalaya.alternatemetadata.casecontrol;

/**
 * Stand-in for the legacy (DMS) metadata of one document, as found by
 * {@link DmsMetadataAccess}. Fields are null when no document was found.
 */
public class DmsMetadata {

	private String serialNum;
	private String wlCite;
	private String caseSlug;

	DmsMetadata(String serialNum, String wlCite, String caseSlug) {
		this.serialNum = serialNum;
		this.wlCite = wlCite;
		this.caseSlug = caseSlug;
	}

	public String getSerialNum() {
		return serialNum;
	}

	public String getWlCite() {
		return wlCite;
	}

	public String getCaseSlug() {
		return caseSlug;
	}
}
