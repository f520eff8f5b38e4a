// Stand-in for outside code that cannot be had; see README, "Stand-ins (stubs/)".
package com.thomson.west.casecontrol.exception;

/**
 * Stand-in for the case-control library's exception: thrown when a serial
 * number is not in the form of a case-control serial.
 */
public class InvalidSerialException extends Exception {

	public InvalidSerialException(String message) {
		super(message);
	}
}
