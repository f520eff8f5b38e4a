package com.caltarix.cascade.drivers;

import com.caltarix.cascade.util.CascadeContext;
import com.caltarix.cascade.util.CascadeLogRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public abstract class TLRDriverBase
{
	// Declare a Logger object at the class level.
	private static Logger logger = Logger.getLogger("com.caltarix.cascade.drivers");

	/**
	 * Shared by all drivers in the JVM; each main sets its paths here before building the filters
	 * that receive it.
	 */
	protected static CascadeContext context = new CascadeContext();

	protected static void setupLogging()
	{
		// Find logging properties file and set up the logging.  The java.util.logging.config.file
		// system property is used to define the file that should be used to configure logging,
		// if it is not null.  Otherwise, cascadeLogging.properties contained in the classpath is
		// used to configure logging.

		InputStream inputStream = null;
		// Unset: load cascadeLogging.properties from the classpath. Set: try the value as a URL,
		// then as a file.
		if (System.getProperty("java.util.logging.config.file") == null)
		{
			inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("cascadeLogging.properties");
		}
		else
		{
			URL url;
			try
			{
				url = new URL(System.getProperty("java.util.logging.config.file"));
				try
				{
					inputStream = url.openStream();
				}
				catch (IOException e)
				{
					TLRDriverBase.logSevere(e.getMessage());
				}
			}
			catch (MalformedURLException e)
			{
				// A value without a URL scheme, such as conf/logging.properties, is read as a path
				// relative to the working directory.
				File file = new File(System.getProperty("java.util.logging.config.file")).getAbsoluteFile();
				try
				{
					inputStream = new FileInputStream(file);
				}
				catch (FileNotFoundException e1)
				{
					TLRDriverBase.logSevere(e1.getMessage());
				}
			}
		}
		// A null stream (missing resource or failed open) leaves the JRE default configuration in
		// place.
		if (inputStream != null)
		{
			try
			{
				LogManager logManager = LogManager.getLogManager();
				logManager.readConfiguration(inputStream);
			}
			catch (IOException e)
			{
				TLRDriverBase.logSevere(e.getMessage());
			}
			finally
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					TLRDriverBase.logSevere(e.getMessage());
				}
			}
		}
		else
		{
			TLRDriverBase.logWarning("Unable to locate logging properties file.  " +
				"Using Java's default logging configuration from the JRE directory.");
		}
	}

	/**
	 * A recursive method for deleting a directory.
	 *
	 * @param dir a File object representing the directory to be deleted.  Can
	 * actually be any directory, even ones that are not empty.  This method
	 * calls itself recursively to delete all files and subdirectories first.
	 * @param deleteRoot whether dir itself is deleted after its contents.
	 *
	 * @return True if operation was successful and false if any information was
	 * not deleted (operation aborted upon first failed deletion).
	 */
	public static boolean deleteDirectory(File dir, boolean deleteRoot)
	{
		if (dir.isDirectory())
		{
			String[] children = dir.list();
			for (int i = 0; i < children.length; i++)
			{
				// Children are always removed, whatever deleteRoot says; only the top directory
				// can be kept.
				boolean success = deleteDirectory(new File(dir, children[i]), true);
				if (!success)
				{
					return false;
				}
			}
		}
		// With deleteRoot false this returns true even if dir never existed.
		if(deleteRoot)
			return dir.delete();
		else
			return true;
	}

	// Performs logging for all methods.  This allows class and method names to be properly
	// inferred from the stack frame.
	private static void log(Level level, String message, Throwable thrown)
	{
		// Source names are set here from inferCaller; otherwise the Logger would name this class
		// as the source.
		CascadeLogRecord cascadeLogRecord = new CascadeLogRecord(level, message);
		cascadeLogRecord.setLoggerName(logger.getName());
		ClassAndMethodNames classAndMethod = inferCaller();
		if (classAndMethod != null)
		{

			cascadeLogRecord.setSourceClassName(classAndMethod.getClassName());
			cascadeLogRecord.setSourceMethodName(classAndMethod.getMethodName());
		}
		if (thrown != null)
		{
			cascadeLogRecord.setThrown(thrown);
		}
		logger.log(cascadeLogRecord);
	}

	// General logging method.
	public static void log(Level level, String message)
	{
		log(level, message, null);
	}

	// Convience method for info level logging.
	public static void logInfo(String message)
	{
		log(Level.INFO, message);
	}

	// Convience method for info level logging.
	public static void logInfo(String message, Throwable thrown)
	{
		log(Level.INFO, message, thrown);
	}

	// Convience method for warning level logging.
	public static void logWarning(String message)
	{
		log(Level.WARNING, message);
	}

	// Convience method for warning level logging.
	public static void logWarning(String message, Throwable thrown)
	{
		log(Level.WARNING, message, thrown);
	}

	// Convience method for severe level logging.
	public static void logSevere(String message)
	{
		log(Level.SEVERE, message);
	}

	// Convience method for severe level logging.
	public static void logSevere(String message, Throwable thrown)
	{
		log(Level.SEVERE, message, thrown);
	}

	// Attempts to infer the current class and method name.  This is done by digging into the stack
	// to find the current class and method thereby bypassing the current class and method.
	private static ClassAndMethodNames inferCaller()
	{
		ClassAndMethodNames classAndMethod = null;

		// Skip to the first frame of this class, then past all of them; e.g. inferCaller, log,
		// log, logSevere, XML2AmpexDriver.main gives XML2AmpexDriver.main.
		StackTraceElement[] stack = (new Throwable()).getStackTrace();
		int index;
		for (index = 0; index < stack.length; index++)
		{
			StackTraceElement frame = stack[index];
			String cname = frame.getClassName();
			// Matches the fully qualified name exactly, so a rename or package move must update
			// both loops.
			if (cname.equals("com.caltarix.cascade.drivers.TLRDriverBase"))
			{
				break;
			}
		}
		for (; index < stack.length; index++)
		{
			StackTraceElement frame = stack[index];
			String cname = frame.getClassName();
			if (!cname.equals("com.caltarix.cascade.drivers.TLRDriverBase"))
			{
				classAndMethod = new TLRDriverBase.ClassAndMethodNames(cname, frame.getMethodName());
				break;
			}
		}
		// Null if no outside frame exists; the record then has no source names.
		return classAndMethod;
	}


	private static class ClassAndMethodNames
	{
		private final String className;
		private final String methodName;


		ClassAndMethodNames(String className, String methodName)
		{
			this.className = className;
			this.methodName = methodName;
		}


		String getClassName()
		{
			return className;
		}


		String getMethodName()
		{
			return methodName;
		}
	}


}
