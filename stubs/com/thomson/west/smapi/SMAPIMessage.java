/*
 * Holds one message text, refusing null.
 */
package com.thomson.west.smapi;

/**
 * Stand-in for a SMAPI text message.
 */
public class SMAPIMessage {

	private final String text;

	public SMAPIMessage(String text) throws SMAPIException {
		if (text == null) {
			throw new SMAPIException("A message needs a text.");
		}
		this.text = text;
	}

	public String getText() throws SMAPIException {
		return text;
	}
}
