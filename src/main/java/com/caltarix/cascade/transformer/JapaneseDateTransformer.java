package com.caltarix.cascade.transformer;

import com.caltarix.cascade.util.DateFunctions;
import com.caltarix.cascade.util.ParameterGroup;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

/**
 * Reader filter that rewrites era-based and Western Japanese dates in the text into the form
 * returned by DateFunctions.getFormattedDate.
 */
public class JapaneseDateTransformer extends TLRTransformerBase implements Parameterizable {

	private static String TARGET_FORMAT = "ISO";
	
	private boolean initialized = false;
	
	/**
	 * The empty reader is closed at once, so this instance has no readable input.
	 */
	public JapaneseDateTransformer() {
		super(new StringReader(new String()));
		try {
			close();
		} catch (IOException ioe) {
		}
	}
	
	public JapaneseDateTransformer(Reader in) {
		super(in);
	}

	/**
	 * Fills cbuf from off and returns the number of chars written, or -1 at end of input. Parse
	 * state is local, so only a date wholly inside one chunk is replaced.
	 */
	public final int read(char[] cbuf, int off, int len) throws IOException {
		char[] tempreadcbuf = new char[len];
		char[] tempcbuf = new char[20];
		int digitArray[] = new int[10];
		int k=0;
		int numDigits=0;
		int computedDigit=-1;
		int offsetYear=0;
		int currentDigit = 0;
		int replaceStartIndex =0;
		int yearInt=0, monthInt=0, dayInt=0;
		int newIndex=0;
		int foundLength=0;
		String arabicNumeral="";
		String year="";
		String month="";
		String day="";
		String date = "";
		boolean westernJapanese = false;
		foundLength = super.read(tempreadcbuf, 0, len);
		if (foundLength!=-1) {
			for (int i=0;i<foundLength;i++) {
				int ch = tempreadcbuf[i];
				if (ch!=-1) {
					char achar = (char)ch;
					// check whether it is a KanJi start of a date with emperor's system
					if (KanjiNumberProcessor.isEmperorEraStartChar(achar)) {
						// reset all state for the new era date
						for (int j=0;j<tempcbuf.length;j++) {
							tempcbuf[j]=0;
						}
						replaceStartIndex = newIndex;
						offsetYear=0;
						dayInt=0; monthInt=0; yearInt=0;
						year=""; date="";
						month=""; day="";
						k=0;
						tempcbuf[k] = achar;
						k++;
						// A one-symbol era skips a slot, so k is already 2 and this same char sets
						// offsetYear below.
						if(KanjiNumberProcessor.isEmperorSingleEraChar(achar))k++;
					}
					// copy the character to the temporary char array
					else if(k>0 && k<tempcbuf.length && !Character.isWhitespace(achar)) {
						tempcbuf[k] = achar;
						k++;
					} else if(Character.isDigit(achar) || KanjiNumberProcessor.isKanjiDateChar(achar)){
						if(!westernJapanese) replaceStartIndex = newIndex;
						westernJapanese=true;
						// offsetYear 1 makes the year formula return the number itself: 1+2010-1 =
						// 2010.
						if(Character.isDigit(achar))offsetYear=1;
					}
					else {
						if(westernJapanese){
							westernJapanese = false;
							offsetYear=0;
							arabicNumeral="";
						}
					}
					if (k>1 || westernJapanese)
					 {
						// Two-char era names match on this last char plus tempcbuf[k-2], the char
						// before it. offsetYear holds the era's first year.
						if(achar == '\u6210' ){
							// check to see the previous char was '\u5e73'
							if(tempcbuf[k-2] == '\u5e73') offsetYear=1989;
						}
						else if(achar == '\u548c') {
							if(tempcbuf[k-2] == '\u662d') offsetYear=1926;
						}
						else if(achar == '\u6b63') {
							if(tempcbuf[k-2] == '\u5927') offsetYear=1912;
						}
						else if(achar == '\u6cbb') {
							if(tempcbuf[k-2] == '\u660e') offsetYear=1868;
						}else if(achar == '\u337b') {
							offsetYear=1989;
						}
						else if(achar == '\u337c') {
							offsetYear=1926;
						}
						else if(achar == '\u337d') {
							offsetYear=1912;
						}
						else if(achar == '\u337e') {
							offsetYear=1868;
						}
						
						// compile all kanji numerals
						if((currentDigit=KanjiNumberProcessor.kanjiToArabicDigit(achar))>=0){
							// More than 10 consecutive kanji numerals overflow digitArray and
							// throw ArrayIndexOutOfBoundsException.
							digitArray[numDigits]=currentDigit;
							numDigits++;
						}
						else if(numDigits>0) {
							// The first non-numeral after a run closes it, so the number is ready
							// when the year, month or day marker is checked below.
							computedDigit = KanjiNumberProcessor.computeNumberFromKanji(digitArray);
							// Set the numDigits to zero, so that next time count starts from 0
							numDigits=0;
							// reset the digitArray to zero
							for (int j=0;j<digitArray.length;j++) {
								digitArray[j]=0;
							}
						}
						

						// compile Arabic numeral
						if (achar>='0' && achar<='9') {
							arabicNumeral = arabicNumeral+achar;
						}
						
						if(achar=='\u5e74'){
							// compute the year using  kanji numerals
							if(computedDigit>0 && offsetYear>0){
								// Era year n maps to offsetYear+n-1, e.g. 1989+5-1 = 1993.
								yearInt = offsetYear+computedDigit-1;
								computedDigit=-1;
							}
							// compute the year using Arabic numerals
							else if(arabicNumeral.length()>0){
								int arabicNumerallength = arabicNumeral.length();
								if(arabicNumerallength>4){
									// Only the last four digits are kept: 123456 becomes 3456.
									arabicNumeral = arabicNumeral.substring(arabicNumerallength-4,arabicNumerallength);
								}
								year = Integer.toString(offsetYear+Integer.parseInt(arabicNumeral)-1);
								arabicNumeral="";
							}
							else if(offsetYear>0){
								yearInt = offsetYear;
								year = Integer.toString(offsetYear);
							}
						}
						// compute month
						if (achar == '\u6708') {
							if(computedDigit>0) {
								monthInt = computedDigit;
								computedDigit=-1;
							}
							else if(arabicNumeral.length()>0){
								month = arabicNumeral;
								arabicNumeral="";
							}
						} 
						// compute day
						if (achar == '\u66dc' || achar == '\u65e5') {
							if(computedDigit>0) {
								dayInt = computedDigit;
								computedDigit=-1;
							}
							else if(arabicNumeral.length()>0){
								day = arabicNumeral;
								arabicNumeral="";
							}
							
						}
						// format the date once year, month and day are all known
						if(yearInt>0 && monthInt>0 && dayInt>0){
							date = DateFunctions.getFormattedDate(yearInt,monthInt,dayInt);
							// An empty result means an invalid date, and the whole read fails.
							if(date.equals("")) {
								logSevere("Found date is invalid, where Year :"+yearInt+" Month:"+monthInt+" Day:"+dayInt);
								throw new IOException("Found date is invalid, where Year :"+yearInt+" Month:"+monthInt+" Day:"+dayInt);						}
						} else if(!"".equals(year) && !"".equals(month) && !"".equals(day)) {
							date = DateFunctions.getFormattedDate(year,month,day);
							if(date.equals("")) {
								logSevere("Found date is invalid, where Year :"+year+" Month:"+month+" Day:"+day);
								throw new IOException("Found date is invalid, where Year :"+year+" Month:"+month+" Day:"+day);						}
						}
						// The date is replaced only when it and the rest of the chunk still fit in len.
						if(!date.equals("") && replaceStartIndex+date.length()+(foundLength-1-i)<=len) {
							// overwrite the original date text with the formatted date
							for (int index = replaceStartIndex;index<replaceStartIndex+date.length();index++){
								cbuf[off+index] = date.charAt(index-replaceStartIndex);
							}
							for (int j=0;j<tempcbuf.length;j++) {
								tempcbuf[j]=0;
							}
							offsetYear=0;
							dayInt=0; monthInt=0; yearInt=0;
							year=""; date="";
							month=""; day="";
							k=0;
							arabicNumeral="";
							westernJapanese=false;
							// Output resumes 10 chars after the date start, the length taken for
							// the formatted date.
							newIndex=replaceStartIndex+10;
						}
						else {
							// no complete date yet, copy the character as is
							cbuf[off+newIndex]= (char)ch;
							newIndex++;
						}
					}
					else {
						cbuf[off+newIndex]= (char)ch;
						newIndex++;
					}
				}// end of char not equal to -1
			}// end of for
		}// end of if foundlength != -1
		else 
			newIndex = -1;
		return newIndex;
	}


	protected final void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}


	protected final boolean getInitialized() {
		return initialized;
	}

	public void setParameters(ParameterGroup pg) {
		String param =  pg.getStringValue("targetFormat");
		if(!"".equals(param)) {
			TARGET_FORMAT = param;
		}
	}
}
