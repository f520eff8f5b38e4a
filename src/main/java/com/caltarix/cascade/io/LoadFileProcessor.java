package com.caltarix.cascade.io;

import com.caltarix.cascade.drivers.TLRDriverBase;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class LoadFileProcessor extends TLRDriverBase
{
    /**
     * This class does the following:
     *    Loads input files
     *    Validates the file type
     *    If the file is in zip format, opens its entries
     *
     *  The loaded files are available as lists of InputStreams from which
     *  the records in the input files can be read.
     */

    public static String ENV;

    /**
     * Static, so shared by every instance. When set, getFileSize(InputStream) stops reading and
     * returns a partial count.
     */
    public static boolean cancelFlag = false;

    public static String JAR_FILE_EXTENSION = "jar";
    public static String ZIP_FILE_EXTENSION = "zip";
    public static String XML_FILE_EXTENSION = "xml";
    public static String GZ_FILE_EXTENSION = "gz";
    public static String GZIP_FILE_EXTENSION = "gzip";
    public static String SPRTR = ",";


    /**
     * Static and shared; each new instance replaces the extensions that getValidatedFileType uses
     * for all callers.
     */
    private static List valid_extensions = new ArrayList();

    private ArrayList fileInputStreams = null;
    private ArrayList zipInputStreams = null;
    private ArrayList zipFiles = new ArrayList();

    /**
     * Sizes in the same order as the stream lists: the i-th size belongs to the i-th stream.
     */
    private ArrayList fileInputStreamsSizeList = null;
    private ArrayList zipInputStreamsSizeList = null;

    private ArrayList notPrcessesList = null;

    private boolean inputStreamsLoaded = false;
    private long sourceSize = 0;
     
     String inputDirectory;


    /**
     * Expects "inputDir" and a comma-separated "validExt". A missing "validExt" makes
     * StringTokenizer throw NullPointerException.
     */
    public LoadFileProcessor(Hashtable htable) {
    	inputDirectory = (String) htable.get("inputDir");
    	setValidExtentins((String) htable.get("validExt"));
    	
        this.fileInputStreams = new ArrayList();
        this.fileInputStreamsSizeList = new ArrayList();
        this.zipInputStreams = new ArrayList();
        this.zipInputStreamsSizeList = new ArrayList();
        this.notPrcessesList = new ArrayList();   

    }
    
    public void setValidExtentins(String extensions) {
        valid_extensions.clear();
        // Empty tokens between commas are dropped. Tokens are trimmed only when compared.
        StringTokenizer st = new StringTokenizer(extensions, SPRTR);
        while (st.hasMoreTokens()) {
            valid_extensions.add(st.nextToken());
        }
    }

    public static long getFileSize(String source) {
        File f = new File(source);
        // File.length gives 0 for a missing file.
        long len = f.length();
        return len;
    }

    public static String getFileExt(String file) {
        // Text after the last dot of the whole path, so "a/data.tar.gz" gives "gz". A dot in a
        // folder name counts when the file name has none.
        int index = file.lastIndexOf(".");
        if (index == -1)
            return "";

        return file.substring(index + 1);

    }

    public static long getFileSize(ZipEntry ze) {
        long entrySize = ze.getSize();
        // -1 means the entry does not record its size; it is reported as 0.
        if (entrySize == -1) entrySize = 0;
        return entrySize;

    }

    public static long getFileSize(InputStream is) {

        // Counts bytes by reading to the end, then closes the stream, so the stream cannot be read
        // afterwards.
        BufferedInputStream bis = new BufferedInputStream(is);
        byte[] b = new byte[1024];
        int rtn = 0;
        long total = 0;
        while ((rtn != -1) && (!cancelFlag)) {
            try {
                rtn = bis.read(b);
            } catch (IOException ioe) {
                rtn = -1;
            }
            // The final read adds -1, which the +1 below offsets: 1500 bytes read as 1024, 476 and
            // -1 give 1500. After a cancel there is no -1, so the count is one more than the bytes
            // read. The total is a long.
            total = total + rtn;
        }
        total = total + 1;
        try {
            if (bis != null) {
                bis.close();
                bis = null;
            }
        } catch (IOException ioe) {
        }
        return total;
    }

    /** This processes an input file.
     * It does the following:
     *      If the file is a zip or jar archive, adds a stream for each xml or gz entry
     *      If the file is gzipped or xml, adds a stream for the file
     *      Otherwise the file is recorded as not processed.
     * Errors are logged.
     */
    protected void updateInputStreamList(String source) throws Exception {
        String fileType = getFileExt(source);
        // Errors are logged and not rethrown, so one bad file does not stop the rest.
        try {
            if (fileType.equalsIgnoreCase(ZIP_FILE_EXTENSION) || fileType.equalsIgnoreCase(JAR_FILE_EXTENSION)) {
                this.zipInputStreams.addAll(getInputStreamListForZipEntries(source));
            } else if (fileType.equalsIgnoreCase(GZ_FILE_EXTENSION) || fileType.equalsIgnoreCase(GZIP_FILE_EXTENSION)) {
                this.fileInputStreams.add(getInputStream(source, fileType));
                // A second decompressing stream is used for counting, so the stream kept in the
                // list stays unread.
                long size = getFileSize(new GZIPInputStream(new FileInputStream(source)));//get the unzipped file size
                this.fileInputStreamsSizeList.add(new Long(size));
                this.sourceSize = this.sourceSize + size;
            } else if (fileType.equalsIgnoreCase(XML_FILE_EXTENSION)) {
                this.fileInputStreams.add(getInputStream(source, fileType));
                long size = getFileSize(source);
                this.fileInputStreamsSizeList.add(new Long(size));//add the file size
                this.sourceSize = this.sourceSize + size;
            } else {
                // Any other extension is only recorded, never opened.
                notPrcessesList.add(source);
            }
        } catch (Exception e) {
            logSevere(e.getMessage() + " Input stream list size :" + this.fileInputStreams.size());
        }

    }


    /**
     * Get the size of the source
     * @return size
     */
    public long getTotalSouceSize() throws Exception {
        // The first call to any getter scans the input directory; later calls reuse the lists.
        if (!inputStreamsLoaded)
            loadFilesToInputStreams();
        return sourceSize;
    }

    public static InputStream getInputStream(ZipFile zipFile, ZipEntry ze) throws IOException {
        String zipEntryName = ze.getName();
        InputStream bis = null;
        // Only "gz" is decompressed; any other entry, "gzip" included, is returned as stored.
        if (getFileExt(zipEntryName).equalsIgnoreCase(GZ_FILE_EXTENSION))
            bis = (InputStream) new GZIPInputStream(zipFile.getInputStream(ze));
        else
            bis = zipFile.getInputStream(ze);

        return bis;
    }

    public static InputStream getInputStream(String file, String ext) throws Exception {
        if (ext.equalsIgnoreCase(GZ_FILE_EXTENSION) || ext.equalsIgnoreCase(GZIP_FILE_EXTENSION))
            return getGzipInputStream(file);
        else
            return new FileInputStream(file);
    }

    // The file stream is closed when the gzip header can't be read.
    private static InputStream getGzipInputStream(String file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            return new GZIPInputStream(fis);
        } catch (IOException e) {
            fis.close();
            throw e;
        }
    }

    public static InputStream getInputStream(String file) throws IOException {
        String ext = getFileExt(file);
        if (ext.equalsIgnoreCase(XML_FILE_EXTENSION))
            return new FileInputStream(file);
        else if (ext.equalsIgnoreCase(GZ_FILE_EXTENSION) || ext.equalsIgnoreCase(GZIP_FILE_EXTENSION))
            return getGzipInputStream(file);

        // Reached for any extension other than xml, gz and gzip.
        return null;
    }

    /**
     * Returns the last dot-separated token of src, in its own case, when it matches a configured
     * extension ignoring case and outer spaces; otherwise null. "data.XML" with "xml, gz" gives
     * "XML".
     */
    public static String getValidatedFileType(String src) {
        StringTokenizer st = new StringTokenizer(src, ".");
        String extension = "";
        String currentExt = null;
        while (st.hasMoreTokens()) {
            extension = st.nextToken();
        }

        for (int i = 0; i < valid_extensions.size(); ++i) {
            currentExt = (String) valid_extensions.get(i);
            currentExt = currentExt.trim();
            if (extension.equalsIgnoreCase(currentExt)) return extension;

        }

        return null;
    }

    /**
     * returns list of files underneath the specified directory, including
     * subdirectories, that have a valid extension.
     *
     * @param directoryName - Absolute path of the directory
     * @param contents - list of contents in the directory where the file is specified 
     *                   as either a directory or file name 
     * @return List containing an absolute path for each file
     * 
     */
    public static List getAllLoadableFiles(String directoryName, String[] contents) {
        ArrayList loadFiles = new ArrayList();
        // File.list gives null for a plain file, so a file passed as the directory is returned
        // without an extension check.
        if (contents == null) {
            loadFiles.add(directoryName);
        } else {
            for (int i = 0; i < contents.length; ++i) {
                File f = new File(directoryName + File.separator + contents[i]);
                if (!f.isDirectory()) {
                    String s = directoryName + File.separator + f.getName();
                    if (getValidatedFileType(s) != null) loadFiles.add(s);
                } else {
                    List listObj = getAllLoadableFiles(directoryName + File.separator + f.getName(), f.list());
                    for (int j = 0; j < listObj.size(); ++j) {
                        loadFiles.add(listObj.get(j));
                    }
                }

            }
        }
        return loadFiles;
    }

    
    /**
     * returns list of files underneath the specified file or directory
     * that match the pattern specified.
     *
     * @param directory - file or directory; if an existing file it is returned in a list,
     *                    otherwise the list holds the matching files at the level
     *                    of the directory.
     * @param contents - list of contents in the directory where the file is specified
     *                   as either a directory or file name
     * @param filePattern - Pattern that a file name must match
     * @param recursiveFileRetrieve - toggles searching for files in subdirectories below the 
     *                                current directory.
     * @return List containing a list of matching file objects.
     * 
     */
     public static List getFileListMatchingPatterns(final File directory, String[] contents, final Pattern filePattern, final boolean recursiveFileRetrieve) {
	        ArrayList loadFiles = new ArrayList();
	        String s;
	        if (contents == null) {
	            // With null contents, the file itself is returned only when it exists and is not a
	            // directory.
	            if (directory.exists() && !directory.isDirectory()){
	            	loadFiles.add(directory);
	            }
	        } else {
	            for (int i = 0; i < contents.length; ++i) {
	                File f = new File(directory.getAbsolutePath() + File.separator + contents[i]);
	                if (!f.isDirectory()) {
	                    s = f.getName();
	                    Matcher m = filePattern.matcher(s);
	                    // The pattern must match the whole file name, not just a part of it.
	                    if(m.matches()) loadFiles.add(f);
	                } else if(recursiveFileRetrieve){
	                    List listObj = getFileListMatchingPatterns(f, f.list(), filePattern, recursiveFileRetrieve);
	                    for (int j = 0; j < listObj.size(); ++j) {
	                        loadFiles.add(listObj.get(j));
	                    }
	                }

	            }
	        }
	        return loadFiles;
	    }

    
    public List getInputStreamListForZipEntries(String file) throws Exception {
        // The ZipFile stays open, since the returned streams read from it. Only xml and gz entries
        // get a stream, gz ones decompressed.
        ZipFile zf = new ZipFile(file);
        this.zipFiles.add(zf);
        Enumeration zeEnum = zf.entries();
        InputStream is = null;
        ArrayList zipIsList = new ArrayList();
        ArrayList sizeList = new ArrayList();
        long zipSize = 0;
        while (zeEnum.hasMoreElements()) {
            ZipEntry ze = (ZipEntry) zeEnum.nextElement();
            String zipEntryName = ze.getName();
            String fileExtension = getFileExt(zipEntryName);
            if (fileExtension.equalsIgnoreCase(XML_FILE_EXTENSION) || fileExtension.equalsIgnoreCase(GZ_FILE_EXTENSION)) {
                is = getInputStream(zf, ze);
                zipIsList.add(is);

                if (fileExtension.equalsIgnoreCase(XML_FILE_EXTENSION)) {

                    // Size recorded in the entry, 0 if unknown.
                    long size = getFileSize(ze);
                    sizeList.add(new Long(size));
                    zipSize = zipSize + size;

                } else {
                    // Decompresses the entry once more through its own stream, only to count its
                    // size.
                    long size = getFileSize(new GZIPInputStream(zf.getInputStream(ze)));
                    sizeList.add(new Long(size));
                    zipSize = zipSize + size;


                }

            }

        }
        this.zipInputStreamsSizeList.addAll(sizeList);
        this.sourceSize = this.sourceSize + zipSize;
        return zipIsList;
    }

    public List getZipEntryList(String file) throws Exception {
        // Every entry, folders included.
        ZipFile zf = new ZipFile(file);
        Enumeration zeEnum = zf.entries();
        ArrayList zipEntryList = new ArrayList();
        while (zeEnum.hasMoreElements()) {
            ZipEntry ze = (ZipEntry) zeEnum.nextElement();
            zipEntryList.add(ze);

        }
        zf.close();
        return zipEntryList;
    }

    
    public void loadFilesToInputStreams() throws Exception {
        // Calling this again adds every file a second time; the getters call it only while
        // inputStreamsLoaded is false.
        File f = new File(this.inputDirectory);
        List loadFiles = getAllLoadableFiles(this.inputDirectory, f.list());

        for (int i = 0; i < loadFiles.size(); ++i) {
            String source = (String) loadFiles.get(i);
            updateInputStreamList(source);
        }
        this.inputStreamsLoaded = true;
    }

    public void close() throws IOException {
        // Stops at the first close that throws, leaving later streams open.
        for (int i = 0; i < this.fileInputStreams.size(); ++i) {
            InputStream is = (InputStream) this.fileInputStreams.get(i);
            is.close();
        }

        for (int i = 0; i < this.zipInputStreams.size(); ++i) {
            InputStream is = (InputStream) this.zipInputStreams.get(i);
            is.close();
        }

        for (int i = 0; i < this.zipFiles.size(); ++i) {
            ZipFile zf = (ZipFile) this.zipFiles.get(i);
            zf.close();
        }
    }

    public List getLoadableFileInputStreams() throws Exception {
        if (!inputStreamsLoaded) loadFilesToInputStreams();
        return this.fileInputStreams;
    }

    public List getLoadableZipInputStreams() throws Exception {
        if (!inputStreamsLoaded) loadFilesToInputStreams();
        return this.zipInputStreams;
    }

    public List getLoadableFileInflatedSizeList() throws Exception {
        if (!inputStreamsLoaded) loadFilesToInputStreams();
        return this.fileInputStreamsSizeList;
    }

    public List getLoadableZipEntryInflatedSizeList() throws Exception {
        if (!inputStreamsLoaded) loadFilesToInputStreams();

        return this.zipInputStreamsSizeList;
    }

}
