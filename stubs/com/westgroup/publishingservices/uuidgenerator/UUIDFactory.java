package com.westgroup.publishingservices.uuidgenerator;

import java.security.SecureRandom;

/**
 * Stand-in for the UUID generator library (not available): gives fresh
 * random UUIDs ("I" followed by 32 upper-case hex digits).
 */
public class UUIDFactory
{
	private SecureRandom random;

	/**
	 * Declares the checked exceptions that the callers of the library's factory handle.
	 */
	public UUIDFactory() throws UUIDException, InterruptedException
	{
		random = new SecureRandom();
	}

	public UUID getUUID()
	{
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuffer hex = new StringBuffer("I");
		for (int i = 0; i < bytes.length; i++)
		{
			hex.append(Character.toUpperCase(Character.forDigit((bytes[i] >> 4) & 0xF, 16)));
			hex.append(Character.toUpperCase(Character.forDigit(bytes[i] & 0xF, 16)));
		}
		try
		{
			return new UUID(hex.toString());
		}
		catch (UUIDException e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}
}
