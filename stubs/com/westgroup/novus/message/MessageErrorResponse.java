package com.westgroup.novus.message;

/**
 * Stand-in for the Novus messaging error: the service refused a request.
 */
public class MessageErrorResponse extends Exception {

	public MessageErrorResponse(String message) {
		super(message);
	}
}
