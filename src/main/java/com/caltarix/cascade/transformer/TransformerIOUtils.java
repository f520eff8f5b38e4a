/*
 * Runs text through a chain of Reader transformers that ChainTransformerReaderHelper builds,
 * either from a String to a String or from an input stream to an output stream. A setup overload
 * must run first, because it stores the encoding and the helper in static fields that every later
 * transform call reads. Each transform picks a read chunk size from the input length and
 * PADDINGFINALLENGTH, wraps the input in a decoding reader, asks the helper for the chained reader
 * and drains it. All state is static, so concurrent calls share the same encoding, helper, reader
 * and buffer size.
 */
package com.caltarix.cascade.transformer;

import com.caltarix.cascade.exception.TransformerException;
import com.caltarix.cascade.util.CompoundParameter;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;

public class TransformerIOUtils
{

      /**
       * setBufferSize rewrites this on every transform call, and the result is used as the read
       * chunk size.
       */
      private static int BUF_SIZE = 4096;// read buffer size
           
      private static int MAX_LENGH = 32767 ;// max length of the input string
      
      /**
       * This value takes part in every size test in setBufferSize; at 0, only the input length
       * decides.
       */
      public static int PADDINGFINALLENGTH=0; 

	  public static ChainTransformerReaderHelper crh;
	 
	  private static InputStreamReader instream;
	  
	  private static String ENCODING ="UTF-8";
	  
	 /**
	  * Without a setup call, crh is null and transform fails with a TransformerException that
	  * wraps the null dereference.
	  */
	 public static void setup(CompoundParameter transformer, String encoding) {
		ENCODING = encoding;
		crh = new ChainTransformerReaderHelper(transformer);
	 }
	 
	 public static void setup(CompoundParameter transformer, String transformerName, String encoding) throws TransformerException {
		try {
			ENCODING = encoding;
			crh = new ChainTransformerReaderHelper(transformer,transformerName);
		} catch (Exception e) {
			// Any failure while building the helper, checked or not, is wrapped in a
			// TransformerException.
			throw new TransformerException(e);
		}
	 }
	 
	 /**
	  * Runs a string through the configured chain of transformers
	  * @param inbuf - input string
	  * @return the transformed string
	  */	
	 public final static String transform(String inbuf) throws TransformerException{
		try {
			// The string is encoded to bytes in ENCODING and then decoded with the same charset,
			// so the chain can consume it as a Reader.
			instream =  new InputStreamReader(new ByteArrayInputStream(inbuf.getBytes(ENCODING)), ENCODING);
			// The size is chosen from the character count. For example, 5000 characters with a
			// padding of 0 fails the first test and passes the second, which gives 8192.
			setBufferSize(inbuf.length());
			Reader rdr = crh.getChainedTransformers(instream);
			// readFully returns null when the chain yields no characters at all, so the caller can
			// receive null rather than an empty string.
			return readFully(rdr);
		} catch (Exception e) {
			throw new TransformerException(e);
		}
	 }
	 
	 public static void transform(InputStream ins, OutputStream outs, int bufferSize) throws TransformerException {
		try {
			instream =  new InputStreamReader(ins, ENCODING);
			// bufferSize only selects a bucket here; the chunk size actually used is BUF_SIZE.
			setBufferSize(bufferSize);
		    Reader rdr = crh.getChainedTransformers(instream);
			OutputStreamWriter osw = new OutputStreamWriter(outs, ENCODING);
			char[] buffer = new char[BUF_SIZE];
			int bufferLength=0;
			// The loop ends only on -1. A return of 0 writes nothing and reads again.
			while (bufferLength !=-1) {
				bufferLength = rdr.read(buffer, 0, BUF_SIZE);
				if(bufferLength > 0) {
					String textBuffer = new String(buffer,0,bufferLength);
					osw.write(textBuffer);
				}
			}
			// The data is flushed to outs, but the writer is not closed, so outs stays open for
			// the caller.
			osw.flush();
		} catch (Exception e) {
			throw new TransformerException(e);
		}
	 }
	  
	/**
	 * Reads the characters from a reader and returns them as a string
	 * @param rdr
	 * @param bufferSize
	 * @return the content read, or null if nothing was read
	 * @throws TransformerException
	 */	
	private final static String readFully(Reader rdr, int bufferSize) throws TransformerException {
		if(bufferSize <= 0 ) throw new IllegalArgumentException("Buffer size must be greater than 0");
		char[] buffer = new char[bufferSize];
		int bufferLength=0;
		StringBuffer textBuffer = null;
		try {
			while (bufferLength !=-1) {
				bufferLength = rdr.read(buffer, 0, bufferSize);
				if(bufferLength > 0) {
					textBuffer = textBuffer == null?new StringBuffer() : textBuffer;
					textBuffer.append(new String(buffer,0,bufferLength));
				}
			}
			return textBuffer==null? null:textBuffer.toString();
		} catch (Exception e) {
			throw new TransformerException(e);
		}
	}
	
	private final static String readFully(Reader rdr) throws TransformerException {
		return readFully(rdr, BUF_SIZE);
	}

	private static void setBufferSize(int length) throws TransformerException {
			String  ExceptionStr = "";
			// Both the length and the padding must be within a bound for it to apply. For example,
			// length 20000 with padding 0 fails the tests up to 16384, passes the 32767 test and
			// gets 32768.
			if(length < 4096 && PADDINGFINALLENGTH < 4096)
				BUF_SIZE = 4096;
			else if(length < 8192 && PADDINGFINALLENGTH < 8192)
				BUF_SIZE = 8192; 
			else if(length < 16384 && PADDINGFINALLENGTH < 16384)
				BUF_SIZE = 16384;
			else if(length <= MAX_LENGH && PADDINGFINALLENGTH <= MAX_LENGH)
				BUF_SIZE = 32768;
			// inputs below 131072 chars still use a 32768 char buffer
			else if(length < 131072 && PADDINGFINALLENGTH <= MAX_LENGH)
				BUF_SIZE = 32768;
				else {
					ExceptionStr = "input String Length is too big (" + length +" chars)." + " Input String should be less than "+ MAX_LENGH ; 
					if(PADDINGFINALLENGTH>length) 
						ExceptionStr = ExceptionStr + " \nBuffer size is less than configured padding length";
					if(PADDINGFINALLENGTH>MAX_LENGH)
						ExceptionStr = ExceptionStr + " \nConfigured final length is greater than maximum allowed " + MAX_LENGH;
				}
			// The message is non-empty only when the final else ran, so the exception is thrown
			// only in that case.
			if(!"".equals(ExceptionStr)) throw new TransformerException(ExceptionStr);
	}

}
