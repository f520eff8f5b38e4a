package com.caltarix.cascade.util;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * An interface that allows object to travel down the ContentHandler chain.
 */
public interface SAXEventInterface {
    /**
     * Implementations send their event to the given handler.
     */
    public void fireSAXEvent(ContentHandler filter) throws SAXException;
}
