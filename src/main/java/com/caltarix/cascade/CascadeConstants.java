package com.caltarix.cascade;

/**
 * This class contains the constants used by the cascade classes.
 */

public class CascadeConstants {
	/**
	 * Inlined into callers at compile time, so changing it needs those callers recompiled.
	 */
	public static final String PRE_REGISTERED_METADATA_NAME = 
		"PRE-REGISTERED-METADATA";
}
