package com.caltarix.cascade.readers;

import com.thaiopensource.relaxng.translate.Driver;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

/**
 * Converts a DTD into an XML Schema file. The conversion is handed to Trang
 * (org.relaxng:trang); the schema is written to the file named by the
 * "schemaFileName" property.
 */
public class DTD2SchemaReader {

    public static final String SCHEMA_FILE_NAME = "schemaFileName";

    private Map propertyMap = new HashMap();

    public void setProperty(String name, Object value) {
        propertyMap.put(name, value);
    }

    /**
     * Reads the DTD at dtdPath and writes the XML Schema.
     */
    public void parse(String dtdPath) throws SAXException {
        String schemaFileName = (String) propertyMap.get(SCHEMA_FILE_NAME);
        int rc = new Driver().run(new String[] {"-I", "dtd", "-O", "xsd", dtdPath, schemaFileName});
        if (rc != 0) {
            throw new SAXException("Could not convert the DTD " + dtdPath + " to the schema " + schemaFileName);
        }
    }
}
