package com.westgroup.publishingservices;

/**
 * Stand-in for the Generic Authority client library (not available): one
 * name/value pair of a domain, stored with a UUID so that the UUID can be
 * found by it.
 */
public class IndexedMetadata
{
	private String domain;

	private String name;

	private String value;

	private IndexedMetadata(String domain, String name, String value)
	{
		this.domain = domain;
		this.name = name;
		this.value = value;
	}

	public static IndexedMetadata createIndexedMetadata(String domain, String name, String value)
		throws IndexedMetadataFactoryException
	{
		if (domain == null || name == null || name.length() == 0 || value == null)
		{
			throw new IndexedMetadataFactoryException("Indexed metadata needs a domain, a name and a value: "
				+ domain + ":" + name + ":" + value);
		}
		return new IndexedMetadata(domain, name, value);
	}

	public String getDomain()
	{
		return domain;
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		return value;
	}

	public boolean equals(Object o)
	{
		return o instanceof IndexedMetadata && toString().equals(o.toString());
	}

	public int hashCode()
	{
		return toString().hashCode();
	}

	public String toString()
	{
		return domain + ":" + name + ":" + value;
	}
}
