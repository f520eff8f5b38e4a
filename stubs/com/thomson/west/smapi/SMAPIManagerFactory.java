package com.thomson.west.smapi;

/**
 * Stand-in for the SMAPI manager factory: hands out managers of the in-process Bermuda
 * stand-in (see SMAPIManager).
 */
public class SMAPIManagerFactory {

	public static SMAPIManager getSMAPIManagerWithoutReconnection(boolean reconnect) throws SMAPIException {
		return new SMAPIManager();
	}
}
