/*
 * Base for batch filters that capture request details from the incoming XML and can add status
 * messages to the stream. As events pass through startElement, the five required attributes of the
 * request element are copied into protected fields. Each parameter element that has both a name
 * and a value is stored in parameterHashMap, and then the event goes downstream. Subclasses read
 * these fields and may call generateMessage, which parses a small message document and sends its
 * element events back through this filter. Both constructors run init, so either path registers
 * the same properties and builds the map and invoker.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.URLInvoker;

import java.io.CharArrayReader;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public abstract class AbstractBatchFilter extends TLRFilterBase
{
	/*
	 If you're extending this filter, you may want to use some or all of
	 the following parameters:
	 url                      : the end point to invoke
	 workingDirectory         : the holding place for input/output files
	 checkOutDirectory        : the check out directory (default "checkout")
	 checkInDirectory         : the check in directory (default "checkin")

	 The request element must carry the userId, userGroup, transactionID,
	 requestAction and email attributes. Each parameter element with a
	 name and a value attribute is collected into parameterHashMap.
	*/

    public static final String URL = "url";
    public static final String WORKING_DIRECTORY = "workingDirectory";
    public static final String CHECKOUT_DIRECTORY = "checkOutDirectory";
    public static final String CHECKIN_DIRECTORY = "checkInDirectory";

    protected String url = "";
    protected String workingDirectory = "";
    protected String checkOutDirectory = "checkout";
    protected String checkInDirectory = "checkin";
    /**
     * startElement sets these from the request element; until one arrives they stay empty strings.
     */
    protected String userID = "";
    protected String group = "";
    protected String transactionID = "";
    protected String requestAction = "";
    protected String email = "";
    /**
     * init creates this map. Because put overwrites, a repeated parameter name replaces the
     * earlier value.
     */
    protected HashMap parameterHashMap = null;
    protected URLInvoker invoker = null;

    public static final String FAILED = "FAILED";
    public static final String PROCESSED = "PROCESSED";
    public static final String OK = "OK";
    public static final String SKIPPED = "SKIPPED";

    public AbstractBatchFilter() {
	super();
	init();
    }

    public AbstractBatchFilter( XMLReader parent ) {
	super( parent );
	init();
    }

    private void init() {
	setRecognizedProperty( URL );
	setRecognizedProperty( WORKING_DIRECTORY );
	setRecognizedProperty( CHECKOUT_DIRECTORY );
	setRecognizedProperty( CHECKIN_DIRECTORY );

	parameterHashMap = new HashMap();
	invoker = new URLInvoker();
    }

    /**
     * The attributes are checked in a fixed order, so the first absent one among userId,
     * userGroup, transactionID, requestAction and email is logged and thrown. Fields read before
     * it keep their new values. The event is forwarded only after the checks pass, so a rejected
     * request element never reaches the next handler.
     */
    public void startElement( String uri, String localName,String qName,Attributes atts) throws SAXException {
	if ( qName.equals( "request" ) ) {
	    if ( atts.getValue( "userId" ) == null ) {
		logSevere( "Request element missing userId attribute." );
		throw new SAXException( "Request element missing userId attribute." );
	    }
	    this.userID = atts.getValue( "userId" );
	    if ( atts.getValue( "userGroup" ) == null ) {
		logSevere( "Request element missing userGroup attribute." );
		throw new SAXException( "Request element missing userGroup attribute." );
	    }
	    this.group = atts.getValue( "userGroup" );
	    if ( atts.getValue( "transactionID" ) == null ) {
		logSevere( "Request element missing transactionID attribute." );
		throw new SAXException( "Request element missing transactionID attribute." );
	    }
	    this.transactionID = atts.getValue( "transactionID" );
	    if ( atts.getValue( "requestAction" ) == null ) {
		logSevere( "Request element missing requestAction attribute." );
		throw new SAXException( "Request element missing requestAction attribute." );
	    }
	    this.requestAction = atts.getValue( "requestAction" );
	    if ( atts.getValue( "email" ) == null ) {
		logSevere( "Request element missing email attribute." );
		throw new SAXException( "Request element missing email attribute." );
	    }
	    this.email = atts.getValue( "email" );
	} else if ( qName.equals( "parameter" ) ) {
	    // A parameter that lacks either attribute is skipped silently rather than rejected.
	    if ( ( atts.getValue( "name" ) != null ) && ( atts.getValue( "value" ) != null ) ) {
		parameterHashMap.put( atts.getValue( "name" ), atts.getValue( "value" ) );
	    }
	}
	super.startElement( uri, localName, qName, atts );
    }

    /*
    Builds a message element and sends its events from this filter down the pipe.
    */
    protected void generateMessage( String result, String message, String classname ) {
	Date date = new Date();
	StringBuffer messageBuffer = new StringBuffer();
	// result and classname are inserted verbatim as attribute text, and message is inserted as
	// markup, so message may itself contain elements. For example, result OK with message done
	// gives a message element holding the text done.
	messageBuffer.append( "<message result=\"" + result + "\" date=\"" + date.toString() + "\" class=\"" + classname + "\">" );
	if ( message.length() != 0 ) {
	    messageBuffer.append( message );
	}
	messageBuffer.append( "</message>" );
	try {
	    // The string is parsed with a fresh namespace-aware parser. Because this filter is the
	    // content handler, the start, character and end events of the message element pass through
	    // this filter's own handlers and then flow downstream like input events.
	    CharArrayReader car = new CharArrayReader( messageBuffer.toString().toCharArray() );
	    SAXParserFactory factory = SAXParserFactory.newInstance();
	    factory.setNamespaceAware( true );
	    XMLReader reader = factory.newSAXParser().getXMLReader();
	    MessageFilter messageFilter = new MessageFilter( this, reader );
	    messageFilter.setContentHandler( this );
	    messageFilter.parse( new InputSource( car ) );
	} catch ( FactoryConfigurationError factoryConfigurationError ) {
	    logWarning( "Unable to generate message : " + factoryConfigurationError.getMessage() );
	} catch ( SAXException e ) {
	    logWarning( "Unable to generate message : " + e.getMessage() );
	} catch ( ParserConfigurationException e ) {
	    logWarning( "Unable to generate message : " + e.getMessage() );
	} catch ( IOException e ) {
	    logWarning( "Unable to generate message : " + e.getMessage() );
	}
    }

    // Swallows the document events so only the message element reaches the handler.
    private static class MessageFilter extends XMLFilterImpl
    {
	private final AbstractBatchFilter batchFilter;

        public MessageFilter( AbstractBatchFilter batchFilter ) {
	    super();
	    this.batchFilter = batchFilter;
	}
	public MessageFilter( AbstractBatchFilter batchFilter, XMLReader parent ) {
	    super( parent );
	    this.batchFilter = batchFilter;
	}
	/**
	 * Emptying these keeps the inner parse from sending a second start or end of document into a
	 * stream that is already under way.
	 */
	public void startDocument() throws SAXException {
	}
	public void endDocument() throws SAXException {
	}
    }
}
