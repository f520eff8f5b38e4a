package com.caltarix.cascade.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * One parameter-group of a compound parameter: an ordered map of parameter
 * names to their String values.
 */
public class ParameterGroup
{
	private Map parameters = new LinkedHashMap();
	
	public ParameterGroup()
	{
	}
	
	public void add(String name, String value)
	{
		parameters.put(name, value);
	}
	
	public Object get(String name)
	{
		return parameters.get(name);
	}
	
	public Map getParameterMap()
	{
		return parameters;
	}
	
	/**
	 * Returns null when the group has no parameter of that name.
	 */
	public String getStringValue(String name)
	{
		return (String)parameters.get(name);
	}
	
	/**
	 * Splits on ";" like TLRFilterBase.getListValue; an absent parameter gives
	 * an empty list, since the filters read optional lists without a check.
	 */
	public List getListValue(String name)
	{
		ArrayList list = new ArrayList();
		String value = (String)parameters.get(name);
		if (value == null)
		{
			return list;
		}
		StringTokenizer st = new StringTokenizer(value, ";");
		while (st.hasMoreTokens())
		{
			list.add(st.nextToken());
		}
		return list;
	}
	
	/**
	 * A missing value reads as false; only "true", in any case, is true.
	 */
	public boolean getBooleanValue(String name)
	{
		return Boolean.valueOf((String)parameters.get(name)).booleanValue();
	}
	
	public boolean getBooleanValue(String name, boolean defaultValue)
	{
		String value = (String)parameters.get(name);
		if (value == null)
		{
			return defaultValue;
		}
		return Boolean.valueOf(value).booleanValue();
	}
}
