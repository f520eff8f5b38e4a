// Stand-in for outside code that cannot be had; see README, "Stand-ins (stubs/)".
package com.west.himalaya.alternatemetadata.exception;

/**
 * Stand-in for the legacy metadata library's exception: thrown when a
 * citation leads to more than one document.
 */
public class MultipleFRDocsException extends Exception {

	public MultipleFRDocsException(String message) {
		super(message);
	}
}
