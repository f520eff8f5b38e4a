package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.Notifier;
import com.caltarix.cascade.util.SAXEventBuffer;

import java.io.BufferedReader;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This filter operates within a batch request for the AppianXMLServer servlet.  The filter
 * expects a properly formatted request file (in XML), as set down in the <b>request-0.7.xsd</b>
 * schema file.  The filter collects all of the result information to be included in a notification
 * email message.
 * <p>
 * The body of the email message is produced by transforming the buffered request with an XSLT
 * stylesheet, so that it is easily replaced.
 * <p>
 * <b>Accepted Parameters:</b>
 * <ul>
 * <li><u>batchFilter.sender</u> - the email address for the message sender
 * <li><u>batchFilter.stylesheet</u> - the XSLT stylesheet used to format the body of the email
 *     message
 * </ul>
 * <p>
 *
 */
public class BatchNotifyFilter extends AbstractBatchFilter {
  /**
   * Email sender address
   */
  public static final String SENDER = "sender";
  /**
   * XSLT stylesheet
   */
  public static final String STYLESHEET = "stylesheet";
  
  /**
   * The XSL stylesheet used to format the body of the email message.
   */
  private String stylesheet = "";
  
  /**
   * False once any file entry carries a FAILED status.
   */
  private boolean allProcessedFlag = true;
  
  /**
   * True when a file entry has no status yet, i.e. the request has just been received.
   */
  private boolean initialNotification = false;
  
  /**
   * Notifier used to send the email message.
   */
  private Notifier notifier = null;
  
  /**
   * Buffer used to capture the request file event.
   */
  private SAXEventBuffer eventBuffer = null;
  
  /**
   * Constructor creating a filter that will be the top of the chain.
   */
  public BatchNotifyFilter() {
    super();
    init();
  }
  
  /**
   * Constructor creating a filter that will be the child of the specified parent.
   * @param parent - the parent of this filter
   */
  public BatchNotifyFilter(XMLReader parent) {
    super(parent);
    init();
  }
  
  /**
   * Configures the Filter instance to accept specific setProperty names.
   */
  private void init() {
    // set all known property names within this property chain
    setRecognizedProperty(SENDER);
    setRecognizedProperty(STYLESHEET);
  }
  
  /**
   * Sets up the notifier and the event buffer from the sender and stylesheet properties
   * before passing the event on.
   * @throws SAXException
   */
  public void startDocument() throws SAXException {
    // initialize the Notifier
    notifier = new Notifier("text/html");
    
    // make sure that all parameters are set within the parameterHashMap
    if (propertyExists(SENDER)) {
      notifier.setSender(getStringValue(SENDER));
      if (propertyExists(STYLESHEET)) {
        stylesheet = getStringValue(STYLESHEET);
        
        // initialize the SAXEventBuffer
        eventBuffer = new SAXEventBuffer();
        eventBuffer.setBuffering(true);
        eventBuffer.setPassEvents(false);
        eventBuffer.startDocument();
      } else {
        logSevere("Missing paramter value for stylesheet.");
        throw new SAXException("Missing paramter value for stylesheet.");
      }
    } else {
      logSevere("Missing paramter value for sender.");
      throw new SAXException("Missing paramter value for sender.");
    }
    
    super.startDocument();
  }
  
  /**
   * Records the status of each file entry, buffers the event and passes it along to the
   * child filter.
   * @param uri
   * @param localName
   * @param qName
   * @param atts
   * @throws SAXException
   */
  public void startElement(String uri, String localName, String qName, 
      Attributes atts) throws SAXException {
    if (qName.equals("file")) {
      if (atts.getValue("status") == null) {
        initialNotification = true;
      } else if (atts.getValue("status").equals("FAILED")) {
        allProcessedFlag = false;
      }
    }
    eventBuffer.startElement(uri,localName,qName,atts);
    super.startElement(uri,localName,qName,atts);
  }
  
  /**
   * Buffers the event and passes it along to the child filter.
   * @param uri
   * @param localName
   * @param qName
   * @throws SAXException
   */
  public void endElement(String uri, String localName, String qName) 
      throws SAXException {
    eventBuffer.endElement(uri,localName,qName);
    super.endElement(uri,localName,qName);
  }
  
  /**
   * Buffers the event and passes it along to the child filter.
   * @throws SAXException
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    eventBuffer.characters(ch,start,length);
    super.characters(ch,start,length);
  }
  
  /**
   * Builds the subject line from the collected statuses, transforms the buffered request
   * with the stylesheet into the message body and sends the notification.
   * @throws SAXException
   */
  public void endDocument() throws SAXException {
    eventBuffer.endDocument();
    super.endDocument();
    notifier.addRecipient(email);
    try {
      StringBuffer subjectLine = new StringBuffer();
      if (parameterHashMap.containsKey("simulation") && 
          parameterHashMap.get("simulation").equals("true")) {
        subjectLine.append("SIMULATION: ");
      }
      if (!allProcessedFlag) {
        subjectLine.append("ERROR: ");
      }
      if (initialNotification) {
        subjectLine.append("Initial ");
      } else {
        subjectLine.append("Final ");
      }
      subjectLine.append("Batch Notification ");
      subjectLine.append("- ");
      subjectLine.append(requestAction+" : ");
      if (initialNotification) {
        subjectLine.append("request received");
      } else if (allProcessedFlag) {
        subjectLine.append("all files processed successfully");
      } else {
        subjectLine.append("one or more files encountered errors");
      }
      notifier.setSubject(subjectLine.toString());
      
      // transform the buffered XML with the stylesheet
      CharArrayWriter inputWriter = new CharArrayWriter();
      EnhancedXMLWriterFilter writer = new EnhancedXMLWriterFilter(inputWriter);
      eventBuffer.dumpEvents(writer);
      TransformerFactory transformerFactory = TransformerFactory.newInstance();
      Transformer transformer = transformerFactory.newTransformer(
          new StreamSource(new File(stylesheet)));   
      CharArrayWriter resultWriter = new CharArrayWriter();
      transformer.transform(
          new StreamSource(
              new BufferedReader(
                  new CharArrayReader(inputWriter.toCharArray()))),
          new StreamResult(resultWriter));
      
      notifier.setBody(resultWriter.toString());
      notifier.sendMessage();
    } catch (Exception e) {
      notifier.setSubject("Batch Notification - Exception occured");
      notifier.setBody("The following exception occured during batch email "+
          "creation: \n"+e.getMessage());
      try {
        notifier.sendMessage();
      } catch (Exception sendException) {
        logSevere(sendException.getMessage());
      }
      logSevere(e.getMessage());
      throw new SAXException(e.getMessage());
    }
  }
}
