// Stand-in for outside code that cannot be had; see README, "Stand-ins (stubs/)".
package com.west.himalaya.alternatemetadata.casecontrol;

import com.west.himalaya.alternatemetadata.exception.MultipleFRDocsException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Stand-in for the legacy metadata database. The system property
 * <code>active.level</code> ("prod" or "test") selects the file named by the
 * system property <code>casecontrol.dms.&lt;level&gt;</code>. Each line of that
 * file holds, separated by tabs: citation, serial number, Westlaw cite, case slug.
 */
public class DmsMetadataAccess {

	/**
	 * @return the metadata of the document with this citation; its fields are
	 *         null when there is none
	 * @throws MultipleFRDocsException when several documents have this citation
	 */
	public DmsMetadata getDmsMetadataGivenCitation(String cite) throws MultipleFRDocsException {
		String level = System.getProperty("active.level", "prod");
		String property = "casecontrol.dms." + level;
		String file = System.getProperty(property);
		if (file == null) {
			throw new IllegalStateException("No legacy metadata file for '" + level + "': set the system property " + property);
		}
		DmsMetadata found = new DmsMetadata(null, null, null);
		int count = 0;
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					String[] fields = line.split("\t");
					if (fields.length == 4 && fields[0].trim().equals(cite.trim())) {
						found = new DmsMetadata(fields[1].trim(), fields[2].trim(), fields[3].trim());
						count++;
					}
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read " + file + ": " + e.getMessage());
		}
		if (count > 1) {
			throw new MultipleFRDocsException(count + " documents have the citation '" + cite.trim() + "'");
		}
		return found;
	}
}
