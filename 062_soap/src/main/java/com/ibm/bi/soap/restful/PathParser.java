/*
 * Converts a search path into a URL-encoded slash path, reversing the alias mapping PathBuilder
 * applies. A matching prefix picks the alias, and each later quoted name becomes one segment. The
 * quote helpers find the next ' or " and collapse doubled quotes inside a name. For example,
 * /content/folder[@name='Sales'] gives an encoded ".public_folders/Sales", and a path with no
 * known prefix gives null.
 */
package com.ibm.bi.soap.restful;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PathParser
{
	private static final Logger LOGGER = LoggerFactory.getLogger(PathParser.class);

	private PathParser()
	{

	}

	/**
	 * Prefix-to-alias table. HashMap order decides which entry is tried first, and the loop stops
	 * at the first prefix that matches.
	 */
	private static final HashMap<String, String> sequences = new HashMap<String, String>();

	static
	{
		sequences.put("/content", ".public_folders");
		sequences.put("/catalog", ".library");
		sequences.put("CAMID", ".my_folders");
	}

	public static String parseSearchPathIntoPath(String searchPath)
	{
		StringBuilder path = null;
		int index = -1;
		for (Map.Entry<String, String> entry : sequences.entrySet())
		{
			String sequence = entry.getKey();
			if (searchPath.startsWith(sequence))
			{
				// If the prefix matches but no start index can be found, path stays null and the
				// method returns null.
				index = getAfterSequenceIndex(searchPath, sequence);
				if (index > -1)
				{
					path = new StringBuilder();
					path.append(urlEncode(sequences.get(sequence)));
				}

				break;
			}
		}
		if (path == null) return null;

		// index marks where name scanning begins. From there each quoted name is read until no
		// quote is left.
		int before = getNextQuoteIndex(searchPath, index);
		while (before > -1)
		{
			int after = getNextQuoteIndex(searchPath, before + 1);
			// While the candidate closing quote is only part of the name, the loop skips past it.
			// It does so either by collapsing a doubled quote in searchPath or by moving on when
			// the quote kind differs.
			while (isInternalQuote(searchPath, before, after))
			{
				searchPath = unescapeInternalQuote(searchPath, before, after);
				after = getNextQuoteIndex(searchPath, after + 1);
			}
			String name = searchPath.substring(before + 1, after);

			path.append("/");
			path.append(urlEncode(name));

			before = getNextQuoteIndex(searchPath, after + 1);
		}
		// Segments were already encoded once, and the whole path is encoded again. Each '/'
		// therefore becomes %2F, and each '%' from the first pass becomes %25.
		return urlEncode(path.toString()).replaceAll("\\+", "%20");
	}

	private static int getAfterSequenceIndex(String searchPath, String sequence)
	{
		// For /content and /catalog, scanning starts right after the prefix.
		int index = sequence.length();
		if ("CAMID".equals(sequence))
		{
			// For a CAMID path, scanning starts after the first quoted string following "/folder".
			// Without "/folder" or a quote after it, -1 is returned.
			index = searchPath.indexOf("/folder");
			if (index < 0)
			{
				return -1;
			}
			index = getNextQuoteIndex(searchPath, index);
			if (index > 0)
			{
				int originalLength = searchPath.length();
				int after = getNextQuoteIndex(searchPath, index + 1);
				while (isInternalQuote(searchPath, index, after))
				{
					searchPath = unescapeInternalQuote(searchPath, index, after);
					after = getNextQuoteIndex(searchPath, after + 1);
				}
				// Collapsing doubled quotes shortened only the local copy. Adding back the removed
				// count maps the index onto the caller's string, so one collapsed quote adds 1.
				index = after + 1 + originalLength - searchPath.length();
			}
		}
		return index;
	}

	private static int getNextQuoteIndex(String searchPath, int start)
	{
		// Returns whichever quote kind appears first from start, or -1 when neither appears.
		int singleQuote = searchPath.indexOf('\'', start);
		int doubleQuote = searchPath.indexOf('\"', start);
		int index;
		if (singleQuote > -1 && doubleQuote > -1)
		{
			if (singleQuote < doubleQuote)
			{
				index = singleQuote;
			}
			else
			{
				index = doubleQuote;
			}
		}
		else if (singleQuote > -1)
		{
			index = singleQuote;
		}
		else if (doubleQuote > -1)
		{
			index = doubleQuote;
		}
		else
		{
			index = -1;
		}
		return index;
	}

	private static boolean isInternalQuote(String searchPath, int first, int second)
	{
		// A quote does not close the name if it differs from the opening quote, or if it is
		// immediately followed by the same character (a doubled quote).
		return (searchPath.charAt(first) != searchPath.charAt(second) || (searchPath.charAt(second) == searchPath.charAt(second + 1)));
	}

	private static boolean isInternalDoubleEscapedQuote(String searchPath, int first, int second)
	{
		return (searchPath.charAt(first) == searchPath.charAt(second) && (searchPath.charAt(second) == searchPath.charAt(second + 1)));
	}

	private static String unescapeInternalQuote(String s, int first, int second)
	{
		if (isInternalDoubleEscapedQuote(s, first, second))
		{
			// Drops the first of the two doubled quotes, so "a""b" becomes "a"b".
			return s.substring(0, second) + s.substring(second + 1);
		}

		return s;
	}

	private static String urlEncode(String s)
	{
		try
		{
			// Java always supports UTF-8, and on failure the unencoded string is returned.
			return URLEncoder.encode(s, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			LOGGER.error("Error URL encoding " + s, e);
		}
		return s;
	}
}
