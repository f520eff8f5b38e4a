package com.caltarix.cascade.filters;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * This filter takes a webservice-style TOCDocument and turns it into an AMPEX format TOC record.
 */
public class Web2TOCWriterFilter extends TLRFilterBase {

    /**
     * The 'collection' property
     * 
     * This must be passed in to the filter from the config file.
     */
    public static final String COLLECTION = "collection";
    /**
     * Platform line separator, written before each TOC record and the trailer rather than after,
     * so the header line has no separator in front of it.
     */
    String nl;

    /**
     * Collects character data only while outputChars is true; it is emptied at every end tag.
     */
    private StringBuffer curTextBuffer = new StringBuffer();
    private String curText = "";
    private boolean outputChars = false;
    private Writer output;
    private boolean systemOutput = false;
    private int count = 0;
    private String parentTOCGuid = "";
    private String sequenceNumber = "";
    private String thisTOCGuid = "";
    private String thisTOCDescription = "";
    private String thisTOCHiddenSearchTerm = "";
    private String thisDocRetrievalInfo = "";
    private String depth = "";
    private String collection = "";
    private String version = "";

    /**
     * Constructs a Web2TOCWriter filter with no parent. The output
     * writer may be specified via {@link #setOutput setOutput}.
     */
    public Web2TOCWriterFilter() {
        init(null);
    }

    /**
     * Constructs a Web2TOCWriter filter with no parent and the
     * specified output writer object. The TOC records are written
     * out to the writer.
     */
    public Web2TOCWriterFilter(Writer writer) {
        init(writer);
    }

    /** 
     * Constructs a Web2TOCWriter filter with the specified parent. The output
     * writer may be specified via {@link #setOutput setOutput}.
     */
    public Web2TOCWriterFilter(XMLReader parent) {
        super(parent);
        init(null);
    }

    /**
     * Constructs a Web2TOCWriter filter with the specified parent
     * and the specified output writer object. The TOC records are
     * written out to the writer.
     */
    public Web2TOCWriterFilter(XMLReader xmlreader, Writer writer) {
        super(xmlreader);
        init(writer);
    }

    private void init(Writer writer) {
        nl = System.getProperty("line.separator");
        setRecognizedProperty(COLLECTION);
        setOutput(writer);
    }

    /**
     * Flushes the file or stream
     */
    public void flush() throws java.io.IOException {
        output.flush();
    }

    /**
     * Sets the writer where methods will output to. If no writer is given or if this is set to null it will default to 'System.out'
     */
    public void setOutput(Writer writer) {
        // The System.out fallback is buffered, so nothing appears until flush() or endDocument().
        if (writer == null) {
            output = new BufferedWriter(new OutputStreamWriter(System.out));
            systemOutput = true;
        } else {
            this.output = writer;
            systemOutput = false;
        }
    }

    /** Start document. */
    public void startDocument() throws SAXException {
        // The collection is fixed at exactly 16 chars: shorter values are right-padded with spaces
        // and longer ones keep their first 16 chars.
        collection = super.getStringValue(COLLECTION);
        if (collection == null || collection.equals("")) {
            throw new SAXException("The '" + COLLECTION + "' parameter is required in the config file for Web2TOCWriterFilter");
        }
        if (collection.length() < 16) {  //if the collection is less than 16 chars, we pad it with spaces to normalize it.
            collection = pad(collection, 16);

        } else if (collection.length() > 16) { //if the collection is more than 16 chars, we trim it
            String oldCollection = collection;
            collection = trim(collection, 16);
            super.logWarning("'" + COLLECTION + "' config file parameter was longer than 16 chars, '" + oldCollection + "' was trimed to '" + collection + "'");
        }

        //this version is basically the reverse of the date
        Calendar cal = new GregorianCalendar();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY); //24 hour clock
        int min = cal.get(Calendar.MINUTE);
        int sec = cal.get(Calendar.SECOND);
        // Each field is subtracted from its maximum, so later values give smaller digits. Month 1
        // gives 98 and second 0 gives 99. Every two-digit field stays two digits (smallest is 99 -
        // 59 = 40), so a four-digit year result makes the version 4+2+2+2+2+2+1 = 15 chars.
        year = 9999 - year;
        month = 99 - month;
        day = 99 - day;
        hour = 99 - hour;
        min = 99 - min;
        sec = 99 - sec;
        version = Integer.toString(year) + Integer.toString(month) + Integer.toString(day) + Integer.toString(hour) + Integer.toString(min) + Integer.toString(sec) + "9";

        // The prefix is 26 chars, the collection 16, the dash 1 and the version 15, so this header
        // is normally already 58 chars long and the padding only fills a shorter version.
        String text = "AAA-CONTROL-RECORD-HEADER-" + collection + "-" + version;
        text = pad(text, 58);
        write(new String(text.toCharArray(), 0, text.length()));
    } // startDocument()

    /**
     * Processing instructions are dropped and not passed on.
     */
    public void processingInstruction(String target, String data) throws SAXException {
    } // processingInstruction(String,String)

    /**
     * Events are consumed here and not forwarded to the parent handler; this filter only writes
     * records.
     */
    public void startElement(java.lang.String uri, java.lang.String localName, java.lang.String qName, org.xml.sax.Attributes atts) throws SAXException {
        // Every field is reset at each toc-node, so values never carry over from the previous
        // record. The node uuid is the default for both the guid and the hidden search term.
        if (qName.equals("toc-node")) {
            parentTOCGuid = "";
            sequenceNumber = "";
            thisTOCGuid = "";
            thisTOCDescription = "";
            thisTOCHiddenSearchTerm = "";
            thisDocRetrievalInfo = "";
            depth = "";
            outputChars = false;
            String uuid = atts.getValue("uuid");
            if (uuid != null && !uuid.equals("")) {
                thisTOCGuid = uuid;
                thisTOCHiddenSearchTerm = uuid;
            }
        } else if (qName.equals("referencedDocID")) {
            // A non-empty tuuid overrides the toc-node uuid as the record guid.
            String tuuid = atts.getValue("tuuid");
            if (tuuid != null && !tuuid.equals("")) {
                thisTOCGuid = tuuid;
            }
            String wlserial = atts.getValue("wlserial");
            String ttype = atts.getValue("ttype");
            String pubid = atts.getValue("pubid");
            String normalizedCite = atts.getValue("normalizedCite");

            // normalizedCite is used only when wlserial is missing or empty.
            if ((wlserial == null || wlserial.equals("")) && (normalizedCite != null && !normalizedCite.equals(""))) {
                wlserial = normalizedCite;
            }

            // A missing ttype or pubid becomes empty. A warning is logged only when a tuuid is
            // present.
            if (ttype == null) {
                ttype = "";
                if (tuuid != null && tuuid.length() > 0) {
                    super.logWarning("<referencedDocID> did not have a 'ttype' attribute, 'tuuid' was: " + tuuid);
                }
            }
            if (pubid == null) {
                pubid = "";
                if (tuuid != null && tuuid.length() > 0) {
                    super.logWarning("<referencedDocID> did not have a 'pubid' attribute, 'tuuid' was: " + tuuid);
                }
            }
            if (wlserial != null && !wlserial.equals("")) {
                thisTOCHiddenSearchTerm = wlserial;
            } else {
                wlserial = "";
                if (tuuid != null && tuuid.length() > 0) {
                    super.logWarning("<referencedDocID> did not have either a 'wlserial' or 'normalizedCite' attribute, 'tuuid' was: " + tuuid);
                }
            }

            // With all three fields empty the retrieval info stays empty and is later written as
            // 80 spaces.
            if (!wlserial.equals("") || !ttype.equals("") || !pubid.equals("")) {
                thisDocRetrievalInfo = "%4Ar;;" + wlserial + ";" + ttype + ";;" + pubid + ";%4Ar";
                if (thisDocRetrievalInfo.length() > 80) { //is max of 80
                    String oldInfo = thisDocRetrievalInfo;
                    // The fixed framing takes 14 chars, leaving 66 for the fields. For example,
                    // fields totalling 70 chars give 84, so removeCnt is 4. The cut is taken from
                    // the end of the first field longer than that, checking wlserial, then pubid,
                    // then ttype. If none is, it is spread over ttype, then pubid, then wlserial.
                    int removeCnt = thisDocRetrievalInfo.length() - 80;
                    if (wlserial.length() > removeCnt) {
                        wlserial = wlserial.substring(0, wlserial.length() - removeCnt);
                    } else if (pubid.length() > removeCnt) {
                        pubid = pubid.substring(0, pubid.length() - removeCnt);
                    } else {
                        int cut = Math.min(removeCnt, ttype.length());
                        ttype = ttype.substring(0, ttype.length() - cut);
                        removeCnt -= cut;
                        cut = Math.min(removeCnt, pubid.length());
                        pubid = pubid.substring(0, pubid.length() - cut);
                        removeCnt -= cut;
                        wlserial = wlserial.substring(0, wlserial.length() - removeCnt);
                    }
                    thisDocRetrievalInfo = "%4Ar;;" + wlserial + ";" + ttype + ";;" + pubid + ";%4Ar";

                    super.logWarning("info link ('wlserial', 'pubid',  'ttype') for toc node was longer than 80 chars, '" + oldInfo + "' was trimed to '" + thisDocRetrievalInfo + "'");
                }
            }
        } else if (qName.equals("parentID")
                || qName.equals("hierarchyID")
                || qName.equals("rank")
                || qName.equals("label")
                || qName.equals("depth")) {
            // Stays true until the next toc-node, so later text is collected too. It is discarded
            // at each end tag unless one of these elements consumes it.
            outputChars = true;
        }
    } // startElement(String,String,String,Attributes)

    public void characters(char[] ch, int start, int length) throws SAXException {
        if (outputChars) {
            curTextBuffer.append(ch, start, length);
        }
    } // characters(char[],int,int)

    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        // curText holds the text buffered since the last end tag; an empty element gives "".
        curText = curTextBuffer.toString();
        curText = curText.trim();
        if (qName.equals("toc-node")) {
            // The TC_ prefix is added before the 70-char limit, so it counts toward that width.
            thisTOCHiddenSearchTerm = "TC_" + thisTOCHiddenSearchTerm;
            // parentID and hierarchyID both set this field, so whichever ends last wins.
            if (parentTOCGuid.length() < 60) {
                parentTOCGuid = pad(parentTOCGuid, 60);
            } else if (parentTOCGuid.length() > 60) {
                String oldguid = parentTOCGuid;
                parentTOCGuid = trim(parentTOCGuid, 60);
                super.logWarning("'parentID' or final 'hiearchyID' for toc node was longer than 60 chars, '" + oldguid + "' was trimed to '" + parentTOCGuid + "'");
            }
            if (sequenceNumber.length() < 5) {
                // rank is left-padded with zeros, for example 7 becomes 00007. An over-long rank
                // keeps its first 5 chars.
                sequenceNumber = padWithZeros(sequenceNumber, 5);
            } else if (sequenceNumber.length() > 5) {
                String oldNumb = sequenceNumber;
                sequenceNumber = trim(sequenceNumber, 5);
                super.logWarning("'rank' for toc node was longer than 5 chars, '" + oldNumb + "' was trimed to '" + sequenceNumber + "'");
            }
            if (thisTOCGuid.length() < 60) {
                thisTOCGuid = pad(thisTOCGuid, 60);
            } else if (thisTOCGuid.length() > 60) {
                String oldguid = thisTOCGuid;
                thisTOCGuid = trim(thisTOCGuid, 60);
                super.logWarning("'uuid' or 'tuuid' for toc node was longer than 60 chars, '" + oldguid + "' was trimed to '" + thisTOCGuid + "'");

            }
            if (thisTOCDescription.length() < 160) {
                thisTOCDescription = pad(thisTOCDescription, 160);
            } else if (thisTOCDescription.length() > 160) {
                String oldDescr = thisTOCDescription;
                thisTOCDescription = trim(thisTOCDescription, 160);
                super.logWarning("'label' for toc node was longer than 160 chars, '" + oldDescr + "' was trimed to '" + thisTOCDescription + "'");

            }
            if (thisTOCHiddenSearchTerm.length() < 70) {
                thisTOCHiddenSearchTerm = pad(thisTOCHiddenSearchTerm, 70);
            } else if (thisTOCHiddenSearchTerm.length() > 70) {
                String oldterm = thisTOCHiddenSearchTerm;
                thisTOCHiddenSearchTerm = trim(thisTOCHiddenSearchTerm, 70);
                super.logWarning("'wlserial' or 'normalizedCite' attribute for toc node hidden search term was longer than 70 chars, '" + oldterm + "' was trimed to '" + thisTOCHiddenSearchTerm + "'");

            }
            // Only padded here, because the retrieval info was already cut to 80 when it was
            // built.
            if (thisDocRetrievalInfo.length() < 80) {
                thisDocRetrievalInfo = pad(thisDocRetrievalInfo, 80);
            }
            if (depth.length() < 3) {
                // depth is left-padded with zeros, for example 2 becomes 002.
                depth = padWithZeros(depth, 3);
            } else if (depth.length() > 3) {
                String oldDepth = depth;
                depth = trim(depth, 3);
                super.logWarning("'depth' for toc node was longer than 3 chars, '" + oldDepth + "' was trimed to '" + depth + "'");
            }

            // Fixed-width record: 16 + 15 + 60 + 5 + 60 + 160 + 70 + 80 + 3 = 469 chars after the
            // separator, given a 15-char version.
            String text = nl + collection + version + parentTOCGuid + sequenceNumber + thisTOCGuid + thisTOCDescription + thisTOCHiddenSearchTerm + thisDocRetrievalInfo + depth;

            // Counts records written. The trailer reports this number.
            count++;

            write(new String(text.toCharArray(), 0, text.length()));

        } else if (qName.equals("parentID") || qName.equals("hierarchyID")) {
            parentTOCGuid = curText;
        } else if (qName.equals("rank")) {
            sequenceNumber = curText;
        } else if (qName.equals("label")) {
            thisTOCDescription = curText;
        } else if (qName.equals("depth")) {
            depth = curText;
        }
        curTextBuffer.delete(0, curTextBuffer.length());
    } // endElement(String,String,String)

    /** End document. */
    public void endDocument() throws SAXException {
        try {
            String strCount = Integer.toString(count);
            if (strCount.length() > 14) {
                String oldCount = strCount;
                strCount = trim(strCount, 14);
                super.logWarning("Record Count '" + oldCount + "' was too high to fit in field width of 14, trimmed to '" + strCount + "'");
            }
            // Right-aligns the count in 14 chars, for example 42 becomes twelve spaces followed by
            // 42.
            while (strCount.length() < 14) {//if the count is less than 14 chars, we pad it with spaces to normalize it.

                strCount = " " + strCount;
            }
            String text = nl + "ZZZ-RECORD-COUNT-" + strCount;
            write(new String(text.toCharArray(), 0, text.length()));
            output.flush();
            // The writer is closed here, except the System.out fallback. Another document needs
            // a new writer set through setOutput.
            if (!systemOutput) {
                output.close();
            }
        } catch (Exception e) {
            throw new SAXException(e);
        }
    } // endDocument()

    /**
     * Private convenience methods.
     */
    private void write(char c) throws SAXException {
        try {
            output.write(c);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    private void write(String s) throws SAXException {
        try {
            output.write(s);
        } catch (IOException e) {
            throw new SAXException(e);
        }
    }

    /**
     * Pads on the right with spaces. Strings already at or over length are returned unchanged.
     */
    private String pad(String str, int length) {
        while (str.length() < length) {
            str = str + " ";
        }
        return str;
    }

    /**
     * Pads on the left with zeros. Strings already at or over length are returned unchanged.
     */
    private String padWithZeros(String str, int length) {
        while (str.length() < length) {
            str = "0" + str;
        }
        return str;
    }

    /**
     * Keeps the first length chars. Callers use it only on strings longer than length, since a
     * shorter one would throw.
     */
    private String trim(String str, int length) {
        return str.substring(0, length);
    }
}
