/*
 * Rewrites the character data of chosen elements in a SAX event stream using regular-expression
 * search and replace, and forwards every other event unchanged to the next handler. At
 * startDocument it reads its properties and checks that each search string has a matching
 * replacement. It then resets all flags and buffers and picks one of four modes from the inherited
 * element, sub-element, attribute and sibling settings. startElement always forwards the start tag
 * and sets flags that mark which text to hold back. characters either forwards text or appends it
 * to one of three buffers. endElement runs the replacement on a buffer, emits the result as a
 * single characters call and then forwards the end tag, so the three callbacks depend on each
 * other's flags and on events arriving in document order.
 */
package com.caltarix.cascade.filters;

import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * At most one of the four run flags is set for a document, chosen by the if/else chain at the end
 * of startDocument. When none is set, every event passes through untouched. The names being
 * matched come from inherited getters such as getElementName and getSubElementName, not from the
 * properties declared here.
 */
public class SearchAndReplaceFilter extends AbstractTriggerFilter {
  /**
   * Property keys, registered in init and read in startDocument. Each search key is paired with a
   * replace key: if either one of a pair is present, both must yield a non-null string, or
   * startDocument throws.
   */
  public static final String ELEMENT_SEARCH_STRING = "elementSearchString";
  public static final String ELEMENT_REPLACE_STRING = "elementReplaceString";
  public static final String SUB_ELEMENT_SEARCH_STRING = "subElementSearchString";
  public static final String SUB_ELEMENT_REPLACE_STRING = "subElementReplaceString";
  public static final String SUB_ELEMENT_SIBLING_SEARCH_STRING =
      "subElementSiblingSearchString";
  public static final String SUB_ELEMENT_SIBLING_REPLACE_STRING =
      "subElementSiblingReplaceString";
  /**
   * Boolean property keys. When a key is absent, startDocument sets the matching field to true, so
   * matching is case-sensitive and replaces every occurrence by default.
   */
  public static final String CASE_SENSITIVE = "caseSensitive";
  public static final String REPLACE_ALL = "replaceAll";

  /**
   * The search strings are regular expressions, not literal text, and the replace strings use the
   * Matcher replacement syntax, so a literal dollar sign or backslash in a replacement must be
   * escaped with a backslash.
   */
  private String elementSearchString;
  private String elementReplaceString;
  private String subElementSearchString;
  private String subElementReplaceString;
  private String subElementSiblingSearchString;
  private String subElementSiblingReplaceString;

  /**
   * One switch controls both how element and attribute names are compared and whether the search
   * patterns ignore case.
   */
  private boolean caseSensitive = true;
  private boolean replaceAll = true;
  /**
   * Sub-element mode only: set when the start tag of elementName is seen and cleared at its end
   * tag, so sub-elements are buffered only while inside it.
   */
  private boolean elementMatchFlag = false;
  // variables used when matching elements by
  // an attribute name-value pair
  private boolean attrMatchFlag = false;
  /**
   * Sibling mode only: set at a sub-element start tag so that the next characters call records the
   * text the configured value is tested against.
   */
  private boolean checkElementValue = false;
  /**
   * Attribute mode only: true while inside a sub-element of a matched element, which makes
   * characters buffer the text instead of forwarding it.
   */
  private boolean appendChar = false;
  /**
   * Shared by three modes. In attribute and sub-element modes it holds withheld text waiting to be
   * rewritten. In sibling mode it holds a copy of forwarded text kept only for the value test.
   * Each user empties it when its element closes.
   */
  private StringBuffer subElementContent = new StringBuffer();

  /**
   * Sibling mode: withheld text of the sibling element, rewritten and emitted at the sibling's end
   * tag.
   */
  private StringBuffer siblingElementContent = new StringBuffer();
  /**
   * Element mode: withheld text of elementName, rewritten and emitted at its end tag.
   */
  private StringBuffer elementContent = new StringBuffer();

  /**
   * Sibling mode: true after a sub-element whose whole text matched the configured value. A later
   * sub-element that does not match, or the end of elementName, clears it.
   */
  private boolean subElementMatchFlag = false;
  /**
   * Capture flags for sibling, sub-element and element modes, set in startElement and cleared in
   * endElement after the buffered text has been emitted.
   */
  private boolean getSiblingContent = false;
  private boolean getSubElementContent = false;
  private boolean getElementContent = false;
  /**
   * Mode flags, recomputed at every startDocument from the inherited name settings.
   */
  private boolean runElement = false;
  private boolean runElementAttribute = false;
  private boolean runSubElement = false;
  private boolean runSibling = false;

  /**
   * Both constructors call init so the properties are registered whether or not a parent reader is
   * supplied.
   */
  public SearchAndReplaceFilter() {
    super();
    init();
  }

  public SearchAndReplaceFilter(XMLReader parent) {
    super(parent);
    init();
  }

  /**
   * registers the properties recognized by this filter.
   */
  private void init() {
    setRecognizedProperty(ELEMENT_SEARCH_STRING);
    setRecognizedProperty(ELEMENT_REPLACE_STRING);
    setRecognizedProperty(SUB_ELEMENT_SEARCH_STRING);
    setRecognizedProperty(SUB_ELEMENT_REPLACE_STRING);
    setRecognizedProperty(SUB_ELEMENT_SIBLING_SEARCH_STRING);
    setRecognizedProperty(SUB_ELEMENT_SIBLING_REPLACE_STRING);
    setRecognizedProperty(CASE_SENSITIVE);
    setRecognizedProperty(REPLACE_ALL);
  }

  /**
   * The superclass runs first, so its own startDocument handling happens before this filter reads
   * its properties.
   */
  public void startDocument() throws SAXException {
    super.startDocument();

    //
    // method that gets executed before we parse the XML document.
    // set any values and handle any errors here
    //
    if (propertyExists(ELEMENT_SEARCH_STRING)
        || propertyExists(ELEMENT_REPLACE_STRING)) {
      // check if we have the parameters in the config XML file. If
      // we do, then get them. Else, throw a SAXException
      elementSearchString = getStringValue(ELEMENT_SEARCH_STRING);
      elementReplaceString = getStringValue(ELEMENT_REPLACE_STRING);

      // A null from getStringValue means the value could not be read as a string; parsing stops
      // with a SAXException before any element is processed.
      if (elementSearchString == null || elementReplaceString == null) {
        throw new SAXException(
                "The elementSearchString or elementReplaceString parameter is missing.");
      }
    }

    if (propertyExists(SUB_ELEMENT_SEARCH_STRING)
        || propertyExists(SUB_ELEMENT_REPLACE_STRING)) {
      subElementSearchString = getStringValue(SUB_ELEMENT_SEARCH_STRING);
      subElementReplaceString = getStringValue(SUB_ELEMENT_REPLACE_STRING);

      if (subElementSearchString == null || subElementReplaceString == null) {
        throw new SAXException(
                "The subElementSearchString or subElementReplaceString parameter is missing.");
      }
    }

    if (propertyExists(SUB_ELEMENT_SIBLING_SEARCH_STRING)
        || propertyExists(SUB_ELEMENT_SIBLING_REPLACE_STRING)) {
      subElementSiblingSearchString = getStringValue(SUB_ELEMENT_SIBLING_SEARCH_STRING);
      subElementSiblingReplaceString = getStringValue(SUB_ELEMENT_SIBLING_REPLACE_STRING);

      if (subElementSiblingSearchString == null || subElementSiblingReplaceString == null) {
        throw new SAXException(
                "The subElementSiblingSearchString or subElementSiblingReplaceString parameter is missing.");
      }
    }

    // The booleans are reassigned on every document, so a value from an earlier parse never
    // carries over when the property is absent.
    if (propertyExists(CASE_SENSITIVE)) {
      caseSensitive = getBooleanValue(CASE_SENSITIVE);
    } else {
      caseSensitive = true;
    }

    if (propertyExists(REPLACE_ALL)) {
      replaceAll = getBooleanValue(REPLACE_ALL);
    } else {
      replaceAll = true;
    }

    // All per-parse state is cleared so a filter reused for a second document does not start with
    // flags or partial buffers left from the first. This includes parses that ended in an
    // exception.
    runSibling = false;
    runElementAttribute = false;
    runSubElement = false;
    runElement = false;
    elementMatchFlag = false;
    attrMatchFlag = false;
    checkElementValue = false;
    appendChar = false;
    subElementMatchFlag = false;
    getSiblingContent = false;
    getSubElementContent = false;
    getElementContent = false;
    subElementContent.setLength(0);
    siblingElementContent.setLength(0);
    elementContent.setLength(0);

    // Mode precedence runs sibling, then attribute, then sub-element, then element. For example,
    // element, sub-element, sub-element value and sibling names all set gives sibling mode even if
    // attribute settings are also present. Element and sub-element names alone give sub-element
    // mode, and only an element name gives element mode.
    if (getElementName() != null && getSubElementName() != null
        && getSubElementValue() != null
        && getSubElementSiblingName() != null) {
      runSibling = true;
    } else {
      // Attribute mode needs both the attribute name and the attribute value. With only one of
      // them set, the chain falls through to sub-element mode.
      if (getElementName() != null && getSubElementName() != null
          && getElementAttributeName() != null
          && getElementAttributeValue() != null) {
        runElementAttribute = true;
      } else {
        if (getElementName() != null && getSubElementName() != null) {
          runSubElement = true;
        } else {
          if (getElementName() != null) {
            runElement = true;
          }
        }
      }
    }

  }

  /**
   * Every branch forwards the start tag unchanged with the original attributes; this method only
   * sets flags that decide how later text is handled.
   */
  public void startElement(String uri, String localName, String qName, Attributes atts)
          throws SAXException {
    //
    // method that gets executed for every XML start-element in the document.
    // the parameters are identical to those used for a ContentHandler
    //

    String inputAttributeName = null;
    String inputAttributeValue = null;

    if (runElementAttribute) {
      if (caseSensitive == false) {
        if (qName.equalsIgnoreCase(getElementName())) {
          // Scans the attributes for one whose qualified name and value both equal the configured
          // pair. The comparison ignores case in this branch, so with name id and value A7, an
          // attribute ID="a7" also matches.
          int attLength = atts.getLength();
          for (int i = 0; i < attLength; i++) {
            inputAttributeName = atts.getQName(i);
            inputAttributeValue = atts.getValue(i);
            if ((inputAttributeName.equalsIgnoreCase(getElementAttributeName()))
                    && (inputAttributeValue.equalsIgnoreCase(getElementAttributeValue()))) {
              attrMatchFlag = true;
              // Setting the index to the length ends the loop after the first matching attribute.
              i = attLength;
            }
          }
          super.startElement(uri, localName, qName, atts);
        } else {
          if (qName.equalsIgnoreCase(getSubElementName())) {
            // Text is withheld only for sub-elements seen after a matching element start;
            // otherwise the sub-element streams through normally.
            if (attrMatchFlag) {
              appendChar = true;
              super.startElement(uri, localName, qName, atts);
            } else {
              super.startElement(uri, localName, qName, atts);
            }
          } else {
            super.startElement(uri, localName, qName, atts);
          }
        }
      } else {
        if (qName.equals(getElementName())) {
          int attLength = atts.getLength();
          for (int i = 0; i < attLength; i++) {
            inputAttributeName = atts.getQName(i);
            inputAttributeValue = atts.getValue(i);
            // Case-sensitive twin of the scan above: with name id and value A7, ID="a7" does not
            // match, but id="A7" does.
            if ((inputAttributeName.equals(getElementAttributeName()))
                    && (inputAttributeValue.equals(getElementAttributeValue()))) {
              attrMatchFlag = true;
              i = attLength;
            }
          }
          super.startElement(uri, localName, qName, atts);
        } else {
          if (qName.equals(getSubElementName())) {
            if (attrMatchFlag) {
              appendChar = true;
              super.startElement(uri, localName, qName, atts);
            } else {
              super.startElement(uri, localName, qName, atts);
            }
          } else {
            super.startElement(uri, localName, qName, atts);
          }
        }
      }
    } else if (runSibling) {
      if (caseSensitive == false) {
        if (qName.equalsIgnoreCase(getSubElementName())) {
          // The value test is armed for any element with the sub-element name; elementName is not
          // checked here and matters only at its end tag, where the match flag is dropped.
          checkElementValue = true;
          super.startElement(uri, localName, qName, atts);
        } else {
          if (qName.equalsIgnoreCase(getSubElementSiblingName())) {
            // A sibling is buffered only when it starts after a matching sub-element has closed
            // and before elementName ends. A sibling that comes before the sub-element is
            // forwarded as is.
            if (subElementMatchFlag) {
              getSiblingContent = true;
              super.startElement(uri, localName, qName, atts);
            } else {
              super.startElement(uri, localName, qName, atts);
            }
          } else {
            super.startElement(uri, localName, qName, atts);
          }
        }
      } else {
        if (qName.equals(getSubElementName())) {
          checkElementValue = true;
          super.startElement(uri, localName, qName, atts);
        } else {
          if (qName.equals(getSubElementSiblingName())) {
            if (subElementMatchFlag) {
              getSiblingContent = true;
              super.startElement(uri, localName, qName, atts);
            } else {
              super.startElement(uri, localName, qName, atts);
            }
          } else {
            super.startElement(uri, localName, qName, atts);
          }
        }

      }
    } else if (runSubElement) {
      if (caseSensitive == false) {
        // Marks entry into elementName so that following sub-elements are captured.
        if (qName.equalsIgnoreCase(getElementName())) {
          elementMatchFlag = true;
          super.startElement(uri, localName, qName, atts);
        } else {
          // A sub-element is captured only while elementMatchFlag is set, which is from the start
          // of elementName up to its end tag.
          if (elementMatchFlag && qName.equalsIgnoreCase(getSubElementName())) {
            getSubElementContent = true;
            super.startElement(uri, localName, qName, atts);
          } else {
            super.startElement(uri, localName, qName, atts);
          }
        }
      } else {
        if (qName.equals(getElementName())) {
          elementMatchFlag = true;
          super.startElement(uri, localName, qName, atts);
        } else {
          if (elementMatchFlag && qName.equals(getSubElementName())) {
            getSubElementContent = true;
            super.startElement(uri, localName, qName, atts);
          } else {
            super.startElement(uri, localName, qName, atts);
          }
        }
      }
    } else {
      if (runElement) {
        // The ternary picks exact or case-ignoring comparison of the tag name; a match starts
        // capturing text into elementContent until the element's end tag.
        if (caseSensitive ? qName.equals(getElementName())
            : qName.equalsIgnoreCase(getElementName())) {
          getElementContent = true;
          super.startElement(uri, localName, qName, atts);
        } else {
          super.startElement(uri, localName, qName, atts);
        }
      } else {
        super.startElement(uri, localName, qName, atts);
      }
    }
  }

  /**
   * SAX may split one text node across several calls. Appending each chunk to a buffer lets the
   * replacement in endElement see the whole text, so a match that spans a chunk boundary is still
   * found.
   */
  public void characters(char[] ch, int start, int length) throws SAXException {
    //
    // method that gets executed for every XML character-data section in the document.
    // the parameters are identical to those used for a ContentHandler
    //
    if (runElementAttribute) {
      // Both flags must be set: attrMatchFlag shows the element carried the attribute pair, and
      // appendChar shows the parser is inside one of its sub-elements.
      if (attrMatchFlag && appendChar) {
        subElementContent.append(ch, start, length);
      } else {
        super.characters(ch, start, length);
      }
    } else if (runSibling) {
      // In sibling mode the sub-element text is never rewritten; it is forwarded unchanged and
      // also copied for the value test done at its end tag.
      if (checkElementValue) {
        // here we are making sure we only store the element that checks the
        // sub-element value for a match
        subElementContent.append(ch, start, length);
        super.characters(ch, start, length);
        checkElementValue = false;
      } else {
        // Sibling text is withheld entirely. If the sibling never reaches the replacing branch of
        // endElement, this text is not emitted.
        if (getSiblingContent) {
          siblingElementContent.append(ch, start, length);
        } else {
          super.characters(ch, start, length);
        }
      }
    } else if (runSubElement) {
      // Withheld text here is emitted only after replacement at the sub-element's end tag.
      if (getSubElementContent) {
        subElementContent.append(ch, start, length);
      } else {
        super.characters(ch, start, length);
      }
    } else if (runElement) {
      if (getElementContent) {
        elementContent.append(ch, start, length);
      } else {
        super.characters(ch, start, length);
      }
    } else {
      // No mode is active, so text passes straight through.
      super.characters(ch, start, length);
    }
  }

  /**
   * Flags are checked in the same order as startElement. Where text was withheld, the rewritten
   * text goes out as one characters call and then the end tag, so the next handler still sees the
   * text inside the element.
   */
  public void endElement(String uri, String localName, String qName)
          throws SAXException {
    //
    // method that gets executed for every XML end-element in the document.
    // the parameters are identical to those used for a ContentHandler
    //
    Pattern myPattern;
    String afterContent;
    // use these strings to store the element contents (if needed) before and after processing
    String beforeContent;

    // Attribute mode rewrites the text of a sub-element that closes while attrMatchFlag is set,
    // and clears both flags so later sub-elements are forwarded unchanged.
    if (runElementAttribute) {
      if (caseSensitive == false) {
        if (qName.equalsIgnoreCase(getSubElementName())) {
          if (attrMatchFlag) {
            appendChar = false;
            attrMatchFlag = false;
            // The buffer is copied to a String first because Matcher and the String regex methods
            // work on the copy; the buffer itself is emptied after emitting.
            beforeContent = new String(subElementContent);
            // now process the element based on the parameters
            if (caseSensitive == false) {
              // take subElementSearchString into a pattern with case-insensitive
              // compare to subElementContent
              myPattern = Pattern.compile(subElementSearchString,
                      Pattern.CASE_INSENSITIVE);
              // replaceFirst changes only the leftmost match. With search a+ and text baaca,
              // replaceFirst with x yields bxca, and replaceAll yields bxcx.
              if (replaceAll == false) {
                // replace first occurrence only
                afterContent = myPattern.matcher(beforeContent).replaceFirst(subElementReplaceString);
                // The withheld text has not been forwarded yet, so it is written here before the
                // end tag. Reversing these two calls would place the text after the element.
                super.characters(afterContent.toCharArray(), 0, afterContent.length());
                // Emptying the buffer ensures the next matched sub-element starts from empty text
                // instead of appending to this one.
                subElementContent.delete(0, subElementContent.length());
                super.endElement(uri, localName, qName);
              } else {
                // replace every occurrence
                afterContent = myPattern.matcher(beforeContent).replaceAll(subElementReplaceString);
                super.characters(afterContent.toCharArray(), 0, afterContent.length());
                subElementContent.delete(0, subElementContent.length());
                super.endElement(uri, localName, qName);
              }
            } else {
              // variables are all case-sensitive
              if (replaceAll == false) {
                // replace first occurrence only
                afterContent = beforeContent.replaceFirst(subElementSearchString, subElementReplaceString);
                super.characters(afterContent.toCharArray(), 0, afterContent.length());
                subElementContent.delete(0, subElementContent.length());
                super.endElement(uri, localName, qName);
              } else {
                // replace every occurrence
                afterContent = beforeContent.replaceAll(subElementSearchString, subElementReplaceString);
                super.characters(afterContent.toCharArray(), 0, afterContent.length());
                subElementContent.delete(0, subElementContent.length());
                super.endElement(uri, localName, qName);
              }
            }
          } else {
            super.endElement(uri, localName, qName);
          }

        } else {
          super.endElement(uri, localName, qName);
        }
      } else {
        if (qName.equals(getSubElementName())) {
          if (attrMatchFlag) {
            appendChar = false;
            attrMatchFlag = false;
            // Case-sensitive twin of the block above; both end-tag flags are cleared first so the
            // following characters and end events are handled as ordinary pass-through.
            beforeContent = new String(subElementContent);
            if (caseSensitive == false) {
              // process the element based on whether to replace all or just the first occurrence
              // we also make sure that the that the subElementSearchParameter is
              // case-insensitive when compared to the contents of this element
              if (replaceAll == false) {
                // replace first occurrence only
                // take subElementSearchString into a pattern with case-insensitive
                // compare to subElementContent
                myPattern = Pattern.compile(subElementSearchString,
                        Pattern.CASE_INSENSITIVE);
                // CASE_INSENSITIVE alone folds only US-ASCII letters. Search abc matches ABC in
                // xABCy, giving x plus the replacement plus y, but accented letters of different
                // case do not match.
                afterContent = myPattern.matcher(beforeContent).replaceFirst(subElementReplaceString);
                super.characters(afterContent.toCharArray(), 0, afterContent.length());
                subElementContent.delete(0, subElementContent.length());
                super.endElement(uri, localName, qName);
              } else {
                // need to replace all occurrences
                // take subElementSearchString into a pattern with case-insensitive
                // compare to subElementContent
                myPattern = Pattern.compile(subElementSearchString,
                        Pattern.CASE_INSENSITIVE);
                afterContent = myPattern.matcher(beforeContent).replaceAll(subElementReplaceString);
                super.characters(afterContent.toCharArray(), 0, afterContent.length());
                subElementContent.delete(0, subElementContent.length());
                super.endElement(uri, localName, qName);
              }
            } else {
              // all are case-sensitive
              if (replaceAll == false) {
                // replace first occurrence only
                afterContent = beforeContent.replaceFirst(subElementSearchString, subElementReplaceString);
                super.characters(afterContent.toCharArray(), 0, afterContent.length());
                subElementContent.delete(0, subElementContent.length());
                super.endElement(uri, localName, qName);
              } else {
                // replace all occurrences
                afterContent = beforeContent.replaceAll(subElementSearchString, subElementReplaceString);
                super.characters(afterContent.toCharArray(), 0, afterContent.length());
                subElementContent.delete(0, subElementContent.length());
                super.endElement(uri, localName, qName);
              }
            }
          } else {
            super.endElement(uri, localName, qName);
          }
        } else {
          super.endElement(uri, localName, qName);
        }
      }
    } else {
      if (runSibling) {
        if (caseSensitive == false) {
          if (qName.equalsIgnoreCase(getElementName())) {
            // Leaving elementName drops any pending sibling match, so a sibling in a later element
            // is not rewritten because of a sub-element in this one.
            subElementMatchFlag = false;
            super.endElement(uri, localName, qName);
          } else {
            if (qName.equalsIgnoreCase(getSubElementName())) {
              // Case-insensitive value check: the configured value is compiled as a case-insensitive
              // regular expression and tested against the whole text. For example, value "ab.*"
              // and text "Abc" match. Value "ab" does not match text "Abc", because a partial
              // match is not enough.
              checkElementValue = false;
              String ucSubElementValue = getSubElementValue();

              // UNICODE_CASE is added here, so the value test also folds non-ASCII letters. The
              // search and replace patterns in this file use CASE_INSENSITIVE only.
              if (Pattern.compile(ucSubElementValue, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE)
                  .matcher(subElementContent.toString()).matches()) {
                subElementMatchFlag = true;
                // The buffer held only a copy of forwarded text, so it is emptied without emitting
                // anything.
                subElementContent.delete(0, subElementContent.length());
                super.endElement(uri, localName, qName);
              } else {
                // A non-matching sub-element cancels a match from an earlier sub-element in the
                // same element.
                subElementMatchFlag = false;
                subElementContent.delete(0, subElementContent.length());
                super.endElement(uri, localName, qName);
              }
            } else {
              if (qName.equalsIgnoreCase(getSubElementSiblingName())) {
                if (subElementMatchFlag) {
                  // The sibling text was withheld by characters, so only the rewritten copy
                  // reaches the next handler.
                  beforeContent = new String(siblingElementContent);
                  if (caseSensitive == false) {
                    if (replaceAll == false) {
                      // take subElementSiblingSearchString into a pattern case-insensitive
                      // compare to siblingElementContent
                      myPattern = Pattern.compile(subElementSiblingSearchString,
                              Pattern.CASE_INSENSITIVE);
                      // With search old, replacement new and sibling text Old and OLD,
                      // replaceFirst gives new and OLD, and replaceAll gives new and new.
                      afterContent = myPattern.matcher(beforeContent).replaceFirst(subElementSiblingReplaceString);
                      super.characters(afterContent.toCharArray(), 0, afterContent.length());
                      // The rewritten text is sent before the end tag so it stays inside the
                      // sibling element; the capture flag and buffer are reset after that for the
                      // next sibling.
                      super.endElement(uri, localName, qName);
                      getSiblingContent = false;
                      siblingElementContent.delete(0, siblingElementContent.length());
                    } else {
                      // take subElementSiblingSearchString into a pattern case-insensitive
                      // compare to siblingElementContent
                      myPattern = Pattern.compile(subElementSiblingSearchString,
                              Pattern.CASE_INSENSITIVE);
                      afterContent = myPattern.matcher(beforeContent).replaceAll(subElementSiblingReplaceString);
                      super.characters(afterContent.toCharArray(), 0, afterContent.length());
                      super.endElement(uri, localName, qName);
                      getSiblingContent = false;
                      siblingElementContent.delete(0, siblingElementContent.length());
                    }
                  } else {
                    // case-sensitive actions
                    if (replaceAll == false) {
                      // replace first occurrence found
                      afterContent = beforeContent.replaceFirst(subElementSiblingSearchString, subElementSiblingReplaceString);
                      super.characters(afterContent.toCharArray(), 0, afterContent.length());
                      super.endElement(uri, localName, qName);
                      getSiblingContent = false;
                      siblingElementContent.delete(0, siblingElementContent.length());
                    } else {
                      // replace all occurrences found
                      afterContent = beforeContent.replaceAll(subElementSiblingSearchString, subElementSiblingReplaceString);
                      super.characters(afterContent.toCharArray(), 0, afterContent.length());
                      super.endElement(uri, localName, qName);
                      getSiblingContent = false;
                      siblingElementContent.delete(0, siblingElementContent.length());
                    }
                  }
                } else {
                  super.endElement(uri, localName, qName);
                }
              } else {
                super.endElement(uri, localName, qName);
              }
            }
          }
        } else {
          // process the valid entries as case-sensitive
          if (qName.equals(getElementName())) {
            // Case-sensitive sibling handling follows the same steps as above, but tag names are
            // compared with equals.
            subElementMatchFlag = false;
            super.endElement(uri, localName, qName);
          } else {
            if (qName.equals(getSubElementName())) {
              checkElementValue = false;
              // Pattern.matches needs the whole text to match the configured value, and case
              // counts. With value ab.*, text abc matches but Abc and xabc do not.
              if (Pattern.matches(getSubElementValue(), subElementContent.toString())) {
                subElementMatchFlag = true;
                subElementContent.delete(0, subElementContent.length());
                super.endElement(uri, localName, qName);
              } else {
                subElementMatchFlag = false;
                subElementContent.delete(0, subElementContent.length());
                super.endElement(uri, localName, qName);
              }
            } else {
              if (qName.equals(getSubElementSiblingName())) {
                if (subElementMatchFlag) {
                  // subElementMatchFlag stays set after this sibling, so further siblings after
                  // the same matching sub-element are also rewritten.
                  beforeContent = new String(siblingElementContent);
                  if (caseSensitive == false) {
                    if (replaceAll == false) {
                      // take subElementSiblingSearchString into a pattern case-insensitive
                      // compare to siblingElementContent
                      myPattern = Pattern.compile(subElementSiblingSearchString,
                              Pattern.CASE_INSENSITIVE);
                      afterContent = myPattern.matcher(beforeContent).replaceFirst(subElementSiblingReplaceString);
                      super.characters(afterContent.toCharArray(), 0, afterContent.length());
                      super.endElement(uri, localName, qName);
                      getSiblingContent = false;
                      siblingElementContent.delete(0, siblingElementContent.length());
                    } else {
                      // take subElementSiblingSearchString into a pattern case-insensitive
                      // compare to siblingElementContent
                      myPattern = Pattern.compile(subElementSiblingSearchString,
                              Pattern.CASE_INSENSITIVE);
                      afterContent = myPattern.matcher(beforeContent).replaceAll(subElementSiblingReplaceString);
                      super.characters(afterContent.toCharArray(), 0, afterContent.length());
                      super.endElement(uri, localName, qName);
                      getSiblingContent = false;
                      siblingElementContent.delete(0, siblingElementContent.length());
                    }
                  } else {
                    // case-sensitive actions
                    if (replaceAll == false) {
                      // replace first occurrence found
                      afterContent = beforeContent.replaceFirst(subElementSiblingSearchString, subElementSiblingReplaceString);
                      // String.replaceFirst and replaceAll are the same as compiling the search
                      // string without flags, so this case-sensitive path uses the raw regular
                      // expression.
                      super.characters(afterContent.toCharArray(), 0, afterContent.length());
                      super.endElement(uri, localName, qName);
                      getSiblingContent = false;
                      siblingElementContent.delete(0, siblingElementContent.length());
                    } else {
                      // replace all occurrences found
                      afterContent = beforeContent.replaceAll(subElementSiblingSearchString, subElementSiblingReplaceString);
                      super.characters(afterContent.toCharArray(), 0, afterContent.length());
                      super.endElement(uri, localName, qName);
                      getSiblingContent = false;
                      siblingElementContent.delete(0, siblingElementContent.length());
                    }
                  }
                } else {
                  super.endElement(uri, localName, qName);
                }
              } else {
                super.endElement(uri, localName, qName);
              }
            }
          }
        }
      } else {

        if (runSubElement) {
          // Sub-elements are rewritten only inside the element named elementName.
          if (caseSensitive ? qName.equals(getElementName())
              : qName.equalsIgnoreCase(getElementName())) {
            // This test runs before the sub-element checks, so the end of elementName stops
            // capture even when elementName and the sub-element name are the same.
            elementMatchFlag = false;
          }
          // In this branch only a sub-element that was captured, meaning getSubElementContent is
          // set, is rewritten; other end tags with that name are forwarded as they are.
          if (caseSensitive == false) {
            if (qName.equalsIgnoreCase(getSubElementName())) {
              if (getSubElementContent) {
                // Snapshot of the captured text. The buffer is emptied only after the rewritten
                // text has been sent.
                beforeContent = new String(subElementContent);

                if (caseSensitive == false) {
                  if (replaceAll == false) {
                    // replace the first match of the subElementSearchString only
                    // take subElementSearchString into a pattern that is case-insensitive
                    // compare this pattern to subElementContent
                    myPattern = Pattern.compile(subElementSearchString,
                            Pattern.CASE_INSENSITIVE);
                    // Example: search 2\d\d, replacement X, text 210 and 299 with replaceFirst
                    // gives X and 299, and with replaceAll gives X and X.
                    afterContent = myPattern.matcher(beforeContent).replaceFirst(subElementReplaceString);
                    super.characters(afterContent.toCharArray(), 0, afterContent.length());
                    subElementContent.delete(0, subElementContent.length());
                    super.endElement(uri, localName, qName);
                    // Clearing the capture flag last means any text after this end tag, while
                    // still inside elementName, is forwarded rather than buffered.
                    getSubElementContent = false;
                  } else {
                    // replace all matches of subElementSearchString
                    // take subElementSearchString into a pattern that is case-insensitive
                    // compare this pattern to subElementContent
                    myPattern = Pattern.compile(subElementSearchString,
                            Pattern.CASE_INSENSITIVE);
                    afterContent = myPattern.matcher(beforeContent).replaceAll(subElementReplaceString);
                    super.characters(afterContent.toCharArray(), 0, afterContent.length());
                    subElementContent.delete(0, subElementContent.length());
                    super.endElement(uri, localName, qName);
                    getSubElementContent = false;
                  }
                } else {
                  if (replaceAll == false) {
                    // Case-sensitive first-match replacement: search cat, replacement dog, text
                    // Cat cat cat gives Cat dog cat.
                    afterContent = beforeContent.replaceFirst(subElementSearchString, subElementReplaceString);
                    super.characters(afterContent.toCharArray(), 0, afterContent.length());
                    subElementContent.delete(0, subElementContent.length());
                    super.endElement(uri, localName, qName);
                    getSubElementContent = false;
                  } else {
                    // replace all matches of subElementSearchString with subElementReplaceString
                    afterContent = beforeContent.replaceAll(subElementSearchString, subElementReplaceString);
                    // Replacing every match of search cat with dog in Cat cat cat gives Cat dog
                    // dog.
                    super.characters(afterContent.toCharArray(), 0, afterContent.length());
                    subElementContent.delete(0, subElementContent.length());
                    super.endElement(uri, localName, qName);
                    getSubElementContent = false;
                  }
                }
              } else {
                super.endElement(uri, localName, qName);
              }
            } else {
              super.endElement(uri, localName, qName);
            }
          } else {
            // if caseSensitive is true
            if (qName.equals(getSubElementName())) {
              // Case-sensitive sub-element path: the captured text is rewritten, sent, then the
              // buffer and the capture flag are reset.
              if (getSubElementContent) {
                beforeContent = new String(subElementContent);

                if (caseSensitive == false) {
                  // replace only the first match to subElementSearchString
                  if (replaceAll == false) {
                    // take subElementSearchString into a pattern that is case-insensitive
                    // compare this pattern to subElementContent
                    myPattern = Pattern.compile(subElementSearchString,
                            Pattern.CASE_INSENSITIVE);
                    afterContent = myPattern.matcher(beforeContent).replaceFirst(subElementReplaceString);
                    super.characters(afterContent.toCharArray(), 0, afterContent.length());
                    elementContent.delete(0, elementContent.length());
                    super.endElement(uri, localName, qName);
                    getElementContent = false;
                  } else {
                    // case-insensitive, but replace all matches to subElementSearchString
                    // take subElementSearchString into a pattern that is case-insensitive
                    // compare this pattern to subElementContent
                    myPattern = Pattern.compile(subElementSearchString,
                            Pattern.CASE_INSENSITIVE);
                    afterContent = myPattern.matcher(beforeContent).replaceAll(subElementReplaceString);
                    super.characters(afterContent.toCharArray(), 0, afterContent.length());
                    elementContent.delete(0, elementContent.length());
                    super.endElement(uri, localName, qName);
                    getElementContent = false;
                  }
                } else {
                  if (replaceAll == false) {
                    // case-sensitive, and replace only the first match to subElementSearchString
                    afterContent = beforeContent.replaceFirst(subElementSearchString, subElementReplaceString);
                    // The rewritten text goes out before the end tag, and subElementContent is
                    // emptied so the next captured sub-element starts empty.
                    super.characters(afterContent.toCharArray(), 0, afterContent.length());
                    subElementContent.delete(0, subElementContent.length());
                    super.endElement(uri, localName, qName);
                    getSubElementContent = false;
                  } else {
                    // case-sensitive and replace all matches to subElementSearchString
                    afterContent = beforeContent.replaceAll(subElementSearchString, subElementReplaceString);
                    super.characters(afterContent.toCharArray(), 0, afterContent.length());
                    subElementContent.delete(0, subElementContent.length());
                    super.endElement(uri, localName, qName);
                    getSubElementContent = false;
                  }
                }
              } else {
                super.endElement(uri, localName, qName);
              }
            } else {
              super.endElement(uri, localName, qName);
            }
          }
        } else {
          // Element mode rewrites the whole withheld text of each elementName occurrence, with no
          // check on the parent or on attributes.
          if (runElement) {
            if (caseSensitive == false) {
              if (qName.equalsIgnoreCase(getElementName())) {
                if (getElementContent) {
                  // Everything appended since the start tag, including text from any child
                  // elements, is rewritten here as one string.
                  beforeContent = new String(elementContent);
                  if (caseSensitive == false) {
                    if (replaceAll == false) {
                      // replace the first match of the elementSearchString only
                      // take elementSearchString into a pattern that is case-insensitive
                      // compare this pattern to elementContent
                      myPattern = Pattern.compile(elementSearchString,
                              Pattern.CASE_INSENSITIVE);
                      // With search a+, replacement x and case ignored, text bAaca gives bxca
                      // under replaceFirst, since the first match is Aa.
                      afterContent = myPattern.matcher(beforeContent).replaceFirst(elementReplaceString);
                      super.characters(afterContent.toCharArray(), 0, afterContent.length());
                      elementContent.delete(0, elementContent.length());
                      super.endElement(uri, localName, qName);
                      getElementContent = false;
                    } else {
                      // replace all matches of elementSearchString
                      // take elementSearchString into a pattern that is case-insensitive
                      // compare this pattern to elementContent
                      myPattern = Pattern.compile(elementSearchString,
                              Pattern.CASE_INSENSITIVE);
                      // replaceAll on the same text bAaca gives bxcx, because both the Aa run and
                      // the final a are replaced.
                      afterContent = myPattern.matcher(beforeContent).replaceAll(elementReplaceString);
                      super.characters(afterContent.toCharArray(), 0, afterContent.length());
                      elementContent.delete(0, elementContent.length());
                      super.endElement(uri, localName, qName);
                      getElementContent = false;
                    }
                  } else {
                    if (replaceAll == false) {
                      // Case-sensitive first-match replacement on the element's withheld text.
                      afterContent = beforeContent.replaceFirst(elementSearchString, elementReplaceString);
                      super.characters(afterContent.toCharArray(), 0, afterContent.length());
                      elementContent.delete(0, elementContent.length());
                      super.endElement(uri, localName, qName);
                      getElementContent = false;
                    } else {
                      // Case-sensitive replacement of every match; with search \s+ and replacement
                      // a single space, runs of whitespace collapse to one space.
                      afterContent = beforeContent.replaceAll(elementSearchString, elementReplaceString);
                      super.characters(afterContent.toCharArray(), 0, afterContent.length());
                      elementContent.delete(0, elementContent.length());
                      super.endElement(uri, localName, qName);
                      getElementContent = false;
                    }
                  }
                } else {
                  super.endElement(uri, localName, qName);
                }
              } else {
                super.endElement(uri, localName, qName);
              }
            } else {
              // Case-sensitive element path: same order of steps, so the rewritten text goes out,
              // then the end tag, then the state is cleared.
              if (qName.equals(getElementName())) {
                if (getElementContent) {
                  beforeContent = new String(elementContent);

                  if (caseSensitive == false) {
                    // replace only the first match to elementSearchString
                    if (replaceAll == false) {
                      // take elementSearchString into a pattern that is case-insensitive
                      // compare this pattern to elementContent
                      myPattern = Pattern.compile(elementSearchString,
                              Pattern.CASE_INSENSITIVE);
                      afterContent = myPattern.matcher(beforeContent).replaceFirst(elementReplaceString);
                      super.characters(afterContent.toCharArray(), 0, afterContent.length());
                      elementContent.delete(0, elementContent.length());
                      super.endElement(uri, localName, qName);
                      getElementContent = false;
                    } else {
                      // case-insensitive, but replace all matches to elementSearchString
                      // take elementSearchString into a pattern that is case-insensitive
                      // compare this pattern to elementContent
                      myPattern = Pattern.compile(elementSearchString,
                              Pattern.CASE_INSENSITIVE);
                      afterContent = myPattern.matcher(beforeContent).replaceAll(elementReplaceString);
                      super.characters(afterContent.toCharArray(), 0, afterContent.length());
                      elementContent.delete(0, elementContent.length());
                      super.endElement(uri, localName, qName);
                      getElementContent = false;
                    }
                  } else {
                    if (replaceAll == false) {
                      // case-sensitive, and replace only the first match to elementSearchString
                      afterContent = beforeContent.replaceFirst(elementSearchString, elementReplaceString);
                      // Writing the text before the end tag keeps it inside the element; the
                      // buffer is emptied so the next occurrence of elementName starts empty.
                      super.characters(afterContent.toCharArray(), 0, afterContent.length());
                      elementContent.delete(0, elementContent.length());
                      super.endElement(uri, localName, qName);
                      getElementContent = false;
                    } else {
                      // case-sensitive and replace all matches to elementSearchString
                      afterContent = beforeContent.replaceAll(elementSearchString, elementReplaceString);
                      // The capture flag is cleared after the end tag is forwarded, so text that
                      // follows the element is passed straight through.
                      super.characters(afterContent.toCharArray(), 0, afterContent.length());
                      elementContent.delete(0, elementContent.length());
                      super.endElement(uri, localName, qName);
                      getElementContent = false;
                    }
                  }
                } else {
                  super.endElement(uri, localName, qName);
                }
              } else {
                super.endElement(uri, localName, qName);
              }
            }
          } else {
            // No mode is active, so the end tag is forwarded unchanged.
            super.endElement(uri, localName, qName);
          }
        }
      }
    }
  }
}
