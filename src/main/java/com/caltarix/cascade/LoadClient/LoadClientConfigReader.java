/*
 * Parses load-client configuration XML, from a file or an in-memory buffer, into a list of
 * LoadClientConfig objects, one per load.config element, in document order. Both constructors hand
 * an InputSource to parseInputSource, which runs a SAX parser through the nested ConfigFilter. The
 * filter collects element text, expands ${name} references with replaceSystemVariables, checks
 * each value against its element's rule and stores it in the current config. When a load.config
 * element closes, the filter checks the required elements and only then appends the config to
 * loadConfigList. A broken rule is logged and raised as a SAXException, which stops the parse and
 * the constructor.
 */
package com.caltarix.cascade.LoadClient;

import com.caltarix.cascade.drivers.TLRDriverBase;
import com.caltarix.cascade.exception.LoadException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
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
 * The LoadClientConfigReaderClass deals specifically with reading
 * The Load Client Configuration XML and storing the data.
 */
public class LoadClientConfigReader extends TLRDriverBase implements LoadClientInterface {

	/**
	 * Used to decode the file and, in the StringBuffer constructor, both to encode the text to
	 * bytes and to decode it again.
	 */
	private static String ENCODING = "UTF-8";
	/**
	 * Raw list of LoadClientConfig objects. ConfigFilter.endElement fills it through direct field
	 * access, and getLoadConfigList returns the list itself.
	 */
	private List loadConfigList = new ArrayList();

	/*
	 * Configuration element names
	 */
	private static final String ELEMENT_LOAD_CONFIG = "load.config";
	/**
	 * Element names are compared with equalsIgnoreCase against the qualified name. So
	 * "Load.Config" matches, while a prefixed name such as "x:load.config" does not.
	 */
	private static final String ELEMENT_DEFAULT_FILE_PATH = "default.file.path";
	private static final String ELEMENT_FILE_PATTERN = "file.pattern";
	private static final String ELEMENT_COLLECTION_NAME = "collection.name";
	private static final String ELEMENT_COLLECTION_TYPE = "collection.type";
	private static final String ELEMENT_COLLECTION_PATH = "collection.path";
	private static final String ELEMENT_COLLECTION_OWNER = "collection.owner";
	private static final String ELEMENT_COLLECTION_PASSWORD = "collection.password";
	private static final String ELEMENT_FILE_TYPE = "file.type";
	private static final String ELEMENT_LOAD_PRIORITY = "load.priority";
	private static final String ELEMENT_FTP_SERVER = "ftp.server";
	private static final String ELEMENT_FTP_USER = "ftp.user";
	private static final String ELEMENT_FTP_PASSWORD = "ftp.password";
	private static final String ELEMENT_FAIL_ON_NO_FILE = "fail.on.no.file";
	private static final String ELEMENT_RETRY_ATTEMPTS = "retry.attempts";
	private static final String ELEMENT_TIME_OUT_MINUTES = "time.out.minutes";
	private static final String ELEMENT_AUTO_PROMOTE = "auto.promote";
	private static final String ELEMENT_UNLOCK_PRIOR_TO_LOAD = "unlock.prior.to.load";
	private static final String ELEMENT_ROLLBACK_ON_FAILURE = "rollback.on.failure";
	private static final String ELEMENT_UNLOCK_AFTER_ROLLBACK = "unlock.after.rollback";
	private static final String ELEMENT_WAIT_FOR_NOVUS_LOAD = "wait.for.novus.load";

	/*
	 * VARIABLE PATTERN USED TO VERIFY SYSTEM PROPERTY VARIABLE TO BE REPLACED
	 */
	private static String sysPropPattern = "(\\$\\{(.*?)\\})";

	/*
	 * Constructor
	 */
	public LoadClientConfigReader(final String filepath) throws Exception {
		// The stream is opened before the try, so a missing file throws from here with nothing to
		// close. Once the stream is open, the finally closes it whether parsing succeeds or fails.
		BufferedReader fileReader = new BufferedReader(
				new InputStreamReader(new FileInputStream(filepath), ENCODING));
		try {
			InputSource inputSource = new InputSource(fileReader);
			parseInputSource(inputSource);
		} finally {
			fileReader.close();
		}
	}

	/*
	 * Constructor
	 */
	public LoadClientConfigReader(StringBuffer configuration) throws Exception {
		// The buffer text is encoded to UTF-8 bytes and decoded with the same charset, so the
		// parser receives the same characters the buffer holds.
		InputSource inputSource = new InputSource(new BufferedReader(
				new InputStreamReader(new ByteArrayInputStream(configuration
						.toString().getBytes(ENCODING)), ENCODING)));

		parseInputSource(inputSource);
	}

	/**
	 * Parse Configuration
	 *
	 * @param inputsource
	 * @throws SAXException
	 * @throws ParserConfigurationException
	 * @throws IOException
	 */
	public void parseInputSource(final InputSource inputsource)
			throws SAXException, ParserConfigurationException, IOException {
		// A new factory and parser are built on every call. A second call on the same reader
		// therefore appends further configurations to the same loadConfigList.
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// External entities are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		// SAXParserFactory.setFeature throws if the underlying parser does not support a feature,
		// and that exception propagates out of the constructor.
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		ConfigFilter loadClientConfig = new ConfigFilter(this, reader);
		// XMLFilterImpl.parse registers the filter as the parent reader's content handler before
		// parsing, which is how the overridden callbacks below receive the events.
		loadClientConfig.parse(inputsource);
	}

	/**
	 * Returns a list of LoadClientConfig objects
	 *
	 * @return List
	 */
	public List getLoadConfigList() {
		return this.loadConfigList;
	}

	/*
	 * The XML SAX configuration filter
	 */
	private static class ConfigFilter extends XMLFilterImpl {

		/**
		 * The config being filled for the load.config element now open; each load.config start tag
		 * replaces it with a new instance.
		 */
		private LoadClientConfig loadConfig;
		/**
		 * Holds the text gathered since the most recent start tag. At an end tag it holds only the
		 * text that followed the last start tag, which for a leaf element is its value.
		 */
		private StringBuffer content;
		/**
		 * True from a load.config start tag until its end tag. Elements outside that span are
		 * ignored entirely.
		 */
		private boolean getLoadConfig;
		private final LoadClientConfigReader reader;

		/*
		 * Constructor
		 */
		public ConfigFilter(final LoadClientConfigReader reader, XMLReader parent) throws SAXException {
			super(parent);
			this.reader = reader;
			content = new StringBuffer();
			getLoadConfig = false;
		}

		/*
		 * (non-Javadoc)
		 *
		 * @see org.xml.sax.helpers.XMLFilterImpl#startElement(java.lang.String,
		 *      java.lang.String, java.lang.String, org.xml.sax.Attributes)
		 */
		public void startElement(final String namespaceURI,
				final String localName, final String qualifiedName,
				final Attributes atts) throws SAXException {

			// A load.config start that comes before the previous one has closed replaces
			// loadConfig, so the unfinished config is never added.
			if (qualifiedName.equalsIgnoreCase(ELEMENT_LOAD_CONFIG)) {
				this.getLoadConfig = true;
				this.loadConfig = new LoadClientConfig();
			}
			// The buffer is cleared at start tags, not end tags, so a leaf element's end tag sees
			// just its own text. Whitespace between tags is also collected, but the next start tag
			// clears it.
			content = content.delete(0, content.length());
		}


		/*
		 * (non-Javadoc)
		 *
		 * @see org.xml.sax.helpers.XMLFilterImpl#characters(char[], int, int)
		 */
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may deliver one element's text in several chunks, so chunks are appended rather
			// than assigned.
			content.append(ch, start, length);
		}

		public void endElement(final String namespaceURI,
				final String localName, final String qualifiedName)
				throws SAXException {

			try {

				// Substitution runs for every end tag inside a load.config, including
				// load.config's own. That tag's content matches none of the names below and is
				// discarded.
				if (this.getLoadConfig) {
					// Substitution happens before validation, so the checks see the property's
					// value. For example, "${load.prio}" with load.prio=5 sets priority 5, and
					// with load.prio unset it becomes "" and is rejected.
					String replacedContent = reader.replaceSystemVariables(content.toString());

					if (qualifiedName.equalsIgnoreCase(ELEMENT_DEFAULT_FILE_PATH)) {
						this.loadConfig.setDefaultFilePath(replacedContent);
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_COLLECTION_TYPE)) {
						// Only the comparison ignores case; the value is stored as written, so
						// "doc" stays lower-case. Nothing is trimmed, so " DOC" fails every branch
						// and throws.
						if (replacedContent.equalsIgnoreCase("DOC")) {
							this.loadConfig.setCollectionType(replacedContent);
						} else if (replacedContent.equalsIgnoreCase("TOC")) {
							this.loadConfig.setCollectionType(replacedContent);
						} else if (replacedContent.equalsIgnoreCase("NORM")) {
							this.loadConfig.setCollectionType(replacedContent);
						} else if (replacedContent.equalsIgnoreCase("NIMS")) {
							this.loadConfig.setCollectionType(replacedContent);
						} else {
							throw new LoadException("Invalid " + "\""
									+ ELEMENT_COLLECTION_TYPE + "\""
									+ ". Valid values are DOC, TOC, NORM or NIMS.");
						}
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_COLLECTION_NAME)) {
						this.loadConfig.setCollectionName(replacedContent);
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_COLLECTION_PATH)) {
						this.loadConfig.setCollectionPath(replacedContent);
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_COLLECTION_OWNER)) {
						this.loadConfig.setCollectionOwner(replacedContent);
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_COLLECTION_PASSWORD)) {
						this.loadConfig.setCollectionPassword(replacedContent);
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_FILE_TYPE)) {
						// As with the collection type, the accepted value keeps the case it was
						// written in.
						if (replacedContent.equalsIgnoreCase("XML")) {
							this.loadConfig.setFileType(replacedContent);
						} else if (replacedContent.equalsIgnoreCase("ZIP")) {
							this.loadConfig.setFileType(replacedContent);
						} else if (replacedContent.equalsIgnoreCase("GZIP")) {
							this.loadConfig.setFileType(replacedContent);
						} else if (replacedContent.equalsIgnoreCase("JAR")) {
							this.loadConfig.setFileType(replacedContent);
						} else {
							throw new LoadException("Invalid " + "\""
									+ ELEMENT_FILE_TYPE + "\""
									+ ". Valid values are XML, ZIP, GZIP or JAR.");
						}
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_LOAD_PRIORITY)) {
						// matches() requires the whole value to fit, which allows 1 to 99 with
						// optional leading zeros. "7" and "007" give 7 and "99" gives 99, while
						// "0", "100" and "-1" are rejected.
						Pattern pattern = Pattern.compile("0*[1-9][0-9]?");
						Matcher matcher = pattern.matcher(replacedContent);
						if (matcher.matches()) {
							this.loadConfig.setLoadPriority(Integer
									.parseInt(replacedContent));
						} else {
							throw new LoadException("Invalid " + "\""
									+ ELEMENT_LOAD_PRIORITY + "\""
									+ ". Valid values are 1-99.");
						}
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_FILE_PATTERN)) {
						// The stored value is the converted regular expression, not the wildcard
						// as written. A forbidden character makes the validator throw
						// LoadException, which the catch below handles like the local checks.
						this.loadConfig.setFilePattern(reader
								.filePatternValidator(replacedContent));
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_FTP_SERVER)) {
						this.loadConfig.setFtpServer(replacedContent);
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_FTP_USER)) {
						this.loadConfig.setFtpUser(replacedContent);
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_FTP_PASSWORD)) {
						this.loadConfig.setFtpPassword(replacedContent);
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_FAIL_ON_NO_FILE)) {
						// Boolean elements accept only true or false in any case; "yes", "1" or an
						// empty element throws.
						if (replacedContent.equalsIgnoreCase("false")) {
							this.loadConfig.setFailOnNoFile(false);
						} else if (replacedContent.equalsIgnoreCase("true")) {
							this.loadConfig.setFailOnNoFile(true);
						} else {
							throw new LoadException("Invalid " + "\""
									+ ELEMENT_FAIL_ON_NO_FILE + "\""
									+ ". Valid options are TRUE or FALSE.");
						}
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_RETRY_ATTEMPTS)) {
						// Allows only 0, 1 or 2, with optional leading zeros such as "02"; "3" or
						// "10" is rejected.
						Pattern pattern = Pattern.compile("0*[0-2]");
						Matcher matcher = pattern.matcher(replacedContent);
						if (matcher.matches()) {
							this.loadConfig.setRetryAttempts(Integer
									.parseInt(replacedContent));
						} else {
							throw new LoadException("Invalid " + "\""
									+ ELEMENT_RETRY_ATTEMPTS + "\""
									+ ". Value must be numeric and less than 3");
						}
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_TIME_OUT_MINUTES)) {
						Pattern pattern = Pattern.compile("[0-9]");
						Matcher matcher = pattern.matcher(replacedContent);
						// find() needs only one digit somewhere, so parseInt decides the value:
						// "90" gives 90 and "-5" gives -5. A value like "5m" passes find, but
						// parseInt throws NumberFormatException, which the catch turns into a
						// SAXException.
						if (matcher.find()) {
							this.loadConfig.setTimeOutMinutes(Integer
									.parseInt(replacedContent));
						} else {
							throw new LoadException("Invalid " + "\""
									+ ELEMENT_TIME_OUT_MINUTES + "\""
									+ ". Value must be numeric.");
						}
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_AUTO_PROMOTE)) {
						if (replacedContent.equalsIgnoreCase("false")) {
							this.loadConfig.setAutoPromote(false);
						} else if (replacedContent.equalsIgnoreCase("true")) {
							this.loadConfig.setAutoPromote(true);
						} else {
							throw new LoadException("Invalid " + "\""
									+ ELEMENT_AUTO_PROMOTE + "\""
									+ ". Valid options are TRUE or FALSE.");
						}
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_UNLOCK_PRIOR_TO_LOAD)) {
						if (replacedContent.equalsIgnoreCase("false")) {
							this.loadConfig.setUnlockPriorToLoad(false);
						} else if (replacedContent.equalsIgnoreCase("true")) {
							this.loadConfig.setUnlockPriorToLoad(true);
						} else {
							throw new LoadException("Invalid " +"\""
									+ ELEMENT_UNLOCK_PRIOR_TO_LOAD + "\""
									+ ". Valid options are TRUE or FALSE.");
						}
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_ROLLBACK_ON_FAILURE)) {
						if (replacedContent.equalsIgnoreCase("false")) {
							this.loadConfig.setRollbackOnFailure(false);
						} else if (replacedContent.equalsIgnoreCase("true")) {
							this.loadConfig.setRollbackOnFailure(true);
						} else {
							throw new LoadException("Invalid " + "\""
									+ ELEMENT_ROLLBACK_ON_FAILURE + "\""
									+ ". Valid options are TRUE or FALSE.");
						}
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_UNLOCK_AFTER_ROLLBACK)) {
						if (replacedContent.equalsIgnoreCase("false")) {
							this.loadConfig.setUnlockAfterRollback(false);
						} else if (replacedContent.equalsIgnoreCase("true")) {
							this.loadConfig.setUnlockAfterRollback(true);
						} else {
							throw new LoadException("Invalid " + "\""
									+ ELEMENT_UNLOCK_AFTER_ROLLBACK + "\""
									+ ". Valid options are TRUE or FALSE.");
						}
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_WAIT_FOR_NOVUS_LOAD)) {
						if (replacedContent.equalsIgnoreCase("false")) {
							this.loadConfig.setWaitForNovusLoad(false);
						} else if (replacedContent.equalsIgnoreCase("true")) {
							this.loadConfig.setWaitForNovusLoad(true);
						} else {
							throw new LoadException("Invalid " + "\""
									+ ELEMENT_WAIT_FOR_NOVUS_LOAD + "\""
									+ ". Valid options are TRUE or FALSE.");
						}
					}
				}
			} catch (Exception e) {
				// endElement may only throw SAXException, so every failure is logged and rethrown
				// as one with the cause attached, which stops the parser. This covers a
				// LoadException from a rule above and a runtime error such as
				// NumberFormatException.
				logSevere("Configuration Error:" + e.getMessage(), e);
				throw new SAXException("Configuration Error:" + e.getMessage(), e);
			}

			// Required checks wait until load.config closes because its children may appear in any
			// order. Only the first missing element, in the order below, is reported.
			if (qualifiedName.equalsIgnoreCase(ELEMENT_LOAD_CONFIG)) {
				try {
					// Missing means null or exactly "". A value of only spaces counts as present,
					// while a ${...} reference to an unset property becomes "" and counts as
					// missing.
					if (this.loadConfig.getCollectionType() == null
							|| "".equals(this.loadConfig.getCollectionType())) {
						logSevere("Element " + "\"" + ELEMENT_COLLECTION_TYPE + "\""
								+ " is required."
								+ " Valid values are DOC, TOC, NORM or NIMS.");
						throw new LoadException("Element " + "\"" + ELEMENT_COLLECTION_TYPE + "\""
								+ " is required." + " Valid values are DOC, TOC, NORM or NIMS.");
					}
					if (this.loadConfig.getCollectionName() == null
							|| "".equals(this.loadConfig.getCollectionName())) {
						logSevere("Element " + "\"" + ELEMENT_COLLECTION_NAME + "\""
								+ " is required.");
						throw new LoadException("Element " + "\"" + ELEMENT_COLLECTION_NAME + "\""
								+ " is required.");
					}
					if (this.loadConfig.getCollectionPath() == null
							|| "".equals(this.loadConfig.getCollectionPath())) {
						logSevere("Element " + "\"" + ELEMENT_COLLECTION_PATH + "\""
								+ " is required.");
						throw new LoadException("Element " + "\"" + ELEMENT_COLLECTION_PATH + "\""
								+ " is required.");
					}
					if (this.loadConfig.getCollectionOwner() == null
							|| "".equals(this.loadConfig.getCollectionOwner())) {
						logSevere("Element " + "\"" + ELEMENT_COLLECTION_OWNER + "\""
								+ " is required.");
						throw new LoadException("Element " + "\"" + ELEMENT_COLLECTION_OWNER + "\""
								+ " is required.");
					}
					if (this.loadConfig.getCollectionPassword() == null
							|| "".equals(this.loadConfig.getCollectionPassword())) {
						logSevere("Element " + "\"" + ELEMENT_COLLECTION_PASSWORD + "\""
								+ " is required.");
						throw new LoadException("Element " + "\"" + ELEMENT_COLLECTION_PASSWORD + "\""
								+ " is required.");
					}
					if (this.loadConfig.getFileType() == null
							|| "".equals(this.loadConfig.getFileType())) {
						logSevere("Element " + "\"" + ELEMENT_FILE_TYPE + "\""
								+ " is required.");
						throw new LoadException("Element " + "\"" + ELEMENT_FILE_TYPE + "\""
								+ " is required."
								+ " Valid values are XML, ZIP, GZIP or JAR.");
					}
					if (this.loadConfig.getDefaultFilePath() == null
							|| "".equals(this.loadConfig.getDefaultFilePath())) {
						logSevere("Element " + "\"" + ELEMENT_DEFAULT_FILE_PATH + "\""
								+ " is required.");
						throw new LoadException("Element " + "\"" + ELEMENT_DEFAULT_FILE_PATH + "\""
								+ " is required.");
					}
					if (this.loadConfig.getFtpServer() == null
							|| "".equals(this.loadConfig.getFtpServer())) {
						logSevere("Element " + "\"" + ELEMENT_FTP_SERVER + "\""
								+ " is required.");
						throw new LoadException("Element " + "\"" + ELEMENT_FTP_SERVER + "\""
								+ " is required.");
					}
					if (this.loadConfig.getFtpUser() == null
							|| "".equals(this.loadConfig.getFtpUser())) {
						throw new LoadException("Element " + "\"" + ELEMENT_FTP_USER + "\""
								+ " is required.");
					}
					if (this.loadConfig.getFtpPassword() == null
							|| "".equals(this.loadConfig.getFtpPassword())) {
						logSevere("Element " + "\"" + ELEMENT_FTP_PASSWORD + "\""
								+ " is required.");
						throw new LoadException("Element " + "\"" + ELEMENT_FTP_PASSWORD + "\""
								+ " is required.");
					}
				} catch (Exception e) {
					logSevere(
							"Configuration Error: " + e.getMessage(), e);
					throw new SAXException("Configuration Error:" + e.getMessage(), e);
				}

				// Reached only after every required check has passed, so the list holds only
				// complete configs. Clearing getLoadConfig makes the filter ignore elements until
				// the next load.config starts.
				reader.loadConfigList.add(this.loadConfig);
				this.getLoadConfig = false;
			}
		}
	}

	/**
	 * Verifies that the filePattern is set correctly and meets the pattern
	 * requirements.
	 *
	 * @param	filePattern		A String containing the value of the file pattern.
	 * @return	modifiedPattern	The file pattern converted to a regular expression.
	 * @throws	LoadException
	 */
	public static String filePatternValidator(String filePattern) throws LoadException {
		// Example conversions: "*.xml" gives ".*\.xml" and "a?.txt" gives "a.\.txt".
		String modifiedPattern = ".*";
		/*
		 * Look for Illegal Characters
		 */
		Pattern p = Pattern.compile("[/<>\\\\\"]+");
		Matcher m = p.matcher(filePattern);
		if (m.find()) {
			logSevere("Invalid " + "\"" + ELEMENT_FILE_PATTERN + "\""
					+ ".");
			throw new LoadException("Invalid " + "\""
					+ ELEMENT_FILE_PATTERN + "\"" + ".");

		}
		/*
		 * Valid characters replace pattern
		 */
		modifiedPattern = filePattern.replaceAll("[.]","\\\\.").replaceAll("[?]",".");
		// "." becomes "\.", "?" becomes "." and "*" becomes ".*". Every other character passes
		// through unchanged into the regex.
		modifiedPattern = modifiedPattern.replaceAll("[*]",".*");
		// The result depends on the order of the replacements above. Dots are escaped first so the
		// "." produced for "?" stays a wildcard, and "*" is expanded last so the dot in ".*" is
		// not escaped. An empty pattern returns an empty expression.
		return modifiedPattern;
	}

	/*
	 *	Replace system variables with current system variable values
	 */
	protected String replaceSystemVariables(String value) throws Exception {

		/*
		 * Substitute for string type values only.
		 */
		String result = value;

		// DOTALL lets a name between ${ and } span line breaks. The lazy group stops at the first
		// "}", so "${a}${b}" gives two matches, a and b.
		Pattern p = Pattern.compile(sysPropPattern, java.util.regex.Pattern.DOTALL);
		Matcher m = p.matcher(value);
		StringBuffer sb = new StringBuffer();

		// Example: with user.home=/home/x, "${user.home}/in" becomes "/home/x/in"; with user.home
		// unset or empty it becomes "/in".
		while (m.find()) {

			String sysPropValue;
			String wholeSysPropName = m.group(1);
			String sysPropName = m.group(2);
			// Only JVM system properties are looked up, not environment variables.
			sysPropValue = System.getProperty(sysPropName);

			if ((sysPropValue != null) && (sysPropValue.length() > 0)) {
				// appendReplacement reads "$" and "\" specially, so the value is quoted first
				// to insert it literally.
				sysPropValue = Matcher.quoteReplacement(sysPropValue);
				m.appendReplacement(sb, sysPropValue);
			} else {
				// Unset or empty properties are removed
				m.appendReplacement(sb, "");
			}
		}
		// appendTail copies the text after the last match. With no match at all, sb receives the
		// whole input, so the value comes back unchanged.
		m.appendTail(sb);
		result = sb.toString();
		return result;
	}
}
