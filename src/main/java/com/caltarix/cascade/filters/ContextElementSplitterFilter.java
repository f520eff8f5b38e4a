/*
 * Splits the text of configured elements into numbered sibling elements at a delimiter. A start
 * tag whose full context ends with an in-scope path of some parameter group is held in curElement,
 * and its text is buffered instead of forwarded. If a child element starts, the held tag and text
 * are released unchanged and buffering stops. At the held element's end tag, the groups are
 * searched in three passes (exact full path, partial path containing "/", bare element name) for
 * one whose delimiter occurs in the text. That text is then emitted as baseName1, baseName2 and so
 * on, in place of the original element; with no such group the original is replayed. startDocument
 * must run first, to load the groups from ELEMENTS.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.Element;
import com.caltarix.cascade.util.ParameterGroup;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class ContextElementSplitterFilter extends ContextAwareBaseFilter  {

    public static final String ELEMENTS                 = "elements";
    public static final String IN_SCOPE_ELEMENT_PATHS   = "in-scope-element-paths";
    public static final String NEW_ELEMENT_BASE_NAME    = "new-element-base-name";
    public static final String DELIMITER                = "delimiter";
    
    /**
     * Parameter groups from ELEMENTS, loaded in startDocument; each supplies
     * IN_SCOPE_ELEMENT_PATHS, NEW_ELEMENT_BASE_NAME and DELIMITER.
     */
    private List paramGroups;
    /**
     * The held element with its name, attributes and buffered text, or null while events are
     * forwarded directly; at most one element is held at a time.
     */
    private Element curElement = null;
    /**
     * Names of the held element as received, used to replay its start tag unchanged when it has a
     * child.
     */
    private String curUri = null;
    private String curLocalName = null;
    private String curQName = null;
    
    
    
    public ContextElementSplitterFilter() {
        super();
        init();
    }

    public ContextElementSplitterFilter(XMLReader parent) {
        super(parent);
        init();
    }
    
    private void init() {
        setRecognizedProperty(ELEMENTS);
        setRecognizedProperty(IN_SCOPE_ELEMENT_PATHS);
        setRecognizedProperty(NEW_ELEMENT_BASE_NAME);
        setRecognizedProperty(DELIMITER);
    }
    
    /**
     * Receive notification of the start of a document.
     *
     * @throws SAXException any SAX exception, possibly wrapping another exception
     */
    public void startDocument() throws SAXException {
        // Groups are read once per document, and startElement and endElement scan them in list
        // order.
        CompoundParameter compoundParameter = (CompoundParameter) getObjectValue(ELEMENTS);
        paramGroups = compoundParameter.getParameterGroups();
        
        super.startDocument();
    }
    
    /**
     * Receive notification of the beginning of an element.
     * @param uri
     * @param localName
     * @param qName
     * @param atts
     * @throws SAXException any SAX exception, possibly wrapping another exception
     */
    public void startElement(String uri, String localName, String qName, Attributes atts)
    throws SAXException {
        
        // use qName when there is no namespace, localName otherwise
        String currentElement;
        if ("".equals(uri))
            currentElement = qName;
        else
            currentElement = localName;
        
        addElementContext(currentElement);
           
        // A child starting means the held element has nested content, so it is replayed as
        // received and not split; its end tag then passes straight through, since curElement is
        // null by then.
        if (curElement != null) {
            super.startElement(curUri, curLocalName, curQName, curElement.getAtts());
            
            if (curElement.getContent().length() > 0)
                super.characters(curElement.getContent().toCharArray(), 0, curElement.getContent().length());
            
            curElement = null;
        }
        
        // The outer loop stops at the first group that matches, and the break ends the inner loop
        // over that group's paths.
        for (int i = 0; i < paramGroups.size() && curElement == null; i++ ) {
            ParameterGroup item = (ParameterGroup)paramGroups.get(i);
            List inScopeElements = item.getListValue(IN_SCOPE_ELEMENT_PATHS);
            
            for (int j = 0; j < inScopeElements.size(); j++) {
                // Each in-scope path is a regex fragment anchored to the end of the context, so it
                // matches the element's trailing path; regex metacharacters in a path keep their
                // meaning.
                Pattern pattern = Pattern.compile(".*" + (String)inScopeElements.get(j) + "$");
                Matcher matcher = pattern.matcher(getFullContext());
                
                if (matcher.matches()) {
                    // Content starts empty and grows through characters until the end tag arrives.
                    curElement = new Element(currentElement, atts, "");
                    curUri = uri;
                    curLocalName = localName;
                    curQName = qName;
                    break;
                }
            }
        }
        
        if (curElement == null)
            super.startElement(uri, localName, qName, atts);
        
    }
    
    /**
     * Receive notification of character data.
     * @param ch
     * @param start
     * @param length
     * @throws SAXException any SAX exception, possibly wrapping another exception
     */
    public void characters(char[] ch, int start, int length) throws SAXException {
        // While an element is held, text is buffered instead of forwarded, possibly across several
        // calls.
        if (curElement == null)
            super.characters(ch, start, length);
        else {
            String charString = new String(ch, start, length);
            curElement.appendContent(charString);
        }
    }
    
    /**
     * Receive notification of the end of an element. After this method call,
     * the element is removed from the context stack.
     * @param namespaceURI
     * @param localName
     * @param qName
     * @throws SAXException any SAX exception, possibly wrapping another exception
     */
    public void endElement(String namespaceURI, String localName, String qName)
    throws SAXException {
        
        // A non-null curElement here means no child started since it was held, so this end tag
        // belongs to the held element.
        if (curElement == null)
            super.endElement(namespaceURI, localName, qName);
        else {
            
            ParameterGroup matchingParameterGroup   = null;
            String delimiter                        = "";
            String elementContext                   = "";
            
            // first check for fully-qualified element path
            for (int i = 0; i < paramGroups.size(); i++ ) {
                // Exact match on the full context path; with no break, a later qualifying group
                // replaces an earlier one.
                ParameterGroup item = (ParameterGroup)paramGroups.get(i);
                List inScopeElements = item.getListValue(IN_SCOPE_ELEMENT_PATHS);
                
                if (inScopeElements.contains(getFullContext())) {
                    delimiter = item.getStringValue(DELIMITER);
                    // A group qualifies only if its delimiter actually occurs in the buffered
                    // text.
                    if (curElement.getContent().indexOf(delimiter) != -1)
                        matchingParameterGroup = item;
                }
            }
            
            // second check for a partial path matching the end of the context
            for (int i = 0; i < paramGroups.size(); i++ ) {
                ParameterGroup item = (ParameterGroup)paramGroups.get(i);
                List inScopeElements = item.getListValue(IN_SCOPE_ELEMENT_PATHS);

                // only start matching if we haven't already found a match
                for (int j = 0; (j < inScopeElements.size() && matchingParameterGroup == null); j++) {
                    elementContext = (String)inScopeElements.get(j);
                
                    if (elementContext.indexOf("/") != -1) {
                        // Paths containing "/" must match the end of the context with at least one
                        // character before them, through ".+/" + path. This pass and the next do
                        // nothing once an earlier pass has found a group.
                        Pattern pattern = Pattern.compile(".+/" + elementContext + "$");
                        Matcher matcher = pattern.matcher(getFullContext());
                        
                        if (matchingParameterGroup == null) {
                            if (matcher.matches()) {
                                delimiter = item.getStringValue(DELIMITER);
                                if (curElement.getContent().indexOf(delimiter) != -1) {
                                    matchingParameterGroup = item;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
                

            // third check for direct element name match (if we still don't have a match)
            for (int i = 0; i < paramGroups.size(); i++ ) {
                ParameterGroup item = (ParameterGroup)paramGroups.get(i);
                List inScopeElements = item.getListValue(IN_SCOPE_ELEMENT_PATHS);

                // only start matching if we haven't already found a match
                for (int j = 0; (j < inScopeElements.size() && matchingParameterGroup == null); j++) {
                    elementContext = (String)inScopeElements.get(j);
            
                    // Paths without "/" are compared literally with the current element name, not
                    // as regexes.
                    if (elementContext.indexOf("/") == -1) {
                        if (matchingParameterGroup == null) {
                            if (elementContext.equals(getCurrentContext())) {
                                delimiter = item.getStringValue(DELIMITER);
                                if (curElement.getContent().indexOf(delimiter) != -1) {
                                    matchingParameterGroup = item;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            
            if (matchingParameterGroup != null) {
                // do the split
                String content       = curElement.getContent();
                // Read again because delimiter may still hold the value of a non-qualifying group
                // checked after the match.
                delimiter            = matchingParameterGroup.getStringValue(DELIMITER);
                int index            = content.indexOf(delimiter);
                
                if (index != -1) {
                    String baseName = matchingParameterGroup.getStringValue(NEW_ELEMENT_BASE_NAME);
                    int elementNumber = 1;
                    
                    // With content "a, b,c", delimiter "," and base name part: part1 gets "a" and
                    // the rest trims to "b,c"; part2 gets "b" and the rest is "c"; the loop ends
                    // and part3 gets "c". Each piece is cut before trimming, so whitespace in
                    // front of a delimiter stays in the piece.
                    while (index != -1) {
                        String newName = baseName + new Integer(elementNumber).toString();
                        String curContent = content.substring(0, index);
                        content = content.substring(index + delimiter.length()).trim();
                        // Every piece repeats the held element's attributes, and the original
                        // element's own tags are not emitted.
                        super.startElement(namespaceURI, newName, newName, curElement.getAtts());
                        super.characters(curContent.toCharArray(), 0, curContent.length());
                        super.endElement(namespaceURI, newName, newName);
                        index = content.indexOf(delimiter);
                        elementNumber++;
                    }
                    
                    // Text ending in the delimiter leaves nothing here, so no empty trailing
                    // element is produced.
                    if (content.length() > 0 ) {
                        String newName = baseName + new Integer(elementNumber).toString();
                        content = content.trim();
                        super.startElement(namespaceURI, newName, newName, curElement.getAtts());
                        super.characters(content.toCharArray(), 0, content.length());
                        super.endElement(namespaceURI, newName, newName);
                    }
                }
            } else {
                // No qualifying group, so the held element is replayed with its attributes and
                // text.
                super.startElement(namespaceURI, localName, qName, curElement.getAtts());

                if (curElement.getContent().length() > 0)
                    super.characters(curElement.getContent().toCharArray(), 0, curElement.getContent().length());

                super.endElement(namespaceURI, localName, qName);
            }
        }
        
        removeElementContext();
        // Clearing curElement after each end tag ensures the next start tag is never taken for a
        // child of this element.
        curElement = null;
    }
    
    
}
