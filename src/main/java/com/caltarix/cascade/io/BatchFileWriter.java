/*
 * Concatenates XML documents from a list of input files, including every entry of zip or jar
 * archives, into numbered output files. Each input stream's XML declaration, DOCTYPE and root
 * start tag are stripped, and the first output file begins with the prolog and root of the first
 * stream read. Configured document end tags act as break points: when the character or document
 * count reaches its limit, the current file is closed with the root end tag and a new one opened
 * with the latest extracted prolog and root. The constructor runs init; setLoadFiles must come
 * before batchWrite.
 */
package com.caltarix.cascade.io;

import com.caltarix.cascade.drivers.TLRDriverBase;
import com.caltarix.cascade.exception.BatchingException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BatchFileWriter extends TLRDriverBase
{
    /**
     * Separates names in the docElementNames setting, so "doc;rec" gives two break elements.
     */
    public static final String SPRTR               = ";";
   
    private BufferedReader bufferedReader = null;

    private Hashtable configTable      = new Hashtable();
    private List filesList         = new ArrayList();
    private List outputFileNameList= new ArrayList();
    
    /**
     * Incremented before each output name is built, so the first file is numbered 1 unless
     * setCurrentFileCounter preset it.
     */
    private int fileCounter     = 0;
    /**
     * Both limits stay 0 unless the matching Valid flag is "true", and 0 switches that limit off
     * in writeBufferToFiles.
     */
    private int maxChars        = 0;
    private int maxNumberOfDocs = 0;
    /**
     * Counts document end tags over the whole run and is never reset, unlike documentCount.
     */
    private int totalDocCount		= 0;
    
    /**
     * XMLDTDProlog, rootString, rootEndElement and rootElementName are overwritten by every
     * extractString call, including the one in deleteEmptyContentFile.
     */
    private String XMLDTDProlog   = "";
    private String rootString     = "";
    private String rootEndElement = "";
    private String rootElementName= "";
    private String docElementNames= "";
    private String filePrefix     = "";
    private String fileSuffix     = "";
    private String baseName       = "";
    private String outputDir      = "";
    private String encoding       = "";
    private String docElementsPattern = "";

    private FileOutputStream currentFile;

    /**
     * Characters read from all streams, including the extra ones read to reach the next '>'.
     */
    private int totalSize       = 0;
    private boolean startOfFileList = true;
    /**
     * Running counts for the current output file; they carry over between input streams and reset
     * only when a new output file is opened.
     */
    int totalCharCount = 0;
    int documentCount = 0;
    private static final String FILE_SEPARATOR = 
           System.getProperty("file.separator");

    private static final int BUFFER_SIZE=8192;

    public BatchFileWriter(Hashtable htable) throws 
                                BatchingException
    {
            init(htable);
    }
    
    public void setLoadFiles(List loadFiles)
    {
       filesList = loadFiles;
    }
    
    /**
     * Reads only the first BUFFER_SIZE characters, removes the prolog and root start tag and
     * everything from the root end tag on; if only whitespace is left the file is deleted and true
     * returned. extractString throws BatchingException when nothing at all follows the root start
     * tag.
     */
    public boolean deleteEmptyContentFile(String filename) throws UnsupportedEncodingException,
                                                                  FileNotFoundException,
                                                                  java.io.IOException,
                                                                  BatchingException
    {
       InputStreamReader reader = 
           new InputStreamReader(
              new FileInputStream(filename),
              encoding);
      try {
      
      char[] buffer = new char[BUFFER_SIZE];
      
      int len = 0;
      if ((len = reader.read(buffer)) != -1) {
          String content = new String(buffer,0,len);
          content = extractString(content);
          content = stripEndElement(content);
          
          if(content.trim().equalsIgnoreCase(""))
          {
             reader .close();
             File file = new File(filename);
             file.delete();
             
             return true;
          }
      }
      return false;
      } finally {
          reader.close();
      }
    
    }
    
    public FileOutputStream getNewFileOutputStream()
                                      throws FileNotFoundException{
   	   // With fileCounter at 2, prefix "b_", baseName "out" and the default suffix, the next file
   	   // is outputDir/b_out3.xml; the name is recorded so batchWrite can check the last file.
   	   StringBuffer fileName = new StringBuffer(outputDir).
   	   append(FILE_SEPARATOR).append(filePrefix);
   	   fileName.append(baseName).append(++fileCounter).append(fileSuffix);
   	   outputFileNameList.add(fileName.toString());
   	   return new FileOutputStream(fileName.toString());
    }
    
    public List getOutputFileNameList() {
    	return outputFileNameList;
    }

    public void init(Hashtable htable ) throws BatchingException{

        // Copies the entries, so later changes to the caller's table do not reach this writer.
        configTable.putAll(htable);
        // A missing docElementNames entry makes getDocElementPattern throw BatchingException.
        docElementNames = (String)configTable.get("docElementNames");
        docElementsPattern = getDocElementPattern(docElementNames);
        
        // The maxCharsValid and maxDocsValid entries must be present; the limit values are parsed
        // only when the flag is "true", ignoring case.
        if(((String)configTable.get("maxCharsValid")).equalsIgnoreCase("true")){
           maxChars = (Integer.parseInt((String)configTable.get("maxChars")));
        }

        if(((String)configTable.get("maxDocsValid")).equalsIgnoreCase("true")){  
           maxNumberOfDocs = (Integer.parseInt((String)configTable.get("maxNumberOfDocs")));
        }
        
        // Defaults: no prefix or base name, suffix ".xml", the working directory, and UTF-8.
        filePrefix = (String)configTable.get("prefix")==null  ? "":(String)configTable.get("prefix");
        fileSuffix = (String)configTable.get("suffix")==null  ? ".xml" :(String)configTable.get("suffix");
        baseName   = (String)configTable.get("baseName")==null? "":(String)configTable.get("baseName");
        outputDir  = (String)configTable.get("outputDir")==null ? System.getProperty("user.dir"):(String)configTable.get("outputDir");
        encoding   = (String)configTable.get("encoding")==null ? "UTF-8":(String)configTable.get("encoding");

    }
   
   	/**
   	 * The next output file is numbered one above the value set here.
   	 */
   	public void setCurrentFileCounter(int currentFileCounter) {
		fileCounter = currentFileCounter;
	}
	
	public int getCurrentFileCounter() {  
	    return fileCounter;
	}
	
    public int getTotalDocumentCount(){
    	return totalDocCount;
    }
   
    public void batchWrite() throws
                                    FileNotFoundException,
                                    UnsupportedEncodingException,
                                    java.io.IOException,
                                    BatchingException
    {
        // make a check for size of the filesList here.
        // if size is 0, then skip the following loop.
        // this will ensure that an empty output file is not created.
        if(filesList.size() > 0){
        	// The first output file is opened before any input is read; writeBufferToFiles writes
        	// the prolog and root into it.
        	this.currentFile = getNewFileOutputStream();
        	this.startOfFileList = true;

        	for(int i=0;i<filesList.size();i++)
        	{   
        		String filePath = (String)filesList.get(i);
        		
        		String fileType = LoadFileProcessor.getFileExt(filePath);
        		// ignore the individual file, and read from all, if it is zip / jar
        		if (fileType.equalsIgnoreCase(LoadFileProcessor.ZIP_FILE_EXTENSION) ||
        				fileType.equalsIgnoreCase(LoadFileProcessor.JAR_FILE_EXTENSION)){
        			ZipFile zf = new ZipFile(filePath);
        			try {
        			// Each archive entry is read as its own stream with its own prolog, through
        			// the bufferedReader field that writeBufferToFiles reads.
        			Enumeration e = zf.entries(); // read all from the zip file
        			while(e.hasMoreElements()) {
        				bufferedReader   = new BufferedReader(
        						new InputStreamReader(LoadFileProcessor.getInputStream(zf,(ZipEntry)e.nextElement()),encoding));
        				writeBufferToFiles();
        			}
        			} finally {
        				zf.close();
        			}
        		}
        		else {
            bufferedReader   = new BufferedReader(
                                new InputStreamReader(LoadFileProcessor.getInputStream((String)filesList.get(i)),encoding));
            try {
                writeBufferToFiles();
            } finally {
                bufferedReader.close();
            }
        		}
        	}
        }
        // Null when no output file was ever opened, as with an empty file list on the first call.
        if( this.currentFile == null )
        {
           return;
        }
        // The descriptor is invalid once the stream is closed, so the root end tag is written only
        // to a file still open.
        if( this.currentFile.getFD().valid() )
        {
           currentFile.write(this.rootEndElement.getBytes(encoding));
           currentFile.close();
        }
        
        /**
         * Check the last file. If the file only contains the prolog and the root element then it should be deleted
         */
        if(deleteEmptyContentFile((String)this.outputFileNameList.get(this.outputFileNameList.size()-1)))
        {
           //remove the name of the file from outputFileNameList.
        	this.outputFileNameList.remove(this.outputFileNameList.size()-1);
        	
        }        

  }
    
   /**
    * Reads bufferedReader in BUFFER_SIZE chunks, extends each chunk up to the next '>', strips the
    * prolog from the first chunk, and writes the content, cutting to a new output file after any
    * document end tag that reaches a limit.
    */
   public void writeBufferToFiles() throws java.io.IOException
   {
   	   int readLength = 0;
   	   char[] buffer = new char[BUFFER_SIZE];
   	   boolean startOfStream = true;
   	   int lastCharCountIndex = 0;
   	   int currentEndOfDocElem = 0;
   	   String RestOfString = "";
   	   
   	   int previousReadLength;

   	   String terminator = "";
   	   
       /**
        * After each buffer read, keep reading single characters until the 
        * next ">" so that no tag is split between two reads.
        */
       	   
   	   while((readLength = bufferedReader.read(buffer,0,BUFFER_SIZE)) != -1)
   	   {    
   		   char[] singleChar = new char[1];
   		   terminator = "";
   		   boolean isFoundElementEndChar = false;
   		   previousReadLength = readLength;
   		   StringBuffer additionalCharactersBuffer = new StringBuffer();
   		   // Extending to '>' keeps a tag whole within one chunk so the end-tag pattern can match
   		   // it; if the input ends first, the chunk ends with whatever was read.
   		   while(!isFoundElementEndChar && ((readLength = bufferedReader.read(singleChar,0,1)) != -1)) {
   			   terminator = String.valueOf(singleChar);
   			   additionalCharactersBuffer.append(terminator);
   			   if (terminator.equals(">")) {
   			      isFoundElementEndChar = true;
   			      terminator = "";
   			   }
   		   }
   		   
   		   	      
   		   lastCharCountIndex = 0;
     	   currentEndOfDocElem = 0;
     	   RestOfString = "";
   
   		   int lastStartOfDoc = 0;
   		   String content = "";
   		   totalSize = totalSize + previousReadLength + additionalCharactersBuffer.length();

   		   String originalString = new String(buffer,0,previousReadLength);
   		   String additionalString = new String(additionalCharactersBuffer.toString());

   		   content = originalString + additionalString;
   		   
 		   
   		   // Only a stream's first chunk holds its prolog; extractString also sets the prolog,
   		   // root and root end tag used when a new file is opened.
   		   if(startOfStream)
   		   {
              // find Prolog characters
              // extract the prolog and root of this stream
    		   content = extractString(content);

    		   /**
    		    * The prolog and root element are written only once
    		    * at the start of the file list
    		    */
   		   if(this.startOfFileList)
   		   {
                  this.currentFile.write((XMLDTDProlog+rootString).getBytes(encoding));
                  this.startOfFileList = false;
   		   }
               
               startOfStream = false;
   		   }
   		   
      	   // An alternation of end tags built by getDocElementPattern; each match marks one
      	   // document.
      	   Pattern pattern = Pattern.compile(this.docElementsPattern);
      	   Matcher matcher = pattern.matcher(content);
      	   boolean found = matcher.find();
      	   while(found)
      	   {
      		  documentCount++;
      		  totalDocCount++;
      		  lastCharCountIndex = matcher.end();
      		  
      		  // Adds the characters since the previous end tag in this chunk, so end tags ending
      		  // at 120 and 300 add 120 and then 180.
      		  totalCharCount = totalCharCount + (lastCharCountIndex - currentEndOfDocElem);
      		  currentEndOfDocElem = lastCharCountIndex;
      		  		 	  
      		 
      		  // With maxNumberOfDocs 3 and no character limit, the file is cut right after the
      		  // third end tag, and the text up to and including that tag goes into the file being
      		  // closed.
      		  if((totalCharCount >= maxChars && maxChars > 0)|| (documentCount >= maxNumberOfDocs && maxNumberOfDocs > 0))
      		  {	      		  
      			 currentFile.write(content.substring(lastStartOfDoc,currentEndOfDocElem).getBytes(encoding));
               lastStartOfDoc = currentEndOfDocElem;
     			   currentFile.write(this.rootEndElement.getBytes(encoding));
               currentFile.close();
               
               // The new file opens with the prolog and root of the stream being read.
               this.currentFile = getNewFileOutputStream();
     			   totalCharCount = 0;
     			   documentCount = 0;
               currentFile.write((this.XMLDTDProlog+this.rootString).getBytes(encoding));
      		  }
      		  
      		  found = matcher.find();
      	   }
               
      	   
      	   // Text after the last cut stays in the current file; the count also gains the text
      	   // after the last end tag, so that partial document counts toward the next check.
      	   RestOfString = content.substring(lastStartOfDoc,content.length());
      	   totalCharCount = totalCharCount + (content.length() - lastCharCountIndex);
      	   
      		/**
      		 * We need to locate the end-element in the string and 
      		 * remove anything starting from the end element
      		 */
      	   		   		   
           RestOfString = stripEndElement(RestOfString);

      
           // With the root end tag stripped, more documents can follow; batchWrite writes the
           // closing tag once at the end.
           currentFile.write(RestOfString.getBytes(encoding));
   	  
   	   }
   }
   
   /**
    * Cuts at the first root end tag, allowing whitespace inside it, so with root "root" the string
    * "<a/></ root >x" becomes "<a/>"; with no match the string is returned unchanged.
    * rootElementName goes into the regex as it stands.
    */
   public String stripEndElement(String str)
   {

      String removedEndElement = str;
      String patternString = "\\<\\s*/\\s*"+rootElementName+"\\s*\\>";
      Pattern pattern = Pattern.compile(patternString);
      Matcher matcher = pattern.matcher(str);
      boolean found = matcher.find();
      if(found)
      {
      	removedEndElement = str.substring(0,matcher.start());
      }
      	
      return removedEndElement;
      
   }

   /**
    * Joins the XML declaration and a DOCTYPE with any comments directly after it into
    * XMLDTDProlog, takes the first tag after them as rootString, and returns the text that
    * follows; throws when no tag is found or nothing follows it.
    */
   public String extractString(String str) throws BatchingException
   {
   	   int endIndexOfXMLDTDProlog = 0;
   	   String prologRootRemovedString = "";
   	   XMLDTDProlog = "";
   	   rootString = "";

      // find the XML declaration
      Pattern pattern = Pattern.compile("(\\<\\?xml){1}\\s*version\\s*=\\s*(\"|')+([a-zA-Z0-9_.:])+(\"|')+(\\s*encoding\\s*=\\s*([\"'])+[A-Za-z]([A-Za-z0-9._]|-)*([\"'])+)?\\s*(standalone\\s*=\\s*([\"'])+(yes|no)+([\"'])+)?\\s*(\\?\\>){1}");

      Matcher matcher = pattern.matcher(str);

      boolean found = matcher.find();

      if(found)
      {
      	endIndexOfXMLDTDProlog = matcher.end();
      	XMLDTDProlog = str.substring(matcher.start(),endIndexOfXMLDTDProlog);
      }
      
      // find the DOCTYPE declaration and the comments following it
      pattern = Pattern.compile("(\\<\\!DOCTYPE){1}\\s*([^\\>])*(\\>){1}(\\<\\!--([^\\>])*--\\>)*");
      
      matcher = pattern.matcher(str);

      found = matcher.find();

      if(found)
      {
      	endIndexOfXMLDTDProlog = matcher.end();
      	XMLDTDProlog = XMLDTDProlog + str.substring(matcher.start(),endIndexOfXMLDTDProlog);
      }
      
      // The offset stays 0 when neither declaration matched, so the root tag is searched from the
      // start.
      str =str.substring(endIndexOfXMLDTDProlog,str.length());
      
      //find the root characters

      String namePattern = "\\<([^\\>])*\\>{1}";
      pattern = Pattern.compile(namePattern);
      matcher = pattern.matcher(str);
      found = matcher.find();
      
      if(found)
      {
       rootString = str.substring(matcher.start(),matcher.end());
       prologRootRemovedString = str.substring(matcher.end(),str.length());
       
       rootEndElement = this.getRootEndElementName(rootString);
       
      }
      if(prologRootRemovedString.equalsIgnoreCase(""))
      {
      	 this.logSevere("Prolog remove error");
      	 throw new BatchingException("Prolog remove error");
      }
      if(rootString.equalsIgnoreCase(""))
      {
      	 this.logSevere("Root extraction error");
      	 throw new BatchingException("Root extraction error");
      }

      return prologRootRemovedString ;
   }
   
   public String getRootEndElementName(String rootStr) throws BatchingException
   {
   	   String rootEndElem = "";
   	   // The first run of characters that are not brackets or whitespace is the element name, so
   	   // "<root id='1'>" gives "root" and "</root>"; this also sets rootElementName for
   	   // stripEndElement.
   	   Pattern pattern = Pattern.compile("([^\\>\\<\\s])+");
       Matcher matcher = pattern.matcher(rootStr);
       boolean found = matcher.find();
       if(found)
       {
      	  rootStr = rootStr.substring(matcher.start(),matcher.end());
      	  rootElementName = rootStr;
      	  rootEndElem = "</" + rootStr +">";
          return rootEndElem;
       }
       else
       {
          this.logSevere("Root end element could not be extracted.");
          throw new BatchingException("Root end element could not be extracted.");
       }
   }
   
   /**
    * Builds one end-tag regex per non-blank name, so "doc; rec ;" yields alternatives for doc and
    * rec only; a list of blanks gives an empty string.
    */
   public String getDocElementPattern(String docElements) throws BatchingException
   {
   	   String pattern = "";
   	   String thisToken = "";

   	   if(docElements == null)
   	   {
   		  throw new BatchingException("document break element is null");
   	   }
   	   else
   	   {    		   
   		   try
   		   {
   			   StringTokenizer tokenizer = new StringTokenizer(docElements,SPRTR);
   			   
	   		   while( tokenizer.hasMoreTokens() )   
	   		   { 
	   			  thisToken = tokenizer.nextToken().trim();
	   			  if(!thisToken.equalsIgnoreCase(""))
	   			  {
	   				  if(pattern.length() > 0)
	   				     pattern = pattern+"|";
	   				  pattern = pattern + "\\<\\s*/\\s*"+thisToken+"\\s*\\>";
	   			  }
   	   		   }
   	   		   return pattern;
   		   }
   		   catch(Exception e)
   		   {
   			   this.logSevere("Document break element parsing error:"+e.getMessage());
			   throw new BatchingException("Document break element parsing error:"+e.getMessage());
   		   }
   	   }   		   
   }
   
   public int getTotalSize()
   {
  	// Never reset, so it spans every batchWrite call on this writer.
  	return totalSize;
   }
   
}
