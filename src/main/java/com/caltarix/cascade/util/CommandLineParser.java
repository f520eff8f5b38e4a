/*
 * Parses command-line arguments against options registered in advance with addOption, storing each
 * option's value in its registered entry so the typed getters can later read it with a default.
 * parse must run after the options are added and before the getters are used. Values persist
 * across parse calls, and an option given more than once keeps its last value.
 */
package com.caltarix.cascade.util;

import java.util.HashMap;

/**
 * Class CommandLineParser utility for command line
 * processing.
*/
public class CommandLineParser
{
    private HashMap argMap = new HashMap();
    
    public CommandLineParser()
    {
    }
    
    /**
     * Returns this so registrations can be chained; registering the same name again replaces the
     * earlier entry and its value.
     */
    public CommandLineParser addOption(String option, boolean expectValue)
    {
        argMap.put(option, new CmdOption(option, expectValue));
        return this;
    }
    
    public void parse(String[] args) throws CommandLineParseException
    {
        try
        {
            for ( int i=0; i < args.length; ++i)
            {
                // Every argument must be an option name prefixed with '-'; a bare value is
                // accepted only right after an option that expects one.
                if (args[i].startsWith("-"))
                {
                    CmdOption option = 
                        (CmdOption)argMap.get(args[i].substring(1,args[i].length()));
                    if (option != null)
                    {
                        if (option.getExpectValue())
                        {
                            // Consumes the next argument as the value. For a value option in and a
                            // flag v, the args -in a.xml -v store a.xml for in and true for v. If
                            // -in comes last, the index runs past the array, and the catch below
                            // turns that into a parse exception.
                            option.setOptionValue(args[++i]);
                        }
                        else
                        {
                            option.setOptionValue("true");
                        }
                    }
                    else
                    {
                        throw new CommandLineParseException(this, 
                            "invalid option at arg " + i + ": " + args[i]);
                    }
                }
                else
                {
                    throw new CommandLineParseException(this,
                        "'-' option expected at arg " + i + ": " + args[i]); 
                } // if
            
            } // for
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            throw new CommandLineParseException(this, e);
        }
        
    }

    public String getStringValue(String option, String defaultValue)
    {
		CmdOption theOption = (CmdOption) argMap.get(option);
		if (theOption != null)
		{
			String	value = theOption.getOptionValue();
			if (value != null && value.length() > 0)
			{
				return value;
			}
			else
			{
				return defaultValue;
			}
		}
		else
		{
			return defaultValue;
		}
	}

    public boolean getBooleanValue(String option, boolean defaultValue)
    {
		CmdOption theOption = (CmdOption) argMap.get(option);
		if (theOption != null)
		{
			String	value = theOption.getOptionValue();
			if (value != null && value.length() > 0)
			{
			    // Only a value equal to true, ignoring case, yields true; any other non-empty text
			    // yields false rather than the default.
			    return new Boolean(value).booleanValue();
			}
			else
			{
				return defaultValue;
			}
		}
		else
		{
			return defaultValue;
		}
	}

    public int getIntValue(String option, int defaultValue)
    {
		CmdOption theOption = (CmdOption) argMap.get(option);
		if (theOption != null)
		{
			String	value = theOption.getOptionValue();
			if (value != null && value.length() > 0)
			{
			    // A non-numeric value throws NumberFormatException here instead of returning the
			    // default.
			    return Integer.parseInt(value);
			}
			else
			{
				return defaultValue;
			}
		}
		else
		{
			return defaultValue;
		}
	}

    private class CmdOption
    {
        
        private String option;
        private boolean expectValue;
        private String optionValue;
        
        public CmdOption(String option, boolean expectValue)
        {
            this.option = option;
            this.expectValue = expectValue;
        }
        

        public String getOption()
        {
            return option;
        }
        
        public boolean getExpectValue()
        {
            return expectValue;
        }
        
        public void setOptionValue(String value)
        {
            this.optionValue = value;
        }
        
        public String getOptionValue()
        {
            return optionValue;
        }

    } // CmdOption()
    
    /**
     * Carries the parser that failed, together with either the message or the wrapped cause.
     */
    public static class CommandLineParseException extends Exception
    {

        private final CommandLineParser parser;

        public CommandLineParseException(CommandLineParser parser)
        {
            super();
            this.parser = parser;
        }
        
        
        public CommandLineParseException(CommandLineParser parser, String s) 
        {
            super(s);
            this.parser = parser;

        }
        
        public CommandLineParseException(CommandLineParser parser, Exception e) 
        {
            super(e);
            this.parser = parser;

        }
        
    } // CommandLineParseException

} // CommandLineParser
