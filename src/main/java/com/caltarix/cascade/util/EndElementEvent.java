/*
 * Stores the names of one end tag and later replays them as an endElement call on any
 * ContentHandler.
 */
package com.caltarix.cascade.util;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

    /**
     *   dispatchable end element event, the counterpart of StartElementEvent
     */
    public class EndElementEvent implements SAXEventInterface
    {
        private String uri = null;
        private String localName = null;
        private String qName = null;
        
        public EndElementEvent()
        {
            
        }
        
        public void setUri(String uri){this.uri = uri;}
        
        public void setLocalName(String localName)
        {
            this.localName = localName;
        }
        
        public void setQName(String qName)
        {
            this.qName = qName;
        }
        
        public void fireSAXEvent(ContentHandler contentHandler) throws SAXException
        {
            // Fields never set are passed as null, and the event can be fired more than once, to
            // the same handler or to different ones.
            contentHandler.endElement(uri, localName, qName);
        }
    } // end  class EndElementEvent
