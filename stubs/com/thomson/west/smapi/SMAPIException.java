package com.thomson.west.smapi;

/**
 * Stand-in for the SMAPI messaging error.
 */
public class SMAPIException extends Exception {

	public SMAPIException(String message) {
		super(message);
	}
}
