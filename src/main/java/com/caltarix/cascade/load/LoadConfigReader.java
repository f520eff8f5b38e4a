/*
 * Reads a load configuration XML file as UTF-8 and turns each load.config or sync.load.config
 * block into a LoadConfig. The constructor opens the file and calls parseInputSource, which runs a
 * SAX parser through the nested ConfigFilter. The filter collects element text and expands ${name}
 * system properties through replaceSystemVariables, then checks each value and stores it on the
 * current block's LoadConfig. At the block's end tag it checks the required elements and adds the
 * block to this reader's asynchronous or synchronous list. Any invalid value stops the parse with
 * a SAXException, so the lists hold only the blocks completed before it.
 */
package com.caltarix.cascade.load;

import com.caltarix.cascade.LoadClient.LoadClientConfigReader;
import com.caltarix.cascade.drivers.TLRDriverBase;
import com.caltarix.cascade.exception.LoadException;
import com.caltarix.cascade.load.client.Event;

import java.io.BufferedReader;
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
 * The LoadConfigReader class reads the load request configuration XML and stores one
 * LoadConfig per load.config block (sent asynchronously, each on its own) or sync.load.config
 * block (sent together in one request).
 */
public class LoadConfigReader extends TLRDriverBase {

	/**
	 * The constructor decodes the file with this charset, and the parser then receives characters,
	 * so the encoding named in the XML declaration is not used.
	 */
	private static String ENCODING = "UTF-8";
	/**
	 * Hold LoadConfig objects in document order.
	 */
	private List loadConfigList = new ArrayList();
	private List syncLoadConfigList = new ArrayList();

	/*
	 * Configuration element names
	 */
	private static final String ELEMENT_LOAD_CONFIG = "load.config";
	/**
	 * Element names are compared case-insensitively with the qualified name. Load.Type also
	 * matches, but a prefixed name such as x:load.type does not.
	 */
	private static final String ELEMENT_SYNC_LOAD_CONFIG = "sync.load.config";
	private static final String ELEMENT_LOAD_TYPE = "load.type";
	private static final String ELEMENT_DEFAULT_FILE_PATH = "default.file.path";
	private static final String ELEMENT_FILE_PATTERN = "file.pattern";
	private static final String ELEMENT_DEFAULT_FILE_RESOURCE = "default.file.resource";
	private static final String ELEMENT_LTC_INPUT_DIR = "ltc.input.dir";
	private static final String ELEMENT_LOAD_DESTINATION = "load.destination";
	private static final String ELEMENT_DESCRIPTION = "description";
	private static final String ELEMENT_NOTIFICATION_TYPE = "notification.type";
	private static final String ELEMENT_NOTIFICATION_ADDRESS = "notification.address";
	private static final String ELEMENT_MAX_FILES_PER_REQUEST = "max.files.per.request";
	private static final String ELEMENT_FAIL_ON_NO_FILE = "fail.on.no.file";
	private static final String ELEMENT_STATUS_EVENT = "status.event";
	private static final String ATTRIBUTE_ID = "id";

	/*
	 * VARIABLE PATTERN USED TO VERIFY SYSTEM PROPERTY VARIABLE TO BE REPLACED
	 */
	private static String sysPropPattern = "(\\$\\{(.*?)\\})";

	/*
	 * Constructor
	 */
	public LoadConfigReader(final String filepath) throws Exception {
		InputSource inputSource = new InputSource(new BufferedReader(
				new InputStreamReader(new FileInputStream(filepath), ENCODING)));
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
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		// External entities are not resolved
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		// ConfigFilter writes its results straight into this reader's lists, so they are filled
		// once parse returns.
		ConfigFilter configFilter = new ConfigFilter(this, reader);
		configFilter.parse(inputsource);
	}

	/**
	 * Returns the LoadConfig objects of the asynchronous loads
	 *
	 * @return List
	 */
	public List getLoadConfigList() {
		return this.loadConfigList;
	}

	/**
	 * Returns the LoadConfig objects of the synchronous loads
	 *
	 * @return List
	 */
	public List getSyncLoadConfigList() {
		return this.syncLoadConfigList;
	}

	/*
	 * The XML SAX configuration filter
	 */
	private static class ConfigFilter extends XMLFilterImpl {

		/**
		 * Handles one block at a time; child elements are applied only between its start and
		 * end tags.
		 */
		private LoadConfig loadConfig;
		private StringBuffer content;
		/**
		 * True from a block's start tag until its end tag; endElement ignores elements outside any
		 * block.
		 */
		private boolean getLoadConfig;
		/**
		 * Set from the id attribute at each status.event start tag; an absent attribute gives
		 * null, which endElement rejects.
		 */
		private String eventId;
		private final LoadConfigReader reader;

		/*
		 * Constructor
		 */
		public ConfigFilter(final LoadConfigReader reader, XMLReader parent) throws SAXException {
			super(parent);
			this.reader = reader;
			content = new StringBuffer();
			getLoadConfig = false;
		}

		public void startElement(final String namespaceURI,
				final String localName, final String qualifiedName,
				final Attributes atts) throws SAXException {

			if (qualifiedName.equalsIgnoreCase(ELEMENT_LOAD_CONFIG)
					|| qualifiedName.equalsIgnoreCase(ELEMENT_SYNC_LOAD_CONFIG)) {
				this.getLoadConfig = true;
				this.loadConfig = new LoadConfig();
			}
			if (qualifiedName.equalsIgnoreCase(ELEMENT_STATUS_EVENT)) {
				this.eventId = atts.getValue(ATTRIBUTE_ID);
			}
			// Because the buffer is cleared at every start tag, a leaf element's text is exactly
			// what lies between its tags, untrimmed. For example, <load.type> NOVUS </load.type>
			// keeps its spaces and fails the load type check.
			content = content.delete(0, content.length());
		}

		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may deliver one text node in several calls, so the pieces are appended rather
			// than assigned.
			content.append(ch, start, length);
		}

		public void endElement(final String namespaceURI,
				final String localName, final String qualifiedName)
				throws SAXException {

			try {

				if (this.getLoadConfig) {
					String replacedContent = reader.replaceSystemVariables(content.toString());

					if (qualifiedName.equalsIgnoreCase(ELEMENT_LOAD_TYPE)) {
						// The value is accepted case-insensitively and stored as written, so nOvUs
						// is kept as nOvUs.
						if (replacedContent.equalsIgnoreCase("NOVUS")
								|| replacedContent.equalsIgnoreCase("MAINFRAME")) {
							this.loadConfig.setLoadType(replacedContent);
						} else {
							throw new LoadException("Invalid " + "\""
									+ ELEMENT_LOAD_TYPE + "\""
									+ ". Valid values are NOVUS or MAINFRAME.");
						}
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_DEFAULT_FILE_PATH)) {
						this.loadConfig.setDefaultFilePath(replacedContent);
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_FILE_PATTERN)) {
						// The stored pattern is the converted regular expression.
						this.loadConfig.setFilePattern(reader
								.filePatternValidator(replacedContent));
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_DEFAULT_FILE_RESOURCE)) {
						this.loadConfig.setDefaultFileResource(replacedContent);
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_LTC_INPUT_DIR)) {
						this.loadConfig.setLtcInputDir(replacedContent);
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_LOAD_DESTINATION)) {
						this.loadConfig.setLoadDestination(replacedContent);
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_DESCRIPTION)) {
						this.loadConfig.setDescription(replacedContent);
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_NOTIFICATION_TYPE)) {
						this.loadConfig.setNotificationType(replacedContent);
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_NOTIFICATION_ADDRESS)) {
						this.loadConfig.setNotificationAddress(replacedContent);
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_MAX_FILES_PER_REQUEST)) {
						// LTCPublisher divides by this value, so it must be at least 1.
						Pattern pattern = Pattern.compile("^[1-9][0-9]*$");
						Matcher matcher = pattern.matcher(replacedContent);
						// The pattern rejects 0, leading zeros such as 05, signs and spaces. A
						// value like 99999999999 passes the pattern, but parseInt throws, and the
						// catch below reports that as a configuration error.
						if (matcher.find()) {
							this.loadConfig.setMaxFilesPerRequest(Integer
									.parseInt(replacedContent));
						} else {
							throw new LoadException("Invalid " + "\""
									+ ELEMENT_MAX_FILES_PER_REQUEST + "\""
									+ ". Value must be a number greater than 0.");
						}
					}
					if (qualifiedName.equalsIgnoreCase(ELEMENT_FAIL_ON_NO_FILE)) {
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
					if (qualifiedName.equalsIgnoreCase(ELEMENT_STATUS_EVENT)) {
						// An empty id attribute fails the same way as a missing one.
						if (this.eventId == null || "".equals(this.eventId)) {
							throw new LoadException("Attribute " + "\"" + ATTRIBUTE_ID + "\""
									+ " of " + "\"" + ELEMENT_STATUS_EVENT + "\"" + " is required.");
						}
						// Events keep the order of their status.event elements, and duplicate ids
						// are all kept.
						this.loadConfig.getStatusEventList().add(new Event(this.eventId, replacedContent));
					}
				}
			} catch (Exception e) {
				// Every failure inside a block, including a LoadException from the checks above,
				// is logged and rethrown as a SAXException, which ends the parse.
				logSevere("Configuration Error:" + e.getMessage(), e);
				throw new SAXException("Configuration Error:" + e.getMessage(), e);
			}

			boolean sync = qualifiedName.equalsIgnoreCase(ELEMENT_SYNC_LOAD_CONFIG);
			// A block is added only after its required values are set; its other fields keep the
			// defaults LoadConfig starts with.
			if (qualifiedName.equalsIgnoreCase(ELEMENT_LOAD_CONFIG) || sync) {
				try {
					// Only the first missing element is reported.
					checkRequired(ELEMENT_LOAD_TYPE, this.loadConfig.getLoadType());
					checkRequired(ELEMENT_DEFAULT_FILE_PATH, this.loadConfig.getDefaultFilePath());
					checkRequired(ELEMENT_LTC_INPUT_DIR, this.loadConfig.getLtcInputDir());
					checkRequired(ELEMENT_LOAD_DESTINATION, this.loadConfig.getLoadDestination());
				} catch (Exception e) {
					logSevere("Configuration Error: " + e.getMessage(), e);
					throw new SAXException("Configuration Error:" + e.getMessage(), e);
				}

				if (sync) {
					reader.syncLoadConfigList.add(this.loadConfig);
				} else {
					reader.loadConfigList.add(this.loadConfig);
				}
				// Cleared so that elements after the block are ignored until the next block
				// starts.
				this.getLoadConfig = false;
			}
		}

		private void checkRequired(String element, String value) throws LoadException {
			if (value == null || "".equals(value)) {
				throw new LoadException("Element " + "\"" + element + "\"" + " is required.");
			}
		}
	}

	/**
	 * Verifies that the filePattern is set correctly and meets the pattern
	 * requirements, as LoadClientConfigReader does.
	 *
	 * @param	filePattern		A String containing the value of the file pattern.
	 * @return	modifiedPattern	The file pattern converted to a regular expression.
	 * @throws	LoadException
	 */
	public String filePatternValidator(String filePattern) throws LoadException {
		// Delegates so that both readers convert and check file patterns by the same rules.
		return LoadClientConfigReader.filePatternValidator(filePattern);
	}

	/*
	 *	Replace system variables with current system variable values
	 */
	protected String replaceSystemVariables(String value) throws Exception {
		// group(1) is the whole ${...} token and group(2) is the name. The reluctant .*? stops at
		// the first closing brace, and DOTALL lets a name span lines.
		Pattern p = Pattern.compile(sysPropPattern, java.util.regex.Pattern.DOTALL);
		Matcher m = p.matcher(value);
		StringBuffer sb = new StringBuffer();

		while (m.find()) {
			String sysPropValue = System.getProperty(m.group(2));

			if ((sysPropValue != null) && (sysPropValue.length() > 0)) {
				// quoteReplacement keeps a dollar sign or backslash in the property value literal
				// instead of letting it be read as a group reference.
				m.appendReplacement(sb, Matcher.quoteReplacement(sysPropValue));
			} else {
				// Unset or empty properties are removed
				m.appendReplacement(sb, "");
			}
		}
		// For example, with user.home set to /home/x, "${user.home}/in" becomes "/home/x/in"; with
		// it unset, the result is "/in".
		m.appendTail(sb);
		return sb.toString();
	}
}
