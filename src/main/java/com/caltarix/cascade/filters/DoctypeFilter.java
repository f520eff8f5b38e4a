/*
 * Changes the document type declaration of the parsed input according to the ACTION property. For
 * "insert" and "remove", parse hands the parent parse a PrologChangerReader over the input's text,
 * given either a built doctype string or an empty one. For "replace", parse only sets replaceFlag,
 * and resolveEntity then redirects the first entity lookup to the configured SYSTEM_ID. The flags
 * are set in parse and read by resolveEntity during the same parse.
 */
package com.caltarix.cascade.filters;

import com.caltarix.cascade.io.PrologChangerReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 *
 * XMLFilter for inserting/replacing/removing a doctype.
 *
 */
public class DoctypeFilter extends TLRFilterBase {


    public static final String ACTION = "action";

    public static final String IDENTIFIER = "identifier";

    public static final String SYSTEM_ID = "systemId";

    /**
     * One flag per instance, and the chain builds new instances for each parse. The first
     * replace-mode entity lookup clears it, and later lookups in the same document return null.
     */
    public boolean initialDoctype = true;

    public boolean insertFlag = false;

    public boolean replaceFlag = false;

    public boolean removeFlag = false;


    public DoctypeFilter() {
        init();
    }

    public DoctypeFilter(XMLReader parent) {
        super(parent);
        init();
    }

    private void init() {
        setRecognizedProperty(ACTION);
        setRecognizedProperty(IDENTIFIER);
        setRecognizedProperty(SYSTEM_ID);
    }


    /**
     * Returning null lets the parser resolve the entity by its own system ID, as SAX defines. Only
     * the first lookup in replace mode gets an InputSource built from the SYSTEM_ID property.
     */
    public InputSource resolveEntity(String publicId, String systemId)
    throws SAXException, IOException {
        if (replaceFlag && initialDoctype) {
            initialDoctype=false;
            return new InputSource(getStringValue(SYSTEM_ID));
        } else {
            return null;
        }

    }

    public void parse(InputSource input) throws SAXException, IOException {
        // ACTION is compared case-sensitively. A null or unrecognised value, such as "Insert",
        // parses the input untouched through the final else branches.
        if (getStringValue(ACTION)!=null) {
            if (getStringValue(ACTION).equals("replace")) {
                replaceFlag = true;
            } else if (getStringValue(ACTION).equals("insert")) {
                insertFlag = true;
            } else if (getStringValue(ACTION).equals("remove")) {
                removeFlag = true;
            }

            // With IDENTIFIER "book" and SYSTEM_ID "book.dtd", the string built below is <!DOCTYPE
            // book SYSTEM "book.dtd">. Replace mode reaches neither branch here and parses the
            // input as given.
            if(insertFlag) {

                // Build doctype String to insert
                String prolog = "<!DOCTYPE " + getStringValue(IDENTIFIER)
                + " SYSTEM " + "\"" + getStringValue(SYSTEM_ID) + "\">";

                InputSource inputSource;
                // A source with a byte stream, or with no stream at all, is read through
                // byteStream, which falls back to opening the system ID. Only a source that holds
                // just a character stream uses that reader directly.
                if (input.getByteStream()!=null || input.getCharacterStream()==null) {
                    // TODO: should do something with the encoding
                    inputSource = new InputSource(new BufferedReader(new PrologChangerReader(byteStream(input), prolog)));
                    super.parse(inputSource);
                    } else {
                    inputSource = new InputSource(new BufferedReader(new PrologChangerReader(input.getCharacterStream(), prolog)));
                    super.parse(inputSource);
                }

            } else if (removeFlag) {

                // Makes the same stream choice as insert, but gives the reader an empty prolog
                // instead of a doctype string.
                InputSource inputSource;
                if (input.getByteStream()!=null || input.getCharacterStream()==null) {
                    inputSource = new InputSource(new BufferedReader(new PrologChangerReader(byteStream(input), "")));
                    super.parse(inputSource);
                    } else {
                    inputSource = new InputSource(new BufferedReader(new PrologChangerReader(input.getCharacterStream(), "")));
                    super.parse(inputSource);
                }


            } else {
                super.parse(input);
            }
        } else {
            super.parse(input);
        }
    }

    private static InputStream byteStream(InputSource input) throws IOException {
        if (input.getByteStream()!=null) {
            return input.getByteStream();
        }
        // A plain file path is resolved against the working directory, as the parser does.
        return new URL(new File("").toURI().toURL(), input.getSystemId()).openStream();
    }

}
