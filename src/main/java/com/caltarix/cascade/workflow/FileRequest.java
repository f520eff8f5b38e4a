package com.caltarix.cascade.workflow;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.apache.ecs.xml.XML;

/**
 * A simple component which handles the processing status data associated with a file.
 *
 */

public class FileRequest
{
    /**
     * The workflow tasks compare these status strings with equals. TLRExportTask processes only OK
     * and INITIAL, and records FAILED files as skipped.
     */
    public static final String FAILED = "FAILED";
    public static final String PROCESSED = "PROCESSED";
    public static final String OK = "OK";
    public static final String INITIAL = "INITIAL";
    public static final String SKIPPED = "SKIPPED";
    public static final String COMPLETED = "COMPLETED";
    
    /** The current URI within Cascade for this file */
    private String fileUri = null;
    
    /** The current status of this file within the workflow */
    private String currentStatus = null;
    
    /** The collection of workflow status updates */
    private ArrayList statusUpdates = null;
    
    /**
     * Creates a workflow request object
     *
     * @param uri The URI String for this file as given in the Easel Batch Workflow Request XML file.
     */
    public FileRequest(String uri)
    {
        // Initialize variables
        fileUri = uri;
        // A new file starts as INITIAL with an empty update history.
        currentStatus = INITIAL;
        statusUpdates = new ArrayList();
    }
    
    /**
     * Adds a single message to the file request status update list
     *
     * @param status The status of the status update
     * @param message The update message to include in the status update
     * @param updatedByClass The name of Ant Task creating this status update
     */
    public void addProcessingUpdate(String status, String message, String updatedByClass)
    {
        // Each update is stored as finished XML text, and getFileRequestXML writes the updates out
        // verbatim in the order they were added.
        XML messageElement = new XML("message");
        messageElement.addAttribute("result",status);
        // The timestamp is Date.toString text in the default time zone, not an XML date.
        messageElement.addAttribute("date",new Date().toString());
        messageElement.addAttribute("class",updatedByClass);
        // The message goes into a CDATA section, so markup characters need no escaping. A message
        // containing "]]>" ends the section early, and a null message is written as "null".
        XML content = new XML("content");
        // Output one string as the content between content tags
        statusUpdates.add(new StringBuffer().append(messageElement.createStartTag()).append(content.createStartTag()).append("<![CDATA[").append(message).append("]]>").append(content.createEndTag()).append(messageElement.createEndTag()).toString());
    }
    
    /**
     * Adds multiple messages to the file request status update list
     *
     * @param status The status of the status update
     * @param messages The collection of update messages to include in the status update
     * @param updatedByClass The name of Ant Task creating this status update
     */
    public void addProcessingUpdates(String status, String[] messages, String updatedByClass)
    {
        // Establish the message element for this status update
        XML messageElement = new XML("message");
        messageElement.addAttribute("result",status);
        messageElement.addAttribute("date",new Date().toString());
        messageElement.addAttribute("class",updatedByClass);
        XML content = new XML("content");
        // Output an array of strings as multiple content elements
        // within the enclosing message element
        StringBuffer updates = new StringBuffer();
        // A null array or null element throws NullPointerException. An empty array records a
        // message element with no content.
        for (int counter = 0; counter < messages.length; counter++)
        {
            updates.append(new StringBuffer().append(content.createStartTag()).append("<![CDATA[").append(messages[counter].toString()).append("]]>").append(content.createEndTag()).toString());
        }
        statusUpdates.add(new StringBuffer().append(messageElement.createStartTag()).append(updates.toString()).append(messageElement.createEndTag()).toString());
    }
    
    /**
     * Adds a single message to the file request status update list.
     * Note that the message is not enclosed in a CDATA block.
     *
     * @param status The status of the status update
     * @param message The update message to include in the status update
     * @param updatedByClass The name of Ant Task creating this status update
     */
    public void addProcessingUpdateWithoutCDATA(String status, String message, String updatedByClass)
    {
        XML messageElement = new XML("message");
        messageElement.addAttribute("result",status);
        messageElement.addAttribute("date",new Date().toString());
        messageElement.addAttribute("class",updatedByClass);
        // The message is inserted as raw markup, so it must already be well-formed XML or escaped
        // text, or the output of getFileRequestXML will not parse.
        XML content = new XML("content");
        // Output one string as the content between content tags
        statusUpdates.add(new StringBuffer().append(messageElement.createStartTag()).append(content.createStartTag()).append(message).append(content.createEndTag()).append(messageElement.createEndTag()).toString());
    }
    
    /**
     * Adds multiple messages to the file request status update list.
     * Note that the message is not enclosed in a CDATA block.
     *
     * @param status The status of the status update
     * @param messages The collection of update messages to include in the status update
     * @param updatedByClass The name of Ant Task creating this status update
     */
    public void addProcessingUpdatesWithoutCDATA(String status, String[] messages, String updatedByClass)
    {
        // Establish the message element for this status update
        XML messageElement = new XML("message");
        messageElement.addAttribute("result",status);
        messageElement.addAttribute("date",new Date().toString());
        messageElement.addAttribute("class",updatedByClass);
        XML content = new XML("content");
        // Output an array of strings as multiple content elements
        // within the enclosing message element
        StringBuffer updates = new StringBuffer();
        // Each element is inserted raw, as in addProcessingUpdateWithoutCDATA, and a null element
        // throws NullPointerException.
        for (int counter = 0; counter < messages.length; counter++)
        {
            updates.append(new StringBuffer().append(content.createStartTag()).append(messages[counter].toString()).append(content.createEndTag()).toString());
        }
        statusUpdates.add(new StringBuffer().append(messageElement.createStartTag()).append(updates.toString()).append(messageElement.createEndTag()).toString());
    }
    
    /**
     * Returns the current file request status (and associated status updates)
     * in an XML-formatted string which can be written to a file.
     *
     * @return The string representation of the file request status (and associated status updates)
     */
    public String getFileRequestXML()
    {
        // Wraps every stored update in a file element. The status is read at call time, so it
        // reflects the latest setCurrentStatus.
        XML fileRequestStatus = new XML("file");
        fileRequestStatus.addXMLAttribute("uri",WorkflowRequest.escape(fileUri));
        fileRequestStatus.addAttribute("status",currentStatus);
        
        StringBuffer messages = new StringBuffer();
        Iterator iter = statusUpdates.listIterator();
        while(iter.hasNext())
        {
            messages.append(iter.next());
        }
        
        return(new StringBuffer().append(fileRequestStatus.createStartTag()).append((Object) messages).append(fileRequestStatus.createEndTag()).toString());
    }
    
    /**
     * Returns the current status of this file
     *
     * @return The current status of this file
     */
    public String getCurrentStatus()
    {
        return(currentStatus);
    }
    
    /**
     * Sets the current status of this file
     *
     * @param currentStatus The current status of this file
     */
    public void setCurrentStatus(String currentStatus)
    {
        // Any string is accepted, but the tasks act only on the constants above.
        this.currentStatus = currentStatus;
    }
    
    /**
     * Returns the current path/name/uri of this file
     *
     * @return The current path/name/uri of this file
     */
    public String getFileUri()
    {
        return fileUri;
    }
    
}
