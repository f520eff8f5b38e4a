package com.caltarix.cascade.filters;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Passes events through to the given handler but swallows the
 * document start and end events, so that a document can be
 * written out as a fragment into an ongoing event stream.
 */

public class FragmentFilter extends XMLFilterImpl {

    public void setContentHandler(ContentHandler handler) {
        super.setContentHandler(handler);
    }

    public FragmentFilter() {
        super();
    }

    public FragmentFilter(ContentHandler handler) {
        super();
        setContentHandler(handler);
    }

    /**
     * Swallowed so that a handler already inside a document never sees a second document start or
     * end.
     */
    public void startDocument() throws SAXException {
        //noop
    }
    
    /**
     * Swallowed for the same reason as startDocument.
     */
    public void endDocument() throws SAXException {
        //noop
    }
    
}
