/*
 * Renames elements, and optionally their attributes, using the parameter groups of the ELEMENTS
 * compound parameter. startDocument loads that parameter. Then startElement and endElement each
 * look up the first group whose element-source equals the event's qName and substitute its
 * element-target, so a renamed start tag is closed with the same new name. Elements with no
 * matching group, or with a group that has no target, pass through unchanged, attributes included.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.ParameterGroup;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 *
 * XMLFilterImpl to map element and attribute names.
 *
 */
public class ElementMapperFilter extends TLRFilterBase  {


    public static final String ELEMENTS = "elements";

    public static final String ELEMENT_SOURCE = "element-source";

    public static final String ELEMENT_TARGET = "element-target";

    public static final String ATTRIBUTE_LIST_SOURCE = "attributelist-source";

    public static final String ATTRIBUTE_LIST_TARGET = "attributelist-target";

    public static final String KEEP_UNMAPPED_ATTRIBUTES = "keep-unmapped-attributes";


    private CompoundParameter compoundParameter;


    public ElementMapperFilter() {
        init();
    }

    public ElementMapperFilter(XMLReader parent) {
        super(parent);
        init();
    }

    private void init() {
        setRecognizedProperty(ELEMENTS);
        setRecognizedProperty(ELEMENT_SOURCE);
        setRecognizedProperty(ELEMENT_TARGET);
        setRecognizedProperty(ATTRIBUTE_LIST_SOURCE);
        setRecognizedProperty(ATTRIBUTE_LIST_TARGET);
        setRecognizedProperty(KEEP_UNMAPPED_ATTRIBUTES);
    }

    public void startDocument() throws SAXException {
        // This is loaded per document. Both element handlers dereference it, so they depend on
        // startDocument having run first.
        compoundParameter = (CompoundParameter)getObjectValue(ELEMENTS);
        super.startDocument();
    }


    public void startElement(String uri, String localName,
                             String qName, Attributes atts)
        throws SAXException
    {

        ParameterGroup item =
            compoundParameter.findFirstParameterGroupWith(ELEMENT_SOURCE, qName);

        if(item != null) {

            String newElement = item.getStringValue(ELEMENT_TARGET);
            // Unless the group sets keep-unmapped-attributes to false, attributes that are not
            // listed in attributelist-source are kept.
            boolean keepUnmapped = item.getBooleanValue(KEEP_UNMAPPED_ATTRIBUTES, true);

            if (newElement != null){

                // map attribute names

                List attributes = item.getListValue(ATTRIBUTE_LIST_SOURCE);
                List attributesNewValues = item.getListValue(ATTRIBUTE_LIST_TARGET);

                // The two lists pair by position, so they must be the same length. A mismatch
                // stops the parse with a SAXException.
                if (attributes.size() != attributesNewValues.size()) {
                    throw new SAXException("number of items in " + ATTRIBUTE_LIST_SOURCE +
                                           " does not match " + ATTRIBUTE_LIST_TARGET +
                                           " for element " + qName);
                }

                AttributesImpl myAtts;
                // When keeping, the copy holds every attribute at its original index, so the
                // renaming below overwrites position i in place. Otherwise the output starts empty
                // and only renamed attributes are appended.
                if (keepUnmapped) {
                    myAtts = new AttributesImpl(atts);
                } else {
                    myAtts = new AttributesImpl();
                }

                // do the attributes mapping here
                for (int i = 0; i < atts.getLength(); i++) {
                    String oldAttributeName = atts.getQName(i);
                    String newAttributeName = null;

                    // With source list [cls, id] and target list [class, key], cls is found at
                    // index 0 and maps to class. An attribute not in the source list leaves
                    // newAttributeName null and is not renamed.
                    if (attributes.contains(oldAttributeName)) {
                        int index = attributes.indexOf(oldAttributeName);
                        newAttributeName = (String)attributesNewValues.get(index);

                    }

                    if (null != newAttributeName) {
                        if (keepUnmapped) {
                            // The new name serves as both the local and the qualified name, while
                            // the URI, type and value come from the original attribute.
                            myAtts.setAttribute(i, atts.getURI(i),
                                                 newAttributeName, newAttributeName,
                                                 atts.getType(i), atts.getValue(i));
                        } else {
                            myAtts.addAttribute(atts.getURI(i),
                                                newAttributeName, newAttributeName,
                                                atts.getType(i), atts.getValue(i));
                        }
                    }
                }

                super.startElement( uri, newElement, newElement, myAtts);

            } else {
                super.startElement( uri, localName, qName, atts);
            }

        } else {

            super.startElement( uri, localName, qName, atts);
        }

    }

    public void endElement(String uri, String localName, String qName) throws SAXException {

        ParameterGroup item =
            compoundParameter.findFirstParameterGroupWith(ELEMENT_SOURCE, qName);

        String newElement = null;
        if(item != null) {
            newElement = item.getStringValue(ELEMENT_TARGET);
        }
        if (newElement != null) {
             super.endElement( uri, newElement, newElement );
        } else {
             super.endElement( uri, localName, qName );
        }
    }

}
