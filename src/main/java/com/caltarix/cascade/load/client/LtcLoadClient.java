/*
 * Builds one XML load request from an array of LoadRequest objects, sends it as a URL-encoded GET
 * query to the configured endpoint, and parses the reply into Response objects. sendRequest drives
 * the sequence. createLoadRequest assembles the document from buildASingleRequest for each request
 * and, when a notification is wanted, from buildSubscriptionCollection. Then getURLforLTC, post
 * and getResponseFromRequest run in that order. post, getResponseFromRequest and getURLforLTC can
 * be overridden, so a subclass can replace the network round trip, and the owner string is written
 * into every request and subscription.
 */
package com.caltarix.cascade.load.client;

import com.caltarix.cascade.drivers.TLRDriverBase;
import com.caltarix.cascade.exception.LoadException;
import com.caltarix.cascade.load.CascadePublisherInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class LtcLoadClient extends TLRDriverBase implements CascadePublisherInterface {

	/**
	 * Endpoint taken from the "url" config key; getURLforLTC rejects it when it is empty.
	 */
	private String ltcUrl;
	/**
	 * Written as the source of each request and as the subscription owner; the HashMap constructor
	 * replaces this default with the "ow" config value.
	 */
	private String userOrOwner = "CASCADE_CLIENT";
	/**
	 * Created by init, which both constructors call, so that getResponseFromRequest has a reader.
	 */
	private ResponseReader responseReader = null;

    public LtcLoadClient() {
         init();
    }
    
    public void init(){
		responseReader = new ResponseReader();        
    }
	public LtcLoadClient(HashMap applicationConfig) {
		ltcUrl = (String) applicationConfig.get("url");
		userOrOwner = (String) applicationConfig.get("ow");
		init();
	}

	/**
	 * Returns the same array it was given. Any failure leaves as a LoadException, including the
	 * null check and failed responses below, because the catch wraps every exception again.
	 */
	public LoadRequest[] sendRequest(LoadRequest[] loadRequest, String transactionkey,
			String notificationType, String notificationAddress, List eventList) throws LoadException {
		try {
			if(null == loadRequest){
				throw new LoadException("null array of load requests");
			}
			String request = "";
			// A null type is mapped to "none", which createLoadRequest reads as no subscription
			// block; the address and events are then ignored.
			if(notificationType == null){
				request = createLoadRequest(loadRequest,transactionkey,"none",null, null);
			}else{
				request = createLoadRequest(loadRequest,transactionkey,notificationType,notificationAddress,eventList);
			}
			String ltcUrl = getURLforLTC();
			InputStream ltcResponse = post(request, ltcUrl);
			List responseList = getResponseFromRequest(ltcResponse);
			String logSuccessText = "";
			String logErrorText = "";
			// Each successful response adds its id and each failed one adds its text, each
			// followed by " ; ". For example, ids 123140 and 123151 give "123140 ; 123151 ; ".
			for(int i=0;i<responseList.size();i++){
				Response response = (Response)responseList.get(i);
				if(!response.isSuccessful()){
					logErrorText = logErrorText + response.getText() +" ; ";
				}else{
					logSuccessText = logSuccessText + response.getResponseId() + " ; ";
				}
			}
			if (!logSuccessText.equalsIgnoreCase("")){
				logInfo("<Response.success> Succeeded request ids :" + logSuccessText +"</Response.success>");
			}
			// One failed response fails the whole call, after the successes have been logged.
			if (!logErrorText.equalsIgnoreCase("")){
				logSevere("<Response.failure>" + logErrorText +"</Response.failure>");
				throw new LoadException("Failed:");
			}
			return loadRequest;
			
		} catch (Exception e) {
			throw new LoadException(e);
		}
	}

	protected String createLoadRequest(LoadRequest[] loadRequest, String transactionKey, String notificationType, String notification, List eventList) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<ltc.autorequest>");
		// The transaction wrapper depends on the array length, not on how many entries are
		// non-null.
		if(loadRequest.length >1){
			buffer.append("<transaction>");
			buffer.append("<transaction.collaboration.key>");
			buffer.append(transactionKey);
			buffer.append("</transaction.collaboration.key>");
		}
		buffer.append("<requests>");
		// The loop stops at the first null entry. For [a, null, c] only a is written, yet the
		// length of 3 still adds the transaction wrapper.
		for(int i=0;i< loadRequest.length && loadRequest[i] != null ;i++){
			buffer.append(buildASingleRequest(loadRequest[i].getCollaborationKey(), loadRequest[i].getCollectionName(), 
				loadRequest[i].getVariant(), loadRequest[i].getFileNames(), 
				loadRequest[i].getFileLocations(),loadRequest[i].getNameOfFTPAccessObject()));
		}
		buffer.append("</requests>");
		if(loadRequest.length >1){
			buffer.append("</transaction>");
		}
		// notificationType must be non-null here; sendRequest ensures this by substituting "none".
		if(!notificationType.equals("none")){
			buffer.append(buildSubscriptionCollection(notificationType,notification, eventList));
		}
		buffer.append("</ltc.autorequest>");
		return buffer.toString();
	}

	private String buildASingleRequest(String collaborationKey, String collectionName, String variant,
			String[] fileNames, String[] fileLocations, String nameOfFTPAccessObject) {
		// Values are appended as given, without XML escaping, so they must hold no markup
		// characters to keep the document well-formed.
		StringBuffer buffer = new StringBuffer();
		buffer.append("<request>");
		buffer.append("<requesttype>Load</requesttype>");
		buffer.append("<source>").append(userOrOwner).append("</source>");
		buffer.append("<requestdata>");
		buffer.append("<request.collaboration.key>");
		buffer.append(collaborationKey);
		buffer.append("</request.collaboration.key>");
		buffer.append("<datatype><datatypename>");
		buffer.append(collectionName);
		buffer.append("</datatypename><variant>");
		buffer.append(variant);
		buffer.append("</variant></datatype>");
		buffer.append("<datasets>");
		// Null file names are skipped. A missing or null location, or a shorter fileLocations
		// array, leaves datasetpath empty.
		for(int i = 0; i < fileNames.length; i++){
			if(fileNames[i]!= null){
				buffer.append("<dataset>");
				buffer.append("<datasetname>");
				buffer.append(fileNames[i]);
				buffer.append("</datasetname>");
				buffer.append("<datasetpath>");
				if(fileLocations.length > i  && fileLocations[i] != null){
					buffer.append(fileLocations[i]);
				}
				buffer.append("</datasetpath>");
				buffer.append("<resource><datasetresource.name>");
				buffer.append(nameOfFTPAccessObject);
				buffer.append("</datasetresource.name></resource>");
				buffer.append("</dataset>");
			}
		}
		buffer.append("</datasets>");
		// Every request carries the fixed priority 10.
		buffer.append("<priority>10</priority>");
		buffer.append("</requestdata>");
		buffer.append("</request>");
		return buffer.toString();
	}

	private String buildSubscriptionCollection(String notificationType, String notification, List eventList) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("<subscription.collection><subscription.data>");
		buffer.append("<subscription.owner>").append(userOrOwner).append("</subscription.owner>");
		buffer.append("<event.filter>");
		buffer.append("<event.publisher>LTC</event.publisher>");
		buffer.append("<event.type>SYSTEM.EVENT</event.type>");
		buffer.append("<event.extended.attributes>");
		// Each Event becomes a status element whose id attribute is the event id and whose text is
		// its description.
		Iterator iterator = eventList.iterator();
		Event event = null;
		while(iterator.hasNext()){
			event = (Event)iterator.next();
			buffer.append("<status id=\"");
			buffer.append(event.getEventId());
			buffer.append("\">");
			buffer.append(event.getEventDescription());
			buffer.append("</status>");
		}
		buffer.append("</event.extended.attributes>");
		buffer.append("</event.filter>");
		buffer.append("<notification.criteria><notification>");
		buffer.append("<notification.type>");
		buffer.append(notificationType);
		buffer.append("</notification.type>");
		buffer.append("<notification.data>");
		// Only the exact type "url" puts the address under urls; any other type writes it as a
		// recipient.
		if("url".equals(notificationType)){
			buffer.append("<urls>");
			buffer.append("<url>");
			buffer.append(notification);
			buffer.append("</url>");
			buffer.append("</urls>");
		}else{
			buffer.append("<recipients>");
			buffer.append("<recipient>");
			buffer.append(notification);
			buffer.append("</recipient>");
			buffer.append("</recipients>");
		}
		buffer.append("</notification.data>");
		buffer.append("</notification></notification.criteria>");
		buffer.append("</subscription.data></subscription.collection>");
		return buffer.toString();
	}

	protected InputStream post(String request, String urlString) throws UnsupportedEncodingException, MalformedURLException, IOException
	{
		// The request XML is sent URL-encoded as the XML query parameter
		String defaultEncodeName = System.getProperty("file.encoding");
		request = URLEncoder.encode(request, defaultEncodeName);
		String urlCall =  urlString + "?XML=" + request;
		URL url = new URL(urlCall);
		// openStream issues the request and returns the response body, which the reader then
		// consumes.
		return url.openStream();
	}

	protected List getResponseFromRequest(InputStream in) throws LoadException {
		return responseReader.read(in);
	}

	public String getURLforLTC() throws LoadException {
		// An empty URL stops the send before any request is made.
		if(ltcUrl.equalsIgnoreCase("")){
			throw new LoadException("There was no url info available for environment.");
		}
		return ltcUrl;
	}
}
