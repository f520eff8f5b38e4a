package com.caltarix.cascade.filters;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 *
 * A filter to randomly, sequential, or explicitly select individual
 * elements from a source XML document
 *
 * <Optional_Root_Element>
 *    <Selected_Element>
 *      <Selected_Element_Child_Element>
 *      Selected_Element_Element_Child_Element_Text
 *       ...
 *       </Selected_Element_End_Child_Element>
 *    </Selected_Element_End_Child_Element>
 * </Optional_Root_Element>
 *
 */

public class ElementGrabberFilter extends TLRFilterBase {

    /**
     * The method by which samples are selected, can be 'All', 'Random',
     * 'Sequential', or 'List'
     * required
     */
    public static final String ACCESS = "access";

    /**
     * The starting offset for sequential samples
     * required for Sequential sample access mode
     */
    public static final String OFFSET = "offset";

    /**
     * THe total population size
     * required for random sample access mode
     */
    public static final String POPULATION = "population";

    /**
     * The size to draw for a sample (number of elements)
     * required for random and sequential sample access modes
     */
    public static final String SAMPLESIZE = "samplesize";

    /**
     * The name of the element to select and write out
     * can be a qualified or unqualified name
     * required
     */
    public static final String ELEMENT = "element";

    /**
     * A comma delimited list of the rank values for a list sample access mode
     * required for the list sample access mode
     */
    public static final String SAMPLELIST = "samplelist";

    /**
     * A optional root element within which to embed the selected Containers
     * if no value is provided or left blank, then the default value
     * of "ampexfile" will be used
     * optional for all sample access modes
     */
    public static final String ROOTELEMENT = "rootelement";

    /**
     * Number of selection elements seen so far.
     */
    private int count = 0;

    /**
     * Only the qName of incoming elements is compared to this name.
     */
    private String element;

    private List rankVals;

    private String rootElement = "ampexfile";

    private boolean grabAll = false;

    private int population = 0;

    private int sampleSize = 0;

    private int offset = 0;

    /**
     * Set of zero-based ranks to emit. Keys equal values, so only membership matters.
     */
    private HashMap hm = new HashMap();

    private String access = "Random";

    // ContentHandler it's like the event handler for XML parsing
    private ContentHandler myContentHandler;

    /**
     * An XMLFilterImpl with no content handler of its own discards the events it receives, so
     * routing to it drops output.
     */
    private ContentHandler myNullContentHandler = new XMLFilterImpl();

    private Random generator = new java.util.Random();

    private static final Attributes EMPTY_ATTR = new AttributesImpl();

    // Any 'Selected_element' was found?
    private boolean foundOne = false;

    public ElementGrabberFilter() throws SAXException {
        init();
    }

    public ElementGrabberFilter(XMLReader parent) throws SAXException {
        super(parent);
        init();
    }


    private void init() {
        setRecognizedProperty(ACCESS);
        setRecognizedProperty(OFFSET);
        setRecognizedProperty(POPULATION);
        setRecognizedProperty(SAMPLESIZE);
        setRecognizedProperty(ELEMENT);
        setRecognizedProperty(SAMPLELIST);
        setRecognizedProperty(ROOTELEMENT);
    }

    // Event Handlers


    public void startDocument() throws SAXException {

        int i = 0;
        int ival = 0;

        // Optional root element to be used in output document
        rootElement = getStringValue(ROOTELEMENT);
        // A missing or empty ROOTELEMENT falls back to the default root name.
        if ( (rootElement == null) || (rootElement.equals("")) ) {
            rootElement = "ampexfile";
        }

        // Sampling access mode (All, Random, Sequential, List)
        access = getStringValue(ACCESS);
        System.out.println("Access Method:    " + access);

        // The Main Seletion Element
        element = getStringValue(ELEMENT);
        if (element == null) {
            throw new SAXException(
                "The parameter 'element' is required in the config file for ElementGrabberFilter");
        }


        // Sample size for Random and Sequential Access methods
        if (access.equalsIgnoreCase("random") || access.equalsIgnoreCase("sequential")) {
            String sampleSizeStr = getStringValue(SAMPLESIZE);
            if (sampleSizeStr == null) {
                throw new SAXException("The parameter 'sampleSize' is required in the config file for random and sequential access modes in ElementGrabberFilter");
            }
            sampleSize = getIntValue(SAMPLESIZE);
        }

        if (access.equalsIgnoreCase("all")) {
            grabAll = true;
            System.out.println("Sample Size:      All/Total Population");
        } else if (access.equalsIgnoreCase("random")) {
            // In the random sample access method, we put out only
            // a selected number of Containers based on the samplesize and the population parameters
            //
            // Any selected Container appears only once
            // but is randomly selected anywhere within the "population"

            String strPop = getStringValue(POPULATION);
            if (strPop == null) {
                throw new SAXException(
                    "The parameter 'population' is required in the config file for random access mode in ElementGrabberFilter");
            } else {
                population = getIntValue(POPULATION);
            }

            // Logically, this condition should not be met
            if (sampleSize >= population) {
                throw new SAXException(
                    "The parameter 'sampleSize' must be less than the parameter 'population' in the config file for random access mode in ElementGrabberFilter");
            }
            System.out.println("Total Population: " + population);
            System.out.println("Sample Size:      " + sampleSize);

            int value = 0;
            // Small populations skip sampling and add ranks 0 through population+1, matching the
            // zero-based count; population 5 gives ranks 0..6. sampleSize is not applied here.
            if (population <= 20) {     // select all containers for small document

                for (i = 0, ival = population + 1 ; i <= ival; i++) {
                    Object val = new Integer(i);
                    hm.put(val, val);
                }
            } else {

                // A repeated draw overwrites the same key and does not grow the map, so drawing
                // continues until sampleSize distinct ranks exist.
                while (hm.size() < sampleSize) {
                    value = generator.nextInt(population);
                    // The order is irrelvent here
                    Object val = new Integer(value);
                    hm.put(val, val);
                }
            }

        } else if (access.equalsIgnoreCase("sequential")) {
            String strOffset = getStringValue(OFFSET);
            if (strOffset == null) {
                throw new SAXException(
                    "The parameter 'offset' is required in the config file for sequential access mode in ElementGrabberFilter");
            } else {
                offset = getIntValue(OFFSET);
            }
            sampleSize = getIntValue(SAMPLESIZE);
            System.out.println("Offset:           " + offset);
            System.out.println("Sample Size:      " + sampleSize);

            System.out.println("***************************************");
            System.out.println("Sample list includes:");
            // sampleSize acts as the exclusive end rank here, not as a count. Offset 3 with
            // sampleSize 10 selects ranks 3..9, and an offset at or above sampleSize selects
            // nothing.
            for (i = offset, ival = sampleSize; i < ival; i++) {
                Object val = new Integer(i);
                System.out.println("Rank     :      " + val.toString());
                hm.put(val, val);
            }
        } else if (access.equalsIgnoreCase("list")) {
            // For list sampling, specific (though discontiguous) Containers
            // in sequence is explicitly drawn from the source

            String strRankVals = getStringValue(SAMPLELIST);
            if (strRankVals == null) {
                throw new SAXException(
                    "The parameter 'samplelist' is required in the config file for list access mode in ElementGrabberFilter");
            } else {
                rankVals = getListValue(SAMPLELIST);
            }
            System.out.println("Sample Size:      " + rankVals.size());

            System.out.println("***************************************");
            System.out.println("Sample list includes:");
            for (i = 0; i < rankVals.size(); i++) {
                // Each list entry must parse as an integer, or the Integer constructor throws
                // NumberFormatException. Entries are compared against the zero-based count.
                Object val = new Integer(rankVals.get(i).toString());
                System.out.println("Rank     :      " + rankVals.get(i).toString());
                hm.put(val, val);
            }
        } else {
            throw new SAXException(
                "The parameter 'access' value '" + access +
                "'is invalid in the config file for ElementGrabberFilter, accepted values are 'All', 'Random', 'Sequential', and 'List'");
        }

        // Set up the first handler.  We don't get events until the second one
        myContentHandler = super.getContentHandler();
        super.setContentHandler(myContentHandler);

        // Start the document
        super.startDocument();
        // Emit our optional root element (or just ampexfile since none was provided)
        super.startElement("", rootElement, rootElement, EMPTY_ATTR);

        // Now send events to 'nobody'.  Other handlers will reset this
        // if we see a Container we are interested in.
        super.setContentHandler(myNullContentHandler);

    }

    /**
     * The real handler is restored first, so the closing root tag and endDocument reach downstream
     * even if the last element was not selected.
     */
    public void endDocument() throws SAXException {
        // Here is where we turn ON our handler
        super.setContentHandler(myContentHandler);

        // Close the root element we generated
        super.endElement("", rootElement, rootElement);
        super.endDocument();

        if (grabAll && !foundOne) {
            super.logWarning("No <" + element + "> element found");
        } else if (access.equalsIgnoreCase("sequential")) {
            // Warns if fewer elements were seen than the offset, or fewer than sampleSize minus
            // offset.
            if (count < offset) {
                super.logWarning("Did not reach offset of '" + offset + "'");
            } else if (count < (sampleSize - offset))  {
                super.logWarning("Only found element " + count + " times, Sample Size was " + sampleSize + ", Offest was " + offset);
            }
        } else if (access.equalsIgnoreCase("list")) {
            // The last list entry is taken as the highest rank, so this check expects an
            // ascending, non-empty list.
            Integer lastRank = new Integer(rankVals.get((rankVals.size() - 1)).toString());

            // Decrement count since  startElement increments even on  elements we don't want.
            if ( (count - 1) < lastRank.intValue()) {
                super.logWarning("Only found element " + count + " times, Sample List was " + getStringValue(SAMPLELIST));
            }
        }
    }

    /**
     * The real handler is switched on before forwarding, so the selected element's own start tag
     * is emitted.
     */
    public void startElement(String uri, String localName, String qName, Attributes atts)
        throws SAXException {

        // Is this the element we are interested in?
        if (qName.equals(element)) {
            // Yup, set a flag
            foundOne = true;

            if (grabAll) {
                // We're grabbing them all, so turn on our handler.
                super.setContentHandler(myContentHandler);
            } else {

                // count is this occurrence's zero-based rank; it is incremented only after the
                // lookup. In "all" mode it stays 0.
                Object valCnt = new Integer(count);

                // See if we have a match
                if (hm.containsValue(valCnt)) {
                    super.setContentHandler(myContentHandler);
                }
                count = count + 1;
            } // end if grabAll ... else
        }

        super.startElement(uri, localName, qName, atts);
    } // end startElement()


    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Forwarded before switching off, so the selected element's end tag is still emitted.
        super.endElement(uri, localName, qName);
        if (qName.equals(element)) {
            super.setContentHandler(myNullContentHandler);
        }
    }
}
