package com.caltarix.cascade.filters;

import com.caltarix.cascade.jdbc.CollectionViews;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 *  document Filter 
 *
 * <p>
 * This filter checks an xml documents collection views against known database records
 * retreived from the database.
 * </p>
 *
 */
public class ViewValidationFilter extends ContextAwareBaseFilter
{
  /** name of the document identifier element */
  public static final String DOC_ID_ELEMENT = "docIdElement";
  /** name of the objective collection view element*/
  public static final String OBJECTIVE_VIEW_ELEMENT = "objectiveViewElement";
  /** name of the view include element*/
  public static final String VIEW_INCLUDE_ELEMENT = "viewIncludeElement";
  /** name of the view exclude element*/
  public static final String VIEW_EXCLUDE_ELEMENT = "viewExcludeElement";
  /** boolean that indicates if a missing or invalid view is a fatal condition*/
  public static final String ERRORS_ARE_FATAL = "errorsAreFatal";
  /** name of the database driver property */
  public static final String DRIVER = "driver";
  /** name of the database url property */
  public static final String DB_URL = "databaseURL";
  /** name of the database username property */
  public static final String USERNAME = "username";
  /** name of the database ppassword property */
  public static final String PASSWORD = "password";
  /**
   *  String used to get all objective views from the database.
  */
  public static final String OBJECTIVE_SELECTION_STATEMENT = "objectiveSectionStatement";

  /**
   *  String used to get all subjective views from the database.
  */
  public static final String SUBJECTIVE_SELECTION_STATEMENT = "subjectiveSectionStatement";

  /**
   * property name used to identify the name of the column that contain the collection view name. 
   */
  public static final String VIEW_NAME_COLUMN = "viewNameColumn";
  /**
   * property name used to identify the name of the column that contain the collection view
   * type.
   */
  public static final String VIEW_TYPE_COLUMN = "viewTypeColumn";
  /**
   * buffer for document id contents, used to provide feed back on view validation
   * 
   */
  private String docIdElement = "md.uuid";
  /**
   * Each content buffer is emptied when its element starts, so it holds only the text of the
   * latest such element.
   */
  private StringBuffer docIdContent = new StringBuffer();
  /**
   * buffer for objective view contents, used to provide feed back on view validation when an
   * invalid or view is missing
   */
  private String objectiveViewElement = "md.view";
  private StringBuffer objectiveViewContent = new StringBuffer();
  /**
   * buffer for subjective view include contents, used to provide feed back on view
   * validation when an invalid or view is missing
   */
  private String viewIncludeElement = "md.view.incl";
  private StringBuffer viewIncludeContent = new StringBuffer();
  /**
   * buffer for subjective view exclude contents, used to provide feed back on view 
   * validation when an invalid or view is missing.
   */
  private String viewExcludeElement = "md.view.excl";
  private StringBuffer viewExcludeContent = new StringBuffer();
  /**
   * boolean, if errors are considered fatal to the process. Default non-fatal.
   */
  private boolean errorsAreFatal = false;

  /**
   * Built in startDocument; every view check in endElement depends on it being set.
   */
  private CollectionViews collectionViews = null;
  
 
  /**
   * ViewValidationFilter constructor sets the recognized properties
   */
  public ViewValidationFilter() throws SAXException
  {
    super();
    init();
  }

  /**
   * construture sets a wrapped XMLReader instance for the ViewValidationFilter and call init
   *
   * @param parent xml reader for filter
   */
  public ViewValidationFilter(XMLReader parent) throws SAXException
  {
    super(parent);
    init();
  }

  private void init()
  {
    setRecognizedProperty(DOC_ID_ELEMENT);
    setRecognizedProperty(OBJECTIVE_VIEW_ELEMENT);
    setRecognizedProperty(VIEW_INCLUDE_ELEMENT);
    setRecognizedProperty(VIEW_EXCLUDE_ELEMENT);
    setRecognizedProperty(ERRORS_ARE_FATAL);
    setRecognizedProperty(DRIVER);
    setRecognizedProperty(DB_URL);
    setRecognizedProperty(USERNAME);
    setRecognizedProperty(PASSWORD);
    setRecognizedProperty(OBJECTIVE_SELECTION_STATEMENT);
    setRecognizedProperty(SUBJECTIVE_SELECTION_STATEMENT);
    setRecognizedProperty(VIEW_NAME_COLUMN);
    setRecognizedProperty(VIEW_TYPE_COLUMN);

  }

  /**
   * called at the beginning of the document, calls inherited startDocument
   * method to manage that class state
   */
  public void startDocument() throws SAXException
  {
    // The element name properties are optional and keep their defaults when absent.
    if(propertyExists(DOC_ID_ELEMENT))
    {
      docIdElement = getStringValue(DOC_ID_ELEMENT);
    }
    
    if(propertyExists(OBJECTIVE_VIEW_ELEMENT))
    {
      objectiveViewElement = getStringValue(OBJECTIVE_VIEW_ELEMENT);
    }
    
    if(propertyExists(VIEW_INCLUDE_ELEMENT))
    {
      viewIncludeElement = getStringValue(VIEW_INCLUDE_ELEMENT);
    }
    
    if(propertyExists(VIEW_EXCLUDE_ELEMENT))
    {
      viewExcludeElement = getStringValue(VIEW_EXCLUDE_ELEMENT);
    }
    
    if(propertyExists(ERRORS_ARE_FATAL))
    {
      errorsAreFatal = getBooleanValue(ERRORS_ARE_FATAL);
    }
    
    try 
    {
      // Explicit connection settings are used only when all four are configured; otherwise the
      // no-argument CollectionViews is used.
      if (propertyExists(DRIVER)  && propertyExists(DB_URL) && propertyExists(USERNAME) && propertyExists(PASSWORD))
      {
        collectionViews = new CollectionViews(getStringValue(DRIVER),
                                              getStringValue(DB_URL), 
                                              getStringValue(USERNAME), 
                                              getStringValue(PASSWORD));
      }
      else
      {
        collectionViews = new CollectionViews();
      }
      if (propertyExists(OBJECTIVE_SELECTION_STATEMENT))
      {
        collectionViews.setObjectiveSelectionStatement(getStringValue(OBJECTIVE_SELECTION_STATEMENT));
      }

      if (propertyExists(SUBJECTIVE_SELECTION_STATEMENT))
      {
        collectionViews.setSubjectiveSelectionStatement(getStringValue(SUBJECTIVE_SELECTION_STATEMENT));
      }

      if (propertyExists(VIEW_NAME_COLUMN))
      {
        collectionViews.setViewNameColumn(getStringValue(VIEW_NAME_COLUMN));
      }

      if (propertyExists(VIEW_TYPE_COLUMN))
      {
        collectionViews.setViewTypeColumn(getStringValue(VIEW_TYPE_COLUMN));
      }
      

      // Views are loaded once per startDocument, before any element is checked. Any failure here
      // stops the run before super.startDocument is called.
      collectionViews.retrieveCollectionViews();

      
    }
    catch (Exception e) 
    {
      super.logSevere("Error attempting to cache view defintions from database. "
      + e.toString());
      e.printStackTrace();
      // bail out, we don't have the database resources needed for the views.
      throw new SAXException(e);
    }

    super.startDocument();
  }

  /**
   * add a new start element
   * then test for the element qnames whose content is collected for view validation.
   *
   * @param uri - The namespace URI, or the empty string if the
   *        element has no namespace URI or if namespace
   *        processing is not being performed.
   * @param localName - The local name (without prefix), or the
   *        empty string if namespace processing is not being
   *        performed.
   * @param qName - The qualified name (with prefix), or the
   *        empty string if qualified names are not available.
   * @param atts - The attributes attached to the element.  If
   *        there are no attributes, it shall be an empty
   *        Attributes object.
   * @throws SAXException If this handler throws an exception, it will propagate back to the caller.
   * @see org.xml.sax.ContentHandler#startElement 
   */
  public void startElement (String uri, String localName, String qName, Attributes atts) throws SAXException
  {
    // need to push this on the stack before we start buffering
    addElementContext(qName);
    // The context is pushed first so that characters can route text by the innermost open element.
    if (qName.equals(docIdElement))
    {
      docIdContent.delete(0,docIdContent.length());
    }
    else  if (qName.equals(objectiveViewElement))
    {
      objectiveViewContent.delete(0,objectiveViewContent.length());
    }
    else  if (qName.equals(viewIncludeElement))
    {
      viewIncludeContent.delete(0,viewIncludeContent.length());
    }
    else  if (qName.equals(viewExcludeElement))
    {
      viewExcludeContent.delete(0,viewExcludeContent.length());
    }
    
    super.startElement(uri,localName,qName,atts);
  } // startElement (String, String, String, Attributes)

  /**
   *  Receive notification of character data.
   *  <p/>
   * Content of the document id element is collected and passed on; content of the view
   * elements is collected and only passed on at the end of the element, after validation.
   *
   * @param ch     The characters from the XML document.
   * @param start  The start position in the array.
   * @param length The number of characters to read from the array.
   * @throws SAXException Any SAX exception, possibly wrapping another exception.
   * @see org.xml.sax.Locator
   */
  public void characters(char[] ch, int start, int length) throws SAXException
  {
    // accumulate content
    if (getCurrentContext().equals(docIdElement))
    {
      // Document id text is collected for messages and also passed on unchanged.
      docIdContent.append(ch,start,length);
      super.characters(ch,start,length);
    }
    else  if (getCurrentContext().equals(objectiveViewElement))
    {
      // View text is held back here and emitted in endElement, after it has been checked.
      objectiveViewContent.append(ch,start,length);
    }
    else  if (getCurrentContext().equals(viewIncludeElement))
    {
      viewIncludeContent.append(ch,start,length);
    }
    else  if (getCurrentContext().equals(viewExcludeElement))
    {
      viewExcludeContent.append(ch,start,length);
    }
    else
    {
      // Text in any other element passes through, including elements nested inside a view element.
      super.characters(ch,start,length);
    }
  }

  /**
   * inherited ok to log error and continue.
   * @param uri - The namespace URI, or the empty string if the
   *        element has no namespace URI or if namespace
   *        processing is not being performed.
   * @param localName - The local name (without prefix), or the
   *        empty string if namespace processing is not being
   *        performed.
   * @param qName - The qualified name (with prefix), or the
   *        empty string if qualified names are not available.
   * @throws SAXException If this handler throws an exception, it will propagate back to the caller.
   * @see org.xml.sax.ContentHandler#endElement
   */
  public void endElement(String uri, String localName, String qName) throws SAXException
  {
    // case: objective view
    if (qName.equals(objectiveViewElement))
    {
      // test for view/collection validity
      if (!collectionViews.isValidObjectiveView(objectiveViewContent.toString()))
      {
        // The marker is added before output, so an unknown view "abc" reaches the next handler as
        // "ERR_VIEW_abc"; the log messages also show the marked value.
        objectiveViewContent.insert(0, "ERR_VIEW_");
        if (errorsAreFatal)
        {
          // The UUID shown is the last id element text collected. It belongs to this document only
          // when the id element comes before the view elements.
          super.logSevere("Invalid objective view: \"" + objectiveViewContent.toString() + "\" in doc w/ UUID: " +docIdContent.toString());
          throw new SAXException("Invalid objective view: \"" + objectiveViewContent.toString() + "\" in doc w/ UUID: "  + docIdContent.toString());
        }
        else
        {
          super.logWarning("Invalid objective view: \"" + objectiveViewContent.toString() + "\" in doc w/ UUID: " +docIdContent.toString());
        }
      }
      // The whole view text goes out as a single characters event, just before the end tag.
      super.characters(objectiveViewContent.toString().toCharArray(),0,objectiveViewContent.length());
    }
    else  if (qName.equals(viewIncludeElement))
    {
      // test for view/collection validity
      if (!collectionViews.isValidSubjectiveView(viewIncludeContent.toString()))
      {
        viewIncludeContent.insert(0, "ERR_VIEW_");
        if (errorsAreFatal)
        {
          super.logSevere("Invalid view include: \"" + viewIncludeContent.toString() + "\" in doc w/ UUID: " +docIdContent.toString());
          throw new SAXException("Invalid view include: " + viewIncludeContent.toString() + " in doc w/ UUID: "  + docIdContent.toString());
        }
        else
        {
          super.logWarning("Invalid view include: \"" + viewIncludeContent.toString() + "\" in doc w/ UUID: " +docIdContent.toString());
        }
      }
      super.characters(viewIncludeContent.toString().toCharArray(),0,viewIncludeContent.length());
    }
    else  if (qName.equals(viewExcludeElement))
    {
      //case View exclude
      // test for view/collection validity
      if (!collectionViews.isValidSubjectiveView(viewExcludeContent.toString()))
      {
        viewExcludeContent.insert(0, "ERR_VIEW_");
        if (errorsAreFatal)
        {
          super.logSevere("Invalid view exclude: \"" + viewExcludeContent.toString() + "\" in doc w/ UUID: " +docIdContent.toString());
          throw new SAXException("Invalid view exclude: \"" + viewExcludeContent.toString() + "\" in doc w/ UUID: "  + docIdContent.toString());
        }
        else
        {
          super.logWarning("Invalid view exclude: \"" + viewExcludeContent.toString() + "\" in doc w/ UUID: " +docIdContent.toString());
        }
      }
      super.characters(viewExcludeContent.toString().toCharArray(),0,viewExcludeContent.length());
    }
    // Popped before the end tag is passed on, keeping the context stack in step with the pushes in
    // startElement.
    removeElementContext();
    
    super.endElement(uri, localName, qName);
  }

  /**
   * reports the end of a document for the input xml, clears the element context stack
   * and calls the inherited endDocument.
   * 
   * @throws SAXException If this handler throws an exception, it will propagate back to the caller.
   * @see org.xml.sax.ContentHandler#endDocument 
   */
  public void endDocument() throws SAXException
  {
    // cleanup resources
    clearContextStack();
    super.endDocument();
  }


}
