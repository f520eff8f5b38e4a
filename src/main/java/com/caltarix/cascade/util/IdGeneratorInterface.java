package com.caltarix.cascade.util;

/**
 * The interface for generating identifiers.
 */
public interface IdGeneratorInterface {
	/**
	 * Normal conversion id generation.
	 */
	public abstract String generateId();
}
