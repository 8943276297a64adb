/*
 * Builds a message from a Messages entry's template, string parameters and optional details.
 * renderedMessage is refreshed after construction and after each addDetail, so it always equals
 * toString.
 */
package com.ibm.bi.logging.glug.internal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GlugMessage {

	private static final Logger LOG = LoggerFactory.getLogger(GlugMessage.class);
	private final String messageKey;
	private final List<String> params;
	private final List<String> details = new ArrayList<>();
	private final String format;
	private String renderedMessage;

	public GlugMessage(Messages message, String...params) {
		this.messageKey = message.key;
		this.format = message.template;
		// Fixed-size list backed by the varargs array, and getParams returns it as is.
		this.params = Arrays.asList(params);
		render();
	}

	public void addDetail(String detail) {
		details.add(detail);
		render();
	}

	private void render() {
		renderedMessage = toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		try {
			// Template "%s failed" with params ["x"] gives "x failed". Extra params are ignored by
			// String.format, while too few throw, and that exception makes the code append the raw
			// template followed by the params joined with ", ".
			sb.append(String.format(format, params.toArray()));
		} catch (Exception x) {
			LOG.warn("failed to render message, params likely don't match the format string", x);
			sb.append(format).append(StringUtils.join(params, ", "));
		}

		// With details ["a","b"] the text ends " Details: a, b".
		if (!details.isEmpty())
			sb.append(" Details: ").append(StringUtils.join(details, ", "));

		return sb.toString();
	}

	public String getMessageKey() {
		return messageKey;
	}

	public List<String> getParams() {
		return params;
	}
}
