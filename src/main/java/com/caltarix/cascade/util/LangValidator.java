package com.caltarix.cascade.util;

/**
 * Checks language codes: a valid code is two lower-case letters.
 */
public class LangValidator
{
	public static boolean isLangValid(String lang)
	{
		return lang != null && lang.matches("[a-z]{2}");
	}
}
