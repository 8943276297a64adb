package com.ibm.bi.predict.explore.nlt.provider;

import com.ibm.bi.predict.explore.Tag;
import com.ibm.bi.predict.explore.nlt.ChartInsight;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.insights.InsightSemantics;
import com.ibm.bi.predict.messages.Messages;
import com.ibm.bi.predict.messages.NoValueReplacement;
import com.ibm.bi.predict.utils.Tuple;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.apache.commons.json.JSONObject;

/**
 * The text provider generates NLT output.
 *
 * <p>
 * This class owns the Logic for generating the natural language feedback.
 *
 */
public class TextProvider {

	private final Locale locale;

	private final Messages messages;

	private final String noValue;

	private static final String NO_VALUE_KEY = "NO_VALUE";

	/**
	 * Constructor
	 *
	 * @param locale
	 *            The locale with which this provider should be configured.
	 */
	public TextProvider(Locale locale) {
		this.locale = locale;
		this.messages = Messages.getMessagesFor("Predict_Insights", locale);
		// The placeholder text is looked up once here. formatArgs later puts it in place of empty
		// string arguments.
		this.noValue = messages.get(NO_VALUE_KEY);
	}

	/**
	 * Get the locale.
	 *
	 * @return The locale with which this TextProvider (and the messages
	 *         returned by its methods) was configured.
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 *
	 * @param params
	 *            Initial request parameters.
	 * @param type
	 *            The type of insight.
	 * @param messageKey
	 *            A key corresponding to a message in a resource bundle.
	 * @param args
	 *            The arguments for the message.
	 * @param semantics
	 *            The semantics associated with the insight
	 *
	 * @return A {@link ChartInsight} object.
	 */
	public ChartInsight humanize(Request params, String type, String messageKey, Object[] args, InsightSemantics semantics) {
		return new ChartInsight(params, humanize(messageKey, args),
				new JSONObject(), Tag.getTags(type), type, semantics);
	}

	/**
	 *
	 * @param params
	 *            Initial request parameters
	 * @param type
	 *            The type of insight.
	 * @param messageKey
	 *            A key corresponding to a message in a resource bundle.
	 * @param list
	 *            A list of arguments for the message.
	 * @param args
	 *            The arguments for the message.
	 * @param semantics
	 *            The semantics associated with the insight
	 *
	 * @return A {@link ChartInsight} object.
	 */
	public ChartInsight humanizeWithList(Request params, String type, String messageKey, List<?> list, Object[] args, InsightSemantics semantics) {
		return new ChartInsight(params, humanizeWithList(messageKey, list, args),
				new JSONObject(), Tag.getTags(type), type, semantics);
	}

	/**
	 *
	 * @param params
	 *            Initial request parameters
	 * @param type
	 *            The type of insight.
	 * @param messageKey
	 *            A key corresponding to a message in a resource bundle.
	 * @param lists
	 *            A list of lists of arguments for the message.
	 * @param args
	 *            The arguments for the message.
	 * @param semantics
	 *            The semantics associated with the insight
	 *
	 * @return A {@link ChartInsight} object.
	 */
	public ChartInsight humanizeWithLists(Request params, String type, String messageKey, List<List<?>> lists, Object[] args, InsightSemantics semantics) {
		// The raw cast passes the lists on to the String overload below without changing them.
		return new ChartInsight(params, humanizeWithLists(messageKey, (List)lists, args),
				new JSONObject(), Tag.getTags(type), type, semantics);
	}

	/**
	 * Format a message by its message key.
	 *
	 * @param messageKey
	 *            The key for a message in the predict messages file.
	 * @param args
	 *            The arguments to pass to the message.
	 * @return A formatted message.
	 */
	public String humanize(String messageKey, Object... args) {
		Object[] finalArgs = formatArgs(args);
		return messages.get(messageKey, finalArgs);
	}

	/**
	 * Format a message by its message key. All message keys
	 * should accept at most one list -- if there is more than one list,
	 * use {@link #humanizeWithLists(String, List, Object...)}. Default
	 * messages for lists with more than these many elements will be used
	 * instead; the number is defined in the messages file with a constant
	 * <i>basekey_</i>MAXARGS
	 *
	 * @param baseMessageKey
	 *            The base key for a message in the predict messages file
	 * @param list
	 *            The list to pass to the message
	 * @param args
	 *            The arguments to pass to the message.
	 * @return A formatted message.
	 */
	public String humanizeWithList(String baseMessageKey, List<? extends Object> list, Object... args) {
		// The key and the number of list elements used both come from the list length. For
		// example, if X_MAXARGS is 3, a 5-element list gives X_ANDOTHERS with the first 3
		// elements, a 2-element list gives X_2 with both, and an empty list gives X_0 with none.
		Tuple<String, Integer> listInfo = getHumanizeWithListInfo(baseMessageKey, list.size());
		int listArgsUsed = listInfo._2;
		// List elements go after the fixed args, so placeholders for list items start at index
		// args.length.
		Object[] newArgs = new Object[args.length + listArgsUsed];
		for (int i = 0; i < args.length; i++) {
			newArgs[i] = args[i];
		}
		for (int i = 0; i < listArgsUsed; i++) {
			newArgs[i+args.length] = list.get(i);
		}
		return humanize(listInfo._1, newArgs);
	}

	/**
	 * Format a message by its message key.
	 * Allows for more than one list to be passed.
	 * NOTE: All lists must be (at least) as long as
	 * the first one. Additionally, lists
	 * should be formatted "list-wise", i.e. all 0th
	 * elements of the lists followed by all 1st
	 * elements, etc.
	 *
	 * @param baseMessageKey
	 *            The base key for a message in the predict messages file
	 * @param lists
	 *            The lists to pass to the message
	 * @param args
	 *            The arguments to pass to the message.
	 * @return A formatted message.
	 */
	public String humanizeWithLists(String baseMessageKey, List<List<? extends Object>> lists, Object... args) {
		int numLists = lists.size();
		if (numLists == 0) {
			return humanizeWithList(baseMessageKey, Collections.emptyList(), args);
		}
		if (numLists == 1) {
			return humanizeWithList(baseMessageKey, lists.get(0), args);
		}
		// Only the first list decides the key and the count. Every other list needs at least
		// listArgsUsed elements, or get(i) below throws IndexOutOfBoundsException.
		Tuple<String, Integer> listInfo = getHumanizeWithListInfo(baseMessageKey, lists.get(0).size());
		int listArgsUsed = listInfo._2;
		Object[] newArgs = new Object[args.length + numLists*listArgsUsed];
		for (int i = 0; i < args.length; i++) {
			newArgs[i] = args[i];
		}
		int ct = args.length;
		// Elements are interleaved by position. For args [p] and lists [a, b] and [x, y], this
		// gives [p, a, x, b, y].
		for (int i = 0; i < listArgsUsed; i++) {
			for (int lnum = 0; lnum < numLists; lnum++) {
				newArgs[ct++] = lists.get(lnum).get(i);
			}
		}
		return humanize(listInfo._1, newArgs);
	}

	private Tuple<String, Integer> getHumanizeWithListInfo(String baseMessageKey, int listLength) {
		// Every base key needs an integer _MAXARGS constant; otherwise parseInt throws
		// NumberFormatException.
		int maxListArgs = Integer.parseInt(getConstant(baseMessageKey+"_MAXARGS"));
		// A list exactly as long as the maximum still uses the exact-count key, not _ANDOTHERS.
		if (listLength > maxListArgs) {
			return new Tuple<>(baseMessageKey+"_ANDOTHERS", maxListArgs);
		} else {
			return new Tuple<>(baseMessageKey+"_"+listLength, listLength);
		}
	}

	/**
	 *  Get a constant from the resources.
	 * @param key The key of the constant in the resource bundle
	 * @return The value of the constant
	 */
	public String getConstant(String key) {
		return messages.get(key);
	}

	/**
	 * Format arguments for a message. Translates empty string
	 * arguments to a "no value" placeholder, and checks
	 * if arguments are lists.
	 */
	public Object[] formatArgs(Object[] args) {
		Object[] finalArgs = new Object[args.length];
		for (int i=0; i<args.length; i++) {
			// Lists are rebuilt element by element with the same two steps as a plain String.
			if (args[i] instanceof List) {
				List<?> argsList = (List<?>) args[i];
				List<Object> newList = argsList.stream()
					.map(obj -> replaceSpecialCharacters(obj))
					.map(obj -> replaceEmptyString(obj))
					.collect(Collectors.toList());
				finalArgs[i] = newList;
			} else if (args[i] instanceof String) {
				// Escaping runs before the empty check. This way the inserted placeholder text is
				// never escaped itself.
				finalArgs[i] = replaceSpecialCharacters(args[i]);
				finalArgs[i] = replaceEmptyString(finalArgs[i]);
			} else {
				// Other arguments, such as numbers, keep their type for the message formatter.
				finalArgs[i] = args[i];
			}
		}

		return finalArgs;
	}

	public Object replaceSpecialCharacters(Object obj) {
		if (obj instanceof String) {
			// "&" must be replaced first. Otherwise the "&" in "&lt;" would be escaped again. For
			// example, "a<b&c" becomes "a&lt;b&amp;c".
			return ((String) obj)
					.replaceAll("&", "&amp;")
					.replaceAll("<", "&lt;")
					.replaceAll(">", "&gt;");
		}
		return obj;
	}

	public Object replaceEmptyString(Object obj) {
		if (obj instanceof String) {
			return NoValueReplacement.replace((String) obj, noValue);
		}
		return obj;
	}

}
