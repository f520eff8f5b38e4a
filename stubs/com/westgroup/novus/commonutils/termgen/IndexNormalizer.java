package com.westgroup.novus.commonutils.termgen;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Stand-in for the index-term normalizer, which cannot be had. It lower-cases the text and
 * removes the diacritics of the named list, using the JDK's java.text.Normalizer.
 * Lists: "default" (all combining diacritical marks, U+0300 to U+036F) and "none".
 */
public class IndexNormalizer
{
	private String diacritics = null;

	public IndexNormalizer()
	{
		setDiacriticList("default");
	}

	/**
	 * Selects the diacritics to remove by the list's name.
	 */
	public void setDiacriticList(String name)
	{
		if ("default".equals(name))
		{
			StringBuffer marks = new StringBuffer();
			for (char c = '\u0300'; c <= '\u036F'; c++)
			{
				marks.append(c);
			}
			diacritics = marks.toString();
		}
		else if ("none".equals(name))
		{
			diacritics = "";
		}
		else
		{
			throw new IllegalArgumentException("Unknown diacritic list: " + name);
		}
	}

	/**
	 * Normalizes the text in place.
	 */
	public void normalize(StringBuffer buffer)
	{
		String decomposed = Normalizer.normalize(buffer.toString().toLowerCase(Locale.ROOT), Normalizer.Form.NFD);
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < decomposed.length(); i++)
		{
			char c = decomposed.charAt(i);
			if (diacritics.indexOf(c) < 0)
			{
				result.append(c);
			}
		}
		buffer.setLength(0);
		buffer.append(Normalizer.normalize(result, Normalizer.Form.NFC));
	}
}
