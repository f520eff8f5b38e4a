package com.thomson.west.smapi;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the SMAPI request/reply messaging to the Bermuda service. Each message sent is
 * a bermuda.request; the in-process BermudaService answers it on a thread of its own, working
 * on the files of the directory that the FTP server serves as "/" (system property
 * bermuda.ftp.root). The reply is kept under the correlation id that send returns, and
 * receiveByCorrelationID hands it over once it is there, null until then.
 */
public class SMAPIManager {

	/** Names the local directory that the Bermuda FTP server serves as its root. */
	public static final String FTP_ROOT_PROPERTY = "bermuda.ftp.root";

	private static int lastId = 0;

	private final Map replies = new HashMap();
	private String clientID;
	private String environment;
	private File root;

	SMAPIManager() {
	}

	public void connect(String clientID, String environment) throws SMAPIException {
		String rootName = System.getProperty(FTP_ROOT_PROPERTY);
		if (clientID == null || clientID.length() == 0) {
			throw new SMAPIException("A client ID is needed to connect.");
		}
		if (rootName == null || !new File(rootName).isDirectory()) {
			throw new SMAPIException("No Bermuda service: -D" + FTP_ROOT_PROPERTY + " must name the FTP server's root directory.");
		}
		this.clientID = clientID;
		this.environment = environment;
		this.root = new File(rootName);
	}

	/**
	 * Hands the request to the Bermuda stand-in and returns the correlation id of its reply.
	 */
	public String send(SMAPIMessage message) throws SMAPIException {
		if (root == null) {
			throw new SMAPIException("Not connected.");
		}
		final String id;
		synchronized (SMAPIManager.class) {
			id = "ID:" + clientID + "-" + environment + "-" + (++lastId);
		}
		final String request = message.getText();
		synchronized (replies) {
			replies.put(id, null);
		}
		Thread worker = new Thread(new Runnable() {
			public void run() {
				String reply = BermudaService.answer(root, request);
				synchronized (replies) {
					replies.put(id, reply);
				}
			}
		});
		worker.setDaemon(true);
		worker.start();
		return id;
	}

	/**
	 * Returns the reply to the request sent under this id, or null while it is being worked on.
	 */
	public SMAPIMessage receiveByCorrelationID(String id) throws SMAPIException {
		String reply;
		synchronized (replies) {
			if (!replies.containsKey(id)) {
				throw new SMAPIException("No request was sent under correlation id " + id);
			}
			reply = (String) replies.get(id);
			if (reply == null) {
				return null;
			}
			replies.remove(id);
		}
		return new SMAPIMessage(reply);
	}

	/**
	 * Replies are taken off the queue when received, so there is nothing left to acknowledge.
	 */
	public void acknowledgeReceipt() throws SMAPIException {
	}
}
