/*
 * Sends a request to the Bermuda server through SMAPI and polls for its reply. A caller gets a
 * connected manager from connectToSMAPI and passes it to send, which records the returned request
 * ID and a start time on the status object. The caller then calls checkStatus with the same
 * manager until a reply correlated to that ID arrives. SMAPI failures are turned into
 * LoadException.
 */
package com.caltarix.cascade.BermudaClient;

import com.thomson.west.smapi.SMAPIException;
import com.thomson.west.smapi.SMAPIManager;
import com.thomson.west.smapi.SMAPIManagerFactory;
import com.thomson.west.smapi.SMAPIMessage;
import com.caltarix.cascade.exception.LoadException;

import java.util.Calendar;

/**
 * This class is used to call the Bermuda server and monitors the submit request. 
 * 
 */
public class BermudaClientConnect implements BermudaClientInterface {

  SMAPIManager smapi = null;
  SMAPIMessage smapiMsg = null;

  public SMAPIManager connectToSMAPI(BermudaClientRequests bermudaClientRequests) throws LoadException {
    try {
      // Connects with the request's client ID and environment; the manager is also kept in the
      // smapi field.
      smapi = SMAPIManagerFactory.getSMAPIManagerWithoutReconnection(false);
      smapi.connect(bermudaClientRequests.getClientID(), bermudaClientRequests.getEnvironment());
    } catch (SMAPIException e) {
      throw new LoadException("Class:BermudaClientConnect."
          + " Exception from SMAPIManagerFactory."
          + " ClientID = " + bermudaClientRequests.getClientID()
          + " Environment = " +  bermudaClientRequests.getEnvironment());
    }
    return smapi;
  }

  public void send(SMAPIManager inSmapi, BermudaClientStatus bermudaClientStatus) throws LoadException {
    try {
      // checkStatus later uses the ID that send returns as the correlation ID, so send must run
      // first.
      String sJMSRequestID = inSmapi.send(new SMAPIMessage(bermudaClientStatus.getRequestXML()));
      bermudaClientStatus.setJMSRequestID(sJMSRequestID);
      bermudaClientStatus.setSubmitStatus(SUBMIT);
      Calendar startCurrent = Calendar.getInstance();
      bermudaClientStatus.setStartTime(startCurrent);
    } catch (SMAPIException e) {
      throw new LoadException("Class:BermudaClientConnect." 
          + " Exception from SMAPIManager send."
          + " requestXML = " + bermudaClientStatus.getRequestXML());
    }
  }

  public void checkStatus(SMAPIManager inSmapi, BermudaClientStatus bermudaClientStatus) throws LoadException {
    try {
      // A null result means no reply yet and leaves the status unchanged, so the caller polls
      // again.
      smapiMsg = inSmapi.receiveByCorrelationID(bermudaClientStatus.getJMSRequestID());
      if (smapiMsg != null) {
        bermudaClientStatus.setSubmitStatus(RETURNED);
        String responseMessage = smapiMsg.getText().trim();
        bermudaClientStatus.setResponseMessage(responseMessage);
        bermudaClientStatus.processResponseMessage();
        // Receipt is acknowledged only after the response has been stored and processed.
        inSmapi.acknowledgeReceipt();
      }
    } catch (SMAPIException e) {
      throw new LoadException("Class:BermudaClientConnect." 
          + " Exception from SMAPIManager receiveByCorrelationDI."
          + " JMSRequestID = " + bermudaClientStatus.getJMSRequestID());
    }
  }

}
