// Stand-in for outside code that cannot be had; see README, "Stand-ins (stubs/)".
package com.thomson.west.casecontrol;

import com.thomson.west.casecontrol.exception.InvalidSerialException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the case-control serial database. The serials of the "prod" or
 * "test" database are read, one a line, from the plain file named by the system
 * property <code>casecontrol.serials.&lt;prodTestFlag&gt;</code>, for example
 * <code>-Dcasecontrol.serials.prod=serials.txt</code>.
 */
public class GlobalSerialChk {

	private Set serials = new HashSet();

	public GlobalSerialChk(String prodTestFlag) throws Exception {
		String property = "casecontrol.serials." + prodTestFlag;
		String file = System.getProperty(property);
		if (file == null) {
			throw new Exception("No serial file for '" + prodTestFlag + "': set the system property " + property);
		}
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() > 0) {
					serials.add(line.trim());
				}
			}
		} finally {
			in.close();
		}
	}

	/**
	 * @return true when the serial is in the database
	 * @throws InvalidSerialException when the serial is empty or not all digits
	 */
	public boolean isSerialExisted(String serial) throws InvalidSerialException {
		if (serial == null || !serial.matches("[0-9]+")) {
			throw new InvalidSerialException("Invalid serial number: '" + serial + "'");
		}
		return serials.contains(serial);
	}
}
