package com.westgroup.novus.message;

import com.westgroup.novus.publishing.PublishingService;

/**
 * Stand-in for the Novus message client. Instead of queues found through a directory
 * server, it hands "Publishing" requests to the in-memory PublishingService of the
 * environment named in the queue criteria.
 */
public class MessageClient {

	private static String ldapHost;
	private static int ldapPort;
	private String queueName;
	private String environment;

	public MessageClient(boolean persistent) {
	}

	public void setQueueCriteria(String queueName, String environment) {
		this.queueName = queueName;
		this.environment = environment;
	}

	/**
	 * Names the directory server that finds the queues; the stand-in needs none.
	 */
	public static void setLDAPServerAddress(String host, int port) {
		ldapHost = host;
		ldapPort = port;
	}

	public Object makeRequest(String service, Object request) throws MessageErrorResponse {
		if (!"Publishing".equals(service)) {
			throw new MessageErrorResponse("Unknown service " + service);
		}
		return PublishingService.answer(environment, request);
	}
}
