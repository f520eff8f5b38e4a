package com.westgroup.novus.publishing;

/**
 * Stand-in for the Novus publishing bean of this name: the history records, oldest first.
 */
public class GetCollectionHistoryResponse {
	CollectionHistoryRecord[] collectionHistoryRecords;

	GetCollectionHistoryResponse(CollectionHistoryRecord[] collectionHistoryRecords) {
		this.collectionHistoryRecords = collectionHistoryRecords;
	}

	public CollectionHistoryRecord[] getCollectionHistoryRecords() {
		return collectionHistoryRecords;
	}
}
