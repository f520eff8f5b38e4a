/*
 * Builds log records that carry, beyond the standard LogRecord fields, a formatted date, a message
 * id fetched over HTTP, the local host name and address, and a process id read from system
 * properties. The constructor fills all of these in once. Later the getters substitute fixed
 * placeholder text for any value that stayed null, and the class and method names fall back to the
 * source names that LogRecord itself records. CascadeLogXMLFormatter reads these getters to write
 * each record as XML.
 */
package com.caltarix.cascade.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.LogRecord;

public class CascadeLogRecord extends LogRecord implements Serializable
{
	private String messageId		   = null;
	private String hostName 		   = null;
	private String hostAddress		   = null;
	private String processId		   = null;
	private String className		   = null;
	private String methodName		   = null;
	private String date                = null;
	private String loggerName		   = null;

	/**
	 * DateFormat is not thread-safe, so this one shared instance is used only inside a block
	 * synchronized on itself.
	 */
	private static final DateFormat dateFormat = 
		          DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.FULL);
	private	String defaultURL = "http://uuid.service.example/uuid/UUID?format=text&count=1";

	protected final static String DEFAULT_UUID = "I00000000000000000000000000000000";

	/**
	 * The date comes from LogRecord's own creation time, so it matches getMillis(). Each
	 * construction opens a network connection to get the id, so creating a record can block for as
	 * long as that request takes.
	 */
	public CascadeLogRecord (Level level, String message)
	{
		super(level, message);
		synchronized (dateFormat)
		{
			setDate(dateFormat.format(new Date(this.getMillis())));
		}
		setMessageId(getUUID());
		try
		{
			// get the name of the host the cascade job is running on
			setHostName(InetAddress.getLocalHost().getHostName());
		}
		catch(UnknownHostException e)
		{
			// A failed lookup is only printed to standard error; the field stays null and
			// getHostName reports a placeholder instead.
			System.err.println(e.getMessage());
		}
		try
		{
			// get the ip address of the host the cascade job is running on
			setHostAddress(InetAddress.getLocalHost().getHostAddress());
		}
		catch(UnknownHostException e)
		{
			System.err.println(e.getMessage());
		}
		// When both properties are set, the drivers property wins; with neither, processId stays
		// null and the getter returns its placeholder.
		if(System.getProperty("http://com.caltarix.cascade.drivers/processID") != null)
		{
			setProcessId(System.getProperty("http://com.caltarix.cascade.drivers/processID"));
		}
		else if(System.getProperty("http://com.caltarix.cascade.filters/processID") != null)
		{
			setProcessId(System.getProperty("http://com.caltarix.cascade.filters/processID"));
		}
	}

	public String getDate()
	{ return date; }
	
	private String setDate(String date)
	{
		this.date = date;
		return this.date;
	}
	
	public String getMessageId()
	{ 
		if (messageId == null)
			return DEFAULT_UUID;
		else
			return messageId; 
	}

	public void setMessageId(String messageId)
	{ this.messageId = messageId; }

	public String getHostName()
	{
		if (hostName == null)
			return "Unknown Host Name";
		else
			return hostName;
	}

	public void setHostName(String hostName)
	{ this.hostName = hostName; }

	public String getHostAddress()
	{
		if (hostAddress == null)
			return "Unkown Host Address";
		else
			return hostAddress;
	}

	public void setHostAddress(String hostAddress)
	{ this.hostAddress = hostAddress; }

	public String getProcessId()
	{
		if (processId == null)
		   return "Unkown Process ID";
		else
		   return processId;
	}

	public void setProcessId(String processId)
	{ this.processId = processId; }

	/**
	 * A value set through setClassName comes first; otherwise the source class name held by
	 * LogRecord is used, and the placeholder text is returned only when that is also null.
	 */
	public String getClassName()
	{
		if (className == null)
		{
			String className = null;
			className = super.getSourceClassName();
			if (className == null)
				return "Unknown Class Name";
			else
				return className;
		}
		else
		{
			return className;
		}
           
	}

	public void setClassName(String className)
	{ this.className = className; }

	public String getMethodName()
	{
		if (methodName == null)
		{
			String methodName = null;

			methodName = super.getSourceMethodName();
			if (methodName == null)
				return "Unknown Method Name";
			else
				return methodName;
		}
		else
		{
			return methodName;
		}

	}

	public void setMethodName(String methodName)
	{ this.methodName = methodName; }

	/**
	 * Reads only this class's own field, not the logger name stored by LogRecord, so it returns
	 * the placeholder unless setLoggerName was called on this record.
	 */
	public String getLoggerName()
	{
		if (loggerName == null)
			return "Unkown Logger Name";
		else
			return loggerName; 
	}

	public void setLoggerName(String loggerName)
	{ this.loggerName = loggerName; }

	public void setMessage(String message)
	{
		super.setMessage(message);
	}

	public String getMessage()
	{ 	
		return super.getMessage();
	}


	/**
	 * The first line of the service response, trimmed, becomes the id; a response with no lines or
	 * any I/O failure yields DEFAULT_UUID, so I/O errors never reach the constructor and the
	 * result is never null.
	 */
	private String getUUID()
	{
		String uuid = null;
		try
		{
			URLConnection connection = new URL(defaultURL).openConnection();
			BufferedReader reader = new BufferedReader(new InputStreamReader(
			                             new BufferedInputStream(connection.getInputStream())));
			try
			{
				String line = reader.readLine();
				// an empty response falls back to the default id
				uuid = (line != null) ? line.trim() : DEFAULT_UUID;
			}
			finally
			{
				reader.close();
			}
		}
		catch(IOException e)
		{
			uuid = DEFAULT_UUID;
		}
		return uuid;
	}

}
