package com.caltarix.cascade.filters;

import java.util.regex.Pattern;

/**
 * The sentence proximity rules shared with SentenceProximityCleanupFilter: a
 * sentence passes the two word rule when it holds two words split by a word
 * separator, and at least one character that is not punctuation.
 */
public class SentenceProximityFilter {

    /**
     * The default word separators: space, tab and line ends.
     */
    public static String blank = " \t\r\n";

    /**
     * Finds a character that is neither punctuation nor a separator.
     */
    public static Pattern nonPuntuationPattern = Pattern.compile("[^\\p{Punct}\\s]");

    /**
     * Returns the separators, or the default ones when none are given.
     */
    public static String getValidatedWordSeparator(String wordSeparators) {
        if (wordSeparators == null || wordSeparators.length() == 0) {
            return blank;
        }
        return wordSeparators;
    }

    /**
     * Two runs of non-separator characters with separators between them.
     */
    public static Pattern getTwoWordPattern(String wordSeparators) {
        String separators = "[" + Pattern.quote(wordSeparators) + "]";
        String word = "[^" + Pattern.quote(wordSeparators) + "]+";
        return Pattern.compile(word + separators + "+" + word);
    }
}
