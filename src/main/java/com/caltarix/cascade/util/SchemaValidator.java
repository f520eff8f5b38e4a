/*
 * Checks a buffered SAX event stream against an XML Schema by replaying the events through
 * EnhancedXMLWriterFilter into an in-memory CharArrayWriter and reparsing that text with a
 * namespace-aware, validating reader. The constructor configures the factory and reader once,
 * pointing the reader at schemaLocation as the no-namespace schema, and wraps each configuration
 * failure in UtilException. Every getValidationResults call installs a fresh SAXChecker as error
 * handler, so messages from one call do not carry into the next, and returns the messages it
 * collected.
 */
package com.caltarix.cascade.util;

import com.caltarix.cascade.filters.EnhancedXMLWriterFilter;

import java.io.CharArrayWriter;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * SchemaValidator is used to validate XML documents that are stored in a SAXEventBuffer
 * based on their schema.
 */
public class SchemaValidator {

    private SAXParserFactory parsingFactory = null;
    private XMLReader parsingReader = null;
    /**
     * Replaced on each validation; holds the handler of the latest call.
     */
    private SAXChecker parseHandler = null;
    
    /**
     * SchemaValidator constructor
     *
     * @param schemaLocation path to schema file
     */
    public SchemaValidator(String schemaLocation) throws UtilException {
    
        parsingFactory = SAXParserFactory.newInstance();
        parsingFactory.setNamespaceAware(true);
        try {
            // Validation is switched on for the factory here and again on the reader it creates;
            // the schema feature and the property below use Apache Xerces names, so a parser that
            // does not recognize them ends the constructor with UtilException.
            parsingFactory.setFeature("http://xml.org/sax/features/validation", true);
            parsingFactory.setFeature("http://apache.org/xml/features/validation/schema", true);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new UtilException (e);
        } catch (org.xml.sax.SAXNotRecognizedException e) {
            throw new UtilException (e);
        } catch (org.xml.sax.SAXNotSupportedException e) {
            throw new UtilException (e);
        }

        try {
            parsingReader = parsingFactory.newSAXParser().getXMLReader();
            parsingReader.setFeature("http://xml.org/sax/features/validation", true);
            parsingReader.setFeature("http://apache.org/xml/features/validation/schema", true);
            // Applies to instance documents that have no target namespace.
            parsingReader.setProperty("http://apache.org/xml/properties/schema/external-noNamespaceSchemaLocation", schemaLocation);
        } catch (org.xml.sax.SAXException e) {
            throw new UtilException (e);
        } catch (javax.xml.parsers.ParserConfigurationException e) {
            throw new UtilException (e);
        }
    }

  /**
   * Validates the document held in the given SAXEventBuffer against the schema.
   *
   * @param parsingBuffer buffer that contains the parse events
   * 
   * @return list of validation error messages
   */
    public ArrayList getValidationResults (SAXEventBuffer parsingBuffer) throws UtilException
    {
        CharArrayWriter caw = new java.io.CharArrayWriter();
        EnhancedXMLWriterFilter XMLData = new EnhancedXMLWriterFilter(new java.io.BufferedWriter(caw));
        
        try
        {
            // Replays every buffered event into the writer filter; the buffer keeps its events for
            // later use.
            parsingBuffer.dumpEvents(XMLData);
        }
        catch(org.xml.sax.SAXException e)
        {
            throw new UtilException (e);
        }
        
        // Parses whatever text the writer filter put into caw.
        InputSource inSource = new InputSource(new java.io.BufferedReader(new java.io.CharArrayReader(caw.toCharArray())));

        parseHandler = new SAXChecker();
        // Set before parse so that every reported problem of this run reaches the new checker.
        parsingReader.setErrorHandler(parseHandler);
        try
        {
            // Errors and warnings the parser reports go to SAXChecker; I/O failures and exceptions
            // the parse throws are wrapped in UtilException.
            parsingReader.parse(inSource);
        }
        catch(java.io.IOException e)
        {
            throw new UtilException (e);
        }
        catch(org.xml.sax.SAXException e)
        {
            throw new UtilException (e);
        }
        
        // An empty list means the parser reported nothing.
        return (parseHandler.getArrayList());
    }
    

    /**
     * SAXChecker inner class is used by SchemaValidator to process error messages.
     */
    private class SAXChecker implements org.xml.sax.ErrorHandler {

        /**
         * Errors, warnings and fatal errors all land in this one list as bare messages, without
         * severity or position, and none is rethrown.
         */
        private ArrayList list = new ArrayList();

        public ArrayList getArrayList() {
          return list;
        }

        public void error(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException {
            list.add(e.getMessage());
        }
  
        public void warning(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException {
            list.add(e.getMessage());
        }
  
        public void fatalError(org.xml.sax.SAXParseException e) throws org.xml.sax.SAXException {
            list.add(e.getMessage());
        }
    }
}
