package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.ParameterGroup;
import com.caltarix.cascade.util.SAXEventBuffer;
import com.caltarix.cascade.util.XPathStack;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This filter move the position of the element for the elements provided by
 * providing source and its new location and this filter uses event buffering to
 * do it .It supports the regular expresion for the source Element .It scans for
 * the startElement event and at that time this class starts buffering the SAX
 * events until it encounters the same elements end tag.For a scope the whole
 * subdocument is buffered and then while parsing the buffered data the elements
 * are picked and moved around. e.g., for given the source feed
 * 
 * <pre>
 * <code></p>
 * &lt;article&gt;
 * &lt;data&gt;
 * &lt;intro/&gt;
 * &lt;/data&gt;
 * &lt;media&gt;
 * &lt;img ref=&quot;images/IMG1&quot;/&gt;
 * &lt;/media&gt;
 * &lt;/article&gt;<br/>
 * </code></pre>
 * 
 * If the requirement is to move elements &lt;media&gt; as a child of div
 * &lt;data&gt; after the &lt;intro&gt; element then the below parameters are
 * supplied to this filter.</br> <b>Given:</b> &lt;scopeElement&gt;article&lt;
 * /scopeElement&gt;</br> * &lt;moveElement&gt;article/media&lt;/moveElement&gt;
 * </br> &lt;position&gt;after&lt;/position&gt; </br>
 * &lt;reference&gt;article/data/intro&lt;/reference&gt;</br> <b>Result:</b></br>
 * 
 * <pre>
 * <code>&lt;article&gt;
 * &lt;data&gt;
 * &lt;intro/&gt;
 * &lt;media&gt;
 * &lt;img ref=&quot;images/IMG1&quot;/&gt;
 * &lt;/media&gt;
 * &lt;/data&gt;
 * &lt;/article&gt;<br/>
 * </code></pre>
 * 
 * <br/>
 * <b>Parameters:<b/> 
 * (1)scopeElement: with the scope element</br> 
 * (2)moveElement: Path of the element to move</br> 
 * (3)position: new
 * position of the elements as before,after,consumedby and embeddedby</br> 
 * (4)reference: Path of the reference element.If not given then considered as the scope
 * element when content is directed or consumed by</br>
 * 
* This filter also takes the extended path group syntax. Below is 
* the XML Configuration sample for more details.
*<pre><code>&lt;compoundParam id=&quot;moveElementGroup&quot;
*    &lt;paramGroup&gt;    
*        &lt;param id=&quot;scopeElement&quot;&gt;(scopeElement)&lt;/param&gt;
*        &lt;param id=&quot;moveElement&quot;&gt;(moveElement)&lt;/param&gt;
*        &lt;param id=&quot;position&quot;&gt;(before | after | embeddedby | consumedby)&lt;/param&gt;
*        &lt;param id=&quot;reference&quot;&gt;(moveElement)&lt;/param&gt;
*    &lt;/paramGroup&gt;
*     &lt;paramGroup&gt;
*        &lt;param id=&quot;scopeElement&quot;&gt;(scopeElement)&lt;/param&gt;
*        &lt;param id=&quot;moveElement&quot;&gt;(moveElement)&lt;/param&gt;
*        &lt;param id=&quot;position&quot;&gt;(before | after | embeddedby | consumedby)&lt;/param&gt;
*        &lt;param id=&quot;reference&quot;&gt;(moveElement)&lt;/param&gt;
*  &lt;/paramGroup&gt;
*  ......
* &lt;/compoundParam&gt;
* </code></pre>
****/
public class ReorderElementsFilter extends ContextAwareBaseFilter {
	/** Parameter names */
    public static final String SCOPE_ELEMENT = "scopeElement";
    public static final String MOVE_ELEMENT = "moveElement";
    public static final String POSITION = "position";
    public static final String REFERENCE = "reference";
    public static final String MOVE_ELEMENT_GROUP = "moveElementGroup";


    /**
     * Holds the ancestors of the element that opened the scope, without that element. It is handed
     * to moveElements together with the buffered events.
     */
    private XPathStack bufferElementStack = new XPathStack();
    
    /**
     * Full context path of the element that opened the current scope. The scope closes when
     * endElement sees this same path again, ignoring case.
     */
    private String inScopeTriggerPath = "";
    private SAXEventBuffer eventBuffer = new SAXEventBuffer();
    private CascadeArrayList scopeElements = new CascadeArrayList();
    private List paramGroups = null;
    private ParameterGroup currentPG = null;
    private boolean inScope = false;
    private String currentContext = "";
    
    /** Default Constructor.
     * @throws SAXException 
     */
    public ReorderElementsFilter() throws SAXException {        
        super();
        init();
    }
    
    /**
     * Constructs a filter with a specified parent.
     * @param parent
     *          Parent XMLReader.
     * @throws SAXException 
     */        
    public ReorderElementsFilter(XMLReader parent) throws SAXException {
        super(parent);
        init();
    }
    
    /**
     * Registers all five names. startDocument reads only the compound group and fails without it.
     */
    private void init() {
        setRecognizedProperty(SCOPE_ELEMENT);
        setRecognizedProperty(MOVE_ELEMENT_GROUP);
        setRecognizedProperty(MOVE_ELEMENT);
        setRecognizedProperty(POSITION);
        setRecognizedProperty(REFERENCE);
    }
    
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#startDocument()
     */
    public void startDocument() throws SAXException {
        // Configuration is checked before any event is forwarded. The group must exist and hold at
        // least one ParameterGroup, and each group needs scopeElement, moveElement and reference.
        // Position is not checked.
        if(propertyExists(MOVE_ELEMENT_GROUP)){
            CompoundParameter compoundParameter = (CompoundParameter) getObjectValue(MOVE_ELEMENT_GROUP);
            paramGroups = compoundParameter.getParameterGroups();
            if(paramGroups.size() == 0){
                throw new SAXException("The compound parameter '"+MOVE_ELEMENT_GROUP+"' does not have a " +
                        " ParameterGroup");
            }
            for(int i = 0;i < paramGroups.size();i=i+1){
                currentPG = (ParameterGroup)paramGroups.get(i);
                if(currentPG.getStringValue(SCOPE_ELEMENT) == null){
                    throw new SAXException(" The parameter '" + MOVE_ELEMENT + 
                    "' is required in the parameter group of config file for ReorderElementsFilter" );
                }
                // Scope elements from every group are merged into one list. A scope from any group
                // therefore starts buffering, and all groups are later applied to that one buffer.
                scopeElements.addAll(currentPG.getListValue(SCOPE_ELEMENT));
                if(currentPG.getStringValue(MOVE_ELEMENT) == null){
                    throw new SAXException(" The parameter '" + MOVE_ELEMENT + 
                    "' is required in the parameter group of config file for ReorderElementsFilter" );
                }
                if (currentPG.getStringValue(REFERENCE) == null){
                    throw new SAXException(" The parameter 'elementLocation" + 
                    "' is required in the parameter group of config file for ReorderElementsFilter" );
                }
            }
            // The buffer holds events instead of passing them on. endDocument reverses both
            // settings.
            eventBuffer.setPassEvents(false);
            eventBuffer.setBuffering(true);
            super.startDocument();
        }else{
            throw new SAXException("The compound parameter '"+MOVE_ELEMENT_GROUP+"' is required in the config " +
                        "file for ReorderElementsFilter");
        }
    }

    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    public void startElement(String uri, String localName, String qName,
            Attributes atts) throws SAXException {
        // The element is pushed first so that currentContext ends with it and can match a scope
        // path.
        addElementContext(qName);
        currentContext = getFullContext();
        if (scopeElements.hasEntrySubstringElemOnly(currentContext)) {
            bufferElementStack = new XPathStack();
            bufferElementStack.addAll(getContextStack());
            // Dropping the top entry leaves only the ancestors of the scope element.
            bufferElementStack.pop();
            inScopeTriggerPath = currentContext;
            inScope = true;
        }
        // While in scope every event goes to the buffer, including the scope element's own start
        // tag.
        if (inScope) {
            eventBuffer.startElement(uri, localName, qName, atts);
        } else {    
            super.startElement(uri, localName, qName, atts);
        }       
    }
    
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#characters(char[], int, int)
     */
    public void characters(char[] ch, int start, int length)
            throws SAXException {
        if (inScope) {
            eventBuffer.characters(ch, start, length);
        } else {
            super.characters(ch, start, length);            
        }
    }
    
    /**
     * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
     */
    public void processingInstruction (String target, String data) 
            throws SAXException{
        if (!inScope) {
            super.processingInstruction(target, data);
        } else {
            eventBuffer.processingInstruction(target, data);
        }
    }
    
     /**
     * Applies every configured parameter group to the buffered events,
     * moving the matched elements relative to their reference elements.
     * Called once the end element of the scope has been reached.
     * 
     * @throws SAXException
     */
    public void processBufferedEvents()throws SAXException{
        // Groups run in configuration order against the same buffer and the same ancestor stack.
        for(int i=0;i<paramGroups.size();i=i+1){
            ParameterGroup contextPG = (ParameterGroup) paramGroups.get(i);
            CascadeArrayList ElemToMove = new CascadeArrayList();
            ElemToMove.addAll(contextPG.getListValue(MOVE_ELEMENT));
            // Position is not checked in startDocument, so a group without it passes null to
            // moveElements.
            String location = contextPG.getStringValue(POSITION);
            CascadeArrayList elemLocation = new CascadeArrayList();
            elemLocation.addAll(contextPG.getListValue(REFERENCE));
            eventBuffer.moveElements(ElemToMove, elemLocation, 
                         bufferElementStack,location);
        }
    }
    
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    public void endElement(String uri, String localName, String qName)
            throws SAXException {        
        // The context is read before removeElementContext, so it still ends with the closing
        // element and can equal inScopeTriggerPath.
        currentContext = getFullContext();
        if (inScope) {
            // The scope's own end tag is buffered before processing, so the buffered subtree is
            // complete when elements are moved.
            eventBuffer.endElement(uri, localName, qName);
        } else {
            super.endElement(uri, localName, qName);
        }
        // Only the end of the element that opened the scope closes it. Inner elements on other
        // paths stay buffered.
        if (inScope && currentContext.equalsIgnoreCase(inScopeTriggerPath)) { 
            inScope = false;
            processBufferedEvents();
            // Reordered events go straight to the downstream handler. The buffer is then cleared
            // so the next scope starts empty.
            eventBuffer.dumpEvents(getContentHandler());
            eventBuffer.clearEvents();
        }
        removeElementContext();
    }
    
    /* (non-Javadoc)
     * @see org.xml.sax.helpers.XMLFilterImpl#endDocument()
     */
    public void endDocument () throws SAXException{
        // Restores pass-through so nothing after the last scope is held back.
        eventBuffer.setPassEvents(true);
        eventBuffer.setBuffering(false);
        super.endDocument();
    }
}
