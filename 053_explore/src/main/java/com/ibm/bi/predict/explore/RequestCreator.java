/*
 * Builds Request objects from a map keyed by class, so each entry is looked up by its type. The
 * create methods fill the Locale entry and a new TextProvider from the given locale. The derive
 * methods copy the original Request and its Locale and TextProvider instead. The tree variants
 * store the JSON tree both directly and inside a new ChartInsightsContext.
 */
package com.ibm.bi.predict.explore;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.explore.nlt.framework.Request;
import com.ibm.bi.predict.explore.nlt.provider.TextProvider;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.json.JSONObject;

/**
 * Helper class for creating requests.
 */
public class RequestCreator {
	private RequestCreator() {
	}

	public static Request create(JSONObject tree, Locale locale) {
		Map<Class<?>, Object> contents = new HashMap<>();
		contents.put(JSONObject.class, tree);
		ChartInsightsContext context = new ChartInsightsContext();
		context.setTree(tree);
		contents.put(ChartInsightsContext.class, context);
		addLocaleAndTextProviderToMap(locale, contents);
		return Request.create(contents);
	}

	public static Request create(DataAccessProvider provider, ChartInsightsContext params, Locale locale) {
		Map<Class<?>, Object> contents = new HashMap<>();
		contents.put(DataAccessProvider.class, provider);
		contents.put(ChartInsightsContext.class, params);
		addLocaleAndTextProviderToMap(locale, contents);
		return Request.create(contents);
	}

	/**
	 * The original must be non-null, since its Locale and TextProvider entries are read from it.
	 */
	public static Request derive(Request original, JSONObject tree) {
		Map<Class<?>, Object> contents = new HashMap<>();
		contents.put(JSONObject.class, tree);
		ChartInsightsContext context = new ChartInsightsContext();
		context.setTree(tree);
		contents.put(ChartInsightsContext.class, context);
		addOriginalRequestToMap(original, contents);
		return Request.create(contents);
	}

	public static Request derive(Request original, DataAccessProvider provider, ChartInsightsContext params) {
		Map<Class<?>, Object> contents = new HashMap<>();
		contents.put(DataAccessProvider.class, provider);
		contents.put(ChartInsightsContext.class, params);
		contents.put(Request.class, original);
		addOriginalRequestToMap(original, contents);
		return Request.create(contents);
	}

	private static void addLocaleAndTextProviderToMap(Locale locale, Map<Class<?>, Object> contents) {
		// A null locale falls back to the JVM default, and the TextProvider is built from that
		// same resolved locale so the two entries agree.
		Locale l = locale == null ? Locale.getDefault() : locale;
		contents.put(Locale.class, l);
		contents.put(TextProvider.class, new TextProvider(l));
	}

	private static void addOriginalRequestToMap(Request original, Map<Class<?>, Object> contents) {
		contents.put(Request.class, original);
		// Copies by type key, so the derived request shares the original's Locale and TextProvider
		// objects rather than building new ones.
		contents.put(Locale.class, original.get(Locale.class));
		contents.put(TextProvider.class, original.get(TextProvider.class));
	}
}
