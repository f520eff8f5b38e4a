/*
 * Tracks one file-processing request through an external engine: configuration is copied in,
 * output file names are derived from the source file, the request XML is built, and the engine's
 * XML reply is parsed into result file paths and a success or fail status. The working order is
 * transferConfigItems, setSrcFile, setOutputFileNames, buildRequestXML, then setResponseMessage
 * and processResponseMessage, because each step reads fields the earlier ones fill. Submit status,
 * start time, retry counters and the JMS id are only stored here for the caller. clear() resets
 * every field so one instance can be reused for the next request.
 */
package com.caltarix.cascade.BermudaClient;

import com.caltarix.cascade.exception.LoadException;
import com.westgroup.bermuda.util.xml.LightweightDOMParser;
import com.westgroup.bermuda.util.xml.LightweightElement;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class BermudaClientStatus implements BermudaClientInterface {

    //bermuda client status data
    private String bermudaClientSubmitStatus;
    private String bermudaClientFinalStatus;
    /**
     * Null until the caller sets it; clear() puts it back to null.
     */
    private Calendar startTime;
    /**
     * Counts attempts made so far; it only grows through incrementRetryAttempts or
     * setRetryAttempts and is never compared with retryLimit in this class.
     */
    private int retryAttempts;
    private String requestID;
    private String requestXML;
    private String JMSRequestID;
    private String responseMessage;
    private String bermudaRenderedFileName;
    private String bermudaRenderedFilePath;
    private String bermudaErrorFileName;
    private String bermudaErrorFilePath;
    /**
     * Raw status attribute from the engine's reply, kept as received; processResponseMessage maps
     * it to finalStatus.
     */
    private String bermudaStatus;

    //request xml data
    private String srcFile;
    private String renderedFile;
    private String errorFile;
    private String dataManagerService;
    private String dataType;
    private String dataManagerConfig;
    private String srcFileFormat;
    private String ruleFile;
    private String renderedFileFormat;
    /**
     * Written into the request as a plain number, so it needs no escaping.
     */
    private int errorThreshold;
    /**
     * Semicolon-separated list; buildRequestXML turns each non-empty segment into one
     * engine.request element.
     */
    private String engineRequest;

    //bermuda client config data
    private int retryLimit;
    private int timeOutMinutes;

    /**
     * Suffix that setOutputFileNames inserts into the source name to form the error file name.
     */
    private String errorFileNode;
    private String renderedFileNode;

    public BermudaClientStatus() {
        this.clear();
    }

    /**
     * Strings go back to "", numbers to 0, and startTime and engineRequest to null, so
     * buildRequestXML cannot run until engineRequest is set again.
     */
    public void clear() {
        this.bermudaClientSubmitStatus = "";
        this.bermudaClientFinalStatus = "";
        this.startTime = null;
        this.retryAttempts = 0;
        this.requestID = "";
        this.requestXML = "";
        this.JMSRequestID = "";
        this.responseMessage = "";
        this.bermudaRenderedFileName = "";
        this.bermudaRenderedFilePath = "";
        this.bermudaErrorFileName = "";
        this.bermudaErrorFilePath = "";
        this.bermudaStatus = "";

        this.srcFile = "";
        this.renderedFile = "";
        this.errorFile = "";
        this.dataManagerService = "";
        this.dataType = "";
        this.dataManagerConfig = "";
        this.srcFileFormat = "";
        this.ruleFile = "";
        this.renderedFileFormat = "";
        this.errorThreshold = 0;
        this.engineRequest = null;
        this.retryLimit = 0;
        this.timeOutMinutes = 0;

        this.errorFileNode = "";
        this.renderedFileNode = "";
    }

    //moves config items to this obj., uses SET method from this obj.
    public void transferConfigItems(BermudaClientConfig inBermudaClientConfig) {
        // The config's input and output formats become the source and rendered formats, its output
        // node becomes renderedFileNode, and its retry attempts become retryLimit. The source file
        // is not copied and must be set separately, and this should run before setOutputFileNames,
        // which reads the two node suffixes.
        this.setDataManagerService(inBermudaClientConfig.getDataManagerService());
        this.setDataType(inBermudaClientConfig.getDataType());
        this.setDataManagerConfig(inBermudaClientConfig.getDataManagerConfig());
        this.setRuleFile(inBermudaClientConfig.getRuleFile());
        this.setSrcFileFormat(inBermudaClientConfig.getInputFileFormat());
        this.setRenderedFileFormat(inBermudaClientConfig.getOutputFileFormat());
        this.setRenderedFileNode(inBermudaClientConfig.getOutputFileNode());
        this.setErrorFileNode(inBermudaClientConfig.getErrorFileNode());
        this.setErrorThreshold(inBermudaClientConfig.getErrorThreshold());
        this.setEngineRequest(inBermudaClientConfig.getEngineRequest());
        this.setTimeOutMinutes(inBermudaClientConfig.getTimeOutMinutes());
        this.setRetryLimit(inBermudaClientConfig.getRetryAttempts());
    }

    //creates output file names based on input file name, and node names from config
    public void setOutputFileNames() {
        // Example: srcFile "/in/report.xml", renderedFileNode "_out" and errorFileNode "_err" give
        // "/in/report_out.xml" and "/in/report_err.xml". srcFile must be non-null, since
        // lastIndexOf is called on it.
        String filePath = null;
        String fileType = null;
        //retrieve fn without extension for rendered and error fns.
        int valIndex = srcFile.lastIndexOf(".");
        // A result above 0 requires a dot after the first character; with no dot (-1), or only a
        // leading dot such as ".cfg", the suffix is appended to the whole name, giving ".cfg_out".
        if(valIndex > 0){
            filePath = srcFile.substring(0, valIndex);
            fileType = srcFile.substring(valIndex + 1);
           
            this.setRenderedFile(filePath + this.renderedFileNode + "." + fileType);
            this.setErrorFile(filePath + this.errorFileNode + "." + fileType);
        }else{
            this.setRenderedFile(srcFile+this.renderedFileNode);
            this.setErrorFile(srcFile+this.errorFileNode);
        }
    }

    //escapes characters that would break an xml attribute value
    private static String escapeAttribute(String value) {
        // A null value comes back as null, and the string concatenation in buildRequestXML then
        // writes the text "null" as the attribute value. Example: "a<b & c" becomes "a&lt;b &amp;
        // c".
        if (value == null) {
            return null;
        }
        // The ampersand must be replaced first. Otherwise the ampersands in the entities added
        // afterwards would be escaped again, so "<" would become "&amp;lt;". Single quotes are
        // left as they are because every attribute is written in double quotes.
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    //builds request xml that goes to Bermuda engine
    public void buildRequestXML() {
        // engineRequest must be non-null before this runs, because StringTokenizer throws a
        // NullPointerException on a null string. Every call rebuilds the whole document and
        // replaces requestXML.
        StringBuffer strBufXML = new StringBuffer();
        strBufXML.append("<?xml version=\"1.0\"?><!DOCTYPE bermuda.request SYSTEM \"bermuda.request.v5.0.dtd\">");
        strBufXML.append("<bermuda.request");
        requestID = "Cascade" + (new Date().getTime());
        // requestID is regenerated from the current time in milliseconds on each call, so two
        // builds in the same millisecond get the same id. It holds only letters and digits and is
        // written without escaping.
        strBufXML.append(" request.id=\"" + requestID + "\"");
        strBufXML.append(" dmService=\"" + escapeAttribute(this.dataManagerService) + "\"");
        strBufXML.append(" dataType=\"" + escapeAttribute(this.dataType) + "\"");
        strBufXML.append(" dmConfig=\"" + escapeAttribute(this.dataManagerConfig) + "\"");
        strBufXML.append(" srcFile=\"" + escapeAttribute(this.srcFile) + "\"");
        strBufXML.append(" srcFile.format=\"" + escapeAttribute(this.srcFileFormat) + "\"");
        strBufXML.append(" ruleFile=\"" + escapeAttribute(this.ruleFile) + "\"");
        strBufXML.append(" renderedFile=\"" + escapeAttribute(this.renderedFile) + "\"");
        strBufXML.append(" renderedFile.format=\"" + escapeAttribute(this.renderedFileFormat) + "\"");
        strBufXML.append(" errorFile=\"" + escapeAttribute(this.errorFile) + "\"");
        strBufXML.append(" errorThreshold=\"" + this.errorThreshold + "\"");
        strBufXML.append(">");

        //looping thru engine.requests separated by ";"
        StringTokenizer sToken = new StringTokenizer(this.engineRequest, ";");
        // StringTokenizer never returns empty tokens for adjacent or trailing delimiters, so
        // "x;;y;" produces exactly two elements, for x and y. Segments are written verbatim,
        // without the escaping the attributes get.
        while (sToken.hasMoreTokens()) {
            String sRequest = sToken.nextToken();
            if (sRequest != null && !sRequest.equals("")) {
                strBufXML.append("<engine.request>" + sRequest + "</engine.request>");
            }
        }
        strBufXML.append("</bermuda.request>");
        // getRequestXML returns this string, and setRequestXML can overwrite it afterwards.
        this.requestXML = strBufXML.toString();
    }


    //processes output message from Bermuda
    public void processResponseMessage() throws LoadException {
        // responseMessage must already hold the reply. A parse IOException is rethrown as
        // LoadException carrying the whole message text, and in that case the file and status
        // fields are left as they were.
        LightweightDOMParser parser = new LightweightDOMParser();
        try {
            LightweightElement root = parser.parse(this.responseMessage);
            //obtain the rendered file name from the response root element
            String bermudaRenderedFile = root.getAttribute("renderedFile");
            if (bermudaRenderedFile != null && !"".equals(bermudaRenderedFile)) {
                // Splits at the last slash: "/out/dir/report_out.xml" gives path "/out/dir" and
                // name "report_out.xml". An index of 0 or -1, as in "/report.xml" or "report.xml",
                // sets both to null.
                int rendIndex = bermudaRenderedFile.lastIndexOf("/");
                if (rendIndex > 0) {
                    this.setBermudaRenderedFilePath(bermudaRenderedFile.substring(0, rendIndex));
                    this.setBermudaRenderedFileName(bermudaRenderedFile.substring(rendIndex + 1));
                } else {
                    this.setBermudaRenderedFilePath(null);
                    this.setBermudaRenderedFileName(null);
                }
            } else {
                this.setBermudaRenderedFilePath(null);
                this.setBermudaRenderedFileName(null);
            }
            //obtain the error file name from the response root element
            String bermudaErrorFile = root.getAttribute("errorfile");
            if (bermudaErrorFile != null && !"".equals(bermudaErrorFile)) {
                // Same split as for the rendered file; a missing, empty or slash-free value nulls
                // both the path and the name.
                int errIndex = bermudaErrorFile.lastIndexOf("/");
                if (errIndex > 0) {
                    this.setBermudaErrorFilePath(bermudaErrorFile.substring(0, errIndex));
                    this.setBermudaErrorFileName(bermudaErrorFile.substring(errIndex + 1));
                } else {
                    this.setBermudaErrorFilePath(null);
                    this.setBermudaErrorFileName(null);
                }
            } else {
                this.setBermudaErrorFilePath(null);
                this.setBermudaErrorFileName(null);
            }
            //obtain the status from the response root element
            this.bermudaStatus = root.getAttribute("status");
            // Only the exact strings "0" and "1" mean success; any other value sets finalStatus to
            // "fail".
            if ("0".equals(this.bermudaStatus) || "1".equals(this.bermudaStatus)) {
                this.setFinalStatus("success");
            } else {
                this.setFinalStatus("fail");
            }

        } catch (IOException e1) {
            throw new LoadException("Class:BermudaClientStatus. Exception from LightweightDOMParser. responseMessage = " +
                    this.responseMessage);
        }
    }

    public String getSubmitStatus() {
        return bermudaClientSubmitStatus;
    }

    /**
     * Nothing else in this class writes the submit status; only clear() resets it.
     */
    public void setSubmitStatus(String bermudaClientSubmitStatus) {
        this.bermudaClientSubmitStatus = bermudaClientSubmitStatus;
    }

    public String getFinalStatus() {
        return bermudaClientFinalStatus;
    }

    /**
     * processResponseMessage writes only "success" or "fail" here, while callers may write any
     * value.
     */
    public void setFinalStatus(String bermudaClientFinalStatus) {
        this.bermudaClientFinalStatus = bermudaClientFinalStatus;
    }

    public Calendar getStartTime() {
        return startTime;
    }

    /**
     * Stored as given, with no copy of the Calendar made, and not read anywhere else in this
     * class.
     */
    public void setStartTime(Calendar startTime) {
        this.startTime = startTime;
    }

    public String getJMSRequestID() {
        return JMSRequestID;
    }

    public void setJMSRequestID(String JMSRequestID) {
        this.JMSRequestID = JMSRequestID;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * The input that processResponseMessage parses, so set it before calling that method.
     */
    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

    public String getBermudaRenderedFileName() {
        return bermudaRenderedFileName;
    }

    public void setBermudaRenderedFileName(String bermudaRenderedFileName) {
        this.bermudaRenderedFileName = bermudaRenderedFileName;
    }

    public String getBermudaRenderedFilePath() {
        return bermudaRenderedFilePath;
    }

    public void setBermudaRenderedFilePath(String bermudaRenderedFilePath) {
        this.bermudaRenderedFilePath = bermudaRenderedFilePath;
    }

    public String getBermudaErrorFileName() {
        return bermudaErrorFileName;
    }

    public void setBermudaErrorFileName(String bermudaErrorFileName) {
        this.bermudaErrorFileName = bermudaErrorFileName;
    }

    public String getBermudaErrorFilePath() {
        return bermudaErrorFilePath;
    }

    public void setBermudaErrorFilePath(String bermudaErrorFilePath) {
        this.bermudaErrorFilePath = bermudaErrorFilePath;
    }

    public String getDataManagerService() {
        return dataManagerService;
    }

    public void setDataManagerService(String dataManagerService) {
        this.dataManagerService = dataManagerService;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataManagerConfig() {
        return dataManagerConfig;
    }

    public void setDataManagerConfig(String dataManagerConfig) {
        this.dataManagerConfig = dataManagerConfig;
    }

    public String getSrcFile() {
        return srcFile;
    }

    /**
     * Must be non-null and set before setOutputFileNames and buildRequestXML, which both read it.
     */
    public void setSrcFile(String srcFile) {
        this.srcFile = srcFile;
    }

    public String getSrcFileFormat() {
        return srcFileFormat;
    }

    public void setSrcFileFormat(String srcFileFormat) {
        this.srcFileFormat = srcFileFormat;
    }

    public String getRuleFile() {
        return ruleFile;
    }

    public void setRuleFile(String ruleFile) {
        this.ruleFile = ruleFile;
    }

    public String getRenderedFile() {
        return renderedFile;
    }

    /**
     * setOutputFileNames overwrites this value, so a name set here by hand is lost if that method
     * runs afterwards.
     */
    public void setRenderedFile(String renderedFile) {
        this.renderedFile = renderedFile;
    }

    public String getRenderedFileFormat() {
        return renderedFileFormat;
    }

    public void setRenderedFileFormat(String renderedFileFormat) {
        this.renderedFileFormat = renderedFileFormat;
    }

    /**
     * Returns errorFileNode; its matching setter is setErrorFileNode.
     */
    public String getEerrorFileNode() {
        return errorFileNode;
    }

    public void setErrorFileNode(String errorFileNode) {
        this.errorFileNode = errorFileNode;
    }

    public String getRenderedFileNode() {
        return renderedFileNode;
    }

    public void setRenderedFileNode(String renderedFileNode) {
        this.renderedFileNode = renderedFileNode;
    }

    public String getErrorFile() {
        return errorFile;
    }

    public void setErrorFile(String errorFile) {
        // Like setRenderedFile, this value is replaced by any later call to setOutputFileNames.
        this.errorFile = errorFile;
    }

    public int getErrorThreshold() {
        return errorThreshold;
    }

    public void setErrorThreshold(int errorThreshold) {
        this.errorThreshold = errorThreshold;
    }

    public String getEngineRequest() {
        return engineRequest;
    }

    /**
     * Setting null here makes the next buildRequestXML call throw, because the value is fed
     * straight to StringTokenizer.
     */
    public void setEngineRequest(String engineRequest) {
        this.engineRequest = engineRequest;
    }

    public int getTimeOutMinutes() {
        return timeOutMinutes;
    }

    public void setTimeOutMinutes(int timeOutMinutes) {
        this.timeOutMinutes = timeOutMinutes;
    }

    /**
     * Holds the config value copied in by transferConfigItems, or 0 after clear().
     */
    public int getRetryLimit() {
        return retryLimit;
    }

    public void setRetryLimit(int retryLimit) {
        this.retryLimit = retryLimit;
    }

    public int getRetryAttempts() {
        return retryAttempts;
    }

    public void setRetryAttempts(int retryAttempts) {
        this.retryAttempts = retryAttempts;
    }

    /**
     * Adds one with no upper bound, so any comparison with retryLimit is up to the caller.
     */
    public void incrementRetryAttempts() {
        this.retryAttempts++;
    }

    public String getRequestXML() {
        return requestXML;
    }

    public void setRequestXML(String requestXML) {
        this.requestXML = requestXML;
    }

    /**
     * There is no setter, so only processResponseMessage and clear() change this value.
     */
    public String getBermudaStatus() {
        return bermudaStatus;
    }
}
