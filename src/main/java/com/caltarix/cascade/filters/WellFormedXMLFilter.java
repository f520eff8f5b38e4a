package com.caltarix.cascade.filters;

import org.xml.sax.XMLReader;

public class WellFormedXMLFilter extends TLRFilterBase {
    /**
     * This is a boolean property that indicates whether a failed document should fail the entire execution of a pipeline.
     */
    public static final String FAIL_ON_ERROR = "failOnError";

    /**
     * Constructs a WellFormedXMLFilter with no parent.
     */
    public WellFormedXMLFilter() {
        init();
    }

    /**
     * Constructs a WellFormedXMLFilter with the specified parent.
     */
    public WellFormedXMLFilter(XMLReader parent) {
        super(parent);
        init();
    }

    private void init() {
        // Only registers the failOnError property. This class adds no event handling of its own.
        setRecognizedProperty(FAIL_ON_ERROR);
    }

}
