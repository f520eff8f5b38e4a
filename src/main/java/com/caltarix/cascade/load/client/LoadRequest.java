/*
 * Holds the fields of one load request: dataset names and their locations, a resource name, a
 * collaboration key, a target collection and a variant. A request starts either empty, with blank
 * strings and four-slot arrays, or from values passed to the second constructor, and each setter
 * then replaces one field whole. equals and hashCode both work over the same six fields.
 */
package com.caltarix.cascade.load.client;

import java.util.Arrays;

/**
 * <p><b>Title:</b>
 * LoadRequest
 * </p>
 * <p><b>Description:</b>
 * This corresponds to  a typical load request on the remote side. By default it holds 4 file names and locations.
 * The load request can be to NOVUS or LTC
 * </p>
 */
public class LoadRequest {

    private String[] fileNames;
    private String[] fileLocations;
    private String nameOfFTPAccessObject;
    private String collaborationKey;
    private String collectionName;
    private String variant;
    /**
     * Length of the name and location arrays that the no-argument constructor and clear() create.
     */
    private static final int FILE_ARRAY_SIZE = 4;

    
    /**
     * Default Constructor
     */
    public LoadRequest() {
        // Leaves every field non-null: blank strings, and arrays whose four entries start as null.
        collaborationKey = "";
        fileNames = new String[FILE_ARRAY_SIZE];
        fileLocations = new String[FILE_ARRAY_SIZE];
        nameOfFTPAccessObject = "";
        collectionName = "";
        variant = "";

    }

    /**
     * Constructor sets values from arguments
     * @param fileNames       Names of datasets for load
     * @param fileLocations   Path if any in case of load from novus
     * @param nameOfFTPAccessObject FTP Resource name
     * @param collectionName Target collection id
     * @param variant Variant
     */
    public LoadRequest(String[] fileNames, String[] fileLocations, String nameOfFTPAccessObject,  String collectionName, String variant) {

        // The arrays are kept by reference, so later changes to the caller's arrays show through
        // this request. collaborationKey is not assigned here, so it keeps the Java default of
        // null until setCollaborationKey is called.
        this.fileNames = fileNames;
        this.fileLocations = fileLocations;
        this.nameOfFTPAccessObject = nameOfFTPAccessObject;
        this.collectionName = collectionName;
        this.variant = variant;

    }

    /**
     * clear the arguments values
     */
    public void clear() {
        // Brings back the same state as the no-argument constructor, with fresh arrays rather than
        // emptying the old ones in place.
        fileNames = new String[FILE_ARRAY_SIZE];
        fileLocations = new String[FILE_ARRAY_SIZE];
        nameOfFTPAccessObject = "";
        collaborationKey = "";
        collectionName = "";
        variant = "";
    }

    public String[] getFileNames() {
        return fileNames;
    }

    public void setFileNames(String[] fileNames) {
        // Stores the given array itself rather than a copy, so a caller that keeps filling it
        // changes this request too.
        this.fileNames = fileNames;
    }

    public String[] getFileLocations() {
        return fileLocations;
    }

    public void setFileLocations(String[] fileLocations) {
        this.fileLocations = fileLocations;
    }

    public String getNameOfFTPAccessObject() {
        return nameOfFTPAccessObject;
    }

    public void setNameOfFTPAccessObject(String nameOfFTPAccessObject) {
        this.nameOfFTPAccessObject = nameOfFTPAccessObject;
    }

    public String getCollaborationKey() {
        return collaborationKey;
    }

    public void setCollaborationKey(String collaborationKey) {
        this.collaborationKey = collaborationKey;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public String getVariant() {
        return variant;
    }

    public void setVariant(String variant) {
        this.variant = variant;
    }
    /**
     * Compares two objects
     *
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LoadRequest)) return false;

        final LoadRequest loadRequest = (LoadRequest) o;

        // Null-safe comparison: two nulls count as equal, but null against a non-null value does
        // not.
        if (collaborationKey != null ? !collaborationKey.equals(loadRequest.collaborationKey) : loadRequest.collaborationKey != null)
        {
            return false;
        }
        if (collectionName != null ? !collectionName.equals(loadRequest.collectionName) : loadRequest.collectionName != null)
        {
            return false;
        }
        // Positions are taken from this request's fileNames length, and fileLocations is read with
        // the same index. A null entry on this side is skipped, so it matches whatever the other
        // request holds at that position.
        for (int i = 0; i < fileNames.length; i++)
        {
            if ((fileNames[i] != null) && !fileNames[i].equals(loadRequest.fileNames[i]))
            {
                return false;
            }
            if ((fileLocations[i] != null) && !fileLocations[i].equals(loadRequest.fileLocations[i]))
            {
                return false;
            }
        }
        if (nameOfFTPAccessObject != null ? !nameOfFTPAccessObject.equals(loadRequest.nameOfFTPAccessObject) :
                loadRequest.nameOfFTPAccessObject != null)
        {
            return false;
        }
        if (variant != null ? !variant.equals(loadRequest.variant) : loadRequest.variant != null) return false;

        return true;
    }

    /**
     * hashCode override for LoadRequest
     * 
     */
    public int hashCode() {
        int result;
        // Fields are folded in a fixed order, multiplying the running value by 29 before each is
        // added. A null field adds 0, so a request with all six fields null hashes to 0. With only
        // variant set, the result is variant.hashCode().
        result = (fileNames != null ? Arrays.hashCode(fileNames) : 0);
        result = 29 * result + (fileLocations != null ? Arrays.hashCode(fileLocations) : 0);
        result = 29 * result + (nameOfFTPAccessObject != null ? nameOfFTPAccessObject.hashCode() : 0);
        result = 29 * result + (collaborationKey != null ? collaborationKey.hashCode() : 0);
        result = 29 * result + (collectionName != null ? collectionName.hashCode() : 0);
        result = 29 * result + (variant != null ? variant.hashCode() : 0);
        return result;
    }

}
