/*
 * Builds an n-load XML load file for a directory of image and document files, registering each
 * qualifying file with a GenericAuthority under one domain. main parses the options and adds the
 * domain as an identifier type if the authority lacks it. Then, for every directory entry whose
 * extension is in the accepted list, it looks up or creates a UUID keyed by the domain and file
 * name, builds that file's n-metadata block as buffered SAX events, stores the block's text as
 * metadata, commits, and writes an n-document element to the output file. createMetadataBlock
 * (raster images via JAI) and createPDFMetadataBlock (PDF via PdfReader) fill the shared static
 * metadataBuffer, which main resets at the top of each iteration and then replays twice: once into
 * a character buffer for the authority and once into the load file. An optional configuration file
 * supplies a NameDecoder whose indexed metadata createMetadataBlock leaves in the static
 * indexedMetadataArray for main to read.
 */
package com.caltarix.cascade.drivers;

import com.lowagie.text.pdf.PdfReader;
import com.caltarix.cascade.Version;
import com.caltarix.cascade.filters.EnhancedXMLWriterFilter;
import com.caltarix.cascade.util.CommandLineParser;
import com.caltarix.cascade.util.GenericAuthorityProvider;
import com.caltarix.cascade.util.NameDecoder;
import com.caltarix.cascade.util.SAXEventBuffer;
import com.caltarix.cascade.util.SimpleNameValueConfig;
import com.westgroup.publishingservices.uuidgenerator.UUID;
import com.westgroup.publishingservices.uuidgenerator.UUIDFactory;

import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.media.jai.JAI;
import javax.media.jai.RenderedOp;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * <p>A driver class to support creating load file documents for image files.  This driver
 * can handle JPEG, JPG, TIF, TIFF, BMP, GIF, PNG, JBIG, EPS, PDF, and RTF files.</p>
 *
 * <p>The driver accepts the following command-line arguments: the directory containing the images,
 * the output file name, the GenericAuthority domain, a configuration file, the control action,
 * and a boolean to indicate whether or not the filename extensions should be persisted with
 * the GUID (default is <strong>false</strong>).</p>
 */

public class ImagePublisher extends TLRDriverBase {
    /**
     * Path of the load file written by main; defaults to imageDoc.xml when -o is absent.
     */
    private static String outputFilename = null;
    /**
     * Directory to scan; only its direct entries are examined, without recursion, and it defaults
     * to the current directory.
     */
    private static String workingDirectory = null;
    /**
     * Identifier type used for every identifier created and the key passed to the NameDecoder; it
     * is required, and an empty value makes main print the usage text and exit with status 1.
     */
    private static String domain = null;
    /**
     * When false, the text from the last dot on is stripped before the name becomes the identifier
     * value, so photo.jpg registers as photo. Parsed from -e through Boolean, so any value other
     * than true (in any case) means false.
     */
    private static boolean registerExtensions = false;
    /**
     * Holds the SAX events of the current file's n-metadata block; shared by main and both block
     * builders, and cleared with buffering switched on at the start of each file.
     */
    private static SAXEventBuffer metadataBuffer = new SAXEventBuffer();
    /**
     * Reused empty attribute set for every element that carries no attributes.
     */
    private static Attributes emptyAttributeObject = new AttributesImpl();


    /**
     * Path given by -c; an empty value disables the NameDecoder, indexed metadata and every lookup
     * in the configuration table.
     */
    private static String configFile = null;
    /**
     * Name-value pairs read from the configuration file; only set when one is given, then read for
     * the decoder path and the two true/false switches.
     */
    private static Hashtable table = null;

    /**
     * Configuration key naming the file handed to the NameDecoder constructor.
     */
    private static String DECODERCONFIGFILE = "decoderConfigFile";

    /**
     * Configuration key; when its value is true in any case, a NameDecoder failure is logged at
     * info level and the file continues without indexed metadata instead of ending the run.
     */
    private static String CONTINUEONERROR = "continueOnError";

    /**
     * Configuration key; when true in any case, each indexed metadata entry is also written as its
     * own element inside n-metadata.
     */
    private static String OUTPUTINDEXEDMETADATA = "outputIndexedMetadata";

    /**
     * Value stored under DECODERCONFIGFILE; null when the configuration file has no such key.
     */
    private static String decoderConfigFile = null;


    /**
     * Value written to the control attribute of every n-document; taken from -a, defaulting to
     * ADD.
     */
    private static String action = "ADD";


    /**
     * Built only when a configuration file is given, and createMetadataBlock calls it only under
     * that same condition.
     */
    private static com.caltarix.cascade.util.NameDecoder nameDecoder = null;
    /**
     * Indexed metadata for the current file, set by createMetadataBlock and reset to null by main
     * before each file; main hands it to the authority only on the new-identifier path.
     */
    private static com.westgroup.publishingservices.IndexedMetadata[] indexedMetadataArray = null;


    /**
     * <p>Main method handler.  This method processes the passed-in arguments
     * and calls the appropriate code to create and write out the load file.</p>
     *
     * @param args The array of command-line arguments.
     */
    public static void main(String args[]) {
        // Logging has to be ready before any of the log calls below, including those in the usage
        // and error branches.
        setupLogging();

        try {
            // Every option takes a value: -p directory, -o output file, -d domain, -c
            // configuration file, -e extension flag, -a control action.
            CommandLineParser commandLine = new CommandLineParser();
            commandLine.addOption("p", true);
            commandLine.addOption("o", true);
            commandLine.addOption("d", true);
            commandLine.addOption("c", true);   //Config file arguement
            commandLine.addOption("e", true);
            commandLine.addOption("a", true);   //Action for new load domain
            commandLine.parse(args);

            outputFilename = commandLine.getStringValue("o", "imageDoc.xml");
            workingDirectory = commandLine.getStringValue("p", ".");
            registerExtensions = (new Boolean(commandLine.getStringValue("e", "false"))).booleanValue();
            // The empty default makes a missing -d fall into the usage branch just below.
            domain = commandLine.getStringValue("d", "");
            action = commandLine.getStringValue("a", "ADD");

            configFile = commandLine.getStringValue("c", "");

            if (domain.length() == 0) {
                System.out.println(Version.getVersionString());
                System.out.println(
                        "Usage:   java com.caltarix.cascade.drivers.ImagePublisher -p <image directory; optional> -o <output filename; optional> -d <GA domain name; required>");
                System.exit(1);
                return;
            }
        } catch (CommandLineParser.CommandLineParseException e) {
            System.out.println(Version.getVersionString());
            System.out.println(
                    "Usage:   java com.caltarix.cascade.drivers.ImagePublisher -p <image directory; optional> -o <output filename; optional> -d <GA domain name; required>");
            System.exit(1);
            return;
        }

        // Declared outside the try so the finally block can close the authority connection and the
        // output file whatever happens.
        com.westgroup.publishingservices.genericauthority.GenericAuthority genericAuthority = null;
        BufferedWriter outputWriter = null;
        // Set when any exception escapes processing; exit status 1 is deferred until after cleanup
        // in finally.
        boolean failed = false;

        try {
            File dir = new File(workingDirectory);
            // listFiles returns null when the path is not a readable directory; that ends main
            // with only a warning and without setting failed. An existing but empty directory
            // still yields an n-load file with no documents.
            File[] filenames = dir.listFiles();

            if (filenames == null) {
                logWarning("No files are found in working directory (" + workingDirectory + ").");
                return;
            }

            if (genericAuthority == null) {
                genericAuthority = GenericAuthorityProvider.getGenericAuthority();
            }

            // Get a list of existing identifier types
            java.util.List identifierTypes = genericAuthority.getIdentifierTypes();

            // Create a new identifier type if necessary
            if (!identifierTypes.contains(domain)) {
                // Creates the identifier type named by the domain when the authority does not list
                // it yet, before any identifier under it is looked up or created.
                java.util.Properties oProps = new java.util.Properties();
                oProps.setProperty("name", domain.toString());
                genericAuthority.newIdentifierType(oProps);
            }

            // Without a configuration file no NameDecoder is built and no indexed metadata is
            // produced.
            if (configFile != null && !"".equals(configFile)) {
                //Check the config file exists. If not, log an error message and exit.
                File config = new File(configFile);
                if (!config.exists()) {
                    String eMessage = "Configuration file not found.";
                    logSevere(eMessage);
                    // A named but missing configuration file ends the run with status 1 before the
                    // output file is created.
                    System.exit(1);
                    return;
                }

                //Read parameters from config file.
                SimpleNameValueConfig processConfig = new SimpleNameValueConfig(configFile);
                table = processConfig.getConfigTable();

                decoderConfigFile = (String) table.get(DECODERCONFIGFILE);
                nameDecoder = new NameDecoder(decoderConfigFile);

            }

            // Source of fresh UUIDs for files the authority does not know yet.
            UUIDFactory uuidFactory = new UUIDFactory();

            // The load file is written as UTF-8 regardless of the platform default encoding.
            outputWriter = new BufferedWriter(
                    new OutputStreamWriter(
                            new FileOutputStream(outputFilename),
                            "UTF-8"));
            EnhancedXMLWriterFilter xmlOutputFile =
                    new EnhancedXMLWriterFilter(outputWriter);
            // Opens the single n-load root that wraps every n-document; it is closed only after
            // the loop finishes.
            xmlOutputFile.startDocument();
            xmlOutputFile.startElement("", "n-load", "n-load", emptyAttributeObject);

            // Collects the text form of one file's n-metadata block so it can be stored as a
            // string in the authority; reset per file.
            CharArrayWriter metadataBufferWriter = new CharArrayWriter();


            // A second writer over the character buffer, separate from the load-file writer, so
            // the same events can be rendered to a string.
            EnhancedXMLWriterFilter xmlWriter =
                    new EnhancedXMLWriterFilter(new BufferedWriter(metadataBufferWriter));
            // Both attribute sets are reused across files and cleared at the start of each
            // iteration, so attributes from one file do not carry into the next.
            AttributesImpl blobrefAttributeObject = new AttributesImpl();
            AttributesImpl ndocumentAttributeObject = new AttributesImpl();

            for (int i = 0; i < filenames.length; i++) {
                File currentFile = filenames[i];

                // These resets are needed because the buffered events, the character buffer and
                // the indexed metadata would otherwise still hold the previous file's data;
                // buffering is switched on before the block builders record events.
                ndocumentAttributeObject.clear();
                blobrefAttributeObject.clear();
                metadataBufferWriter.reset();
                metadataBuffer.clearEvents();
                indexedMetadataArray = null;
                metadataBuffer.setBuffering(true);

                // The extension is the text after the last dot, so scan.final.TIF gives TIF; a
                // name with no dot yields the whole name, which then matches only if the name
                // itself equals one of the types.
                String fileType = currentFile.getName().substring(currentFile.getName().lastIndexOf(".") + 1, currentFile.getName().length());

                // Entries whose extension is not listed are skipped silently and produce no
                // n-document.
                if (fileType.equalsIgnoreCase("JPG") ||
                        fileType.equalsIgnoreCase("JPEG") ||
                        fileType.equalsIgnoreCase("TIF") ||
                        fileType.equalsIgnoreCase("TIFF") ||
                        fileType.equalsIgnoreCase("BMP") ||
                        fileType.equalsIgnoreCase("GIF") ||
                        fileType.equalsIgnoreCase("PNG") ||
                        fileType.equalsIgnoreCase("JBIG") ||
                        fileType.equalsIgnoreCase("EPS") ||
                        fileType.equalsIgnoreCase("PDF") ||
                        fileType.equalsIgnoreCase("RTF")) {
                    //   Strip file extension, if requested
                    String fileName = null;

                    // Strips from the last dot, so report.v2.pdf becomes report.v2; two files
                    // differing only in extension then map to the same identifier.
                    if (!registerExtensions) {
                        int typeIndex = currentFile.getName().lastIndexOf(".");
                        fileName = currentFile.getName().substring(0, typeIndex);
                    } else {
                        fileName = currentFile.getName();
                    }

                    com.westgroup.publishingservices.Identifier id =
                            com.westgroup.publishingservices.Identifier.createIdentifier(domain, fileName);
                    UUID uuid = null;

                    try {
                        // For a known identifier the UUID is reused and its properties are set
                        // with the freshly built metadata; an unknown identifier raises
                        // DataNotFoundException and goes to the creation path in the catch below.
                        uuid = genericAuthority.getUUID(id);
                        UUID[] uuidArray = { uuid };
                        // The property set repeats the identifier type and value alongside the
                        // metadata text.
                        java.util.Properties[] props = new java.util.Properties[1];
                        props[0] = new java.util.Properties();
                        props[0].setProperty("type", domain);
                        props[0].setProperty("value", fileName);

                        // The buffered events are rendered into the character buffer, and flush
                        // pushes them through the BufferedWriter; without it toString would read
                        // an incomplete block.
                        if (fileType.equalsIgnoreCase("PDF")) {

                            blobrefAttributeObject.addAttribute("", "type", "type", "", "application/" + fileType.toLowerCase());
                            createPDFMetadataBlock(currentFile);
                            metadataBuffer.dumpEvents(xmlWriter);
                            xmlWriter.flush();
                            props[0].setProperty("metadata", metadataBufferWriter.toString());
                        } else if (fileType.equalsIgnoreCase("EPS") ||
                                fileType.equalsIgnoreCase("RTF")) {

                            blobrefAttributeObject.addAttribute("", "type", "type", "", "application/" + fileType.toLowerCase());
                            // EPS and RTF record no events, so the authority stores a literal
                            // empty n-metadata element while the load file's n-document for these
                            // types gets no n-metadata at all.
                            props[0].setProperty("metadata", "<n-metadata/>");
                        } else {

                            // The blob type uses the lower-cased extension, so TIF gives image/tif
                            // here, while md.image.format inside the block maps TIF to image/tiff.
                            blobrefAttributeObject.addAttribute("", "type", "type", "", "image/" + fileType.toLowerCase());
                            createMetadataBlock(uuid, currentFile);
                            metadataBuffer.dumpEvents(xmlWriter);
                            xmlWriter.flush();
                            props[0].setProperty("metadata", metadataBufferWriter.toString());
                        }

                        genericAuthority.setUUIDProperties(uuidArray, props);
                    } catch (com.westgroup.publishingservices.genericauthority.DataNotFoundException e) {
                        // A fresh UUID is generated before the block is built, so md.blobref.guid
                        // in the stored metadata matches the UUID registered just below.
                        uuid = uuidFactory.getUUID();
                        UUID[] uuidArray = { uuid };
                        com.westgroup.publishingservices.Identifier[] identifierArray = { id };
                        String[] metadataArray = new String[1];

                        if (fileType.equalsIgnoreCase("PDF")) {

                            blobrefAttributeObject.addAttribute("", "type", "type", "", "application/" + fileType.toLowerCase());
                            createPDFMetadataBlock(currentFile);
                            metadataBuffer.dumpEvents(xmlWriter);
                            xmlWriter.flush();
                            metadataArray[0] = metadataBufferWriter.toString();
                        } else if (fileType.equalsIgnoreCase("EPS") ||
                                fileType.equalsIgnoreCase("RTF")) {

                            blobrefAttributeObject.addAttribute("", "type", "type", "", "application/" + fileType.toLowerCase());
                            metadataArray[0] = "<n-metadata/>";
                        } else {

                            blobrefAttributeObject.addAttribute("", "type", "type", "", "image/" + fileType.toLowerCase());
                            createMetadataBlock(uuid, currentFile);
                            metadataBuffer.dumpEvents(xmlWriter);
                            xmlWriter.flush();
                            metadataArray[0] = metadataBufferWriter.toString();
                        }

                        // Registers the identifier under the new UUID together with its metadata
                        // text in one call.
                        genericAuthority.newIdentifier(uuidArray, identifierArray, metadataArray);

                        // Indexed metadata is stored only for newly created identifiers, only with
                        // a configuration file, and only when createMetadataBlock set the array,
                        // so PDF, EPS and RTF files never get it.
                        if (configFile != null && !"".equals(configFile) && indexedMetadataArray != null)
                        {
                            genericAuthority.newIndexedMetadata(uuid, id, indexedMetadataArray);
                        }
                    }
                    // A commit is issued for each file, after either the update path or the
                    // creation path.
                    genericAuthority.commitTxn();

                    // The n-document carries the file's UUID as guid plus the control action; its
                    // content is the metadata events, a blobref.uuid holding the same UUID and an
                    // empty n-blobref.
                    ndocumentAttributeObject.addAttribute("", "guid", "guid", "", uuid.toString());
                    ndocumentAttributeObject.addAttribute("", "control", "control", "", action);
                    xmlOutputFile.startElement("", "n-document", "n-document", ndocumentAttributeObject);
                    // Replays the same events already rendered into the character buffer, this
                    // time into the load file.
                    metadataBuffer.dumpEvents(xmlOutputFile);
                    xmlOutputFile.startElement("", "blobref.uuid", "blobref.uuid", emptyAttributeObject);

                    xmlOutputFile.characters(uuid.toString().toCharArray(), 0, uuid.toString().length());
                    xmlOutputFile.endElement("", "blobref.uuid", "blobref.uuid");


                    // The filename attribute keeps the full name with its extension whatever
                    // registerExtensions says, and follows the type attribute added earlier in
                    // this iteration.
                    blobrefAttributeObject.addAttribute("", "filename", "filename", "", currentFile.getName());
                    xmlOutputFile.startElement("", "n-blobref",
                            "n-blobref", blobrefAttributeObject);
                    xmlOutputFile.endElement("", "n-blobref", "n-blobref");
                    xmlOutputFile.endElement("", "n-document", "n-document");
                }
            }

            // Reached only when every file succeeded; an exception skips the closing tags and goes
            // straight to the catch.
            xmlOutputFile.endElement("", "n-load", "n-load");
            xmlOutputFile.endDocument();
        } catch (Exception e) {
            // Any failure, such as an unreadable image or a NameDecoder error, stops the whole
            // run, and no later files are processed.
            logSevere(e.getMessage(), e);
            failed = true;
        } finally {
            // Cleanup runs on success, on failure and on the early return for a missing directory;
            // the connection is closed through the provider rather than the local reference.
            if (genericAuthority != null) {
                try {
                    GenericAuthorityProvider.closeGenericAuthority();
                } catch (com.westgroup.publishingservices.genericauthority.GAException e) {
                    logSevere("Exception occured closing GenericAuthority connection.", e);
                }
                genericAuthority = null;
            }
            // Closing the writer also flushes the buffered tail of the load file.
            if (outputWriter != null) {
                try {
                    outputWriter.close();
                } catch (IOException e) {
                    logSevere("Exception occured closing output file.", e);
                }
            }
        }

        // Exit status 1 is raised only after finally, so the connection and file are closed first.
        if (failed) {
            System.exit(1);
        }
    }

    /**
     * Appends an image's n-metadata block to metadataBuffer: the UUID, pixel height and width read
     * through JAI's fileload operation, the file size in bytes, the fixed unit pixels and a format
     * string. When a configuration file is set, indexed metadata from the NameDecoder follows.
     * Failures are thrown as SAXException, which ends main's run.
     */
    private static void createMetadataBlock(UUID uuid, File file)
            throws org.xml.sax.SAXException {
        RenderedOp image = null;
        try {
            // A file whose canonical path cannot be resolved fails before any event is buffered.
            image = JAI.create("fileload", file.getCanonicalPath());
        } catch (IOException e1) {
            logSevere("Exception occured while creating RenderedOp object.\n" +
                    e1.getMessage(), e1);
            throw new SAXException(e1);
        }

        metadataBuffer.startElement("", "n-metadata", "n-metadata",
                emptyAttributeObject);


        metadataBuffer.startElement("", "md.blobref.guid", "md.blobref.guid",
                emptyAttributeObject);
        metadataBuffer.characters(uuid.toString().toCharArray(), 0,
                uuid.toString().length());
        metadataBuffer.endElement("", "md.blobref.guid", "md.blobref.guid");

        try {
            // Errors while reading the dimensions are rewrapped as a SAXException mentioning a
            // possibly bad image file, and the RenderedOp is disposed in either case.
            String height = Integer.toString(image.getHeight());
            metadataBuffer.startElement("", "md.image.height",
                    "md.image.height", emptyAttributeObject);
            metadataBuffer.characters(height.toCharArray(), 0, height.length());
            metadataBuffer.endElement("", "md.image.height", "md.image.height");


            String mdWidth = Integer.toString(image.getWidth());
            metadataBuffer.startElement("", "md.image.width", "md.image.width",
                    emptyAttributeObject);
            metadataBuffer.characters(mdWidth.toCharArray(), 0, mdWidth.length());
            metadataBuffer.endElement("", "md.image.width", "md.image.width");
        } catch (Exception e) {
            throw new SAXException("Error reading image metadata.  Possibly a bad image file",
                    e);
        } finally {
            image.dispose();
        }

        // The byte count comes from the file system length, not from the decoded image.
        String mdBytes = Long.toString(file.length());
        metadataBuffer.startElement("", "md.image.bytes", "md.image.bytes",
                emptyAttributeObject);
        metadataBuffer.characters(mdBytes.toCharArray(), 0, mdBytes.length());
        metadataBuffer.endElement("", "md.image.bytes", "md.image.bytes");

        String mdUnit = "pixels";
        metadataBuffer.startElement("", "md.image.units", "md.image.units",
                emptyAttributeObject);
        metadataBuffer.characters(mdUnit.toCharArray(), 0, mdUnit.length());
        metadataBuffer.endElement("", "md.image.units", "md.image.units");

        String mdType = file.getName().substring(file.getName().lastIndexOf(".") +
                1, file.getName().length());
        String mdFormat = null;

        // Only JPG and TIF are mapped to standard subtypes; any other extension is appended as
        // written, so TIFF gives image/TIFF and tiff gives image/tiff.
        if (mdType.equalsIgnoreCase("JPG")) {
            mdFormat = "image/jpeg";
        } else if (mdType.equalsIgnoreCase("TIF")) {
            mdFormat = "image/tiff";
        } else {
            mdFormat = "image/" + mdType;
        }

        metadataBuffer.startElement("", "md.image.format", "md.image.format",
                emptyAttributeObject);
        metadataBuffer.characters(mdFormat.toCharArray(), 0, mdFormat.length());
        metadataBuffer.endElement("", "md.image.format", "md.image.format");


        //Performing operations for setting indexed metadata
        if (configFile != null && !"".equals(configFile))
        {
            // Starts empty, so when a decoder failure is tolerated the array built below has zero
            // entries rather than being null.
            ArrayList indexedMetadataList = new ArrayList();
            try
            {
                List tempList = nameDecoder.getIndexedMetadata(domain, file.getName());
                indexedMetadataList.addAll(tempList);
            }
            catch (com.caltarix.cascade.CascadeException e)
            {
                // A missing continueOnError key counts as false, so by default a decoder failure
                // ends the run.
                String continueAfterError = (String)table.get(CONTINUEONERROR);
                if (!"true".equalsIgnoreCase(continueAfterError))
                {
                    String eMessage = "Utility class NameDecoder failed for file name: " + file.getName();
                    logSevere(eMessage);
                    throw new SAXException(eMessage);
                }
                String eMessage = "Utility class NameDecoder failed for file name: " + file.getName();
                logInfo(eMessage);

            }
            if (indexedMetadataList != null) {
                indexedMetadataArray = new com.westgroup.publishingservices.IndexedMetadata[indexedMetadataList.size()];
                // toArray fills the pre-sized array, giving the typed array that main later hands
                // to the authority.
                indexedMetadataArray = (com.westgroup.publishingservices.IndexedMetadata[])indexedMetadataList.toArray(indexedMetadataArray);

                // A missing key means the entries are still kept for the authority but not written
                // into n-metadata.
                String writeIndexedMetadata = (String)table.get(OUTPUTINDEXEDMETADATA);
                if ("true".equalsIgnoreCase(writeIndexedMetadata))
                {
                    //Write the indexed metadata elements to the metadata buffer
                    String indexedMetadataString = null;
                    int index = 0;
                    int index2 = 0;
                    String indexedMetadataElementName = null;
                    String indexedMetadataElementValue = null;

                    for (int i = 0; i < indexedMetadataList.size(); i++) {
                        indexedMetadataString = indexedMetadataArray[i].toString();
                        // Each entry's text is split at its first two colons: the middle part
                        // becomes the element name and everything after the second colon the text,
                        // so a:b:c yields element b holding c. Text with fewer than two colons
                        // makes substring throw, which ends the run through main's catch.
                        index = indexedMetadataString.indexOf(":");
                        index2 = indexedMetadataString.indexOf(":", index + 1);
                        indexedMetadataElementName = indexedMetadataString.substring(index + 1, index2);
                        indexedMetadataElementValue = indexedMetadataString.substring(index2 + 1);

                        metadataBuffer.startElement("", indexedMetadataElementName,
                                indexedMetadataElementName, emptyAttributeObject);
                        metadataBuffer.characters(indexedMetadataElementValue.toCharArray(), 0, indexedMetadataElementValue.length());
                        metadataBuffer.endElement("", indexedMetadataElementName,
                                indexedMetadataElementName);
                    }
                }
            }
        }

        // Closed after any indexed elements, so they sit inside n-metadata.
        metadataBuffer.endElement("", "n-metadata", "n-metadata");
    }

    /**
     * Appends a PDF's n-metadata block to metadataBuffer, nested as img.md.block and
     * img.md.pdf.block, holding the fixed format application/pdf, the PDF version character, the
     * byte length PdfReader reports and the page count. Unlike the image block it carries no UUID
     * and no indexed metadata, so it is identical on main's update and creation paths.
     */
    private static void createPDFMetadataBlock(File file)
            throws org.xml.sax.SAXException {

        // Write array of metadata buffer events:
        // START n-metadata
        metadataBuffer.startElement("", "n-metadata", "n-metadata", emptyAttributeObject);

        //     START img.md.block
        metadataBuffer.startElement("", "img.md.block", "img.md.block", emptyAttributeObject);


        //        START img.md.image.format
        String mdFormat = "application/pdf";
        metadataBuffer.startElement("", "img.md.image.format", "img.md.image.format", emptyAttributeObject);
        metadataBuffer.characters(mdFormat.toCharArray(), 0, mdFormat.length());
        metadataBuffer.endElement("", "img.md.image.format", "img.md.image.format");


        //        START img.md.pdf.block
        metadataBuffer.startElement("", "img.md.pdf.block", "img.md.pdf.block", emptyAttributeObject);


        // Compute the PDF file specific metadata...
        PdfReader pfInput = null;
        try {
            // The reader is opened only after the outer start elements are buffered; a read
            // failure is rethrown as a SAXException and ends main's run.
            pfInput = new PdfReader(file.getCanonicalPath());
        } catch (IOException e1) {
            logSevere("Exception occured while creating PdfReader object.\n" +
                    e1.getMessage(), e1);
            throw new SAXException(e1);
        }


        //        START img.md.app.version
        char pdfVersion = pfInput.getPdfVersion();
        // The version is a single character, which becomes the whole element text.
        String version = Character.toString(pdfVersion);
        metadataBuffer.startElement("", "img.md.app.version", "img.md.app.version", emptyAttributeObject);
        metadataBuffer.characters(version.toCharArray(), 0, version.length());
        metadataBuffer.endElement("", "img.md.app.version", "img.md.app.version");

        //        START img.md.image.bytes
        int length = pfInput.getFileLength();
        // The byte count comes from PdfReader's own file length rather than File.length as used
        // for images.
        String bytes = Integer.toString(length);
        metadataBuffer.startElement("", "img.md.image.bytes", "img.md.image.bytes", emptyAttributeObject);
        metadataBuffer.characters(bytes.toCharArray(), 0, bytes.length());
        metadataBuffer.endElement("", "img.md.image.bytes", "img.md.image.bytes");

        //        START img.md.image.pages
        int numberOfPages = pfInput.getNumberOfPages();
        String pageCount = Integer.toString(numberOfPages);
        metadataBuffer.startElement("", "img.md.image.pages", "img.md.image.pages", emptyAttributeObject);
        metadataBuffer.characters(pageCount.toCharArray(), 0, pageCount.length());
        metadataBuffer.endElement("", "img.md.image.pages", "img.md.image.pages");
        //        END img.md.image.pages

        //     END img.md.pdf.block
        metadataBuffer.endElement("", "img.md.pdf.block", "img.md.pdf.block");

        //     END img.md.block
        metadataBuffer.endElement("", "img.md.block", "img.md.block");

        // END n-metadata
        metadataBuffer.endElement("", "n-metadata", "n-metadata");
    }
}
