/*
 * Update accepts an input source without reading it, then sets a public flag to true and returns
 * it.
 */
package com.caltarix.cascade.filters;

import org.xml.sax.InputSource;

public class MetadataWriterStub {
	/**
	 * Stays false until update is first called, after which it is always true.
	 */
	public boolean mwStubRC = false;
	
	public MetadataWriterStub() {
		
	}
	
	public boolean update(InputSource is) {
		
		mwStubRC = true;
		
		return mwStubRC;
	}
}
