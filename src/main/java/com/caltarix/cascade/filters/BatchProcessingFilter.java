package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.BatchFilterReporter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
* This filter operates within a batch request for the AppianXMLServer servlet.  The filter
* expects a properly formatted request file (in XML), as set down in the <b>request-0.7.xsd</b>
* schema file.  The filter iterates through the file entries processing each file with the
* filter class identified by the <i>filterClass</i> parameter.  Parameters recognized by
* that filter may be passed to it through <i>parameter</i> elements.
* <p>
* <b>Accepted Parameters:</b>
* <ul>
* <li><u>batchFilter.filterClass</u> - the filter class used to process each file
* <li><u>batchFilter.workingDirectory</u> - the base working directory, which will house all of 
*     the checked out files
* <li><u>batchFilter.checkOutDirectory</u> - the directory where files should be checked out to
* <li><u>batchFilter.checkInDirectory</u> - this directory is where the output files will be stored
* </ul>
* <p>
* The following example sets up this filter followed by the <code>BatchPushFilter</code>.
* <pre>
* <!-- processingFilter -->
* &lt;filter domain="batchFilter" class="com.caltarix.cascade.filters.BatchProcessingFilter"&gt;
*   &lt;property name="workingDirectory" value="/tmp/appian"/&gt;
*   &lt;property name="checkInDirectory" value="output"/&gt;
*   &lt;property name="filterClass" value= "com.caltarix.cascade.filters.EnhancedXMLWriterFilter"/&gt;
*   &lt;parameter name="encoding" value="UTF-8"/&gt;
* &lt;/filter&gt;
* <!-- push filter -->
* &lt;filter domain="batchFilter" class="com.caltarix.cascade.filters.BatchPushFilter"&gt;
*   &lt;property name="url" value="http://cms.example/workflow/invoelem.jsp"/&gt;
*   &lt;parameter name="destination" value="*"/&gt;
* &lt;/filter&gt;
* </pre>
* In the event that the child filter (as configured with the <i>filterClass</i> parameter) is an 
* instance of the <code>BatchFilterReporter</code> interface, its status and processing report
* are returned for each <i>file</i> element, so that they can be incorporated into the
* <code>BatchNotifyFilter</code> message.  A simple request file:
* <pre>
* &lt;?xml version="1.0" encoding="UTF-8"?&gt;
* &lt;request&gt;
*   &lt;user id="user1"/&gt;
*   &lt;group id="Test"/&gt;
*   &lt;property resource="/path/myStylesheet.xsl"/&gt;
*   &lt;action&gt;process&lt;/action&gt;
*   &lt;file uri="/page1.xml"/&gt;
*   &lt;file uri="/page2.xml"/&gt;
* &lt;/request&gt;
* </pre>
*
* @see com.caltarix.cascade.util.BatchFilterReporter
*/
public class BatchProcessingFilter extends AbstractBatchFilter {
  /**
   * Name of the filter class to use for processing.
   */
  public static final String FILTER_CLASS = "filterClass";
  
  /**
   * The name of the filter to use for processing the content
   */
  private String filterClass = "";
  
  /**
   * The specific filter to use for processing
   */
  private TLRFilterBase filter = null;
  
  /**
   * Constructor creating a filter that will be the top of the chain.
   */
  public BatchProcessingFilter() {
    super();
    init();
  }
  
  /**
   * Constructor creating a filter that will be the child of the specified parent.
   * @param parent - the parent of this filter
   */
  public BatchProcessingFilter(XMLReader parent) {
    super(parent);
    init();
  }
  
  /**
   * Configures the Filter instance to accept specific setProperty names.
   */
  private void init() {
    setRecognizedProperty(FILTER_CLASS);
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
   * Instantiates the processing filter and reads the directory properties into the
   * filter's fields before passing the event on.
   * @throws SAXException
   */
  public void startDocument() throws SAXException {
    if (propertyExists(FILTER_CLASS)) {
      filterClass = getStringValue(FILTER_CLASS);
      try {
        Class clazz = Class.forName(filterClass);
        filter = (TLRFilterBase)clazz.newInstance();
      } catch (ClassNotFoundException e) {
        logSevere(e.getMessage());
        throw new SAXException(e.getMessage());
      } catch (java.lang.InstantiationException e) {
        logSevere(e.getMessage());
        throw new SAXException(e.getMessage());
      } catch (java.lang.IllegalAccessException e) {
        logSevere(e.getMessage());
        throw new SAXException(e.getMessage());
      }
    } else {
        logSevere("Missing paramter value for filterClass.");
        throw new SAXException("Missing paramter value for filterClass.");
    }
    
    if (propertyExists("workingDirectory")) {
      workingDirectory = getStringValue("workingDirectory");
      if (propertyExists("checkOutDirectory")) {
        checkOutDirectory = getStringValue("checkOutDirectory");
      }
      if (propertyExists("checkInDirectory")) {
        checkInDirectory = getStringValue("checkInDirectory");
      }
    } else {
      logSevere("Missing paramter value for workingDirectory.");
      throw new SAXException("Missing paramter value for workingDirectory.");
    }
    
    super.startDocument();
  }
  
  /**
   * One of the critical methods for XMLFilter processing.  <i>parameter</i> elements are
   * handed to the processing filter; for each <i>file</i> element the checked out file is
   * run through the processing filter and written to the check in directory, and the
   * status attribute and a message are generated.
   * @param uri
   * @param localName
   * @param qName
   * @param atts
   * @throws SAXException
   */
  public void startElement(String uri, String localName, String qName, 
      Attributes atts) throws SAXException {
    // capture available parameters and process them with the child filter
    if (qName.equals("parameter")) {
      if (filter.isRecognizedProperty(atts.getValue("name")) &&
          atts.getValue("value") != null) {
        filter.setProperty(filter.getDomain()+atts.getValue("name"),
            atts.getValue("value"));
      }
      super.startElement(uri, localName, qName, atts);
    } else if (qName.equals("file")) {
      // add or modify the status attribute
      AttributesImpl attributes = new AttributesImpl(atts);
      String status = attributes.getValue("status");
      if (status == null || status.equals("OK")) {
        String fileUri = atts.getValue("uri");
        try {
          // prepare the input and output files
          File inputFile = fileInDirectory(workingDirectory+"/"+transactionID+"/"+
              checkOutDirectory, fileUri);
          if (inputFile.exists()) {
            File outputFile = fileInDirectory(workingDirectory+"/"+transactionID+"/"+
              checkInDirectory, fileUri);
            File parent = outputFile.getParentFile();
            if (!parent.exists()) {
              parent.mkdirs();
            }
            outputFile.createNewFile();
            
            // initialize parser, and configure filters
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            filter.setParent(reader);
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                new FileOutputStream(outputFile),"UTF-8"));
            BufferedReader in = null;
            try {
              EnhancedXMLWriterFilter outputSource = new EnhancedXMLWriterFilter(
                  filter, writer);
              in = new BufferedReader(new InputStreamReader(
                  new FileInputStream(inputFile),"UTF-8"));
              InputSource inputSource = new InputSource(in);
              outputSource.parse(inputSource);
            } finally {
              try {
                if (in != null) {
                  in.close();
                }
              } finally {
                writer.close();
              }
            }
            
            // if the filter class implements the BatchFilterReporter interface, return 
            // the information, otherwise return a success code
            if (filter instanceof BatchFilterReporter) {
              if (status == null) {
                attributes.addAttribute("","status","status","",
                    ((BatchFilterReporter)filter).getStatus());
              } else {
                attributes.setValue(atts.getIndex("status"),
                    ((BatchFilterReporter)filter).getStatus());
              }
            } else {
              if (status == null) {
                attributes.addAttribute("","status","status","","OK");
              } else {
                attributes.setValue(atts.getIndex("status"),"OK");
              }
            }
            
            super.startElement(uri, localName, qName, attributes);
            
            // if this is an extended BatchFilterReport, output custom message information,
            // otherwise just present the normal messages
            if (filter instanceof BatchFilterReporter) {
              generateMessage("PROCESSED",((BatchFilterReporter)filter).getProcessingReport(),
                getClass().getName());
            } else {
              generateMessage("PROCESSED","",getClass().getName());
            }
          } else {
            if (status == null) {
              attributes.addAttribute("","status","status","","FAILED");
            } else {
              attributes.setValue(atts.getIndex("status"),"FAILED");
            }
            super.startElement(uri, localName, qName, attributes);
            generateMessage("FAILED","<exception>File does not exists.</exception>",
                getClass().getName());
          }
        } catch (Exception e) {
          if (status == null) {
            attributes.addAttribute("","status","status","","FAILED");
          } else {
            attributes.setValue(atts.getIndex("status"),"FAILED");
          }
          super.startElement(uri, localName, qName, attributes);
          generateMessage("FAILED","<exception>The following Exception "+
              "occured during XML processing (by "+e.getClass().getName()+")"+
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
