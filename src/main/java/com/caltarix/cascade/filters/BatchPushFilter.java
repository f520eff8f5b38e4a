package com.caltarix.cascade.filters;

import java.net.URLEncoder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This filter operates within a batch request for the AppianXMLServer servlet.  The filter
 * expects a properly formatted request file (in XML), as set down in the <b>request-0.7.xsd</b>
 * schema file.  The filter iterates through the file entries and pushes each file to the 
 * destination specified by the <i>url</i> and <i>destination</i> parameters.
 * <p>
 * <b>Accepted Parameters:</b>
 * <ul>
 * <li><u>batchFilter.url</u> - the URI of the Appian WebService
 * <li><u>parameter.destination</u> - the name of the destination where files should be pushed
 * </ul>
 *
 */
public class BatchPushFilter extends AbstractBatchFilter {
  
  /**
   * Constructor creating a filter that will be the top of the chain.
   */
  public BatchPushFilter() {
    super();
    init();
  }
  
  /**
   * Constructor creating a filter that will be the child of the specified parent.
   * @param parent - the parent of this filter
   */
  public BatchPushFilter(XMLReader parent) {
    super(parent);
    init();
  }
  
  /**
   * Configures the Filter instance to accept specific setProperty names.
   */
  private void init() {
  }
  
  /**
   * Reads the url property into the filter's field before passing the event on.
   * @throws SAXException
   */
  public void startDocument() throws SAXException {
    // make sure that the URL is included in the parameter HashMap
    if (propertyExists("url")) {
      url = getStringValue("url");
    } else {
      logSevere("Missing paramter value for url.");
      throw new SAXException("Missing paramter value for url.");
    }
    
    super.startDocument();
  }
  
  /**
   * One of the critical methods for XMLFilter processing.  In this case, we are processing
   * request entries where "file" is a file that should be pushed.  The 
   * actual interface processing is done through the invoker that does all 
   * configuration of the request and interaction with the Appian server.  In this method, the 
   * <i>uri</i> element will be passed in a URL along with the user ID, group, and the 
   * destination.
   * @param uri
   * @param localName
   * @param qName
   * @param atts
   * @throws SAXException
   */
  public void startElement(String uri, String localName, String qName, 
      Attributes atts) throws SAXException {
    if (qName.equals("file")) {
      // add or modify the status attribute
      AttributesImpl attributes = new AttributesImpl(atts);
      String status = attributes.getValue("status");
      if (status == null || status.equals("OK")) {
        String fileUri = atts.getValue("uri");
        try {
          invoker.executeGetForURL(url+"?uri="+URLEncoder.encode(fileUri, "UTF-8")+"&userID="+userID+
              "&group="+group+"&destination="+parameterHashMap.get("destination"));
          if (invoker.getStatusCode() == 200) {
            if (status == null) {
              attributes.addAttribute("","status","status","","OK");
            } else {
              attributes.setValue(atts.getIndex("status"),"OK");
            }
            super.startElement(uri, localName, qName, attributes);
            generateMessage("PROCESSED","",getClass().getName());
          } else {
            if (status == null) {
              attributes.addAttribute("","status","status","","FAILED");
            } else {
              attributes.setValue(atts.getIndex("status"),"FAILED");
            }
            super.startElement(uri, localName, qName, attributes);
            generateMessage("FAILED",invoker.getResponseBodyAsString(),getClass().getName());
          }
        } catch (Exception e) {
          if (status == null) {
            attributes.addAttribute("","status","status","","FAILED");
          } else {
            attributes.setValue(atts.getIndex("status"),"FAILED");
          }
          super.startElement(uri, localName, qName, attributes);
          generateMessage("FAILED","<exception>The following Exception "+
              "occured during file check in (by "+e.getClass().getName()+")"+
              " : "+e.getMessage()+"</exception>",getClass().getName());
        }
      } else {
        if (status.equals("FAILED")) {
          super.startElement(uri, localName, qName, atts);
          generateMessage("SKIPPED","",getClass().getName());
        } else {
          super.startElement(uri, localName, qName, atts);
        }
      }
    } else {
      super.startElement(uri, localName, qName, atts);
    }
  }
}
