package com.caltarix.cascade.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.CharBuffer;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Presents a jar or zip file as one xml character stream: an optional header, a jar element, then
 * a folder or file element for each entry. Each file's text is copied from its root element on.
 * Open elements are kept on itemStack and closed as entries leave their scope.
 */
public class JarReader  extends Reader
{
    private int defaultsize = 2048;
    // raw char buffer for data read from the current entry
    private char [] readBuffer;
    // internal char buffer holding tags and entry data
    private char [] workingBuffer;
    // next available character to be read
    private int pos;
    // amount of chars available in the buffer
    private int avail;
    private boolean closed = false;
    private BufferedReader entryStream;
    private Enumeration entries;
    /**
     * Matches '<' followed by a letter, so an entry's "<?xml" declaration, comments and DOCTYPE
     * are skipped and copying starts at the root element.
     */
    private Pattern pattern = Pattern.compile("<[a-zA-Z]");
    /**
     * Open Tag objects, innermost on top. The jar tag sits at the bottom and is closed last.
     */
    private Stack itemStack = new Stack();

    // necessary in order to allow an xml header attibute
    // to be inserted
    private String xmlHeader;
    private ZipEntry entry;
    private ZipFile zipfile;
    /**
     * firstRead makes the first call write the header and jar tag. newEntry tells the next call to
     * look for the root element of an entry that has just started.
     */
    private boolean firstRead = true;
    private boolean newEntry = true;

    /**
     * Opens the archive at once. xmlHeader may be null, in which case no header is written.
     */
    public JarReader(String filepath, String xmlHeader) throws IOException
    {
        this.zipfile = new ZipFile(filepath);
        this.xmlHeader = xmlHeader;
        this.workingBuffer = new char[defaultsize];
        entries = zipfile.entries();
    }

    /**
     * Read characters into a portion of an array.
     * <p>
     * The jar's entries are presented as xml: a jar tag containing folder and
     * file tags, with the content of each file inserted from its root element on.
     *
     * @param      cbuf     Destination buffer
     * @param      offset   Offset at which to start storing characters
     * @param      length   Maximum number of characters to read
     *
     * @return     The number of characters read, or -1 if the end of the
     *             stream has been reached
     */

    public int read(char[] cbuf, int offset, int length) throws IOException
    {
        // After close, every read throws.
        if (closed)
            throw new IOException("InputStream is closed");

        int charsRead = -1;
        int workingOffset = 0;
        
        // Grows to the largest length asked for so far and never shrinks.
        if (this.readBuffer == null) {
            this.readBuffer = new char[length];
        } else if (this.readBuffer.length < length) {
            this.readBuffer = new char[length];
        }

        if (this.firstRead) {

            //get entry
            //if entry has data read data
            this.firstRead = false;

            // An archive with no entries writes nothing, not even the header or jar tag, and the
            // call returns -1.
            if (nextEntry())
            {
                // if xmlheader insert
                if (this.xmlHeader != null) {
                    this.xmlHeader.getChars(0, this.xmlHeader.length(), workingBuffer, workingOffset);
                    workingOffset += this.xmlHeader.length();
                    // Cleared so the header is written only once.
                    xmlHeader = null;
                }
                // insert jar entity info into workingBuffer
                Tag jarTag = new Tag(Tag.JAR);
                jarTag.add("name", this.zipfile.getName());
                jarTag.add("size", String.valueOf(this.zipfile.size()));

                int folderCount = 0;
                int fileCount = 0;
                // A separate enumeration, so counting leaves the position in entries unchanged.
                Enumeration enumeration = this.zipfile.entries();
                while (enumeration.hasMoreElements())
                {                       
                    ZipEntry entry = (ZipEntry) enumeration.nextElement();
                    if (entry.isDirectory())
                        folderCount++;
                    else
                        fileCount++;             
                }

                jarTag.add("files", String.valueOf(fileCount));
                jarTag.add("folders", String.valueOf(folderCount));
                // Tags are not split across buffers; a start tag that does not fit the remaining
                // space throws IOException.
                workingOffset += pushAndReadTagStart(jarTag, workingBuffer, workingOffset, workingBuffer.length-workingOffset);

                // insert File entity info into workingBuffer
                Tag entryTag = entry2Tag();
                workingOffset += pushAndReadTagStart(entryTag, workingBuffer, workingOffset, workingBuffer.length-workingOffset);

                //if the entry is not a folder, find root element
                //and insert all the data from there into the workingBuffer
                int read = 0;
                int rootElementFound = 0;
                // For a folder entry no text is copied, so this call returns 0 and the buffered
                // tags go out on the next call.
                if (!this.entry.isDirectory())
                {                                   
                    // read till rootElementFound is > -1 or (charsRead == -1)
                    charsRead = this.entryStream.read(readBuffer, 0, readBuffer.length);
                    // Reads chunk after chunk until one holds a root element or the entry ends.
                    while ((rootElementFound = findRootElement(Arrays.copyOf(this.readBuffer, Math.max(charsRead, 0)))) == -1)
                    {                                   
                        charsRead = this.entryStream.read(readBuffer, 0, readBuffer.length);
                        if (charsRead == -1) 
                            break;             
                    }           
                    
                    // Chars from the root element to the end of the chunk; for a 100-char chunk
                    // with the root at 38 this is 62.
                    this.avail = charsRead - rootElementFound;                                        
                    
                    read = Math.min(this.avail,length);                 
                }
                
                // Grows workingBuffer so the chunk fits after them, keeping the header and tags
                // already written.
                if (read > this.workingBuffer.length-workingOffset) {
                    char[] buf = new char[read+workingOffset];
                    System.arraycopy(this.workingBuffer, 0, buf, 0, workingOffset);
                    this.workingBuffer = buf;
                }
           
                System.arraycopy(this.readBuffer, Math.max(rootElementFound, 0), this.workingBuffer,  workingOffset, read);
                // Everything buffered counts as available. Example: 140 chars of header and tags
                // plus 62 of text give 202; this call hands over the first 62, leaving 140 for
                // later calls starting at pos.
                this.avail = workingOffset + read;
                read = Math.min(read, length);
                System.arraycopy(this.workingBuffer, 0, cbuf, offset, read);
                this.pos = read;
                this.avail -= read;
                this.newEntry = false;
                charsRead = read;
            }

        }
        else if (this.newEntry) // a previous entry existed
        {
            // workingOffset stays 0 here. The new entry's start tag was already written straight
            // into cbuf by the call that reached the end of the previous entry.
            int read = 0;
            
            // find the rootelement for this xml document

            if (!this.entry.isDirectory())
            {                                   
                // read till rootElementFound is > -1 or (charsRead == -1)
                charsRead = this.entryStream.read(readBuffer, 0, readBuffer.length);
                int rootElementFound;
                while ((rootElementFound = findRootElement(Arrays.copyOf(this.readBuffer, Math.max(charsRead, 0)))) == -1)
                {                                   
                    charsRead = this.entryStream.read(readBuffer, 0, readBuffer.length);
                    if (charsRead == -1) 
                        break;             
                }           
                
                // Skipped when the entry ended first; read then stays 0 and none of the entry's
                // text is returned.
                if (charsRead > -1) {
                    this.avail = charsRead - rootElementFound;                                        
                    read = this.avail;
                    if (read > this.workingBuffer.length-workingOffset) {
                        char[] buf = new char[read+workingOffset];
                        System.arraycopy(this.workingBuffer, 0, buf, 0, workingOffset);
                        this.workingBuffer = buf;
                    }
     
                    System.arraycopy(this.readBuffer, rootElementFound, this.workingBuffer,  workingOffset, read);
                    this.avail = workingOffset + read;
                }
            }
            read = Math.min(read, length);
            System.arraycopy(this.workingBuffer, 0, cbuf, offset, read);
            this.pos = read;
            this.avail -= read;
            this.newEntry = false;
            charsRead = read;

        }
        else if (this.avail > 0) // read buffer still hasn't been fully read
        {
            // Drains what is left in workingBuffer before reading the entry again.
            int read = Math.min(this.avail,length);
            System.arraycopy(this.workingBuffer, this.pos, cbuf, offset, read);
            this.pos += read;
            this.avail -= read;
            charsRead = read;
        }
        else if (this.entryStream != null)
        {
            // Once the buffer is drained, the rest of the entry goes straight into cbuf; -1 here
            // marks the end of this entry, not of the jar.
            charsRead = this.entryStream.read(cbuf, offset, length);
        }

        // At the end of an entry, its file tag is closed. Then either the next entry is opened,
        // closing folders it is not inside, or, when none remain, every open tag is closed.
        if (charsRead == -1) // reached eof other data could exist in this jar
        {
            Tag peek = null;
            int numRead = 0;

            // first make sure that file and folder tags have been closed as needed
            int available = length;

            if (!this.itemStack.isEmpty()) // there are tag elements on the stack
            {
                peek = (Tag)itemStack.peek();
                // Only a file tag is closed here; a folder stays open until an entry outside it
                // arrives.
                if (peek.getType().equals(Tag.FILE))
                {
                    int len = popAndReadTagEnd(cbuf, offset, available);
                    available -= len;
                    offset += len;
                    numRead += len;
                    // Now the enclosing folder or the jar tag.
                    peek = (Tag)itemStack.peek(); // could be folder
                } 
            }
            

            if (nextEntry()) // still data in this jar
            {
                // check the current buffer or stack for an entity and if it
                // has ended or not been started within the new folder then
                // appropriate end or start tags must be calculated and inserted
                // into cbuf.
                
                Tag tag = (Tag)entry2Tag();                  
                int len = 0;
                
                len = handleIfFolderContainsItem(cbuf, offset, available, peek, tag);
                
                available -= len;
                offset += len;
                numRead += len;
                // The new entry's text follows on the next call, through the newEntry branch.
                len = pushAndReadTagStart(tag, cbuf, offset, available);
                available -= len;
                offset += len;
                numRead += len;
                charsRead = numRead;
            }
            else
            {
                //check if stack is empty if empty then return charsRead ... could be -1
                //otherwise pop the remaining elements from the stack and append them to cbuf
                while(!this.itemStack.isEmpty())
                {
                    // Closes the remaining tags innermost first, the jar tag last.
                    Tag tag = (Tag)this.itemStack.peek();  //check the next tag
                    String endTag = tag.endTag(); //get the end tag
                    int len = endTag.length(); // get the length of the end tag
                    // When the next end tag would not fit, it and the tags below it stay on the
                    // stack for a later call.
                    if (numRead+len > length) // not enough buffer space left for next tag
                        return numRead > 0 ? numRead : charsRead;
                    
                    // insert the end tag into cbuf
                    len = popAndReadTagEnd(cbuf, offset, length-numRead);
                    offset += len;
                    numRead += len;
                    charsRead = numRead;
                }
            }
        }

        return charsRead;
    }

    /**
     * Returns the number of characters inserted
     */
    private int insertEndTag(Tag tag, char[]cbuf, int offset, int length) throws IOException
    {
        String endTag = tag.endTag();
        int len = endTag.length();
        if (len <= length)
        {
            endTag.getChars(0, len, cbuf, offset);
            return len;
        }
        else
        {
            throw new IOException("can't insert tag");
        }
    }

    /**
     * Returns the number of characters inserted
     *
     * doesn't support tags that span multiple buffers
     */
    private int insertStartTag(Tag tag, char [] cbuf, int offset, int length) throws IOException
    {
        // Same room rule as for end tags; the whole start tag is written or none of it.
        String startTag = tag.startTag();
        int len = startTag.length();
        if (len <= length)
        {
            startTag.getChars(0, len, cbuf, offset);
            return len;
        }
        else
        {
            throw new IOException("can't insert tag");
        }
    }
    
    /**
     * Index of the first '<' followed by an ASCII letter, or -1. The whole array is scanned, not
     * only the chars filled by the last read.
     */
    private int findRootElement(char[] cbuf)
    {
        int rootStart = -1;
        Matcher matcher = this.pattern.matcher(CharBuffer.wrap(cbuf));
        if (matcher.find())
        {
            rootStart = matcher.start();
        }

        return rootStart;
    }

    /**
     * Builds a folder or file tag from the current entry. A size the entry does not record shows
     * as -1, and a missing comment becomes an empty attribute.
     */
    private Tag entry2Tag()
    {
        Tag tag;
        if (this.entry.isDirectory())
            tag = new Tag(Tag.FOLDER);
        else
            tag = new Tag(Tag.FILE);

        tag.add("name", this.entry.getName());
        tag.add("size", String.valueOf(this.entry.getSize()));
        tag.add("time", String.valueOf(this.entry.getTime()));
        String comment = this.entry.getComment() == null ? "" : this.entry.getComment();
        tag.add("comment", comment);

        return tag;
    }

    public void close() throws IOException
    {
        // A second call does nothing.
        if (this.closed)
        {
            return;
        }
        if (this.entryStream != null)
        {
            this.entryStream.close();
            this.entryStream = null;
        }
        this.zipfile.close();
        this.zipfile = null;
        this.closed = true;
    }
    
    /**
     * Moves to the next entry, closing the previous file's reader. File entries are decoded with
     * the platform default charset; folder entries get no stream. Returns false and clears entry
     * when none remain.
     */
    private boolean nextEntry()throws IOException
    {
        if (this.entryStream != null) {
            this.entryStream.close();
        }
        if (this.entries.hasMoreElements())
        {
            this.entry = (ZipEntry)this.entries.nextElement();
            if (!this.entry.isDirectory())
            {
                this.entryStream = new BufferedReader(
                                             new InputStreamReader(
                                                   this.zipfile.getInputStream(this.entry)));
            }
            else
                this.entryStream = null;
            
            this.newEntry = true;
        } else {
            this.entry = null;
            this.entryStream = null;
            return false;
        }
        return true;
    }

    /**
     * Writes end tags for folders on top of the stack that do not contain the new entry, and
     * returns the chars written. Containment is a plain prefix test on entry names: with "a/b/"
     * open, "a/c.xml" closes "a/b/" and stops at "a/". It also stops at the jar tag, or when an
     * end tag does not fit.
     */
    private int handleIfFolderContainsItem(char[] cbuf, int offset, int length, Tag peek, Tag newTag) throws IOException
    {
        // is the current top level tag a folder
        if (peek.getType().equals(Tag.FOLDER))
        {
            // does the new tag constitute a child of that folder
            if (newTag.getName().startsWith(peek.getName()))
            {
                return 0;
            } else {
                // pop off top tag and continue till there is no child data
                Tag tag = (Tag)this.itemStack.peek();
                String endTag = tag.endTag();
                int len = endTag.length();
                if (len > length)
                    return 0;
                    
                    len = popAndReadTagEnd(cbuf, offset, length);
                    return len + handleIfFolderContainsItem(cbuf, offset+len, length-len, (Tag)itemStack.peek(), newTag);
            }
        }
        return 0;
    }
    
    /**
     * Returns the value with the characters that are not allowed as written in a quoted
     * attribute value replaced by entity references.
     */
    private static String escapeXml(String value)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < value.length(); i++)
        {
            char c = value.charAt(i);
            switch (c)
            {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * An element type with name/value attributes. Attribute order in startTag follows HashMap
     * iteration, not the order of add.
     */
    private class Tag
    {
        public static final String JAR = "jar";
        public static final String FOLDER = "folder";
        public static final String FILE = "file";

        private String type;
        private HashMap map;
        public Tag(String type)
        {
            this.type = type;
            this.map = new HashMap();
        }

        public String getType()
        {
            return this.type;
        }

        public void add(String attrName, String attrValue)
        {
            this.map.put(attrName, attrValue);
        }

        /**
         * A missing attribute reads as an empty string.
         */
        public String getKey(String key)
        {
            if (this.map.containsKey(key))
                return (String) this.map.get(key);
            else
                return "";
        }

        public String getName()
        {
            return getKey("name");
        }

        public String startTag()
        {
            StringBuffer sb = new StringBuffer();
            sb.append(new StringBuffer().append("<").append(this.type).toString());
            Iterator iter = this.map.entrySet().iterator();

            while(iter.hasNext())
            {
                Map.Entry element = (Map.Entry) iter.next();
                sb.append(
                    new StringBuffer().append(" ").append(element.getKey())
                        .append("=\"").append(escapeXml(String.valueOf(element.getValue()))).append("\"").toString());
            }

            sb.append(">");
            return sb.toString();
        }

        public String endTag()
        {
            StringBuffer sb = new StringBuffer();
            sb.append(new StringBuffer().append("</").append(this.type).append(">").toString());
            return sb.toString();
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append(startTag());
            sb.append(endTag());
            return sb.toString();
        }
    }

    /**
     * Returns the number of characters inserted
     *
     * doesn't support tags that span multiple buffers
     */
    private int pushAndReadTagStart(Tag tag, char[] cbuf, int offset, int length) throws IOException
    {
        // Pushed only after the start tag is written, so a tag whose start tag throws never goes
        // on the stack.
        int charsRead = insertStartTag(tag, cbuf, offset, length);
        this.itemStack.push(tag);
        return charsRead;
    }

    /**
     * Returns the number of characters inserted
     *
     * doesn't support tags that span multiple buffers
     */
    private int popAndReadTagEnd(char[] cbuf, int offset, int length) throws IOException
    {
        // Popped before writing, so when the end tag does not fit, the tag is already off the
        // stack as the exception is thrown.
        Tag tag = (Tag)this.itemStack.pop();
        int charsRead = insertEndTag(tag, cbuf, offset, length);
        return charsRead;
    }
}
