package com.caltarix.cascade.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Class DateFunctions contains utilities for date
 * validation and formatting.
 * 
 */
public class DateFunctions
{
	
		public static String getFormattedDate(
			int year, int month, int day)
		{
			final int MIN_MONTH = 1;
			final int MAX_MONTH = 12;
			final int MIN_DAY = 1;
			final int MAX_DAY = 31;
			
			String date = "";
			// Returns "" for an invalid date. A valid one becomes year-MM-dd, so month 3 and day 7
			// give "-03-07". The year is not padded.
			if (DateValidate(year, month, day))
			{
				date = Integer.toString(year) + date;
				
				// MIN_MONTH + 9 is 10, so months 1 to 9 get a leading zero.
				if (month < MIN_MONTH + 9)
				{
					date = date + "-0" + Integer.toString(month);
				}
				else if (month <= MAX_MONTH)
				{
					date = date + "-" + Integer.toString(month);
				}
					
				if (day < MIN_DAY + 9)
				{
					date = date + "-0" + Integer.toString(day);
				}
				else if (day <= MAX_DAY)
				{
					date = date + "-" + Integer.toString(day);
				}
			}
			
			return date;
		}
		
		public static String getFormattedDate(
			String year, String month, String day)
		{
			final String MIN_MONTH = "1";
			final String MIN_DAY = "1";
				
			String date = "";
			if (DateValidate(year, month, day))
			{
				date = year + date;
				
				// Pads by length alone: "3" becomes "03" and "03" stays as it is.
				if (month.length() == MIN_MONTH.length())
				{
					date = date + "-0" + month;
				}
				else 
				{
					date = date + "-" + month;
				}
					
				if (day.length() == MIN_DAY.length())
				{
					date = date + "-0" + day;
				}
				else 
				{
					date = date + "-" + day;
				}
			}
			
			return date;
		}

		
		/**
		 * Checks for correct dates.
		 * @param yearStr
		 * @param monthStr month of the year, starting at 1
		 * @param dayStr
		 * @return  boolean true if the date parameters have a valid date representation
		 */
		public static boolean DateValidate(String yearStr, String monthStr, String dayStr)
		{
			// Non-numeric text throws NumberFormatException rather than returning false.
			int year = Integer.parseInt(yearStr);
			int month = Integer.parseInt(monthStr); 
			int day = Integer.parseInt(dayStr); 
				
			GregorianCalendar gc = new GregorianCalendar();
			gc.clear();
			// Non-lenient mode makes get() throw for out-of-range fields, such as month 13 or day
			// 31 in a 30-day month. That exception is how an invalid date is detected.
			gc.setLenient(false);
			// Calendar months start at 0
			gc.set(year, month - 1, day); // If this fails, get() will fail later
			try {
				int getday = gc.get(Calendar.DAY_OF_MONTH);
				return true;
			} catch(Exception e)
			{
				return false;
			}
		}
		
		/**
		 * Checks for correct date
		 * @param year
		 * @param month month of the year, starting at 1
		 * @param day
		 * @return  boolean true if the date parameters have a valid date representation
		 */
		public static boolean DateValidate(int year, int month, int day)
		{
			GregorianCalendar gc = new GregorianCalendar();
			gc.clear();
			// Non-lenient mode here makes get() throw for invalid dates, as in the String version.
			gc.setLenient(false);
			// Calendar months start at 0
			gc.set(year, month - 1, day); // If this fails, get() will fail later
			try {
				int getday = gc.get(Calendar.DAY_OF_MONTH);
				return true;
			} catch(Exception e)
			{
				return false;
			}
		}

}	//	DateFunctions
