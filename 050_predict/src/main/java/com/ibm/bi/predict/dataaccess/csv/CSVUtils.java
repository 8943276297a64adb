package com.ibm.bi.predict.dataaccess.csv;

import java.util.ArrayList;
import java.util.List;

public class CSVUtils {

	private static final int FIELD_MAX_SIZE = 65536;
	
	private CSVUtils() {
	}
	
	/**
     * Split into fields, dividing at commas, but taking into account double 
     * quotes for fields containing commas.  For the 2nd and subsequent doublequotes in a
     * field, the doublequote must be escaped, i.e. ("")
     * @param line
     * @return
     */
	@Deprecated //use splitIntoFields(String string, int lineNumber)
    public static String[] parseLine(String line) {
    	
    	List<String> items = splitIntoFields(line, 0);
    	
    	return items.toArray(new String[items.size()]);
		
    }
	
	/**
     * Split into fields, dividing at commas, but taking into account double 
     * quotes for fields containing commas.  For the 2nd and subsequent doublequotes in a
     * field, the doublequote must be escaped, i.e. ("")
     * An item is terminated if and only if
     * (a) it is outside quotations
     * (b) there are two adjacent quotation marks
     * (c) a comma is found
     * Lines are not terminated by outside quotes or control-M characters.
     * @param line
     *  Line to split into fields.
     * @param lineNumber
     * Line number, to include in the error.
     * @return
     * Fields
     */
    public static List<String> splitIntoFields(String line, int lineNumber) {
    	
    	List<String> items = new ArrayList<String>();
    	boolean inQuote = false;
    	
    	int N = line.length();
    	// The buffer is reused for every field of the line. checkLength throws before the write
    	// index can reach FIELD_MAX_SIZE.
    	char[] currentWord = new char[FIELD_MAX_SIZE];
    	int currentWordLength = 0;
    	// Marks where the closing quote of the field fell, so trailing-whitespace trimming never
    	// removes characters that were inside quotes.
    	int indexOfLastQuotedItemInWord = 0;
    	for (int i = 0; i < N; i++) {
    		char c = line.charAt(i);
    		if (c == ',' && ! inQuote) {
    			// If not in a quote
    			items.add(buildWordFromArray(currentWord, currentWordLength, indexOfLastQuotedItemInWord));
    			currentWordLength = 0;
    			indexOfLastQuotedItemInWord = 0;
    		} else if (c == '"') {
    			if (! inQuote) {
    				// First quote.
    				inQuote = true;
    			} else {
    				// Inside quotes, "" is an escaped quote and any other quote closes the field's
    				// quoted part.
    				if (i < N - 1 && line.charAt(i+1) == '"') {
    					// Escaped quote.
    					checkLength(lineNumber, currentWordLength);
    					currentWord[currentWordLength++] = '"';
    					i++;
    				} else {
    					// Last quote.
    					inQuote = false;
    					indexOfLastQuotedItemInWord = currentWordLength;
    				}
    			}
    		} else {
    			// Just take the character.
    			checkLength(lineNumber, currentWordLength);
    			// Whitespace outside quotes is dropped until the field has content. With the
    			// trailing trim, ` a ,"b "` gives "a" and "b ".
    			if (inQuote || currentWordLength > 0 || ! Character.isWhitespace(c)) {
    			    currentWord[currentWordLength++] = c;
    			}
    		}
    	}
    	
    	// A lineNumber of 0 or less leaves the location out of the message.
    	if (inQuote) {
			String where = lineNumber > 0 ? (" at line #" + lineNumber) : "";
			throw new CSVBadDataException("Unbalanced quotes" + where);
    	}
    	
    	// Add the last item.
    	items.add(buildWordFromArray(currentWord, currentWordLength, indexOfLastQuotedItemInWord));
    	
    	return items;
    }

	private static void checkLength(int lineNumber, int currentWordLength) {
		if (currentWordLength >= FIELD_MAX_SIZE) {
			String where = lineNumber > 0 ? (" at line #" + lineNumber) : "";
			throw new CSVBadDataException("Cannot handle field with longer than " + FIELD_MAX_SIZE + " characters" + where);
		}
	}
    
    /**
     * Strip off any whitespace not inside quotes.
     * TODO: This could be made faster by checking for quotes and white space
     * between.
     */
    private static String buildWordFromArray(char[] currentWord, int currentWordLength, int indexOfLastQuotedItemInWord) {
        // Trims trailing whitespace, but never back past the end of the last quoted part.
        while(currentWordLength > 0 && currentWordLength > indexOfLastQuotedItemInWord && Character.isWhitespace(currentWord[currentWordLength-1])) {
        	currentWordLength--;
        }
        
        return new String(currentWord,0,currentWordLength);
    }
    
    static boolean isMissing(String string) {
    	return string == null || string.isEmpty();
    }
    
    static boolean isNumeric(String string) {
		try {
			// Accepts anything Double.parseDouble accepts, including "NaN" and "Infinity".
			Double.parseDouble(string);
			return true;
		} catch(NumberFormatException e) {
			return false;
		}
    }
    
    static Double getDouble(String string) {
		try {
			return Double.parseDouble(string);
		} catch (NumberFormatException e) {
			// Ignore the error.
		}
		
		// An unparseable string yields NaN rather than an exception.
		return Double.NaN;
	}
    
}
