/*
 * Resolves a link reference to UUIDs in two stages. It first delegates to an inner
 * CascadeLinkResolver. Only when that yields null or an empty list does it decode the reference
 * into indexed metadata with NameDecoder and ask the generic authority for images matching all of
 * it. The matched images are grouped by a key built from their own metadata, and one group is
 * chosen by document language, then spa, then nul, then first seen. initialize must run before
 * resolveLinkReference, since it builds the decoder, opens the authority and hands it to the inner
 * resolver, and per-call results live in instance fields that each call overwrites.
 */
package com.caltarix.cascade.linking.resolver;

import com.caltarix.cascade.CascadeException;
import com.caltarix.cascade.filters.TLRFilterBase;
import com.caltarix.cascade.util.GenericAuthorityProvider;
import com.caltarix.cascade.util.NameDecoder;
import com.westgroup.publishingservices.IndexedMetadata;
import com.westgroup.publishingservices.genericauthority.GAException;
import com.westgroup.publishingservices.genericauthority.GenericAuthority;
import com.westgroup.publishingservices.uuidgenerator.UUID;
import com.westgroup.publishingservices.uuidgenerator.UUIDException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

/**
 * This class is the implementation that supports the generic authority resolution
 * Where references to simple images name need decoded with the help of
 * the name decoder prior to the GA operations where needed.
 */
public class AranzadiImageLinkResolution extends TLRFilterBase implements CascadeLinkResolverInterface {
    public boolean mwStubRC = false;
    private String decoderConfigFile = null;   // filename used to initialize decoder class
    private String reference = null;
    private boolean isInitialized = false;    // true if initialize() has been called
    private String domain = null;             // name of metadata domain
    /**
     * Reset by callGA to the authority's matches for the decoded metadata; it stays an empty list
     * when the match call throws GAException.
     */
    private List uuidCandidates = null;         // list of uuid's matching the decoded metadata

    /**
     * Group chosen by callGA and returned by resolveLinkReference on the fallback path; it holds
     * UUID objects, while the inner resolver's list holds strings.
     */
    private List uuidsSelected       = new ArrayList();  // selected uuid's to return
    private ArrayList indexedMetadataList = null;  // list of indexed metadata records returned by the name decoder
    private GenericAuthority ga             = null;
    /**
     * Array form of the decoder output, written by callDecoder and read by callGA, so callDecoder
     * must run first for each reference.
     */
    private IndexedMetadata indexedMetadataArray[] = null;
    private NameDecoder      nameDecoder            = null;

    private String LANGUAGE = "language";
    private String DOMAIN = "domain";
    private Properties configProps = null;
    private static String REGISTER_TARGETS = "registerTargets";
    public static String DECODER_FILE_PATH_NAME = "decoderFilePath";
    public static String NEW_LINE = System.getProperty("line.separator");
    public static String NO_CANDIDATES_FOUND = "No uuids matched for the following indexed metadata domain name and values:";
    /**
     * Tried first for every reference; it shares this class's generic authority when initialize
     * has one to pass on.
     */
    CascadeLinkResolver genericResolver = new CascadeLinkResolver();

    // fields used for image context comparisons
    private String  imageLanguage                = null; // language of context item currently being evaluated
    private String  saveLanguage                 = null;
    private boolean registerTargets              = false;
    Properties props = null;

    /**
     * Copies the given properties into this resolver's properties.
     * @param props
     */
    public void setProperties(Properties props) {
        // Writes into this.props, which only initialize creates, so initialize must be called
        // first; the values override the defaults copied from initialize's argument and reach only
        // this object, not the inner resolver, which keeps the original Properties.
        Enumeration enumeration = props.propertyNames();
        while (enumeration.hasMoreElements()){
            String propName = (String) enumeration.nextElement();
            String propValue = props.getProperty(propName);
            this.props.setProperty(propName,propValue);
        }
    }

    public void setConfiguration(Properties config){
        // Configuration applies only to the inner resolver, which uses it to choose between legacy
        // id and metadata lookup.
        genericResolver.setConfiguration(config);
    }

    public List resolveLinkReference(String ref) throws CascadeException {
        List uuids= null;
        try {
            uuids = genericResolver.resolveLinkReference(ref);
            // The inner resolver returns null when nothing matched, so both null and empty trigger
            // the decoder fallback.
            if ((uuids == null) || (uuids.size()==0)){
                //calls the namedecoder class here - returns list of indexedMetadata
                callDecoder(ref);
                try{
                    //calls the ga to return the appropriate uuid list based on the indexed metadata list returned above
                    callGA();
                }catch (UUIDException ue) {
                    throw new CascadeException(ue);
                }catch (GAException e) {
                    throw new CascadeException(e);
                }
                // callGA leaves its choice in uuidsSelected, which is empty when no candidate
                // group was chosen.
                uuids = uuidsSelected;
            }
            return uuids;
        } catch (CascadeException e) {
            throw new CascadeException(e);
        }
    }

    public void initialize(Properties props) throws CascadeException {

        // new Properties(props) uses the argument as defaults, so later setProperties calls change
        // this copy without touching the caller's object.
        this.props = new Properties(props);
        decoderConfigFile   = this.props.getProperty(DECODER_FILE_PATH_NAME);
        domain = this.props.getProperty(DOMAIN);
        // Boolean parsing gives true only for the text true in any case; a missing value gives
        // false.
        registerTargets = new Boolean(this.props.getProperty(REGISTER_TARGETS)).booleanValue();


        //====> begin set ga.
        if ((domain != null) && ( !domain.equals("") )){
            try { //throws GAException
                openGA();
            }catch (GAException e){
                throw new CascadeException(e);
            }
        }
        //<==== end set ga.

        //****************** creating nameDecoder object.****************************

        if (decoderConfigFile != null){
            // Without a decoderFilePath no decoder is built, and the fallback through callDecoder
            // depends on one.
            try{
                nameDecoder = new NameDecoder(decoderConfigFile);
            }catch(Exception e){
                logSevere("Decoder config file path " + decoderConfigFile + " is invalid." + " Current Directory "+System.getProperty("user.dir"), e);
                throw new CascadeException("Decoder config file path " + decoderConfigFile + " is invalid." + " Current Directory "+System.getProperty("user.dir"), e);
            }
        }
        //***************** nameDecoder object created.************************************
        if (ga != null){
            // Passing the instance before genericResolver.initialize lets the inner resolver reuse
            // it instead of fetching another.
            genericResolver.setGA(ga);
        }
        // The inner resolver receives the caller's original Properties, not this.props.
        genericResolver.initialize(props);
        isInitialized = true;
    }

    /**
     * Call decoder with the reference name and link domain.
     * Retrieve results from decoder which will be in the
     * format of IndexedMetadata objects in an ArrayList.
     */
    private void callDecoder(String ref) throws CascadeException {
        // A fresh list per call keeps entries from an earlier reference out of this one.
        indexedMetadataList   =   new ArrayList();

        try{
            //get image metadata list
            List tempList = nameDecoder.getIndexedMetadata(domain, ref);
            indexedMetadataList.addAll(tempList);
        }catch(CascadeException e){
            String eMessage = "Utility class NameDecoder failed for reference name: " + ref;
            logSevere(eMessage + e );
            throw new CascadeException(eMessage, e);
        }

        if (indexedMetadataList != null) {
            //copy indexedMetadataList arraylist to indexedMetadataArray
            indexedMetadataArray = new IndexedMetadata[ indexedMetadataList.size()];
            indexedMetadataArray = (IndexedMetadata[]) indexedMetadataList.toArray(indexedMetadataArray);
        }
    }

    /*************************************************************************************/
    /*
    * opens generic authority.  A new one will be obtained if one has not
    * already been set, and the domain is registered as an identifier type
    * if it does not exist yet.
    */
    public void openGA() throws GAException {
        // Does nothing when an authority is already held, which also skips the identifier-type
        // check.
        if (ga == null){
            try {

                if (ga == null ) {
                    ga = GenericAuthorityProvider.getGenericAuthority();
                }

                List identifierTypes = ga.getIdentifierTypes();
                // Registers the domain as an identifier type only when the authority does not list
                // it yet.
                if (!identifierTypes.contains(domain)){
                    Properties oProps = new Properties ();
                    oProps.setProperty("name", domain.toString());
                    ga.newIdentifierType(oProps);
                }
            }catch (GAException e) {
                logSevere("Error opening generic authority: " + e);
                throw new GAException("Error opening generic authority: " + e);
            }
        }
    }

    public void closeGA() throws GAException {
        if (ga != null){
            try{
                // Closes through the provider rather than through the held ga reference.
                GenericAuthorityProvider.closeGenericAuthority();
            }catch (GAException e) {
                logSevere("Error closing generic authority: " + e.getMessage());
                throw(e);
            }
        }
    }

    public void callGA () throws UUIDException, GAException, CascadeException{
        String imName;
        String imValue;
        boolean refHasArticleId = false;


        //clear and reallocate uuid array to return
        uuidsSelected = new ArrayList();

        // Records whether the decoded reference carries an article.id; each candidate image must
        // agree on this later.
        for (int i=0; i<indexedMetadataArray.length; i++){
            IndexedMetadata im = indexedMetadataArray[i];
            imName = im.getName();
            if (imName.equals("article.id")){
                refHasArticleId = true;
            }
        }


        // Pre-set to an empty list so that when the match call throws GAException the code below
        // sees zero candidates and logs instead of failing.
        uuidCandidates = new ArrayList();
        try{
            uuidCandidates = ga.getUUIDsAllMetadataMatched(indexedMetadataArray);
        }catch (com.westgroup.publishingservices.genericauthority.GAException e){
            String errorStr = NO_CANDIDATES_FOUND;
            for (int i=0; i<indexedMetadataArray.length; i++){
                errorStr += " Name: " + indexedMetadataArray[i].getName() + " Value: " + indexedMetadataArray[i].getValue() + " Domain: " + indexedMetadataArray[i].getDomain() + NEW_LINE;
            }
            logInfo(errorStr);
        } catch (UUIDException u){
            logSevere(u.getMessage());
            throw u;
        }

        if (uuidCandidates != null) {
            // The document language comes from the idioma property first, then from language.
            String docLanguage = props.getProperty("idioma");
            if (docLanguage == null)
                docLanguage = props.getProperty("language");
            if (docLanguage == null)
            {
                // report only the first metadata entry before failing
                String err = "Could not determine language context of image for: ";
                // The throw sits inside the loop, so only the first metadata entry is reported;
                // with a zero-length array the loop does not run and no exception is raised.
                for (int i=0;i<indexedMetadataArray.length;i++)
                {
                    err += " Name: " + indexedMetadataArray[i].getName() +
                            " Value: " + indexedMetadataArray[i].getValue() +
                            " Domain: "+ indexedMetadataArray[i].getDomain() + NEW_LINE;
                    logInfo(err);
                    throw new CascadeException(err);
                }
            }


            //create a couple selection variables
            /*
            * HashMap "metaKeyMap" holds matched uuid lists.
            * The key is a concatenation of the image's marginal number,
            * article id, image number and language.
            */
            String  firstKey = null;
            String  spaKey   = null;
            String  nulKey   = null;
            String  matchKey = null;

            HashMap metaKeyMap = new HashMap();   // will hold ArrayList of uuid under a metadata key
            // With no candidates the message is logged after each entry is appended, and
            // uuidsSelected stays empty.
            if (uuidCandidates.size() == 0) {
                String errorStr = NO_CANDIDATES_FOUND;
                for (int i=0; i<indexedMetadataArray.length; i++){
                    errorStr += " Name: " + indexedMetadataArray[i].getName() + " Value: " + indexedMetadataArray[i].getValue() + " Domain: " + indexedMetadataArray[i].getDomain() +  NEW_LINE;
                    logInfo(errorStr);
                }
            } else{
                for (int i=0; i<uuidCandidates.size(); i++){
                    UUID imgUUID = (UUID) uuidCandidates.get(i);
                    imageLanguage = "";
                    String imageMarginalNumber = "";
                    String imageNumber         = "";
                    String metaKey = "";
                    String imageArticleId = "";
                    boolean imageHasArticleId = false;
                    boolean imageIsCandidate = false;

                    try{
                        // Reads each candidate's own metadata in this domain to learn its marginal
                        // number, image number, article id and language; names not found leave
                        // empty strings.
                        List tempList = ga.getIndexedMetadata(imgUUID, domain);
                        for (int metaIndex=0; metaIndex<tempList.size(); metaIndex++){
                            IndexedMetadata im = (IndexedMetadata) tempList.get(metaIndex);

                            imName = im.getName();
                            imValue = im.getValue();
                            if (imName.equals("marginal.number")){
                                imageMarginalNumber = imValue;
                            }else if (imName.equals("image.number")){
                                imageNumber = imValue;
                            }else if (imName.equals("article.id")){
                                imageArticleId = imValue;
                                imageHasArticleId = true;
                            }else if (imName.equals("language")){
                                imageLanguage = imValue ;
                            }
                        }
                        // An image qualifies only when it and the reference both have, or both
                        // lack, an article.id.
                        if (refHasArticleId && imageHasArticleId){
                            imageIsCandidate = true;
                        }else if (!refHasArticleId && !imageHasArticleId){
                            imageIsCandidate = true;
                        }

                        if (imageIsCandidate){
                            // Example: marginal number 12, no article id, image number 3 and
                            // language spa give the key 123spa, so images with the same values
                            // share one group.
                            metaKey = imageMarginalNumber + imageArticleId + imageNumber + imageLanguage;

                            //place the uuid metadata into a hash of metadata content
                            //for possible return later
                            if (metaKeyMap.containsKey(metaKey)) {
                                ArrayList guidList = (ArrayList) metaKeyMap.get(metaKey);
                                guidList.add(imgUUID);
                                //remove previous version
                                metaKeyMap.remove(metaKey);
                                //now add newer version
                                metaKeyMap.put(metaKey,guidList);
                            }else { // new image not in map
                                ArrayList guidList = new ArrayList();
                                guidList.add(imgUUID);
                                metaKeyMap.put(metaKey,guidList);
                            }

                            //set image candidate group head keys used for selection
                            if (firstKey == null)  firstKey = metaKey;
                            if (imageLanguage.equals("spa") && spaKey == null)  spaKey = metaKey;
                            else if (imageLanguage.equals("nul") && nulKey == null)  nulKey = metaKey;
                            if (docLanguage != null ){
                                // A group whose language equals the document language becomes the
                                // match; a later such group replaces an earlier one.
                                if (docLanguage.equals(imageLanguage)){
                                    if ( ( (imageArticleId.equals("")) && (!refHasArticleId) )
                                    || ( (imageArticleId.length()>0) && (refHasArticleId) )     ){
                                        matchKey = metaKey;
                                    }
                                }
                            }
                        }
                    }catch (com.westgroup.publishingservices.genericauthority.GAException e){
                        // Any metadata read failure aborts the whole selection rather than
                        // skipping that candidate.
                        logSevere("Error processing link candidates: " + e);
                        throw new GAException("Error processing link candidates: " + e);
                    }
                }

                // Selection order is document-language match, then spa only when no nul group
                // exists, then nul, then the first group; each step runs only while nothing is
                // selected. Example: document language cat with groups in spa and nul picks the
                // nul group.
                if ( matchKey != null)
                    uuidsSelected = (ArrayList) metaKeyMap.get(matchKey);
                if ( (uuidsSelected.isEmpty()) && ( (spaKey != null) && (nulKey == null) ) )
                    uuidsSelected = (ArrayList) metaKeyMap.get(spaKey);
                if ( (uuidsSelected.isEmpty()) && ( (nulKey != null))  )
                    uuidsSelected = (ArrayList) metaKeyMap.get(nulKey);
                if ( (uuidsSelected.isEmpty()) && (firstKey != null) )
                    uuidsSelected = (ArrayList) metaKeyMap.get(firstKey);
            }
        }else{
            // Reached when the match call returned null.
            String errorStr = NO_CANDIDATES_FOUND;
            for (int i=0; i<indexedMetadataArray.length; i++){
                errorStr += " Name: " + indexedMetadataArray[i].getName() + " Value: " + indexedMetadataArray[i].getValue() + " Domain: " + indexedMetadataArray[i].getDomain() +  NEW_LINE;
            }
            logInfo(errorStr);
        }
    }


}
