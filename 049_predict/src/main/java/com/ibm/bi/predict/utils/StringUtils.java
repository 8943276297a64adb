/*
 * Static string helpers: a comparison that tokenizes two strings and lets numeric tokens differ by
 * a relative precision, UTF-8 conversion that passes null through, substring and case checks,
 * collection joining, and a three-character marker that grades a percentage. The methods are
 * independent and share only the empty constants and the charset.
 */
package com.ibm.bi.predict.utils;

import java.io.IOException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.Objects;
import java.util.stream.Collectors;

public class StringUtils {

    private static final String EMPTY_STRING = "";

    private static final byte[] EMPTY_BYTES = new byte[0];

    private static final Charset UTF8 = Charset.forName("utf-8");

    /**
     * Compare two strings for same content, treating numbers as the same if they
     * are within the given precision.
     */
    public static boolean sameContents(String a, String b, double precision) {
        if (a == null) {
            return b == null;
        }
        if (b == null) {
            return false;
        }
        if (a.equals(b)) {
            return true;
        }
        // Both strings are read token by token in step, and whitespace between tokens is skipped,
        // so "a  b" matches "a b". '/' is made ordinary so it comes back as a token instead of
        // starting a comment that would swallow the rest of the line.
        StreamTokenizer tokA = new StreamTokenizer(new StringReader(a));
        StreamTokenizer tokB = new StreamTokenizer(new StringReader(b));
        tokA.ordinaryChar('/');
        tokB.ordinaryChar('/');
        try {
            while (true) {
                int type = tokA.nextToken();
                // For ordinary characters the type is the character itself, so a matching type is
                // the whole check for punctuation.
                if (type != tokB.nextToken()) {
                    return false;
                }
                if (type == StreamTokenizer.TT_WORD || type == '"' || type == '\'') {
                    if (!tokA.sval.equals(tokB.sval)) {
                        return false;
                    }
                } else if (type == StreamTokenizer.TT_NUMBER) {
                    // The tolerance is relative to the larger magnitude: 100 and 100.5 with
                    // precision 0.01 give a diff of 0.5 against a limit of 1.005, so they match.
                    // Two zeros give a max of 0 and also match.
                    double diff = Math.abs(tokA.nval - tokB.nval);
                    double max = Math.max(Math.abs(tokA.nval), Math.abs(tokB.nval));
                    if (max > 0 && diff > max * precision) {
                        return false;
                    }

                } else if (type == StreamTokenizer.TT_EOF) {
                    return true;
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Should not happen on internal strings", e);
        }
    }

    private StringUtils() {
    }

    public static byte[] toBytes(String s) {
        if (s == null) {
            return null;
        }
        if (s.isEmpty()) {
            // Empty input gets one shared zero-length array without encoding.
            return EMPTY_BYTES;
        }
        return s.getBytes(UTF8);
    }

    public static String fromBytes(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        if (bytes.length == 0) {
            return EMPTY_STRING;
        }
        return new String(bytes, UTF8);
    }

    /**
     * With no candidates this returns true without touching target; otherwise target must be
     * non-null.
     */
    public static boolean containsAll(String target, String... candidates) {
        for (String candidate : candidates) {
            if (!target.contains(candidate)) {
                return false;
            }
        }
        return true;
    }

    public static <T> String toString(Collection<T> collection) {
        return toString(collection, ", ");
    }

    public static <T> String toString(Collection<T> collection, String delimiter) {
        // Objects::toString renders null elements as "null", and an empty collection gives "".
        return collection.stream().map(Objects::toString).collect(Collectors.joining(delimiter));
    }

    /**
     * Strict comparisons, positive side first and largest threshold first, so thresholds are
     * expected as big > medium > small. With 10, 5 and 1, a value of 7 gives " ++", exactly 1
     * gives blanks and -12 gives "---".
     */
    public static String percentDifferenceIn3Characters(double percent, int big, int medium, int small) {
        if (percent > big) {
            return "+++";
        }
        if (percent > medium) {
            return " ++";
        }
        if (percent > small) {
            return "  +";
        }
        if (percent < -big) {
            return "---";
        }
        if (percent < -medium) {
            return " --";
        }
        if (percent < -small) {
            return "  -";
        }
        return "   ";
    }

    /**
     * Capitalizes the first character of a word
     * 
     * @param str the word
     * @return the capitalized word
     */
    public static String capitalize(String str) {
        // Uses the default locale and needs at least one character, since substring(0, 1) throws
        // on an empty string.
        return str.substring(0, 1).toUpperCase() + str.substring(1);
    }

    /**
     * Uncased characters such as digits are unchanged by toUpperCase and never count as lower
     * case, and an empty string returns true.
     */
    public static boolean isAllUpperCaseIgnoreNumeric(String stringValue) {
        // check if the value is upper case
        boolean hasLowerCase = !stringValue.equals(stringValue.toUpperCase());
        if (hasLowerCase) {
            return false;
        }

        return true;
    }

    /**
     * Mirrors the upper-case check, so digits are ignored and an empty string returns true.
     */
    public static boolean isAllLowerCaseIgnoreNumeric(String stringValue) {
        // check if the value is lower case
        boolean hasUpperCase = !stringValue.equals(stringValue.toLowerCase());
        if (hasUpperCase) {
            return false;
        }

        return true;
    }
}
