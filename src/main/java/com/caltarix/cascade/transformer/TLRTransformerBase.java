/*
 * Serves as a FilterReader base for transformers and gives subclasses logging helpers that send a
 * CascadeLogRecord to one shared logger. Each record is tagged with the class and method that
 * called the helper, found by walking the current stack trace.
 */
package com.caltarix.cascade.transformer;

import com.caltarix.cascade.util.CascadeLogRecord;

import java.io.FilterReader;
import java.io.Reader;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class TLRTransformerBase extends FilterReader {

	private static final int BUFFER_SIZE =8192;
	
	
	private boolean initialized = false;
	
	/**
	 * One static logger is shared by every instance and subclass, so all records carry this logger
	 * name.
	 */
	private static Logger logger = Logger.getLogger("com.caltarix.cascade.transformer");
	
	private class ClassAndMethodNames {

		private final String className;
		
		private final String methodName;
		
		ClassAndMethodNames(String className, String methodName) {
			this.className = className;
			this.methodName = methodName;
		}
		
		String getClassName() {
			return className;
		}
		
		String getMethodName() {
			return methodName;
		}
	}
	
	public TLRTransformerBase(Reader in) {
		super(in);
	}

	// finds the first stack frame outside this class, i.e. the logging caller
	private ClassAndMethodNames inferCaller() {
		ClassAndMethodNames classAndMethod = null;
		StackTraceElement[] stack = new Throwable().getStackTrace();
		int index;
		// Skips the frames above the first frame of this class, which belong to the stack trace
		// call itself.
		for (index = 0; index < stack.length; index++) {
			StackTraceElement frame = stack[index];
			String cname = frame.getClassName();
			if (cname.equals("com.caltarix.cascade.transformer.TLRTransformerBase")) {    
				break;
			}
		}
		// Then skips the run of this class's own log frames. The first other frame is the caller,
		// which is a subclass method such as a read that called logSevere. If no frame qualifies,
		// null is returned.
		for (; index < stack.length; index++) {
			StackTraceElement frame = stack[index];
			String cname = frame.getClassName();
			if (!cname.equals("com.caltarix.cascade.transformer.TLRTransformerBase")) {    
				classAndMethod = new ClassAndMethodNames(cname,frame.getMethodName());
				break;
			}
		}
		return classAndMethod;
	}
	
	private void log(Level level, String message, Throwable thrown) {
		CascadeLogRecord cascadeLogRecord =  new CascadeLogRecord(level,message);
		cascadeLogRecord.setLoggerName(logger.getName());
		ClassAndMethodNames classAndMethod = inferCaller();
		// inferCaller can return null, in which case the source class and method are left unset on
		// the record.
		if(classAndMethod != null) {
          	cascadeLogRecord.setSourceClassName(classAndMethod.getClassName());
          	cascadeLogRecord.setSourceMethodName(classAndMethod.getMethodName());
		}
		// The two-argument overloads pass null here, so no thrown value is attached to their
		// records.
		if(thrown != null) {
			cascadeLogRecord.setThrown(thrown);
		}
		logger.log(cascadeLogRecord);
	}
	
	private void log(Level level, String message) {
		log(level,message,null);
	}
	public void logInfo( String message ) {
		log(Level.INFO, message);
	}
	public void logInfo( String message, Throwable thrown ) {
		log(Level.INFO, message, thrown);
	}
	public void logWarning( String message ) {
		log(Level.WARNING, message);
	}
	public void logWarning( String message, Throwable thrown ) {
		log(Level.WARNING, message, thrown);
	}
	public void logSevere( String message ) {
		log(Level.SEVERE,message);
	}
	public void logSevere( String message, Throwable thrown ) {
		log(Level.SEVERE,message,thrown);
	}
}
