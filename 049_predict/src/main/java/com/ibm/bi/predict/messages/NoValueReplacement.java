package com.ibm.bi.predict.messages;

/**
 * A token is replaced only when it is empty or exactly equals NO_VALUE_CATEGORY_NAME.
 */
public class NoValueReplacement {
    /** Category name that stands for an empty value */
    public static final String NO_VALUE_CATEGORY_NAME = "PREDICTNOVALUECAT_4847aaa3-2eac-4489-b1d8-1ebc8146f1aa_PREDICTNOVALUECAT";

    public static final String EMPTY_STRING = "";

    /**
     * Replace empty or no-value tokens in a pipe-delimited value string with the given text
     * @param input a value string
     * @param noValueText the text to put in place of empty or no-value tokens
     * @return updated string
     */
    public static String replace(String input, String noValueText) {
        // null passes through unchanged.
        if(input == null) return input;

        // if entire operand is an empty string then replace whole string
        if(shouldReplace(input)) return noValueText;

        // The -1 limit keeps trailing empty tokens: "a||" splits into a, empty, empty and becomes
        // a|X|X, with X as noValueText.
        String[] parts = input.split( "\\|" , -1 );

        for(int i = 0; i < parts.length; i++)
            if(shouldReplace(parts[i])) parts[i] = noValueText;

        return String.join( "|", parts );
    }

    private static boolean shouldReplace(String s){
        return NO_VALUE_CATEGORY_NAME.equals(s) || EMPTY_STRING.equals(s);
    }

}
