/*
 * Adds or overwrites attributes on elements as they pass, driven by a compound attributes
 * parameter read at startDocument. For each element, every parameter group that lists the element
 * name in in-scope-elements sets its attribute-name attribute to the value at the same position in
 * attribute-value-list. The edited copy is then forwarded.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.util.CompoundParameter;
import com.caltarix.cascade.util.ParameterGroup;

import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

public class AddEditAttributesFilter extends TLRFilterBase {
    public static final String ATTRIBUTES = "attributes";
    public static final String IN_SCOPE_ELEMENTS = "in-scope-elements";
    public static final String ATTRIBUTE_NAME = "attribute-name";
    public static final String ATTRIBUTE_VALUE_LIST = "attribute-value-list";
    private CompoundParameter compoundParameter;

    public AddEditAttributesFilter() {
	super();
	init();
    }

    public AddEditAttributesFilter( XMLReader parent ) {
	super( parent );
	init();
    }

    private void init() {
	setRecognizedProperty( ATTRIBUTES );
	setRecognizedProperty( IN_SCOPE_ELEMENTS );
	setRecognizedProperty( ATTRIBUTE_NAME );
	setRecognizedProperty( ATTRIBUTE_VALUE_LIST );
    }
    public void startDocument() throws SAXException {
	compoundParameter = (CompoundParameter)getObjectValue( ATTRIBUTES );
        super.startDocument();
    }

    public void startElement( String uri, String localName,String qName,Attributes atts ) throws SAXException {
	// A mutable copy is needed because the incoming Attributes cannot be edited. Elements that no
	// group matches are forwarded with the same attribute values.
	AttributesImpl myAtts = new AttributesImpl( atts );
	List paramGroups = compoundParameter.getParameterGroups();
	// The groups apply in list order to one shared copy, so a later group naming the same
	// attribute overwrites an earlier one.
	for ( int i=0; i<paramGroups.size(); i++ ) {
	    ParameterGroup item = (ParameterGroup)paramGroups.get( i );
	    List inScopeElements = item.getListValue( IN_SCOPE_ELEMENTS );
	    if ( inScopeElements.contains( qName ) ) {
		String matchAttName = item.getStringValue( ATTRIBUTE_NAME );
		// indexOf returns the first position, so a name listed twice takes the first value. For
		// example, in-scope-elements a, b with values x, y gives element b the value y.
		int valIndex = inScopeElements.indexOf( qName );
		List vals = item.getListValue( ATTRIBUTE_VALUE_LIST );
		String newAttVal = (String)vals.get( valIndex );
	        // check to ensure we have the same number of in scope elements as we do values in the list
		if ( inScopeElements.size() != vals.size() ) {
		    throw new SAXException( "Number of items in " + IN_SCOPE_ELEMENTS + " does not match " + ATTRIBUTE_VALUE_LIST + " for attribute group " + item.getStringValue( ATTRIBUTE_NAME ) );
		}
		String curAttVal = myAtts.getValue( matchAttName );
		if ( curAttVal != null ) {
		    // If an attribute already exists, replace it
		    int attIndex = myAtts.getIndex( matchAttName );
		    myAtts.setValue( attIndex, newAttVal );
		} else {
		    // Otherwise add it
		    // uri, localName, qName, type, value
		    myAtts.addAttribute( "", matchAttName, matchAttName, "CDATA", newAttVal );
		}
	    }
	}
	super.startElement( uri, localName, qName, myAtts );
    }
}
