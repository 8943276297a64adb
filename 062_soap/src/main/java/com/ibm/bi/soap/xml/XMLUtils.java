package com.ibm.bi.soap.xml;

import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides XML formatting helper methods.
 */
public class XMLUtils {

    /**
     * The logger.
     */
    private static final Logger LOGGER =  LoggerFactory.getLogger(XMLUtils.class);
    
    /** Entity for the double quote character. */
    private static final char[] ENCODED_QUOT = "&quot;".toCharArray();
    /** Entity for the ampersand character. */
    private static final char[] ENCODED_AMP = "&amp;".toCharArray();
    /** Entity for the single quote character. */
    private static final char[] ENCODED_APOS = "&apos;".toCharArray();
    /** Entity for the less than character. */
    private static final char[] ENCODED_LT = "&lt;".toCharArray();
    /** Entity for the greater than character. */
    private static final char[] ENCODED_GT = "&gt;".toCharArray();
    
    /**
     * Constructor.
     */
    private XMLUtils() {
        super();
    }
    
    /**
     * Converts the given String into a valid XML string by escaping the characters. <br>
     * Please see method {@link  #escapeElementText}.
     * 
     * @param s the string to the escaped.
     * @return the string escaped for XML.
     * 
     * @deprecated  The methods {@link  #escapeElementText} and {@link  #escapeAttribute} 
     *                should be called explicitly.
     */
    @Deprecated
    public static String escape(String s) {
        return escapeElementText(s); 
    }

    /**
     * Converts the given String into a valid XML attr string by escaping the characters. <br>
     * Please see method {@link  #escape} for explicit description and rules that applied.
     *
     * @param s the string to the escaped.
     * @return the string escaped for XML.
     */
    public static String escapeAttribute(String s) {
        return escape(s, true); 
    }

    /**
     * Converts the given String into a valid XML element text string by escaping the characters.
     * <br>
     * Please see method {@link  #escape} for explicit description and rules that applied.
     *
     * @param s the string to the escaped.
     * @return the string escaped for XML.
     */
    public static String escapeElementText(String s) {
        return escape(s, false); 
    }
    
    /**
     * Converts the given String into a valid XML string by escaping the characters.
     * <p>
     * <ul>
     * <li><code>&lt;</code>, <code>&gt;</code> and <code>&amp;</code> are always
     *     entity encoded.</li>
     * <li>&quot; (double-quote) and &#039; (apostrophe) are entity encoded only
     *     when <code>isAttr</code> is true.</li>
     * </ul>
     * A <code>null</code> or empty string yields an empty string.
     * 
     * @param s the string to the escaped.
     * @param isAttr if true the string provided represents an XML attribute 
     * value.  If false, then it represents raw XML element text.
     * @return the string escaped for XML.
     */
    public static String escape(String s, boolean isAttr) {
        // A null input yields "" rather than an exception.
        if (s != null) {
            if (s.length() == 0) {
                return "";
            }
            
            int len = s.length();
            char[] tok = s.toCharArray();      
            
            // find the first character that needs escaping
            char[] eval = null;
            int i = 0;
            // The do-while is valid because the empty string has already returned, so len is at
            // least 1.
            do {
                char cch = tok[i];
                if (cch == '<') {
                    eval = ENCODED_LT;
                    break;
                }

                if (cch == '>') {
                    eval = ENCODED_GT;
                    break;
                }

                // In element text a double quote matches none of the branches and the scan moves
                // on.
                if (cch == '"') {
                    if (isAttr) {
                        eval = ENCODED_QUOT;
                        break;
                    }
                }
                else if (cch == '&') {
                    eval = ENCODED_AMP;
                    break;
                }
                else if (cch == '\'' && isAttr) {
                    eval = ENCODED_APOS;
                    break;
                }
            } while (++i < len);

            // When no character needs escaping, the input string itself is returned without any
            // copy.
            if (eval != null) {
                StringBuilder sb = new StringBuilder(len + 64);
                // Everything before the first hit is copied unchanged, then its entity is
                // appended.
                sb.append(tok, 0, i);
                sb.append(eval);
                ++i;
                // cpos marks the start of the pending run of plain characters not yet copied.
                int cpos = i;

                for (; i < len; ++i) {
                    char cch = tok[i];

                    if (cch == '<') {
                        eval = ENCODED_LT;
                    }
                    else if (cch == '>') { 
                        eval = ENCODED_GT;
                    }
                    else if (cch == '"') {
                        if (isAttr) {
                            eval = ENCODED_QUOT;
                        }
                        else {
                            continue;
                        }
                    }
                    else if (cch == '&') { 
                        eval = ENCODED_AMP;                        
                    }
                    else if (cch == '\'') {
                        if (isAttr) {
                            eval = ENCODED_APOS;
                        }
                        else {
                            continue;
                        }
                    }
                    else {
                        continue;
                    }

                    // The plain run is flushed before each entity. "a<b&c" becomes "a&lt;b&amp;c".
                    sb.append(tok, cpos, i - cpos);
                    sb.append(eval);
                    cpos = i + 1;
                }

                // Copies the trailing plain run after the last escaped character.
                sb.append(tok, cpos, len - cpos);
                s = sb.toString();
            }
        }
        else {
            return "";
        }
        return s;
    }

    /**
     * Creates the "printable" version of the given XML string by replacing
     * the entity references quot, amp, apos, lt and gt with the
     * corresponding printable Java characters.
     *
     * @param s the string to the unescaped.
     * @return the clear string.
     */
    public static String unescape(String s) {
        if (s != null) {
            if (s.length() < 1) {
                return "";
            }

            int len = s.length();
            // A string without '&' holds no references and is returned as is.
            int epos = s.indexOf('&');
            if (epos < 0) {
                return s;
            }

            int cpos = 0;
            char[] tok = s.toCharArray();      

            StringBuilder sb = new StringBuilder(len);

            try {
                do {
                    char ch = '&';
                    // With rlen 0, tok[epos] is the '&' itself, so an unknown name fails the ';'
                    // test below and stays literal.
                    int rlen = 0; // offset of the ';' from the '&'
                    
                    // A '&' near the end makes these lookaheads index past the array. The catch
                    // below then stops decoding.
                    char cch = tok[epos + 1];
                    
                    if (cch == 'q') {
                        if (tok[epos + 2] == 'u' && tok[epos + 3] == 'o' && tok[epos + 4] == 't') {
                            ch = '"';
                            rlen = 5;
                        }
                    }
                    else if (cch == 'a') {
                        cch = tok[epos + 2];
                        if (cch == 'm') {
                            if (tok[epos + 3] == 'p') {
                                ch = '&';
                                rlen = 4;
                            }
                        }
                        else if (cch == 'p' && tok[epos + 3] == 'o' && tok[epos + 4] == 's') {
                            ch = '\'';
                            rlen = 5;
                        }
                    }
                    else if (cch == 'l') {
                        if (tok[epos + 2] == 't') {
                            ch = '<';
                            rlen = 3;
                        }
                    }
                    else if (cch == 'g') {
                        if (tok[epos + 2] == 't') {
                            ch = '>';
                            rlen = 3;
                        }
                    }
                                    
                    // A reference is decoded only when ';' follows the name directly. Numeric
                    // references such as &#60; are left untouched.
                    if (tok[epos + rlen] == ';') {
                        sb.append(tok, cpos, epos - cpos);
                        sb.append(ch);
                        ++rlen; // now the full reference length, including '&' and ';'
                        epos += rlen;
                        cpos = epos;
                    }
                    else {
                        ++epos;
                    }
                    
                    // Searching resumes after the consumed reference. indexOf returns -1 to end
                    // the loop, and no later hit can be at index 0.
                    epos = s.indexOf('&', epos);
                } while (epos > 0);
            }
            catch (IndexOutOfBoundsException e) {
                // After the error, the text from cpos on, including the broken reference, is
                // copied literally below.
                LOGGER.error("unterminated entity reference");
            }

            sb.append(tok, cpos, len - cpos);
            s = sb.toString();
        }
        else {
            return "";
        }

        return s;
    }
    
    /**
     * Collapses whitespace in the given string. Assumes tabs, carriage
     * returns, newlines, and spaces are the eligible whitespace characters;
     * tokens are joined by a single space.
     *
     * @param strToTokenize the string to tokenize.
     * @return the collapsed string.
     */
    public static String collapseWhiteSpace(String strToTokenize) {
        // determine  max length of string to contain the concatenated tokens.
        StringBuilder newStr = new StringBuilder(strToTokenize.length());
        // A null argument throws NullPointerException above. "  a\t\nb " becomes "a b", and
        // all-whitespace input gives "".
        StringTokenizer toker = new StringTokenizer(strToTokenize, "\t\n\r ");
        while (toker.hasMoreTokens()) {
            // A single space goes between tokens only, never at either end.
            if (newStr.length() > 0) {
                newStr.append(" ");
            }
            newStr.append(toker.nextToken());
        }
        return newStr.toString();
    }    
}
