package com.westgroup.publishingservices.genericauthority;

import java.sql.SQLException;

/**
 * Stand-in for the Generic Authority client library (not available): a
 * session with the registry. The registry itself lives in memory and is shared
 * by the whole JVM (see GenericAuthority); a session only opens and closes.
 */
public class SessionImpl
{
	private boolean open = true;

	public SessionImpl()
	{
	}

	boolean isOpen()
	{
		return open;
	}

	public void close() throws SQLException
	{
		if (!open)
		{
			throw new SQLException("Session is already closed");
		}
		open = false;
	}
}
