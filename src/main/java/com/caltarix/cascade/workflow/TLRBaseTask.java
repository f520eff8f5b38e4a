package com.caltarix.cascade.workflow;

import com.caltarix.cascade.util.CascadeLogRecord;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tools.ant.Task;

/**
 * The goal of this abstract class is to serve as a parent class for various 
 * kinds of Ant Tasks (e.g., TLRAntDriver).
 * It provides utility methods which can be used across a wide variety of Task-instances.
 *
 *
 */

public abstract class TLRBaseTask extends Task
{
  
  /** The runtime environment file separator */
  protected String fileSeparator = System.getProperty("file.separator");
  
  /** The object through which Easel Batch Workflow Request XML file properties are retrieved */
  protected static WorkflowRequest workflowRequest = new WorkflowRequest();
	
	/** Logger */
  protected Logger workflowLogger = Logger.getLogger("com.caltarix.cascade.workflow");

  /**
   * Holds the pair of names that inferCaller returns as the log record's source.
   */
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
  
  private void log(Level level, String message, Throwable thrown)
  {
    // The source class and method are set explicitly so the record names the calling task rather
    // than this helper.
    CascadeLogRecord r = new CascadeLogRecord(level, message);
    r.setLoggerName(workflowLogger.getName());
    // Null when no calling frame is found, and the record then carries no source.
    ClassAndMethodNames caller = inferCaller();
    if (caller != null)
    {
      r.setSourceClassName(caller.getClassName());
      r.setSourceMethodName(caller.getMethodName());
    }
    if (thrown != null)
    {
      r.setThrown(thrown);
    }
    workflowLogger.log(r);
  }
  
  private void log(Level level, String message)
  {
    log(level, message, null);
  }
  
  /**
   * Create an informational log message from this task.
   * @param message the log message
   */
  public void logInfo(String message)
  {
    log(Level.INFO, message);
  }

  /**
   * Create an informational log message from this task.
   * @param message the log message
   * @param thrown a Throwable that relates to that message
   */
  public void logInfo(String message, Throwable thrown)
  {
    log(Level.INFO, message, thrown);
  }

  /**
   * Create an warning log message from this task.
   * @param message the log message
   */
  public void logWarning(String message)
  {
    log(Level.WARNING, message);
  }

  /**
   * Create an warning log message from this task.
   * @param message the log message
   * @param thrown a Throwable that relates to that message
   */
  public void logWarning(String message, Throwable thrown)
  {
    log(Level.WARNING, message, thrown);
  }

  /**
   * Create an severe log message from this task.
   * @param message the log message
   */
  public void logSevere(String message)
  {
    log(Level.SEVERE, message);
  }

  /**
   * Create an severe log message from this task.
   * @param message the log message
   * @param thrown a Throwable that relates to that message
   */
  public void logSevere(String message, Throwable thrown)
  {
    log(Level.SEVERE, message, thrown);
  }
  
  /**
   * Utility method to find the class and method that has called
   * <code>logxxx</code>.
   */
  private ClassAndMethodNames inferCaller()
  {
    ClassAndMethodNames result = null;
    // A new Throwable captures the current stack, and its first frame is inferCaller itself. The
    // virtual machine may omit frames; an empty trace yields null.
    Throwable t = new Throwable();
    StackTraceElement[] stack = t.getStackTrace();
    // we look for the first class back in the stack that isn't this
    // class and that's what we make our information about
    int ix = 0;
    for (; ix < stack.length; ix++)
    {
      StackTraceElement e = stack[ix];
      String cname = e.getClassName(); 
      // The class name is a string literal, so renaming or moving this class breaks the search.
      if (cname.equals("com.caltarix.cascade.workflow.TLRBaseTask"))
      {
        break;
      }
    }
    // then, we keep looking until we find something different
    for (; ix < stack.length; ix++)
    {
      StackTraceElement e = stack[ix];
      String cname = e.getClassName(); 
      // Subclass frames carry their own class names, so a subclass calling logWarning is reported
      // as the source, together with its calling method.
      if (!cname.equals("com.caltarix.cascade.workflow.TLRBaseTask"))
      {
        result = new ClassAndMethodNames(e.getClassName(), e.getMethodName());
        break;
      }
    }

    return result;
  }
}
