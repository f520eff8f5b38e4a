package com.caltarix.cascade.filters;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLEncoder;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * This filter operates within a batch request for the AppianXMLServer servlet.  The filter
 * expects a properly formatted request file (in XML), as set down in the <b>request-0.7.xsd</b>
 * schema file.  The filter iterates through the file entries checking out each file listed
 * in the request and storing the results in a specific directory.
 * <p>
 * <b>Accepted Parameters:</b>
 * <ul>
 * <li><u>batchFilter.url</u> - the URI of the Appian WebService
 * <li><u>batchFilter.workingDirectory</u> - the base working directory, which will house all of 
 *     the checked out files
 * <li><u>batchFilter.checkOutDirectory</u> - the directory where files should be checked out to
 * </ul>
 *
 */
public class BatchCheckOutFilter extends AbstractBatchFilter {
  
  /**
   * Constructor creating a filter that will be the top of the chain.
   */
  public BatchCheckOutFilter() {
    super();
    init();
  }
  
  /**
   * Constructor creating a filter that will be the child of the specified parent.
   * @param parent - the parent of this filter
   */
  public BatchCheckOutFilter(XMLReader parent) {
    super(parent);
    init();
  }
  
  /**
   * Configures the Filter instance to accept specific setProperty names.
   */
  private void init() {
  }
  
  /**
   * Resolves the file uri against the directory, making sure that it stays inside it.
   * @param directory - the directory the file belongs to
   * @param fileUri - the uri of the file within the directory
   * @return the file
   * @throws IOException if the uri resolves outside of the directory
   */
  private static File fileInDirectory(String directory, String fileUri) throws IOException {
    File file = new File(directory+"/"+fileUri);
    String base = new File(directory).getCanonicalPath();
    if (!base.endsWith(File.separator)) {
      base = base + File.separator;
    }
    if (!file.getCanonicalPath().startsWith(base)) {
      throw new IOException("The file uri does not lie within the directory: "+fileUri);
    }
    return file;
  }
  
  /**
   * Reads the url, workingDirectory and optional checkOutDirectory properties into the
   * filter's fields before passing the event on.
   * @throws SAXException
   */
  public void startDocument() throws SAXException {
    // make sure that both URL and working directory are included in the parameter HashMap
    // the checkOutDirectory is an optional parameter
    if (propertyExists("url")) {
      url = getStringValue("url");
      if (propertyExists("workingDirectory")) {
        workingDirectory = getStringValue("workingDirectory");
        if (propertyExists("checkOutDirectory")) {
          checkOutDirectory = getStringValue("checkOutDirectory");
        }
      } else {
        logSevere("Missing paramter value for workingDirectory.");
        throw new SAXException("Missing paramter value for workingDirectory.");
      }
    } else {
      logSevere("Missing paramter value for url.");
      throw new SAXException("Missing paramter value for url.");
    }
    
    super.startDocument();
  }
  
  /**
   * One of the critical methods for XMLFilter processing.  In this case, we are processing
   * request entries where "file" indicates a file that should be checked out.  The actual
   * interface processing is done through the invoker that does all configuration
   * of the request and interaction with the Appian server.  In this method, the <i>uri</i> 
   * element will be passed in a URL along with the user ID and group.  If successful, the
   * file contents will be written to the check out directory, and if unsuccessful, a failure
   * message will be generated.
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
          // prepare the request file
          File outputFile = fileInDirectory(workingDirectory+"/"+transactionID+"/"+
              checkOutDirectory, fileUri);
          if (!outputFile.exists()) {
            File parent = outputFile.getParentFile();
            if (!parent.exists()) {
              parent.mkdirs();
            }
            invoker.executeGetForURL(url+"?uri="+URLEncoder.encode(fileUri, "UTF-8")+"&userID="+userID+
                "&group="+group);
            if (invoker.getStatusCode() == 200) {
              outputFile.createNewFile();
              FileOutputStream fileOutputStream = new FileOutputStream(outputFile);
              try {
                fileOutputStream.write(invoker.getResponseBody());
              } finally {
                fileOutputStream.close();
              }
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
          } else {
            if (status == null) {
              attributes.addAttribute("","status","status","","FAILED");
            } else {
              attributes.setValue(atts.getIndex("status"),"FAILED");
            }
            super.startElement(uri, localName, qName, attributes);
            generateMessage("FAILED","<exception>A working directory for "+
                "this request already exists.</exception>",getClass().getName());
          }
        } catch (Exception e) {
          if (status == null) {
            attributes.addAttribute("","status","status","","FAILED");
          } else {
            attributes.setValue(atts.getIndex("status"),"FAILED");
          }
          super.startElement(uri, localName, qName, attributes);
          generateMessage("FAILED","<exception>The following Exception "+
              "occured during file check out (by "+e.getClass().getName()+")"+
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
