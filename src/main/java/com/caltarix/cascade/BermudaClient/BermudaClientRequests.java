/*
 * Holds one configuration's group of file statuses together with the SMAPI manager, client ID and
 * environment that buildRequest sets on it. submitRequest and retrieveFiles read the status array
 * and manager back from it.
 */
package com.caltarix.cascade.BermudaClient;

import com.thomson.west.smapi.SMAPIManager;

/**
 * Description: Stores an array of BermudaClientStatus objects. BermudaClientManager creates a group of objects.
 */

public class BermudaClientRequests
{
    private BermudaClientStatus[] bermudaClientStatus;
    private SMAPIManager smapi = null;
    private String clientID = null;
    private String environment = null;
    
    /**
     * Pre-sizes the array with null entries. The other fields stay null until their setters run.
     */
    public BermudaClientRequests(int fileSize)
    {
        bermudaClientStatus = new BermudaClientStatus[fileSize];
        smapi = null;
        clientID = null;
        environment = null;
    }
    
    /**
     * Stores the given array reference itself, so status changes seen through getStatus reach
     * every holder of that array.
     */
    public BermudaClientRequests(BermudaClientStatus[] bermudaClientStatus, SMAPIManager inSmapi, String inClientID, String inEnvironment)
    {
        this.bermudaClientStatus = bermudaClientStatus;
        this.smapi = inSmapi;
        this.clientID = inClientID;
        this.environment = inEnvironment;
    }

    public BermudaClientStatus[] getStatus()
    {
        return bermudaClientStatus;
    }

    /**
     * Reads the length of the current array, so it throws NullPointerException if a null array was
     * set.
     */
    public int getStatusCount()
    {
        return bermudaClientStatus.length;
    }


    public void setBermudaClientStatus(BermudaClientStatus[] bermudaClientStatus)
    {
        this.bermudaClientStatus = bermudaClientStatus;
    }


    public String getClientID()
    {
        return clientID;
    }

    public void setClientID(String inClientID)
    {
        this.clientID = inClientID;
    }


    public String getEnvironment()
    {
        return environment;
    }

    public void setEnvironment(String inEnvironment)
    {
        this.environment = inEnvironment;
    }


    public SMAPIManager getSmapiManger()
    {
        return smapi;
    }

    public void setSmapiManager(SMAPIManager smapi)
    {
        this.smapi = smapi;
    }

}
