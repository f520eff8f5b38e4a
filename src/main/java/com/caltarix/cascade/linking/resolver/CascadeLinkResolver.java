/*
 * Resolves a link reference to UUID strings in a generic authority by its legacy identifier, by
 * indexed metadata, or by both in turn, as chosen by the useLegacyIdAs setting. setConfiguration
 * sets the mode and registration options. initialize obtains the authority unless setGA supplied
 * one, creates the UUID factory and registers the domain as an identifier type, so both must
 * precede resolveLinkReference. When a lookup fails and the settings allow it, registerNewUUID
 * mints a new UUID and records it for the reference.
 */
package com.caltarix.cascade.linking.resolver;

import com.caltarix.cascade.CascadeException;
import com.caltarix.cascade.filters.TLRFilterBase;
import com.caltarix.cascade.util.GenericAuthorityProvider;
import com.westgroup.publishingservices.Identifier;
import com.westgroup.publishingservices.IdentifierFactoryException;
import com.westgroup.publishingservices.IndexedMetadata;
import com.westgroup.publishingservices.IndexedMetadataFactoryException;
import com.westgroup.publishingservices.genericauthority.DataNotFoundException;
import com.westgroup.publishingservices.genericauthority.GAException;
import com.westgroup.publishingservices.genericauthority.GenericAuthority;
import com.westgroup.publishingservices.uuidgenerator.UUID;
import com.westgroup.publishingservices.uuidgenerator.UUIDException;
import com.westgroup.publishingservices.uuidgenerator.UUIDFactory;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

public class CascadeLinkResolver extends TLRFilterBase implements CascadeLinkResolverInterface{
    private static final String DOMAIN                   = "domain";
    private static final String REGISTER_TARGETS         = "registerTargets";
    private Properties configProps = null;
    private boolean registerTargets = false;
    /**
     * Used only in both mode, where legacyid or indexedMetadata picks how an unresolved reference
     * is registered.
     */
    private String registerType = "";
    private String metadataName = "PRE-REGISTERED-METADATA";
    private boolean ignoreMetadataName = true;
    private boolean  logVerbose               = false;

    String domain;
    GenericAuthority ga             = null;
    UUIDFactory  uuidFactory      = null;
    Properties  props     = null;
    /**
     * Lookup mode, legacyId, indexedMetadata or both, compared without case; an empty configured
     * value falls back to legacyId.
     */
    private String useLegacyIdAs  = "legacyId";

    public void setConfiguration(Properties config) {
        configProps = new Properties();
        configProps.putAll(config);
        if(configProps.get("useLegacyIdAs") != null){
            useLegacyIdAs = configProps.get("useLegacyIdAs").toString();
            if(useLegacyIdAs.equalsIgnoreCase("")){
                useLegacyIdAs = "legacyId";
            }
        }

        if (configProps.get("registerForBothOption") != null){
            registerType = configProps.get("registerForBothOption").toString();
        }
        if(configProps.get("PRE-REGISTERED-METADATA") != null){
            metadataName = configProps.get("PRE-REGISTERED-METADATA").toString();
        }
        if(configProps.get("ignoreMetadataName")!= null){
            // This setting and logVerbose must be stored as Boolean objects, not strings, or the
            // casts fail.
            ignoreMetadataName = (Boolean)config.get("ignoreMetadataName");
        }
        if(configProps.get("logVerbose")!= null){
            logVerbose = (Boolean)configProps.get("logVerbose");
        }
    }


    public void setGA(GenericAuthority genericA) {
        ga = genericA;
    }

    public void initialize(Properties props) throws CascadeException {
        // The caller's Properties object is kept, not copied, so setProperties later writes into
        // it.
        this.props = props;

        //set local properties from the given properties
        domain = props.getProperty(DOMAIN);
        registerTargets = new Boolean(props.getProperty(REGISTER_TARGETS)).booleanValue();


            try {
                // An authority passed in through setGA is reused.
                if(ga ==null)
                    ga = GenericAuthorityProvider.getGenericAuthority();
            } catch(GAException e) {
                super.logSevere("Exception occurred while create Generic Authority. " + e.getMessage());
                throw new CascadeException(e);
            }



        //initialize uuidFactory
        List identifierTypes =null;
        try {
            uuidFactory = new UUIDFactory();

        } catch (Exception e) {
            super.logSevere("Exception occurred while creating UUID Factory.\n" + e.getMessage());
            throw new CascadeException(e);
        }
        //validate domain exists, otherwise create it
        try {
            identifierTypes = ga.getIdentifierTypes();
        } catch(GAException e) {
            super.logSevere("Exception occurred while getting identifier types in Generic Authority.\n" + e.getMessage());
            throw new CascadeException(e);
        }
        // The domain property must be set, since its name is registered as an identifier type when
        // absent.
        if (!identifierTypes.contains(domain)) {
            Properties oProps = new Properties ();
            oProps.setProperty("name", domain.toString());
            try {
                ga.newIdentifierType(oProps);
            } catch(GAException e) {
                super.logSevere("Exception occurred while creating new identifier type in Generic Authority.\n" + e.getMessage());
                throw new CascadeException(e);
            }
        }
    }

    public List resolveLinkReference(String ref) throws CascadeException {
        
        UUID uuid = null;
        List result = new ArrayList();


        // Legacy path: looks the reference up as an identifier in the domain.
        if(useLegacyIdAs.equalsIgnoreCase("legacyId") || useLegacyIdAs.equalsIgnoreCase("both") ){

            try {
                uuid = ga.getUUID(Identifier.createIdentifier(domain, ref));
            } catch (DataNotFoundException e) {
                // A missing identifier is registered only when registerTargets is on and the mode
                // is not both; in both mode the metadata path gets the next try.
                if ( registerTargets && !useLegacyIdAs.equalsIgnoreCase("both") ) {
                    uuid = registerNewUUID(ref, false);
                } else {
                    uuid = null;
                }
            } catch (IdentifierFactoryException e) {
                super.logSevere("Exception occurred while creating new identifier in Generic Authority.\n" + e.getMessage());
                throw new CascadeException(e);
            } catch (GAException e) {
                super.logSevere("Exception occurred while creating new identifier in Generic Authority.\n" + e.getMessage());
                throw new CascadeException(e);
            }
            if (uuid != null){
                result.add(uuid.toString());
            }
        }
        
        //attempt resolution using indexed metadata
        if(useLegacyIdAs.equalsIgnoreCase("indexedMetadata") ||
                (useLegacyIdAs.equalsIgnoreCase("both") && uuid == null)){
            // Runs in indexedMetadata mode, or in both mode when the legacy lookup found nothing;
            // for example mode both with a reference that has no identifier leaves uuid null and
            // comes here.
            try {
                String[] metaValueArray = new String [] {ref};
                String[] metaNameArray = new String [] {metadataName};
                // With ignoreMetadataName on, null names let the reference match as a value under
                // any metadata name; otherwise only under metadataName.
                if(ignoreMetadataName){
                    result.addAll(ga.getUUIDsAllMetadataMatched(domain, null,metaValueArray));
                }else{
                    result.addAll(ga.getUUIDsAllMetadataMatched(domain, metaNameArray,metaValueArray));
                }
            } catch (GAException ge){
                //try to resolve the reference to a new supplied uuid

                if(useLegacyIdAs.equalsIgnoreCase("both") && registerType.equalsIgnoreCase("legacyid")){
                    // Both mode with registerForBothOption legacyid registers the reference itself
                    // as the legacy id.
                    result.add(registerNewUUID(ref, false).toString());
                }else if ((useLegacyIdAs.equalsIgnoreCase("both") && registerType.equalsIgnoreCase("indexedMetadata"))
                        || (useLegacyIdAs.equalsIgnoreCase("indexedMetadata") && registerTargets) ){
                    try{
                        // The new UUID serves as its own legacy id, and the reference is attached
                        // as metadata under metadataName. Failures are logged and raised as a
                        // CascadeException.
                        IndexedMetadata [] indexedMetadataArray = new IndexedMetadata[] {
                                IndexedMetadata.createIndexedMetadata(domain, metadataName, ref)
                        };
                        // The new UUID's own text becomes its identifier, so the reference is
                        // findable only through the metadata added next.
                        UUID newUUID = registerNewUUID(ref, true);
                        ga.newIndexedMetadata(newUUID, domain, indexedMetadataArray);
                        result.add(newUUID.toString());
                    } catch(IndexedMetadataFactoryException ime){
                        logSevere(ime.getMessage());
                        throw new CascadeException(ime);
                    } catch(GAException gae) {
                        logSevere(gae.getMessage());
                        throw new CascadeException(gae);
                    }
                }else{
                    // Any other combination, including indexedMetadata mode without
                    // registerTargets, raises the lookup failure.
                    throw new CascadeException("Metadata Value ="+ ref + " ." + ge);
                }
            } catch (UUIDException uie){
                throw new CascadeException(uie);
            }
        }

        // No match returns null rather than an empty list; AranzadiImageLinkResolution tests for
        // null and empty alike.
        if(result.size()==0){
            return null;
        }
        return result;
    }

    public UUID getUUID(String ref) throws CascadeException {
        UUID uuid = null;

        return uuid;
    }

    public UUID registerNewUUID(String ref, boolean uuidAsLegacyId) throws CascadeException {
        
        UUID uuid = null;
        Identifier identifier = null;
        
        try {
            // The lookup uses the single-string form domain:ref, so domain img and reference A1
            // give img:A1; any failure, not only not-found, leads to minting a new UUID.
            identifier = Identifier.createIdentifier(domain + ":" + ref);
            uuid = ga.getUUID(identifier);
        } catch (Exception e) {

            uuid = uuidFactory.getUUID();
            UUID[] uuidArray = {uuid};

            try {
                // With uuidAsLegacyId the new UUID's own text replaces the reference in the
                // identifier.
                if(uuidAsLegacyId){
                    identifier = Identifier.createIdentifier(domain +  ":" + uuid.toString());
                }else{
                    identifier = Identifier.createIdentifier(domain +  ":" + ref);
                }
                Identifier[] identifierArray = {identifier};
                // One empty metadata string goes with the single UUID and identifier, keeping the
                // three arrays the same length.
                String[] metadataArray = {new String()};
                ga.newIdentifier(uuidArray, identifierArray, metadataArray);
                if(logVerbose){
                    super.logInfo("New UUID " + uuid + " registered for reference " + ref);
                }

            } catch (IdentifierFactoryException idex) {
                super.logSevere("Exception occurred while creating Identifier.\n");
                throw new CascadeException(idex);
            } catch (GAException e1) {
                super.logSevere("Exception occurred while creating new identifier in Generic Authority.\n");
                throw new CascadeException(e1);
            }
        }
        return uuid;
    }

    public void setProperties(Properties props) {
        // Requires initialize first, since this.props is null until then; values go into the
        // Properties object the caller passed to initialize.
        Enumeration enumeration = props.propertyNames();
        while (enumeration.hasMoreElements()){
            String propName = (String) enumeration.nextElement();
            String propValue = props.getProperty(propName);
            this.props.setProperty(propName,propValue);
        }
    }
}
