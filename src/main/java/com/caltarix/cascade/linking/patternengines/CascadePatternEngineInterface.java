/*
 * Declares what a pattern engine offers: initialize takes Properties configuration, findCandidates
 * scans a text fragment into a LinkCandidatesBuffer, and clearCache takes no arguments.
 */
package com.caltarix.cascade.linking.patternengines;

import com.caltarix.cascade.linking.util.LinkCandidatesBuffer;

import java.io.FileNotFoundException;
import java.util.Properties;

public interface CascadePatternEngineInterface {
	public LinkCandidatesBuffer findCandidates(StringBuffer fragment) throws ConflictingPublicationsException, NoCandidatesFoundException;
	public void clearCache();
	public void initialize(Properties config) throws NoSuchFieldException, NumberFormatException, IllegalArgumentException, FileNotFoundException, IncompleteConfigException, ConflictingPublicationsException;
}
