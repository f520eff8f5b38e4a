package com.caltarix.cascade.transformer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * Static helpers for kanji numerals and the era and date marker chars used by
 * JapaneseDateTransformer.
 */
public class KanjiNumberProcessor {

	public static String ENCODING ="UTF-8";
	
	/**
	 * Converts kanji numerals, given as their Arabic values, to a number
	 * @param kanjiDigitInArabic array of kanji numeral values
	 * @return integer value of the kanji numeral
	 */
	public static int computeNumberFromKanji(int[] kanjiDigitInArabic) {
		// Reads right to left. 10, 100 and 1000 multiply the digit on their left, and 10000 or
		// 100000000 multiply the whole group on their left. E.g. [3,1000,5,100,2,10,4] gives 3524
		// and [3,10000,5] gives 30005.
		int computedDigit=0;
		int tempComputedDigit=0;
		// Zero entries are skipped, so the unused tail of a fixed-size array leaves the result
		// unchanged.
		int currentPower=0;
		int currentQuadPower=1;
		int lastdigit=0;
		// process from the right
		for (int i=kanjiDigitInArabic.length-1;i>=0;i--) {
			// process only if they are non-zero digits
			if(kanjiDigitInArabic[i]>0){
				// determine if kanji digits is a valid number or power or quad power
				// to be multiplied as next step
				if(kanjiDigitInArabic[i]%10==0){
					if(kanjiDigitInArabic[i]%10000==0){
						// for quad power just multiply the temp computed digit with the quad power
						computedDigit += tempComputedDigit * currentQuadPower;
						currentQuadPower=kanjiDigitInArabic[i];
						currentPower = 0;
						tempComputedDigit=0;
					}
					else {
						// A leading power has no digit before it and counts once, so [10,5] gives
						// 15.
						if(i==0) {
							if (lastdigit==currentPower) {
								tempComputedDigit += currentPower;
							}
							tempComputedDigit += kanjiDigitInArabic[i];
						}
						else {
							// note here we check for lastdigit as it is the true digit, currentPower could be 0
							if (lastdigit==currentPower) {
								tempComputedDigit += currentPower;
							}
						}
						currentPower = kanjiDigitInArabic[i];
					}
				}
				else{
					//	check for current power
					if(currentPower!=0){
						tempComputedDigit += kanjiDigitInArabic[i]*currentPower;
					}
					else {
						tempComputedDigit += kanjiDigitInArabic[i];
					}
				}
			lastdigit = kanjiDigitInArabic[i];
			}
		}
		// this populates in the end incase of anything less than quad power
		if(lastdigit%10000 != 0) computedDigit += tempComputedDigit * currentQuadPower;
		return computedDigit;
	}
	
	/**
	 * Converts a string of kanji numerals to a number
	 * @param kanjiDigits string of kanji numerals
	 * @return integer value of the kanji numeral
	 */
	public static int computeNumberFromKanji(String kanjiDigits) throws Exception, UnsupportedEncodingException {
		// Longer input is rejected before the array is sized from the length.
		if(kanjiDigits.length()>20){
			throw new Exception("maximum 20 kanji digits in a number is allowed");
		}
		// convert String to InputStream
		InputStreamReader instream = new InputStreamReader(new ByteArrayInputStream(kanjiDigits.getBytes(ENCODING)), ENCODING);
		int index=0;
		int thisInt=0;
		int[] kanjiDigitInArabic = new int[kanjiDigits.length()];
		
		int ch;
		while ((ch=instream.read())!=-1) {
		// convert character digits to Arabic numerals
			if((thisInt = kanjiToArabicDigit((char)ch))>0) {
				kanjiDigitInArabic[index] = thisInt;
				index++;
			}
		}
		return computeNumberFromKanji(kanjiDigitInArabic);
	}
	
	/** 
	 * Utility function to return corresponding Arabic numeral for the kanji character
	 * @param chdigit kanji character
	 * @return arabic integer, or -999 if the character is not a kanji numeral
	 */
	public static int kanjiToArabicDigit(char chdigit) {
		if (chdigit == '\u4e00') {
			return 1;
		}
		else if(chdigit == '\u4e8c'){
			return 2;
		}
		else if(chdigit == '\u4e09'){
			return 3;
		}
		else if(chdigit == '\u56db'){
			return 4;
		}
		else if(chdigit == '\u4e94'){
			return 5;
		}
		else if(chdigit == '\u516d'){
			return 6;
		}
		else if(chdigit == '\u4e03'){
			return 7;
		}
		else if(chdigit == '\u516b'){
			return 8;
		}
		else if(chdigit == '\u4e5d'){
			return 9;
		}
		else if(chdigit == '\u5341'){
			return 10;
		}
		else if(chdigit == '\u767e'){
			return 100;
		}
		else if(chdigit == '\u5343'){
			return 1000;
		}
		// return quad as well
		else if(chdigit == '\u4e07'){
			return 10000;
		}
		// return quad as well
		else if(chdigit == '\u4ebf'){
			return 100000000;
		}
		return -999;
	}
	
	/**
	 * 	Utility function to find the presence of date components - Year, Month, Day
	 * @param ch character
	 * @return true if the character marks a year, month or day
	 */
	public static boolean isKanjiDateChar(char ch){
		
		char[] kanjiDatechar = {'\u65e5','\u5e74','\u6708'};
		for (int i =0;i<kanjiDatechar.length;i++) {
			if(kanjiDatechar[i]==ch) {
				return true;
			} 
		}
		return false;
	}
	
	/**
	 * Check for first characters of emperor system of an era
	 * @param ch char
	 * @return true or false
	 */
	public static boolean isEmperorEraStartChar(char ch)
	{
		// Holds both the first char of each two-char era name and the one-char era symbols.
		char[] kanjiDatechar = {'\u5e73','\u337b','\u662d','\u337c','\u5927','\u337d','\u660e','\u337e'};
		for (int i =0;i<kanjiDatechar.length;i++) {
			if(kanjiDatechar[i]==ch) {
				return true;
			} 
		}
		return false;
	}
	
	/**
	 * Check for single-character era symbols of the emperor system
	 * @param ch char
	 * @return true or false
	 */
	public static boolean isEmperorSingleEraChar(char ch)
	{
		// Subset of the era start chars that stand alone as a full era.
		char[] kanjiDatechar = {'\u337b','\u337c','\u337d','\u337e'};
		for (int i =0;i<kanjiDatechar.length;i++) {
			if(kanjiDatechar[i]==ch) {
				return true;
			} 
		}
		return false;
	}
}
