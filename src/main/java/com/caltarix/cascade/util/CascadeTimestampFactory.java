package com.caltarix.cascade.util;

import java.util.Calendar;

public class CascadeTimestampFactory 
{
	/**
	* Produces a timestamp representing the format of the date/time
	* that is related to the timestamp in the PRISM document.
	*/
	public static String getTimestamp()
	{
		// Builds a fourteen-digit yyyyMMddHHmmss string in local time. The year is appended
		// unpadded.
		Calendar calendar = Calendar.getInstance();
		StringBuffer sb = new StringBuffer();
	        
		sb.append(calendar.get(Calendar.YEAR));
	
		// get month
		int temp = calendar.get(Calendar.MONTH);
		// Calendar months start at 0, so the boundary is 9. Value 8 is written as "09", and value
		// 9 is written as "10" without padding.
		formatTimestamp(temp, 9, true, sb);
	
		// get date
		temp = calendar.get(Calendar.DATE);
		formatTimestamp(temp, 10, false, sb);
	
		// get hour
		temp = calendar.get(Calendar.HOUR_OF_DAY);
		formatTimestamp(temp, 10, false, sb);
	
		// get minute
		temp = calendar.get(Calendar.MINUTE);
		formatTimestamp(temp, 10, false, sb);
	
		// get second
		temp = calendar.get(Calendar.SECOND);
		formatTimestamp(temp, 10, false, sb);
		
		String prismClipDate = sb.toString();
	
		return prismClipDate;
	}
	
	
	private static void formatTimestamp(int prismClipValue, 
	                                    int boundary, 
	                                    boolean isItMonth, 
	                                    StringBuffer sb)
	{
		// Values below the boundary get one leading zero, so minute 5 is written as "05".
		if(prismClipValue < boundary)
		{
			sb.append(0);
			if (isItMonth )
			{
				prismClipValue++;
			}
	
			sb.append(prismClipValue);
		} else {
			if (isItMonth )
			{
				prismClipValue++;
			}
			sb.append(prismClipValue);
		}
	
	} // end formatTimestamp
}
