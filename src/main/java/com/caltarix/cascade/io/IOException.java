/*
 * Wraps any exception in a CascadeException subtype.
 */
package com.caltarix.cascade.io;

import com.caltarix.cascade.CascadeException;

public class IOException extends CascadeException
{

  public IOException( Exception e )
  {
    super( e );
  }

}
