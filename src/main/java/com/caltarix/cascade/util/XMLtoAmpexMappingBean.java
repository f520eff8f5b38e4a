package com.caltarix.cascade.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This utility class is used to read in an XML representation of the mapping between
 * Cascade-defined metadata set names and the Ampex types used by Artesia.
 *
*/

public class XMLtoAmpexMappingBean extends XMLFilterImpl
{

    /** Most recent web2-class attribute value */
    private String configWeb2class;
    
    /** Most recent ampexType attribute value */
    private String configAmpexType;
    
    /** Most recent ampexName attribute value */
    private String configAmpexName;
    
    /** The hash table storing the mapping between the Cascade-defined metadata set names and the Ampex type values */
    public static Hashtable ampexTypeTable=new Hashtable();
    
    /** The hash table storing the mapping between the Cascade-defined metadata set names and the Ampex name values */
    public static Hashtable ampexNameTable=new Hashtable();
    
    /**
     * Creates an instance of the XMLtoAmpexMappingBean class
     *
     * @param mappingFile The name of the file that contains the XML document defining the mapping
     * @throws org.xml.sax.SAXException Wrapper around various underlying exceptions: ParserConfigurationException, IOException
     */
    public XMLtoAmpexMappingBean(String mappingFile) throws SAXException
    {
        super();
        InputSource inputSource;
        FileInputStream fileStream = null;
        try
        {
        	// Supplying a Reader fixes the decoding at UTF-8, whatever encoding the document
        	// declares.
        	fileStream = new FileInputStream(mappingFile);
        	inputSource = new InputSource(new BufferedReader(new InputStreamReader(fileStream, "UTF-8")));
        	SAXParserFactory factory = SAXParserFactory.newInstance();
        	factory.setNamespaceAware(true);
        	// Do not resolve external entities in the mapping file
        	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        	XMLReader reader = factory.newSAXParser().getXMLReader();
        	// Parsing runs through HashtableFilter. This bean is never registered as a handler, so
        	// this parse never calls its own startElement.
        	HashtableFilter hashtableFilter = new HashtableFilter(this,reader);
            hashtableFilter.parse(inputSource);
        }
        catch (Exception e)
        {
            // Any failure, including a runtime exception from the filter, becomes a SAXException
            // whose message holds only the cause's text. The cause itself is not attached.
            throw new SAXException(new StringBuffer().append("Error reading Ampex mapping").append(e).toString());
        }
        finally
        {
            if (fileStream != null)
            {
                try
                {
                    fileStream.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }

    /** Document handlers */
    public void startDocument() throws SAXException
    { }
    
    public void startElement(String uri, 
        String localName, 
        String qName, 
        Attributes atts) throws SAXException
    { 
      super.startElement(uri, localName, qName, atts);
    }
     
    /**
     *  Utility method to given the field name, return the value.
     *
     *@param web2class Cascade field name
     *@return Ampex equivalent for this field, or null if it does not exist
     */
    public static String getAmpexType(String web2class)
    {
    	// Keys are stored upper-cased, so the argument must already be upper case to match. A null
    	// argument makes Hashtable throw NullPointerException.
    	return((String)ampexTypeTable.get(web2class));
    }
    
    /**
     *  Utility method to given the field name, return the value.
     *
     *@param web2class Cascade field name
     *@return Ampex equivalent for this field, or null if it does not exist
     */
    public static String getAmpexName(String web2class)
    {
    	// Same upper-case key rule as getAmpexType.
    	return((String)ampexNameTable.get(web2class));
    }
    
    /**
     * Reads the classMap elements of the mapping document into the static hash tables.
     */
    public static class HashtableFilter extends XMLFilterImpl
    {
        /** The current XML element */
        private String currentElement;
        
        /** The mapping bean containing the hashtable of data */
        private final XMLtoAmpexMappingBean mappingBean;
        
        /**
         * Creates a Filter for the given XML document.
         *
         * @param mappingBean The bean which gets and stores the filtered data
         * @param parent The XML document passed as an XMLReader
         * @throws org.xml.sax.SAXException Declared by the constructor signature
         */
        public HashtableFilter(XMLtoAmpexMappingBean mappingBean, XMLReader parent) throws SAXException
        {
            super(parent);
            this.mappingBean = mappingBean;
        }
        
        /** SAX calls this method when it encounters a startElement in the grammar */
        public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes atts) throws SAXException
        {
            // Matching is on the qualified name, so a prefixed classMap element is not recognised.
            currentElement = qualifiedName;
            if (currentElement.equals("classMap"))
            {
                // Attribute values are held in the bean's fields, which are reset for each
                // element. An attribute missing from one classMap is therefore left null.
                mappingBean.configWeb2class = null;
                mappingBean.configAmpexType = null;
                mappingBean.configAmpexName = null;
                int attSize = atts.getLength();
                for (int i = 0; i < attSize; i++)
                {
                    String attName = atts.getQName(i);
                    if (attName.equals("web2-class"))
                    {
                        mappingBean.configWeb2class = atts.getValue(i);
                        if ((mappingBean.configWeb2class != null)||(!mappingBean.configWeb2class.equals("")))
                        {
                            // Keys and values are upper-cased with the default locale, and lookups
                            // depend on callers doing the same.
                            mappingBean.configWeb2class = mappingBean.configWeb2class.toUpperCase();
                        }
                    }
                    if (attName.equals("ampexType"))
                    {
                        mappingBean.configAmpexType = atts.getValue(i);
                        if ((mappingBean.configAmpexType != null)||(!mappingBean.configAmpexType.equals("")))
                        {
                            mappingBean.configAmpexType = mappingBean.configAmpexType.toUpperCase();
                        }
                        
                    }
                    if (attName.equals("ampexName"))
                    {
                        mappingBean.configAmpexName = atts.getValue(i);
                        if ((mappingBean.configAmpexName != null)||(!mappingBean.configAmpexName.equals("")))
                        {
                            mappingBean.configAmpexName = mappingBean.configAmpexName.toUpperCase();
                        }
                        
                    }
                }
                // The tables are static, so every bean adds to the same maps and a repeated
                // web2-class overwrites the earlier entry. Hashtable rejects null keys and values
                // with NullPointerException.
                if (mappingBean.configWeb2class != null)
                {
                    if (mappingBean.configAmpexType != null)
                    {
                        XMLtoAmpexMappingBean.ampexTypeTable.put(mappingBean.configWeb2class,mappingBean.configAmpexType);
                    }
                    if (mappingBean.configAmpexName != null)
                    {
                        XMLtoAmpexMappingBean.ampexNameTable.put(mappingBean.configWeb2class,mappingBean.configAmpexName);
                    }
                }
            }
        }
    }
}
