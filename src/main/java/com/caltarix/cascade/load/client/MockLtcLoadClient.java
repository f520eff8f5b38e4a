/*
 * Replaces the network round trip of LtcLoadClient with canned replies and writes each outgoing
 * request to a file. getURLforLTC returns the directory set by setRequestFilePath, and the
 * overridden post uses that directory for numbered request files. Each post returns the canned
 * response at the current counter and then advances the counter. The canned array and the counter
 * are static, so all instances share them and each new instance resets them.
 */
package com.caltarix.cascade.load.client;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class MockLtcLoadClient extends LtcLoadClient
{
	/**
	 * Indexed by currentResponseNo; by default it holds ten entries.
	 */
	private static String[] responseStr;
	private static int currentResponseNo;
	private String requestFilePath;
	private int currentReqFileCounter;
	private String filePrefix = "LtcClientRequest";
	private String fileSuffix = ".xml";

	public MockLtcLoadClient()
	{
	}

	/**
	 * Takes the command options as LtcLoadClient does, so the requests carry the owner "ow".
	 */
	public MockLtcLoadClient(HashMap applicationConfig)
	{
		super(applicationConfig);
	}

	{
		// Entry i holds two success responses with ids "12314"+i and "12315"+(i+1), for example
		// 123140 and 123151 when i is 0.
		responseStr = new String[10];
		for (int i = 0; i < responseStr.length; i++) {
        	StringBuffer responseStrBuf = new StringBuffer();
    		responseStrBuf.append("<ltc.response>")
						.append("<responses>")
						.append("<response>")
						.append("<response.text>success</response.text>")
						.append("<response.data>")
						.append("<request.id>12314").append(i).append("</request.id>")
						.append("</response.data>")
						.append("</response>")
						.append("<response>")
						.append("<response.text>success</response.text>")
						.append("<response.data>")
						.append("<request.id>12315").append(i+1).append("</request.id>")
						.append("</response.data>")
						.append("</response>")
						.append("</responses>")
						.append("</ltc.response>");
    		
    		responseStr[i] = responseStrBuf.toString();
		}

		currentResponseNo = 0;
		currentReqFileCounter = 0;
	}

	/**
	 * Exposes the request XML that sendRequest would post, without posting it.
	 */
	public String getCreatedLoadRequest(LoadRequest[] loadRequest, String transactionKey, String notificationType, String notificationAddress, List eventList)
	{
		String request = createLoadRequest(loadRequest, transactionKey, notificationType, notificationAddress, eventList);
		return request;
	}
	
	public void setRequestFilePath(String filepath,String filePrefixParm,String fileSuffixParm)
	{
		if(filepath == null)
		{
			// When no path is given, a new directory named RequestOutputFile followed by the
			// current milliseconds is created under the working directory.
			requestFilePath = new StringBuffer().append(System.getProperty("user.dir")).append(File.separator).append("RequestOutputFile").append(Calendar.getInstance().getTimeInMillis()).toString();
			new File(requestFilePath).mkdirs();
		}
		else
		{
			requestFilePath = filepath;
		}
		// Prefix and suffix are taken as given, even when null.
		filePrefix = filePrefixParm;
		fileSuffix = fileSuffixParm;
	}

	public String getURLforLTC()
	{
		return requestFilePath;
	}

	protected InputStream post(String request, String urlString)
    {
		String response = getSimulatedResponse(request, urlString);
		
    	try
    	{
	    	// With the defaults, the first post writes LtcClientRequest0.xml. Write errors are
	    	// only printed, and the canned response is still returned.
	    	FileOutputStream f = new FileOutputStream(urlString+File.separator+filePrefix+currentResponseNo +fileSuffix);
			f.write(request.getBytes());
	        f.close();  		
    	}
    	catch (Exception e)
    	{
    		System.out.println("File creation error for file path" + urlString);
    	}
    	// The counter advances after both the file name and the response have been chosen, so the
    	// n-th post since the last reset gets responseStr[n].
    	currentResponseNo++;
    	InputStream responseStream = new ByteArrayInputStream(response.getBytes());
		return responseStream;
    }

	public String getSimulatedResponse(String req, String url)
	{
		return responseStr[currentResponseNo];
	}
	
	public void setResponseString(String[] str)
	{
		// Replaces the replies for every instance, since the field is static.
		responseStr = str;
	}
	
	public List getImmediateResponseList() throws Exception
	{
		// Posting an empty request writes an empty file and uses up one canned response.
		String loadRequest="";
		String ltcStatusUrl = getURLforLTC();
		InputStream immediateResponse = post(loadRequest,ltcStatusUrl);
		List responseList = getResponseFromRequest(immediateResponse);
		return responseList;
	}
}
