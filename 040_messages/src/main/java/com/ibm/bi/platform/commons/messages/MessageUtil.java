package com.ibm.bi.platform.commons.messages;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class used to get message from key.
 * 
 */
public class MessageUtil {
	/**
	 * Split a commons project full message (with error code) while extracting
	 * error code.
	 * For example:
	 *  KAS-CSF-2050       %CNS-BISDK-8060 Unable to commit transaction: transaction log overflow
	 * <p>This parsing is done using the following regular expression : "(\w+-\w+-\d+)\s+(.*)" which
	 * extract error code and full text message.
	 */
	private static final Pattern MESSAGE_PATTERN = Pattern.compile("(\\w+-\\w+-\\d+)\\s+(.*)"); 

    /**
     * This matches a lone apostrophe that has no apostrophe or brace on either side. For example,
     * "don't" becomes "don''t", while "''" and "'{0}'" are left unchanged.
     */
    private static final Pattern aposRegex = java.util.regex.Pattern.compile("(?<!('|\\{|\\}))'(?!('|\\{|\\}))");
    
    /**
     * The instance is created once when the class loads. getInstance always returns this base
     * instance, so subclass overrides of the apostrophe hooks are not reached through it.
     */
    private static final MessageUtil utility = new MessageUtil();
    /**
     * Constructor must be protected since this utility class is just extended.
     */    
    protected MessageUtil() {
        super();
    }
    
    /** Get the current utility used to get messages from message key.
     * @return a {@link MessageUtil} instance valid for current application context.
     */
    protected static MessageUtil getInstance() {
        return utility;
    }

	/**
	 * Static util function to get message.
	 * Function to make subclasses implementations easier.
	 * @param locale Locale to get message in.
	 * @param messageKey Message to get.
	 * @return Message.
	 */
	public static String getMessage(Locale locale, IMessageKey.Param0 messageKey) {
		// A null key yields null instead of an exception. The same rule applies to every helper
		// below.
		return (messageKey == null) ? null : 
			getInstance().getMessage(messageKey, locale, new Object[] {});
	}

    /**
     * Static util function to get message.
     * Function to make subclasses implementations easier.
     * @param locale Locale to get message in.
     * @param messageKey Message to get.
     * @param arg1 first parameter
     * @return Message.
     */
	public static String getMessage(Locale locale, IMessageKey.Param1 messageKey, String arg1) {
		return (messageKey == null) ? null : 
			getInstance().getMessage(messageKey, locale, new Object[] {arg1});
	}
	
    /**
     * Static util function to get message.
     * Function to make subclasses implementations easier.
     * @param locale Locale to get message in.
     * @param messageKey Message to get.
     * @param arg1 first parameter
     * @param arg2 second parameter
     * @return Message.
     */
	public static String getMessage(Locale locale, IMessageKey.Param2 messageKey, String arg1, String arg2) {
		return (messageKey == null) ? null : 
			getInstance().getMessage(messageKey, locale, new Object[] {arg1, arg2});
	}
	
    /**
     * Static util function to get message.
     * Function to make subclasses implementations easier.
     * @param locale Locale to get message in.
     * @param messageKey Message to get.
     * @param arg1 first parameter
     * @param arg2 second parameter
     * @param arg3 third parameter
     * @return Message.
     */
	public static String getMessage(Locale locale, IMessageKey.Param3 messageKey, String arg1, String arg2, String arg3) {
		return (messageKey == null) ? null : 
			getInstance().getMessage(messageKey, locale, new Object[] {arg1, arg2, arg3});
	}

    /**
     * Static util function to get message.
     * Function to make subclasses implementations easier.
     * @param locale Locale to get message in.
     * @param messageKey Message to get.
     * @param arg1 first parameter
     * @param arg2 second parameter
     * @param arg3 third parameter
     * @param arg4 fourth parameter
   	 * @return Message.
     */
	public static String getMessage(Locale locale, IMessageKey.Param4 messageKey, String arg1, 
		String arg2, String arg3, String arg4) {
		
		return (messageKey == null) ? null : 
			getInstance().getMessage(messageKey, locale, new Object[] {arg1, arg2, arg3, arg4});
	}

    /**
     * Static util function to get message.
     * Function to make subclasses implementations easier.
     * @param locale Locale to get message in.
     * @param messageKey Message to get.
     * @param arg1 first parameter
     * @param arg2 second parameter
     * @param arg3 third parameter
     * @param arg4 fourth parameter
     * @param arg5 fifth parameter
   	 * @return Message.
     */
	public static String getMessage(Locale locale, IMessageKey.Param5 messageKey, String arg1, String arg2, 
		String arg3, String arg4, String arg5) {
		
		return (messageKey == null) ? null : 
			getInstance().getMessage(messageKey, locale, new Object[] {arg1, arg2, arg3, arg4, arg5});
	}

    /**
     * Static util function to get message.
     * Function to make subclasses implementations easier.
     * @param locale Locale to get message in.
     * @param messageKey Message to get.
     * @param arg1 first parameter
     * @param arg2 second parameter
     * @param arg3 third parameter
     * @param arg4 fourth parameter
     * @param arg5 fifth parameter
     * @param arg6 sixth parameter
   	 * @return Message.
     */
	public static String getMessage(Locale locale, IMessageKey.Param6 messageKey, String arg1, String arg2, 
		String arg3, String arg4, String arg5, String arg6) {
		
		return (messageKey == null) ? null : 
			getInstance().getMessage(messageKey, locale, new Object[] {arg1, arg2, arg3, arg4, arg5, arg6});
	}

    /**
     * Static util function to get message.
     * Function to make subclasses implementations easier.
     * @param locale Locale to get message in.
     * @param messageKey Message to get.
     * @param arg1 first parameter
     * @param arg2 second parameter
     * @param arg3 third parameter
     * @param arg4 fourth parameter
     * @param arg5 fifth parameter
     * @param arg6 sixth parameter
     * @param arg7 seventh parameter
   	 * @return Message.
     */
    public static String getMessage(Locale locale, IMessageKey.Param7 messageKey, String arg1, 
		String arg2, String arg3, String arg4, String arg5, String arg6, String arg7) {
	
		return (messageKey == null) ? null : 
			getInstance().getMessage(messageKey, locale, new Object[] {arg1, arg2, arg3, arg4, arg5, arg6, arg7});

    }

    /**
     * Static util function to get message.
     * Function to make subclasses implementations easier.
     * @param locale Locale to get message in.
     * @param messageKey Message to get.
     * @param arg1 first parameter.
     * @param arg2 second parameter.
     * @param arg3 third parameter.
     * @param arg4 fourth parameter.
     * @param arg5 fifth parameter.
     * @param arg6 sixth parameter.
     * @param arg7 seventh parameter.
     * @param arg8 eighth parameter.
   	 * @return Message.
     */
	public static String getMessage(Locale locale, IMessageKey.Param8 messageKey, String arg1, String arg2, 
		String arg3, String arg4, String arg5, String arg6, String arg7, String arg8) {
		
		return (messageKey == null) ? null : 
			getInstance().getMessage(messageKey, locale, new Object[] {arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8});
	}

    /**
     * Static util function to get message.
     * Function to make subclasses implementations easier.
     * @param locale Locale to get message in.
     * @param messageKey Message to get.
     * @param arg1 first parameter.
     * @param arg2 second parameter.
     * @param arg3 third parameter.
     * @param arg4 fourth parameter.
     * @param arg5 fifth parameter.
     * @param arg6 sixth parameter.
     * @param arg7 seventh parameter.
     * @param arg8 eighth parameter.
     * @param arg9 ninth parameter.
   	 * @return Message.
     */
	public static String getMessage(Locale locale,  IMessageKey.Param9 messageKey, String arg1, String arg2, 
		String arg3, String arg4, String arg5, String arg6, String arg7, String arg8, String arg9) {
		
		return (messageKey == null) ? null : 
			getInstance().getMessage(messageKey, locale, new Object[] {arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8, arg9});
	}
	
    /**
     * Static util function to get message.
     * Function to make subclasses implementations easier.
     * @param locale Locale to get message in.
     * @param messageKey Message to get.
     * @param arg1 first parameter.
     * @param arg2 second parameter.
     * @param arg3 third parameter.
     * @param arg4 fourth parameter.
     * @param arg5 fifth parameter.
     * @param arg6 sixth parameter.
     * @param arg7 seventh parameter.
     * @param arg8 eighth parameter.
     * @param arg9 ninth parameter.
     * @param arg10 tenth parameter.
   	 * @return Message.
     */
	public static String getMessage(Locale locale, IMessageKey.Param10 messageKey, String arg1, 
			String arg2, String arg3, String arg4, String arg5, String arg6, 
			String arg7, String arg8, String arg9, String arg10) {
	
		// Unlike the other helpers, this one formats through the key's own buildMessage, so the
		// result depends on that implementation. A null locale still falls back to the default
		// one.
		return (messageKey == null) ? null : 
			messageKey.buildMessage(arg1, arg2, 
					arg3, arg4, arg5, arg6, arg7, arg8, arg9, arg10).getLocalizedMessage(locale);
	
	}

	/**
	 * Split a project exception full message (with error code) while extracting error code.<br>
	 * For example:<br>
	 * KAS-CSF-2050       %CNS-BISDK-8060 Unable to commit transaction: transaction log overflow.
	 * <p>This parsing is done using the following regular expression : "(\w+-\w+-\d+)\s+(.*)" which
	 * extract error code and full text message.
	 * @param message the exception full message with a prefixed error code.
	 * @return an array of size 2. Its first entry contains  prefixed error code (empty string if no error code can be found)
	 * Its second entry contains the remaining part of the message
	 */
	public static String[] splitErrorCodeAndMessage(String message) {
		
		// The result always has two entries. The first is an empty string when no code is found.
		// The second is null when the message is null.
		final String[] splitMessage = new String[2];
		
		// default is no error code, and the whole message
		splitMessage[0] = "";
		splitMessage[1] = message;
		
		if(message != null) {
			final Matcher matcher = MESSAGE_PATTERN.matcher(message);
			// matches() must cover the whole string, and (.*) does not cross line breaks. A
			// message with a newline, or one that only contains a code somewhere in the middle, is
			// returned whole with an empty code.
			if(matcher.matches()) {
				// For "KAS-CSF-2050   %CNS-BISDK-8060 Unable to commit", group 1 is "KAS-CSF-2050"
				// and group 2 starts at "%CNS". Only the first code is split off, and the spaces
				// between are dropped.
				splitMessage[0] = matcher.group(1);
				splitMessage[1] = matcher.group(2);
			}			
		}

		return splitMessage;
	}

	/**
	 * Main implementation function for message lookup.
	 * 
	 * @param key Key of the message to lookup.
	 * @param locale Locale to use for string lookup.
	 * @param arguments Arguments to put into message.
	 * @return The message found.
	 */
	protected String getMessage(IMessageKey key, final Locale locale,
			final Object[] arguments) {
        // Callers such as toString rely on this null to produce an empty string.
        if (key == null) {
            return null;
        }
        String localizedMessage;
        // The property name is key.toString(), not getName().
        String strKey = key.toString();
        Locale loc = locale;
        // A null locale means the default locale.
        if (loc == null)
            loc = Locale.getDefault();

        try {
            // getClass() is the runtime class, so a subclass loads bundles through its own class
            // loader.
            ResourceBundle bundle = ResourceBundle.getBundle(key
                    .getBundleFileName(), loc, getClass().getClassLoader(),
                    new ResourceBundleControl());
            localizedMessage = bundle.getString(strKey);
        } catch (MissingResourceException m) {
            // A bundle or key missing for the requested locale is retried in English.
            try {
                ResourceBundle bundle = ResourceBundle.getBundle(key
                        .getBundleFileName(), Locale.ENGLISH,
                        getClass().getClassLoader(),
                        new ResourceBundleControl());
                localizedMessage = bundle.getString(strKey);
            } catch (MissingResourceException mre) {
                // When English also lacks the key, the exception text is returned instead of
                // throwing, and the arguments are not applied.
                return mre.getMessage();
            }
        }
        // Escaping runs only when the hook returns true. By default it returns false.
        if (escapeApostrophes()) {
        	localizedMessage = escapeApostrophes(localizedMessage);
        }
        // MessageFormat treats a single apostrophe as the start of quoted text. Without escaping,
        // "don't use {0}" comes out as "dont use {0}" with no substitution. A placeholder with no
        // matching argument stays as written, such as "{0}". Malformed braces throw
        // IllegalArgumentException, which is not caught here.
        return MessageFormat.format(localizedMessage, arguments);
    }

	/**
	 * Escape the apostrophes found using the apostrophe escape sequences.
	 *
	 * @param localizedMessage the message in which to find apostrophes.
	 * @return the message with apostrophes escaped.
	 */
	protected String escapeApostrophes(final String localizedMessage) {
		// localizedMessage is not null here, because ResourceBundle.getString throws instead of
		// returning null.
		final Matcher match = getApostropheEscapeSequence().matcher(localizedMessage);
		// Each matched apostrophe is doubled, so MessageFormat prints it as one literal
		// apostrophe.
		return match.replaceAll("''");
	}

	/**
	 * Returns the pattern to match the apostrophe escaped sequence.
	 * This pattern is meant to find escape an invalid apostrophe not
	 * escaped properly in the serverMessage.properties file.
	 * However, this invalid escaped apostrophes should only occur when
	 * no argument at all are provided to format function.
	 * so if you want to have the same functionality of matching you should
	 * overriding corresponding {@link MessageUtil#escapeApostrophes()} too.
	 * @return an apostrophe escaped sequence
	 */
	protected Pattern getApostropheEscapeSequence() {
		// Subclasses may return a different pattern. Every match is replaced by two apostrophes.
		return aposRegex;
	}

	/**
	 * Returns the escapes status for apostrophe.
	 * On default apostrophe, non-stylistic one(') are not escaped.
	 * Thus you must to escape them in your own configurable (like ServerMessages_xx.properties)
	 * if you want to have a valid substitution by the format function.
	 * Setting this flag to true will ensure that non-stylistic apostrophe whose not already escaped
	 * will and replace by an escaped version (i.e. two apostrophes).
	 * By setting this flag the message will keep its predictable behavior
	 * whatever is given. i.e. it will be protected from all the ambiguity of the format function.
	 * @return TRUE if apostrophe with no stylistic meaning should be escaped to ensure a
	 * proper execution of {@link java.text.MessageFormat#format(String)} otherwise FALSE
	 */
	protected boolean escapeApostrophes() {
		// A subclass that returns true makes every lone apostrophe print literally. Any apostrophe
		// deliberately used for quoting must then already be doubled, or sit next to a brace, to
		// keep its meaning.
		return false;
	}
}
