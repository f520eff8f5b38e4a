/*
 * Supplies ids by asking a new UUIDFactory for one on each call.
 */
package com.caltarix.cascade.util;

import com.westgroup.publishingservices.uuidgenerator.UUIDException;
import com.westgroup.publishingservices.uuidgenerator.UUIDFactory;

public class CascadeUUIDGenerator implements IdGeneratorInterface
{
	public String generateId()
	{
		String UUID = null;
		try
		{
			UUIDFactory uuidFactory = new UUIDFactory();
			UUID = (uuidFactory.getUUID()).toString();
			return UUID;
		}
		catch (UUIDException e)
		{
			// Checked failures are wrapped in an unchecked exception, so callers of generateId
			// need not declare them.
			throw new RuntimeException(e);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}

}
