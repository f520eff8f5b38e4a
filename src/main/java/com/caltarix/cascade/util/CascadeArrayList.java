package com.caltarix.cascade.util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A raw ArrayList whose lookups compare entries by their toString() text and treat them as path
 * suffixes rather than requiring equal objects. Every entry must be non-null, because each lookup
 * calls toString() on it.
 */
public class CascadeArrayList extends ArrayList
{
	// constructors already in place from ArrayList
	public boolean contains(String searchTerm)
	{
		boolean hasMatchingEntry = false;
		
		if (super.size() > 0)
		{
			Iterator iter = super.iterator();
			
			while (iter.hasNext())
			{
			  	String listContent = iter.next().toString();
			  	if (listContent.endsWith(searchTerm))
			  	{
			  		hasMatchingEntry = true;
			  		break;
			  	}	//	if
		  	}	// 	while
		}	//	if
		
		return hasMatchingEntry;		
	}
	           	
	/**
	 * True when the term equals an entry, or ends with '/' plus the entry. So the entry "item"
	 * matches "/root/item" but not "/root/subitem". When the term has no '@', an entry's '@'
	 * suffix is dropped first, so "item@id" also matches "/root/item".
	 */
	public boolean hasEntrySubstring(String searchTerm)
	{	
		boolean hasMatchingEntry = false;
		String listContent = "";
		String withSlash = "";
		int indexOfAttrSymbol;
		
		if (super.size() > 0)
		{
			Iterator iter = super.iterator();
			
			for (int i = 0; i < super.size(); i++)
			{
				listContent = super.get(i).toString();
			  	if (listContent != null && listContent.length() > 0)
			  	{
			  		indexOfAttrSymbol = listContent.indexOf("@");
			  		//	if the listContent contains an @ symbol and 
			  		//	the searchTerm does not then we can assume 
			  		//	the search term IS NOT an attribute so we truncate the @ off the listContent
			  		if(indexOfAttrSymbol >=  0 && searchTerm.indexOf("@") < 0)
			  		{
			  			listContent = listContent.substring(0,indexOfAttrSymbol);
			  		}//	if
			  		
			  		if (!listContent.startsWith("/"))
			  		{
			  			withSlash = "/" + listContent;
			  		}	
			  		else
			  		{
			  			withSlash = listContent;
					}
			  		//	also compare searchTerm without '/' prepended to listContent
			  		if (searchTerm.equals(listContent) || searchTerm.endsWith(withSlash))
			  		{
			  			hasMatchingEntry = true;
			  			break;
			  		}	//	if
			  	}	//	if
		  	}	// 	for
		}	//	if

		return hasMatchingEntry;		
	}	//	hasEntrySubstring
	
	/**
	 * Uses the same match as hasEntrySubstring but keeps '@' suffixes. The entry "item@id"
	 * therefore only matches terms that include the attribute.
	 */
	public boolean hasEntrySubstringElemOnly(String searchTerm)
	{	
		boolean hasMatchingEntry = false;
		String listContent = "";
		String withSlash = "";
		
		if (super.size() > 0)
		{
			Iterator iter = super.iterator();
			
			for (int i = 0; i < super.size(); i++)
			{
				listContent = super.get(i).toString();
			  	if (listContent != null && listContent.length() > 0)
			  	{
			  		
			  		if (!listContent.startsWith("/"))
			  		{
			  			withSlash = "/" + listContent;
			  		}	
			  		else
			  		{
			  			withSlash = listContent;
					}
			  		//	also compare searchTerm without '/' prepended to listContent
			  		if (searchTerm.equals(listContent) || searchTerm.endsWith(withSlash))
			  		{
			  			hasMatchingEntry = true;
			  			break;
			  		}	//	if
			  	}	//	if
		  	}	// 	for
		}	//	if

		return hasMatchingEntry;		
	}	//	hasEntrySubstringElemOnly	
	
	/**
	 * Returns the first match under hasEntrySubstring's rules, or "" when nothing matches. The
	 * returned text is the entry after '@' stripping, not the stored entry.
	 */
	public String getMatchedListContent(String searchTerm)
	{	
		String listContent = "";
		String matchedContent = "";
		String withSlash = "";
		int indexOfAttrSymbol;

		if (super.size() > 0)
		{
			Iterator iter = super.iterator();
			
			for (int i = 0; i < super.size(); i++)
			{
				listContent = super.get(i).toString();
			  	if (listContent != null && listContent.length() > 0)
			  	{
			  		indexOfAttrSymbol = listContent.indexOf("@");
			  		//	if the listContent contains an @ symbol and 
			  		//	the searchTerm does not then we can assume 
			  		//	the search term IS NOT an attribute so we truncate the @ off the listContent
			  		if(indexOfAttrSymbol >=  0 && searchTerm.indexOf("@") < 0)
			  		{
			  			listContent = listContent.substring(0,indexOfAttrSymbol);
			  		}//	if
			  		
			  		if (!listContent.startsWith("/"))
			  		{
			  			withSlash = "/" + listContent;
			  		}	
			  		else
			  		{
			  			withSlash = listContent;
					}
			  		//	also compare searchTerm without '/' prepended to listContent
			  		if (searchTerm.equals(listContent) || searchTerm.endsWith(withSlash))
			  		{
			  			matchedContent = listContent;
			  			break;
			  		}	//	if
			  	}	//	if
		  	}	// 	for
		}	//	if
		
		return matchedContent;		
	}
	
	/**
	 * Returns the index of the first match under hasEntrySubstring's rules, or -1 when nothing
	 * matches.
	 */
	public int getMatchedListIndex(String searchTerm)
	{	

		String listContent = "";
		int matchedIndex = -1;
		String withSlash = "";
		int indexOfAttrSymbol;

		if (super.size() > 0)
		{
			Iterator iter = super.iterator();
			
			for (int i = 0; i < super.size(); i++)
			{
				listContent = super.get(i).toString();
			  	if (listContent != null && listContent.length() > 0)
			  	{
			  		indexOfAttrSymbol = listContent.indexOf("@");
			  		//	if the listContent contains an @ symbol and 
			  		//	the searchTerm does not then we can assume 
			  		//	the search term IS NOT an attribute so we truncate the @ off the listContent
			  		if(indexOfAttrSymbol >=  0 && searchTerm.indexOf("@") < 0)
			  		{
			  			listContent = listContent.substring(0,indexOfAttrSymbol);
			  		}//	if
			  		
			  		if (!listContent.startsWith("/"))
			  		{
			  			withSlash = "/" + listContent;
			  		}	
			  		else
			  		{
			  			withSlash = listContent;
					}
			  		//	also compare searchTerm without '/' prepended to listContent
			  		if (searchTerm.equals(listContent) || searchTerm.endsWith(withSlash))
			  		{
			  			matchedIndex = i;
			  			break;
			  		}	//	if
			  	}	//	if
		  	}	// 	for
		}	//	if
		
		return matchedIndex;		
		
	}
	
/**
   * Method to check the list for wildcard url matches.
   * @param searchTerm The String to search the List for wildcard matches.
   * @return True if the CascadeArrayList contains search term,
   * regardless of the possible presence of '/'s around the search term.
 */
	public boolean hasSubstringWithWildcard(String searchTerm)
	{	
		boolean hasMatchingEntry = false;
		String listContent = "";
		
		if (super.size() > 0)
		{
			for (int i = 0; i < super.size(); i++)
			{
				// After trimming, an entry of only whitespace is skipped.
				listContent = super.get(i).toString().trim();
			  	if (listContent != null && listContent.length() > 0)
			  	{
			  		// One leading '/' is removed so that the suffix test below adds exactly one.
			  		listContent = listContent.substring(0, 1).equals("/") ? listContent.substring(1) : listContent;
			  		String wildCardFree = listContent.replaceAll("/\\s*\\*\\s*/", "/");
			  		
			  		String matcherStr = listContent.replaceAll("\\*", ".*?");
			  		matcherStr = ".*?" + matcherStr;
			  		if (searchTerm.endsWith("/" + listContent))
			  		{
			  			hasMatchingEntry = true;
			  			break;
			  		}//	if
			  		else if (searchTerm.equals(wildCardFree))
			  		{
			  			hasMatchingEntry = true;
			  			break;
			  		}	//	else if
			  		else if ((listContent.indexOf("*") >= 0) && searchTerm.matches(matcherStr))
			  		{
			  			hasMatchingEntry = true;
			  			break;
			  		}	//	else if
			  	}	//	if
		  	}	// 	for
		}	//	if
		
		return hasMatchingEntry;		
	}
	
	/**
	 * @param listToProcess The List potentially containing duplicate entries.
	 * The List entries MUST implement 'equals' and 'hashCode' appropriately
	 * for this method to work.
	 */
	public static void removeDuplicate (List listToProcess)
	{	
	//	add elements to the set, then back into this list
		Set set = new HashSet();
		// Order is not kept: when duplicates exist, the list is refilled in HashSet iteration
		// order. A list without duplicates is left untouched.
		set.addAll(listToProcess);
		if (set.size() < listToProcess.size())
		{
			listToProcess.clear();
			listToProcess.addAll(set);
		}//	if
	}//	removeDuplicate

}	//	class CascadeArrayList
