package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CascadeArrayList;
import com.caltarix.cascade.util.Element;
import com.caltarix.cascade.util.GenericAuthorityProvider;
import com.westgroup.publishingservices.genericauthority.GAException;
import com.westgroup.publishingservices.genericauthority.GenericAuthority;
import com.westgroup.publishingservices.uuidgenerator.UUID;
import com.westgroup.publishingservices.uuidgenerator.UUIDException;

import java.io.IOException;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * <p>
 * Title: HostUpdateFilter
 * </p>
 * <p>
 * Description: An XMLFilter implementation that, upon encountering the named
 * control element and appropriate 'value', aborts Host update in the Generic
 * Authority database.
 * </p>
 */
public class HostUpdateFilter extends ContextAwareBaseFilter {

   public static final String NAME = "name";

   public static final String LOADED_LOCATION = "loadedLocation";

   public static final String DOCUMENT_UUID = "documentUUID";

   public static final String LOADED_FLAG = "loadedFlag";

   public static final String CONTROL_ELEMENT_NAME = "controlElementName";

   public static final String CONTROL_VALUE = "controlValue";

   // Config params
   private String configName = null;

   private String configLoadedLocation = null;

   private String configDocumentUUIDValue = null;

   private CascadeArrayList configDocumentUUIDList = new CascadeArrayList();

   private CascadeArrayList controlElementList = new CascadeArrayList();

   private CascadeArrayList controlValueList = new CascadeArrayList();

   // Default parameters
   private String defaultLoadedLocation = "Novus";

   private String defaultDocumentUUID = "md.uuid";

   private String defaultSkipHostUpdate = "n-document@control";

   private String defaultDELAttVal = "DEL";

   private String defaultDELBRANCHAttVal = "DELBRANCH";

   private boolean configLoadedFlag;

   private boolean updateHost = true;

   private boolean isControlValueInAttribute = false;

   private boolean isControlValueInElement = false;

   private boolean isInUUID = false;

   private StringBuffer charBuffer = null;

   private StringBuffer controlCharBuffer = null;

   /**
    * Static, so every instance of this filter sees the same connection. startDocument sets it, and
    * parse closes it through GenericAuthorityProvider and then nulls it.
    */
   private static GenericAuthority ga = null;

   /** Constructor. */
   public HostUpdateFilter() {
      super();
      init();
   }

   /**
    * Constructor.
    * 
    * @param parent
    *           the XMLReader to use as a parent.
    */
   public HostUpdateFilter(XMLReader parent) {
      super(parent);
      init();
   }

   /** Initialize the Filter implementation. */
   private void init() {
      this.setRecognizedProperty(NAME);
      this.setRecognizedProperty(LOADED_LOCATION);
      this.setRecognizedProperty(DOCUMENT_UUID);
      this.setRecognizedProperty(LOADED_FLAG);
      this.setRecognizedProperty(CONTROL_ELEMENT_NAME);
      this.setRecognizedProperty(CONTROL_VALUE);
   }

   /**
    * @see org.xml.sax.XMLReader#parse(String)
    */
   public void parse(String systemId) throws SAXException, IOException {
      // The connection is closed in finally, so it is released whether parsing succeeds or fails.
      // A failure while closing is rethrown and replaces any exception from the parse itself.
      try {
         super.parse(systemId);
      } finally {
         if (ga != null) {
            try {
               GenericAuthorityProvider.closeGenericAuthority();
            } catch (GAException gaex) {
               this
                  .logSevere("HostUpdateFilter - Exception occured closing GenericAuthority connection.\n",
                     gaex);
               throw new SAXException(
                  "HostUpdateFilter - Exception occured closing GenericAuthority connection.\n",
                  gaex);
            }
            ga = null;
         }
      }
   }

   /**
    * @see org.xml.sax.XMLReader#parse(InputSource)
    */
   public void parse(InputSource input) throws SAXException, IOException {
      // Same close-on-exit handling as parse(String).
      try {
         super.parse(input);
      } finally {
         if (ga != null) {
            try {
               GenericAuthorityProvider.closeGenericAuthority();
            } catch (GAException gaex) {
               this
                  .logSevere("HostUpdateFilter - Exception occured closing GenericAuthority connection.\n",
                     gaex);
               throw new SAXException(
                  "HostUpdateFilter - Exception occured closing GenericAuthority connection.\n",
                  gaex);
            }
            ga = null;
         }
      }
   }

   /** SAX DocumentHandler method implementation. */
   public void startDocument() throws SAXException {

      if (propertyExists(NAME)) {
         configName = getStringValue(NAME);
      }
      // A missing 'name' and an empty 'name' are both rejected, since the value is passed to every
      // updateHost call.
      if (configName == null || "".equals(configName)) {
         super
            .logSevere("HostUpdateFilter - The parameter 'name' is required.");
         throw new SAXException("HostUpdateFilter - configuration severe error");
      }

      if (propertyExists(LOADED_LOCATION)) {
         configLoadedLocation = getStringValue(LOADED_LOCATION);
      } else {
         configLoadedLocation = defaultLoadedLocation;
      }

      if (propertyExists(DOCUMENT_UUID)) {
         configDocumentUUIDList.addAll(getListValue(DOCUMENT_UUID));
      } else {
         configDocumentUUIDList.add(defaultDocumentUUID);
      }

      // Only TRUE or FALSE, in any case, is accepted, and this is checked before getBooleanValue
      // is called. When the property is absent the flag is true.
      if (propertyExists(LOADED_FLAG)) {
         if (!getStringValue(LOADED_FLAG).equalsIgnoreCase("TRUE")
            && !getStringValue(LOADED_FLAG).equalsIgnoreCase("FALSE")) {
            super
               .logSevere("HostUpdateFilter - Please enter either 'TRUE' or 'FALSE' value for 'loadedFlag' parameter.");
            throw new SAXException("HostUpdateFilter - configuration severe error");
         }
         configLoadedFlag = getBooleanValue(LOADED_FLAG);
      } else {
         configLoadedFlag = true;
      }

      // Control names and values come from configuration only when both are set. Otherwise the
      // default control path is used with DEL and DELBRANCH. Both lists are appended to, not
      // replaced, on each startDocument.
      if (propertyExists(CONTROL_ELEMENT_NAME) && propertyExists(CONTROL_VALUE)) {
         controlElementList.addAll(getListValue(CONTROL_ELEMENT_NAME));
         controlValueList.addAll(getListValue(CONTROL_VALUE));
      } else {
         controlElementList.add(defaultSkipHostUpdate);
         controlValueList.add(defaultDELAttVal);
         controlValueList.add(defaultDELBRANCHAttVal);
      }

      // GenericAuthority
      try {
         ga = GenericAuthorityProvider.getGenericAuthority();
      } catch (GAException gaex) {
         super.logSevere("HostUpdateFilter - Generic Authority error.");
         throw new SAXException("HostUpdateFilter - Generic Authority error= ",
            gaex);
      }

      super.startDocument();
   }

   /** SAX DocumentHandler method implementation. */
   public void startElement(String uri, String localName, String qName,
      Attributes atts) throws SAXException {

      // Element Context
      addElementContext(qName);
      // Full Context
      String currentPath = getFullContext();

      // Does the desired control value exist in desired element attribute?
      int matchingAttrIndexNumber = Element.getMatchingAttrIndex(
         controlElementList, currentPath, atts);
      // An attribute at a control path equal to a control value (DEL or DELBRANCH by default)
      // marks the document as not loaded.
      if (matchingAttrIndexNumber >= 0) {
         if (controlValueList.contains(atts.getValue(matchingAttrIndexNumber))) {
            isControlValueInAttribute = true;
            updateHost = false;
            configLoadedFlag = false;
         } else {
            updateHost = true;
            // Back to the configured flag, which a DEL document before this one cleared.
            configLoadedFlag = !propertyExists(LOADED_FLAG) || getBooleanValue(LOADED_FLAG);
         }
      }

      // Does the desired control value exist in desired element?
      if (controlElementList.hasEntrySubstring(currentPath)
         && isControlValueInAttribute == false) {
         // Entering a control element whose attribute did not already match resets the loaded flag
         // to its configured value. The final value comes from the element's text in endElement. While
         // isControlValueInAttribute is set, up to the control element's end, this branch does not run.
         isControlValueInElement = true;
         updateHost = true;
         configLoadedFlag = !propertyExists(LOADED_FLAG) || getBooleanValue(LOADED_FLAG);
      }

      // Get the uuid value from the given element
      int matchingAttrIndex = Element.getMatchingAttrIndex(
         configDocumentUUIDList, currentPath, atts);
      // A UUID taken from an attribute wins. Element text is used only when no attribute value was
      // found, as checked in endElement.
      if (matchingAttrIndex >= 0) {
         configDocumentUUIDValue = atts.getValue(matchingAttrIndex);
      }

      if (configDocumentUUIDList.hasEntrySubstring(currentPath)) {
         isInUUID = true;
      }

      super.startElement(uri, localName, qName, atts);
   }

   /** SAX DocumentHandler method implementation. */
   public void characters(char[] ch, int start, int length)
      throws SAXException {
      // SAX may deliver one text node over several calls, so text is appended rather than
      // replaced.
      if (this.isInUUID) {
         // collect the uuid element text
         if (this.charBuffer == null)
            this.charBuffer = new StringBuffer();
         charBuffer.append(ch, start, length);
      }

      if (this.isControlValueInElement) {
         // collect the control element text
         if (this.controlCharBuffer == null)
            this.controlCharBuffer = new StringBuffer();
         controlCharBuffer.append(ch, start, length);
      }
      super.characters(ch, start, length);
   }

   /** SAX DocumentHandler method implementation. */
   public void endElement(String uri, String localName, String qName)
      throws SAXException {

      // The context still includes the closing element here. It is popped only at the end of this
      // method.
      String currentPath = getFullContext();

      if (isControlValueInElement && controlCharBuffer != null) {
         if (controlElementList.hasEntrySubstring(currentPath)) {
            // The trimmed text is compared, so " DEL " counts as DEL.
            if (controlValueList.contains(controlCharBuffer.toString().trim())) {
               updateHost = false;
               configLoadedFlag = false;
            } else {
               updateHost = true;
            }
         }
      }

      if (configDocumentUUIDValue == null && charBuffer != null) {
         if (configDocumentUUIDList.hasEntrySubstring(currentPath))
            configDocumentUUIDValue = charBuffer.toString();
      }

      // updateHost runs once, at the end tag of the UUID element, using configLoadedFlag as it
      // stands at that moment. The control decision must therefore be made before the UUID element
      // ends. With the defaults, an n-document start tag with control="DEL" sets the flag to false
      // before md.uuid closes.
      if (isInUUID && this.configDocumentUUIDList.hasEntrySubstring(currentPath)) {
         UUID documentUUIDValue = null;
         try {
            documentUUIDValue = new UUID(configDocumentUUIDValue);
         } catch (UUIDException uex) {
            this
               .logSevere("HostUpdateFilter - Error occured creating source or target UUID.\n",
                  uex);
            throw new SAXException(
               "HostUpdateFilter - Error occured creating source or target UUID.\n",
               uex);
         }

         try {
            ga.updateHost(configName, configLoadedLocation, configLoadedFlag,
               documentUUIDValue);
         } catch (GAException gaex) {
            this.logSevere(
               "HostUpdateFilter - Error occured updating GA Host table.\n",
               gaex);
            throw new SAXException(
               "HostUpdateFilter - error occured updating GA Host table.\n",
               gaex);
         }
      }

      // The flags are cleared only after the update, so the closing tag of the UUID element itself
      // still triggers the update.
      if (this.configDocumentUUIDList.hasEntrySubstring(currentPath)) {
         this.isInUUID = false;
         this.configDocumentUUIDValue = null;
         // Back to the configured flag, so a record without a control does not inherit a false.
         configLoadedFlag = !propertyExists(LOADED_FLAG) || getBooleanValue(LOADED_FLAG);
      }

      if (this.controlElementList.hasEntrySubstring(currentPath)) {
         isControlValueInElement = false;
         isControlValueInAttribute = false;
      }

      super.endElement(uri, localName, qName);

      // These are reset after every end tag, so buffered text never carries over from one element
      // to the next; the UUID value is kept until its element ends.
      this.charBuffer = null;
      this.controlCharBuffer = null;

      // Element Context
      removeElementContext();
   }

   /** SAX DocumentHandler method implementation. */
   public void endDocument() throws SAXException {
      // Clearing context stack
      clearContextStack();
      super.endDocument();
   }
}
