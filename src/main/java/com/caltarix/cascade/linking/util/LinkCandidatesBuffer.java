package com.caltarix.cascade.linking.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

/**
 * This class represents an array list of link candidates with
 * position and length stored in each item in the array
 */
public class LinkCandidatesBuffer extends ArrayList {
	
	/**
	 * This holds the last kept cite during cleanup and still refers to it after cleanup returns.
	 */
	DocumentCite current = null;
	
	/**
	 * Adds each element of the collection as a link candidate.
	 *
	 *  @param col Collection
	 */
	public boolean addAll(Collection col) {
		// Every element goes through add, so a non-DocumentCite element throws ClassCastException,
		// and the elements before it stay added. The result is true exactly when the collection
		// was non-empty.
		Object [] oa = col.toArray();
		
		for(int i = 0; i < oa.length; i++){
			add(oa[i]);
		}
		
		return (oa.length != 0);
	}

	/**
	 *  Adds a link citation; the object must be a DocumentCite.
	 */
	public boolean add(Object objIn) {
		DocumentCite candidate = (DocumentCite) objIn;
		return addLinkCandidate(candidate);
	}
	
	public boolean addLinkCandidate(DocumentCite candidate){
		return super.add(candidate);
	}
	
	/**
	 * Removes all of the elements from this list.
	 */
	public void clear() {
		super.clear();
	}
	
	/**
     * Get an iterator over the link candidates.
	 *  @return LinkCandidatesItr
	 */
	public LinkCandidatesItr linkCandidatesIterator() {
		return new LinkCandidatesItr();
	}

	/**
	 *  Sort the collection of items based on the recordnumber and
	 * offset. If the recordnumber of the following element is greater
	 * than the current element then the array remains unchanged.
	 * However, if the recordnumber are the same and the
	 * offset of the following element is less than the current
	 * element then the two items are sorted.
	 *
	 */
	public void sortByRecordOffsetAndLength(){
		Collections.sort(this);
	}
	
	/**
	 * This method removes conflicts between entries in the array by
	 * removing every entry of the same recordnumber that starts inside
	 * the entry kept before it.
 	 */
	public void cleanupConflictingEntries(){
		// First, sort the array by recordnumber and offset and length
		sortByRecordOffsetAndLength();
		
		LinkCandidatesItr itr = linkCandidatesIterator();
		
		DocumentCite temp = null;
		current = null;
		
		while(itr.hasNext()){
			if (null == current) {
				current = (DocumentCite) itr.next();
			} else {
				temp = (DocumentCite) itr.next();
				// After sorting, current is the longest cite at its record and offset. The later
				// cites of the same record that start inside it are removed. Example:
				// (1,5,10),(1,5,3),(1,7,4),(1,15,2) keeps (1,5,10) and (1,15,2).
				if(current.getRecordnumber() == temp.getRecordnumber() && temp.getOffset() < current.getOffset() + current.getLength()){
					// we have a conflict, best not to pick either one
					itr.remove();
				} else current = temp;
			}
			
		}
		
	}


	/**
	 * This method returns the last entry of the document cite in
	 * the array. It verifies that no overlapping link candidates
	 * are returned, and thus it may not be the last cite that we parsed.
	 */
	public DocumentCite getLastEntry(){
		// As a side effect this sorts the buffer and removes entries. It returns null when the
		// buffer is empty.
		cleanupConflictingEntries();
		
		if (size() > 0){
			return (DocumentCite) get(size() - 1);
		}
		else return null;
	}
	
	/**
     * Provides iterator functionality across the contents of the list.
	 */
	private class LinkCandidatesItr {

		Iterator m_iteratorBase = null;

		LinkCandidatesItr() {
			// This wraps the list's own iterator, so remove() deletes from this buffer. Changing
			// the list any other way mid-iteration throws ConcurrentModificationException.
			m_iteratorBase = iterator();
		}

		public boolean hasNext() {
			return m_iteratorBase.hasNext();
		}
		public Object next() {
			return (DocumentCite) m_iteratorBase.next();
		}
		public void remove() {
			m_iteratorBase.remove();
		}
	}

	public Object remove(int index) {
		Object o = super.remove(index);		
		return o;
	}

}
