package com.westgroup.publishingservices.uuidgenerator;

/**
 * Stand-in for the UUID generator library (not available): a document GUID,
 * "I" followed by 32 hex digits.
 */
public class UUID
{
	private String text;

	public UUID(String text) throws UUIDException
	{
		if (text == null || !text.matches("I[0-9a-fA-F]{32}"))
		{
			throw new UUIDException("Not a UUID: " + text);
		}
		this.text = text;
	}

	public boolean equals(Object o)
	{
		return o instanceof UUID && text.equals(((UUID) o).text);
	}

	public int hashCode()
	{
		return text.hashCode();
	}

	public String toString()
	{
		return text;
	}
}
