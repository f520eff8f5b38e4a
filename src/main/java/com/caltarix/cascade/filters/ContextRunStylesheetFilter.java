package com.caltarix.cascade.filters;

import com.caltarix.cascade.contenthandlers.SubDocHandler;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * <p>title: ContextRunStylesheetFilter.java</p>
 * <p>description: This filter will apply a stylesheet to any element node sets or individual element content
 * base one whether the element itself or all element matches the configured list.</p>
 * <p>Notes: </p>
 * <p>configuration parameters: </p>
 * <table border="1">
 *   <tr> <td>myXSLT</td> <td>The XSLT stylesheet to be applied to the supplied XML document.<br>Example: <parameter id="myXSLT">c:\dtdgen\stylesheets\test.xsl</parameter> </td> </tr>
 *   <tr> <td>matchContextElements</td> <td>This filter will apply a stylesheet to any element's node sets that match the configured list.<br>Example: <parameter id="matchContextElements">node_top/node_html</parameter> </td> </tr>
 *   <tr> <td>matchAllElements</td> <td>This filter will apply a stylesheet to any other element's content that match the configured list, except for any element which name is in matchContextElement list.<br>Example: <parameter id="matchAllElements">html:a</parameter> </td> </tr>
 *   </table>
 *
 * </p>
 */
public class ContextRunStylesheetFilter extends ContextAwareBaseFilter
{

  /**
   * Path to the stylesheet. It is read in startDocument and compiled there once per document.
   */
  private String myXSLT;
  private List contextElements = new ArrayList();
  private List allElements = new ArrayList();
  private ContentHandler myContentHandler;
  private SubDocHandler mySubDocHandler;
  private Transformer myTransformer;
  /**
   * True while events are diverted into mySubDocHandler. The two flags below record which list
   * started the capture, so only the matching end tag can close it.
   */
  private boolean processingStylesheetFlag = false;
  private boolean contextElementFlag = false;
  private boolean allElementFlag = false;
  private int allElementDepth = 0;

  public static final String MY_XSLT = "myXSLT";
  public static final String MATCH_CONTEXT_ELEMENTS =
      "matchContextElements";
  public static final String MATCH_ALL_ELEMENTS = "matchAllElements";

  /**
   * Creates an instance of <code>ContextRunStylesheetFilter</code>.
   */
  public ContextRunStylesheetFilter()
  {
    init();
  }

  /**
   * Creates an instance of <code>ContextRunStylesheetFilter</code> with an XMLSource being provided.
   * @param parent - The XML file.
   */
  public ContextRunStylesheetFilter(XMLReader parent)
  {
    super(parent);
    init();
  }

  /**
   * This initializes the filter with the recgonized properties from the config file and any other settings
   * or setup required.
   */
  private void init()
  {
    this.setRecognizedProperty(MY_XSLT);
    this.setRecognizedProperty(MATCH_CONTEXT_ELEMENTS);
    this.setRecognizedProperty(MATCH_ALL_ELEMENTS);
  }

  /**
   * This will receive notification of the beginning of a document. This is required by the SAX2 contract.
   * @throws org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
   */
  public void startDocument() throws SAXException
  {
    // An absent property leaves the empty list, which matches nothing.
    if(this.propertyExists(MATCH_CONTEXT_ELEMENTS))
      contextElements = getListValue(MATCH_CONTEXT_ELEMENTS);
    if(this.propertyExists(MATCH_ALL_ELEMENTS))
      allElements = getListValue(MATCH_ALL_ELEMENTS);

    myXSLT = this.getStringValue(MY_XSLT);
    // The stylesheet is required. A null or empty value fails here, before super.startDocument(),
    // so downstream never sees the document start.
    if (myXSLT != null && ! "".equals(myXSLT))
    {
      try{
        mySubDocHandler=new SubDocHandler();
      }
      catch (ParserConfigurationException e){
        throw new SAXException(e);
      }
      // Saves the current downstream handler so it can be restored when a capture ends, and used
      // as the target of the transform output.
      myContentHandler=super.getContentHandler();

      TransformerFactory tFactory=TransformerFactory.newInstance();
      try{
        // One Transformer is built per document and reused for every matched fragment.
        myTransformer=tFactory.newTransformer(new StreamSource(this.myXSLT));
      }
      catch (TransformerConfigurationException e){
        throw new SAXException(e);
      }
    }
    else
      throw new SAXException("The Stylesheet is missing in the config file for 'ContextRunStylesheetFilter'");
    super.startDocument();
  }

  /**
   * This will receive notification of the beginning of an element. This is required by the SAX2 contract.
   * @param  uri The namespace URI, or the empty string if the element has no namespace URI or if namespace processing is not being performed.
   * @param  localName The local name (without prefix), or the empty string if namespace processing is not being performed.
   * @param  rawName The qualified XML 1.0 name (with prefix), or the empty string if qualified names are not available. This will be used to determine the element name.
   * @param  atts The attributes attached to the element. If there are no attributes, it shall be an empty Attributes object.
   * @throws org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
   */
  public void startElement(String uri, String localName, String rawName, Attributes atts)
    throws SAXException
  {
    // The element is pushed first, so getFullContext() includes it.
    this.addElementContext(rawName);

    // No new capture starts inside a running one; nested matches are captured as ordinary content
    // of the outer fragment.
    if(!processingStylesheetFlag)
    {
      // A full-context match is checked before an element-name match, so when both lists match,
      // the context list wins.
      if(contextElements.contains(this.getFullContext()))
      {
        contextElementFlag = true;
        processingStylesheetFlag = true;
        // The sub-document handler receives the start events directly because the handler switch
        // happens afterwards. From then on, events passed to super go into the fragment.
        mySubDocHandler.startDocument();
        mySubDocHandler.startElement(uri,localName,rawName,atts);
        super.setContentHandler(mySubDocHandler);
      }
      else if (allElements.contains(rawName))
      {
        allElementFlag = true;
        processingStylesheetFlag = true;
        mySubDocHandler.startDocument();
        mySubDocHandler.startElement(uri,localName,rawName,atts);
        super.setContentHandler(mySubDocHandler);
      }
      else
      {
        super.startElement(uri,localName,rawName,atts);
      }
    }
    else
    {
      if (allElementFlag && allElements.contains(rawName))
        allElementDepth++;
      super.startElement(uri,localName,rawName,atts);
    }
  }

  /**
   * This will receive notification of the end of an element. This is required by the SAX2 contract.
   * @param  uri The namespace URI, or the empty string if the element has no namespace URI or if namespace processing is not being performed.
   * @param  localName The local name (without prefix), or the empty string if namespace processing is not being performed.
   * @param  rawName The qualified XML 1.0 name (with prefix), or the empty string if qualified names are not available. This will be used to determine the element name.
   * @throws org.xml.sax.SAXException Any SAX exception, possibly wrapping another exception.
   */
  public void endElement(String uri, String localName, String rawName)
    throws SAXException
  {
    if(processingStylesheetFlag)
    {
      //we are either matching a context element or just a element nodes
      //check to see if we are recording and turn off the recording if we are at the end of the noderef
      if (contextElementFlag && contextElements.contains(this.getFullContext()))
      {
        contextElementFlag = false;
        processingStylesheetFlag = false;
        // The closing tag is sent to the fragment before it is transformed, so the DOM is
        // complete.
        mySubDocHandler.endElement(uri,localName,rawName);
        //we need to run the stylesheet now
        try
        {
          // The stylesheet output goes to the saved handler through FragmentFilter, not back
          // through this filter.
          myTransformer.transform(new DOMSource(mySubDocHandler.getDOM()),new SAXResult(new FragmentFilter(myContentHandler)));
        }
        catch (TransformerException e){
          throw new SAXException(e);
        }
        // Restored only after the transform, so events that follow go downstream again.
        super.setContentHandler(myContentHandler);
      }
      else if (allElementFlag && allElements.contains(rawName) && allElementDepth == 0)
      {
        allElementFlag = false;
        processingStylesheetFlag = false;
        mySubDocHandler.endElement(uri,localName,rawName);
        //we need to run the stylesheet now
        try
        {
          myTransformer.transform(new DOMSource(mySubDocHandler.getDOM()),new SAXResult(new FragmentFilter(myContentHandler)));
        }
        catch (TransformerException e){
          throw new SAXException(e);
        }
        super.setContentHandler(myContentHandler);
      }
      else
      {
        if (allElementFlag && allElements.contains(rawName))
          allElementDepth--;
        super.endElement(uri,localName,rawName);
      }
    }
    else
    {
      super.endElement(uri,localName,rawName);
    }
    // Popped last, so getFullContext() above still names the element being closed.
    this.removeElementContext();
  }

}
