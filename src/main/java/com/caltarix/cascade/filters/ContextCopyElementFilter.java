package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.SAXEventBuffer;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This Filters allows one to copy an 'elementName' while getting its full context so that it is
 * capable of reading path paramaters like "MARC2DC/record/datafield/" etc.  To make a copy of an
 * 'elementName' these two elements alone must be populated ('elementName' & 'elementValue').  Please
 * note, if an 'elementName' value is found to to be duplicated then it will match on the first found
 * for which the 'elementValue' value is a match.
 *
 * The 'subElementName' and 'subElementValue' parameters are used for when you want to make a copy of
 * an XML root element if it can be selected by one of it's sub elements.  Example, an OAI RecordType
 * element.  There is only one OAI record type per OAI document root element so if we want to copy an
 * OAI Document if it is a certain record type then you would have an XML snippet like this:
 * 'OAI/RecordType: OAI-PMH', this is another way of thinking of the 'elementValue' concept, the value that
 * a specific element must be for it to be a copy target. BTW an 'element' in this context is any XML entity
 * as indicated by a major or minor tag and does not contain any user defined values ie.
 * '<OAI><RecordType>OAI-PMH</RecordType></OAI>'  Please note that if the 'copyLocation' parameter is
 * not passed the default is 'after'.
 */
public class ContextCopyElementFilter extends AbstractTriggerFilter{
    /**
     * If this parameter exists then a new value will be added to the copied element.  If a 'subElementName'
     * and 'subElementValue' were passed in instead of an 'elementName' and 'elementValue' then the 'newValue'
     * parameter will copy in the the 'subElementValue' to the copied element.  Please note that the new
     * value will always replace the existing value if it exists.  To add a new empty value then pass in the
     * empty string as a parameter ie. "".  If this parameter is not present then it is assumed that we are 
     * making a straight copy of the 'elementName' and just changing where the copy is going relative to the
     * original 'elementName', before or after.
     */
    public static final String NEW_VALUE = "newValue";

    /**
     * This is the location of the copy relative to the original 'elementName', can be either 'before' or 'after'.
     */
    public static final String COPY_LOCATION= "copyLocation";

    private String currentElement;

    private boolean copyAfterFlag = true;

    private String matchElementName;

    private String matchElementValue;

    private String subElementName;

    private String subElementValue;

    private String newValue;

    private String trigger;

    private String curValue;

    private SAXEventBuffer copyBuffer;

    private SAXEventBuffer origBuffer;

    private boolean matchFound = false;

    private boolean bufferOn = false;

    private boolean copyComplete = false;

    private Pattern pattern;

    private Pattern spattern;

    /**
     * Creates a new instance of ContextCopyElementFilter
     */
    public ContextCopyElementFilter() {
        super();
        init();
    }

    /**
     * Creates a new instance of ContextCopyElementFilter
     */
    public ContextCopyElementFilter(final XMLReader parent){
        super(parent);
        init();
    }

    /**
     * Both buffers hold events without passing them on. Nothing inside a candidate element reaches
     * the next handler until that element ends and the buffers are dumped.
     */
    private void init(){
        setRecognizedProperty(NEW_VALUE);
        setRecognizedProperty(COPY_LOCATION);
        copyBuffer = new SAXEventBuffer();
        origBuffer = new SAXEventBuffer();

        copyBuffer.setBuffering(true);
        copyBuffer.setPassEvents(false);
        origBuffer.setBuffering(true);
        origBuffer.setPassEvents(false);
    }

    public void startDocument() throws SAXException {
        // A missing elementName is reported under this filter's name; other errors are rethrown
        try {
            super.startDocument();
        } catch (SAXException e){
            String msg = e.getMessage();

            if (msg.equals("The elementName parameter is missing for com.caltarix.cascade.filters.AbstractTriggerFilter.")) {
                msg = "The elementName parameter is missing for com.caltarix.cascade.filters.ContextCopyElementFilter.";
                throw new SAXException(msg);
            }
            throw e;
        }

        copyComplete = false;
        matchFound = false;
        copyAfterFlag = true;
        trigger = null;

        matchElementName = super.getElementName();
        matchElementValue = super.getElementValue();
        subElementName = super.getSubElementName();
        subElementValue = super.getSubElementValue();

        // elementName is used as a regular expression anchored at the end of the whole
        // slash-joined path and starting at a slash or the path start. For example,
        // "record/datafield" matches the path "MARC2DC/record/datafield" but "title" does not
        // match "doc/subtitle". Characters in the name keep their regex meaning.
        pattern = Pattern.compile("(.*/)?" + matchElementName + "$");

        if (propertyExists(COPY_LOCATION)) {
            String location = getStringValue(COPY_LOCATION);

            // Only "before", in any letter case, moves the copy; any other value keeps it after
            // the original.
            if(location.equalsIgnoreCase("before")) {
                copyAfterFlag = false;
            }
        }

        if (matchElementValue != null && !matchElementValue.equals("")){
            trigger = "element";
        }

        // When both forms are given, the subelement trigger wins. spattern is compiled only in
        // that case.
        if (subElementName != null && !subElementName.equals("") && subElementValue != null && !subElementValue.equals("")){
            trigger = "subelement";
            spattern = Pattern.compile("(.*/)?" + matchElementName + "/" + subElementName + "$");
        }

        if (trigger == null || trigger.equals("")) {
            throw new SAXException("Not enough information to make a copy, either the matchElementValue"
                    + " parameter or both the subelementName and subElementValue"
                    + " parameters must exist to make a copy of an element for "
                    + "com.caltarix.cascade.filters.ContextCopyElementFilter");
        } else {
            if(propertyExists(NEW_VALUE)) {
                newValue = getStringValue(NEW_VALUE);
            } else {
                // Without newValue the copy gets the very value that was matched, so it is a
                // straight duplicate.
                if (trigger.equals("element")) {
                    newValue = matchElementValue;
                } else if(trigger.equals("subelement")) {
                    newValue = subElementValue;
                }
            }
        }
    }

    public void startElement(final String uri, final String localName, final String qName, final Attributes atts) 
            throws SAXException {
        // Elements without a namespace are tracked by qName, and all others by local name.
        if ("".equals(uri))
            currentElement = qName;
        else
            currentElement = localName;

        // The element is pushed before matching so that the full path includes it. It is popped
        // only at the very end of endElement.
        addElementContext(currentElement);

        // Once a copy is complete, no further elements are tested, so only the first match in the
        // document is copied.
        if (trigger != null && !copyComplete) {
            Matcher m = pattern.matcher(getFullContext());

            // Entering the target element starts buffering. curValue collects the text of the
            // target for the element trigger, or of its sub element for the subelement trigger.
            if(m.matches()) {
                bufferOn = true;

                if (trigger.equals("element")) {
                    curValue = ""; 
                }
            } else {
                if (trigger.equals("subelement")) {
                    Matcher sm = spattern.matcher(getFullContext());

                    if(sm.matches()) {
                        curValue = ""; 
                    }
                }
            }
        }

        if (trigger != null && bufferOn && !copyComplete) {
            copyBuffer.startElement(uri, localName, qName, atts);
            origBuffer.startElement(uri, localName, qName, atts);
        } else {
            super.startElement(uri, localName, qName, atts);
        }
    }

    public void characters(final char[] ch, final int start, final int length) throws SAXException {
        boolean callSuper = true;

        if (trigger != null && !copyComplete && bufferOn) {
            Matcher m = pattern.matcher(getFullContext());

            // Text that is being compared is withheld from the copy buffer, which gets newValue in
            // endElement instead. The target's own text stays in place in the original; a sub
            // element's text is written to the original at its end tag.
            if(m.matches()) {
                if (trigger.equals("element")) {
                    curValue = curValue + (new String(ch, start, length));
                    origBuffer.characters(ch, start, length);
                    callSuper = false;
                }
            } else {
                if (trigger.equals("subelement")) {
                    Matcher sm = spattern.matcher(getFullContext());

                    if(sm.matches()) {
                        curValue = curValue + (new String(ch, start, length));
                        callSuper = false;
                    }
                }
            }
        }

        if (trigger != null && !copyComplete && callSuper && bufferOn) {
            copyBuffer.characters(ch, start, length);
            origBuffer.characters(ch, start, length);
        } else if (callSuper) {
            super.characters(ch, start, length);
        }
    }

    public void endElement(final String uri, final String localName,final String qName) 
            throws SAXException {
        if (trigger != null && !copyComplete && bufferOn) {
            Matcher m = pattern.matcher(getFullContext());

            if(m.matches()) {
                if (trigger.equals("element")) {
                    // The original already holds the text that was read, while the copy gets
                    // newValue only on a match. Without a match the copy buffer is never dumped.
                    if(curValue.equals(matchElementValue)) {
                        matchFound = true;
                        copyBuffer.characters(newValue.toCharArray(), 0, newValue.length());
                    }
                }

                copyBuffer.endElement(uri, localName, qName);
                origBuffer.endElement(uri, localName, qName);
                bufferOn = false;

                // For the subelement trigger, matchFound was already set when the sub element
                // ended, so the decision is made here at the end of the target element. The order
                // of the dumps puts the copy before or after the original.
                if (matchFound) {
                    copyComplete = true;

                    if (!copyAfterFlag) {
                        copyBuffer.dumpEvents(getContentHandler());
                    }

                    origBuffer.dumpEvents(getContentHandler());

                    if (copyAfterFlag) {
                        copyBuffer.dumpEvents(getContentHandler());
                    }
                } else {
                    origBuffer.dumpEvents(getContentHandler());
                }

                // Both buffers are emptied after each candidate, so a rejected candidate does not
                // carry into the next one.
                copyBuffer.clearEvents();
                origBuffer.clearEvents();
            } else {
                    // A child of the target is buffered with either trigger; only the subelement
                    // trigger compares its text.
                    Matcher sm = trigger.equals("subelement") ? spattern.matcher(getFullContext()) : null;

                    if(sm != null && sm.matches()) {
                    if(curValue.equals(subElementValue)) {
                        matchFound = true;
                        copyBuffer.characters(newValue.toCharArray(), 0, newValue.length());
                    }

                    origBuffer.characters(curValue.toCharArray(), 0, curValue.length());
                }

                copyBuffer.endElement(uri, localName, qName);
                origBuffer.endElement(uri, localName, qName);
            }
        } else {
            super.endElement(uri, localName, qName);
        }
	
	// The element is popped after all handling so that the matchers above still see the ending
	// element in the path.
	removeElementContext();
    }

    public void endDocument() throws SAXException {
        String msg;

        // A document with no copy is not an error; only a warning is logged.
        if (trigger != null) {
            if (!copyComplete) {
                msg = "Copy Match not found, elementName: '" + matchElementName + "'";

                if (trigger.equals("element")) {
                    msg = msg + " elementValue: '" + matchElementValue + "'";
                } else if (trigger.equals("subelement")) {
                    msg = msg +  " subElementName: '" + subElementName + "' subElementValue: '"
                            + subElementValue + "'";
                }

                msg = msg + " for com.caltarix.cascade.filters.ContextCopyElementFilter";

                super.logWarning(msg);
            }

            copyBuffer.clearEvents();
            origBuffer.clearEvents();
        }

        clearContextStack();
        super.endDocument();
    }
}
