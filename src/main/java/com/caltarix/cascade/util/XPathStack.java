package com.caltarix.cascade.util;

import java.util.Stack;

/**
 * &quot;The class <code>XPathStack</code> represents a last-in-first-out
 * (LIFO) stack of objects.&quot;
 *
 * <p><code>XPathStack</code> extends the <code>Stack</code> class with
 * the method, <code>toXPathString()</code>, which translates the
 * object into a string that represents its contents in an XML-Path
 * notation.</p>
 *
 */

public class XPathStack extends Stack
{
    
    /**
     * Public constructor
     */
    public XPathStack()
    {
        
    }
    
    /**
     * Translates the <code>XPathStack</code> contents into a
     * string representation of an XML-Path expression
     *
     * @return The string representation of the XML-Path expression for
     * this stack
     */
    public String toXPathString()
    {
        // Stack.toString gives, for example, "[root, item, name]", which becomes
        // "/root/item/name"; an empty stack gives "". Element text containing "[", "]" or ", " is
        // rewritten as well.
        String tempString = super.toString();
        // A final replaceAll strips off the stack notation
        return(tempString.replaceAll("\\[|,\\s","/").replaceAll("\\]",""));
    }
    
    /**
     * Translates the <code>XPathStack</code> contents into a string
     * representation of an XML-Path expression that is relative to the
     * top-level of the XML document.  This is useful for passing this
     * XML-Path expression to a method which processes XML-type
     * Cascade metadata, where the result needs to be relative to the
     * context node containing the metadata, as opposed to the top-level
     * of the XML document.
     *
     * @return The string representation of the relative XML-Path expression for
     * this stack
     */
    public String toContextPath()
    {
        // Same conversion without the leading slash, so "[root, item]" becomes "root/item". For an
        // empty stack the result is "", and substring(0, 1) then throws
        // StringIndexOutOfBoundsException.
        String tempString = super.toString();
        // A final replaceAll strips off the stack notation
        tempString = tempString.replaceAll("\\[|,\\s","/").replaceAll("\\]","");
        // Trim leading slash
        if (tempString.substring(0, 1).equals("/"))
        {
            return(tempString.substring(1));
        }
        else
        {
            return(tempString);
        }
    }
}
