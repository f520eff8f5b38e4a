package com.caltarix.cascade.util;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

    /**
     *   generalize an XML event hierarchy so that we can implement
     *   dispatchable events
     */
    
    
    public class StartElementEvent implements SAXEventInterface
    {
        private String uri = null;
        private String localName = null;
        private String qName = null;
        private AttributesImpl atts = null;
        
        // default constructor
        public StartElementEvent()
        {
            
        }
        
        // recommended contstructor
        public StartElementEvent(String uri, String localName, String qName, Attributes attributes)
        {
            this.uri = uri;
            this.localName = localName;
            this.qName = qName;
            
            //
            // keep a local copy instead of the passed in attributes
            atts = new AttributesImpl(attributes);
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
        
        public void addAttribute(String uri, String localName, String qName, String type, String value)
        {
            // After the default constructor atts is null, so the first added attribute creates it.
            if(null == atts){
                atts = new AttributesImpl();
            }
            atts.addAttribute(uri, localName, qName, type, value);
        }
        
        public void fireSAXEvent(ContentHandler contentHandler) throws SAXException
        {
            // If no attributes were added after the default constructor, the handler receives an
            // empty attribute set.
            contentHandler.startElement(uri, localName, qName, (null == atts) ? new AttributesImpl() : atts);
        }
    } // end  class StartElementEvent
