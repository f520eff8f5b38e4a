/*
 * Tees SAX content events into a second, separately configured filter chain before passing them
 * down the main pipeline. In startDocument the chain is built from the file named by the
 * forkChainConfig property, and its filters are linked so that each parent sends its callbacks to
 * the filter below it. The topmost filter is kept as the entry point. Each overridden event method
 * calls that entry point first and the inherited handler second, so startDocument must run before
 * any other event.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeContext;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

public class ForkFilter extends TLRFilterBase {

    public static final String FORK_CHAIN_CONFIG = "forkChainConfig";

    private String forkFilterChainConfig;
    private FilterChainFilter forkFilterChainFilter;
    /**
     * Set in startDocument: it starts at the filter the chain returns, moves up through each
     * parent while the links are wired, and ends on the topmost filter, which then receives every
     * forwarded event.
     */
    private XMLFilterImpl headOfForkFilterChainFilter;


    public ForkFilter() {
        super();
        init();
    }

    public ForkFilter(XMLReader parent) { 
        super(parent);
        init();
    }

    private void init() {
        setRecognizedProperty(FORK_CHAIN_CONFIG);
    }

    public void startDocument() throws SAXException {
        if (propertyExists(FORK_CHAIN_CONFIG)) {
            forkFilterChainConfig = getStringValue(FORK_CHAIN_CONFIG);
            try {
                CascadeContext forkCascadeContext = getCascadeContext();
                // The chain is built with this context after its config path is pointed at the
                // fork's file, so the chain reads its own configuration.
                forkCascadeContext.setConfigFilepath(forkFilterChainConfig);
                forkFilterChainFilter = new FilterChainFilter(forkCascadeContext);
                forkFilterChainFilter.setUpFilterChain(
                    forkFilterChainFilter.createConfigInputSource(forkFilterChainConfig));
            } catch (FilterException e) {                
                logSevere(e.getMessage());
                // A chain that cannot be built stops the parse, with the cause wrapped in a
                // SAXException.
                throw new SAXException(e);
            }

            // Get the head of the pipeline...
            headOfForkFilterChainFilter = 
                (XMLFilterImpl)forkFilterChainFilter.getFilterChain();
            // and set the callback handler classes for that pipeline...
            while(headOfForkFilterChainFilter.getParent() != null) {
                // Each step points the parent's entity, DTD, content and error callbacks at the
                // filter below it; for a filter C with parent B and grandparent A, the loop links
                // B to C, then A to B, and stops on A.
                XMLFilterImpl parent = (XMLFilterImpl)headOfForkFilterChainFilter.getParent();
                parent.setEntityResolver(headOfForkFilterChainFilter);
                parent.setDTDHandler(headOfForkFilterChainFilter);
                parent.setContentHandler(headOfForkFilterChainFilter);
                parent.setErrorHandler(headOfForkFilterChainFilter);
                headOfForkFilterChainFilter = parent;
            }

            // The fork chain sees each event before the main pipeline, here and in every method
            // below, so an exception thrown in the fork keeps the event from reaching the main
            // pipeline.
            headOfForkFilterChainFilter.startDocument();
            super.startDocument();
        } else {
            // Without the property there is no fork chain, so the document start is logged and
            // refused.
            logSevere("The '" + FORK_CHAIN_CONFIG + "' parameter is required in the config file for 'ForkFilter'");
            throw new SAXException("The '" + FORK_CHAIN_CONFIG + "' parameter is required in the config file for 'ForkFilter'");
        }
    }

    public void endDocument() throws SAXException {
        headOfForkFilterChainFilter.endDocument();
        super.endDocument();
    }

    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        headOfForkFilterChainFilter.startElement(uri,localName,qName,atts);
        super.startElement(uri,localName,qName,atts);
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        headOfForkFilterChainFilter.characters(ch, start, length);
        super.characters(ch, start, length);
    }

    public void endElement(String uri, String localName, String qName) throws SAXException {
        headOfForkFilterChainFilter.endElement(uri,localName, qName);
        super.endElement(uri,localName,qName);
    }
    
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        headOfForkFilterChainFilter.ignorableWhitespace(ch,start,length);
        super.ignorableWhitespace(ch,start,length);
	}

	public void processingInstruction(String target, String data) throws SAXException {
        headOfForkFilterChainFilter.processingInstruction(target,data);
        super.processingInstruction(target, data);
	}

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
        headOfForkFilterChainFilter.startPrefixMapping(prefix,uri);
        super.startPrefixMapping(prefix,uri);
    }

    public void endPrefixMapping(String prefix) throws SAXException {
        headOfForkFilterChainFilter.endPrefixMapping(prefix);
        super.endPrefixMapping(prefix);
    }

    public void skippedEntity(String name) throws SAXException {
        headOfForkFilterChainFilter.skippedEntity(name);
        super.skippedEntity(name);
    }

}
