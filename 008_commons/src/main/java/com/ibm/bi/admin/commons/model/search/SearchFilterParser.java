/*
 * Turns text such as name="a"&type="b" into a tree of filter nodes, reading one character at a
 * time from a StringReader. parse reads one property="value" term, then looks at the next
 * character: '&' or '|' continues with another term, and anything else ends parsing. Terms are
 * combined left to right with no precedence, and the finished tree is wrapped in a
 * PredicateExpression. Malformed input raises IllegalArgumentException.
 */
package com.ibm.bi.admin.commons.model.search;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SearchFilterParser
{
    private static final Logger logger = LoggerFactory.getLogger(SearchFilterParser.class);

    private SearchFilterParser()
    {
    }

    /**
     * Reads characters up to the '=' and consumes it; the name may be empty, but a quote, an '@'
     * or end of input inside it throws, with the character shown as its int code.
     */
    private static String parsePropertyName(Reader reader) throws IOException
    {
        StringBuilder builder = new StringBuilder();
        int c;

        // Checked before the loop so that empty input reports a premature end rather than the
        // generic message.
        c = reader.read();
        if (c == -1)
        {
            throw new IllegalArgumentException("invalid filter, premature eol");
        }

        while (c != '=')
        {
            if (c == '"' || c == -1 || c == '@')
            {
                throw new IllegalArgumentException("invalid filter. Found: " + c);
            }
            builder.append((char) c);
            c = reader.read();
        }

        return builder.toString();
    }

    /**
     * Expects the next character to be a double quote and returns everything up to the next quote,
     * dropping both; there is no escape, so a constraint cannot contain a quote.
     */
    private static String parseConstraint(Reader reader) throws IOException
    {
        StringBuilder builder = new StringBuilder();
        int c;

        c = reader.read();
        if (c == -1)
        {
            throw new IllegalArgumentException("invalid filter, premature eol");
        }
        if (c != '"')
        {
            throw new IllegalArgumentException("invalid filter, expecting quote found " + c);
        }
        c = reader.read();
        while (c != '"')
        {
            if (c == -1)
            {
                throw new IllegalArgumentException("invalid filter, expecting quote found eol");
            }

            builder.append((char) c);
            c = reader.read();
        }

        return builder.toString();
    }

    /**
     * Every term becomes an equality test; the parser never produces "!=" or function calls.
     */
    private static SearchFilter parseOneFilter(Reader reader) throws IOException
    {
        String property = parsePropertyName(reader);
        String constraint = parseConstraint(reader);
        return new RelationalExpression("=", property, constraint);
    }

    public static SearchFilter parse(String filterString)
    {
        StringReader reader = new StringReader(filterString);
        SearchFilter filter = null;
        String operator = null;
        int c;

        try
        {
            // Example: a="1"&b="2"|c="3" builds and(a,b) first, then or(that,c), so grouping is
            // strictly left to right.
            do
            {
                if (filter == null)
                {
                    filter = parseOneFilter(reader);
                }
                else
                {
                    // operator was set by the '&' or '|' read at the end of the previous pass, so
                    // it is never null here.
                    filter = new ConditionalExpression(operator, filter, parseOneFilter(reader));
                }
                // This read both ends the term and decides the loop: any character other than '&'
                // or '|', or end of input, stops parsing.
                c = reader.read();
                if (c == '&')
                {
                    operator = "and";
                }
                else if (c == '|')
                {
                    operator = "or";
                }
            } while (c == '&' ||
                     c == '|');
        }
        catch (IOException e)
        {
            // The exception is logged at debug level and the tree built so far, possibly null, is
            // still wrapped and returned.
            logger.debug(e.getMessage(), e);
        }

        return new PredicateExpression(filter);
    }
}
