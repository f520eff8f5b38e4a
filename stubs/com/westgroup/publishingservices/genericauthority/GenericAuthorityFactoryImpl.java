package com.westgroup.publishingservices.genericauthority;

/**
 * Stand-in for the Generic Authority client library (not available): makes
 * Generic Authority instances working in the given session.
 */
public class GenericAuthorityFactoryImpl implements GenericAuthorityFactory
{
	private SessionImpl session;

	public GenericAuthorityFactoryImpl(SessionImpl session)
	{
		this.session = session;
	}

	/**
	 * Returns a Generic Authority of this factory's session; the one passed in is not used.
	 */
	public GenericAuthority createGenericAuthority(GenericAuthority genericAuthority) throws GAException
	{
		return new GenericAuthority(session);
	}
}
