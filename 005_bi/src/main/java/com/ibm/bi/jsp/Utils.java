package com.ibm.bi.jsp;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.client.utils.URIBuilder;

public class Utils {

	private Utils(){
		// restrict instantiation 
	}

	/**
	 * Computes BI request query string by dumping HTTPServletRequest<br/>
	 * Unlike in GET method, where query string is simply get from {@code javax.servlet.http.HttpServletRequest#getQueryString()}
	 * for POST method we need to iterate on parameters to read them. 
	 *  
	 * @param req HttpServletRequest
	 * @return A query string representing the parameters in source request object
	 */
	public static String requestToQueryString(HttpServletRequest req) {
		// Stays null for a POST without parameters; getQueryString likewise returns null when the
		// URL has no query part.
		String queryString = null;
		if ("POST".equalsIgnoreCase(req.getMethod())) {
			final Map<String, String[]> parameters = req.getParameterMap();
			if (!parameters.isEmpty()) {
				URIBuilder builder = new URIBuilder();
				Iterator<Entry<String, String[]>> it = parameters.entrySet().iterator();
				while (it.hasNext()) {
					Entry<String, String[]> entry = it.next();
					// Each value of a multi-valued parameter becomes its own pair, so "a" with
					// ["1","2"] gives a=1&a=2.
					for (String value : entry.getValue()) {
						builder.addParameter(entry.getKey(), value);
					}
				}
				String query = builder.toString();
				// first character is a '?'
				queryString = query.substring(1);
			}
		} else {
			queryString = req.getQueryString();
		}
		return queryString;
	}
}
