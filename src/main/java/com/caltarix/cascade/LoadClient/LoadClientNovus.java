package com.caltarix.cascade.LoadClient;

import com.caltarix.cascade.drivers.TLRDriverBase;
import com.caltarix.cascade.exception.LoadException;
import com.westgroup.novus.message.MessageClient;
import com.westgroup.novus.publishing.AddLoadRequestRecord;
import com.westgroup.novus.publishing.AddLoadRequestRequest;
import com.westgroup.novus.publishing.AddLoadRequestResponse;
import com.westgroup.novus.publishing.CollectionHistoryRecord;
import com.westgroup.novus.publishing.GetCollectionHistoryRequest;
import com.westgroup.novus.publishing.GetCollectionHistoryResponse;
import com.westgroup.novus.publishing.GetCurrentRAndFStagesRequest;
import com.westgroup.novus.publishing.GetCurrentRAndFStagesResponse;
import com.westgroup.novus.publishing.GetLoadManagerRequestRecordsRequest;
import com.westgroup.novus.publishing.GetLoadManagerRequestRecordsResponse;
import com.westgroup.novus.publishing.LoadManagerRequestRecord;
import com.westgroup.novus.publishing.PromoteRStageRequest;
import com.westgroup.novus.publishing.PromoteRStageResponse;
import com.westgroup.novus.publishing.PromoteRecord;
import com.westgroup.novus.publishing.RFStages;
import com.westgroup.novus.publishing.RollbackCSRequest;
import com.westgroup.novus.publishing.RollbackCSResponse;
import com.westgroup.novus.publishing.UnlockCollectionRequest;
import com.westgroup.novus.publishing.UnlockCollectionResponse;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * This class fulfills the <code>LoadClientInterface</code> to handle the calls to Novus to add, check on, unlock, rollback and promote loads.  
*/
public class LoadClientNovus extends TLRDriverBase implements LoadClientInterface {

	private String env  = null;
	private String ipAddress = null;
	private int portNumber = 0;
	private MessageClient messageClient; 
	/**
	 * Instance state written by both unlockCollection and getGLMRRresponse, so calls running at
	 * the same time on one object share this flag.
	 */
	private boolean foundFailedLoad;


/**
 * The constuctor does a little set up work
 * 
 * 
 * @param commandConfig <code>HashMap</code> of command-line args to be used to get env, ip address and port number
 * @throws LoadException
*/
	public LoadClientNovus(HashMap commandConfig) throws LoadException {
		
		// Reads the command-line keys "en", "ip" and "pn". A missing key leaves env or ipAddress
		// null.
		this.env = (String) commandConfig.get("en");
		this.ipAddress = (String) commandConfig.get("ip");
		// Without "pn" the port stays 0, so the LDAP server address is never set below. A
		// non-numeric value is logged and raised as LoadException.
		if (((String) commandConfig.get("pn")) != null) {
			try {
		 		portNumber = Integer.parseInt((String) commandConfig.get("pn"));
			}  
			catch (NumberFormatException e) {
				logSevere("Port Number ('-pn') must be an integer value.", e);
				throw new LoadException("Port Number ('-pn') must be an integer value.", e);
			}
		}
		messageClient = new MessageClient(true);
		messageClient.setQueueCriteria((String) null, env);
		// Both conditions must hold. An IP with no port, or a port of 0 or less, leaves the
		// MessageClient default address in place.
		if (ipAddress != null && portNumber > 0 )
			MessageClient.setLDAPServerAddress(ipAddress, portNumber);
	}

	
/**
 * Records the current R stage id of the collection and submits an AddLoadRequest to Novus.
 * 
 * 
 * @throws LoadException
*/
	public LoadClientNovusStatus addLoad(LoadClientRequest inLoadClientRequest, LoadClientNovusStatus inLoadClientNovusStatus) throws LoadException {

		LoadClientRequest loadClientRequest = inLoadClientRequest;
		LoadClientNovusStatus loadClientNovusStatus = inLoadClientNovusStatus;
		
		// Get the latest R stage id for the collection passed in
		// Start a new request object, GetCurrentRAndFStagesRequest
		Calendar startCurrent = Calendar.getInstance();
		// Minute precision, for example "2000-01-31-14:05". checkLoadStatus overwrites this with
		// the start time from the history record once a new stage shows up.
		Date tempStartTime = startCurrent.getTime();
		SimpleDateFormat tempTimeFormat = new SimpleDateFormat("yyyy-MM-dd-HH:mm"); 
		String startTime = tempTimeFormat.format(tempStartTime);
		loadClientNovusStatus.setStartTime(startTime);
		GetCurrentRAndFStagesRequest GCRFSrequest = new GetCurrentRAndFStagesRequest();
		// Set the request object fields
		GCRFSrequest.setCollectionName(loadClientRequest.getCollectionName());
		GetCurrentRAndFStagesResponse GCRFSresponse = null;
		// Call the getCurrent RandFStages method
		try {
			GCRFSresponse = (GetCurrentRAndFStagesResponse) messageClient.makeRequest("Publishing", GCRFSrequest);
		} 
		catch (com.westgroup.novus.message.MessageErrorResponse messageErrorResponse) { 
				messageErrorResponse.printStackTrace(); 
				throw new LoadException("Class:LoadClientNovus. Response exception from GetCurrentRandFStages. Collection name = " 
						+ loadClientRequest.getCollectionName());
			}
		RFStages RFstage = GCRFSresponse.getRFStages();
		// The R stage id must be recorded before the load is submitted. checkLoadStatus treats
		// only stages above it as this load's result, and rollback returns the collection to it.
		loadClientNovusStatus.setPrevStageId(RFstage.getRStageId());
   		// Start with the Novus type AddLoadRequestRecord
		AddLoadRequestRecord ALRrecord = new AddLoadRequestRecord();
		ALRrecord.setCollectionName(loadClientRequest.getCollectionName());
   		ALRrecord.setHoldFlag(false);
   		ALRrecord.setPriority(loadClientRequest.getPriority());
   		// The path and file name are joined with no separator added, so the collection path must
   		// already end with one.
   		ALRrecord.setSourceFile(loadClientRequest.getCollectionPath() 
   							+ loadClientNovusStatus.getFileName());
   		ALRrecord.setFileType(loadClientRequest.getFileType());
		// Now build the AddLoadRequestRequest Novus type object and set its fields
   		AddLoadRequestRequest ALRrequest = new AddLoadRequestRequest();
		ALRrequest.setAddLoadRequestRecord(ALRrecord);
   		ALRrequest.setOwner(loadClientRequest.getCollectionOwner());
    	ALRrequest.setPassword(loadClientRequest.getCollectionPassword());
		// Call the AddLoadRequest here 
   		AddLoadRequestResponse ALRresponse = null;
		try {
			ALRresponse = (AddLoadRequestResponse) messageClient.makeRequest("Publishing", ALRrequest);
		} 
		catch (com.westgroup.novus.message.MessageErrorResponse messageErrorResponse) { 
				messageErrorResponse.printStackTrace(); 
				throw new LoadException("Class:LoadClientNovus. Response exception from AddLoadRequest. Collection name = " 
						+ loadClientRequest.getCollectionName() + " Response reason code = "
						+ (ALRresponse == null ? null : ALRresponse.getReasonCode()));
		}
		// Reached only when AddLoadRequest returned without a MessageErrorResponse. The final
		// status stays untouched until checkLoadStatus finds a newer stage.
		loadClientNovusStatus.setLoadClientSubmitStatus("submit");
		return loadClientNovusStatus;
	}

	
/**
 * This method constructs and runs the call to Novus' "getCollectionHistory" function.
 * 
 * 
 * @param <code>LoadClientRequest</code> object information, and <code>LoadClientNovusStatus</code> object fields to be used as instance variables.  
 * @return <code>LoadClientNovusStatus</code> object with fields updated with responses from Novus.
 * @throws LoadException
*/
	public LoadClientNovusStatus checkLoadStatus(LoadClientRequest inLoadClientRequest, 
			LoadClientNovusStatus inLoadClientNovusStatus) throws LoadException {
		// For this load status query, send a getCollectionHistoryRequest object with the 
		// collection name in it
		LoadClientRequest loadClientRequest = inLoadClientRequest;
		LoadClientNovusStatus loadClientNovusStatus = inLoadClientNovusStatus;

		GetCollectionHistoryRequest GCHrequest = new GetCollectionHistoryRequest();
		GCHrequest.setCollectionName(loadClientRequest.getCollectionName());
		// Set the search start time - now - 1 hour
		Calendar startCurrent = Calendar.getInstance();
		// The history window runs from one hour back to five minutes ahead, both at minute
		// precision. At 14:20 the window is 13:20 to 14:25, so a load that started more than an
		// hour before the check is not seen.
		startCurrent.add(Calendar.HOUR, -1);  // Set it back 1 hour.
		Date tempStartDate = startCurrent.getTime();
		SimpleDateFormat startFormatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm"); 
		String startDateString = startFormatter.format(tempStartDate);
		GCHrequest.setStartTime(startDateString);
		// Set the search end time - now + 5 minutes
		Calendar endCurrent = Calendar.getInstance();
		endCurrent.add(Calendar.SECOND, 300);	// Set it out 5 minutes...
		SimpleDateFormat endFormatter = new SimpleDateFormat("yyyy-MM-dd-HH:mm"); 
		Date tempEndDate = endCurrent.getTime();
		String endDateString = endFormatter.format(tempEndDate);
		GCHrequest.setEndTime(endDateString);	// Finish setting the GCH request.
		GCHrequest.setIncludeCleanup(false);
		// At most 20 history records come back. A newer stage outside those 20 leaves the status
		// unchanged.
		GCHrequest.setMaxRecords(20);

		GetCollectionHistoryResponse GCHresponse = null;
		// Call the GetCollectionHistory method
		try {
			GCHresponse = (GetCollectionHistoryResponse) messageClient.makeRequest("Publishing", GCHrequest);
		} 
		catch (com.westgroup.novus.message.MessageErrorResponse messageErrorResponse) { 
				messageErrorResponse.printStackTrace(); 
				throw new LoadException("Class:LoadClientNovus. Response exception from GetCollectionHistory.  Collection name = " 
						+ loadClientRequest.getCollectionName());
		}

		CollectionHistoryRecord[] collectionHistoryRecords = GCHresponse.getCollectionHistoryRecords();
		// Here we will set the status of the collection if the history response shows what we need 
		if (collectionHistoryRecords != null) {
			boolean recordFound = false;
			// Only the first record whose stage id is above prevStageId is used, and the loop
			// stops there. If none qualifies, every status field keeps its earlier value, so the
			// submit status stays "submit".
			for (int chr=0; chr < collectionHistoryRecords.length && !recordFound; chr++) {
				if (collectionHistoryRecords[chr].getStageId() > loadClientNovusStatus.getPrevStageId()) {
					// Set the loadClientNovusStatus fields
					loadClientNovusStatus.setLoadClientSubmitStatus("returned");
					loadClientNovusStatus.setNewStageId(collectionHistoryRecords[chr].getStageId());
					String novusStatus = collectionHistoryRecords[chr].getStatus();
					// Only "success", in any letter case, counts as loaded. Every other Novus
					// status maps to "failed" and is also kept in novusLoadResult.
					if (novusStatus.equalsIgnoreCase("success")) {
						loadClientNovusStatus.setLoadClientFinalStatus("loaded");
					} else {
						loadClientNovusStatus.setLoadClientFinalStatus("failed");
					}
					loadClientNovusStatus.setNovusLoadResult(novusStatus); 
					loadClientNovusStatus.setStartTime(collectionHistoryRecords[chr].getStartTime());
					loadClientNovusStatus.setEndTime(collectionHistoryRecords[chr].getEndTime());
					loadClientNovusStatus.setAddDocs(collectionHistoryRecords[chr].getAddDocs());
					loadClientNovusStatus.setDeleteDocs(collectionHistoryRecords[chr].getDeleteDocs());
					loadClientNovusStatus.setTotalDocs(collectionHistoryRecords[chr].getTotalDocs());
					recordFound = true;
				}
			}	
		}

		return loadClientNovusStatus;
	}


	/*
	*  The unlockCollection method looks for a failed load on the collection; if one is found it unlocks 
	*  the collection and waits until no failed load remains or the time limit is reached
	*/

	public void unlockCollection(LoadClientRequest inLoadClientRequest) throws LoadException {
		boolean doneLooping = false;
		LoadClientRequest loadClientRequest = inLoadClientRequest;
		
		String[] colNames = new String[1];
		colNames[0] = loadClientRequest.getCollectionName();
		GetLoadManagerRequestRecordsRequest GLMRRrequest = new GetLoadManagerRequestRecordsRequest();
		GLMRRrequest.setCollectionNames(colNames);
		// The unlock and wait are skipped entirely when no record for the collection carries the
		// failed status code.
		foundFailedLoad = getGLMRRresponse(loadClientRequest, GLMRRrequest);
		// If a failed load is found then proceed to unlock
		if (foundFailedLoad) {
			// Build the UnlockCollection request and call Novus to do it
			UnlockCollectionRequest UCrequest = new UnlockCollectionRequest();
			UCrequest.setCollectionName(loadClientRequest.getCollectionName());
			UCrequest.setOwner(loadClientRequest.getCollectionOwner());
			UCrequest.setPassword(loadClientRequest.getCollectionPassword());
			UnlockCollectionResponse UCresponse = null;
			// Call Novus and get the response
			try {
				UCresponse = (UnlockCollectionResponse) messageClient.makeRequest("Publishing", UCrequest);
				// Waits 30 seconds after the unlock before the first re-check in the loop below.
				goToSleep();
		        doneLooping = false;
			} 
			catch (com.westgroup.novus.message.MessageErrorResponse messageErrorResponse) { 
					messageErrorResponse.printStackTrace(); 
					throw new LoadException("Class:LoadClientNovus. Response exception from UnlockCollection. Collection name = " 
							+ loadClientRequest.getCollectionName() + " RequestId = "
							+ (UCresponse == null ? null : UCresponse.getRequestId()));
			}
		} else {
	        doneLooping = true;
		}
		// Now just check in on the Novus load until it is done
        while (!doneLooping) {
        	// The limit is the request start time plus the configured timeout minutes. Starting at
        	// 14:00 with 30 minutes, the limit passes after 14:30.
        	Calendar outTime = (Calendar) loadClientRequest.getStartTime().clone();
    		outTime.add(Calendar.MINUTE, loadClientRequest.getTimeOutMinutes());
    		Calendar currentTime = Calendar.getInstance();
    		boolean outOfTime = currentTime.after(outTime);
    		if (outOfTime) {	// We reached the configured time limit
		        doneLooping = true;
		    	String errorText = "Configuration file defined time limit reached while trying to unlock the collection. Collection name = " 
		        				+ loadClientRequest.getCollectionName() + LoadClientInterface.NEW_LINE;
		        logSevere(errorText);
	    		// Ends the whole JVM with exit status 10 rather than throwing, so callers get no
	    		// LoadException and run no further steps.
	    		System.exit(10);
    		}    	
    		// Send that GetLoadManagerRequestRecords request and check the info
    		foundFailedLoad = getGLMRRresponse(loadClientRequest, GLMRRrequest);
    		// Polls every 30 seconds until no failed load is reported or the time limit is
    		// reached.
    		if (foundFailedLoad) {		// We got a failed load so continue
    			goToSleep();
    		} else {
         		doneLooping = true;
    		}
        }
	}


	/**
	 * Queries Novus for the load manager records of the collection named in the request. Returns
	 * true if any of them has status code 3, and stores the result in foundFailedLoad too.
	 */
	private boolean getGLMRRresponse(LoadClientRequest inLoadClientRequest, GetLoadManagerRequestRecordsRequest inGLMRRrequest) throws LoadException {
		LoadClientRequest loadClientRequest = inLoadClientRequest;
		GetLoadManagerRequestRecordsRequest GLMRRrequest = inGLMRRrequest;
		
		// Start a new Novus GetLoadManagerRequestRecords response object
		GetLoadManagerRequestRecordsResponse GLMRRresponse = null;
		// Call the Novus method to retrieve the requests for our collection
		try {
			GLMRRresponse = (GetLoadManagerRequestRecordsResponse) messageClient.makeRequest("Publishing", GLMRRrequest);
		} 
		catch (com.westgroup.novus.message.MessageErrorResponse messageErrorResponse) { 
				messageErrorResponse.printStackTrace(); 
				throw new LoadException("Class:LoadClientNovus. Response exception from GetLoadManagerRequestRecords. Collection name = " 
						+ loadClientRequest.getCollectionName());
		}
		
		// Checking the results from Novus...
		LoadManagerRequestRecord[] lmrr = GLMRRresponse.getLoadManagerRequestRecords();
		// Reset before each scan so a failed load seen on an earlier poll does not carry over. A
		// null record array yields false.
		foundFailedLoad = false;
		// Loop through the array if we have a record 
		if (lmrr != null) {
			for(int intLMRR=0; intLMRR < lmrr.length; intLMRR++) {
				// Any record with status code 3 marks a failed load
				int lmrrStatusCode = lmrr[intLMRR].getStatusCode();
				// The loop does not stop at the first match. Any single record with code 3 makes
				// the result true.
				if (lmrrStatusCode == 3) {
						foundFailedLoad = true;
				}
			}
		}
		return foundFailedLoad;
	}
	
	/**
	 * An interrupt during the 30-second pause is turned into a LoadException.
	 */
	public void goToSleep() throws LoadException {
		try {
		    // Sleep for 30 seconds
		    Thread.sleep(30 * 1000);
		} catch(InterruptedException e) {
	    	throw new LoadException("Class:LoadClientNovus. Thread.sleep exception.");
		}	
	}

	
/**
 * Rolls the collection back to the previous stage id.
 * 
 * 
 * @throws LoadException
*/
	public LoadClientNovusStatus rollback(LoadClientRequest inLoadClientRequest, 
			LoadClientNovusStatus inLoadClientNovusStatus) throws LoadException {

		LoadClientRequest loadClientRequest = inLoadClientRequest;
		LoadClientNovusStatus loadClientNovusStatus = inLoadClientNovusStatus;
		
		RollbackCSRequest rollback = new RollbackCSRequest();
		rollback.setOwner(loadClientRequest.getCollectionOwner());
		rollback.setPassword(loadClientRequest.getCollectionPassword());
		rollback.setCSName(loadClientRequest.getCollectionName());
		// Uses the stage id recorded by addLoad. If addLoad never ran on this status object, this
		// is 0.
		rollback.setStageId(loadClientNovusStatus.getPrevStageId());
		RollbackCSResponse rollbackCSResponse = null;
		try {
			rollbackCSResponse = (RollbackCSResponse) messageClient.makeRequest("Publishing", rollback);
			// Set only after the rollback request returned without a MessageErrorResponse.
			loadClientNovusStatus.setLoadClientFinalStatus("rollback");
		} 
		catch (com.westgroup.novus.message.MessageErrorResponse messageErrorResponse) { 
				messageErrorResponse.printStackTrace(); 
				throw new LoadException("Class:LoadClientNovus. Response exception from RollbackCS. Collection name = " 
						+ loadClientRequest.getCollectionName() + " RequestId = "
						+ (rollbackCSResponse == null ? null : rollbackCSResponse.getRequestId()));
		}
		return loadClientNovusStatus;
	}

	
/**
 * Runs Novus' "promoteRstage" function for the new stage id.
 * 
 * 
 * @throws LoadException
*/
	public LoadClientNovusStatus autoPromote(LoadClientRequest inLoadClientRequest, 
			LoadClientNovusStatus inLoadClientNovusStatus) throws LoadException {
		LoadClientRequest loadClientRequest = inLoadClientRequest;
		LoadClientNovusStatus loadClientNovusStatus = inLoadClientNovusStatus;
		// Set the PromoteRequestRecords fields
		PromoteRecord[] promoteRecordsArray = new PromoteRecord[1];
		PromoteRecord promoteRecord = new PromoteRecord();
		promoteRecord.setName(loadClientRequest.getCollectionName());
		// Requires a new stage id set by checkLoadStatus. Otherwise it is 0.
		promoteRecord.setStageId(loadClientNovusStatus.getNewStageId());
		promoteRecord.setPromoteType("Collection");
		promoteRecordsArray[0] = promoteRecord;
		// Create the new promote request object
		PromoteRStageRequest promoteRequest = new PromoteRStageRequest();
		promoteRequest.setOwner(loadClientRequest.getCollectionOwner());
		promoteRequest.setPassword(loadClientRequest.getCollectionPassword());
		promoteRequest.setPromoteRecords(promoteRecordsArray);
		PromoteRStageResponse promoteRStageResponse = null;
		//Promote the collection on Novus
		try {
			promoteRStageResponse = (PromoteRStageResponse) messageClient.makeRequest("Publishing", promoteRequest);
			loadClientNovusStatus.setLoadClientFinalStatus("promoted");
		} 
		catch (com.westgroup.novus.message.MessageErrorResponse messageErrorResponse) { 
			String error = messageErrorResponse.getMessage();
			// A Novus error saying the stage was cleaned up, or is scheduled for cleanup, is
			// recorded as "promoted" and no exception is thrown. Any other error becomes a
			// LoadException that carries the original error.
			if (error.indexOf("it has been cleaned up or is scheduled for cleanup") > 0) {
				// A cleanup message from Novus is treated as already promoted
				loadClientNovusStatus.setLoadClientFinalStatus("promoted");
			} else {
				messageErrorResponse.printStackTrace(); 
				throw new LoadException("Class:LoadClientNovus. Response exception from PromoteRStage. Collection name = " 
						+ loadClientRequest.getCollectionName() + " RequestId = "
						+ (promoteRStageResponse == null ? null : promoteRStageResponse.getRequestId()), messageErrorResponse);
			}
		} 
		return loadClientNovusStatus;
	}
 
}
