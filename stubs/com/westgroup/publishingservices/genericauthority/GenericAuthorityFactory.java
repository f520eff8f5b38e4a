package com.westgroup.publishingservices.genericauthority;

/**
 * Stand-in for the Generic Authority client library (not available).
 */
public interface GenericAuthorityFactory
{
	GenericAuthority createGenericAuthority(GenericAuthority genericAuthority) throws GAException;
}
