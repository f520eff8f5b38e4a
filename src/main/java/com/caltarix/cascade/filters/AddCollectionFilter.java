/*
 * Copies a collection entry in a collection-set document under a new name, or reports why it
 * cannot. Every event is held in documentBuffer while the handlers use COLLECTION_NAME text to
 * track three things: whether the new name already exists, whether the template named by
 * collection-name-pattern exists, and whether the template appears in every CS_RANK_OPTION. In
 * endDocument the buffered events are replayed either through the nested AddNewCollectionFilter,
 * which emits a renamed copy after each matching block, or unchanged with an error report. The
 * BatchFilterReporter getters then expose the report and status.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.BatchFilterReporter;
import com.caltarix.cascade.util.SAXEventBuffer;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class AddCollectionFilter extends TLRFilterBase implements BatchFilterReporter
{
    public static final String COLLECTION_NAME_PATTERN = "collection-name-pattern";
    public static final String COLLECTION_NAME = "collection-name";
    public static final String COLLECTION_TYPE = "collection-type";
    public static final String CASE_SENSITIVE = "case-sensitive";

    /**
     * These hold the template name from collection-name-pattern, the new name from
     * collection-name, and collection-type. The nested filter reads all three directly.
     */
    private String copyCollectionNameValue;
    private String addCollectionNameValue;
    private String typeValue;

    private SAXEventBuffer documentBuffer;
    private boolean caseSensitiveFlag;
    /**
     * startDocument resets these per-document results, and endDocument decides the outcome from
     * the new-name, template and missing-rank-option flags.
     */
    private boolean newCollectionExistsFlag;
    private boolean prelimElementMatchFlag;
    private boolean existsInrankOptionFlag;
    private boolean rankOptionFlag;
    private boolean tmplCollectionExistsFlag;
    private boolean missingRankOptionFlag;
    private StringBuffer processingReport;
    private String processingStatus;
    private String newCollectionName;
    private StringBuffer newCollection;

    public AddCollectionFilter() {
	super();
	init();
    }

    public AddCollectionFilter( XMLReader parent ) {
	super( parent );
	init();
    }

    private void init() {
	setRecognizedProperty( COLLECTION_NAME_PATTERN );
	setRecognizedProperty( COLLECTION_NAME );
	setRecognizedProperty( COLLECTION_TYPE );
	setRecognizedProperty( CASE_SENSITIVE );
    }

    /**
     * All three names are required, and each missing one is logged and thrown; case-sensitive
     * defaults to true. All per-document state is rebuilt here, so one instance can process
     * successive documents. The start event goes only into the buffer, so nothing reaches the
     * downstream handler until endDocument.
     */
    public void startDocument() throws SAXException
    {
	if ( propertyExists( COLLECTION_NAME_PATTERN ) ) {
	    copyCollectionNameValue = getStringValue( COLLECTION_NAME_PATTERN );
	} else {
	    logSevere( "The " + COLLECTION_NAME_PATTERN + " parameter is missing for AddCollectionFilter." );
	    throw new SAXException( "The " + COLLECTION_NAME_PATTERN + " parameter is missing for AddCollectionFilter." );
	}
	if ( propertyExists( COLLECTION_NAME ) ) {
	    addCollectionNameValue = getStringValue( COLLECTION_NAME );
	} else {
	    logSevere( "The " + COLLECTION_NAME + " parameter is missing for AddCollectionFilter." );
	    throw new SAXException( "The " + COLLECTION_NAME + " parameter is missing for AddCollectionFilter." );
	}
	if ( propertyExists( COLLECTION_TYPE ) ) {
	    typeValue = getStringValue( COLLECTION_TYPE );
	} else {
	    logSevere( "The " + COLLECTION_TYPE + " parameter is missing for AddCollectionFilter." );
	    throw new SAXException( "The " + COLLECTION_TYPE + " parameter is missing for AddCollectionFilter." );
	}
	caseSensitiveFlag = getBooleanValue( CASE_SENSITIVE, true );

	documentBuffer = new SAXEventBuffer();
	processingReport = new StringBuffer();
	processingStatus = new String();
	newCollection = new StringBuffer();
	newCollectionExistsFlag = false;
	prelimElementMatchFlag = false;
	existsInrankOptionFlag = false;
	tmplCollectionExistsFlag = false;
	missingRankOptionFlag = false;
	rankOptionFlag = false;;

	documentBuffer.setBuffering( true );
	documentBuffer.startDocument();
    }

    public void processingInstruction( String target, String data ) throws SAXException {
	documentBuffer.processingInstruction( target, data );
    }

    /**
     * Neither flag is cleared here. prelimElementMatchFlag lasts until the next end tag of any
     * element, and rankOptionFlag lasts until a CS_RANK_OPTION that held the template closes.
     */
    public void startElement( String uri, String localName, String qName, Attributes atts ) throws SAXException {
	if ( qName.equals( "COLLECTION_NAME" ) ) {
	    prelimElementMatchFlag = true;
	}
	if ( qName.equals( "CS_RANK_OPTION" ) ) {
	    rankOptionFlag = true;
	}
	documentBuffer.startElement( uri, localName, qName, atts );
    }

    /**
     * The name comparisons run at every end tag, not only at COLLECTION_NAME, using whatever text
     * newCollection holds at the time. For example, with pattern Base and case-sensitive false, a
     * CS_COLLECTION whose name reads base sets tmplCollectionExistsFlag when it closes.
     */
    public void endElement( String uri, String localName, String qName ) throws SAXException {
	newCollectionName = newCollection.toString();
	if ( ( caseSensitiveFlag && ( newCollectionName.equals( addCollectionNameValue ) ) ) || ( !caseSensitiveFlag && newCollectionName.equalsIgnoreCase( addCollectionNameValue ) ) ) {
	    newCollectionExistsFlag = true;
	}
	// The template match and the clear both happen at the CS_COLLECTION end tag, so the name must
	// survive from its COLLECTION_NAME to the end of that block.
	if ( ( ( caseSensitiveFlag ) && ( qName.equals( "CS_COLLECTION" ) ) && ( ( newCollectionName.equals( copyCollectionNameValue ) ) ) ) || ( !caseSensitiveFlag ) && ( qName.equalsIgnoreCase( "CS_COLLECTION" ) ) && ( newCollectionName.equalsIgnoreCase( copyCollectionNameValue ) ) ) {
	    tmplCollectionExistsFlag = true;
	    newCollection.delete( 0, newCollection.length() );
	} else if ( ( qName.equals( "CS_COLLECTION" ) ) || ( qName.equals( "COLLECTION_RANK_KEYS" ) ) || ( qName.equals( "CSC_INDEX_WHEEL" ) ) || ( qName.equals( "CSC_DUP_OPTION" ) ) ) {
	    newCollection.delete( 0, newCollection.length() );
	}
	// Any end tag inside a rank option, while the template name is held, marks that option as
	// containing the template.
	if ( ( ( caseSensitiveFlag ) && ( rankOptionFlag ) && ( newCollectionName.equals( copyCollectionNameValue ) ) ) || ( ( !caseSensitiveFlag ) && ( rankOptionFlag ) && ( newCollectionName.equalsIgnoreCase( copyCollectionNameValue ) ) ) ) {
	    existsInrankOptionFlag = true;
	}
	// A CS_RANK_OPTION that closes without the template sets missingRankOptionFlag for the rest of
	// the document, and one such option is enough to fail.
	if ( ( qName.equals( "CS_RANK_OPTION" ) ) && ( existsInrankOptionFlag ) ) {
	    existsInrankOptionFlag = false;
	    rankOptionFlag = false;
	} else if ( ( qName.equals( "CS_RANK_OPTION" ) ) && ( !existsInrankOptionFlag ) ) {
		missingRankOptionFlag = true;
	}
	// Capture stops at the first end tag, so only text directly inside COLLECTION_NAME is
	// gathered.
	prelimElementMatchFlag = false;
	documentBuffer.endElement( uri, localName, qName );
    }

    public void endDocument() throws SAXException {
	documentBuffer.endDocument();
	// The four branches cover every flag combination, so the status is OK or FAILED afterwards. An
	// existing new name takes priority over a missing template, which takes priority over a
	// missing rank option.
	if ( ( newCollectionExistsFlag == false ) && ( tmplCollectionExistsFlag ) && ( missingRankOptionFlag == false ) ) {
	    // The nested filter writes straight to this filter's content handler, passing on the
	    // original events plus each renamed copy.
	    AddNewCollectionFilter ancf = new AddNewCollectionFilter( this );
	    ancf.setContentHandler( getContentHandler() );
	    documentBuffer.dumpEvents( ancf );
	    processingStatus = "OK";
	} else if ( newCollectionExistsFlag ) {
	    processingReport.append( "<report>ERROR: " + addCollectionNameValue + " already exists in this collection.</report>" );
	    documentBuffer.dumpEvents( getContentHandler() );
	    processingStatus = "FAILED";
	} else if ( tmplCollectionExistsFlag == false ) {
	    processingReport.append( "<report>ERROR: " + copyCollectionNameValue + " does not exist in this collection set.</report>" );
	    documentBuffer.dumpEvents( getContentHandler() );
	    processingStatus = "FAILED";
	} else if ( missingRankOptionFlag ) {
	    processingReport.append( "<report>ERROR: " + copyCollectionNameValue + " does not exist in all rank options.</report>" );
	    documentBuffer.dumpEvents( getContentHandler() );
	    processingStatus = "FAILED";
	}
    }

    public void characters( char [] ch, int start, int length ) throws SAXException {
	if ( prelimElementMatchFlag ) {
	    newCollection.append( ch, start, length );
	}
	documentBuffer.characters( ch, start, length );
    }

    public String getProcessingReport() {
	return processingReport.toString();
    }
    public String getStatus() {
	return processingStatus;
    }

    /**
     * Replay target that forwards every event unchanged and also records each CS_COLLECTION,
     * COLLECTION_RANK_KEYS, CSC_INDEX_WHEEL or CSC_DUP_OPTION block into elementBuffer. A block
     * whose COLLECTION_NAME equals the template name is recorded with the new name and emitted
     * right after the original. For example, with pattern Base and name Base2, a block naming Base
     * is followed downstream by an identical block naming Base2.
     */
    private static class AddNewCollectionFilter extends TLRFilterBase
    {
	private StringBuffer content;
	private StringBuffer indexWheelName;
	private StringBuffer rankOptionName;
	private StringBuffer dupOptionName;
	private SAXEventBuffer elementBuffer;
	private boolean modifiedFlag;
	private final AddCollectionFilter collectionFilter;

	private AddNewCollectionFilter( AddCollectionFilter collectionFilter ) {
	    super();
	    this.collectionFilter = collectionFilter;
	    content = new StringBuffer();
	    indexWheelName = new StringBuffer();
	    rankOptionName = new StringBuffer();
	    dupOptionName = new StringBuffer();
	    elementBuffer = new SAXEventBuffer();
	    modifiedFlag = false;
	}

	public void startElement( String uri, String localName, String qName, Attributes atts ) throws SAXException {
	    // Entering any block discards the previous recording and resets modifiedFlag, so each
	    // block is judged on its own. A nested block would restart the recording.
	    if ( ( qName.equals( "CS_COLLECTION" ) ) || ( qName.equals( "COLLECTION_RANK_KEYS" ) ) || ( qName.equals( "CSC_INDEX_WHEEL" ) || ( qName.equals( "CSC_DUP_OPTION" ) ) ) ) {
		modifiedFlag = false;
		elementBuffer.clearEvents();
		elementBuffer.setPassEvents( false );
		elementBuffer.setBuffering( true );
	    } else if ( qName.equals( "INDEX_WHEEL_NAME" ) ) {
		    indexWheelName.delete( 0, indexWheelName.length() );
	    } else if ( qName.equals( "RANK_OPTION_NAME" ) ) {
		    rankOptionName.delete( 0, rankOptionName.length() );
	    } else if ( qName.equals( "DUP_OPTION_NAME" ) ) {
		    dupOptionName.delete( 0, dupOptionName.length() );
	    }
	    // content holds only the text since the latest start tag, so text that comes before a
	    // child element is not carried into the copy.
	    content.delete( 0, content.length() );
	    elementBuffer.startElement( uri, localName, qName, atts );
	    super.startElement( uri, localName, qName, atts );
	}

	public void characters( char[] ch, int start, int length ) throws SAXException {
	    content.append( ch, start, length );
	    super.characters( ch, start, length );
	}

	public void endElement( String uri, String localName, String qName ) throws SAXException {
	    // The original end tag goes downstream first, so the copy lands after the closing tag of
	    // the original block.
	    super.endElement( uri, localName, qName );
	    // When collection-type is TOC, COLLECTION_RANK_KEYS blocks fall to the last branch and are
	    // never emitted, though their events are still recorded.
	    if ( ( qName.equals( "CS_COLLECTION" ) ) || ( ( qName.equals( "COLLECTION_RANK_KEYS" ) ) && ( !collectionFilter.typeValue.equalsIgnoreCase( "TOC" ) ) ) || ( qName.equals( "CSC_INDEX_WHEEL" ) ) || ( qName.equals( "CSC_DUP_OPTION" ) ) ) {
		if ( modifiedFlag ) {
		    elementBuffer.endElement( uri, localName, qName );
		    elementBuffer.dumpEvents( getContentHandler() );
		    /*
		    Do the report stuff here.
		    */
		    if ( ( qName.equals( "CSC_INDEX_WHEEL" ) ) && ( indexWheelName.length() > 0 ) ) {
			collectionFilter.processingReport.append( "<report>Index Wheel " + indexWheelName.toString() + ".</report>" );
		    } else if ( ( qName.equals( "COLLECTION_RANK_KEYS" ) ) && ( rankOptionName.length() > 0 ) ) {
				collectionFilter.processingReport.append( "<report>Rank Option " + rankOptionName.toString() + ".</report>" );
		    } else if ( ( qName.equals( "CSC_DUP_OPTION" ) ) && ( dupOptionName.length() > 0 ) ) {
			    collectionFilter.processingReport.append( "<report>Dup Option " + dupOptionName.toString() + ".</report>" );
		    }
		}
	    } else if ( qName.equals( "COLLECTION_NAME" ) ) {
		    if ( collectionFilter.caseSensitiveFlag == false ) {
			if ( content.toString().equalsIgnoreCase( collectionFilter.copyCollectionNameValue ) ) {
			    // The copy gets the new name in place of the original text. A name that does not
			    // match writes no text into the copy and leaves modifiedFlag unchanged.
			    elementBuffer.characters( collectionFilter.addCollectionNameValue.toCharArray(), 0, collectionFilter.addCollectionNameValue.length() );
			    modifiedFlag = true;
			}
		    } else {
			if ( content.toString().equals( collectionFilter.copyCollectionNameValue ) ) {
			    elementBuffer.characters( collectionFilter.addCollectionNameValue.toCharArray(), 0, collectionFilter.addCollectionNameValue.length() );
			    modifiedFlag = true;
			}
		    }
		    elementBuffer.endElement( uri, localName, qName );
	    } else if ( qName.equals( "INDEX_WHEEL_NAME" ) ) {
		    // Each name buffer was emptied at its start tag, so it holds only this element's text
		    // for the report.
		    indexWheelName.append( content.toString() );
		    elementBuffer.characters( indexWheelName.toString().toCharArray(), 0, indexWheelName.length() );
		    elementBuffer.endElement( uri, localName, qName );
	    } else if ( qName.equals( "RANK_OPTION_NAME" ) ) {
		    rankOptionName.append( content.toString() );
		    elementBuffer.characters( rankOptionName.toString().toCharArray(), 0, rankOptionName.length() );
		    elementBuffer.endElement( uri, localName, qName );
	    } else if ( qName.equals( "DUP_OPTION_NAME" ) ) {
		    dupOptionName.append( content.toString() );
		    elementBuffer.characters( dupOptionName.toString().toCharArray(), 0, dupOptionName.length() );
		    elementBuffer.endElement( uri, localName, qName );
	    } else {
		    // Text is written just before the end tag and then cleared, so it is not written again
		    // at the parent's end tag.
		    if ( content.length() > 0 ) {
			elementBuffer.characters( content.toString().toCharArray(), 0, content.length() );
			content.delete( 0, content.length() );
		    }
		    elementBuffer.endElement( uri, localName, qName );
	    }
	}
    }
}
