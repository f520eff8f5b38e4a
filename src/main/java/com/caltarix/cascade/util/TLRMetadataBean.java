/*
 * Maps metadata name/value pairs collected from a master control block onto mnemonic elements
 * emitted as SAX events. The constructor parses a mapping file whose classMap elements pair an
 * element name with an ampexName, both upper-cased, into a list that is kept for the life of the
 * bean. Callers add pairs with addMetadataValue and then call toXAmpex, which walks the caller's
 * mnemonic order, the mapping list and the collected pairs to emit the matching values. After a
 * successful write it empties the collected list, so the next block can be gathered.
 */
package com.caltarix.cascade.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.XMLFilterImpl;

public class TLRMetadataBean {
    
    /**
     * Path of the mapping file; it is read only in the constructor.
     */
    private String MAPPING_FILE;
    private List mdBlockInputList = new ArrayList();
    private List mappingMnemonicList = new ArrayList();
    private String mappingElementName;
    private String mappingAmpexName;
    private String emptyString = "";
    /**
     * Both sequence flags are set when a TNDX value is split and are reset right after the split
     * text is written, so they never carry over between matches.
     */
    private boolean mdVolSeqFlag = false;
    private boolean mdOrderSeqFlag = false;
    /**
     * Recomputed at the start of each toXAmpex call from the collected pairs.
     */
    private boolean foundCS = false;
    /**
     * Reset per toXAmpex call so that the empty CS element is written at most once per call.
     */
    private boolean firstTimeThrough = true;
    
    /** Creates a new instance of TLRMetadataBean */
    public TLRMetadataBean(String metadataMappingFile) throws SAXException {
        
        MAPPING_FILE = metadataMappingFile;
        BufferedReader mappingReader = null;
        try{
            // The mapping file is decoded as UTF-8, and the reader is closed in the finally block
            // whether or not parsing succeeds.
            mappingReader = new BufferedReader(
            new InputStreamReader(
            new FileInputStream(MAPPING_FILE), "UTF-8"));
            InputSource inputSource1 = new InputSource(mappingReader);
            
            // create SAX 2 parser...
            javax.xml.parsers.SAXParserFactory factory1 =
            javax.xml.parsers.SAXParserFactory.newInstance();
            factory1.setNamespaceAware(true);
            // do not resolve external entities or DTDs
            factory1.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory1.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            factory1.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            
            javax.xml.parsers.SAXParser parser1 = null;
            parser1 = factory1.newSAXParser();
            
            // create a reader to do the parsing
            org.xml.sax.XMLReader reader1 = null;
            reader1 = parser1.getXMLReader();
            
            ListFilter listFilter = null;
            listFilter = new ListFilter(reader1);
            listFilter.parse(inputSource1);
            // The list holds Entry objects whose name is the upper-cased element attribute and
            // whose value is the upper-cased ampexName attribute.
            mappingMnemonicList = listFilter.getList();
            
            
        }catch(Exception e){
            // Any failure while opening, configuring or parsing is rethrown as a SAXException
            // whose message is the text followed by the cause's toString.
            throw new SAXException("Error reading Metadata mapping"+e);
        }finally{
            if(mappingReader != null){
                try{
                    mappingReader.close();
                }catch(IOException ioe){
                }
            }
        }
    }
    
    
    //This method adds the METADATA that is in the Master Control
    //Block to a List.
    public void addMetadataValue(String name, String value){
        // Pairs are kept in call order, and that order decides the output order among pairs that
        // match the same mapping entry.
        mdBlockInputList.add(new Entry(name,value));
    }
    
    
    
    
    //This method manipulates the metadata that came from the
    //Master Control Block and then writes it to the output xampex file.
    public void toXAmpex(ContentHandler contentHandler, ArrayList configOrderedMnemonicsList) throws SAXException{
        
        int configListSize;
        int mappingListSize;
        int mdBlockListSize;
        Entry mappingEntry;
        Entry mdEntry;
        String configMnemonic;
        String mappingMnemonic;
        String mdElement;
        String mdContent;
        String mappingElement;
        String seqNum = "";
        String insertNum = "";
        String volsNum = "";
        
        //check if CS elem is in incoming MCB.
        //If it is then don't create a null CS
        //in the next for loop.
        foundCS = false;
        // Matching is case-insensitive because the names are upper-cased, so md.case.slug also
        // counts as already present.
        for(int l=0; l < mdBlockInputList.size(); l++){
            mdEntry = (Entry)mdBlockInputList.get(l);
            
            mdElement = mdEntry.name.toUpperCase();
            
            if(mdElement.equals("MD.CASE.SLUG")){
                foundCS = true;
            }
        }
        
        firstTimeThrough = true;
        
        try{
            //loop over config opm list
            configListSize = configOrderedMnemonicsList.size();
            // Output is ordered first by the caller's mnemonic list, then by mapping-file order,
            // then by the order in which pairs were added; several mapping entries with the same
            // ampexName each produce output.
            for(int i=0; i<configListSize; i++){
                configMnemonic =
                configOrderedMnemonicsList.get(i).toString();
                
                //for each cm it loop over mapping list to pick out elem name to map 1st to later for MCB
                mappingListSize = mappingMnemonicList.size();
                for(int j=0; j<mappingListSize; j++){
                    mappingEntry = (Entry)mappingMnemonicList.get(j);
                    mappingMnemonic = mappingEntry.value;
                    
                    //if map ampexname = cm go into the inner loop
                    if(mappingMnemonic.equals(configMnemonic)){
                        mappingElement = mappingEntry.name;
                        
                        //for this mapping case (elem in mapping list where ampexname is cmand MCB)
                        //loop over mdblockinputlist and find case of where mapping elem = mdblock 1st part of name MD.XXX
                        mdBlockListSize = mdBlockInputList.size();
                        for(int k=0; k<mdBlockListSize; k++){
                            mdEntry = (Entry)mdBlockInputList.get(k);
                            
                            mdElement = mdEntry.name.toUpperCase();
                            
                            mdContent = mdEntry.value;
                            
                            // The empty CS element goes out just before the first collected pair
                            // is examined, so it is written only if some mnemonic matches a
                            // mapping entry and at least one pair was added.
                            if(firstTimeThrough == true){
                                //If this AmpeX file doesn't already
                                //have CS in MCB this code creates
                                //an empty one.
                                if(foundCS == false){
                                    AttributesImpl atts = new AttributesImpl();
                                    
                                    atts.addAttribute("","ampexName","ampexName","","CS");
                                    contentHandler.startElement("", "mnemonic", "mnemonic", atts);
                                    contentHandler.characters(emptyString.toCharArray(),0,0);
                                    contentHandler.endElement("", "mnemonic", "mnemonic");
                                }
                                firstTimeThrough = false;
                            }
                            
                            if(mdElement.equals(mappingElement)){
                                AttributesImpl atts = new AttributesImpl();
                                
                                atts.addAttribute("","ampexName","ampexName","",configMnemonic);
                                
                                if(configMnemonic.equals("TNDX")){
                                    if(mdElement.equals("MD.ORDERSEQUENCE")){
                                        // The order sequence is split at character 5; for example
                                        // 0001203 yields SEQ-NUM:00012 and INSERT-NUM:03. Values
                                        // shorter than five characters throw, and the error is
                                        // rethrown as a SAXException.
                                        seqNum = "SEQ-NUM:"+mdContent.substring(0,5);
                                        insertNum = "INSERT-NUM:"+mdContent.substring(5,mdContent.length());
                                        mdOrderSeqFlag = true;
                                    }else if(mdElement.equals("MD.VOLSEQUENCE")){
                                        // Only the first four characters are kept; for example
                                        // 00071 becomes VOLS-NUM:0007. Shorter values throw.
                                        volsNum = "VOLS-NUM:"+mdContent.substring(0,4);
                                        mdVolSeqFlag = true;
                                    }
                                }
                                
                                contentHandler.startElement("", "mnemonic", "mnemonic", atts);
                                
                                if(mdVolSeqFlag){
                                    contentHandler.characters(volsNum.toCharArray(),0,volsNum.length());
                                    mdVolSeqFlag = false;
                                }else if(mdOrderSeqFlag){
                                    contentHandler.characters(seqNum.toCharArray(),0,seqNum.length());
                                    contentHandler.endElement("", "mnemonic", "mnemonic");
                                    contentHandler.startElement("", "mnemonic", "mnemonic", atts);
                                    contentHandler.characters(insertNum.toCharArray(),0,insertNum.length());
                                    mdOrderSeqFlag = false;
                                }else{
                                    contentHandler.characters(mdContent.toCharArray(),0,mdContent.length());
                                }
                                contentHandler.endElement("", "mnemonic", "mnemonic");
                            }
                        } // End for loop k MDBlock vs Mapping file
                    }
                } // End for loop j mapping file vs  Ordered Mnemonic
            } // End for loop i Ordered Mnemonic vs MDBlock
            
            // Reached only when no exception occurred, so after a failure the collected pairs
            // remain and the next call sees them again.
            mdBlockInputList.clear();
        }catch(Exception e){
            throw new SAXException("Error in writing XAmpex in Metadata block"+e);
        }
    }
    
    
    
    //Used to create name value pairs
    private class Entry{
        public String name;
        public String value;
        
        public Entry(String name, String value){
            // The copies require non-null arguments; a null name or value throws a
            // NullPointerException.
            this.name = new String(name);
            this.value = new String(value);
        }
    }
    
    private class ListFilter extends XMLFilterImpl {
        private String currentElement;
        /**
         * Filled only from classMap elements; all other elements are ignored.
         */
        public List list;
        
        public ListFilter(XMLReader xmlReader) throws SAXException{
            super(xmlReader);
            
            list = new ArrayList();
        }
        
        public void startElement(String namespaceURI, String localName,
        String qualifiedName, Attributes atts)
        throws SAXException
        {
            currentElement = qualifiedName;
            if(currentElement.equals("classMap")){
                int attLength = atts.getLength();
                for(int i=0; i<attLength; i++){
                    String attName = atts.getQName(i);
                    if(attName.equals("element")){
                        // These are outer-class fields, so a classMap that lacks one attribute
                        // reuses the value read from the previous classMap.
                        mappingElementName = atts.getValue(i).toUpperCase();
                    }else if(attName.equals("ampexName")){
                        mappingAmpexName = atts.getValue(i).toUpperCase();
                    }else{
                        // Any attribute other than element or ampexName ends the parse, and the
                        // constructor rethrows the error.
                        throw new SAXException("unknown attribute in Mapping document");
                    }
                }
                list.add(new Entry(mappingElementName,mappingAmpexName));
            }
            
        }
        
        public ArrayList getList(){
            return (ArrayList)list;
        }
        
    }//End of Inner class
    
}
