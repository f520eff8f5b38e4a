/*
 * Renames configured elements and their attributes as SAX events pass through. Each start tag is
 * looked up in the ELEMENTS parameter groups, first by the full context path and then by the bare
 * qName. A group with an ELEMENT_TARGET renames the tag and rewrites its attributes using paired
 * source and target lists, and ELEMENT_SEQUENCE can limit renaming to the Nth consecutive match.
 * Each startElement pushes one flag onto renamedElements and each endElement pops it, so every end
 * tag gets the name its start tag received. startDocument must run before any element arrives,
 * because it loads the groups.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.ParameterGroup;

import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class ContextElementMapperFilter extends ContextAwareBaseFilter  {

    public static final String ELEMENTS = "elements";
    public static final String ELEMENT_SOURCE = "element_source";
    public static final String ELEMENT_SEQUENCE = "element_sequence";
    public static final String ELEMENT_TARGET = "element_target";
    public static final String ATTRIBUTE_LIST_SOURCE = "attribute_list_source";
    public static final String ATTRIBUTE_LIST_TARGET = "attribute_list_target";
    public static final String KEEP_UNMAPPED_ATTRIBUTES = "keep_unmapped_attributes";
    
    
    
    private CompoundParameter    elementsCompoundParameter;
    
    /**
     * Set for each matched start tag from KEEP_UNMAPPED_ATTRIBUTES, defaulting to true when
     * absent; renameElement reads it to decide whether attributes without a mapping survive.
     */
    boolean     keepUnmapped    = false;
    /**
     * Target name of the most recently matched start tag; renameElement reads this field, so it
     * must be assigned before that call.
     */
    String      newElement      = null;
    boolean     processingSequence = false;
    /**
     * matchCount counts consecutive matched start tags while a sequence is active, and
     * elementSequence is the 1-based position to rename. Both return to zero when a start tag with
     * no group arrives or an element with no target ends.
     */
    int         matchCount      = 0;
    int         elementSequence = 0;
    // One entry per open element: whether its start tag was renamed.
    Stack       renamedElements = new Stack();
    
    
    
    public ContextElementMapperFilter() {
        super();
        init();
    }

    public ContextElementMapperFilter(XMLReader parent) {
        super(parent);
        init();
    }
    
    private void init() {
        setRecognizedProperty(ELEMENTS);
        setRecognizedProperty(ELEMENT_SOURCE);
        setRecognizedProperty(ELEMENT_TARGET);
        setRecognizedProperty(ELEMENT_SEQUENCE);
        setRecognizedProperty(ATTRIBUTE_LIST_SOURCE);
        setRecognizedProperty(ATTRIBUTE_LIST_TARGET);
        setRecognizedProperty(KEEP_UNMAPPED_ATTRIBUTES);
    }
    
    /**
     * Receive notification of the start of a document.
     *
     * @throws SAXException any SAX exception, possibly wrapping another exception
     */
    public void startDocument() throws SAXException {
        // Without an ELEMENTS property an empty parameter set is used, so no lookup matches and
        // every event passes through unchanged.
        if (propertyExists(ELEMENTS))
            elementsCompoundParameter = CompoundParameterValue(ELEMENTS);
        else
            elementsCompoundParameter = new CompoundParameter();

        super.startDocument();
    }

    /**
     * Receive notification of the beginning of an element.
     *
     * @param uri
     * @param localName
     * @param qName
     * @param atts
     * @throws SAXException any SAX exception, possibly wrapping another exception
     */
    public void startElement(String uri, String localName, String qName, Attributes atts)
    throws SAXException {
        addElementContext(qName); // we only use qName here, but parser hands us namespaces, empty uri if not used
        ParameterGroup item = null;
        
        // A group keyed by the full context path wins over one keyed by the bare element name.
        if (elementsCompoundParameter.findFirstParameterGroupWith(ELEMENT_SOURCE, getFullContext()) != null) {
            item = elementsCompoundParameter.findFirstParameterGroupWith(ELEMENT_SOURCE, getFullContext());
        } else {
            if (elementsCompoundParameter.findFirstParameterGroupWith(ELEMENT_SOURCE, qName) != null)
                item = elementsCompoundParameter.findFirstParameterGroupWith(ELEMENT_SOURCE, qName);
        }
        
        if (item != null) {
            // A matched group without ELEMENT_TARGET leaves the tag as it is; see the else branch
            // below.
            newElement = item.getStringValue(ELEMENT_TARGET);
            
            if (newElement != null) {
                keepUnmapped = item.getBooleanValue(KEEP_UNMAPPED_ATTRIBUTES, true);
                String seqString = item.getStringValue(ELEMENT_SEQUENCE);
                
                // A blank or absent sequence renames every match and clears any running count; a
                // non-numeric value makes parseInt throw NumberFormatException.
                if (seqString != null && !"".equals(seqString))
                    elementSequence = Integer.parseInt(seqString);
                else {
                    matchCount = 0;
                    elementSequence = 0;
                    processingSequence = false;
                }
                
                // With sequence 2 and three matching siblings, matchCount goes 1, 2, 3, so only
                // the second is renamed; the first and third keep their names, since their end
                // tags do not reset the count.
                if (elementSequence > 0) {
                    processingSequence = true;
                    
                    matchCount++;
                    
                    if (matchCount == elementSequence)
                        renameElement(item, uri, qName, atts);
                    else {
                        renamedElements.push(Boolean.FALSE);
                        super.startElement(uri, localName, qName, atts);
                    }
                }
                else
                    renameElement(item, uri, qName, atts);
            } 
            else {
                renamedElements.push(Boolean.FALSE);
                super.startElement(uri, localName, qName, atts);
            }
            
        } // will only get here if no match
        else {
            // A start tag with no group ends a running sequence, so counting restarts at the next
            // match.
            if (processingSequence) {
                matchCount = 0;
                elementSequence = 0;
                processingSequence = false;
            }
            // Every path through this method pushes exactly one flag, here, in the branches above
            // or in renameElement, which keeps the stack aligned with the pop in endElement.
            renamedElements.push(Boolean.FALSE);
            super.startElement(uri, localName, qName, atts);
        }
    }
    
 
    /**
     * Receive notification of the end of an element.
     *
     * @param uri
     * @param localName
     * @param qName
     * @throws SAXException any SAX exception, possibly wrapping another exception
     */
    public void endElement(String uri, String localName, String qName)
    throws SAXException {
       
        ParameterGroup item = null;
        
        // Same two-step lookup as startElement; the context still holds this element, because
        // removeElementContext runs only at the end.
        if (elementsCompoundParameter.findFirstParameterGroupWith(ELEMENT_SOURCE, getFullContext()) != null)
            item = elementsCompoundParameter.findFirstParameterGroupWith(ELEMENT_SOURCE, getFullContext());
        else if (elementsCompoundParameter.findFirstParameterGroupWith(ELEMENT_SOURCE, qName) != null)
            item = elementsCompoundParameter.findFirstParameterGroupWith(ELEMENT_SOURCE, qName);
        
        String newElement = null;
        
        if (item != null)
            newElement = item.getStringValue(ELEMENT_TARGET);
        
        // The pop happens before branching, so the stack shrinks on every end tag, matched or not.
        boolean renamed = ((Boolean)renamedElements.pop()).booleanValue();
        if (newElement != null) {
            // The end tag takes the name its start tag was given.
            if (renamed)
                super.endElement(uri, newElement, newElement);
            else
                super.endElement(uri, localName, qName);
        }
        else {
            if (processingSequence) {
                matchCount = 0;
                elementSequence = 0;
                processingSequence = false;
            }
            super.endElement(uri, localName, qName);
        }
        
        // Context is removed only after forwarding, so the lookups above still see this element.
        removeElementContext();
    }

    
    /**
     * Receive notification of the end of a document.
     *
     * @throws SAXException any SAX exception, possibly wrapping another exception
     */
    public void endDocument() throws SAXException {
        // Drops any context entries left over, so they do not carry into a following document.
        clearContextStack();
        super.endDocument();
    }
    
    /**
     * Emits the renamed start tag. ATTRIBUTE_LIST_SOURCE and ATTRIBUTE_LIST_TARGET are parallel
     * lists: the name at index k in the first becomes the name at index k in the second.
     */
    private void renameElement(ParameterGroup item, String uri, String qName, Attributes atts) throws SAXException {
        List attributes             = item.getListValue(ATTRIBUTE_LIST_SOURCE);
        List attributesNewValues    = item.getListValue(ATTRIBUTE_LIST_TARGET);
        
        // Unequal list lengths abort parsing with a SAXException instead of pairing names out of
        // step.
        if (attributes.size() != attributesNewValues.size())
            throw new SAXException("number of items in " + ATTRIBUTE_LIST_SOURCE + " does not match " + ATTRIBUTE_LIST_TARGET + " for element " + qName);
            
        // create and update AttributesImpl instance with new attributes if it matches
        AttributesImpl      myAtts  = null;
        
        // Keeping unmapped attributes starts from a copy of all of them, and mapped ones are
        // overwritten in place; otherwise it starts empty and only mapped attributes are added, in
        // input order.
        if (keepUnmapped)
            myAtts = new AttributesImpl(atts);
        else
            myAtts = new AttributesImpl();
        
        for (int i = 0; i < atts.getLength(); i++) {
            String oldAttributeName = atts.getQName(i);
            String newAttributeName = null;
            
            if (attributes.contains(oldAttributeName)) {
                // indexOf takes the first occurrence, so a source name listed twice maps to its
                // first target. Example: sources [id, cls] and targets [key, class] rename cls to
                // class, keeping its URI, type and value.
                int index = attributes.indexOf(oldAttributeName);
                newAttributeName = (String)attributesNewValues.get(index);
            }
            
            if (newAttributeName != null) {
                
                // Writing at position i works because the copy holds the input attributes in the
                // same order.
                if (keepUnmapped)
                    myAtts.setAttribute(i, atts.getURI(i), newAttributeName, newAttributeName, atts.getType(i), atts.getValue(i));
                else
                    myAtts.addAttribute(atts.getURI(i),newAttributeName, newAttributeName, atts.getType(i), atts.getValue(i));
            }
        }
        // The new name serves as both localName and qName, while the original uri is kept.
        renamedElements.push(Boolean.TRUE);
        super.startElement(uri, newElement, newElement, myAtts);
        
    }
    
    
}
