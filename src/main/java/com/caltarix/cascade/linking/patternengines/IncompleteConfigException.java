/*
 * Unchecked exception from a message, a cause or both; JournalPatternEngine.initialize wraps
 * rules-file failures in it.
 */
package com.caltarix.cascade.linking.patternengines;

public class IncompleteConfigException extends RuntimeException {

	public IncompleteConfigException(String s) {
		super(s);
	}

	public IncompleteConfigException(String message, Throwable cause) {
		super(message, cause);
	}

	public IncompleteConfigException(Throwable cause) {
		super(cause);
	}
}
