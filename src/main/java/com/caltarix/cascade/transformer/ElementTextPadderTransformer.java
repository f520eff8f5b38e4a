package com.caltarix.cascade.transformer;

import com.caltarix.cascade.exception.TransformerException;
import com.caltarix.cascade.util.ParameterGroup;

import java.io.IOException;
import java.io.Reader;

public class ElementTextPadderTransformer extends TLRTransformerBase
	implements Parameterizable {
	/**
	 * All settings are static and shared by every instance; setParameters replaces them for all.
	 */
	private static String PADDINGCHARS = "0"; //can be "00", '0000", etc
	private static int FINALLENGTHINT = 0;
	private static String POSITION = "start"; //"start" or "end"
	/**
	 * internal initialization flag
	 */
	private boolean initialized = false;
	
	public ElementTextPadderTransformer(Reader in) {
		super(in);
	}
	
	/**
	 * Pads a chunk only when the underlying read returned fewer than len characters and fewer than
	 * the final length. The gap is filled by cycling through PADDINGCHARS: with a final length of
	 * 6, pad "ab", a read of "42" and position start, the result is "abab42" and the return is 6.
	 */
	public final int read(char[] cbuf, int off, int len) throws IOException {
		char[] tempreadcbuf = new char[len];		
		int padCharsLen = PADDINGCHARS.length();
		int foundLength=0, finalLength = 0, numPadding=0;
		foundLength = super.read(tempreadcbuf,0,len);
		
		// If nothing left to read (foundLength == -1), just return.
		if (foundLength != -1) {
			try{
				
				int start=0;
				finalLength=0;
				int startIndex = 0;
				
				
				// after reading input, get final string length (i.e. padded string length)
				if(foundLength < len && FINALLENGTHINT <= len) {
					if (FINALLENGTHINT > foundLength) {
						finalLength = FINALLENGTHINT;	
						numPadding = finalLength - foundLength;						
					}
				}
				
				// step thru the characters
				if (POSITION.equalsIgnoreCase("start")) {
				int k = 0;
				for( int j = 0; j < numPadding; j++ ) {
					// add padding character to final character array
					cbuf[off+j] = PADDINGCHARS.charAt(k);
							
					//increment padding chars either to the next character in pad string if exists else to the first character in the pad string
					if(++k == padCharsLen)
						k = 0;
					}
					// Data characters are then shifted right past the padding.
					startIndex = numPadding;
				} 
				
				for( int i = startIndex; i < foundLength + startIndex; i++ ) {
					// add next data character to final character array
				int ch = tempreadcbuf[i - startIndex];
					cbuf[off+i] = (char)ch;
				}

				if ( POSITION.equalsIgnoreCase("end") ) {
					int k = 0;
					for( int j = foundLength; j < numPadding + foundLength; j++ ) {
					cbuf[off+j] = PADDINGCHARS.charAt(k); //add padding character
							
					//increment padding chars either to the next character in pad string if exists else to the first character in the pad string
					if(++k == padCharsLen)
						k = 0;
					}
				}
				
				
				
			}catch(Exception e){
					logSevere("Error padding text :" + e.getMessage());
					// Failures while copying are logged and reported to the caller.
					throw new IOException("Error padding text :" + e.getMessage());
			}	
		}else{
			// Returned only at end of stream.
			return -1;  //At end of file
		}
		//return what was found plus the padding
		return foundLength+numPadding;
	}
	
	
	protected final void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
	
	protected final boolean getInitialized() {
		return initialized;
	}
	
	/**
	 * Configure the class using the specified parameters object.  This
	 * method should only be called by ChainTransformerReaderHelper whose
	 * responsibility is to set up and configure all ContentTransformers
	 * according to the specified system properties.
	 */
	public void setParameters(ParameterGroup pg) throws TransformerException {
		PADDINGCHARS = pg.getStringValue("paddingChars");		
		try{
			// A missing or non-numeric finalLength becomes 0 and is rejected below.
			FINALLENGTHINT = Integer.parseInt(pg.getStringValue("finalLength"));
		}catch(Exception e){
			FINALLENGTHINT = 0;
		}
		String pos = pg.getStringValue("position");		
		
		if (PADDINGCHARS == null) {
			throw new TransformerException(
					"padding chars are null");
		}
		
		// The accepted range is 1 to Short.MAX_VALUE (32767).
		if (FINALLENGTHINT <= 0 || FINALLENGTHINT > Short.MAX_VALUE) {
			logSevere("parameter for total length after padding is less than or equal to zero; or exceeds maximum.");
			throw new TransformerException(
					"parameter for total length after padding is less than or equal to zero; or exceeds maximum.");
		} else {
			TransformerIOUtils.PADDINGFINALLENGTH = FINALLENGTHINT;
		}
		
		// This check is case-sensitive although read ignores case. An empty value fails here, so
		// the null-or-empty branch below is reached only for null.
		if (pos != null && !pos.equals("start") && !pos.equals("end")) {
			logSevere(" Position of padding has invalid attribute value. Acceptable values are \"start\" and \"end \"");
			throw new TransformerException(
					" Position of padding has invalid attribute value. Acceptable values are \"start\" and \"end \"");
		} else {
			if (pos == null || "".equals(pos)) {
				logSevere(" Position attribute null or empty");
				throw new TransformerException(
						" Position attribute null or empty");
			}
			else {
				if (pos != null && !"".equals(pos))
					POSITION = pos;
			}
		}
		
	}
		
}
