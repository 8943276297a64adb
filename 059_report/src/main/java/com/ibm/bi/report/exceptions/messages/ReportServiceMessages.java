/*
 * Turns a message key and a locale into display text. The typed overloads for zero to five
 * arguments pack their strings into an array and defer to the array form. That form loads the
 * key's bundle, falls back to English when the lookup fails, and formats the arguments with
 * MessageFormat. A null key yields null in every overload.
 */
package com.ibm.bi.report.exceptions.messages;

import com.ibm.bi.platform.commons.messages.IMessageKey;
import com.ibm.bi.platform.commons.messages.ResourceBundleControl;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReportServiceMessages
{
	/**
	 * Matches a single apostrophe that has no apostrophe on either side, so the one in "don't"
	 * matches but neither in "''" does.
	 */
	private static final Pattern aposRegex = Pattern.compile("(?<!')'(?!')");
	
	public static String getMessage ( IMessageKey.Param0 key, Locale locale )
	{
		if ( key == null )
		{
			return null;
		}

		// invoke the version which takes an array of arguments
		return getMessage ( key, locale, new Object[] {} );
	}

	public static String getMessage ( IMessageKey.Param1 key, Locale locale, String arg1 )
	{
		if ( key == null )
		{
			return null;
		}

		// Wraps the single argument in a one-element array; the array form only formats when that
		// array is non-empty.
		return getMessage ( key, locale, new Object[] { arg1 } );
	}

	public static String getMessage ( IMessageKey.Param2 key, Locale locale, String arg1, String arg2 )
	{
		if ( key == null )
		{
			return null;
		}

		return getMessage ( key, locale, new Object[] { arg1, arg2 } );
	}

	public static String getMessage ( IMessageKey.Param3 key, Locale locale, String arg1, String arg2, String arg3 )
	{
		if ( key == null )
		{
			return null;
		}

		return getMessage ( key, locale, new Object[] { arg1, arg2, arg3 } );
	}
	
	public static String getMessage ( IMessageKey.Param4 key, Locale locale, String arg1, String arg2, String arg3, String arg4 )
	{
		if ( key == null )
		{
			return null;
		}

		return getMessage ( key, locale, new Object[] { arg1, arg2, arg3, arg4 } );
	}

	public static String getMessage ( IMessageKey.Param5 key, Locale locale, String arg1, String arg2, String arg3, String arg4, String arg5 )
	{
		if ( key == null )
		{
			return null;
		}

		return getMessage ( key, locale, new Object[] { arg1, arg2, arg3, arg4, arg5 } );
	}

	public static String getMessage ( IMessageKey key, Locale locale, Object[] arguments )
	{
		/* look up the message in the file and do argument substitution */

		if ( key == null )
		{
			return null;
		}

		String localizedMessage = null;
		String strKey = key.toString ();

		// A null locale falls back to the JVM default locale.
		Locale loc = locale;
		if ( loc == null )
		{
			loc = Locale.getDefault ();
		}

		try
		{
			// The first attempt uses the platform's ResourceBundleControl for the requested
			// locale; a missing bundle or missing key both raise MissingResourceException.
			ResourceBundle bundle = ResourceBundle.getBundle ( key.getBundleFileName (), loc , new ResourceBundleControl());
			localizedMessage = bundle.getString ( strKey );
		}
		catch ( MissingResourceException m )
		{
			try
			{
				// The second attempt uses the default bundle control with English. If that also
				// fails, the exception's text is returned in place of a message, so callers get a
				// string rather than an exception.
				ResourceBundle bundle = ResourceBundle.getBundle ( key.getBundleFileName (), Locale.ENGLISH );
				localizedMessage = bundle.getString ( strKey );
			}
			catch ( MissingResourceException mre )
			{
				return mre.getMessage ();
			}
		}

		// With no arguments the text is returned exactly as stored, so lone apostrophes are kept
		// as written.
		if ( ( arguments == null ) || ( arguments.length <= 0 ) )
		{
			return localizedMessage;
		}

		/* replace everything that looks like ' with '' , but not '' */
		Matcher match = aposRegex.matcher ( localizedMessage );
		// MessageFormat treats a lone apostrophe as a quote that hides placeholders. "Can't open
		// {0}" becomes "Can''t open {0}", which then formats with the argument x to "Can't open
		// x".
		localizedMessage = match.replaceAll ( "''" );

		return MessageFormat.format ( localizedMessage, arguments );

	}
}
