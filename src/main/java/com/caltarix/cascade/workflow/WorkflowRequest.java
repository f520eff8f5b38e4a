package com.caltarix.cascade.workflow;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;

import org.apache.ecs.xml.XML;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Contains the data from a workflow request xml file.
 *
 */

public class WorkflowRequest{

  /** Filter for parsing request xml file */
  private RequestXMLLoadFilter requestXMLLoadFilter = new RequestXMLLoadFilter(this);

  private SAXParserFactory parserFactory = SAXParserFactory.newInstance();
  private ArrayList fileRequestList = null;
  private HashMap parameterHashMap = null;
  private String userID = null;
  private String group = null;
  private String transactionID = null;
  private String requestAction = null;
  private String email = null;

  /**
   * Parses a request xml file contained in the provided location.
   *
   * @param requestXMLFile file path (absolute or relative)
   * @throws WorkflowException
   */

  public void loadRequest(String requestXMLFile) throws WorkflowException{

    // Fresh containers per load: the filter writes into these during parsing, so they must exist
    // before parse runs. Entries added before a failed parse stay in them.
    fileRequestList = new ArrayList();
    parameterHashMap = new HashMap();

    parserFactory.setNamespaceAware(true);

    // Get reader from parserFactory
    // Set the request filter to read the events from the reader
    // Parse the xml file provided
    try{
      // Do not resolve external entities or DTDs
      parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      requestXMLLoadFilter.setParent(parserFactory.newSAXParser().getXMLReader());
      // The filter hands itself to the parent reader as handler, so startElement below fills this
      // object as elements arrive.
      requestXMLLoadFilter.parse(getInputSource(requestXMLFile));
    }
    catch(Exception e){
      // Every failure, including a missing required attribute raised by the filter, reaches
      // callers as a WorkflowException.
      throw new WorkflowException(e);
    }
  }

  /**
   * Establishes an input source for the request xml file.
   *
   * @param location file path (absolute or relative)
   * @return The input source for the request xml file
   * @throws IOException
   */

  private InputSource getInputSource(String location) throws IOException{

    InputSource inputSource = null;

    // A location with no scheme, such as a relative path, makes the URL constructor throw, which
    // drops through to the file branch below.
    try{
      // Create URL object from location string
      URL url = new URL(location);
      // Get inputSource from URL
      inputSource = new InputSource(new BufferedReader(new InputStreamReader(url.openStream(),"UTF-8")));
    }
    catch(MalformedURLException e){
      // Get file object for absolute location of the file
      // and get inputSource from that file
      File file = new File(location).getAbsoluteFile();
      inputSource = new InputSource(new BufferedReader(new InputStreamReader(new FileInputStream(file),"UTF-8")));
    }

    return inputSource;

  }

  /**
   * Return the user ID for the user making the request
   *
   * @return The userID
   */
  public String getUserID(){
    return userID;
  }

  /**
   * Return the group for the user making the request
   *
   * @return The user group
   */
  public String getGroup(){
    return group;
  }

  /**
   * Return the transacting ID associated with this request
   *
   * @return The transaction id
   */
  public String getTransactionID(){
    return transactionID;
  }

  /**
   * Return the workflow action associated with this request
   *
   * @return The workflow action
   */
  public String getRequestAction(){
    return requestAction;
  }

  /**
   * Return the email address of the user making the request
   *
   * @return email address of the user making the request
   */
  public String getEmail(){
    return email;
  }

  /**
   * Return the Files contained in the request
   *
   * @return Files contained in the request
   */
  public ArrayList getFileRequestList(){
    return fileRequestList;
  }

  /**
   * Return HashMap of parameters contained in the request.
   * This is the entire set of parameters and may be null.
   *
   * @return HashMap of parameters
   */
  public HashMap getParameterHashMap(){
    return parameterHashMap;
  }

  /**
   * Return parameter value for the given named parameter.
   *
   * @return value of named parameter
   */
  public String getParameterValue(String parameterName){
    // Needs loadRequest to have run first, since parameterHashMap is null until then.
    if(parameterHashMap.containsKey(parameterName)){
      return (String)parameterHashMap.get(parameterName);
    }
    return null;
  }

  /**
   * Generate an xml string of the workflow contained in
   * this request object.
   * <pre>
   * For example:
   *
   * &lt;request userId="..." email="..." userGroup="EDITOR" transactionID="..." requestAction="APPROVE"&gt;
   *     &lt;parameters&gt;
   *         &lt;parameter name="xyz" value="666"/&gt;
   *     &lt;/parameters&gt;
   *     &lt;files&gt;
   *         &lt;file uri="..." /&gt;
   *         &lt;file uri="..." /&gt;
   *     &lt;/files&gt;
   * &lt;/request&gt;
   *
   * </pre>
   *
   * @return xml string of the workflow of this request
   */
  public String getWorkflowRequestXML(){

    XML request = new XML("request");
    request.addAttribute("userId",escape(userID));
    request.addAttribute("email",escape(email));
    request.addAttribute("userGroup",escape(group));
    request.addAttribute("transactionID",escape(transactionID));
    request.addAttribute("requestAction",escape(requestAction));

    StringBuffer parameters = new StringBuffer();
    XML parametersElement = new XML("parameters");
    parameters.append(parametersElement.createStartTag());

    XML parameterElement = null;
    // Parameter order follows HashMap iteration, not the order in the request file.
    Set parameterKeySet = parameterHashMap.keySet();

    Iterator iter = parameterKeySet.iterator();
    while (iter.hasNext()){
      parameterElement = new XML("parameter");
      String name = (String)iter.next();
      String value = (String)parameterHashMap.get(name);
      parameterElement.addAttribute("name",escape(name));
      parameterElement.addAttribute("value",escape(value));
      parameters.append(parameterElement.toString());
    }

    parameters.append(parametersElement.createEndTag());

    XML filesElement = new XML("files");
    StringBuffer files = new StringBuffer();
    files.append(filesElement.createStartTag());

    FileRequest fileRequest = null;

    // Files keep document order because the list is appended in parse order.
    Iterator iter1 = getFileRequestList().listIterator();

    while(iter1.hasNext()){
      fileRequest = (FileRequest)iter1.next();
      files.append(fileRequest.getFileRequestXML());
    }
    files.append(filesElement.createEndTag());

    // The parameters and files wrappers are always written, even when empty.
    return request.createStartTag() + parameters + files + request.createEndTag();
  }

  /**
   * Escapes "&amp;" and "&lt;" of a value handed to ECS, which writes it as it is.
   */
  static String escape(String value){
    return value.replace("&","&amp;").replace("<","&lt;");
  }

  /**
   * Request filter for parsing the workflow request xml file.
   * It extends XMLFilterImpl and uses the SAXParser
   * to read an XML file and find given attributes.
   *
   */

  private static class RequestXMLLoadFilter extends XMLFilterImpl{

    private final WorkflowRequest workflowRequest;

    private RequestXMLLoadFilter(WorkflowRequest workflowRequest){
      this.workflowRequest = workflowRequest;
    }

    /**
     * Elements are matched by qName anywhere in the document, so a prefixed name such as "x:file"
     * is not recognised. A file element outside files still counts. A document with no request
     * element parses without error and leaves the scalar fields unchanged.
     */
    public void startElement(String uri, String localName,
                           String qName, Attributes atts) throws SAXException{

      // Determine whether we have a new request, parameter or file element
      if(qName.equals("request")){

        // Check attributes and add to request
        if(atts.getValue("userId") != null){
          workflowRequest.userID = atts.getValue("userId");
        }
        else{
          throw new SAXException("Request element missing userId attribute.");
        }

        // A repeated request element overwrites the values set by an earlier one.
        if(atts.getValue("userGroup") != null){
          workflowRequest.group = atts.getValue("userGroup");
        }
        else{
          throw new SAXException("Request element missing userGroup attribute.");
        }

        if(atts.getValue("transactionID") != null){
          workflowRequest.transactionID = atts.getValue("transactionID");
        }
        else{
          throw new SAXException("Request element missing transactionID attribute.");
        }

        if(atts.getValue("requestAction") != null){
          workflowRequest.requestAction = atts.getValue("requestAction");
        }
        else{
          throw new SAXException("Request element missing requestAction attribute.");
        }

        if(atts.getValue("email") != null){
          workflowRequest.email = atts.getValue("email");
        }
        else{
          throw new SAXException("Request element missing email attribute.");
        }
      }
      else if(qName.equals("parameter")){
        // Check attributes are not missing and add to parameterhashmap
        if((atts.getValue("name") != null) && (atts.getValue("value") != null)){
          workflowRequest.parameterHashMap.put(atts.getValue("name"),atts.getValue("value"));
        }
      }
      else if(qName.equals("file")){

        String fileUri = null;

        // Check uri attribute for file exists and add
        // to the collection of files in the request.
        if(atts.getValue("uri") != null){
          fileUri = atts.getValue("uri");
        }
        else{
          throw new SAXException("File element missing uri attribute.");
        }

        FileRequest fileRequest = new FileRequest(fileUri);
        workflowRequest.fileRequestList.add(fileRequest);
      }

      // Propagate information to next filter or XMLReader
      super.startElement(uri, localName, qName, atts);
    }
  }
}
