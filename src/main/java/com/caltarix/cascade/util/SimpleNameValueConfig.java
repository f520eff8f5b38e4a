/*
 * Parses a UTF-8 XML file once, at construction, into a flat name/value Hashtable and a map of
 * compound parameters keyed by name. The constructor builds a namespace-aware SAX parser with
 * external entities and external DTD loading switched off, wraps its reader in the nested filter
 * and parses. The filter's element callbacks fill both collections, which the two getters then
 * return. Elements are matched by qualified name, ignoring case, and any other element that
 * carries both name and value attributes also lands in the flat table.
 */
package com.caltarix.cascade.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

// Name/value configuration read from an XML file with SAX through an
// XMLFilter. It accepts a path to the xml file, puts the parameters
// into a hashtable and hands them back to the caller.


public class SimpleNameValueConfig {
    
    /**
     * The element-name constants are compared with equalsIgnoreCase against qualified names, and
     * the hyphen and dot spellings of compound and group elements are treated alike.
     */
    public static final String CONFIG_FILE_NAME = "configFileName";
    public static final String PARAMETER = "parameter";
    public static final String COMPOUND_PARAMETER = "compound-parameter";
    public static final String PARAMETER_GROUP = "parameter-group";
    public static final String NEW_COMPOUND_PARAMETER = "compound.parameter";
    public static final String NEW_PARAMETER_GROUP = "parameter.group";
    
    
    private ConfigReaderFilter nameValueFilter;
    
    
    
    /** Creates a new instance of SimpleNameValueConfig
     */
    public SimpleNameValueConfig(String filepath)
    throws Exception
    {
        InputSource inputSource1 = new InputSource(
        new BufferedReader(
        new InputStreamReader(
        new FileInputStream(filepath), "UTF-8")));
        
        
        // create SAX 2 parser...
        javax.xml.parsers.SAXParserFactory factory1 =
        javax.xml.parsers.SAXParserFactory.newInstance();
        factory1.setNamespaceAware(true);
        // do not resolve external entities or DTDs
        factory1.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory1.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        factory1.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        javax.xml.parsers.SAXParser parser1 = factory1.newSAXParser();
        
        // create a reader to do the parsing
        
        org.xml.sax.XMLReader reader1 = parser1.getXMLReader();
        // Parsing goes through the filter rather than the raw reader, so the overridden
        // startElement and endElement below receive the events and fill the filter's collections.
        nameValueFilter = new ConfigReaderFilter(reader1);
        // parse it into a table
        nameValueFilter.parse(inputSource1);
        
    }
    
    /**
     * Returns the filter's own table rather than a snapshot; it is fully populated because parsing
     * finished in the constructor.
     */
    public Hashtable getConfigTable(){
        return nameValueFilter.getHashTable();
    }
    
    public HashMap getCompoundParameterMap(){
        return nameValueFilter.getCompoundMap();
    }
    
    
    
    
    
    /**
     * Turns element events into table and map entries, keeping the current compound parameter,
     * current group and an in-group flag between callbacks.
     */
    private static class ConfigReaderFilter extends XMLFilterImpl {
        
        private Hashtable table;
        private HashMap compoundMap;
        private String nameAtt;
        private String valueAtt;
        /**
         * Set when a group opens and cleared when it closes, so that parameter elements nested in
         * a group go to the group instead of the flat table.
         */
        private boolean inGroup;
        private CompoundParameter cp;
        private ParameterGroup pg;
        
        public ConfigReaderFilter(XMLReader xmlReader) throws SAXException{
            super(xmlReader);
            table = new Hashtable();
            compoundMap = new HashMap();
            inGroup = false;
        }
        
        
        public void startElement(String namespaceURI, String localName,
        String qualifiedName, Attributes atts)
        throws SAXException
        {
            // Both attributes are read for every element, so name and value are null wherever an
            // element lacks them.
            nameAtt = atts.getValue("name");
            valueAtt = atts.getValue("value");
            
            // This ConfigReaderFilter uses attributes to get values.
            
            if (qualifiedName.equalsIgnoreCase(PARAMETER) && inGroup == false){
                
                // Hashtable rejects null keys and values, so a top-level parameter element without
                // a name or value attribute ends the parse with a NullPointerException.
                table.put(nameAtt, valueAtt);
                
            } else if(qualifiedName.equalsIgnoreCase(COMPOUND_PARAMETER)
            || qualifiedName.equalsIgnoreCase(NEW_COMPOUND_PARAMETER)){
                cp = new CompoundParameter();
                cp.setName(nameAtt);
            }  else if(qualifiedName.equalsIgnoreCase(PARAMETER_GROUP)
            || qualifiedName.equalsIgnoreCase(NEW_PARAMETER_GROUP)){
                inGroup = true;
                pg = new ParameterGroup();
            } else if(qualifiedName.equalsIgnoreCase(PARAMETER) && inGroup == true){
                pg.add(nameAtt,valueAtt);
            } else if (nameAtt != null && valueAtt != null){
                // Unrecognized elements are kept only when both attributes are present; for
                // example, an element with name="timeout" and value="30" adds timeout=30.
                table.put(nameAtt, valueAtt);
            }
              
            
            
            
            
        }
        
        
        public void endElement(String namespaceURI, String localName, String qualifiedName)
        throws SAXException
        {
            if (qualifiedName.equalsIgnoreCase(COMPOUND_PARAMETER)
            || qualifiedName.equalsIgnoreCase(NEW_COMPOUND_PARAMETER)){
                // A compound parameter is stored only when its end tag arrives; a later compound
                // parameter with the same name replaces the earlier one.
                compoundMap.put(cp.getName(),cp);
            } else if (qualifiedName.equalsIgnoreCase(PARAMETER_GROUP)
            || qualifiedName.equalsIgnoreCase(NEW_PARAMETER_GROUP)){
                // Closing a group clears the flag and attaches the finished group to the compound
                // parameter currently open.
                inGroup = false;
                cp.add(pg);
            }
            
            
        }
        
        
        
        public Hashtable getHashTable(){
            return table;
        }
        
        public HashMap getCompoundMap(){
            return compoundMap;
        }
        
        
    }
    
    
}
