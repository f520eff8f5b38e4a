package com.caltarix.cascade.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.CRC32;

/**
 * Offline stand-in for the naming service: gives a GUID-shaped id ("I" and 32
 * hex digits) computed from a text, so the same text gives the same id on
 * every run.
 */
public class NASPretender
{
	private static final String CRC32_ALGORITHM = "CRC32";
	
	public NASPretender()
	{
	}
	
	/**
	 * Computes the id with MD5.
	 */
	public static String getUUID(String text)
	{
		try
		{
			return getUUID(text, "MD5");
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e.getMessage());
		}
	}
	
	/**
	 * Computes the id with "CRC32" (four chained CRC32 values) or with a
	 * MessageDigest algorithm of that name.
	 */
	public static String getUUID(String text, String algorithm) throws NoSuchAlgorithmException, UnsupportedEncodingException
	{
		byte[] bytes = text.getBytes("UTF-8");
		StringBuffer hex = new StringBuffer("I");
		if (CRC32_ALGORITHM.equalsIgnoreCase(algorithm))
		{
			CRC32 crc = new CRC32();
			for (int i = 0; i < 4; i++)
			{
				crc.update(bytes);
				String part = Long.toHexString(crc.getValue());
				hex.append("00000000".substring(part.length())).append(part);
			}
		}
		else
		{
			byte[] digest = MessageDigest.getInstance(algorithm).digest(bytes);
			for (int i = 0; i < 16; i++)
			{
				hex.append(Character.forDigit((digest[i] >> 4) & 0xF, 16)).append(Character.forDigit(digest[i] & 0xF, 16));
			}
		}
		return hex.toString().toUpperCase();
	}
}
