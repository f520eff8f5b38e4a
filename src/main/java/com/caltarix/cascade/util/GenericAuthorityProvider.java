package com.caltarix.cascade.util;

import com.caltarix.cascade.CascadeException;
import com.westgroup.publishingservices.Identifier;
import com.westgroup.publishingservices.IdentifierFactoryException;
import com.westgroup.publishingservices.genericauthority.DataNotFoundException;
import com.westgroup.publishingservices.genericauthority.GAException;
import com.westgroup.publishingservices.genericauthority.GenericAuthority;
import com.westgroup.publishingservices.genericauthority.GenericAuthorityFactory;
import com.westgroup.publishingservices.genericauthority.GenericAuthorityFactoryImpl;
import com.westgroup.publishingservices.genericauthority.SessionImpl;
import com.westgroup.publishingservices.uuidgenerator.UUID;
import com.westgroup.publishingservices.uuidgenerator.UUIDFactory;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.xml.sax.SAXException;

/**
 * GenericAuthority accessor. Provides a shared Generic Authority instance and
 * operations like creating identifier types, retrieving the UUID when the
 * identifier is known and registering new identifiers, so that documents can
 * be registered uniquely.
 */

public class GenericAuthorityProvider {

	/**
	 * All state is static, so every instance and caller shares one session and one
	 * GenericAuthority.
	 */
	static private SessionImpl session = null;

	static private GenericAuthority genericAuthority = null;

	static private UUIDFactory uuidFactory = null;

	static private GenericAuthorityFactory gaFactory = null;

	static private boolean updateAuthorityLocator = true;

	/**
	 * This is matched against the whole exception message. '.' does not cross line breaks, so a
	 * multi-line message never counts as "already exists".
	 */
	private static final String IDENTIFIER_TYPE_ALREADY_EXISTS = "(Identifier.*exists.*)";

	private static final String NEW_LINE = System.getProperty("line.separator");

	// used for synchronized access to the clientCount variable
	private static Object clientCountLock = new Object();
	/**
	 * Counts getGenericAuthority calls not yet balanced by closeGenericAuthority. The session
	 * closes when the count drops back to zero.
	 */
	private static int clientCount = 0; // used to keep track of multiple clients

	private GenericAuthorityProvider() {
		this(true);
	}

	public GenericAuthorityProvider(boolean updateAL) {
		updateAuthorityLocator = updateAL;
	}
	
	/**
	 * Any previous session is closed first. If that close fails, init throws before a new session
	 * is opened.
	 */
	private static synchronized void init() throws GAException {
		if (session != null) {
			try {
				session.close();
			} catch (SQLException e) {
				throw new GAException(e);
			}
		}
		session = new SessionImpl();

		try {
			gaFactory = new GenericAuthorityFactoryImpl(session);
		} catch (Exception e) {
			throw new GAException(e);
		}
		genericAuthority = gaFactory.createGenericAuthority(genericAuthority);
	}

	public synchronized static GenericAuthority getGenericAuthority()
			throws GAException {

		return getGenericAuthority(true);
	}

	public synchronized static GenericAuthority getGenericAuthority(
			boolean updateAuthorityLocator) throws GAException {

		// The shared instance is built on first use, or built again after closeGenericAuthority
		// has cleared it.
		if (genericAuthority == null) {
			init();
		}
		// update the client count of the ga object
		synchronized (clientCountLock) {
			clientCount++;
		}
		return genericAuthority;
	}

	/**
	 * Each getGenericAuthority call, including the one inside getGenericAuthority(String), needs
	 * one matching call here. The last call closes the session and clears the instance, so the
	 * next get reopens it.
	 */
	public synchronized static void closeGenericAuthority() throws GAException {
		// update the client count of the ga object
		synchronized (clientCountLock) {
			clientCount--;
			if (clientCount == 0) {
				try {
					session.close();
					session = null;
					genericAuthority = null;
				} catch (SQLException e) {
					throw new GAException(e);
				}
			}
		}
	}

	/**
	 * Returns the shared instance after making sure an identifier type named domain exists,
	 * creating and committing it if absent. This counts as a client, so the caller must call
	 * closeGenericAuthority.
	 */
	public synchronized static GenericAuthority getGenericAuthority(String domain) throws CascadeException {

		List identifierTypes = null;
		GenericAuthority ga = null;

		// Create Generic Authority instance
		try {
			ga = getGenericAuthority(false);
		} catch (GAException e) {
			// Exception occurred while creating Generic Authority instance
			throw new CascadeException("Exception occurred while creating Generic Authority instance.\n", e);
		}
		try {
			identifierTypes = ga.getIdentifierTypes();
		} catch (GAException e) {
			releaseClient();
			// Exception occurred while getting identifier types in Generic Authority
			throw new CascadeException("Exception occurred while getting identifier types in Generic Authority.\n", e);
		}

		if(!identifierTypes.contains(domain))
		{
			Properties oProps = new Properties();
			oProps.setProperty("name", domain.toString());
			// Create new Identifier type with domain value
			try
			{
				ga.newIdentifierType(oProps);
				ga.commitTxn();
			}catch (GAException e) {
				String errorMessage = e.getMessage();
				// Another client may create the same type between the contains check and the
				// insert. An "already exists" error is therefore ignored, and this call still
				// returns the instance.
				if(!errorMessage.matches(IDENTIFIER_TYPE_ALREADY_EXISTS))
				{
					releaseClient();
					// Exception occurred while creating new identifier type in Generic Authority
					throw new CascadeException("Exception occurred while creating new identifier type in Generic Authority.\n", e);
				}
			} catch (SQLException e) {
				releaseClient();
				// Exception occurred while creating new identifier type in Generic Authority
				throw new CascadeException("Exception occurred while creating new identifier type in Generic Authority.\n", e);
			}
		}
		return ga;
	}

	/**
	 * Balances a getGenericAuthority call when no instance is handed back to the caller.
	 */
	private static void releaseClient() {
		try {
			closeGenericAuthority();
		} catch (GAException ignored) {
			// the original failure is reported instead
		}
	}
	
	
	
	/*
	 * Retrieve the UUID for the legacy ID passed in, registering a new one
	 * if none exists yet
	 */
	public static List retrieveIdentifier(GenericAuthority ga, String domain, String legacyId) throws SAXException {
		// The result always holds two entries: the UUID, then a message saying whether it was
		// found or newly registered.
		List registerResult = new ArrayList();
		// Only the message is shortened. An id of 1000 or more characters shows its first 10, and
		// shorter ids show in full.
		int idLength = legacyId.length() < 1000 ? legacyId.length() : 10;
		
		try {
			// The factory is created once and shared. It is used only when no UUID exists yet.
			if (uuidFactory == null)
				uuidFactory = new UUIDFactory();
		} catch (Exception e) {
			throw new SAXException(new StringBuffer()
					.append("Exception occurred while creating UUID Factory.")
					.append(NEW_LINE).toString(), e);
		}
		UUID uuid = null;
		try {
			uuid = ga.getUUID(Identifier.createIdentifier(domain, legacyId));
			registerResult.add(uuid);
			registerResult.add(new StringBuffer()
					.append("Existing UUID ").append(uuid).append(
							" is retrived for legacy id ").append(
									legacyId.substring(0, idLength)).toString());
			return registerResult;
		} catch (DataNotFoundException e) {
			// no record found. in this case we need to register the
			// relationship
			uuid = uuidFactory.getUUID();
			try {
				UUID[] uuidArray = { uuid };
				Identifier[] identifierArray = { Identifier
						.createIdentifier(new StringBuffer().append(domain)
								.append(':').append(legacyId).toString()) };
				String[] metadataArray = { "" }; // no metadata
				ga.newIdentifier(uuidArray, identifierArray, metadataArray);
				ga.commitTxn();
				registerResult.add(uuid);
				registerResult.add(new StringBuffer().append("New UUID ")
						.append(uuid).append(
								" is registered for legacy id ").append(
										legacyId.substring(0, idLength)).toString());
				return registerResult;
			} catch (IdentifierFactoryException ex) {
				throw new SAXException(
						new StringBuffer()
						.append(
						"Exception occured while creating an Identifier for Generic Authority.")
						.append(NEW_LINE).toString(), ex);

			} catch (GAException ex) {
				throw new SAXException(
						new StringBuffer()
						.append(
						"Exception occured while interacting with Generic Authority.")
						.append(NEW_LINE).toString(), ex);
			} catch (SQLException ex) {
				throw new SAXException(
						new StringBuffer()
						.append(
						"Exception occured while commiting transaction in Generic Authority.")
						.append(NEW_LINE).toString(), ex);
			}
		} catch (IdentifierFactoryException ex) {
			throw new SAXException(new StringBuffer()
					.append(
					"Exception occured while creating an Identifier for Generic Authority.")
					.append(NEW_LINE).toString(), ex);

		} catch (GAException ex) {
			throw new SAXException(new StringBuffer()
					.append(
					"Exception occured while interacting with Generic Authority.")
					.append(NEW_LINE).toString(), ex);
		}
	}
}
