package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.BatchFilterReporter;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Rewrites QUERY_VW_RESTRICT and VIEW_EXPRESSION text by regex in collections whose
 * COLLECTION_NAME matches a pattern, and builds an XML-like report of the changes.
 */
public class ModifyViewDefFilter extends TLRFilterBase
	implements BatchFilterReporter {

	public static final String COLLECTION_NAME_PATTERN = "collection-name-pattern";
	public static final String QUERY_VIEW_RESTRICTION_SEARCH_PATTERN = "query-view-restriction-search-pattern";
	public static final String QUERY_VIEW_RESTRICTION_REPLACE_PATTERN = "query-view-restriction-replace-pattern";
	public static final String VIEW_EXPRESSION_SEARCH_PATTERN = "view-expression-search-pattern";
	public static final String VIEW_EXPRESSION_REPLACE_PATTERN = "view-expression-replace-pattern";
	public static final String CASE_SENSITIVE = "case-sensitive";

	private String qvrSearchValue;
	private String qvrReplaceValue;
	private String veSearchValue;
	private String veReplaceValue;
	private String collectionNameValue;
	private boolean collectionMatchFlag;
	private boolean collectionExistsFlag;
	private boolean caseSensitiveFlag;

	private StringBuffer processingReport;
	private String processingStatus;
	private String content;
	
	public ModifyViewDefFilter()
	{
		super();
		init();
	}

	public ModifyViewDefFilter(XMLReader parent)
	{
		super(parent);
		init();
	}

	private void init()
	{
		setRecognizedProperty(COLLECTION_NAME_PATTERN);  // add the property constants to this list
		setRecognizedProperty(CASE_SENSITIVE);
		setRecognizedProperty(QUERY_VIEW_RESTRICTION_SEARCH_PATTERN);
		setRecognizedProperty(QUERY_VIEW_RESTRICTION_REPLACE_PATTERN);
		setRecognizedProperty(VIEW_EXPRESSION_SEARCH_PATTERN);
		setRecognizedProperty(VIEW_EXPRESSION_REPLACE_PATTERN);
	}

	/**
	 * Only the collection name pattern is required. A missing replace value becomes "", so matches
	 * are deleted. case-sensitive defaults to true.
	 */
	public void startDocument() throws SAXException
	{
		if (propertyExists(COLLECTION_NAME_PATTERN))
		{
			collectionNameValue = getStringValue(COLLECTION_NAME_PATTERN);
			qvrSearchValue = getStringValue(QUERY_VIEW_RESTRICTION_SEARCH_PATTERN);
			if(qvrSearchValue == null)
			{
				qvrSearchValue = new String("");
			}
			qvrReplaceValue = getStringValue(QUERY_VIEW_RESTRICTION_REPLACE_PATTERN);
			if(qvrReplaceValue == null)
			{
				qvrReplaceValue = new String("");
			}
			veSearchValue = getStringValue(VIEW_EXPRESSION_SEARCH_PATTERN);
			if(veSearchValue == null)
			{
				veSearchValue = new String("");
			}
			veReplaceValue = getStringValue(VIEW_EXPRESSION_REPLACE_PATTERN);
			if(veReplaceValue == null)
			{
				veReplaceValue = new String("");
			}
			caseSensitiveFlag = getBooleanValue(CASE_SENSITIVE, true);
			collectionMatchFlag = false;
			collectionExistsFlag = false;
			processingReport = new StringBuffer();
			processingStatus = new String();
			content = "";
			processingStatus = "OK";
			super.startDocument();
		}
		else
		{
			logSevere("The " + COLLECTION_NAME_PATTERN + " parameter is missing for ModifyViewDefFilter.");
			throw new SAXException("The " + COLLECTION_NAME_PATTERN + " parameter is missing for ModifyViewDefFilter.");
		}
	}

	public String getProcessingReport()
	{
		return processingReport.toString();
	}

	public String getStatus()
	{
		return processingStatus;
	}	
	/** 
	* This is the SAX startElement event.  It is called when the parser has found a tag in the input document, for example <INSTANCE_NAME>.  
	*/
	public void startElement(String uri, String localName, String qName,
				org.xml.sax.Attributes atts)
	throws SAXException
	{
		// Text is held until the end tag, so only text received since the most recent start tag is
		// emitted for an element.
		content = ""; //Reset the content; each characters event appends to it.
		if (qName.equals("COLLECTION_NAME"))
		{
			// A match applies only to the elements that follow this COLLECTION_NAME, up to the
			// next one.
			collectionMatchFlag = false;
		}
		super.startElement(uri, localName, qName, atts);
	}

	/** 
	* This is the SAX characters event.  It is called when the parser has found the text between the start and end tags of an XML tag.  
	*/
	public void characters(char[] ch, int start, int length)
	throws SAXException
	{
		content = content + new String(ch, start, length);
	}	

	/** 
	* This is the SAX endElement event.  It is called when the parser has found the end of an XML tag, for example </INSTANCE_NAME>.  
	*/
	public void endElement(String uri, String localName, String qName)
	throws SAXException
	{
		if (qName.equals("COLLECTION_NAME"))
		{
			if (!caseSensitiveFlag)
			{
				// matches() needs the whole name to match, not a substring. Case is ignored
				// by compiling the pattern case-insensitively.
				if(Pattern.compile(collectionNameValue, Pattern.CASE_INSENSITIVE).matcher(content.toString()).matches())  //Check the name of the collection to determine if these are the filters I should run
				{
					collectionMatchFlag = true;
					collectionExistsFlag = true;
				}
			}
			else
			{
				if(Pattern.matches(collectionNameValue, content.toString()))  //Check the name of the collection to determine if these are the filters I should run
				{
					collectionMatchFlag = true;
					collectionExistsFlag = true;
				}
			}
		}
		// collectionExistsFlag is never cleared within a document, so one match anywhere before
		// the set ends avoids the error.
		if (qName.equals("COLLECTION_SET"))
		{
			if (!collectionExistsFlag)
			{
				processingReport.append("<report>ERROR: Collection " + collectionNameValue + " does not exist in this collection set.</report>");
				processingStatus = "FAILED";
			}
		}
		// An empty search value skips replacement. The text then goes through the final else
		// unchanged, unless a non-empty replace value makes it an error below.
		if (collectionMatchFlag && qName.equals("QUERY_VW_RESTRICT") && !"".equals(qvrSearchValue))  //Make sure a value to use as a search string has been provided
		{
			String qvrContent = new String(content); //Store the before value of the Query_View_Restriction for use in the processing report.
			//since we found the collection name
			if (!caseSensitiveFlag)
			{
				Pattern myPattern = Pattern.compile(qvrSearchValue, Pattern.CASE_INSENSITIVE);
				String afterContent = myPattern.matcher(qvrContent).replaceAll(qvrReplaceValue);
				// The limit is checked after replacement, and going over it aborts the whole
				// parse.
				if (afterContent.length() > 1024)
				{
					logSevere("New QUERY_VIEW_RESTRICT value exceeded the maximum of 1024 characters.");
					throw new SAXException("New QUERY_VIEW_RESTRICT value exceeded the maximum of 1024 characters.");
				}
				// Only the replaced text is written. The original characters were buffered and are
				// not forwarded.
				super.characters(afterContent.toCharArray(), 0, afterContent.length());
				// No change counts as a warning. An earlier FAILED status is kept.
				if(content.equals(afterContent))
				{
					processingReport.append("<report>WARNING: Query View Restriction Search Value was not found in collection " + collectionNameValue + ".</report>");
					processingStatus = processingStatus.equals("FAILED") ? "FAILED" : "OK";
				}
				else
				{
				// The & is escaped first so the entities added next are not escaped again, e.g.
				// "a<b&c" becomes "a&lt;b&amp;c".
				if (content!=null)
					{processingReport.append("<report>" + 
							collectionNameValue + " Query View Restriction before value = " + 
							qvrContent.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;") + "</report>");}
				if (afterContent!=null)			
					{processingReport.append("<report>" + 
							collectionNameValue + " Query View Restriction after value = " + 
							afterContent.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;") + "</report>");}			
				if (!processingStatus.equals("OK"))
				{
					processingStatus = "FAILED";
				}
				else
				{
					processingStatus = "OK";
				}
				}
			}
			else
			{
				// String.replaceAll treats the search value as a regex, and $ or \ in the
				// replacement as group references.
				String afterContent = qvrContent.replaceAll(qvrSearchValue, qvrReplaceValue);
				if (afterContent.length() > 1024)
				{
					logSevere("New QUERY_VIEW_RESTRICT value exceeded the maximum of 1024 characters.");
					throw new SAXException("New QUERY_VIEW_RESTRICT value exceeded the maximum of 1024 characters.");
				}
				super.characters(afterContent.toCharArray(), 0, afterContent.length());
				if(content.equals(afterContent))
				{
					processingReport.append("<report>WARNING: Query View Restriction Search Value was not found in collection " + collectionNameValue + ".</report>");
					processingStatus = processingStatus.equals("FAILED") ? "FAILED" : "OK";
				}
				else
				{	
					if (content!=null)
					{processingReport.append("<report>" + 
							collectionNameValue + " Query View Restriction before value = " +
							qvrContent.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;") + "</report>");}
					if (afterContent!=null)
					{processingReport.append("<report>" + 
							collectionNameValue + " Query View Restriction after value = " +
							afterContent.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;") + "</report>");}
					if (!processingStatus.equals("OK"))
					{
						processingStatus = "FAILED";
					}
					else
					{
							processingStatus = "OK";
					}
				}
			}
		}
		else if (collectionMatchFlag && qName.equals("VIEW_EXPRESSION") && !"".equals(veSearchValue))  //Make sure a value to use as a search string has been provided
		{
			String veContent = new String(content);
			//since we found the collection name
			if (!caseSensitiveFlag)
			{
				Pattern myPattern = Pattern.compile(veSearchValue, Pattern.CASE_INSENSITIVE);
				String afterContent = myPattern.matcher(veContent).replaceAll(veReplaceValue);
				// View expressions are limited to 1000 characters, not 1024 like query view
				// restrictions.
				if (afterContent.length() > 1000)
				{
					logSevere("New VIEW_EXPRESSION value exceeded the maximum of 1000 characters.");
					throw new SAXException("New VIEW_EXPRESSION value exceeded the maximum of 1000 characters.");
				}
				super.characters(afterContent.toCharArray(), 0, afterContent.length());
				if(content.equals(afterContent))
				{
					processingReport.append("<report>WARNING: View Expression Search Value was not found in collection " + collectionNameValue + ".</report>");
					processingStatus = processingStatus.equals("FAILED") ? "FAILED" : "OK";
				}
				else
				{		
				if (content!=null)
					{processingReport.append("<report>" +
							collectionNameValue + " View Expression before value = " +
							veContent.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;") + "</report>");}
				if (afterContent!=null)	
					{processingReport.append("<report>" +
							collectionNameValue + " View Expression after value = " +
							afterContent.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;") + "</report>");}
				if (!processingStatus.equals("OK"))
				{
					processingStatus = "FAILED";
				}
				else
				{
									processingStatus = "OK";
				}
				}
			}
			else
			{
				String afterContent = veContent.replaceAll(veSearchValue, veReplaceValue);
				if (afterContent.length() > 1000)
				{
					logSevere("New VIEW_EXPRESSION value exceeded the maximum of 1000 characters.");
					throw new SAXException("New VIEW_EXPRESSION value exceeded the maximum of 1000 characters.");
				}
				super.characters(afterContent.toCharArray(), 0, afterContent.length());
				if(content.equals(afterContent))
				{
					processingReport.append("<report>WARNING: View Expression Search Value was not found in collection " + collectionNameValue + ".</report>");
					processingStatus = processingStatus.equals("FAILED") ? "FAILED" : "OK";
				}
				else
				{	
					if (content!=null)			
					{processingReport.append("<report>" + 
							collectionNameValue + " View Expression before value = " +
							veContent.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;") + "</report>");}
					if (afterContent!=null)			
					{processingReport.append("<report>" + 
							collectionNameValue + " View Expression after value = " +
							afterContent.replaceAll("&","&amp;").replaceAll("<","&lt;").replaceAll(">","&gt;") + "</report>");}
					if (!processingStatus.equals("OK"))
					{
						processingStatus = "FAILED";
					}
					else
					{
									processingStatus = "OK";
					}
				}
			}
		}
		else if (collectionMatchFlag && qName.equals("QUERY_VW_RESTRICT") && "".equals(qvrSearchValue) & !"".equals(qvrReplaceValue))  //If the search term is blank, kick up an error
		{
			processingReport.append("<report>ERROR: Query View Restriction Search Value cannot be blank.</report>");
			processingStatus = "FAILED";
		}
		else if (collectionMatchFlag && qName.equals("VIEW_EXPRESSION") && "".equals(veSearchValue) && !"".equals(veReplaceValue))  //If the search term is blank, kick up an error
		{
			processingReport.append("<report>ERROR: View Expression Search Value cannot be blank.</report>");
			processingStatus = "FAILED";
		}
		else
		{
			// All other elements get their buffered text written unchanged, just before their end
			// tag.
			super.characters(content.toString().toCharArray(), 0, content.length());
		}
		// Cleared so that text after this end tag, such as a parent's trailing text, starts fresh.
		content = "";
		super.endElement(uri, localName, qName);
	}
}
