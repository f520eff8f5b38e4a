package com.westgroup.publishingservices.genericauthority;

import com.westgroup.publishingservices.Identifier;
import com.westgroup.publishingservices.IdentifierFactoryException;
import com.westgroup.publishingservices.IndexedMetadata;
import com.westgroup.publishingservices.uuidgenerator.UUID;
import com.westgroup.publishingservices.uuidgenerator.UUIDException;
import com.westgroup.publishingservices.uuidgenerator.UUIDFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the Generic Authority (an identifier registry reached through
 * a client library that is not available). The registry is kept in memory and
 * shared by the whole JVM: identifier types; identifiers ("type:value") and
 * their UUIDs; per UUID its properties (type, value, metadata block) and its
 * indexed metadata, by which UUIDs can be looked up; host and relationship
 * rows, which are only written and are logged as they are.
 * Changes take effect at once, as on a connection that commits each statement;
 * beginTxn and commitTxn only require the session to be open.
 * Lookups that find nothing throw DataNotFoundException.
 */
public class GenericAuthority
{
	private static final Logger LOG = Logger.getLogger(GenericAuthority.class.getName());

	/** Identifier type names. */
	private static List identifierTypes = new ArrayList();

	/** "type:value" to UUID. */
	private static Map identifiers = new LinkedHashMap();

	/** UUID to Properties with type, value and metadata. */
	private static Map uuidProperties = new LinkedHashMap();

	/** UUID to List of IndexedMetadata. */
	private static Map indexedMetadata = new LinkedHashMap();

	/** "uuid name" to "location loaded". */
	private static Map hosts = new LinkedHashMap();

	private static List relationships = new ArrayList();

	private SessionImpl session;

	GenericAuthority(SessionImpl session)
	{
		this.session = session;
	}

	private void checkSession() throws GAException
	{
		if (!session.isOpen())
		{
			throw new GAException("Session is closed");
		}
	}

	public List getIdentifierTypes() throws GAException
	{
		synchronized (identifierTypes)
		{
			checkSession();
			return new ArrayList(identifierTypes);
		}
	}

	public void newIdentifierType(Properties type) throws GAException
	{
		synchronized (identifierTypes)
		{
			checkSession();
			String name = type.getProperty("name");
			if (name == null || name.length() == 0)
			{
				throw new GAException("Identifier type has no name");
			}
			if (identifierTypes.contains(name))
			{
				throw new GAException("Identifier type " + name + " already exists");
			}
			identifierTypes.add(name);
		}
	}

	public void beginTxn() throws GAException
	{
		checkSession();
	}

	public void commitTxn() throws GAException, SQLException
	{
		if (!session.isOpen())
		{
			throw new SQLException("Session is closed");
		}
	}

	public UUID getUUID(Identifier identifier) throws GAException
	{
		synchronized (identifierTypes)
		{
			checkSession();
			UUID uuid = (UUID) identifiers.get(identifier.toString());
			if (uuid == null)
			{
				throw new DataNotFoundException("No data found for identifier " + identifier);
			}
			return uuid;
		}
	}

	public boolean doesIdentifierExist(String type, String value) throws GAException
	{
		synchronized (identifierTypes)
		{
			checkSession();
			return identifiers.containsKey(type + ":" + value);
		}
	}

	public Identifier getIdentifier(UUID uuid) throws GAException
	{
		synchronized (identifierTypes)
		{
			checkSession();
			Properties props = (Properties) uuidProperties.get(uuid);
			if (props == null || props.getProperty("type") == null)
			{
				throw new DataNotFoundException("No data found for UUID " + uuid);
			}
			try
			{
				return Identifier.createIdentifier(props.getProperty("type"), props.getProperty("value"));
			}
			catch (IdentifierFactoryException e)
			{
				throw new GAException(e);
			}
		}
	}

	/**
	 * Registers identifiers[i] with uuids[i] and the metadata block metadata[i]. An identifier
	 * or UUID that is registered already is refused.
	 */
	public void newIdentifier(UUID[] uuids, Identifier[] identifiers, String[] metadata) throws GAException
	{
		synchronized (identifierTypes)
		{
			checkSession();
			for (int i = 0; i < uuids.length; i++)
			{
				if (this.identifiers.containsKey(identifiers[i].toString()))
				{
					throw new GAException("Identifier " + identifiers[i] + " already exists");
				}
				if (uuidProperties.containsKey(uuids[i]))
				{
					throw new GAException("UUID " + uuids[i] + " already exists");
				}
			}
			for (int i = 0; i < uuids.length; i++)
			{
				setIdentifier(uuids[i], identifiers[i].getType(), identifiers[i].getValue(), metadata[i]);
			}
		}
	}

	/**
	 * Returns the UUID of type:value, registering it with a new UUID if it is not known, and
	 * stores the metadata block and the properties as its indexed metadata in that type.
	 */
	public UUID updateIdentifier(String type, String value, String metadata, Properties indexed) throws GAException
	{
		synchronized (identifierTypes)
		{
			checkSession();
			UUID uuid = (UUID) identifiers.get(type + ":" + value);
			if (uuid == null)
			{
				try
				{
					uuid = new UUIDFactory().getUUID();
				}
				catch (Exception e)
				{
					throw new GAException(e);
				}
			}
			setIdentifier(uuid, type, value, metadata);
			List list = new ArrayList();
			Iterator names = indexed.keySet().iterator();
			while (names.hasNext())
			{
				String name = (String) names.next();
				try
				{
					list.add(IndexedMetadata.createIndexedMetadata(type, name, indexed.getProperty(name)));
				}
				catch (Exception e)
				{
					throw new GAException(e);
				}
			}
			deleteIndexedMetadata(new UUID[] { uuid }, type);
			addIndexedMetadata(uuid, type, (IndexedMetadata[]) list.toArray(new IndexedMetadata[list.size()]));
			return uuid;
		}
	}

	/**
	 * Sets type, value and metadata of each UUID; type:value becomes its identifier.
	 */
	public void setUUIDProperties(UUID[] uuids, Properties[] props) throws GAException
	{
		synchronized (identifierTypes)
		{
			checkSession();
			for (int i = 0; i < uuids.length; i++)
			{
				Properties old = (Properties) uuidProperties.get(uuids[i]);
				String type = props[i].getProperty("type", old == null ? null : old.getProperty("type"));
				String value = props[i].getProperty("value", old == null ? null : old.getProperty("value"));
				String metadata = props[i].getProperty("metadata", old == null ? null : old.getProperty("metadata"));
				if (type == null || value == null)
				{
					throw new GAException("No identifier given for UUID " + uuids[i]);
				}
				UUID other = (UUID) identifiers.get(type + ":" + value);
				if (other != null && !other.equals(uuids[i]))
				{
					throw new GAException("Identifier " + type + ":" + value + " belongs to " + other);
				}
				setIdentifier(uuids[i], type, value, metadata);
			}
		}
	}

	private void setIdentifier(UUID uuid, String type, String value, String metadata)
	{
		Properties old = (Properties) uuidProperties.get(uuid);
		if (old != null)
		{
			identifiers.remove(old.getProperty("type") + ":" + old.getProperty("value"));
		}
		Properties props = new Properties();
		props.setProperty("type", type);
		props.setProperty("value", value);
		if (metadata != null)
		{
			props.setProperty("metadata", metadata);
		}
		uuidProperties.put(uuid, props);
		identifiers.put(type + ":" + value, uuid);
	}

	public void newIndexedMetadata(UUID uuid, String domain, IndexedMetadata[] metadata) throws GAException
	{
		synchronized (identifierTypes)
		{
			checkSession();
			addIndexedMetadata(uuid, domain, metadata);
		}
	}

	public void newIndexedMetadata(UUID uuid, Identifier identifier, IndexedMetadata[] metadata) throws GAException
	{
		newIndexedMetadata(uuid, identifier.getType(), metadata);
	}

	/**
	 * Stores the entries under the UUID in the domain; an entry stored already is not doubled.
	 */
	private void addIndexedMetadata(UUID uuid, String domain, IndexedMetadata[] metadata) throws GAException
	{
		List list = (List) indexedMetadata.get(uuid);
		if (list == null)
		{
			list = new ArrayList();
			indexedMetadata.put(uuid, list);
		}
		for (int i = 0; i < metadata.length; i++)
		{
			IndexedMetadata im = metadata[i];
			if (!domain.equals(im.getDomain()))
			{
				try
				{
					im = IndexedMetadata.createIndexedMetadata(domain, im.getName(), im.getValue());
				}
				catch (Exception e)
				{
					throw new GAException(e);
				}
			}
			if (!list.contains(im))
			{
				list.add(im);
			}
		}
	}

	/**
	 * Removes the UUIDs' entries in the domain that have the name of one of the entries given.
	 */
	public void deleteIndexedMetadata(UUID[] uuids, String domain, IndexedMetadata[] metadata) throws GAException
	{
		synchronized (identifierTypes)
		{
			checkSession();
			for (int i = 0; i < uuids.length; i++)
			{
				List list = (List) indexedMetadata.get(uuids[i]);
				for (int j = 0; list != null && j < list.size(); j++)
				{
					IndexedMetadata im = (IndexedMetadata) list.get(j);
					for (int k = 0; k < metadata.length; k++)
					{
						if (im.getDomain().equals(domain) && im.getName().equals(metadata[k].getName()))
						{
							list.remove(j--);
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Removes all of the UUIDs' entries in the domain.
	 */
	public void deleteIndexedMetadata(UUID[] uuids, String domain) throws GAException
	{
		synchronized (identifierTypes)
		{
			checkSession();
			for (int i = 0; i < uuids.length; i++)
			{
				List list = (List) indexedMetadata.get(uuids[i]);
				for (int j = 0; list != null && j < list.size(); j++)
				{
					if (((IndexedMetadata) list.get(j)).getDomain().equals(domain))
					{
						list.remove(j--);
					}
				}
			}
		}
	}

	public List getIndexedMetadata(UUID uuid, String domain) throws GAException
	{
		synchronized (identifierTypes)
		{
			checkSession();
			List result = new ArrayList();
			List list = (List) indexedMetadata.get(uuid);
			for (int i = 0; list != null && i < list.size(); i++)
			{
				if (((IndexedMetadata) list.get(i)).getDomain().equals(domain))
				{
					result.add(list.get(i));
				}
			}
			if (result.isEmpty())
			{
				throw new DataNotFoundException("No indexed metadata found for UUID " + uuid + " in " + domain);
			}
			return result;
		}
	}

	/**
	 * Returns the UUIDs that have, for every i, an entry in the domain with the value values[i]
	 * and the name names[i] (any name when names is null).
	 */
	public List getUUIDsAllMetadataMatched(String domain, String[] names, String[] values)
		throws GAException, UUIDException
	{
		IndexedMetadata[] metadata = new IndexedMetadata[values.length];
		for (int i = 0; i < values.length; i++)
		{
			try
			{
				metadata[i] = IndexedMetadata.createIndexedMetadata(domain, names == null ? "*" : names[i], values[i]);
			}
			catch (Exception e)
			{
				throw new GAException(e);
			}
		}
		return findUUIDs(metadata, names != null, true);
	}

	/**
	 * Returns the UUIDs that have every one of the entries given.
	 */
	public List getUUIDsAllMetadataMatched(IndexedMetadata[] metadata) throws GAException, UUIDException
	{
		return findUUIDs(metadata, true, true);
	}

	/**
	 * Returns the UUIDs that have any of the entries given; the list is empty if none has.
	 */
	public List getUUIDs(IndexedMetadata[] metadata) throws GAException, UUIDException
	{
		return findUUIDs(metadata, true, false);
	}

	private List findUUIDs(IndexedMetadata[] metadata, boolean matchName, boolean all) throws GAException
	{
		synchronized (identifierTypes)
		{
			checkSession();
			List result = new ArrayList();
			Iterator entries = indexedMetadata.entrySet().iterator();
			while (entries.hasNext())
			{
				Map.Entry entry = (Map.Entry) entries.next();
				List list = (List) entry.getValue();
				int found = 0;
				for (int i = 0; i < metadata.length; i++)
				{
					for (int j = 0; j < list.size(); j++)
					{
						IndexedMetadata im = (IndexedMetadata) list.get(j);
						if (im.getDomain().equals(metadata[i].getDomain()) && im.getValue().equals(metadata[i].getValue())
							&& (!matchName || im.getName().equals(metadata[i].getName())))
						{
							found++;
							break;
						}
					}
				}
				if (all ? found == metadata.length && found > 0 : found > 0)
				{
					result.add(entry.getKey());
				}
			}
			if (all && result.isEmpty())
			{
				throw new DataNotFoundException("No UUID found with all of the indexed metadata given");
			}
			return result;
		}
	}

	/**
	 * Records where the document of the UUID is loaded on the named host.
	 */
	public void updateHost(String name, String location, boolean loaded, UUID uuid) throws GAException
	{
		synchronized (identifierTypes)
		{
			checkSession();
			hosts.put(uuid + " " + name, location + " " + loaded);
			LOG.info("Host " + name + " of " + uuid + ": location " + location + ", loaded " + loaded);
		}
	}

	/**
	 * Records a relationship row from the source UUID to the target UUID.
	 */
	public void updateRelationship(UUID source, String sourceType, String sourceCite, String sourceDomain,
		String relationshipType, UUID target, String targetType) throws GAException
	{
		synchronized (identifierTypes)
		{
			checkSession();
			String row = source + " (" + sourceType + ", " + sourceCite + ", " + sourceDomain + ") "
				+ relationshipType + " " + target + " (" + targetType + ")";
			relationships.add(row);
			LOG.info("Relationship " + row);
		}
	}
}
