package com.westgroup.novus.publishing;

import com.westgroup.novus.message.MessageErrorResponse;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Stand-in for the Novus "Publishing" service, kept in memory for the life of the JVM.
 * Each added load is read at once from its source file (XML, GZIP, or the .xml entries of a
 * ZIP or JAR; the documents are the children of each root element) and becomes the new R
 * stage of its collection, with a history record and a load manager record. A load that
 * cannot be read, or that comes while the collection is locked, fails and locks the
 * collection (load manager status 3) until it is unlocked. Rollback sets the R stage back;
 * promote moves the F stage up to a loaded stage.
 */
public class PublishingService {

	/** Load manager status codes: the load finished, failed (collection locked), or was unlocked. */
	static final int LOADED = 2;
	static final int FAILED = 3;
	static final int UNLOCKED = 4;

	private static final Map collections = new HashMap();
	private static int lastRequestId = 0;

	private static class Collection {
		int rStage;
		int fStage;
		int lastStage;
		int totalDocs;
		boolean locked;
		List history = new ArrayList();
		List loadRecords = new ArrayList();
	}

	/**
	 * Answers one publishing request in the given environment.
	 */
	public static synchronized Object answer(String environment, Object request) throws MessageErrorResponse {
		if (request instanceof GetCurrentRAndFStagesRequest) {
			Collection c = collection(environment, ((GetCurrentRAndFStagesRequest) request).collectionName);
			return new GetCurrentRAndFStagesResponse(new RFStages(c.rStage));
		}
		if (request instanceof AddLoadRequestRequest) {
			return addLoad(environment, ((AddLoadRequestRequest) request).addLoadRequestRecord);
		}
		if (request instanceof GetCollectionHistoryRequest) {
			GetCollectionHistoryRequest history = (GetCollectionHistoryRequest) request;
			List found = new ArrayList();
			List records = collection(environment, history.collectionName).history;
			for (int i = 0; i < records.size() && found.size() < history.maxRecords; i++) {
				CollectionHistoryRecord record = (CollectionHistoryRecord) records.get(i);
				if (record.startTime.compareTo(history.startTime) >= 0 && record.startTime.compareTo(history.endTime) <= 0) {
					found.add(record);
				}
			}
			return new GetCollectionHistoryResponse((CollectionHistoryRecord[]) found.toArray(new CollectionHistoryRecord[found.size()]));
		}
		if (request instanceof GetLoadManagerRequestRecordsRequest) {
			List found = new ArrayList();
			String[] names = ((GetLoadManagerRequestRecordsRequest) request).collectionNames;
			for (int i = 0; i < names.length; i++) {
				found.addAll(collection(environment, names[i]).loadRecords);
			}
			return new GetLoadManagerRequestRecordsResponse((LoadManagerRequestRecord[]) found.toArray(new LoadManagerRequestRecord[found.size()]));
		}
		if (request instanceof UnlockCollectionRequest) {
			Collection c = collection(environment, ((UnlockCollectionRequest) request).collectionName);
			c.locked = false;
			for (int i = 0; i < c.loadRecords.size(); i++) {
				LoadManagerRequestRecord record = (LoadManagerRequestRecord) c.loadRecords.get(i);
				if (record.statusCode == FAILED) {
					record.statusCode = UNLOCKED;
				}
			}
			return new UnlockCollectionResponse(++lastRequestId);
		}
		if (request instanceof RollbackCSRequest) {
			RollbackCSRequest rollback = (RollbackCSRequest) request;
			Collection c = collection(environment, rollback.CSName);
			if (rollback.stageId > c.rStage || rollback.stageId < c.fStage) {
				throw new MessageErrorResponse("Collection " + rollback.CSName + " cannot be rolled back to stage "
						+ rollback.stageId + ": the R stage is " + c.rStage + " and the F stage " + c.fStage);
			}
			c.rStage = rollback.stageId;
			for (int i = 0; i < c.history.size(); i++) {
				CollectionHistoryRecord record = (CollectionHistoryRecord) c.history.get(i);
				if (record.stageId > rollback.stageId) {
					record.status = "rolledback";
				}
			}
			return new RollbackCSResponse(++lastRequestId);
		}
		if (request instanceof PromoteRStageRequest) {
			PromoteRecord[] promotes = ((PromoteRStageRequest) request).promoteRecords;
			for (int i = 0; i < promotes.length; i++) {
				promote(collection(environment, promotes[i].name), promotes[i]);
			}
			return new PromoteRStageResponse(++lastRequestId);
		}
		throw new MessageErrorResponse("Publishing has no request " + request.getClass().getName());
	}

	private static Collection collection(String environment, String name) {
		String key = environment + "/" + name;
		Collection c = (Collection) collections.get(key);
		if (c == null) {
			c = new Collection();
			collections.put(key, c);
		}
		return c;
	}

	private static AddLoadRequestResponse addLoad(String environment, AddLoadRequestRecord load) {
		Collection c = collection(environment, load.collectionName);
		String startTime = now();
		int docs = 0;
		boolean loaded = !c.locked;
		if (loaded) {
			try {
				docs = countDocuments(load.sourceFile, load.fileType);
			} catch (Exception e) {
				loaded = false;
			}
		}
		if (loaded) {
			c.totalDocs += docs;
		} else {
			c.locked = true;
		}
		c.rStage = ++c.lastStage;
		c.history.add(new CollectionHistoryRecord(c.rStage, loaded ? "success" : "failed", startTime, now(),
				String.valueOf(docs), "0", String.valueOf(c.totalDocs)));
		c.loadRecords.add(new LoadManagerRequestRecord(loaded ? LOADED : FAILED));
		return new AddLoadRequestResponse(0);
	}

	private static void promote(Collection c, PromoteRecord promote) throws MessageErrorResponse {
		if (promote.stageId <= c.fStage) {
			throw new MessageErrorResponse("Stage " + promote.stageId + " of " + promote.name
					+ " cannot be promoted because it has been cleaned up or is scheduled for cleanup");
		}
		for (int i = 0; i < c.history.size(); i++) {
			CollectionHistoryRecord record = (CollectionHistoryRecord) c.history.get(i);
			if (record.stageId == promote.stageId && "success".equals(record.status)) {
				c.fStage = promote.stageId;
				return;
			}
		}
		throw new MessageErrorResponse("Stage " + promote.stageId + " of " + promote.name + " is not a loaded R stage");
	}

	/**
	 * Counts the children of the root element of each XML document in the load file.
	 */
	private static int countDocuments(String sourceFile, String fileType) throws Exception {
		InputStream in = new FileInputStream(sourceFile);
		try {
			if ("GZIP".equalsIgnoreCase(fileType)) {
				return countDocuments(new GZIPInputStream(in));
			}
			if ("ZIP".equalsIgnoreCase(fileType) || "JAR".equalsIgnoreCase(fileType)) {
				ZipInputStream zip = new ZipInputStream(in);
				int docs = 0;
				for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
					if (entry.getName().toLowerCase().endsWith(".xml")) {
						// the parser closes its stream, which must not close the zip
						docs += countDocuments(new FilterInputStream(zip) {
							public void close() {
							}
						});
					}
				}
				return docs;
			}
			return countDocuments(in);
		} finally {
			in.close();
		}
	}

	private static int countDocuments(InputStream in) throws Exception {
		final int[] count = new int[2];
		SAXParserFactory.newInstance().newSAXParser().parse(in, new DefaultHandler() {
			public void startElement(String uri, String localName, String qName, Attributes atts) {
				if (++count[0] == 2) {
					count[1]++;
				}
			}

			public void endElement(String uri, String localName, String qName) {
				count[0]--;
			}
		});
		return count[1];
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd-HH:mm").format(new Date());
	}
}
