package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.ParameterGroup;

import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Drops matched elements. Context-sensitive groups match the full context path, and match-all
 * groups match the qName. With the recursive flag, the whole subtree and its text are dropped.
 * Without it, only that element's tags go, while its children and text pass through.
 */
public class ContextElementZapperFilter extends ContextAwareBaseFilter {
    
    public static final String CONTEXT_SENSITIVE_ELEMENTS   = "context_sensitive_elements";
    public static final String ELEMENT_PATHS    = "element_paths";
    public static final String RECURSIVE_PATHS  = "recursive_paths";
    public static final String MATCH_ALL_ELEMENTS       = "match_all_elements";
    public static final String ELEMENTS         = "elements";
    public static final String RECURSIVE        = "recursive";
    
    private CompoundParameter compoundParameterCSE;
    private List paramGroupsCSE;
    
    private CompoundParameter compoundParameterMAE;
    private List paramGroupsMAE;
    
    /**
     * Holds one entry per open recursive match. Suppression lasts until the outermost one closes
     * and the stack is empty.
     */
    private Stack zapperContext = new Stack();
    
    private ParameterGroup currentPG = null;
    private List matchElements = null;
    private boolean recursive_parm = false;
    private boolean recursive_is_processing = false;
    private boolean match = false;
    private String path = null;

        
    public ContextElementZapperFilter() {
        super();
        init();
    }

    public ContextElementZapperFilter(XMLReader parent) {
        super(parent);
        init();
    }
    
    private void init() {
        setRecognizedProperty(CONTEXT_SENSITIVE_ELEMENTS);
        setRecognizedProperty(ELEMENT_PATHS);
        setRecognizedProperty(RECURSIVE_PATHS);
        setRecognizedProperty(MATCH_ALL_ELEMENTS);
        setRecognizedProperty(ELEMENTS);
        setRecognizedProperty(RECURSIVE);
    }
    
    /**
     * Receive notification of the start of a document.
     *
     * @throws SAXException any SAX exception, possibly wrapping another exception
     */
    public void startDocument() throws SAXException {
        compoundParameterCSE = (CompoundParameter)getObjectValue(CONTEXT_SENSITIVE_ELEMENTS);
        
        if (compoundParameterCSE != null)
            paramGroupsCSE = compoundParameterCSE.getParameterGroups();
        
        compoundParameterMAE = (CompoundParameter)getObjectValue(MATCH_ALL_ELEMENTS);
        
        if (compoundParameterMAE != null)
            paramGroupsMAE = compoundParameterMAE.getParameterGroups();
        
        // The recursion flag and the stack are reset for each document.
        recursive_is_processing = false;
        zapperContext.clear();
        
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
        
        match = false;
        
        // get path of current element
        path = getFullContext();
        
        // iterate over each element path group
        if (paramGroupsCSE != null) {
            for (int c = 0; c < paramGroupsCSE.size(); c++) {

                currentPG = (ParameterGroup)paramGroupsCSE.get(c);
                matchElements = currentPG.getListValue(ELEMENT_PATHS);
                recursive_parm = currentPG.getBooleanValue(RECURSIVE_PATHS);
                
                // Path groups are checked first, and name groups only when no path matched. The
                // first matching group in list order decides the recursive flag.
                if (matchElements.contains(path)) {
                    match = true;

                    if (recursive_parm) {
                        zapperContext.push(qName);
                        recursive_is_processing = true;
                    }
                    break;
                }
            }
        }
        
        // iterate over each element group
        if (!match && paramGroupsMAE != null) {
            for (int i = 0; i < paramGroupsMAE.size(); i++) {

                currentPG = (ParameterGroup)paramGroupsMAE.get(i);
                matchElements = currentPG.getListValue(ELEMENTS);
                recursive_parm = currentPG.getBooleanValue(RECURSIVE);
                
                if (matchElements.contains(qName)) {
                    match = true;

                    if (recursive_parm) {
                        zapperContext.push(qName);
                        recursive_is_processing = true;
                    }
                    break;
                }
            }
        }
        
        // Inside a recursive match every start tag is dropped, whether it matches or not.
        if (!match && !recursive_is_processing)
            super.startElement(uri, localName, qName, atts);
    }
    
    /**
     * Receive notification of character data.
     *
     * @param ch
     * @param start
     * @param length
     * @throws SAXException any SAX exception, possibly wrapping another 
     * exception
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text is dropped only inside a recursive match; a non-recursive match keeps its text.
        if(!recursive_is_processing)
            super.characters(ch, start, length);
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
        
        // The end tag repeats the start tag's lookup before the context is popped. It therefore
        // finds the same group and flag, keeping pushes and pops paired.
        match = false;
        
        // get path of current element
        path = getFullContext();
        
        // iterate over each element path group
        if (paramGroupsCSE != null) {
            for (int c = 0; c < paramGroupsCSE.size(); c++) {

                currentPG = (ParameterGroup)paramGroupsCSE.get(c);
                matchElements = currentPG.getListValue(ELEMENT_PATHS);
                recursive_parm = currentPG.getBooleanValue(RECURSIVE_PATHS);

                if (matchElements.contains(path)) {
                    match = true;

                    if (recursive_parm) {
                        zapperContext.pop();

                        if (zapperContext.isEmpty())
                            recursive_is_processing = false;
                    }
                    break;
                }
            }
        }
        
        if (!match && paramGroupsMAE != null) {
            for (int i = 0; i < paramGroupsMAE.size(); i++) {

                currentPG = (ParameterGroup)paramGroupsMAE.get(i);
                matchElements = currentPG.getListValue(ELEMENTS);
                recursive_parm = currentPG.getBooleanValue(RECURSIVE);
                
                if (matchElements.contains(qName)) {
                    match = true;

                    if (recursive_parm) {
                        zapperContext.pop();

                        if (zapperContext.isEmpty())
                            recursive_is_processing = false;
                    }
                    break;
                }
            }
        }
        
        // The outermost recursive end tag has match set, so it is dropped as well.
        if (!match && !recursive_is_processing)
            super.endElement(uri, localName, qName);
        
        removeElementContext();
        
    }
    
    /**
     * Receive notification of the end of a document.
     *
     * @throws SAXException any SAX exception, possibly wrapping another 
     * exception
     */
    public void endDocument() throws SAXException {
        clearContextStack();
        super.endDocument();
    }

    
}
