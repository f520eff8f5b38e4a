/*
 * Turns log records into XML text for a logging handler. A CascadeLogRecord becomes a logRecord
 * element with one child per custom field, plus an exception element that lists each stack frame
 * when a throwable is attached. Any other record is handed to the JDK XMLFormatter. getHead and
 * getTail emit the opening and closing tags of a single cascadeLog root, which the handler writes
 * around all the records it formats.
 */
package com.caltarix.cascade.util;

import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.XMLFormatter;

import org.apache.ecs.xml.XML;

/**
 * This class formats Common Logging Format Messages into XML.
 *
 */
public class CascadeLogXMLFormatter extends Formatter
{
	private static final String lineSeparator = System.getProperty("line.separator");
	private static final XML logRootElement = new XML("cascadeLog");
	/**
	 * Used for every record that is not a CascadeLogRecord, so such records keep the standard
	 * java.util.logging XML layout.
	 */
	private XMLFormatter xmlFormatter = new XMLFormatter();
	
	/**
	 * Format a LogRecord.
	 * Note that record.getThrown() is checked for null. This does not adhere to the XMLFormatter implementation,
 	 * which does not check for null exception in the Thrown field.
	 * @param record
	 * @return the formatted LogRecord
	 */
	public synchronized String formatMessage(LogRecord record)
	{
		// Overrides Formatter.formatMessage, which would otherwise localize the message and
		// substitute its parameters; here the message is written exactly as getMessage returns it.
		if (record instanceof CascadeLogRecord)
		{
			CascadeLogRecord cascadeRecord = (CascadeLogRecord)record;
			XML recordElement = new XML("logRecord");
			recordElement.addElement(new XML("messageID")
										   .addElement(cascadeRecord.getMessageId()));
			recordElement.addElement(new XML("hostName")
										    .addElement(cascadeRecord.getHostName()));
			recordElement.addElement(new XML("hostAddress")
			                                .addElement(cascadeRecord.getHostAddress()));
			// From here on, free-text fields are wrapped in CDATA sections so that characters such
			// as < and & inside them need no escaping.
			recordElement.addElement(new XML("processID")
			                                .addElement("<![CDATA["
			                                   + cascadeRecord.getProcessId()
			                                   + "]]>"));
			recordElement.addElement(new XML("className")
			                                .addElement("<![CDATA["
			                                   + cascadeRecord.getClassName()
			                                   + "]]>"));
			recordElement.addElement(new XML("methodName")
			                                .addElement("<![CDATA["
			                                   + cascadeRecord.getMethodName()
			                                   + "]]>"));
			recordElement.addElement(new XML("date")
			                                .addElement("<![CDATA["
			                                   + cascadeRecord.getDate()
			                                   + "]]>"));
			recordElement.addElement(new XML("level")
			                                .addElement(cascadeRecord.getLevel().toString()));
			recordElement.addElement(new XML("loggerName")
			                                .addElement("<![CDATA["
			                                            + cascadeRecord.getLoggerName()
			                                            + "]]>"));
			recordElement.addElement(new XML("message")
			                                .addElement("<![CDATA["
			                                            + cascadeRecord.getMessage()
			                                            + "]]>"));
			// Records without a throwable must produce no exception element at all.
			if (record.getThrown() != null)
			{
				Throwable thrown = record.getThrown();
				XML exception = new XML("exception");
				exception.addElement(new XML("message")
				                            .addElement("<![CDATA["
					                        		 + thrown.toString()
					                        		 + "]]>"));
				StackTraceElement [] trace = thrown.getStackTrace();
				for (int i = 0; i < trace.length; i++)
				{
					StackTraceElement element = trace[i];
					XML frame = new XML("frame");
					frame.addElement(new XML("class")
					                        .addElement("<![CDATA[" 
					                        		 + element.getClassName()
					                        		 + "]]>"));
					frame.addElement(new XML("method")
					                        .addElement("<![CDATA["
					                        			+ element.getMethodName()
					                        			+ "]]>"));
					// StackTraceElement reports a negative line number when the line is unknown,
					// so the line child is left out for such frames.
					if (element.getLineNumber() >= 0)
						frame.addElement(new XML("line")
						                        .addElement(Integer.toString(element.getLineNumber())));
					exception.addElement(frame);
				}
				recordElement.addElement(exception);
			}			
			// Each record ends with the platform line separator, so records appear one per line
			// between the head and tail tags.
			return recordElement.toString("UTF-8") + lineSeparator;
		}
		
		return xmlFormatter.format(record);
	}
	
	
	/**
	 * Both branches give the same text as calling formatMessage directly, because formatMessage
	 * itself delegates non-Cascade records to the XMLFormatter.
	 */
	public String format(LogRecord logEntry)
	{
		String formattedEntry = "";
		if (logEntry instanceof CascadeLogRecord)
			formattedEntry = formatMessage(logEntry);
		else	
			formattedEntry = xmlFormatter.format(logEntry);
		
		return formattedEntry;
	}
	
	
	/**
	 * The root element is static and shared by every formatter instance; only its tags are read
	 * here.
	 */
	public String getHead(Handler h)
		{ return logRootElement.createStartTag() + lineSeparator; }

	public String getTail(Handler h)
		{ return logRootElement.createEndTag() + lineSeparator; }
		
}
