package com.caltarix.cascade.filters.west;

import com.caltarix.cascade.filters.TLRFilterBase;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * This XMLFilter un-decomposes, or transposes, decomposed characters by 
 * combining a modifier character and the base character that follows it.<br> 
 * <br> 
 * This filter needs a Mapping File where the decomposed character sequences can 
 * be mapped to transposed characters. Each mapping is a "sequence" element with 
 * the attributes dchexValue, bcletter and outhexValue.<br> 
 * <br> 
 * dchexValue is the hex value of the modifier character located in the source XML.<br> 
 * <br> 
 * bcletter denotes the base letter, where the modifier character modifies the base letter.<br> 
 * <br> 
 * outhexValue is the hex value output in place of the modifier and base characters.<br> 
 * <br> 
 * If a mapping is not found, then a pass through occurs. In this case the base letter is 
 * output directly followed by the modifier character.<br> 
 * <br> 
 * Note that this SAX filter only deals with Characters contained within a single element.<br>
 * <br> 
 */

public class TransposeCharactersFilter extends TLRFilterBase 
{
    /**
     * Holds the text of the current element until the next start or end tag, so that a modifier
     * and its base character are seen together even when the parser delivers them in separate
     * characters calls.
     */
    private StringBuffer charBuffer=null;
    private String MappingFile;
    private Hashtable MappingTable;
    private boolean foundDiacritic = false;
    
    /**
     * Each distinct dchexValue from the mapping file. A character is looked up in MappingTable
     * only if its key prefix is in this list.
     */
    private ArrayList dcHexList = new ArrayList();

    public static final String MAPPING_FILE="mappingFile";
	
    //This inner class maps the sequence elements of the Mapping File 
    //into a Hashtable.
    private static class CreateSequenceMappingTable extends XMLFilterImpl
    {
        private Hashtable table;
        private String dchexValue, bcletter, outhexValue;
        private final TransposeCharactersFilter filter;

        public void startElement( String namespaceURI, 
                                 String localName,
                                 String qualifiedName,
                                 Attributes atts)
            throws SAXException
        {
            // Reset for every element, so sequence elements must have no child elements: a child's
            // startElement would blank these values before the sequence's endElement stores them.
            dchexValue   = "";
            bcletter     = "";
            outhexValue = "";

            if ( qualifiedName.equals( "sequence" ) )
            {
                //get values of the sequences so that they 
                //can be tested in endElement and then be added to the 
                //HashTable: key = dchexValue + bcletter, value = outhexValue
                dchexValue   = atts.getValue( "dchexValue" );
                bcletter     = atts.getValue( "bcletter" );
                outhexValue = atts.getValue( "outhexValue" );

                // The list is kept free of duplicates; many sequences usually share one modifier.
                if ( !filter.dcHexList.contains( dchexValue ) ) {
                    filter.dcHexList.add( dchexValue );
                }
            }
        }

        public void endElement( String namespaceURI, 
                               String localName,
                               String qualifiedName)
            throws SAXException
        {
            if (qualifiedName.equals("sequence") )
            {
                //check for repetition
                if (table.containsKey(dchexValue + bcletter) ) {
                    throw new SAXException( "TransposeCharactersFilter: The '" 
                            + dchexValue + bcletter + 
                            "' appears more than once in the Mapping file. Could not load the mapping file." );
                }

                // Hashtable rejects null values, so a sequence without outhexValue makes this put
                // throw NullPointerException.
                table.put( dchexValue + bcletter, outhexValue );
            }
        }

        public Hashtable getHashTable()
        {
            return table;
        }

        /**
         * The parent reader does the parsing. The filter reference lets the parser fill the outer
         * filter's dcHexList.
         */
        public CreateSequenceMappingTable(TransposeCharactersFilter filter, org.xml.sax.XMLReader parent) 
                throws SAXException 
        {
            super( parent );

            this.filter = filter;
            table = new Hashtable();
        }
    }

    public TransposeCharactersFilter(){
        charBuffer=new StringBuffer();
        init();
    }
    
    public TransposeCharactersFilter(org.xml.sax.XMLReader parent) {
        super(parent);

        charBuffer=new StringBuffer();
        init();
    }
    
    /**
     * Both constructors allocate charBuffer before calling this, because it is cleared here.
     */
    private void init() {
        // Register the filter properties

        setRecognizedProperty( MAPPING_FILE );

        //make sure that all of the global variables are reset.
        foundDiacritic = false;
        dcHexList.clear();
        charBuffer.setLength( 0 );
    }

	/**
	 * This method loads and parses the Mapping File into a Hashtable.
	 */
    public void startDocument() throws SAXException   
    {
        //The Mapping File Property has a name / value pair name of "mappingFile"
        charBuffer.setLength(0);               
        // The mapping table is rebuilt at the start of every document.
        MappingFile = getStringValue( MAPPING_FILE );
    
        if ( MappingFile==null || "".equals( MappingFile ) )
            throw new SAXException("TransposeCharactersFilter: The Mapping File is missing in the config file.");

        //Parse through the MAPPING_FILE and convert data into 
        //a Hash Table
        try
        {
            InputSource in = new InputSource( new BufferedReader( 
                        new InputStreamReader( new FileInputStream(  MappingFile ),"UTF-8" ) ) );
             
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // With namespace awareness the qualified name keeps any prefix, so the mapping
            // elements must be written as an unprefixed "sequence".
            spf.setNamespaceAware( true );
            // External entities are not loaded while the mapping file is parsed.
            spf.setFeature( "http://xml.org/sax/features/external-general-entities", false );
            spf.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );

            XMLReader xr = spf.newSAXParser().getXMLReader();

            CreateSequenceMappingTable map = new CreateSequenceMappingTable( this, xr );
            map.parse(in);
            MappingTable = map.getHashTable();
        }
        catch (FileNotFoundException e)
        {
            logSevere( "TransposeCharactersFilter: The Mapping File in the config file could not be found. " + 
                            e.getMessage() );
            throw new SAXException(e);
        }
        catch (IOException e)
        {
            logSevere( "TransposeCharactersFilter: I/O exception has occurred while working with the Mapping File. " +
                            e.getMessage() );
            throw new SAXException(e);
        }
        catch (FactoryConfigurationError f)
        {
            logSevere( "TransposeCharactersFilter: Problem configuring the Parser Factories with the Mapping File. " +
                    f.getMessage() );
            throw new SAXException( f.getException() );
        }
        catch (SAXException s)
        {
            logSevere( "TransposeCharactersFilter: General SAX error has occured while working with the Mapping File. " +
                    s.getMessage() );
            throw new SAXException(s);
        }
        catch (ParserConfigurationException p)
        {
            logSevere( "TransposeCharactersFilter: Parser configuration error occured while working with the Mapping File. " +                        p.getMessage() );
            throw new SAXException(p);
        }

        // startDocument is forwarded only after the table has loaded, so a failed load stops
        // before any event reaches later filters.
        super.startDocument();
    }


    /**
     * Emits the buffered text, replacing each modifier and the character after it. Example: with
     * dchexValue="0301", bcletter="e" and outhexValue="e9", the input U+0301 'e' becomes the
     * single char U+00E9. With no such mapping, the output is 'e' followed by U+0301.
     */
    private void processCharacterBuffer() throws SAXException
    {
        char charArray[] = charBuffer.toString().toCharArray();
        charBuffer.setLength(0);
        String combine;

        for ( int i = 0; i < charArray.length; i++ )
        {
            // foundDiacritic is only set when i+1 exists, so the next iteration always clears it.
            // It never carries over into the next buffer.
            if ( foundDiacritic )
            {
                //skip the base character as it was already 
                //written by the previous mapping
                foundDiacritic = false;
            }
            else
            {
                // The last character never starts a pair. A modifier that ends an element's text
                // therefore passes through unchanged, and pairs split by a tag are never combined.
                if ( i+1 < charArray.length )
                {
                    // The key is "0" plus the lowercase hex of the char with no other padding:
                    // U+0301 gives "0301" and U+00A8 gives "0a8". dchexValue in the mapping file
                    // must be written in exactly this form.
                    String diacriticalCharacter = 
                        "0" + Integer.toHexString( charArray[i] );

                    //this checks the dchexList to see if charArray[i] is 
                    //valid for mapping. It is not checked against the 
                    //Mapping Table since any modifier character is also 
                    //a base character in the case of no mapping / pass
                    //through.

                    if ( dcHexList.contains(diacriticalCharacter) )
                    {
                        foundDiacritic = true;

                        char baseCharacter = charArray[i+1];
                        combine = diacriticalCharacter + baseCharacter;
                        String hexOutValue;                        
                            
                        if ( MappingTable.containsKey( combine ) )
                        {
                           hexOutValue = (String)MappingTable.get(combine);
                                
                           // outhexValue is read as base-16 into one char. A value above FFFF
                           // loses its upper bits in the cast, and a non-hex value throws
                           // NumberFormatException.
                           char c[] = { (char) Integer.parseInt( hexOutValue,16) };
                                
                           super.characters (c, 0, 1);
                        }
                        else
                        {
                            //no mapping. Output base then the modifier. 
                            // i+1 is the base character index of array.
                            super.characters( charArray, i+1, 1 );

                            // i is the modifier char index of array
                            super.characters( charArray, i, 1 );
                        }
                    } 
                    else
                    {
                        // not a combine char.
                        // this is a pass-through.
                        super.characters( charArray, i, 1 );
                    }
                }
                else
                {
                    //pass through because dealing with last character.
                    super.characters( charArray, i, 1 );
                }
            }
        }
    }

    /**
     * Nothing is emitted here; the text goes out when the next start or end tag flushes the
     * buffer.
     */
    public void characters (char ch[], int start, int length) throws SAXException
    {
        //Only dealing with a single element at a time, thus fill the charBuffer.
        charBuffer.append(ch,start,length);
    }


    public void startElement (String namespaceURI, 
                              String localName, 
                              String qualifiedName, 
                              Attributes atts) 
    throws SAXException
    {
        // Flushing before the tag is passed on keeps the text ahead of the tag in document order.
        processCharacterBuffer();
        super.startElement(namespaceURI,localName, qualifiedName,atts);
    }


    public void endElement (String namespaceURI, 
                            String localName, 
                            String qualifiedName) 
                throws SAXException
    {
        processCharacterBuffer();
        super.endElement(namespaceURI,localName, qualifiedName);
    }
}
