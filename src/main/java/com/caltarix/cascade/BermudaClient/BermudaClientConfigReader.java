/*
 * Parses a Bermuda client XML configuration, from a file or from text in memory, into a list of
 * BermudaClientConfig objects, one per bermuda.request element. Either constructor runs
 * parseInputSource at once, which hands the text to a SAX parser wrapped by the nested
 * ConfigFilter. The filter collects each element's text, checks it and stores it on the request
 * being built. On the closing bermuda.request it checks the required elements and appends the
 * request to the reader's list. Any invalid or missing value ends the parse with a SAXException,
 * so the constructor throws rather than return a partly filled reader.
 */
package com.caltarix.cascade.BermudaClient;

import com.caltarix.cascade.drivers.TLRDriverBase;
import com.caltarix.cascade.exception.LoadException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This class reads the Bermuda client configuration and builds a
 * BermudaClientConfig object for each "bermuda.request" element.
 * 
 */
public class BermudaClientConfigReader extends TLRDriverBase implements BermudaClientInterface {
  /**
   * Charset used to decode the file and to encode and decode the in-memory configuration.
   */
  private static String ENCODING = "UTF-8";
  /**
   * Filled by ConfigFilter in document order, one entry per bermuda.request that passes every
   * check; stays empty if the document has none.
   */
  private List bermudaConfigList = new ArrayList();
  /**
   * Shared by every request this instance reads: each bermuda.directory element takes the current
   * number and then raises it, so the first gets Cascade1 and the second Cascade2.
   */
  private int configCounter = 1;

  /**
   * Element names are compared, ignoring case, against the qualified name, so a prefixed name such
   * as x:clientID does not match.
   */
  private static final String ELEMENT_BERMUDA_REQUEST = "bermuda.request";
  private static final String ELEMENT_DATA_MANAGER_SERVICE = "dataManager.service";
  private static final String ELEMENT_DATA_TYPE = "data.type";
  private static final String ELEMENT_DATA_MANAGER_CONFIG = "dataManager.config";
  private static final String ELEMENT_RULE_FILE = "rule.file";
  private static final String ELEMENT_INPUT_PATH_DEFAULT = "input.path.default";
  private static final String ELEMENT_OUTPUT_PATH_DEFAULT = "output.path.default";
  private static final String ELEMENT_ERROR_PATH_DEFAULT = "error.path.default";
  private static final String ELEMENT_INPUT_FILE_FORMAT = "input.file.format";
  private static final String ELEMENT_OUTPUT_FILE_FORMAT = "output.file.format";
  /**
   * Inside this class these two hide the interface constants of the same names, so here they hold
   * element names.
   */
  private static final String ERROR_FILE_NODE = "error.file.node";
  private static final String OUTPUT_FILE_NODE = "output.file.node";
  private static final String ELEMENT_ERROR_THRESHOLD = "error.threshold";
  private static final String ELEMENT_BERMUDA_SERVER = "bermuda.server";
  private static final String ELEMENT_BERMUDA_USER = "bermuda.user";
  private static final String ELEMENT_BERMUDA_PASSWORD = "bermuda.password";
  private static final String ELEMENT_BERMUDA_DIRECTORY = "bermuda.directory";
  private static final String ELEMENT_ENGINE_REQUEST = "engine.request";
  private static final String ELEMENT_CLIENT_ID = "clientID";
  private static final String ELEMENT_ENVIRONMENT = "environment";
  private static final String ELEMENT_INPUT_FILE_PATTERN = "input.file.pattern";
  private static final String ELEMENT_FAIL_ON_NO_FILE = "fail.on.no.file";
  private static final String ELEMENT_RETRY_ATTEMPTS = "retry.attempts";
  private static final String ELEMENT_TIME_OUT_MINUTES = "time.out.minutes";

  /**
   * Reads the file as UTF-8 and parses it before returning; the finally block closes the stream
   * whether or not parsing throws.
   */
  public BermudaClientConfigReader(String filepath) throws Exception {
    FileInputStream fileInput = new FileInputStream(filepath);
    try {
      InputSource inputSource = new InputSource(new BufferedReader(new InputStreamReader(fileInput,
          ENCODING)));
      parseInputSource(inputSource);
    } finally {
      fileInput.close();
    }
  }

  /**
   * Encodes the buffer to UTF-8 bytes and decodes them with the same charset, so the parser gets
   * the same characters the buffer held.
   */
  public BermudaClientConfigReader(StringBuffer configuration) throws Exception {
    InputSource inputSource = new InputSource(new BufferedReader(new InputStreamReader(new ByteArrayInputStream(
        configuration.toString().getBytes(ENCODING)), ENCODING)));
    parseInputSource(inputSource);
  }

  /**
   * Can be called again on the same reader; a second document appends to the same list and keeps
   * numbering directories from where the first stopped.
   */
  public void parseInputSource(InputSource inputsource) throws SAXException, ParserConfigurationException, IOException {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    // external entities and DTDs are not resolved
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    XMLReader reader = factory.newSAXParser().getXMLReader();
    // XMLFilterImpl.parse registers the filter as content handler of the parent reader, so the
    // callbacks below receive the SAX events.
    ConfigFilter bermudaClientConfig = new ConfigFilter(this, reader);
    bermudaClientConfig.parse(inputsource);
  }

  /**
   * Returns the list object itself, not a copy; it is a raw List whose entries are
   * BermudaClientConfig objects.
   */
  public List getBermudaConfigList() {
    return bermudaConfigList;
  }

  /**
   * A static nested class, so it reaches the reader's list, counter and pattern validator through
   * configReader rather than through an implicit outer reference.
   */
  private static class ConfigFilter extends XMLFilterImpl {

    /**
     * The request currently being filled; replaced at each opening bermuda.request.
     */
    private BermudaClientConfig bermudaConfig;
    /**
     * Text of the current element, emptied at every start tag.
     */
    private StringBuffer content;
    /**
     * True only between an opening and a closing bermuda.request; endElement ignores elements
     * outside a request.
     */
    private boolean getBermudaConfig;
    private final BermudaClientConfigReader configReader;

    public ConfigFilter(BermudaClientConfigReader configReader, XMLReader parent) throws SAXException {
      super(parent);
      this.configReader = configReader;
      content = new StringBuffer();
      getBermudaConfig = false;
    }

    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts)
        throws SAXException {
      if (qualifiedName.equalsIgnoreCase(ELEMENT_BERMUDA_REQUEST)) {
        getBermudaConfig = true;
        // A fresh object per request, so no setting carries over from the previous request.
        bermudaConfig = new BermudaClientConfig();
      }
      // Because the buffer is emptied here, a leaf element ends up holding just its own text,
      // untrimmed: surrounding spaces or newlines stay and can make an enumerated value fail its
      // check.
      content = content.delete(0, content.length());
    }

    /**
     * The parser may split one element's text over several calls, so text is appended rather than
     * replaced.
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
      content.append(ch, start, length);
    }

    public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
      try {
        // Each branch below tests the element name on its own; the names all differ, so at most
        // one matches.
        if (getBermudaConfig) {
          if (qualifiedName.equalsIgnoreCase(ELEMENT_DATA_MANAGER_SERVICE)) {
            // The comparison ignores case but the value is stored as written, so xml stays xml.
            if (content.toString().equalsIgnoreCase("XML")) {
              bermudaConfig.setDataManagerService(content.toString());
            } else if (content.toString().equalsIgnoreCase("AMPEX")) {
              bermudaConfig.setDataManagerService(content.toString());
            } else {
              throw new LoadException("Invalid \"" + ELEMENT_DATA_MANAGER_SERVICE
                  + "\". Valid values are XML or AMPEX.");
            }
          }

          // Free-text elements are stored as given with no check.
          if (qualifiedName.equalsIgnoreCase(ELEMENT_DATA_TYPE)) {
            bermudaConfig.setDataType(content.toString());
          }

          if (qualifiedName.equalsIgnoreCase(ELEMENT_DATA_MANAGER_CONFIG)) {
            bermudaConfig.setDataManagerConfig(content.toString());
          }

          if (qualifiedName.equalsIgnoreCase(ELEMENT_RULE_FILE)) {
            bermudaConfig.setRuleFile(content.toString());
          }

          if (qualifiedName.equalsIgnoreCase(ELEMENT_INPUT_PATH_DEFAULT)) {
            String tempInputPath = content.toString();
            // Defaults always end in the file separator: "/in" becomes "/in/". An empty element is
            // stored empty, so the required-element check reports it.
            if (tempInputPath.length() == 0 || tempInputPath.endsWith(File.separator)) {
              bermudaConfig.setInputPathDefault(tempInputPath);
            } else {
              bermudaConfig.setInputPathDefault(tempInputPath + File.separator);
            }
          }

          if (qualifiedName.equalsIgnoreCase(ELEMENT_OUTPUT_PATH_DEFAULT)) {
            String tempOutputPath = content.toString();
            // A value that does not end in the separator gets one: on Unix "/out" becomes "/out/",
            // and an empty value becomes "/" alone.
            if (tempOutputPath.endsWith(File.separator)) {
              bermudaConfig.setOutputPathDefault(tempOutputPath);
            } else {
              bermudaConfig.setOutputPathDefault(tempOutputPath + File.separator);
            }
          }

          if (qualifiedName.equalsIgnoreCase(ELEMENT_ERROR_PATH_DEFAULT)) {
            String tempErrorPath = content.toString();
            if (tempErrorPath.endsWith(File.separator)) {
              bermudaConfig.setErrorPathDefault(tempErrorPath);
            } else {
              bermudaConfig.setErrorPathDefault(tempErrorPath + File.separator);
            }
          }

          if (qualifiedName.equalsIgnoreCase(ELEMENT_INPUT_FILE_FORMAT)) {
            if (content.toString().equalsIgnoreCase("XML")) {
              bermudaConfig.setInputFileFormat(content.toString());
            } else if (content.toString().equalsIgnoreCase("FULL")) {
              bermudaConfig.setInputFileFormat(content.toString());
            } else {
              throw new LoadException("Invalid \"" + ELEMENT_INPUT_FILE_FORMAT
                  + "\". Valid values are XML or FULL.");
            }
          }

          if (qualifiedName.equalsIgnoreCase(ELEMENT_OUTPUT_FILE_FORMAT)) {
            if (content.toString().equalsIgnoreCase("XML")) {
              bermudaConfig.setOutputFileFormat(content.toString());
            } else if (content.toString().equalsIgnoreCase("FULL")) {
              bermudaConfig.setOutputFileFormat(content.toString());
            } else {
              throw new LoadException("Invalid \"" + ELEMENT_OUTPUT_FILE_FORMAT
                  + "\". Valid values are XML or FULL.");
            }
          }

          if (qualifiedName.equalsIgnoreCase(OUTPUT_FILE_NODE)) {
            bermudaConfig.setOutputFileNode(content.toString());
          }

          if (qualifiedName.equalsIgnoreCase(ERROR_FILE_NODE)) {
            bermudaConfig.setErrorFileNode(content.toString());
          }

          if (qualifiedName.equalsIgnoreCase(ELEMENT_ERROR_THRESHOLD)) {
            // find accepts any value that contains a digit, and then the whole text is parsed: "5"
            // gives 5, while "5x" passes here and parseInt throws NumberFormatException, which the
            // catch below reports as a configuration error.
            Pattern pattern = Pattern.compile("[0-9]");
            Matcher matcher = pattern.matcher(content.toString());
            if (matcher.find()) {
              bermudaConfig.setErrorThreshold(Integer.parseInt(content.toString()));
            } else {
              throw new LoadException("Invalid \"" + ELEMENT_ERROR_THRESHOLD + "\". Value must be numeric");
            }
          }

          if (qualifiedName.equalsIgnoreCase(ELEMENT_BERMUDA_SERVER)) {
            bermudaConfig.setBermudaServer(content.toString());
          }

          if (qualifiedName.equalsIgnoreCase(ELEMENT_BERMUDA_USER)) {
            bermudaConfig.setBermudaUser(content.toString());
          }

          if (qualifiedName.equalsIgnoreCase(ELEMENT_BERMUDA_PASSWORD)) {
            bermudaConfig.setBermudaPassword(content.toString());
          }

          if (qualifiedName.equalsIgnoreCase(ELEMENT_BERMUDA_DIRECTORY)) {
            String temp = content.toString();
            // Uses "/" rather than File.separator and adds a subfolder for each request: with the
            // counter at 2, both "/work" and "/work/" give "/work/Cascade2/".
            if (temp.endsWith("/")) {
              bermudaConfig.setBermudaDirectory(temp + "Cascade" + String.valueOf(configReader.configCounter)
                  + "/");
            } else {
              bermudaConfig.setBermudaDirectory(temp + "/Cascade" + String.valueOf(configReader.configCounter)
                  + "/");
            }
            // Raised on every bermuda.directory element, so a request that holds this element
            // twice uses up two numbers.
            configReader.configCounter++;
          }

          if (qualifiedName.equalsIgnoreCase(ELEMENT_ENGINE_REQUEST)) {
            bermudaConfig.setEngineRequest(content.toString());
          }

          if (qualifiedName.equalsIgnoreCase(ELEMENT_CLIENT_ID)) {
            bermudaConfig.setClientID(content.toString());
          }

          if (qualifiedName.equalsIgnoreCase(ELEMENT_ENVIRONMENT)) {
            // Accepts prod, uat or dev in any case; the constants come from
            // BermudaClientInterface.
            if (content.toString().equalsIgnoreCase(PRODUCTION_ENV)) {
              bermudaConfig.setEnvironment(content.toString());
            } else if (content.toString().equalsIgnoreCase(UAT_ENV)) {
              bermudaConfig.setEnvironment(content.toString());
            } else if (content.toString().equalsIgnoreCase(DEVELOPMENT_ENV)) {
              bermudaConfig.setEnvironment(content.toString());
            } else {
              throw new LoadException("Invalid \"" + ELEMENT_ENVIRONMENT 
                  + "\". Valid values are " + PRODUCTION_ENV
                  + ", " + UAT_ENV + " or " + DEVELOPMENT_ENV + ".");
            }
          }

          if (qualifiedName.equalsIgnoreCase(ELEMENT_INPUT_FILE_PATTERN)) {
            // Stores the converted regex form, not the pattern as written.
            bermudaConfig.setInputFilePattern(configReader.filePatternValidator(content.toString()));
          }

          if (qualifiedName.equalsIgnoreCase(ELEMENT_FAIL_ON_NO_FILE)) {
            // Only true or false, in any case, is accepted; an empty element is rejected.
            if (content.toString().equalsIgnoreCase("false")) {
              bermudaConfig.setFailOnNoFile(false);
            } else if (content.toString().equalsIgnoreCase("true")) {
              bermudaConfig.setFailOnNoFile(true);
            } else {
              throw new LoadException("Invalid \"" + ELEMENT_FAIL_ON_NO_FILE + "\". Valid options are TRUE or FALSE.");
            }
          }

          if (qualifiedName.equalsIgnoreCase(ELEMENT_RETRY_ATTEMPTS)) {
            // matches needs the whole text to fit: "0", "2" and "002" pass, while "3", "10" and "
            // 1" fail.
            Pattern pattern = Pattern.compile("0*[0-2]");
            Matcher matcher = pattern.matcher(content.toString());
            if (matcher.matches()) {
              bermudaConfig.setRetryAttempts(Integer.parseInt(content.toString()));
            } else {
              throw new LoadException("Invalid \"" + ELEMENT_RETRY_ATTEMPTS + "\". Value must be numeric and less than 3");
            }
          }

          if (qualifiedName.equalsIgnoreCase(ELEMENT_TIME_OUT_MINUTES)) {
            // Same digit check as error.threshold.
            Pattern pattern = Pattern.compile("[0-9]");
            Matcher matcher = pattern.matcher(content.toString());
            if (matcher.find()) {
              bermudaConfig.setTimeOutMinutes(Integer.parseInt(content.toString()));
            } else {
              throw new LoadException("Invalid \"" + ELEMENT_TIME_OUT_MINUTES + "\". Value must be numeric.");
            }
          }
        }
      } catch (Exception e) {
        // Any failure, including NumberFormatException from parseInt, is wrapped in a
        // SAXException, which stops the parse and propagates out of the constructor.
        throw new SAXException("Configuration Error:" + e.getMessage(), e);
      }

      // Runs after the value branches above, none of which match this element name.
      if (qualifiedName.equalsIgnoreCase(ELEMENT_BERMUDA_REQUEST)) {

        try {
          // Required elements are checked in this fixed order and only the first one missing or
          // empty is reported; elements not listed here, such as rule.file or retry.attempts, are
          // optional.
          if (bermudaConfig.getDataManagerService() == null
              || "".equals(bermudaConfig.getDataManagerService())) {
            throw new LoadException("Element \"" + ELEMENT_DATA_MANAGER_SERVICE 
                + "\" is required.");
          } else if (bermudaConfig.getDataType() == null || "".equals(bermudaConfig.getDataType())) {
            throw new LoadException("Element \"" + ELEMENT_DATA_TYPE+ "\" is required.");
          } else if (bermudaConfig.getInputPathDefault() == null
              || "".equals(bermudaConfig.getInputPathDefault())) {
            throw new LoadException("Element \"" + ELEMENT_INPUT_PATH_DEFAULT
                + "\" is required.");
          } else if (bermudaConfig.getInputFileFormat() == null
              || "".equals(bermudaConfig.getInputFileFormat())) {
            throw new LoadException("Element \"" + ELEMENT_INPUT_FILE_FORMAT
                + "\" is required. Valid values are XML or FULL.");
          } else if (bermudaConfig.getOutPathDefault() == null
              || "".equals(bermudaConfig.getOutPathDefault())) {
            throw new LoadException("Element \"" + ELEMENT_OUTPUT_PATH_DEFAULT
                + "\" is required.");
          } else if (bermudaConfig.getOutputFileFormat() == null
              || "".equals(bermudaConfig.getOutputFileFormat())) {
            throw new LoadException("Element \"" + ELEMENT_OUTPUT_FILE_FORMAT
                + "\" is required. Valid values are XML or FULL.");
          } else if (bermudaConfig.getErrorPathDefault() == null
              || "".equals(bermudaConfig.getErrorPathDefault())) {
            throw new LoadException("Element \"" + ELEMENT_ERROR_PATH_DEFAULT
                + "\" is required.");
          } else if (bermudaConfig.getBermudaServer() == null
              || "".equals(bermudaConfig.getBermudaServer())) {
            throw new LoadException("Element \"" + ELEMENT_BERMUDA_SERVER + "\" is required.");
          } else if (bermudaConfig.getBermudaUser() == null
              || "".equals(bermudaConfig.getBermudaUser())) {
            throw new LoadException("Element \"" + ELEMENT_BERMUDA_USER + "\" is required.");
          } else if (bermudaConfig.getBermudaPassword() == null
              || "".equals(bermudaConfig.getBermudaPassword())) {
            throw new LoadException("Element \"" + ELEMENT_BERMUDA_PASSWORD + "\" is required.");
          } else if (bermudaConfig.getBermudaDirectory() == null
              || "".equals(bermudaConfig.getBermudaDirectory())) {
            throw new LoadException("Element \"" + ELEMENT_BERMUDA_DIRECTORY + "\" is required.");
          } else if (bermudaConfig.getEngineRequest() == null
              || "".equals(bermudaConfig.getEngineRequest())) {
            throw new LoadException("Element \"" + ELEMENT_ENGINE_REQUEST + "\" is required.");
          } else if (bermudaConfig.getClientID() == null
              || "".equals(bermudaConfig.getClientID())) {
            throw new LoadException("Element \"" + ELEMENT_CLIENT_ID + "\" is required.");
          } else if (bermudaConfig.getEnvironment() == null
              || "".equals(bermudaConfig.getEnvironment())) {
            throw new LoadException("Element \"" + ELEMENT_ENVIRONMENT + "\" is required.");
          }
        } catch (Exception e) {
          throw new SAXException("Configuration Error:" + e.getMessage(), e);
        }

        // Reached only when every check passed; resetting the flag makes endElement ignore
        // elements until the next opening bermuda.request.
        configReader.bermudaConfigList.add(bermudaConfig);
        getBermudaConfig = false;
      }
    }

  }

  /* validates the file name pattern entered in the config file. It does not allow following
   * special characters to be used in the filePattern.  /  <  >  \  "
   */
  public String filePatternValidator(String filePattern) throws LoadException {
    String modifiedPattern = ".*";
    // Rejects the pattern if any slash, backslash, angle bracket or double quote appears anywhere
    // in it.
    Pattern p = Pattern.compile("[/<>\\\\\"]+");
    Matcher m = p.matcher(filePattern);
    if (m.find()) {
      throw new LoadException("Invalid \"file.pattern\".");
    }

    // Dots are escaped first so the dots made by the later replacements stay wildcards: "*.txt"
    // becomes ".*\.txt" and "a?.xml" becomes "a.\.xml". Other regex characters, such as brackets,
    // pass through unchanged.
    modifiedPattern = filePattern.replaceAll("[.]", "\\\\.").replaceAll("[?]", ".").replaceAll("[*]", ".*");

    return modifiedPattern;
  }
}
