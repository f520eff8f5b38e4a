package com.caltarix.cascade.filters;

import com.westgroup.publishingservices.uuidgenerator.UUIDFactory;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class ContextHeadingPropagationFilter extends ContextAwareBaseFilter {
	public static final String BEGINNING_OF_DOCUMENT = "beginningOfDocument";
	public static final String HEADING_ATTRIBUTE = "headingAttribute";
	public static final String ORDERED_LIST_OF_HEADINGS = "orderedListOfHeadings";
	public static final String CAPTION = "caption";
	/**
	 * Configured heading attribute values in order; LEVEL1 to LEVEL6 index into it, and entries
	 * past the sixth are never compared.
	 */
	private Object headingLevel[];
	/**
	 * Indexes into headingLevel, one below the heading number.
	 */
	private static final int LEVEL1 = 0;
	private static final int LEVEL2 = 1;
	private static final int LEVEL3 = 2;
	private static final int LEVEL4 = 3;
	private static final int LEVEL5 = 4;
	private static final int LEVEL6 = 5;
	/**
	 * One Document per heading level, holding the latest captured heading of that level. Each is
	 * replaced by an empty Document when a heading of the same or a higher level starts, and all
	 * six are replayed before a caption.
	 */
	private Document headLevel1;
	private Document headLevel2;
	private Document headLevel3;
	private Document headLevel4;
	private Document headLevel5;
	private Document headLevel6;
	/**
	 * The element being built for each level; processAttributes fills its attributes, and
	 * endElement appends the buffered text and attaches it to its Document.
	 */
	private Element h1Element;
	private Element h2Element;
	private Element h3Element;
	private Element h4Element;
	private Element h5Element;
	private Element h6Element;
	/**
	 * Text collected by characters while the matching headNFlag is set.
	 */
	private StringBuffer h1Characters = new StringBuffer();
	private StringBuffer h2Characters = new StringBuffer();
	private StringBuffer h3Characters = new StringBuffer();
	private StringBuffer h4Characters = new StringBuffer();
	private StringBuffer h5Characters = new StringBuffer();
	private StringBuffer h6Characters = new StringBuffer();
	/**
	 * Set by any element whose heading attribute equals the BEGINNING_OF_DOCUMENT value, and
	 * cleared once a caption has been handled, so only the first caption after each marker
	 * triggers a replay.
	 */
	boolean begDocFlag = false;
	/**
	 * Set while a heading of that level is open; characters and endElement test them in
	 * level-1-first order.
	 */
	boolean head1Flag = false;
	boolean head2Flag = false;
	boolean head3Flag = false;
	boolean head4Flag = false;
	boolean head5Flag = false;
	boolean head6Flag = false;
	/**
	 * The builder makes the per-level Documents, and the no-argument transformer is an identity
	 * copy used by Dom2Sax; both are created in init.
	 */
	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	DocumentBuilder db = null;
	TransformerFactory xformFactory = TransformerFactory.newInstance();
	Transformer idTransform = null;
	public static final String TOC_SWITCH = "tocswitch";
	public static final String RANK_START = "rankstart";
	/**
	 * Set when a caption start is forwarded, so that the next endElement forwards an end event
	 * once and clears it.
	 */
	boolean capFlag = false;
	/**
	 * True only when TOC_SWITCH equals "Y"; it gates all depth, rank, guid and wlserial numbering.
	 */
	boolean switchYes = false;
	boolean switchNo = false;
	/**
	 * Set by each level-1 heading, so the first caption after it restarts rankT at 1.
	 */
	boolean flagH1 = false;
	String startRank;
	/**
	 * Depth string given to the last numbered caption, headCount plus one; heading levels compare
	 * against it to continue the caption numbering.
	 */
	String depthT;
	String myCaption;
	String myCapAtt;
	/**
	 * Level of the most recently numbered heading, 1 to 6.
	 */
	int headCount = 0;
	int depthNum = 0;
	/**
	 * Running sibling numbers per level; rank1 starts at RANK_START minus one, and each heading
	 * resets the ranks deeper than itself.
	 */
	int rank1;
	int rank2;
	int rank3;
	int rank4;
	int rank5;
	int rank6;
	/**
	 * Sibling counter shared by captions and by a heading that follows them at the same depth.
	 */
	int rankT;
	int h1Count = 0;
	int h2Count = 0;
	int h3Count = 0;
	int h4Count = 0;
	int h5Count = 0;
	int h6Count = 0;
	private UUIDFactory uuidFactory;
	/**
	 * Full-context strings in which headings are recognised; startDocument replaces the list from
	 * MATCH_CONTEXT_ELEMENTS.
	 */
	private List contextElements = new ArrayList();
	public static final String MATCH_CONTEXT_ELEMENTS = "matchContextElements";
	/**
	 * Set when a heading in a listed context starts, and cleared by the first heading close in
	 * endElement, so at most one level closes per end event.
	 */
	private boolean contextElementFlag = false;

	/**
	 * The SAXException from init is rethrown unchecked, so a failed setup aborts construction
	 * instead of leaving db, idTransform or uuidFactory null.
	 */
	public ContextHeadingPropagationFilter() {
		try {
			init();
		} catch (SAXException e) {

			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same setup as the no-argument constructor, with parent handed to the base filter first.
	 */
	public ContextHeadingPropagationFilter(XMLReader parent) {
		super(parent);

		try {
			init();
		} catch (SAXException e) {

			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Builds the DOM builder and identity transformer, registers every configuration key this
	 * filter reads, and creates the UUID source; each failure is converted to a SAXException.
	 */
	private void init() throws SAXException {
		try {
			db = dbf.newDocumentBuilder();
			idTransform = xformFactory.newTransformer();

		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		} catch (TransformerConfigurationException e1) {
			throw new SAXException(e1);
		}
		setRecognizedProperty(BEGINNING_OF_DOCUMENT);
		setRecognizedProperty(HEADING_ATTRIBUTE);
		setRecognizedProperty(ORDERED_LIST_OF_HEADINGS);
		setRecognizedProperty(CAPTION);
		setRecognizedProperty(TOC_SWITCH);
		setRecognizedProperty(RANK_START);
		setRecognizedProperty(MATCH_CONTEXT_ELEMENTS);

		try {
			uuidFactory = new UUIDFactory();
		} catch (Exception e1) {

			logSevere("Error creating UUIDFactory: " + e1.getMessage());

			throw new SAXException(e1);
		}
	}

	/**
	 * Validates the configuration before forwarding startDocument, so a missing key throws before
	 * any event reaches the downstream handler. MATCH_CONTEXT_ELEMENTS, BEGINNING_OF_DOCUMENT,
	 * HEADING_ATTRIBUTE, CAPTION, TOC_SWITCH and ORDERED_LIST_OF_HEADINGS are required, and
	 * RANK_START is required only when TOC_SWITCH is exactly "Y".
	 */
	public void startDocument() throws SAXException {
		if (this.propertyExists(MATCH_CONTEXT_ELEMENTS)) {
			contextElements = this.getListValue(MATCH_CONTEXT_ELEMENTS);
			if (!propertyExists(BEGINNING_OF_DOCUMENT)) {
				throw new SAXException(
						"The config file is missing the required parameter BEGINNING OF DOCUMENT. Fix the Config file and rerun");
			}
			if (!propertyExists(HEADING_ATTRIBUTE)) {
				throw new SAXException(
						"The config file is missing the required parameter HEADING_ATTRIBUTE. Fix the Config file and rerun");
			}
			if (!propertyExists(CAPTION)) {
				throw new SAXException(
						"The config file is missing the required parameter CAPTION. Fix the Config file and rerun");
			}
			if (!propertyExists(TOC_SWITCH)) {
				throw new SAXException(
						"The config file is missing the required parameter TOC_SWITCH. Fix the Config file and rerun");
			}
			// The comparison is case-sensitive, so "y" leaves numbering off.
			if (getStringValue(TOC_SWITCH).equals("Y")) {
				if (!propertyExists(RANK_START)) {
					throw new SAXException(
							"When TOC_SWITCH is set to &quot;Y&quot;, The config file should contain the parameter RANK_START. Add RANK_START to the Config file and rerun");
				} else {
					switchYes = true;
					startRank = this.getStringValue(RANK_START);
					// rank1 is stored one below RANK_START because each level-1 heading increments
					// it before use: RANK_START "5" gives rank1 4, and the first level-1 heading
					// gets rank 5. A non-integer value makes parseInt throw NumberFormatException.
					rank1 = Integer.parseInt(startRank);
					rank1--;
				}
			} else {
				// Only switchYes and rank1 are set here; rank2 to rank6, rankT and the counters
				// keep whatever values an earlier parse by this instance left.
				switchYes = false;
			}

			if (propertyExists(ORDERED_LIST_OF_HEADINGS)) {
				// headingLevel must be set before the first startElement, which reads its length
				// for every element.
				headingLevel = getListValue(ORDERED_LIST_OF_HEADINGS).toArray();
				super.startDocument();
			} else {
				throw new SAXException(
						"The config file is missing the required parameter ORDERED_LIST_OF_HEADINGS. Fix the Config file and rerun");
			}
		} else {
			throw new SAXException(
					"The config file is missing the MATCH CONTEXT ELEMENTS. Fix the Config file and rerun");
		}

	}

	public void endDocument() throws SAXException {

		super.endDocument();
	}

	/**
	 * Each element is checked in turn as a beginning-of-document marker, as a heading of levels 1
	 * to 6, and as a caption. eName is blanked for a captured heading and set to TITLE for a
	 * forwarded caption, and either value stops the final pass-through.
	 */
	public void startElement(String uri, String lName, String qName,
			Attributes attrs) throws SAXException {

		String eName = lName;
		// keep context of elements
		addElementContext(qName);
		// The marker test ignores context. getFullContext in the checks below already includes
		// this element, because addElementContext has just run.
		if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null
				&& attrs.getValue(getStringValue(HEADING_ATTRIBUTE)).equals(
						getStringValue(BEGINNING_OF_DOCUMENT))) {
			begDocFlag = true;
		}

		// A level-1 heading withholds the element, starts fresh Documents for all six levels and
		// empties all six text buffers, so a later replay carries only this heading and the deeper
		// ones that follow it.
		if (headingLevel.length >= 1) {
			if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null
					&& attrs.getValue(getStringValue(HEADING_ATTRIBUTE))
							.equals(headingLevel[LEVEL1])
					&& contextElements.contains(getFullContext())) {
				// check the context of an element and see if it is in the list
				// of elements provided to process
				if (!contextElementFlag
						&& contextElements.contains(getFullContext())) {
					contextElementFlag = true;
				}
				head1Flag = true;
				flagH1 = true;
				headLevel1 = db.newDocument();
				headLevel2 = db.newDocument();
				headLevel3 = db.newDocument();
				headLevel4 = db.newDocument();
				headLevel5 = db.newDocument();
				headLevel6 = db.newDocument();
				clearHeadingCharacters(h1Characters);
				clearHeadingCharacters(h2Characters);
				clearHeadingCharacters(h3Characters);
				clearHeadingCharacters(h4Characters);
				clearHeadingCharacters(h5Characters);
				clearHeadingCharacters(h6Characters);

				// processAttributes runs after the Documents are reset and flagH1 is set, and when
				// numbering is on it advances rank1 for this heading.
				h1Element = processAttributes(headLevel1.createElement(qName),
						attrs);
				// Blank names keep this start event out of the output; endElement swallows the
				// matching end.
				eName = "";
				qName = "";
			}
		}
		// Level 2 keeps the level-1 Document and resets only levels 2 to 6. Levels 3 to 6 follow
		// the same pattern, each resetting its own level and those below it. Example, with a
		// marker before each caption: h1 A, h2 B, caption, h2 C, caption replays A and B before
		// the first caption, then A and C before the second.
		if (headingLevel.length >= 2) {
			if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null
					&& attrs.getValue(getStringValue(HEADING_ATTRIBUTE))
							.equals(headingLevel[LEVEL2])
					&& contextElements.contains(getFullContext())) {
				// check the context of an element and see if it is in the list
				// of elements provided to process
				if (!contextElementFlag
						&& contextElements.contains(getFullContext())) {
					contextElementFlag = true;
				}
				head2Flag = true;
				headLevel2 = db.newDocument();
				headLevel3 = db.newDocument();
				headLevel4 = db.newDocument();
				headLevel5 = db.newDocument();
				headLevel6 = db.newDocument();

				clearHeadingCharacters(h2Characters);
				clearHeadingCharacters(h3Characters);
				clearHeadingCharacters(h4Characters);
				clearHeadingCharacters(h5Characters);
				clearHeadingCharacters(h6Characters);

				h2Element = processAttributes(headLevel2.createElement(qName),
						attrs);
				eName = "";
			}
		}
		if (headingLevel.length >= 3) {
			if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null
					&& attrs.getValue(getStringValue(HEADING_ATTRIBUTE))
							.equals(headingLevel[LEVEL3])
					&& contextElements.contains(getFullContext())) {
				// check the context of an element and see if it is in the list
				// of elements provided to process
				if (!contextElementFlag
						&& contextElements.contains(getFullContext())) {
					contextElementFlag = true;
				}
				head3Flag = true;
				headLevel3 = db.newDocument();
				headLevel4 = db.newDocument();
				headLevel5 = db.newDocument();
				headLevel6 = db.newDocument();

				clearHeadingCharacters(h3Characters);
				clearHeadingCharacters(h4Characters);
				clearHeadingCharacters(h5Characters);
				clearHeadingCharacters(h6Characters);

				h3Element = processAttributes(headLevel3.createElement(qName),
						attrs);
				eName = "";
			}
		}

		if (headingLevel.length >= 4) {
			if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null
					&& attrs.getValue(getStringValue(HEADING_ATTRIBUTE))
							.equals(headingLevel[LEVEL4])
					&& contextElements.contains(getFullContext())) {
				// check the context of an element and see if it is in the list
				// of elements provided to process
				if (!contextElementFlag
						&& contextElements.contains(getFullContext())) {
					contextElementFlag = true;
				}
				head4Flag = true;
				headLevel4 = db.newDocument();
				headLevel5 = db.newDocument();
				headLevel6 = db.newDocument();

				clearHeadingCharacters(h4Characters);
				clearHeadingCharacters(h5Characters);
				clearHeadingCharacters(h6Characters);

				h4Element = processAttributes(headLevel4.createElement(qName),
						attrs);
				eName = "";
			}
		}
		if (headingLevel.length >= 5) {
			if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null
					&& attrs.getValue(getStringValue(HEADING_ATTRIBUTE))
							.equals(headingLevel[LEVEL5])
					&& contextElements.contains(getFullContext())) {
				// check the context of an element and see if it is in the list
				// of elements provided to process
				if (!contextElementFlag
						&& contextElements.contains(getFullContext())) {
					contextElementFlag = true;
				}
				head5Flag = true;
				headLevel5 = db.newDocument();
				headLevel6 = db.newDocument();

				clearHeadingCharacters(h5Characters);
				clearHeadingCharacters(h6Characters);

				h5Element = processAttributes(headLevel5.createElement(qName),
						attrs);
				eName = "";
			}
		}
		// Level 6 resets only its own Document and buffer.
		if (headingLevel.length >= 6) {
			if (attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null
					&& attrs.getValue(getStringValue(HEADING_ATTRIBUTE))
							.equals(headingLevel[LEVEL6])
					&& contextElements.contains(getFullContext())) {
				// check the context of an element and see if it is in the list
				// of elements provided to process
				if (!contextElementFlag
						&& contextElements.contains(getFullContext())) {
					contextElementFlag = true;
				}
				head6Flag = true;
				headLevel6 = db.newDocument();

				clearHeadingCharacters(h6Characters);

				h6Element = processAttributes(headLevel6.createElement(qName),
						attrs);
				eName = "";
			}
		}

		// A caption counts only while begDocFlag is set. The null check short-circuits before
		// equals, and the single & then evaluates the equality and the flag together.
		if ((attrs.getValue(getStringValue(HEADING_ATTRIBUTE)) != null)
				&& (attrs.getValue(getStringValue(HEADING_ATTRIBUTE))
						.equals(getStringValue(CAPTION)) & begDocFlag == true)) {

			capFlag = true;
			// All six Documents are replayed in level order, directly before the caption start; a
			// Document that was reset and not yet filled holds no element and adds none.
			Dom2Sax(headLevel1);
			Dom2Sax(headLevel2);
			Dom2Sax(headLevel3);
			Dom2Sax(headLevel4);
			Dom2Sax(headLevel5);
			Dom2Sax(headLevel6);
			// Clearing the marker means later captions pass through without replay or numbering
			// until another marker element appears.
			begDocFlag = false;

			AttributesImpl atts = new AttributesImpl(attrs);
			// The first numbered caption after a level-1 heading gets rank 1 and each later one
			// adds one, at a depth one below the last heading's level. Example: a level-1 heading
			// followed by two captions gives ranks 1 and 2 at depth 2; a following level-2 heading
			// then gets rank 3 because depthT is "2".
			if (switchYes) {

				if (flagH1) {
					rankT = 1;
					flagH1 = false;
				} else {
					rankT++;
				}

				depthNum = headCount + 1;
				depthT = Integer.toString(depthNum);
				String rankCRec = Integer.toString(rankT);
				// A fresh UUID string per numbered caption becomes its guid and the source of
				// wlserial.
				String guidTI = uuidFactory.getUUID().toString();

				// create the WL-serial by dropping the first three characters
				// of a GUID and mapping the letters a-j to digits
				String wlserial = guidTI.substring(3, 13);
				String serialNum = wlserial.replaceAll("a", "1");
				serialNum = serialNum.replaceAll("b", "2");
				serialNum = serialNum.replaceAll("c", "3");
				serialNum = serialNum.replaceAll("d", "4");
				serialNum = serialNum.replaceAll("e", "5");
				serialNum = serialNum.replaceAll("f", "6");
				serialNum = serialNum.replaceAll("g", "7");
				serialNum = serialNum.replaceAll("h", "8");
				serialNum = serialNum.replaceAll("i", "9");
				serialNum = serialNum.replaceAll("j", "0");
				myCaption = attrs.getValue(getStringValue(HEADING_ATTRIBUTE));
				myCapAtt = getStringValue(HEADING_ATTRIBUTE);
				// The added attributes go on the AttributesImpl copy, so the incoming Attributes
				// object is left unchanged.
				atts.addAttribute(uri, "depth", "depth", "depth", depthT);
				atts.addAttribute(uri, "rank", "rank", "rank", rankCRec);
				atts.addAttribute(uri, "guid", "guid", "guid", guidTI);
				atts.addAttribute(uri, "wlserial", "wlserial", "wlserial",
						serialNum);
				super.startElement(uri, lName, eName, atts);

			} else {
				super.startElement(uri, lName, eName, attrs);
			}
			// TITLE marks the caption as already forwarded, so the pass-through below does not
			// send it twice.
			eName = "TITLE";
		}

		// A blank name (captured heading) or TITLE (forwarded caption) suppresses the
		// pass-through; every other element goes downstream with its original attributes.
		if ("".equals(eName) || eName.equals("TITLE")) {
		} else {
			super.startElement(uri, lName, eName, attrs);
		}

	}

	/**
	 * Copies every attribute onto the DOM element, using the qualified name when the local name is
	 * empty, and returns the same element. When numbering is on, an attribute whose value is one
	 * of the literal strings heading-level1 to heading-level6 updates the rank state and adds
	 * depth, rank and guid; these literals, not the configured headingLevel values, decide the
	 * level.
	 */
	private Element processAttributes(Element element, Attributes attrs) {
		if (attrs != null) {
			for (int i = 0; i < attrs.getLength(); i++) {
				String aName = attrs.getLocalName(i);
				String aValue = attrs.getValue(i);
				if ("".equals(aName)) {
					aName = attrs.getQName(i);
				}
				element.setAttribute(aName, attrs.getValue(i));

				if (switchYes) {
					// Six UUIDs are drawn for every attribute processed, and at most one of them
					// is attached.
					String guidH1 = uuidFactory.getUUID().toString();
					String guidH2 = uuidFactory.getUUID().toString();
					String guidH3 = uuidFactory.getUUID().toString();
					String guidH4 = uuidFactory.getUUID().toString();
					String guidH5 = uuidFactory.getUUID().toString();
					String guidH6 = uuidFactory.getUUID().toString();

					// A level-1 heading advances rank1, restarts every deeper rank and rankT at
					// zero, and always gets depth 1.
					if (aValue.equals("heading-level1")) {
						h1Count++;
						rank1++;
						rank2 = 0;
						rank3 = 0;
						rank4 = 0;
						rank5 = 0;
						rank6 = 0;
						rankT = 0;
						// a caption under a level-1 heading sits one level deeper
						headCount = 1;
						String rankRec = Integer.toString(rank1);
						depthNum = 1;
						String depth1 = Integer.toString(depthNum);
						element.setAttribute("depth", depth1);
						element.setAttribute("rank", rankRec);
						element.setAttribute("guid", guidH1);

					} else if (aValue.equals("heading-level2")) {

						// headCount records the level, so the next caption's depth is one deeper.
						headCount = 2;

						h2Count++;
						if (h2Count > 1) {
							h3Count = 0;
							h4Count = 0;
							h5Count = 0;
							h6Count = 0;
						}

						// adjust rank
						depthNum++;
						// rank2 counts level-2 headings since the last level-1 heading, which
						// resets it to zero.
						rank2++;
						rank3 = 0;
						rank4 = 0;
						rank5 = 0;
						rank6 = 0;

						String depth2 = Integer.toString(headCount);
						// When the last numbered caption sat at this same depth, the heading takes
						// the number after those captions: captions at depth 2 with rankT 2 give
						// this heading rank 3. depthT is null until the first numbered caption.
						if (depthT != null) {
							if (depthT.equals(depth2)) {
								rankT++;
								rank2 = rankT;
							} else {
								rankT = 0;
							}
						}

						String rankRec = Integer.toString(rank2);
						element.setAttributeNS("", "depth", depth2);
						element.setAttributeNS("", "rank", rankRec);
						element.setAttributeNS("", "guid", guidH2);

						// rankT restarts so that the captions following this heading count from 1.
						rankT = 0;

					} else if (aValue.equals("heading-level3")) {

						// Levels 3 to 6 repeat the level-2 steps with their own rank field and a
						// depth equal to the level.
						headCount = 3;

						h3Count++;
						if (h3Count > 1) {
							h4Count = 0;
							h5Count = 0;
							h6Count = 0;
						}

						// adjust rank
						depthNum++;
						rank3++;
						rank4 = 0;
						rank5 = 0;
						rank6 = 0;

						String depth3 = Integer.toString(headCount);
						if (depthT != null) {
							if (depthT.equals(depth3)) {
								rankT++;
								rank3 = rankT;
							} else {
								rankT = 0;
							}
						}

						String rankRec = Integer.toString(rank3);
						element.setAttributeNS("", "depth", depth3);
						element.setAttributeNS("", "rank", rankRec);
						element.setAttributeNS("", "guid", guidH3);

						rankT = 0;

					} else if (aValue.equals("heading-level4")) {

						headCount = 4;
						h4Count++;

						if (h4Count > 1) {
							h5Count = 0;
							h6Count = 0;
						}

						// adjust rank
						depthNum++;
						rank4++;
						rank5 = 0;
						rank6 = 0;

						String depth4 = Integer.toString(headCount);

						if (depthT != null) {
							if (depthT.equals(depth4)) {
								rankT++;
								rank4 = rankT;
							} else {
								rankT = 0;
							}
						}

						String rankRec = Integer.toString(rank4);
						element.setAttributeNS("", "depth", depth4);
						element.setAttributeNS("", "rank", rankRec);
						element.setAttributeNS("", "guid", guidH4);

						rankT = 0;

					} else if (aValue.equals("heading-level5")) {

						headCount = 5;
						h5Count++;

						if (h5Count > 1) {
							h6Count = 0;
						}

						// adjust rank
						depthNum++;
						rank5++;
						rank6 = 0;

						String depth5 = Integer.toString(headCount);

						if (depthT != null) {
							if (depthT.equals(depth5)) {
								rankT++;
								rank5 = rankT;
							} else {
								rankT = 0;
							}
						}

						String rankRec = Integer.toString(rank5);
						element.setAttributeNS("", "depth", depth5);
						element.setAttributeNS("", "rank", rankRec);
						element.setAttributeNS("", "guid", guidH5);

						rankT = 0;

					} else if (aValue.equals("heading-level6")) {

						headCount = 6;
						h6Count++;
						if (h6Count > 1) {

						}

						// adjust rank
						depthNum++;
						rank6++;

						String depth6 = Integer.toString(headCount);

						if (depthT != null) {
							if (depthT.equals(depth6)) {
								rankT++;
								rank6 = rankT;
							} else {
								rankT = 0;
							}
						}

						String rankRec = Integer.toString(rank6);
						element.setAttributeNS("", "depth", depth6);
						element.setAttributeNS("", "rank", rankRec);
						element.setAttributeNS("", "guid", guidH6);

						rankT = 0;
					}
				}
			}
		}

		return element;
	}

	/**
	 * Empties the buffer in place, so the same StringBuffer objects are reused for every heading.
	 */
	private void clearHeadingCharacters(StringBuffer buffer) {
		if (buffer.length() > 0) {
			buffer.delete(0, buffer.length());
		}
	}

	/**
	 * Closes a captured heading, forwards a caption's end once, and otherwise passes the event
	 * through. removeElementContext runs only after every getFullContext check below.
	 */
	public void endElement(String uri, String sName, String qName)
			throws SAXException {

		if (head1Flag) {
			// first check the flag and the context
			if (head1Flag
					&& contextElementFlag
					&& contextElements.contains(this.getFullContext())) {
				contextElementFlag = false;
				head1Flag = false;
				// The buffered text becomes a single text node inside the element, and the element
				// becomes the Document's root, ready for Dom2Sax.
				if (h1Element != null) {
					Node text = headLevel1.createTextNode(h1Characters
							.toString());
					h1Element.appendChild(text);
					headLevel1.appendChild(h1Element);
					// Renaming to heading swallows this end event, matching the suppressed start.
					sName = "heading";
				}
			}
		}


		// The level-1 branch above clears contextElementFlag, so a lower level cannot also close
		// in the same call; the checks run from level 1 down.
		if (head2Flag) {
			if (head2Flag
					&& contextElementFlag
					&& contextElements.contains(this.getFullContext())) {
				contextElementFlag = false;
				head2Flag = false;

				if (h2Element != null) {

					Node text = headLevel2.createTextNode(h2Characters
							.toString());

					h2Element.appendChild(text);
					headLevel2.appendChild(h2Element);
					sName = "heading";

				}
			}
		}

		if (head3Flag) {
			if (head3Flag
					&& contextElementFlag
					&& contextElements.contains(this.getFullContext())) {
				contextElementFlag = false;
				head3Flag = false;

				if (h3Element != null) {
					Node text = headLevel3.createTextNode(h3Characters
							.toString());
					h3Element.appendChild(text);
					headLevel3.appendChild(h3Element);
					sName = "heading";
				}
			}
		}

		if (head4Flag) {
			if (head4Flag
					&& contextElementFlag
					&& contextElements.contains(this.getFullContext())) {
				contextElementFlag = false;
				head4Flag = false;

				if (h4Element != null) {
					Node text = headLevel4.createTextNode(h4Characters
							.toString());
					h4Element.appendChild(text);
					headLevel4.appendChild(h4Element);
					sName = "heading";
				}
			}
		}
		if (head5Flag) {
			if (head5Flag
					&& contextElementFlag
					&& contextElements.contains(this.getFullContext())) {
				contextElementFlag = false;
				head5Flag = false;

				if (h5Element != null) {
					Node text = headLevel5.createTextNode(h5Characters
							.toString());
					h5Element.appendChild(text);
					headLevel5.appendChild(h5Element);
					sName = "heading";
				}
			}
		}
		if (head6Flag) {
			if (head6Flag
					&& contextElementFlag
					&& contextElements.contains(this.getFullContext())) {
				contextElementFlag = false;
				head6Flag = false;

				if (h6Element != null) {
					Node text = headLevel6.createTextNode(h6Characters
							.toString());
					h6Element.appendChild(text);
					headLevel6.appendChild(h6Element);
					sName = "heading";
				}
			}
		}

		// The first endElement after a forwarded caption start sends its end event, then
		// suppresses the general forward below so the event is not sent twice.
		if (capFlag) {
			capFlag = false;
			super.endElement(uri, sName, qName);
			sName = "heading";
		}

		// Any end whose sName was changed to heading is dropped; all others pass on with the names
		// received.
		if (!sName.equals("heading")) {
			super.endElement(uri, sName, qName);
		}
		this.removeElementContext();
	}

	/**
	 * Text goes to the buffer of the lowest-numbered open heading level and is kept out of the
	 * output; with no heading open, it passes straight through. Example: with head1Flag and
	 * head2Flag both set, the text lands in h1Characters.
	 */
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (head1Flag) {
			h1Characters.append(ch, start, length);
		} else if (head2Flag) {
			h2Characters.append(ch, start, length);
		} else if (head3Flag) {
			h3Characters.append(ch, start, length);
		} else if (head4Flag) {
			h4Characters.append(ch, start, length);
		} else if (head5Flag) {
			h5Characters.append(ch, start, length);
		} else if (head6Flag) {
			h6Characters.append(ch, start, length);
		} else {
			super.characters(ch, start, length);
		}

	}

	/**
	 * Turns a DOM node into SAX events with the identity transformer, sending them through a
	 * FragmentFilter that wraps the current content handler, so the replayed headings join the
	 * live output. A TransformerException is rethrown as a SAXException that carries only its
	 * message.
	 */
	private void Dom2Sax(Node document) throws SAXException {
		Source input = new DOMSource(document);
		Result output = new SAXResult(new FragmentFilter(getContentHandler()));
		try {
			idTransform.transform(input, output);
		} catch (TransformerException e) {
			throw new SAXException(e.getMessage());
		}
	}

}
