/*
 * Base for filters whose matching rules come from configuration properties. These are a required
 * element name with an optional element value and attribute, plus optional sub-element name,
 * value, attribute and sibling criteria. init registers all ten property names at construction. At
 * startDocument, each property that is present is copied into its private field before the event
 * moves on, and subclasses read the values through the getters. Subclasses decide how the criteria
 * are matched.
 */
package com.caltarix.cascade.filters;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Base class for filters that are triggered by a matching element.
 * It reads the element and sub-element matching parameters at the
 * start of the document and makes them available to subclasses.
 */
public abstract class AbstractTriggerFilter extends ContextAwareBaseFilter
{

    public static final String ELEMENT_NAME = "elementName";
    public static final String ELEMENT_VALUE = "elementValue";
    public static final String ELEMENT_ATTRIBUTE_NAME = "elementAttributeName";
    public static final String ELEMENT_ATTRIBUTE_VALUE = "elementAttributeValue";

    public static final String SUB_ELEMENT_NAME = "subElementName";
    public static final String SUB_ELEMENT_VALUE = "subElementValue";
    public static final String SUB_ELEMENT_ATTRIBUTE_NAME = "subElementAttributeName";
    public static final String SUB_ELEMENT_ATTRIBUTE_VALUE = "subElementAttributeValue";
    public static final String SUB_ELEMENT_SIBLING_NAME = "subElementSiblingName";
    public static final String SUB_ELEMENT_SIBLING_VALUE = "subElementSiblingValue";

    /**
     * startDocument sets these. An optional property that is absent leaves its field unchanged,
     * which is null until it is first set.
     */
    private String elementName;
    private String elementValue;
    private String elementAttributeName;
    private String elementAttributeValue;

    private String subElementValue;
    private String subElementName;
    private String subElementAttributeName;
    private String subElementAttributeValue;
    private String subElementSiblingName;
    private String subElementSiblingValue;

    public AbstractTriggerFilter() {
	super();
	init();
    }

    public AbstractTriggerFilter( XMLReader parent ) {
	super( parent );
	init();
    }

    private void init() {
	setRecognizedProperty( ELEMENT_NAME );
	setRecognizedProperty( ELEMENT_VALUE );
	setRecognizedProperty( ELEMENT_ATTRIBUTE_NAME );
	setRecognizedProperty( ELEMENT_ATTRIBUTE_VALUE );
	setRecognizedProperty( SUB_ELEMENT_NAME );
	setRecognizedProperty( SUB_ELEMENT_VALUE );
	setRecognizedProperty( SUB_ELEMENT_ATTRIBUTE_NAME );
	setRecognizedProperty( SUB_ELEMENT_ATTRIBUTE_VALUE );
	setRecognizedProperty( SUB_ELEMENT_SIBLING_NAME );
	setRecognizedProperty( SUB_ELEMENT_SIBLING_VALUE );
    }

    /**
     * elementName is the only required setting. Without it a SAXException is thrown before
     * super.startDocument runs, so no start-of-document event goes downstream. The message names
     * AbstractTriggerFilter rather than the concrete subclass.
     */
    public void startDocument() throws SAXException {
	if ( propertyExists( ELEMENT_NAME ) ) {
	    elementName = getStringValue( ELEMENT_NAME );
	} else {
	    throw new SAXException( "The " + ELEMENT_NAME + " parameter is missing for " + AbstractTriggerFilter.class.getName() + "." );
	}
	/*
	under elementName => <elementName>,<elementValue>,<elementAttributeName>,<elementAttributeValue>
	*/
	if ( propertyExists( ELEMENT_VALUE ) ) {
	    // The optional values need not be set together; for example, a value without an attribute
	    // name is simply stored.
	    elementValue = getStringValue( ELEMENT_VALUE );
	}
	if ( propertyExists( ELEMENT_ATTRIBUTE_NAME ) ) {
	    elementAttributeName = getStringValue( ELEMENT_ATTRIBUTE_NAME );
	}
	if ( propertyExists( ELEMENT_ATTRIBUTE_VALUE ) ) {
	    elementAttributeValue = getStringValue( ELEMENT_ATTRIBUTE_VALUE );
	}
	/*
	sub element => <subElementName>,<subElementValue>,<subElementAttributeName>,<subElementAttributeValue>,<subElementSiblingName>,<subElementSiblingValue>
	*/
	if ( propertyExists( SUB_ELEMENT_NAME ) ) {
	    // The sub-element criteria are read even when only elementName is configured, and none of
	    // them depends on another here.
	    subElementName = getStringValue( SUB_ELEMENT_NAME );
	}
	if ( propertyExists( SUB_ELEMENT_VALUE ) ) {
	    subElementValue = getStringValue( SUB_ELEMENT_VALUE );
	}
	if ( propertyExists( SUB_ELEMENT_ATTRIBUTE_NAME ) ) {
	    subElementAttributeName = getStringValue( SUB_ELEMENT_ATTRIBUTE_NAME );
	}
	if ( propertyExists( SUB_ELEMENT_ATTRIBUTE_VALUE ) ) {
	    subElementAttributeValue = getStringValue( SUB_ELEMENT_ATTRIBUTE_VALUE );
	}
	if ( propertyExists( SUB_ELEMENT_SIBLING_NAME ) ) {
	    subElementSiblingName = getStringValue( SUB_ELEMENT_SIBLING_NAME );
	}
	if ( propertyExists( SUB_ELEMENT_SIBLING_VALUE ) ) {
	    subElementSiblingValue = getStringValue( SUB_ELEMENT_SIBLING_VALUE );
	}
	// This runs last so that every getter already returns its configured value when the event
	// moves on.
	super.startDocument();
    }

    /**
     * The getters return null for any optional criterion that was never set, so callers must
     * handle null.
     */
    public String getElementName() {
	return elementName;
    }
    public String getElementValue() {
	return elementValue;
    }
    public String getElementAttributeName() {
	return elementAttributeName;
    }
    public String getElementAttributeValue() {
	return elementAttributeValue;
    }
    public String getSubElementValue() {
	return this.subElementValue;
    }
   public String getSubElementName() {
	return this.subElementName;
    }
    public String getSubElementAttributeName() {
	return this.subElementAttributeName;
    }
    public String getSubElementAttributeValue() {
	return this.subElementAttributeValue;
    }
    public String getSubElementSiblingName() {
	return this.subElementSiblingName;
    }
     public String getSubElementSiblingValue() {
	return this.subElementSiblingValue;
    }
}
