/*
 * Counts start tags whose qualified or local name appears in the ELEMENTS list, and prints the
 * list and the total when the document ends.
 */
package com.caltarix.cascade.filters;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 *
 * A filter to count all of the occurrences of the given elements in an
 * XML document.
 *
 */
public class ElementCounterFilter extends TLRFilterBase {

    private int docCount = 0;

    public static final String ELEMENTS = "elements";

    private HashMap matchedElement = new HashMap();

    private List elements;

    public ElementCounterFilter() {
        init();
    }

    private void init() {
        setRecognizedProperty(ELEMENTS);
    }


    //Events

    public void endDocument() throws SAXException {
        System.out.println("elements:" + elements);
        System.out.println("Tags Found in ElementCounterFilter: " + getDocCount());
        super.endDocument();
    }

    public void startDocument() throws SAXException {
        // The list is read here, and startElement relies on it being set, so startDocument must
        // come first.
        elements = getListValue(ELEMENTS);
        Iterator iter = elements.iterator();
        while (iter.hasNext()) {
            matchedElement.put(iter.next(), Boolean.FALSE);
        }

        super.startDocument();
    }

    public void startElement(String uri,
                             String localName,
                             String qName,
                             Attributes atts)
    throws SAXException {


        // An element is counted once even when both its qName and its localName are listed. For
        // <a:item> with "item" listed, the local name matches.
        if (elements.contains(qName) || elements.contains(localName)) {
            docCount++;
        }

        super.startElement(uri, localName, qName, atts);
    }

    public int getDocCount() {
        return docCount;
    }
}
