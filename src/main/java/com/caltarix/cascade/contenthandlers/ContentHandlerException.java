package com.caltarix.cascade.contenthandlers;

import com.caltarix.cascade.CascadeException;

/** A subclass of the Cascade main exception.
 *
 *  <pre>
 *  This exception is used to wrap all exceptions that are thrown by the
 *  ContentHandlers.
 *
 *  Note:  This class is a subclass of the CascadeException.
 *
 *  </pre>
 */

public class ContentHandlerException extends CascadeException 
{
  /**
   * Construct a ContentHandlerException.
   *
   *@param e exception to be wrapped.
   */
  public ContentHandlerException(Exception e)
  {
      // Hands the wrapped exception to CascadeException unchanged; this class adds no message or
      // context of its own.
      super(e);
  }
}
