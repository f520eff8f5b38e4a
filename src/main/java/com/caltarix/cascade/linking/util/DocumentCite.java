/*
 * Models one citation found in a document: where it sits (record number, offset, length) plus its
 * publication and cite metadata, kept in public fields with matching accessors. It renders the
 * cite as an inline element, either as begin and end tag strings or as start and end element
 * events, adding each attribute only when its field holds a set value. compareTo orders cites by
 * position so a list of them can be sorted, with the longest cite first among those starting at
 * the same place. The event methods read an element name kept on the object, which
 * getStartElementEvent(String) can replace, while the tag strings always use the fixed name.
 */
package com.caltarix.cascade.linking.util;

import com.caltarix.cascade.util.EndElementEvent;
import com.caltarix.cascade.util.StartElementEvent;

import java.io.Serializable;

/**
 *  This object represents a citation within the document.
 * This object also provides methods that output the
 * inline cascade.cite element associated with a given Cite Object,
 * either as tag strings or as element events.
 */
public class DocumentCite implements Comparable, Serializable {

	/** The name of the cascade.cite element. */
	public static final String CITE_ELEMENT_NAME = "cascade.cite";

	/** Open bracket */
	public static final String LESS_THAN = "<";

	/** Close bracket */
	public static final String GREATER_THAN = ">";

	/** Forward slash */
	public static final String FORWARD_SLASH = "/";

	/** Equal sign */
	public static final String EQUAL = "=";

	/** Single space */
	public static final String SPACE = " ";

	/** Double Quote character */
	public static final String QUOTE = "\"";
	
	
	/** cascade.cite element name */
	public static final String ELEMENT_NAME = "cascade.cite";

	/** TLR class element attribute */
	public static final String ATTR_CLASS = "tlr-class";

	/** TLR class element attribute value */
	public static final String VALUE_ATTR_CLASS = "hypertext-ref";

	/** Creator element attribute */
	public static final String ATTR_CREATOR = "creator";

	/** Timestamp element attribute */
	public static final String ATTR_TIMESTAMP = "timestamp";

	/** Recordnumber element attribute */
	public static final String ATTR_RECORDNUMBER = "recordnumber";

	/** Offset element attribute */
	public static final String ATTR_OFFSET = "offset";

	/** Length element attribute */
	public static final String ATTR_LENGTH = "length";

	/** Publication code element attribute */
	public static final String ATTR_PUBCODE = "pubid";

	/** Pubname element attribute */
	public static final String ATTR_PUBNAME = "pubname";

	/** Title element attribute */
	public static final String ATTR_TITLE = "title";

	/** Volume element attribute */
	public static final String ATTR_VOLUME = "vol";

	/** Issue element attribute */
	public static final String ATTR_ISSUE = "issue";

	/** Number element attribute */
	public static final String ATTR_NO = "no";

	/** Page element attribute */
	public static final String ATTR_PAGE = "page";

	/** Pointpage element attribute */
	public static final String ATTR_POINTPAGE = "tanchor";

	/** Citation style element attribute */
	public static final String ATTR_CITESTYLE = "cite.format";
	
	/** Document type element attribute */
	public static final String ATTR_DOCUMENTTYPE = "ttype";

	/** Document UUID element attribute */
	public static final String ATTR_DOCUUID = "tuuid";

	/** Document Cite element attribute */
	public static final String ATTR_DOCCITE = "normalizedcite";

	/** Distance from title element attribute */
	public static final String ATTR_DISTFROMTITLE = "distfromtitle";
	

	/**
	 * String fields left null are omitted from both the tag string and the start event; the
	 * numeric fields start at -1 as their unset value.
	 */
	public String creator = null;
	public String timestamp = null;
	/**
	 * Neither constructor sets this, so it stays -1 and is left out of the output until
	 * setRecordnumber is called; it is also the first key compared in compareTo.
	 */
	public long recordnumber = -1;
	/**
	 * Offset and length are written only when positive, so both the -1 default and a value of 0
	 * leave the attribute out.
	 */
	public int offset = -1;
	public int length = -1;
	public String pubcode = null;
	public String pubname = null;
	
	public String title = null;
	
	public String volume = null;
	public String articleNo = null;
	public String page = null;
	/**
	 * No constructor takes this; only setIssue fills it.
	 */
	public String issue = null;
	public String pointpage = null;
	public String citestyle = null;
	public String doctype = null;
	public String doccite = null;
	public String docuuid = null;

	/**
	 * getBeginTag writes this even at its -1 default, but getStartElementEvent writes it only when
	 * it is 0 or more.
	 */
	public long distanceFromTitle = -1;
	
	/**
	 * Element name used by the event methods. It starts as the fixed cite element name and is
	 * replaced by getStartElementEvent(String), so the new name stays for later event calls.
	 */
	private String citeElementName = ELEMENT_NAME;
	

	/**
	 * Leaves every field at its default, so the output holds only the class attribute, plus
	 * distfromtitle in the tag string, until setters are called.
	 */
	public DocumentCite() {
	}

	/**
	 * Copies each argument into its same-named field, with articleNo taking the number argument;
	 * record number, issue, document UUID and distance from title stay unset.
	 */
	public DocumentCite(
		String creator,
		String timestamp,
		int offset,
		int length,
		String pubcode,
		String pubname,
		String title,
		String volume,
		String articleNo,
		String page,
		String pointpage,
		String citestyle,
		String doctype,
		String doccite) {
			this.creator = creator;
			this.timestamp = timestamp;
			this.offset = offset;
			this.length = length;
			this.pubcode = pubcode;
			this.pubname = pubname;
			this.title  = title;
			this.volume = volume;
			this.articleNo = articleNo;
			this.page = page;
			this.pointpage = pointpage;
			this.citestyle = citestyle;
			this.doctype = doctype;
			this.doccite = doccite;
	}

	public DocumentCite(
		String creator,
		String timestamp,
		int offset,
		int length,
		String pubcode,
		String pubname,
		String title,
		String volume,
		String no,
		String page,
		String pointpage,
		String citestyle,
		String doctype,
		String doccite,
		String docuuid) {
			// Delegates to the fourteen-argument constructor so the shared fields are assigned in
			// one place, then adds the document UUID.
			this(creator, timestamp, offset, length, pubcode, pubname, title, volume, no, page, pointpage, citestyle, doctype, doccite);
	
			this.docuuid = docuuid;
	}

	
	public String getCreator() {
		return creator;
	}
	public String getTimestamp() {
		return timestamp;
	}
	/**
	 * Returns -1 when never set, which sorts before any positive record number in compareTo.
	 */
	public long getRecordnumber() {
		return recordnumber;
	}
	public int getOffset() {
		return offset;
	}
	public int getLength() {
		return length;
	}
	public String getPubcode() {
		return pubcode;
	}
	public String getPubname() {
		return pubname;
	}
	public String getTitle() {
		return title;
	}
	public String getVolume() {
		return volume;
	}
	public String getPage() {
		return page;
	}
	public String getArticleNo() {
		return articleNo;
	}
	public String getIssue() {
		return issue;
	}
	public String getCitestyle() {
		return citestyle;
	}
	public String getDoctype() {
		return doctype;
	}
	public String getDoccite() {
		return doccite;
	}
	
	public long getDistanceFromTitle() {
		return distanceFromTitle;
	}
	
	public String getDocuuid() {
		return docuuid;
	}

	/**
	 * Setters only store the value and check nothing; setting a String field to null removes its
	 * attribute from later output.
	 */
	public void setCreator(String creator) {
		this.creator = creator;
	}
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
	public void setRecordnumber(long recordnumber) {
		this.recordnumber = recordnumber;
	}
	public void setOffset(int offset) {
		this.offset = offset;
	}
	public void setLength(int length) {
		this.length = length;
	}
	public void setPubcode(String pubcode) {
		this.pubcode = pubcode;
	}
	public void setPubname(String pubname) {
		this.pubname = pubname;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setVolume(String volume) {
		this.volume = volume;
	}
	public void setIssue(String issue) {
		this.issue = issue;
	}
	public void setPage(String page) {
		this.page = page;
	}
	public void setArticleNo(String articleNumber) {
		this.articleNo = articleNumber;
	}
	public void setCitestyle(String citestyle) {
		this.citestyle = citestyle;
	}
	public void setDoctype(String doctype) {
		this.doctype = doctype;
	}
	public void setDistanceFromTitle(long dist) {
		this.distanceFromTitle = dist;
	}
	public void setDoccite(String doccite) {
		this.doccite = doccite;
	}
	public void setDocuuid(String docuuid) {
		this.docuuid = docuuid;
	}

	/**
	 * Return the begin tag of the cascade.cite element as a string.
	 *  @return String
	 */
	public String getBeginTag() {
		// Built by string concatenation with a space after every attribute, so with only creator
		// "x" set the result is <cascade.cite tlr-class="hypertext-ref" creator="x"
		// distfromtitle="-1" >.
		String beginTag = null;

		beginTag = LESS_THAN + CITE_ELEMENT_NAME + SPACE + ATTR_CLASS + EQUAL + QUOTE + VALUE_ATTR_CLASS + QUOTE + SPACE;
		if(null != creator){
			beginTag = beginTag + ATTR_CREATOR + EQUAL + QUOTE + getCreator() + QUOTE + SPACE;
		}
		if(null != timestamp){
			beginTag = beginTag + ATTR_TIMESTAMP + EQUAL + QUOTE + getTimestamp() + QUOTE + SPACE;
		}
		// Numeric attributes are written only for positive values; the -1 defaults and 0 both skip
		// them.
		if (recordnumber > 0) {
			beginTag = beginTag + ATTR_RECORDNUMBER + EQUAL + QUOTE + getRecordnumber() + QUOTE + SPACE;
		}
		if (offset > 0) {
			beginTag = beginTag + ATTR_OFFSET + EQUAL + QUOTE + getOffset() + QUOTE + SPACE;
		}
		if(length > 0){
			beginTag = beginTag + ATTR_LENGTH + EQUAL + QUOTE + getLength() + QUOTE + SPACE;
		}
		if(null != pubcode){
			beginTag = beginTag + ATTR_PUBCODE + EQUAL + QUOTE + getPubcode() + QUOTE + SPACE;
		}
		if(null != pubname){
			beginTag = beginTag + ATTR_PUBNAME + EQUAL + QUOTE + getPubname() + QUOTE + SPACE;
		}
		if(null != title){
			beginTag = beginTag + ATTR_TITLE + EQUAL + QUOTE + getTitle() + QUOTE + SPACE;
		}
		// Here issue comes before volume, while the event version adds it after page, so attribute
		// order differs between the two outputs.
		if(null != issue){
			beginTag = beginTag + ATTR_ISSUE + EQUAL + QUOTE + getIssue() + QUOTE + SPACE;
		}		
		if(null != volume){
			beginTag = beginTag + ATTR_VOLUME + EQUAL + QUOTE + getVolume() + QUOTE + SPACE;
		}
		if(null != page){
			beginTag = beginTag + ATTR_PAGE + EQUAL + QUOTE + getPage() + QUOTE + SPACE;
		}
		if(null != citestyle){
			beginTag = beginTag + ATTR_CITESTYLE + EQUAL + QUOTE + getCitestyle() + QUOTE + SPACE;
		}
		if(null != doctype){
			beginTag = beginTag + ATTR_DOCUMENTTYPE + EQUAL + QUOTE + getDoctype() + QUOTE + SPACE;
		}
		if(null != docuuid){
			beginTag = beginTag + ATTR_DOCUUID + EQUAL + QUOTE + getDocuuid() + QUOTE + SPACE;
		}
		if(null != doccite){
			beginTag = beginTag + ATTR_DOCCITE + EQUAL + QUOTE + getDoccite() + QUOTE + SPACE;
		}		
		// add the distance from title attribute
		beginTag = beginTag + ATTR_DISTFROMTITLE + EQUAL + QUOTE + getDistanceFromTitle() + QUOTE + SPACE;
		
		// The distfromtitle attribute just above is added with no condition, so "-1" appears when
		// the distance was never set.
		beginTag = beginTag + GREATER_THAN;

		return beginTag;
	}

	/**
	 * Return the end tag of the cascade.cite element as a string.
	 *  @return String
	 */
	public String getEndTag() {
		String endTag = null;

		// Uses the fixed element name rather than citeElementName, so it pairs with getBeginTag
		// and not with the event methods.
		endTag = LESS_THAN + FORWARD_SLASH + CITE_ELEMENT_NAME + GREATER_THAN;

		return endTag;
	}

	/**
	 *  Get a StartElementEvent to represent this cite.
	 * @param citeElement the name to use for the cite element
	 */
	public StartElementEvent getStartElementEvent(String citeElement) {
		// The name is stored on the object, so the following getEndElementEvent and any later
		// no-argument getStartElementEvent use it too; call this before the end event for the two
		// names to match.
		this.citeElementName = citeElement;
		return getStartElementEvent();
	}

	/**
	 *  Get a StartElementEvent to represent this cite.
	 *  @return StartElementEvent
	 */
	public StartElementEvent getStartElementEvent() {
		// Every attribute gets an empty namespace URI, its name as both local and qualified name,
		// and the CDATA type.
		StartElementEvent se = new StartElementEvent();
		
		se.setLocalName(citeElementName);
		se.setQName(citeElementName);
		se.setUri("");		
		se.addAttribute("", ATTR_CLASS, ATTR_CLASS, "CDATA", VALUE_ATTR_CLASS);
		
		if(null != creator){
			se.addAttribute("", ATTR_CREATOR, ATTR_CREATOR, "CDATA", getCreator());
		}
		if(null != timestamp){
			se.addAttribute("", ATTR_TIMESTAMP, ATTR_TIMESTAMP, "CDATA", getTimestamp());
		}
		if (recordnumber > 0) {
			// Numbers become attribute strings by concatenating them with an empty string.
			se.addAttribute("", ATTR_RECORDNUMBER, ATTR_RECORDNUMBER, "CDATA", "" + getRecordnumber());
		}
		if (offset > 0) {
			se.addAttribute("", ATTR_OFFSET, ATTR_OFFSET, "CDATA", "" + getOffset());
		}
		if(length > 0){
			se.addAttribute("", ATTR_LENGTH, ATTR_LENGTH, "CDATA", "" + getLength());
		}
		if(null != pubcode){
			se.addAttribute("", ATTR_PUBCODE, ATTR_PUBCODE, "CDATA", "" + getPubcode());
		}
		if(null != pubname){
			se.addAttribute("", ATTR_PUBNAME, ATTR_PUBNAME, "CDATA", "" + getPubname());
		}
		if(null != title){
			se.addAttribute("", ATTR_TITLE, ATTR_TITLE, "CDATA", "" + getTitle());
		}
		if(null != volume){
			se.addAttribute("", ATTR_VOLUME, ATTR_VOLUME, "CDATA", "" + getVolume());
		}
		if(null != page){
			se.addAttribute("", ATTR_PAGE, ATTR_PAGE, "CDATA", "" + getPage());
		}
		if(null != issue){
			se.addAttribute("", ATTR_ISSUE, ATTR_ISSUE, "CDATA", "" + getIssue());
		}
		if(null != citestyle){
			se.addAttribute("", ATTR_CITESTYLE, ATTR_CITESTYLE, "CDATA", "" + getCitestyle());
		}
		if(null != doctype){
			se.addAttribute("", ATTR_DOCUMENTTYPE, ATTR_DOCUMENTTYPE, "CDATA", "" + getDoctype());
		}
		if(null != docuuid){
			se.addAttribute("", ATTR_DOCUUID, ATTR_DOCUUID, "CDATA", "" + getDocuuid());
		}		
		if(null != doccite){
			se.addAttribute("", ATTR_DOCCITE, ATTR_DOCCITE, "CDATA", "" + getDoccite());
		}		
		// Unlike getBeginTag, the distance is added only when 0 or more, so the -1 default is left
		// out here.
		if(distanceFromTitle > -1){
			se.addAttribute("", ATTR_DISTFROMTITLE, ATTR_DISTFROMTITLE, "CDATA", "" + getDistanceFromTitle());
		}		
		return se;
	}

	/**
	 *  Get an EndElementEvent to represent this cite.
	 *  @return EndElementEvent
	 */
	public EndElementEvent getEndElementEvent() {
		// Takes the current citeElementName, so it matches the name given to the most recent
		// getStartElementEvent(String).
		EndElementEvent ee = new EndElementEvent();
		
		ee.setLocalName(citeElementName);
		ee.setQName(citeElementName);
		ee.setUri("");
		
		return ee;
	}

	/**
	 * Orders cites by record number, then by offset. Cites at the same
	 * record number and offset are ordered with the longer one first.
	 */
	public int compareTo(Object obj1) {
		// The cast is unchecked, so comparing with any object that is not a DocumentCite throws
		// ClassCastException.
		DocumentCite sibling = (DocumentCite) obj1;
		
		// At the same record and offset the longer cite sorts first: lengths 10 against 3 give -1,
		// 3 against 10 give 1, and equal lengths give 0.
		if ((getRecordnumber() == sibling.getRecordnumber()) && (getOffset() == sibling.getOffset())){
			if (getLength() > sibling.getLength()){
				return -1;
			} else if (getLength() < sibling.getLength()){
				return 1;
			} else {
				return 0;
			}
		} else if (getRecordnumber() < sibling.getRecordnumber()){
			return -1;
		} else if (getRecordnumber() == sibling.getRecordnumber() && getOffset() < sibling.getOffset()){
			return -1;
		} else {
			// Reached when this record is greater, or the record is equal and this offset is
			// greater; for example record 2 offset 0 against record 1 offset 9 gives 1.
			return 1;
		}
	}
}
