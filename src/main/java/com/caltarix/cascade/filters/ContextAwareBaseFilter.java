package com.caltarix.cascade.filters;

import java.util.Stack;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Provides context awareness to any SAX filter chain class.  This class can be inherited by other
 * classes for context awareness in SAX processing ie. maintaining the current path while parsing the
 * document.
 *
 * When overriding the startElement and endElement methods, any pushing or popping of elements onto and off
 * of the Stack must happen AFTER the who context is available in the startElement method ie. after
 * any functionality is called and directly before the super() method is called.  Correspondingly, in the
 * endElement() method any pushing or popping off of the Stack must happen BEFORE the current context is
 * used and BEFORE the current element is removed after any functionality is called,
 * ie. directly after the super() method is called and before any functionality is called.
 */
public class ContextAwareBaseFilter extends TLRFilterBase {

    /**
     * This holds the open element names with the document root at the bottom. Subclasses push in
     * startElement and pop in endElement, so the stack mirrors the current nesting.
     */
    private Stack contextStack = new Stack();
    private static String DELIMITER = "/";


    /**
     * Creates a new instance of ContextAwareBaseFilter
     */
    public ContextAwareBaseFilter() {
        super();
        init();
    }

    /**
     * Creates a new instance of ContextAwareBaseFilter
     */
    public ContextAwareBaseFilter(final XMLReader parent){
        super(parent);
        init();
    }

    private void init(){
        // Get any parameters here if necessary
    }

    /**
     * Adds current element to Stack
     */
    public void addElementContext(String element) {
        contextStack.push(element);
    }

    /**
     * Removes current element from Stack
     */
    public void removeElementContext() throws SAXException {
        // Popping more than was pushed means start and end events are out of step, so the parse
        // fails instead of ignoring it.
        if (!isContextStackEmpty()) {
            contextStack.pop();
        } else {
            throw new SAXException("Error in removing element from Stack: 'removeElementContext' method");
        }
    }

    /**
     * Gets the current element for current context from stack
     */
    public String getCurrentContext() {
        // This returns "" rather than failing when no element is open.
        String path = "";

        if (!contextStack.empty()) {
            path = contextStack.peek().toString();
        }

        return path;
    }

    /**
     * Gets full path for current context from stack
     */
    public String getFullContext() {
        // The names are joined from bottom to top with "/" and no trailing delimiter. After
        // pushing "a", "b" and "c" this returns "a/b/c"; an empty stack gives "".
        StringBuffer path = new StringBuffer();
        int StackSize;

        path.append("");
        StackSize = contextStack.size();

        if (!contextStack.empty()) {
            for (int i = 0; i < StackSize; i ++) {
                if (StackSize - 1 == i) {
                    path.append(contextStack.get(i));
                } else {
                    path.append(contextStack.get(i) + DELIMITER);
                }
            }
        }

        return path.toString();
    }

    public boolean isContextStackEmpty() {
        return contextStack.empty();
    }

    public void clearContextStack(){
        contextStack.clear();
    }

    /**
     * This returns the live stack, so changes made by the caller change this filter's context.
     */
    public Stack getContextStack() {
        return contextStack;
    }
}
