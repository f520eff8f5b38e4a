package com.westgroup.publishingservices;

/**
 * Stand-in for the Generic Authority client library (not available): an
 * identifier of a document, a legacy id (value) within an identifier type
 * (domain). Written as "type:value".
 */
public class Identifier
{
	private String type;

	private String value;

	private Identifier(String type, String value)
	{
		this.type = type;
		this.value = value;
	}

	public static Identifier createIdentifier(String type, String value) throws IdentifierFactoryException
	{
		if (type == null || type.length() == 0 || value == null)
		{
			throw new IdentifierFactoryException("Identifier needs a type and a value: " + type + ":" + value);
		}
		return new Identifier(type, value);
	}

	/**
	 * Builds the identifier from its "type:value" form; the type ends at the first ':'.
	 */
	public static Identifier createIdentifier(String identifier) throws IdentifierFactoryException
	{
		int colon = identifier == null ? -1 : identifier.indexOf(':');
		if (colon < 1)
		{
			throw new IdentifierFactoryException("Identifier is not of the form type:value: " + identifier);
		}
		return new Identifier(identifier.substring(0, colon), identifier.substring(colon + 1));
	}

	public String getType()
	{
		return type;
	}

	public String getValue()
	{
		return value;
	}

	public String toString()
	{
		return type + ":" + value;
	}
}
