/*
 * Splits the text of chosen elements into numbered sibling elements at a delimiter. startElement
 * holds back the start tag of any element listed in a group's in-scope-elements and buffers it in
 * curElement, and characters appends text to that buffer. endElement then either emits one element
 * per delimited segment or, when no delimiter occurs, re-emits the buffered element whole. A
 * nested start tag flushes the buffered start tag and text as they are, so only elements with
 * text-only content are split.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.Element;
import com.caltarix.cascade.util.ParameterGroup;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 *
 * XMLFilterImpl to split up one element into several numbered elements
 * based on its content and a delimiter.
 *
 */
public class ElementSplitterFilter extends TLRFilterBase {


    public static final String ELEMENTS = "elements";

    public static final String IN_SCOPE_ELEMENTS = "in-scope-elements";

    public static final String NEW_ELEMENT_BASE_NAME = "new-element-base-name";

    public static final String DELIMITER = "delimiter";

    private List paramGroups;


    private Element curElement = null;

    public ElementSplitterFilter() {
        init();
    }

    public ElementSplitterFilter(XMLReader parent) {
        super(parent);
        init();
    }

    private void init() {
        setRecognizedProperty(ELEMENTS);
        setRecognizedProperty(IN_SCOPE_ELEMENTS);
        setRecognizedProperty(NEW_ELEMENT_BASE_NAME);
        setRecognizedProperty(DELIMITER);
    }

    public void startDocument() throws SAXException {
        CompoundParameter compoundParameter = (CompoundParameter)getObjectValue(ELEMENTS);
        paramGroups  = compoundParameter.getParameterGroups();
        super.startDocument();
    }


    public void startElement(String uri, String localName,
                             String qName, Attributes atts)
        throws SAXException
    {
        boolean found = false;

        // Any child start tag ends the buffering: the held start tag and the text so far go out
        // unchanged. The parent's later endElement sees curElement null and passes through.
        if (curElement != null) {
            super.startElement(uri, curElement.getName(), curElement.getName(), curElement.getAtts());
            if (curElement.getContent().length() > 0) {
                super.characters(curElement.getContent().toCharArray(), 0, curElement.getContent().length());
            }
            curElement = null;
        }

        // Every group is checked. If several groups list the same qName, the last one creates the
        // buffered element.
        for (int i = 0; i < paramGroups.size(); i++) {
            ParameterGroup item = (ParameterGroup)paramGroups.get(i);

            List inScopeElements = item.getListValue(IN_SCOPE_ELEMENTS);

            if(inScopeElements.contains( qName )) {
                curElement = new Element(qName, atts, "" );
                found = true;
            }
        }

        if (!found) {
             super.startElement( uri, localName, qName, atts);
        }

    }

    public void characters (char ch[], int start, int length) throws SAXException {
        if (curElement == null) {
            super.characters( ch, start, length);
        } else {
            // Text can arrive in several chunks, so it is concatenated until the element ends.
            curElement.appendContent(new String(ch, start, length));
        }
    }

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        if (curElement != null) {
            boolean found = false;
            for (int i = 0; i < paramGroups.size(); i++) {
                ParameterGroup item = (ParameterGroup)paramGroups.get(i);
                List inScopeElements = item.getListValue(IN_SCOPE_ELEMENTS);

                if(inScopeElements.contains( qName )) {
                    String content = curElement.getContent();
                    String delimiter = item.getStringValue(DELIMITER);
                    // The first group that lists this qName and whose delimiter occurs in the
                    // content does the split. Groups whose delimiter is absent are passed over.
                    int index = content.indexOf(delimiter);
                    if (index != -1) {
                        found = true;
                        String baseName = item.getStringValue(NEW_ELEMENT_BASE_NAME);
                        int count = 1;
                        // With content "a; b;c", delimiter ";" and base name part, this emits
                        // part1 "a", part2 "b" and, after the loop, part3 "c". Only the remainder
                        // after each delimiter is trimmed, so "a ;b" gives part1 "a ". A trailing
                        // delimiter leaves empty content and no final element.
                        while (index != -1) {
                            String newName = baseName + (new Integer(count)).toString();
                            String curContent = content.substring(0, index);
                            content = content.substring(index + delimiter.length()).trim();
                            // Every numbered element carries the buffered element's attributes.
                            // The original element's own end tag is never emitted, since its start
                            // tag was held back.
                            super.startElement( namespaceURI, newName, newName, curElement.getAtts());
                            super.characters(curContent.toCharArray(), 0, curContent.length());
                            super.endElement(namespaceURI, newName, newName);
                            index =  content.indexOf(delimiter);
                            count += 1;
                        }
                        if (content.length() >  0) { // output the last section
                            String newName = baseName + (new Integer(count)).toString();
                            content = content.trim();
                            super.startElement( namespaceURI, newName, newName, curElement.getAtts());
                            super.characters(content.toCharArray(), 0, content.length());
                            super.endElement(namespaceURI, newName, newName);
                        }
                        break;
                    }
                }
            }
            // When no delimiter matched, the buffered element is rebuilt here with its name,
            // attributes and text, and then closed.
            if (!found) {
                super.startElement( namespaceURI, curElement.getName(), curElement.getName(), curElement.getAtts());
                if (curElement.getContent().length() > 0) {
                    super.characters(curElement.getContent().toCharArray(), 0, curElement.getContent().length());
                }
                super.endElement( namespaceURI, curElement.getName(), curElement.getName() );
            }
            curElement = null;
        } else {
            super.endElement(namespaceURI, localName, qName);
        }
    }
}
