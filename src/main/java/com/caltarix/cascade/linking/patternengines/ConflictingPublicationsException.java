/*
 * Unchecked exception built from a message, a cause or both, declared by the pattern engine
 * interface's methods.
 */
package com.caltarix.cascade.linking.patternengines;

public class ConflictingPublicationsException extends RuntimeException {

	public ConflictingPublicationsException(String s) {
		super(s);
	}

	public ConflictingPublicationsException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConflictingPublicationsException(Throwable cause) {
		super(cause);
	}
}
