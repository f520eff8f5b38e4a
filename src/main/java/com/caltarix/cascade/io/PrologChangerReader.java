package com.caltarix.cascade.io;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

/**
 * This class takes an InputStream, such as loaded from an XML file, and seeds a
 * String to be prepended to the XML stream.
 *
 */

public class PrologChangerReader extends InputStreamReader {
	private String prolog;
	private boolean firstRead=true;
	private java.util.regex.Pattern pattern = java.util.regex.Pattern.compile("<[a-zA-Z]");
	private java.nio.CharBuffer localBuffer=null;	
	private Reader reader=null;
	/**
	 * Reads the stream as UTF-8.
	 * @param in The stream to read.
	 * @param prolog The String to be prepended (inserted) into the reading stream.
	 * @throws UnsupportedEncodingException
	 */
	public PrologChangerReader(java.io.InputStream in,String prolog) throws UnsupportedEncodingException {
		// Input is decoded as UTF-8 regardless of any encoding named in the XML declaration, since
		// that declaration is discarded along with everything before the root element.
		super(in,"UTF-8");
		this.prolog=prolog;
	}

	/**
	 *
	 * @param in	A reader that can be substituted instead of an InputStream and
	 * that already performed any needed transcoding.
	 * @param prolog The String to be prepended (inserted) into the reading stream.
	 */

	public PrologChangerReader (java.io.Reader in, String prolog) {
		// The superclass wraps an empty byte stream here, and every read, ready and close goes to
		// the given reader instead.
		super(new ByteArrayInputStream("".getBytes()));
		this.reader=in;
		this.prolog=prolog;
	}
	/**
	 * @param in The stream to read.
	 * @param prolog The String to be prepended (inserted) into the reading stream.
	 * @param charsetName The encoding of the stream.
	 * @throws UnsupportedEncodingException
	 */
	public PrologChangerReader(java.io.InputStream in, String prolog, String charsetName) throws UnsupportedEncodingException {
		super(in, charsetName);
		this.prolog=prolog;
	}
	@Override
	public int read(char[] cbuf, int offset, int length) throws IOException {
		// first check the contract of the method. Get some parameter naming from the API Docs.

		if(offset<0 || offset >cbuf.length ||
			length < 0 || offset + length > cbuf.length || offset+length <0) {
			throw new IndexOutOfBoundsException();
		}
		// A zero-length request returns before firstRead is cleared, so the prolog is not spent on
		// a read that delivers nothing.
		if (length==0) {return 0;}
		int charsRead=-1;
		if (firstRead) {
			firstRead=false;
			// read until we find the start of the root element.
			int limit=0;
			// The scan buffer is sized by the caller's length, but holds at least two characters so a
			// tag start can be matched, and localBuffer holds the whole scan buffer after the prolog.
			char[] readBuffer=new char[Math.max(length,2)];
			if (this.reader!=null){
				charsRead=this.reader.read(readBuffer, 0,readBuffer.length);
			}
			else {
				charsRead=super.read(readBuffer, 0,readBuffer.length);
			}
			// check if the first read returned no data, likely an empty file
			if (charsRead==-1){
				// Empty input yields end of stream with no prolog written.
				return charsRead;
			}
			// The last char is kept at the start of the buffer so that a tag
			// split between two reads can still match the lookahead regex pattern
			limit=charsRead;
			int rootStart=0;
			// The pattern needs '<' followed by a letter, so "<?xml", "<!DOCTYPE" and "<!--" are
			// skipped, and everything before the root tag is dropped in favour of the prolog.
			rootStart=findRootElement(readBuffer);
			while (rootStart==-1) {
				readBuffer[0]=readBuffer[limit-1];
				if (this.reader!=null){
					charsRead=this.reader.read(readBuffer, 1,readBuffer.length-1);
				}
				else {
					charsRead=super.read(readBuffer, 1,readBuffer.length-1);
				}
				if (charsRead==-1){
					// Input that ends without any element start tag fails here instead of
					// returning data.
					throw new IOException("root node not found");

				}
				limit=charsRead+1;
				java.util.Arrays.fill(readBuffer,limit,readBuffer.length,'\0');
				rootStart=findRootElement(readBuffer);
			}
			if (rootStart==-1){throw new IOException("root node not found");}
			int prologSize=0;
			if(prolog!=null && prolog.length()>0){
				prologSize=this.prolog.length();
			}
			localBuffer=java.nio.CharBuffer.allocate(prologSize + readBuffer.length);
			if(prolog!=null && prolog.length()>0){
				localBuffer.put(prolog);
			}
			localBuffer.put(readBuffer,rootStart,limit-rootStart);
			localBuffer.flip();
			// If the prolog plus the root text exceeds length, the rest is handed out by later
			// calls from localBuffer before the stream is read again.
			int n=Math.min(length,localBuffer.remaining());
			localBuffer.get(cbuf,offset,n);
			charsRead=n;
		}
		else if (localBuffer!=null && localBuffer.hasRemaining()){
				int n=Math.min(length,localBuffer.remaining());
				localBuffer.get(cbuf,offset,n);
				charsRead=n;
		}
		else {
			// out of prolog, continue reading the stream
			if (this.reader!=null){
				charsRead=this.reader.read(cbuf,offset,length);
			}
			else {charsRead=super.read(cbuf,offset,length);}
		}
		return charsRead;
	}

	@Override
	public int read() throws IOException {
		// Single-character reads go through the block read so the prolog swap still happens on the
		// first call.
		char[] cb= new char[1];
		if (read(cb,0,1)==-1) return -1;
		else {return (int)cb[0];}
		}

	private int findRootElement(char[] cbuf) {

		int rootStart=-1;
		java.util.regex.Matcher matcher = pattern.matcher(java.nio.CharBuffer.wrap(cbuf));
		if (matcher.find()) {
			rootStart=matcher.start();
		}
		return rootStart;
	}
	@Override
	public void close() throws IOException {
		// Only one source is closed: the wrapped reader if one was given, otherwise the stream
		// passed to the superclass.
		if (this.reader !=null) {this.reader.close();}
		else {
		super.close();
		}
	}
	@Override
	public boolean ready() throws IOException {
		if (this.reader !=null) {return this.reader.ready();}
		else {
		return super.ready();
		}
	}

}
