/*
 * Renames in-scope elements according to the value of one of their attributes. Each parameter
 * group of the ATTRIBUTES compound parameter names an attribute to test and pairs a list of values
 * with a list of new element names. startElement takes the first group whose attribute is present,
 * non-empty and holds a listed value. The names actually emitted are pushed onto two stacks and
 * popped by endElement, so every end tag mirrors its start tag whether or not it was renamed.
 * startDocument must run first to load the in-scope list and the groups.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.ParameterGroup;

import java.util.List;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 *
 * XMLFilterImpl to map element names based on attribute matches.
 *
 */
public class ElementMapperMatchAttrsFilter extends TLRFilterBase  {


    public static final String IN_SCOPE_ELEMENTS = "in-scope-elements";

    public static final String ATTRIBUTES = "attributes";

    public static final String ATTRIBUTE_MATCH = "attribute-match";

    public static final String ATTRIBUTE_VALUE_LIST = "attribute-value-list";

    public static final String ELEMENT_NEW_NAME_LIST = "element-new-name-list";


    private List inScopeElements;

    private CompoundParameter compoundParameter;

    private Stack pathQElements = new Stack();

    private Stack pathLElements = new Stack();

    public ElementMapperMatchAttrsFilter() {
        init();
    }

    public ElementMapperMatchAttrsFilter(XMLReader parent) {
        super(parent);
        init();
    }

    private void init() {
        setRecognizedProperty(IN_SCOPE_ELEMENTS);
        setRecognizedProperty(ATTRIBUTES);
        setRecognizedProperty(ATTRIBUTE_MATCH);
        setRecognizedProperty(ATTRIBUTE_VALUE_LIST);
        setRecognizedProperty(ELEMENT_NEW_NAME_LIST);
    }

    public void startDocument() throws SAXException {
        inScopeElements = getListValue(IN_SCOPE_ELEMENTS);
        compoundParameter = (CompoundParameter)getObjectValue(ATTRIBUTES);
        super.startDocument();
    }


    public void startElement(String uri, String localName,
                             String qName, Attributes atts)
        throws SAXException
    {
        String myQName = qName;
        String myLocalName = localName;

        List paramGroups = compoundParameter.getParameterGroups();
        ParameterGroup item;

        String currentElement;
        // In-scope names are matched against the qName for elements without a namespace, and
        // against the local name otherwise.
        if ("".equals(uri)) {   // no namespace
            currentElement = qName;
        } else {
            currentElement = localName;
        }

        // for each element  (if atts == null then there is no need to lookup, as they iterater below would fail)
        if ((atts != null) && (inScopeElements.contains(currentElement))) {

            // for each attribute-match group
            for (int j = 0 ; j < paramGroups.size() ; j++ ) {
                item = (ParameterGroup) paramGroups.get(j);
                String matchAttName = item.getStringValue(ATTRIBUTE_MATCH);
                String curAttVal = atts.getValue(matchAttName);
                // if we have a match
                if ((curAttVal != null) && (curAttVal.compareTo("") != 0) ) {

                    List vals = item.getListValue(ATTRIBUTE_VALUE_LIST);
                    List newElementNames = item.getListValue(ELEMENT_NEW_NAME_LIST);
                    if (vals.size() != newElementNames.size()) {
                        throw new SAXException("Number of items in " + ATTRIBUTE_VALUE_LIST +
                                               " does not match " + ELEMENT_NEW_NAME_LIST +
                                               " for match on attribute name \"" + matchAttName  + "\" in config file");
                    }

                    if (vals.contains(curAttVal)) {
                            int matchIndex = vals.indexOf(curAttVal);
                            String newName = (String)newElementNames.get(matchIndex);
                            // For a namespaced element, the prefix up to and including the colon
                            // is kept and the renaming applies to the rest. With no colon, indexOf
                            // gives -1 and the whole qName is used. For example, x:item with local
                            // name item and new name part becomes x:part. replaceFirst reads
                            // currentElement as a regular expression and newName as a replacement
                            // string.
                            int colon = "".equals(uri) ? 0 : myQName.indexOf(':') + 1;
                            myQName = myQName.substring(0, colon) + myQName.substring(colon).replaceFirst(currentElement, newName);
                            myLocalName = myLocalName.replaceFirst(currentElement, newName);
                            break; // don't look at any more match attributes
                    }
                }
            }
        }

        // Both names are pushed for every element, renamed or not, so the stacks stay in step with
        // the nesting.
        pathQElements.push(myQName);
        pathLElements.push(myLocalName);

        super.startElement( uri, myLocalName, myQName, atts);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {

        String myQName = (String)pathQElements.pop();
        String myLocalName = (String)pathLElements.pop();

        super.endElement( uri, myLocalName, myQName );
    }

}
