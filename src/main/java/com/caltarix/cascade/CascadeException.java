package com.caltarix.cascade;

/**
 * This class <b>CascadeException</b> is an IOException that carries
 * the exception that caused it, so that both stack traces can be
 * logged together.
 * <p>
 * When printed, the stack trace of the cascaded exception is written
 * first, without the lines it shares at the end with this exception's
 * own stack trace, followed by this exception's stack trace.
 * </p>
 * <p>
 * Only use this class where you want to log the two exception stack
 * traces that have been generated and will be outside the scope that
 * the previous exception was thrown.
 * </p>
 **/

public class CascadeException extends java.io.IOException {
	/**
	 * When set, this exception's stack trace replaces this exception's own in the combined output.
	 * Only the two-Throwable constructor sets it.
	 */
	private Throwable exception = null;
	/**
	 * Printed first, minus the frames it shares at the end with the trace below it. When null,
	 * only one trace is printed.
	 */
	private Throwable cascadeException = null;


	/**
	 * Public constructor for a cascade exception.
	 */
	public CascadeException() {
		super();		
	}
	
	/**
	 * Public constructor for a cascade exception.
	 * 
	 * @param e An exception to be catalogued as the cause of a cascade.
	 */
	public CascadeException(Throwable e) {
		// e must not be null; its message becomes this exception's message.
		super(e.getMessage());
		this.cascadeException = e;		
	}

	/**
	 * Public constructor for a cascade exception.
	 *  
	 * @param message Text string describing the series of 
	 * events that led up to this cascade.
	 */
	public CascadeException(String message) {
		super(message);
	}

	/**
	 * Public constructor for a cascade exception that takes a message
	 * and the exception that caused the cascade.
	 *  
	 * @param message Text string describing the series of 
	 * events that led up to this cascade.
	 * @param cascade An exception to be catalogued as the cause of a cascade.
	 */
	public CascadeException(String message, Throwable cascade) {
		super(message);
		this.cascadeException = cascade;
	}

	/**
	 * Public constructor for a cascade exception that takes a sub
	 * exception, whose message and stack trace are used for this
	 * exception, and the exception that caused the cascade.
	 *  
	 * @param subException An exception that is a sub exeption of 
	 * the cascade exception.
	 * @param cascade An exception to be catalogued as the cause of a cascade.
	 */
	public CascadeException(Throwable subException, Throwable cascade) {
		super(subException.getMessage());
		this.exception = subException;
		this.cascadeException = cascade;
	}

	/**
	 * This method gets the current exception stack trace.
	 *
	 * @param ex The print stream to send the stack trace to
	 */
	public void getCurrentExceptionStackTrace(java.io.PrintStream ex) {
		// Uses Throwable's own printing, so the cascaded trace is left out.
		super.printStackTrace(ex);
	}

	/**
	 * This method appends the current stack trace and the stack trace
	 * of the original exception that occured and returns
	 * the resulting string to the client.
	 * 
	 * @return A string holding the combined stack traces.
	 */
	public String printStackTraceToString() {
		java.io.ByteArrayOutputStream outStream = new java.io.ByteArrayOutputStream();
		java.io.PrintWriter printer = new java.io.PrintWriter(outStream, true);
		
		// Goes through the overridden writer version, so both traces are included.
		printStackTrace(printer);
		// Decoded with the platform default charset, the same one the PrintWriter encoded with.
		return new String(outStream.toByteArray());
	}

	/**
	 * This method is used to log the series of consecutive stack traces to
	 * the system out stream.
	 */
	public void printStackTrace() {
		// Writes to System.out, not to System.err as Throwable does.
		this.printStackTrace(System.out);
	}

	/**
	 * This method gets the stack traces for the exception and
	 * prints them both to the given stream.
	 * 
	 * @param ps This print stream that the exception will be logged to.
	 */
	public void printStackTrace(java.io.PrintStream ps) {
		// This writer does not flush on its own; the flush at the end of the writer version pushes
		// the text to ps.
		this.printStackTrace(new java.io.PrintWriter(ps));
	}

	/**
	 * This method gets the stack traces for the exception and
	 * prints them both to the given writer.
	 * 
	 * @param pw This print writer that the exception will be logged to.
	 */
	public void printStackTrace(java.io.PrintWriter pw) {
		// Trimmed so that both traces end on the last character of a frame line, which lets the
		// backward walk line them up.
		String myStackTrace = getMyStackTrace().trim();
		if (null != this.cascadeException) {
			String potatoStackTrace = getStackTrace(this.cascadeException).trim();
			// Character count of the trailing whole lines the two traces share.
			int common = commonSuffixLines(myStackTrace, potatoStackTrace);
			int length = potatoStackTrace.length();

			// Cutting off the shared tail leaves a trailing line break, which trim removes.
			String uniqueStack = potatoStackTrace.substring(0, length-common).trim();
			if (0 != uniqueStack.length())
				pw.println(uniqueStack);
		}
		// The own trace follows the cascaded one, so the shared frames are printed once, at the
		// end.
		if (0 != myStackTrace.length())
			pw.println(myStackTrace);
		pw.flush();
	}

	/**
	 * This method finds the number of characters in the whole lines that
	 * are common to the ends of two strings. It starts at the end and goes back.
	 * 
	 * @param one The first text to compare
	 * @param two The second text to compare
	 * @return The length of the common suffix
	 */
	protected int commonSuffixLines(String one, String two) {

		// Example: one "A\nC" and two "B\nC" match "\nC" and then differ, giving 2. Identical
		// strings give their full length, and an empty string gives 0.
		int oneLength = one.length();
		int twoLength = two.length();
		int oneIndex = oneLength-1;
		int twoIndex = twoLength-1;
		int commonLines = 0;
		int commonChars = 0;

		int stop = Math.min(oneLength, twoLength);

		if (stop > 0) {
			char oneChar = one.charAt(oneIndex);
			char twoChar = two.charAt(twoIndex);
			while ((commonChars < stop) && (oneChar == twoChar)) {
				commonChars++;
				// Keeps the count up to the latest matched line break; a match that ends mid-line
				// is later cut back to it.
				if ((oneChar == '\r') || (oneChar  == '\n'))
					commonLines = commonChars;
				oneIndex--;
				twoIndex--;
				// An index reaches -1 once its string is used up; the last character read is then
				// kept instead of reading out of range.
				if (oneIndex > -1)
					oneChar = one.charAt(oneIndex);
				if (twoIndex > -1)
					twoChar = two.charAt(twoIndex);
			}
			// The && covers all four tests: once one string is used up, a line break just before
			// the match in the other makes the whole match count. Example: one "C" and two "B\nC" give 1.
			if ((commonChars == stop) && ((oneChar == '\r') || (oneChar  == '\n') ||
					(twoChar == '\r') || (twoChar  == '\n')))
				commonLines = commonChars;
			// Unless both strings were used up entirely, cut back to the last whole-line boundary.
			if ((-1 != oneIndex) || (-1 != twoIndex))
				commonChars = commonLines;
		}
		return commonChars;
	}


	/**
	 * This method returns the stack trace for this exception, or for
	 * the sub exception if one was given.
	 * 
	 * @return The stack trace for the current exception.
	 */
	private String getMyStackTrace() {
		java.io.ByteArrayOutputStream outStream = 
			new java.io.ByteArrayOutputStream();
		java.io.PrintWriter printer = new java.io.PrintWriter(outStream, 
				true);
		
		if (null != this.exception) {
			this.exception.printStackTrace(printer);
		} else
			super.printStackTrace(printer);
		
		return new String(outStream.toByteArray());
	}

	/**
	 * This method returns the stack trace for the given exception. It does 
	 * not alter the string buffer in any way.
	 * 
	 * @param t The exception whose stack trace is returned.
	 * @return Returns the stack trace for the exception.
	 */
	private String getStackTrace(Throwable t) {
		java.io.ByteArrayOutputStream outStream = 
			new java.io.ByteArrayOutputStream();
		java.io.PrintWriter printer = new java.io.PrintWriter(outStream, 
				true);
		
		t.printStackTrace(printer);
		
		return new String(outStream.toByteArray());
	}	

}
