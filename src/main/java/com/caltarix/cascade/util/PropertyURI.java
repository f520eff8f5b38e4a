package com.caltarix.cascade.util;

/**
 * Builds the property domain of a filter class: property names are this
 * prefix followed by the parameter's local name.
 */
public class PropertyURI
{
	public static String createURI(String className)
	{
		return new StringBuffer().append("http://").append(className).append("/").toString();
	}
	
	public static String createURI(Class clazz)
	{
		return createURI(clazz.getName());
	}
}
