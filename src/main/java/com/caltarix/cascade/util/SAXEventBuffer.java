/*
 * A SAX filter that can record each ContentHandler event it receives as an event object in an
 * ordered list, forward it to the next handler, or both, as two flags decide; by default it
 * forwards and records nothing. Recorded events can be edited in place, by adding attributes to a
 * stored start element or moving runs of elements elsewhere by path, and then replayed in order to
 * any ContentHandler through dumpEvents. Each nested event class keeps the arguments of one
 * callback and, being an XMLFilterImpl, replays them to whatever content handler dumpEvents sets
 * on it. moveElements and findMatchingIndex rebuild element paths by pushing local names onto an
 * XPathStack seeded from the caller's stack.
 */
package com.caltarix.cascade.util;

import com.caltarix.cascade.filters.ContextAwareBaseFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLFilter;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

public class SAXEventBuffer extends ContextAwareBaseFilter { 
    
    /**
     * Recorded events in arrival order; moveElements may replace this with a newly built list.
     */
    private ArrayList m_eventBuffer;
    /**
     * When true, each callback appends an event to m_eventBuffer.
     */
    private boolean m_bBuffer;
    /**
     * When true, each callback is also forwarded through the parent filter; turning it off while
     * buffering holds the stream back until dumpEvents.
     */
    private boolean m_bPassEvents;
    /**
     * Set by setEscaped; only characters reads it, and only for the buffered copy.
     */
    private boolean escapeFlag = false;
    
    public SAXEventBuffer() {
        super();
        init();
    }
    
    public SAXEventBuffer(XMLReader reader) {
        super(reader);
        init();
    }
    
    /**
     * Shared by both constructors, so either one starts as a plain pass-through that records
     * nothing.
     */
    private void init() { 
        m_bBuffer = false;
        m_bPassEvents = true;
        m_eventBuffer = new ArrayList();
    }
    
    public void startElement(String uri, String localName, String qName, Attributes attributes) 
        throws SAXException {
        
        // Attributes are copied into an AttributesImpl because a SAX parser may reuse its
        // Attributes object after this call returns.
        if ( m_bBuffer == true )
            storeStartElement(uri, localName, qName, new AttributesImpl(attributes));
        if ( m_bPassEvents == true )
            super.startElement(uri, localName, qName, attributes);
    }
    
    /**
     * Adds an attribute to the buffered event at index 0, but only if that event is a start
     * element; an empty buffer is a no-op, and a qName already present (compared ignoring case)
     * leaves the event unchanged. The type test matches the class name by suffix, which the nested
     * StartElementEvent's binary name satisfies.
     */
    public void addFirstStartElementAttribute(String uri, String localName, String qName, String type, String value) 
        throws SAXException {
        
        if (m_eventBuffer.size() > 0) {
            String ClassName = m_eventBuffer.get(0).getClass().getName();
            if (ClassName.endsWith("StartElementEvent")) {
                StartElementEvent StEvent = (StartElementEvent)m_eventBuffer.get(0);
                StEvent.addAttribute(uri, localName, qName, type, value);
            }        
        }
    }

    /**
     * Works like addFirstStartElementAttribute for the event at index; the size check covers only
     * an empty buffer, so index must lie within 0 to size minus one.
     */
    public void addAnyStartElementAttribute(int index, String uri, String localName, String qName, String type, String value) 
        throws SAXException {
        
        if (m_eventBuffer.size() > 0) {
            String ClassName = m_eventBuffer.get(index).getClass().getName();
            if (ClassName.endsWith("StartElementEvent")) {
                StartElementEvent StEvent = (StartElementEvent)m_eventBuffer.get(index);
                StEvent.addAttribute(uri, localName, qName, type, value);
            }
        }
    }

    /**
     * Affects only text stored in the buffer; forwarded characters always go out as received.
     */
    public void setEscaped(boolean val) {
    
        escapeFlag = val;
    }
    
    /**
     * Moves the buffered elements matching elementToMove to the position
     * given by elementLocation and relativeLoc.
     */
    public void moveElements(CascadeArrayList elementToMove, CascadeArrayList elementLocation, XPathStack initialStack, String relativeLoc) {
        
        // Start and end indexes of each element run to cut, taken from positions in the original
        // m_eventBuffer.
        TwoDIntArrayList twoIntArray = new TwoDIntArrayList();
        int moveStart = -1;
        int moveEnd = -1;
        int insertIndex = -1;
        // Path of the element whose run is open, empty while none is open; runs cannot nest
        // because a new one opens only while moveStart is negative.
        String moveTriggerPath = "";
        XPathStack bufferElementStack = new XPathStack();
        
        // Seeding with the caller's stack makes buffered paths continue from the context the
        // buffer was recorded in rather than starting from its first event.
        bufferElementStack.addAll(initialStack);
        ArrayList insert_buffer = new ArrayList();
        
        // One pass collects the events of every run, in order, into insert_buffer. Example: with
        // the buffer start a, start b, end b, start c, end c, end a and only b matching
        // elementToMove, the run 1 to 2 is recorded and insert_buffer holds start b and end b.
        for (int i = 0; i < m_eventBuffer.size(); i++) {
            String currentEventType = getEventType(i);
            if (currentEventType.indexOf("StartElement") >= 0) {
                bufferElementStack.push(((StartElementEvent)getEvent(i)).getLocalName());
                String currentPath = bufferElementStack.toContextPath();
                // The path is taken after the push, so it already includes the element just
                // opened.
                if ((elementToMove.hasEntrySubstring(currentPath) == true) && (moveTriggerPath.equals("")) && (moveStart < 0)) {
                    moveTriggerPath = currentPath;
                    moveStart = i;
                    insert_buffer.add(m_eventBuffer.get(i));
                }
            } else if (currentEventType.indexOf("EndElement") >= 0) {
                // Read before the pop below, so the path still ends with the element being closed
                // and equals moveTriggerPath at that element's own end tag.
                String currentPath = bufferElementStack.toContextPath();
                if ((moveTriggerPath.equalsIgnoreCase(currentPath)) && (moveEnd < 0)) {
                    moveEnd = i;
                    // Closing the run resets all markers, so a later matching element can open
                    // another run whose events are appended after this one's.
                    twoIntArray.add(moveStart,moveEnd);
                    moveStart = -1;
                    moveEnd = -1;
                    moveTriggerPath = "";
                    insert_buffer.add(m_eventBuffer.get(i));
                }
            
                if (bufferElementStack.empty() == false)
                    bufferElementStack.pop();
            }
            
            // Adds each event strictly inside an open run; the start event was added above and the
            // end event resets moveStart first, so neither is added twice.
            if ((i > moveStart) && (moveEnd < 0) && (moveStart >= 0))
                insert_buffer.add(m_eventBuffer.get(i));
        }

        // insertIndex is always found on the unmodified buffer, so it is an original position,
        // just like the recorded ranges.
        if (insertIndex < 0)
            insertIndex = findMatchingIndex(elementLocation, initialStack, relativeLoc);

        // The buffer stays unchanged if no insert position matched or no run was found.
        if ((insertIndex >= 0) && (twoIntArray.size() > 0)) {
            ArrayList temp_eventBuffer = new ArrayList();
            
            // The rebuild makes one pass over original indexes: the moved events go in just before
            // original position insertIndex, and events at positions twoIntArray.between reports
            // are left out. Continuing the example with relativeLoc "after" and c as the location,
            // insertIndex is 5, giving start a, start c, end c, start b, end b, end a.
            for (int j = 0; j < m_eventBuffer.size(); j++) {
                if (j == insertIndex) {
                    for (int k = 0; k < insert_buffer.size(); k++)
                        temp_eventBuffer.add(insert_buffer.get(k));
                }
                
                if (twoIntArray.between(j) == false)
                    temp_eventBuffer.add(m_eventBuffer.get(j));
            }
            
            // An insert position just past the last event appends the moved events at the end.
            if (insertIndex == m_eventBuffer.size())
                temp_eventBuffer.addAll(insert_buffer);
            
            // Clearing the old list also empties any list a caller got earlier from getEventList.
            m_eventBuffer.clear();
            m_eventBuffer = temp_eventBuffer;
        }
    }
    
    /**
     * Returns the insert position for a move, or -1 if no buffered element's path passes
     * elementLocation.hasEntrySubstring. relativeLoc is compared ignoring case: "before" gives the
     * matching start tag's index, "first" and "child" the index just after it, "last" the index of
     * its end tag, and "after" or any other value the index after that end tag. Example: in start
     * a, start b, end b, start c, end c, end a with c matching, before gives 3, first 4, last 4
     * and after 5.
     */
    public int findMatchingIndex(CascadeArrayList elementLocation, XPathStack initialStack, String relativeLoc) {
        
        XPathStack bufferElementStack = new XPathStack();
        int matchIndex = -1;
        String matchTriggerPath = "";
        
        bufferElementStack.addAll(initialStack);
        
        for (int i = 0; i < m_eventBuffer.size(); i++) {
            String currentEventType = getEventType(i);
            if (currentEventType.indexOf("StartElement") >= 0) {
                bufferElementStack.push(((StartElementEvent)getEvent(i)).getLocalName());
                String currentPath = bufferElementStack.toContextPath();
                if (elementLocation.hasEntrySubstring(currentPath) == true) {
                    if (relativeLoc.equalsIgnoreCase("before")) {
                        matchIndex = i;
                        break;
                    } else if ((relativeLoc.equalsIgnoreCase("first")) || (relativeLoc.equalsIgnoreCase("child"))) {
                        matchIndex = i + 1;
                        break;
                    } else {
                        // For "last", "after" and unknown values the path is only remembered here;
                        // a later matching start overwrites it before its end tag is seen.
                        matchTriggerPath = currentPath;
                    }
                }
            } else if (currentEventType.indexOf("EndElement") >= 0) {
                String currentPath = bufferElementStack.toContextPath();
                // Compared before the pop, so the path still ends with the element being closed.
                if (matchTriggerPath.equalsIgnoreCase(currentPath)) {
                    if (relativeLoc.equalsIgnoreCase("after")) {
                        matchIndex = i + 1;
                        break;
                    } else if (relativeLoc.equalsIgnoreCase("last")) {
                        matchIndex = i;
                        break;
                    } else {
                        matchIndex = i + 1;
                        break;
                    }
                }
                
                if (bufferElementStack.empty() == false)
                    bufferElementStack.pop();
            }
        }
        
        return matchIndex;
    }
            
    /**
     * Returns the live list, not a copy, so changes made through it change the buffer.
     */
    public List getEventList() {
        return m_eventBuffer;
    }
    
    /**
     * Events are appended after those already stored; each element must implement SAXEvent because
     * getEvent and dumpEvents cast to it.
     */
    public void addEventList(List eventList) {
        m_eventBuffer.addAll(eventList);
    }

    /**
     * Returns the binary class name, e.g. one ending in $StartElementEvent for a nested start
     * event; moveElements and findMatchingIndex test it with indexOf.
     */
    public String getEventType(int index) {
        return m_eventBuffer.get(index).getClass().getName();
    }
    
    public SAXEvent getEvent(int index) {
        return (SAXEvent)m_eventBuffer.get(index);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        
        if (m_bBuffer == true)
            storeEndElement(uri, localName, qName);
        if (m_bPassEvents == true)
            super.endElement(uri, localName, qName);
    }
    
    public void characters(char[] ch, int start, int length) throws SAXException {
        String chars;
        // The stored text is built from a new String, so it does not share the parser's array,
        // which a SAX parser may reuse after this call.
        if (m_bBuffer == true) {
            chars = new String(ch, start, length);
            // Each entity is applied only when that entity text does not already occur in the
            // chunk. For example, "a&b" is stored as "a&amp;b", but in "&amp; & x" the bare "&" is
            // left as it is.
            if (escapeFlag == true) {
                // & is handled first so that the & inside the &lt;, &gt;, &quot; and &apos; added
                // below is not escaped a second time.
                if (chars.indexOf("&amp;") == -1)
                    chars = chars.replaceAll("&","&amp;");
                if (chars.indexOf("&lt;") == -1)
                    chars = chars.replaceAll("<","&lt;");
                if (chars.indexOf("&gt;") == -1)
                    chars = chars.replaceAll(">","&gt;");
                if (chars.indexOf("&quot;") == -1)
                    chars = chars.replaceAll("\"","&quot;");
                if (chars.indexOf("&apos;") == -1)
                    chars = chars.replaceAll("'","&apos;");
            }
            
            // The text, possibly longer after escaping, is stored from offset 0 with its new
            // length rather than the original start and length.
            storeCharacters(chars.toCharArray(), 0, chars.length());
        }
        if (m_bPassEvents == true) {
            chars = new String(ch);
            // Forwarding uses the original array and range, never the escaped text.
            super.characters( ch, start, length);
        }
    }
    
    public void processingInstruction(String target, String data) throws SAXException {
    
        if (m_bBuffer == true)
            storeProcessingInstruction(target, data);
        if (m_bPassEvents == true)
            super.processingInstruction(target, data);
    }
    
    public void startDocument() throws SAXException {
    
        if ( m_bBuffer == true )
            storeStartDocument();
        if ( m_bPassEvents == true )
            super.startDocument();
    }
    
    public void endDocument() throws SAXException {
        if ( m_bBuffer == true )
            storeEndDocument();
        if ( m_bPassEvents == true )
            super.endDocument();
    }
    
    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        if ( m_bBuffer == true )
            storeIgnorableWhitespace(new String(ch).toCharArray(), start, length);
        if ( m_bPassEvents == true )
            super.ignorableWhitespace(ch, start, length); 
    }
    
    public void skippedEntity(String name) throws SAXException {
        if ( m_bBuffer == true )
            storeSkippedEntity(name);
        if ( m_bPassEvents == true )
            super.skippedEntity(name); 
    }
    
    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        if ( m_bBuffer == true )
            storeStartPrefixMapping(prefix, uri);
        if ( m_bPassEvents == true )
            super.startPrefixMapping(prefix, uri); 
    }
    
    public void endPrefixMapping(String prefix) throws SAXException {
        if ( m_bBuffer == true )
            storeEndPrefixMapping(prefix);
        if ( m_bPassEvents == true )
            super.endPrefixMapping(prefix); 
    }
    
    
    
    /**
     * Controls buffering of events.
     *@param val true causes events to be buffered, false prevents this.
     */
    public void setBuffering( boolean val ) {
        m_bBuffer = val;
    }
    
    
    /**
     * @return Returns the current buffering state
     */
    public boolean isBuffering() {
        return m_bBuffer;
    }
    
    
    /**
     * Controls passing events through to the set ContentHandler.
     *@param val true causes events to be passed, false prevents this.
     */
    public void setPassEvents( boolean val ) {
        m_bPassEvents = val;
    }


    /**
     * @return Returns the pass events state.
     */
    public boolean isPassing() {
        return m_bPassEvents;
    }
    
    
    /**
     * @return true if the event buffer contains no events, false otherwise
     */
    public boolean isEmpty() {
        return m_eventBuffer.isEmpty();
    }
    
    
    /**
     * Clears the event buffer.
     */
    public void clearEvents() {
        m_eventBuffer.clear();
    }
    
    /**
     * Removes the last event from the event buffer 
     */
    public void removeLastEvent() {
    
        if (!m_eventBuffer.isEmpty())
            m_eventBuffer.remove(m_eventBuffer.size() - 1);
    }
    
    
    /**
     * Calls the passEvent() method on all stored SAXEvents.
     *@throws SAXException
     *@param handler The handler to receive the events.
     */
    public void dumpEvents(ContentHandler handler) throws SAXException {
        SAXEvent curEvent = null;
        // Each event gets the handler just before it is replayed, so one buffer can be replayed to
        // different handlers in turn; events stay in the buffer afterwards, and a SAXException
        // from the handler stops the replay at that event.
        ListIterator lit = m_eventBuffer.listIterator();
        
        while (lit.hasNext()) {
            curEvent = (SAXEvent)lit.next();
            curEvent.setContentHandler(handler);
            curEvent.passEvent();
        }
    }
    
    
    /*
     * The following methods store each kind of event in the buffer.
     */
    private void storeStartElement(String uri, String ln, String qn, Attributes att) {
        m_eventBuffer.add(new StartElementEvent(this, uri, ln, qn, att));
    }
    
    
    private void storeEndElement(String uri, String ln, String qn) {
        m_eventBuffer.add(new EndElementEvent(this, uri, ln, qn));
    }
    
    
    private void storeCharacters(char[] ch, int start, int length) {
        m_eventBuffer.add(new CharactersEvent(this, ch, start, length));
    }
    
    private void storeProcessingInstruction(String target, String data) {
        m_eventBuffer.add(new PIEvent(this, target, data));
    }
    
    private void storeStartDocument() {
        m_eventBuffer.add(new StartDocumentEvent(this));
    }
    
    private void storeEndDocument() {
        m_eventBuffer.add(new EndDocumentEvent(this));
    }
    
    private void storeIgnorableWhitespace(char[] ch, int start, int length) {
        m_eventBuffer.add(new IgnorableWhitespaceEvent(this, ch, start, length));
    }
    
    private void storeSkippedEntity(String name) {
        m_eventBuffer.add(new SkippedEntityEvent(this, name));
    }
    
    private void storeStartPrefixMapping(String prefix, String uri) {
        m_eventBuffer.add(new StartPrefixMappingEvent(this, prefix, uri));
    }
    
    private void storeEndPrefixMapping(String prefix) {
        m_eventBuffer.add(new EndPrefixMappingEvent(this, prefix));
    }
    
    
    /**
     * An interface that all SAXEvent buffer events implement.
     */
    public interface SAXEvent extends XMLFilter {
        /**
         * Replays the stored callback to the content handler last set on the event through
         * setContentHandler.
         */
        public void passEvent() throws SAXException;
    }
    
    /**
     * The following nested classes define the storage mechanism for every 
     * SAX ContentHandler event.  Each event simply stores the parameters 
     * passed to the method.
     */
    public static class StartElementEvent extends XMLFilterImpl implements SAXEvent {
        private final SAXEventBuffer buffer;
        private String uri;
        private String localName;
        private String qName;
        /**
         * Replaced rather than changed in place by addAttribute.
         */
        private Attributes attributes;
        
        public StartElementEvent(SAXEventBuffer buffer, String uri, String localName, String qName, Attributes attributes) {
            this.buffer = buffer;
            this.uri = uri;
            this.localName = localName;
            this.qName = qName;
            this.attributes = attributes;
        }
        
        public String getUri() {
            return uri;
        }
        
        public String getLocalName() {
            return localName;
        }
        
        public String getQName() {
            return qName;
        }
        
        public Attributes getAttributes() {
            return attributes;
        }
        
        /**
         * Builds a new AttributesImpl from the current attributes plus the new one and swaps it
         * in; if an existing qName equals qName ignoring case, nothing is added, e.g. adding ID
         * where id exists leaves the attributes as they were.
         */
        public void addAttribute(String uri, String localName, String qName, String type, String value) {
        
            AttributesImpl myAtts = new AttributesImpl();
            boolean duplicateFound = false;
            
            if (attributes.getLength() > 0) {
                for (int i = 0; i < attributes.getLength(); i++) {
                    if (attributes.getQName(i).equalsIgnoreCase(qName))
                        duplicateFound = true;
                }
            }
            
            if (duplicateFound == false) {
                myAtts.setAttributes(attributes);
                myAtts.addAttribute(uri, localName, qName, type, value);
                attributes = myAtts;
            }
        }
            
        public void passEvent() throws SAXException {
            // XMLFilterImpl passes this on to the content handler set by dumpEvents, with any
            // attributes added since recording.
            super.startElement(uri, localName, qName, attributes);
        }
    }
    
    
    public static class EndElementEvent extends XMLFilterImpl implements SAXEvent {
        private final SAXEventBuffer buffer;
        private String uri;
        private String localName;
        private String qName;
        
        public EndElementEvent (SAXEventBuffer buffer, String uri, String localName, String qName) {
            this.buffer = buffer;
            this.uri = uri;
            this.localName = localName;
            this.qName = qName;
        }
        
        public void passEvent() throws SAXException {
            super.endElement(uri, localName, qName);
        }
        
        public String getUri() {
            return uri;
        }
        
        public String getLocalName() {
            return localName;
        }
        
        public String getQName() {
            return qName;
        }
    }
    
    
    public static class CharactersEvent extends XMLFilterImpl implements SAXEvent {
        private final SAXEventBuffer buffer;
        private char[] ch;
        private int start;
        private int length;
        
        public CharactersEvent(SAXEventBuffer buffer, char[] ch, int start, int length) {
            this.buffer = buffer;
            // The array is kept by reference; SAXEventBuffer always hands in a freshly made array,
            // so the stored text stays valid after the parser moves on.
            this.ch = ch;
            this.start = start;
            this.length = length;
        }
        
        public char[] getCharArray() {
            return ch;
        }
        
        public int getStartOfArray() {
            return start;
        }
        
        public int getLenth() {
            return length;
        }
        
        
        public void passEvent() throws SAXException {
            super.characters(ch, start, length);
        }
    }
    
    
    public static class PIEvent extends XMLFilterImpl implements SAXEvent {
        private final SAXEventBuffer buffer;
        private String target;
        private String data;
        
        public PIEvent(SAXEventBuffer buffer, String target, String data) {
            this.buffer = buffer;
            this.target = target;
            this.data = data;
        }
        
        public void passEvent() throws SAXException {
            super.processingInstruction(target, data);
        }
    }
    
    
    public static class StartDocumentEvent extends XMLFilterImpl implements SAXEvent {
        private final SAXEventBuffer buffer;
        public StartDocumentEvent(SAXEventBuffer buffer) {
            this.buffer = buffer;
        }
        public void passEvent() throws SAXException {
            super.startDocument();
        }
    }
    
    
    public static class EndDocumentEvent extends XMLFilterImpl implements SAXEvent {
        private final SAXEventBuffer buffer;
        public EndDocumentEvent(SAXEventBuffer buffer) {
            this.buffer = buffer;
        }
        public void passEvent() throws SAXException {
            super.endDocument();
        }
    }
    
    
    public static class IgnorableWhitespaceEvent extends XMLFilterImpl implements SAXEvent {
        private final SAXEventBuffer buffer;
        private char[] ch;
        private int start;
        private int length;
        
        public IgnorableWhitespaceEvent(SAXEventBuffer buffer, char[] ch, int start, int length) {
            this.buffer = buffer; 
            this.ch = ch;
            this.start = start;
            this.length = length;
        }
        
        public void passEvent() throws SAXException {
            super.ignorableWhitespace(ch, start, length);
        }
    }
    
    
    public static class SkippedEntityEvent extends XMLFilterImpl implements SAXEvent {
        private final SAXEventBuffer buffer;
        private String name;
        public SkippedEntityEvent(SAXEventBuffer buffer, String name) {
            this.buffer = buffer;
            this.name = name;
        }
        public void passEvent() throws SAXException {
            super.skippedEntity(name);
        }
    }
    
    
    public static class StartPrefixMappingEvent extends XMLFilterImpl implements SAXEvent {
        private final SAXEventBuffer buffer;
        private String prefix;
        private String uri;
        
        public StartPrefixMappingEvent(SAXEventBuffer buffer, String prefix, String uri) {
            this.buffer = buffer;
            this.prefix = prefix;
            this.uri = uri;
        }
        public void passEvent() throws SAXException {
            super.startPrefixMapping(prefix, uri);
        }
    }
    
    
    public static class EndPrefixMappingEvent extends XMLFilterImpl implements SAXEvent {
        private final SAXEventBuffer buffer;
        private String prefix;
        
        public EndPrefixMappingEvent(SAXEventBuffer buffer, String prefix) {
            this.buffer = buffer;
            this.prefix = prefix;
        }
        public void passEvent() throws SAXException {
            super.endPrefixMapping(prefix);
        }
    }
}
