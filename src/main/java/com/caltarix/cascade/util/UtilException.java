package com.caltarix.cascade.util;

import com.caltarix.cascade.CascadeException;

/**
 *
 * Exceptions thrown by the utils or services in CascadeUtil will be thrown in a
 * UtilException. It is a subclass of CascadeException.
 *
 *
*/

public class UtilException extends CascadeException
{

    /**
     * Create the UtilException.
     *
     * @param e An Exception of the type that will be wrapped in a
     * UtilException
     */
    public UtilException(Exception e)
    {
        // Hands the wrapped exception to CascadeException unchanged; this subclass adds no state
        // or behaviour.
        super(e);
    }
    

}
