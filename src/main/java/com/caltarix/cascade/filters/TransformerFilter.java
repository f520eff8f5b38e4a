package com.caltarix.cascade.filters;

import com.caltarix.cascade.exception.TransformerException;
import com.caltarix.cascade.transformer.TransformerIOUtils;
import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.ParameterGroup;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/**
 * The TransformerFilter is a filter for invoking transformers on element and attribute values
 * The table of strings stored in the config parameter is used to match attributes and elements
 * that should have transformer(s) applied to them. Multiple transfomers can be applied to the
 * same attribute or element. The parameter target is required, encoding is optional; the rest
 * that are required are determined by the actual transformers.
 *
 * The transformers are run on the data in document order, as found through startElement,
 * characters and endElement methods
 *
 * <b>Note 1</b> The <code>target</code> must be quantified either as absolute e.g:
 *                       '/content/head/style or content/head/style'.
 *                       This method will also use relative a matching approach where
 *                       '/head/style' if the context does not match explicitly the target and
 *                       the context ends with '/head/style';
 *                       if match is made by appending '/head/style' return context.
 *
 *  This section describes the configuration parameters that must be supplied
 *  to this filter.
 *  <table width=100% border=1>
 *  <tr>
 *    <td nowrap valign="top">transformers</td>
 *    <td valign="top">
 *    An array of parameter groups
 *    </td>
 *  </tr>
 *  <tr>
 *    <td nowrap valign="top">parameter group</td>
 *    <td valign="top">
 *    A group of parameters for use in configuring a custom transformer to be applied to particular
 *    attribute or element values
 *    </td>
 *  </tr>
 *  <tr>
 *    <td nowrap valign="top">target</td>
 *    <td valign="top">
 *    A string or an array of some number of strings that define the element or attribute locations
 *    whose values will be the target of custom transformations. Full path to element or attribute
 *    as in <code>/content/head/style@font</code> or as just the element name as in 'style' or
 *    'style@font' will trigger the custom transformation. As the element or attribute name
 *    is known to have a matching name this is sufficient. Using only the element name without
 *    the '@' suffix implies that the <code>target</code> string is an element and a request to
 *    apply the transformation to an element event like <code>/p/b</code> - note this is not in any
 *    way an evaluation of an xpath expression, there is no parsing of when the <code>target</code>
 *    string contains the '@' prefixed to the attribute name.</td>
 *  </tr>
 *  <tr>
 *    <td nowrap valign="top">encoding</td>
 *    <td valign="top">
 *    An <code>encoding</code> value for the data on this parameter groups <code>target</code> value(s).
 *    As this value is optional it defaults to <code>UTF-8</code> when not supplied with having a value.
 *    </td>
 *  </tr>
 *  <tr>
 *    <td nowrap valign="top">Dynamically defined transformer objects</td>
 *    <td valign="top">The transformers also contains one or parameter and value objects that
 *    are directly use to define the details of what transformers are to be applied to each
 *    element value or attribute value that has a matching string in the <code>target</code>
 *    string array.
 *    </td>
 *  </tr>
 *  </table>
 *
 */

public class TransformerFilter extends ContextAwareBaseFilter {

    public static final String TRANSFORMERS = "transformers";
    public static final String TARGET = "target";
    public static final String ENCODING = "encoding";

    private List paramGroups = null;
    private ParameterGroup currentPG = null;
    private List targetList = null;
    private String path = null;
    private String attrSign = "@";
    private boolean saveElementContent = false;
    private StringBuffer saveElementContentBuffer = null;
    private ParameterGroup saveParameterGroup = null;
    private String encoding = null;
    private String encodingDefault = "UTF-8";

    /**
     * Creates a new <code>TransformerFilter</code> instance.
     *
     */
    public TransformerFilter() {
        init();
    }

    /**
     * Creates a new <code>TransformerFilter</code> instance by establishing the supplied
     * <code>XMLReader</code> as the SAX parser source.
     *
     * @param parent a <code>XMLReader</code> that is to be used as the SAX parser
     */
    public TransformerFilter(XMLReader parent) {
        super(parent);
        init();
    }

    /**
     * Registers the target and encoding properties.
     */
    private void init(){
        setRecognizedProperty(TARGET);
        setRecognizedProperty(ENCODING);
    }

    /**
     * Invoked when the document starts. The configuration checks are
     * done here.
     *
     */
    public void startDocument() throws SAXException {
        // Every group is checked for a target before any event is forwarded, so a bad config fails
        // before output starts.
        CompoundParameter compoundParameter = (CompoundParameter)getObjectValue(TRANSFORMERS);
        paramGroups = compoundParameter.getParameterGroups();

        for (int i = 0; i < paramGroups.size(); i++) {
            currentPG = (ParameterGroup)paramGroups.get(i);
            targetList = currentPG.getListValue(TARGET);
            if(targetList.isEmpty()){
                throw new SAXException("The parameter 'target' is required in the config file for TransformerFilter");
            }

            // The default is written into the group itself, so later lookups in startElement and
            // endElement always find an encoding.
            encoding = currentPG.getStringValue(ENCODING);
            // If there is no encoding parameter then add the default of UTF-8
            if(encoding == null) {
                currentPG.add(ENCODING, encodingDefault);
            }

        }

        super.startDocument();
    }
    /**
     * Checks each element and attribute to see if it has a transformer value supplied.
     *
     * @param uri a <code>String</code> value
     * @param localName a <code>String</code> value
     * @param qName a <code>String</code> value
     * @param atts an <code>Attributes</code> value
     */
    public void startElement(String uri, String localName, String qName,
                             Attributes atts) throws SAXException {
        String currentElement;
        // Without a namespace the qualified name is used, otherwise the local name.
        if ("".equals(uri))
            currentElement = qName;
        else
            currentElement = localName;

        // Text saved before a child start tag is transformed and written before that tag.
        if(saveElementContent) {
            writeSavedContent();
        }

        // Pushed before matching so getFullContext includes this element. It is popped in
        // endElement after the end tag is forwarded.
        addElementContext(currentElement);

        // Make a copy of the attributes and change them to be in the format we want
        AttributesImpl myAtts = new AttributesImpl(atts);

        // Iterate over the ParmeterGroups
        for(int pgi=0; pgi<paramGroups.size(); pgi++) {
            currentPG = (ParameterGroup)paramGroups.get(pgi);
            targetList = currentPG.getListValue(TARGET);

            for(int tli=0; tli<targetList.size(); tli++) {
                // the context is updated by the addElementContext method above - this gives
                // a full or partial match to the target strings found in the targetList
                path = getFullContext();
                String target = (String)targetList.get(tli);

                // Only an '@' after the first character marks an attribute target. "style@font"
                // gives element "style" and attribute "font". "@font" falls to the element branch.
                int valIndex = target.indexOf(attrSign);
                // A target containing a '@' character is for transforming an attribute value
                // instead of an element value. Some attribute 'may have been modified/added '
                // by other filters(ie classes that extend some kind of 'BaseFilter')
                // this filter must be later in the stack as this filters methods are firing
                // in order and we rely on the attributes being in place - this filter can
                // not do tag/attribute manipulation.
                if(valIndex > 0){
                    String targetElementName = target.substring(0, valIndex);
                    String targetAttributeName = target.substring(valIndex+1);
                    // Equality is case-insensitive. The suffix test is case-sensitive: path
                    // "/content/head/style" matches target "head/style".
                    if(targetElementName.equalsIgnoreCase(path)
                       || targetElementName.equalsIgnoreCase(currentElement)
                       || path.endsWith(new StringBuffer().append("/").append(targetElementName).toString())){
                        // go get the current value of the attribute in question
                        String curAttVal = myAtts.getValue(targetAttributeName);

                        // test to see if this attribute is null or empty and if it is
                        // skip it as it has no value ( in this case the attribute has a name
                        // but no value)
                        if(curAttVal == null || "".equals(curAttVal)) {
                            // Skips only this target, so other targets and groups are still tried.
                            continue;
                        }
                        // make a compound parameter from the corresponding parameter group
                        CompoundParameter cp = new CompoundParameter("transformer");
                        cp.add(currentPG);

                        // Try to get the encoding param
                        encoding = currentPG.getStringValue(ENCODING);
                        // Setup is redone for each match, so the current group's transformers and
                        // encoding are used.
                        TransformerIOUtils.setup(cp, encoding);
                        String newAttributeContent = null;
                        try{
                            newAttributeContent = TransformerIOUtils.transform(curAttVal);
                            // The value is read back from myAtts, so when several groups match one
                            // attribute, each transforms the previous result in group order.
                            int attIndex = myAtts.getIndex(targetAttributeName);
                            myAtts.setValue(attIndex, newAttributeContent);
                        }catch(TransformerException te) {
                            // A transformer failure aborts the whole parse.
                            throw new SAXException(new StringBuffer().append("The Transformer failed: ").append(te).toString());
                        }
                    }
                }else if(target.equalsIgnoreCase(path) || target.equalsIgnoreCase(currentElement)
                         || path.endsWith(new StringBuffer().append("/").append(target).toString())){
                    // First get the element content from the character stream as it may not
                    // yet be available,create a saveElementContent boolean which is
                    // true whenever we are in the midst of filling an elements content
                    // buffer - or just saving its characters for later processing
                    saveElementContent = true;
                    // A later matching group overwrites this one. Element content is transformed
                    // by the last matching group only, unlike attributes.
                    saveParameterGroup = currentPG;
                    // make a transformer if the curEleVal condition below is met

                }  // end of if else for element target matching
            } // end if target list
        } // end of for each parameterGroup

        // saveElementContent is not reset per element. A start tag inside a saved element
        // therefore starts a fresh buffer, and the first end tag that follows flushes it.
        if(saveElementContent) {
            saveElementContentBuffer = new StringBuffer();
        }

        // output the transformed or untransformed attributes
        super.startElement(uri, localName, qName, myAtts);
    } // end of method
    /**
     * When saveElementContent is true the characters are added to the
     * saveElementContentBuffer else they just
     * are the same characters and are left alone.
     *
     * @param ch a <code>char</code> value
     * @param start an <code>int</code> value
     * @param length an <code>int</code> value
     * @exception SAXException if an error occurs
     */
    public void characters(char[] ch, int start, int length)
    throws SAXException {
        // The case of multiple arrays of characters being emitted is already
        // covered with the stringbuffer and test is for not null.
        if (saveElementContent) {
            // Saved text is held back until endElement, so the transformer sees the whole content
            // even when the parser splits it into several calls.
            saveElementContentBuffer.append(ch, start, length);
        } else {
            super.characters(ch, start, length);
        }
    }
    /**
     * SaveElementContent is set to false(so future characters are simply forwarded)
     * and the transformed content or the unsaved content is sent out
     *
     */
    public void endElement(String uri, String localName, String qName)
    throws SAXException {
        // If element content is being saved then change that to false since
        // we've closed the element so that it starts to work as usual
        if(saveElementContent) {
            saveElementContent = false;
            // The transformed text replaces the original and is written just before the end
            // tag.
            writeSavedContent();
        }
        super.endElement(uri, localName, qName);
        // decrement the Context stack
        removeElementContext();
    }

    /**
     * Transforms the saved element content with the saved parameter group and writes it.
     */
    private void writeSavedContent() throws SAXException {
        // Empty content is never passed to a transformer and produces no characters.
        String curEleVal = saveElementContentBuffer.toString();
        // get the transformers if the curAtt is not null
        if(curEleVal != null && !"".equals(curEleVal)) {
            // make a compound parameter from the corresponding parameter group
            CompoundParameter cp = new CompoundParameter("transformer");
            cp.add(saveParameterGroup);

            // Try to get the encoding param
            encoding = saveParameterGroup.getStringValue(ENCODING);
            TransformerIOUtils.setup(cp, encoding);
            String newElementContent = null;
            try{
                newElementContent = TransformerIOUtils.transform(curEleVal);
            }catch(TransformerException te) {
                throw new SAXException(new StringBuffer().append("The Transformer failed: ").append(te).toString());
            }
            super.characters(newElementContent.toCharArray(), 0, newElementContent.length());
        } // end of if not empty text
    }

    /**
     * Clears the context stack and ends the document.
     *
     */
    public void endDocument() throws SAXException {
        // Leaves the context stack empty, so a reused filter starts fresh.
        clearContextStack();
        super.endDocument();
    }
} // end of class TransformerFilter
