/*
 * Checks in media asset files listed as "file" elements. In startDocument the url and
 * workingDirectory properties are read, and a missing one stops the run with a SAXException. In
 * startElement, a file with status FAILED gets an unlock GET request. A file with another non-OK
 * status is passed through unchanged. A file with no status or status OK is uploaded as a
 * multipart POST from a check-in folder, and its status attribute is rewritten to OK or FAILED.
 * Each handled file element is forwarded downstream before generateMessage records the outcome,
 * and any other element passes through untouched.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.UtilException;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * BatchCheckInFilter: Batch check in of media asset files.
 * class-name:	com.caltarix.cascade.filters.BatchCheckInFilter
 * <pre>&lt;cw:implementation&gt;
 *  &lt;ifp:class class-name="com.caltarix.cascade.filters.BatchCheckInFilter"/&gt;
 *  &lt;p:param name="url" value=""/&gt;
 *  &lt;p:param name="userID" value=""/&gt;
 *  &lt;p:param name="group" value=""/&gt;
 *  &lt;p:param name="workingDirectory" value=""/&gt;
 *  &lt;p:param name="checkInDirectory" value=""/&gt;
 * &lt;/cw:implementation&gt;</pre>
 */



public class BatchCheckInFilter extends AbstractBatchFilter {
	
	/**
	 * No-argument contrusctor
	 */
	public BatchCheckInFilter(){
		super();
		init();
	}
	
	/**
	 * Contructor with parent reader parameter
	 * @param parent
     */
	public BatchCheckInFilter(XMLReader parent)  {
		super(parent);
		init();
	}
	
	/**
	 * init of this instance.
	 */
	private void init() {
		
	}
	
	/**
	 * @see BaseFilter#startDocument()
	 */
	public void startDocument() throws SAXException {
		// The checks are nested, so url is validated before workingDirectory. checkInDirectory is
		// optional, and if it is absent the field keeps whatever value it already had.
		if (propertyExists("url")) {
			url = getStringValue("url");
			if (propertyExists("workingDirectory")) {
				workingDirectory = getStringValue("workingDirectory");
				if (propertyExists("checkInDirectory")) {
					checkInDirectory = getStringValue("checkInDirectory");
				}
				super.startDocument();
			} else {
				logSevere("Missing paramter value for workingDirectory.");
				throw new SAXException("Missing paramter value for workingDirectory.");
			}
		} else {
			logSevere("Missing paramter value for url.");
			throw new SAXException("Missing paramter value for url.");
		}
	}



	/**
	 * @see BaseFilter#startElement(String, String, String, Attributes)
	 */
	public void startElement (String uri, String localName, String qName, Attributes atts)
	throws SAXException {
		// Elements are matched by qName alone, so a namespaced prefix such as "x:file" would not
		// match.
		if (qName.equals("file")) {
			AttributesImpl attributes = new AttributesImpl(atts);
			String status = attributes.getValue("status");
			String fileUri = atts.getValue("uri");

			// Only a non-null status other than "OK" enters this branch. A null status or "OK"
			// falls through to the upload below.
			if(status != null && !status.equals("OK")) {
				if(status.equals("FAILED")) {
					try {
						// unlock the file and skip it
						invoker.executeGetForURL(new StringBuffer()
						.append(url)
						.append("?uri=").append(URLEncoder.encode(fileUri, StandardCharsets.UTF_8))
						.append("&userID=").append(userID)
						.append("&group=").append(group)
						.append("&unlock=true")
						.toString());
						super.startElement(uri,localName,qName,atts);
						generateMessage("SKIPPED", "", this.getClass().getName());

					} catch(UtilException e) {
						// The unchanged element is still forwarded when the unlock fails, so the
						// output keeps one element per input file.
						super.startElement(uri,localName,qName,atts);
						generateMessage("FAILED", new StringBuffer()
						.append("<exception>The following Exception occured during file check in (by ")
						.append(e.getClass().getName()).append(")")
						.append(" : ").append(e.getMessage())
						.append("</exception>").toString(), this.getClass().getName());
					}
				} else {
					super.startElement(uri,localName,qName,atts);
				}
			} else {
				// Any exception in the upload, including an IOException from path
				// canonicalisation, is caught below and turned into a FAILED status.
				try {
					// check if file exists...else add error message
					String checkInPath = new StringBuffer()
					.append(workingDirectory).append("/")
					.append(transactionID).append("/")
					.append(checkInDirectory)
					.toString();
					// fileUri is the raw attribute value joined under checkInPath, so it may hold
					// "..". The containment check below guards against that. For example,
					// workingDirectory "/w", transaction "t7", checkInDirectory "in" and uri
					// "a.mxf" give "/w/t7/in/a.mxf".
					File inputFile = new File(new StringBuffer()
					.append(checkInPath).append("/")
					.append(fileUri)
					.toString());
					if(isInsideDirectory(inputFile, new File(checkInPath)) && inputFile.exists()) {
						// check in the file
						invoker.executeMultipartPostForURL(new StringBuffer()
						.append(url)
						.append("?uri=").append(URLEncoder.encode(fileUri, "UTF-8"))
						.append("&userID=").append(userID)
						.append("&group=").append(group)
						.append("&simulation=").append(parameterHashMap.get("simulation"))
						.toString(),
						"formFile",
						inputFile
						);
						// Only HTTP 200 counts as success; any other code, including other 2xx,
						// marks the file FAILED and forwards the response body as the message.
						if (invoker.getStatusCode() == 200) {
							if(status==null) {
								attributes.addAttribute("", "status", "status", "", "OK");
							} else {
								// The index is taken from the original atts, which is valid here
								// because the copied AttributesImpl keeps the same attribute
								// order.
								attributes.setValue(atts.getIndex("status"), "OK");
							}
							super.startElement(uri,localName,qName,attributes);
							generateMessage("PROCESSED", "", this.getClass().getName());
						} else {
							if(status==null) {
								attributes.addAttribute("", "status", "status", "", "FAILED");
							} else {
								attributes.setValue(atts.getIndex("status"), "FAILED");
							}
							super.startElement(uri,localName,qName,attributes);
							generateMessage("FAILED", invoker.getResponseBodyAsString(), this.getClass().getName());
						}
					} else {
						if(status==null) {
							attributes.addAttribute("", "status", "status", "", "FAILED");
						} else {
							attributes.setValue(atts.getIndex("status"), "FAILED");
						}
						super.startElement(uri,localName,qName,attributes);
						generateMessage("FAILED", "<exception>File does not exists.</exception>", this.getClass().getName());
					}
					
				} catch (Exception e) {
					if(status==null) {
						attributes.addAttribute("", "status", "status", "", "FAILED");
					} else {
						attributes.setValue(atts.getIndex("status"), "FAILED");
					}
					super.startElement(uri,localName,qName,attributes);
					generateMessage("FAILED", new StringBuffer()
					.append("<exception>The following Exception occured during file check in (by ")
					.append(e.getClass().getName()).append(")")
					.append(" : ").append(e.getMessage())
					.append("</exception>").toString(),this.getClass().getName());
				}
			}
		} else {
			super.startElement(uri,localName,qName,atts);
		}

	}

	/**
	 * Checks whether the given file lies within the given directory.
	 */
	private static boolean isInsideDirectory(File file, File directory) throws IOException {
		// Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
		// separator stops a sibling like "/w/t7/inbox" from matching base "/w/t7/in". A uri of
		// "../x" becomes "/w/t7/x", which fails the test.
		String base = directory.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}


}
