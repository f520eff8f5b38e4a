/*
 * Reads the implementation title and version of the cascade package from its Package metadata,
 * returning a fixed message when the lookup gives null.
 */
package com.caltarix.cascade;

public class Version {
	private static Package cascade = Package.getPackage("com.caltarix.cascade");
	
	public static String getVersionString() {
		if (cascade != null) {
			// A missing attribute comes back null and is appended as the text "null".
			StringBuffer sb = new StringBuffer();
			sb.append(cascade.getImplementationTitle());
			sb.append(" ");
			sb.append(cascade.getImplementationVersion());
			return sb.toString();
		} else {
			return "No version information available";
		}
	}
	
	public static String getImplementationVersion() {
		if (cascade != null) {
			return cascade.getImplementationVersion();
		} else {
			return "No version information available";
		}
	}
}
