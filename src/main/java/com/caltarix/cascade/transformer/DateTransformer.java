package com.caltarix.cascade.transformer;

import com.caltarix.cascade.exception.TransformerException;
import com.caltarix.cascade.util.ParameterGroup;

import java.io.IOException;
import java.io.Reader;
import java.nio.CharBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateTransformer extends TLRTransformerBase
	implements Parameterizable {
	
	final private static String INPUTFORMAT = "inputFormat";
	final private static String OUTPUTFORMAT = "outputFormat";
	final private static String DEFAULTYEAR = "defaultYear";
	final private static String DEFAULTMONTH = "defaultMonth";
	final private static String DEFAULTDAY = "defaultDay";
	final private static String DEFAULTCENTURY = "defaultCentury";
	
	/**
	 * Each instance keeps the settings of its own setParameters call. After setParameters the
	 * formats are lowercase with the month as "MM", so "YYYYMMDD" becomes "yyyyMMdd".
	 */
	private String inputFormat = null; //must contain the string "YYYY" OR "YY"  and may also contain the strings "MM" and/or "DD"
	private String outputFormat = null;
	private String defaultYear = null;
	private String defaultMonth = null;
	private String defaultDay = null;
	private String defaultCentury = null;
	/**
	 * internal initialization flag
	 */
	private boolean initialized = false;
	/**
	 * Formatted chars that did not fit in the caller's len, returned by the next read
	 */
	private String pending = null;
	
	public DateTransformer(Reader in) {
		super(in);
	}
	
	/**
	 * Treats the whole chunk from one underlying read as a single date, and the letters in
	 * inputFormat give character positions within it. For "yyyyMMdd", the year is chars 0-3, the
	 * month 4-5 and the day 6-7. The formatted date is written to cbuf starting at off and its length
	 * returned.
	 */
	public final int read(char[] cbuf, int off, int len) throws IOException {
		if (pending != null) {
			int n = Math.min(len, pending.length());
			pending.getChars(0, n, cbuf, off);
			pending = (n < pending.length()) ? pending.substring(n) : null;
			return n;
		}
		char[] tempreadcbuf = new char[len];		
		int foundLength=0;
		foundLength = super.read(tempreadcbuf,0,len);		
		String year=null;
		String month=null;
		String day=null;
		int intYear=0;
		int intMonth=0;
		int intDay=0;

		// If nothing left to read (foundLength == -1), just return.
		if (foundLength != -1){
			int start=0;
			StringBuffer charBuffer = new StringBuffer();
			charBuffer.append(tempreadcbuf,start,foundLength);		
			String inputDate = charBuffer.toString();		
			// Starts at the current date and time, so a part that is neither parsed nor defaulted
			// keeps today's value, with today's day limited to the length of the resulting month.
			Calendar cal = Calendar.getInstance();
			int todayDay = cal.get(Calendar.DATE);
			cal.set(Calendar.DATE, 1);
			
		//1. Check if the inputFormat string contains "yyyy"
		int yearIndex = inputFormat.indexOf("yyyy");
				
			// "yyyy" is searched first because indexOf("yy") would also match inside "yyyy" and
			// take only two digits.
			if(yearIndex==-1){
				//User did not pass in a 4 character year
				//Check if the inputFormat string contains "yy"
				yearIndex = inputFormat.indexOf("yy");
				
				if(yearIndex==-1){
					//User did not pass in a 2 character year either.
					logSevere(" inputFormat must contain either \"YYYY\" or \"YY\"");
					// setParameters does not require a year letter, so a format without one fails
					// here on every read.
					throw new TransformerException(" inputFormat must contain either \"YYYY\" or \"YY\"");
				}else{
					//User must have passed in a 2 character year
					year=inputDate.substring(yearIndex,yearIndex+2);				
				}
				
				
			}else{
				//User must have passed in a 4 character year
				year=inputDate.substring(yearIndex,yearIndex+4);
			}
			
			
			// 2. Now that we have parsed the year, lets make sure that a 4 character year is equal to or greater than the
			// user defined defaults
			if(defaultYear!=null && year.length()==4){
				if(year!=null && !"".equalsIgnoreCase(year)){
				
				// This is a string comparison, which matches numeric order for four-digit strings.
				// A year below defaultYear is raised to it.
				int compareYear = year.compareTo(defaultYear);
					if (compareYear < 0){
						//Means that the input year is less than the defaultYear, so set the year to be the defaultYear
						year = defaultYear;				
					}
				}else{
					//Means that year is null, so set it to be the default year
					year= defaultYear;
				}
				
			}
			
			//If defaultCentury is not null, add the desired time period to the 2 character year
			if(defaultCentury!=null && year.length()==2){
				// A two-digit year gets the century prepended, so "20" and "07" make "2007".
				// Without defaultCentury, "07" is parsed as year 7.
				year = defaultCentury.concat(year);
			}
			intYear=Integer.parseInt(year);
			cal.set(Calendar.YEAR,intYear);
			
			
			// 3. Now that we have parsed the year, let's parse and set the month of the calendar
			int monthIndex = inputFormat.indexOf("MM");
			if(monthIndex!=-1){
				try {
					// A chunk too short to hold the month leaves month null, which lets
					// defaultMonth apply.
					month = inputDate.substring(monthIndex,monthIndex+2);
				} catch(Exception e) {
					month = null;
				}			
			} 
						
			if(defaultMonth!=null){
				if(month!=null && !"".equalsIgnoreCase(month)){				
					// The comparison is lexicographic, so defaults need two digits: "5" would rank
					// above "12".
					int compareMonth = month.compareTo(defaultMonth);
					if (compareMonth < 0){
						//Means that the input month is less than the defaultMonth, so set the month to be the defaultMonth
						month = defaultMonth;
					}
				}else{
					//Means that month is null, so set it to be the default month.
					month= defaultMonth;
				}
			}
						
			if(month != null){
				intMonth=Integer.parseInt(month);
				// Calendar months are zero-based, so "01" maps to 0. The calendar is lenient by
				// default, so an out-of-range value rolls into the next month or year rather than
				// failing.
				cal.set(Calendar.MONTH,intMonth - 1);
			}
						
			
			// 4. Now that we have parsed the month, let's parse and set the day of the calendar
			int dayIndex = inputFormat.indexOf("dd");
			if(dayIndex!=-1){
				try {
					day = inputDate.substring(dayIndex,dayIndex+2);
				} catch(Exception e) {
					day = null;
				}			
			} 
									
			if(defaultDay!=null){
				if(day!=null && !"".equalsIgnoreCase(day)){				
					int compareDay = day.compareTo(defaultDay);
				
					if (compareDay < 0){
						//Means that the input day is less than the defaultDay, so set the day to be the defaultDay
						day = defaultDay;
					}
				}else{
					//Means that day is null, so set it to be the default day
					day= defaultDay;
				}
			}
			
			if(day != null){
				intDay=Integer.parseInt(day);
				cal.set(Calendar.DATE,intDay);
			}else{
				cal.set(Calendar.DATE, Math.min(todayDay, cal.getActualMaximum(Calendar.DATE)));
			}
			
			
			// 5. Now that we have parsed the day, let's output it using the user specificed format string			
			SimpleDateFormat sdf = new SimpleDateFormat(outputFormat);
			Date date = new Date(cal.getTime().getTime());
			// outputFormat holds only y, M and d letters, so the time of day from the calendar
			// never shows.
			String newStringDate = sdf.format(date);
			
			StringBuffer sBuffer = new StringBuffer();
			sBuffer.append(newStringDate);
			foundLength = sBuffer.length();
			if (foundLength > len) {
				pending = sBuffer.substring(len);
				foundLength = len;
			}
			for(int i=0; i<foundLength; i++){				
				cbuf[off+i]=sBuffer.charAt(i);				
			}					
		}else{
			return -1;  //At end of file
		}
		//return what was found after translating			
		return foundLength;
	}
	
	
	protected final void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
	
	protected final boolean getInitialized() {
		return initialized;
	}
	
	/**
	 * Configure the class using the specified parameters object.  This
	 * method should only be called by ChainTransformerReaderHelper whose
	 * responsibility is to set up and configure all ContentTransformers
	 * according to the specified system properties.
	 */
	public void setParameters(ParameterGroup pg) throws TransformerException {
		// Only these letters are allowed, so separators such as "-" or "/" are rejected in either
		// format.
		Pattern pattern = Pattern.compile("[^YyMmDd]");
		char lowerM='m', upperM='M';
		
		//The following while making sure user passed in the inputFormat parameter
		inputFormat = pg.getStringValue(INPUTFORMAT);			
			
		if (inputFormat == null || inputFormat.equalsIgnoreCase("")) {
			logSevere(" inputFormat is a required parameter for DateTransformer");
			throw new TransformerException(
					" inputFormat is a required parameter for DateTransformer");
		}else{
			
			Matcher matcher = pattern.matcher(CharBuffer.wrap(inputFormat));
			if(matcher.find()){
				//If found a character not in [YyMmDd]
				logSevere(" inputFormat must consist of letters \"Y\",\"M\" and \"D\"");
				throw new TransformerException(" inputFormat must consist of letters \"Y\",\"M\" and \"D\"");
			}
			
			//replace the m's with M's
			inputFormat = inputFormat.toLowerCase();
			// Lowercasing and then turning m into M yields SimpleDateFormat letters: y for year, M
			// for month, d for day. Left as typed, m would mean minutes and D day of year.
			inputFormat = inputFormat.replace(lowerM,upperM); 
		}
		
		//The following while making sure user passed in the outputFormat parameter		
		outputFormat = pg.getStringValue(OUTPUTFORMAT);			
			
		if (outputFormat == null || outputFormat.equalsIgnoreCase("")) {
			logSevere(" outputFormat is a required parameter for DateTransformer");
			throw new TransformerException(
					" outputFormat is a required parameter for DateTransformer");
		} else{
			
			Matcher matcher = pattern.matcher(CharBuffer.wrap(outputFormat));
			if(matcher.find()){
				//If found a character not in [YyMmDd]
				logSevere(" outputFormat must consist of letters \"Y\",\"M\" and \"D\"");
				throw new TransformerException(" outputFormat must consist of letters \"Y\",\"M\" and \"D\"");
			}
				
			//replace the m's with M's
			outputFormat = outputFormat.toLowerCase();
			outputFormat = outputFormat.replace(lowerM,upperM);
		}
		
		//The following is setting all of the default properties
		defaultYear = pg.getStringValue(DEFAULTYEAR);
		
		if(defaultYear!=null){
			// Only a minimum length is enforced, and read compares against it only for
			// four-character parsed years.
			if(defaultYear.length() < 4){
				logSevere("defaultYear should be length of 4 or not used");
				throw new TransformerException("defaultYear should be length of 4 or not used");	
			}
		}
				
		// Month, day and century are taken as given, without validation.
		defaultMonth = pg.getStringValue(DEFAULTMONTH);
				
		defaultDay = pg.getStringValue(DEFAULTDAY);
		
		defaultCentury = pg.getStringValue(DEFAULTCENTURY);
		
		
	}
		
}
