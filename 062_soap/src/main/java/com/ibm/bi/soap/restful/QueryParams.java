/*
 * Reads typed query parameters from a servlet request. Each getter returns its default when the
 * parameter is absent. Only getLong rejects a malformed value, with a 400 error naming the
 * parameter.
 */
package com.ibm.bi.soap.restful;

import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.soap.BridgeError;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;

public class QueryParams
{
	private HttpServletRequest servletRequest;

	public QueryParams(HttpServletRequest servletRequest)
	{
		this.servletRequest = servletRequest;
	}

	public Boolean getBoolean(String name, boolean defaultValue)
	{
		String value = servletRequest.getParameter(name);
		// Any present value other than "true" (in any case) gives false, even when the default is
		// true.
		return value != null ? Boolean.valueOf(value) : Boolean.valueOf(defaultValue);
	}

	public Boolean getBoolean(String name)
	{
		return getBoolean(name, false);
	}

	public String getString(String name, String defaultValue)
	{
		String value = servletRequest.getParameter(name);
		return value == null ? defaultValue : value;
	}

	public String getString(String name)
	{
		return getString(name, null);
	}

	public Long getLong(String name, Long defaultValue)
	{
		String value = servletRequest.getParameter(name);
		if (value == null) return defaultValue;

		try
		{
			return Long.valueOf(value);
		}
		catch (NumberFormatException e)
		{
			throw new HttpException(400, new Message(BridgeError.INVALID_QUERY_PARAMETER_VALUE, name, value));
		}
	}

	public String[] getStringArray(String name)
	{
		return getStringArray(name, null);
	}

	/**
	 * The default applies only when the parameter is absent. It is split the same way, so "a,b"
	 * gives [a, b]. String.split drops trailing empty pieces, so "a,," gives [a], while an empty
	 * value gives one empty string.
	 */
	public String[] getStringArray(String name, String defaultValue)
	{
		String param = servletRequest.getParameter(name);
		if (param == null)
		{
			if (defaultValue == null)
			{
				return null;
			}
			param = defaultValue;
		}
		ArrayList<String> result = new ArrayList<String>();
		for (String s : param.split(","))
		{
			result.add(s);
		}
		return result.toArray(new String[0]);
	}

	/**
	 * The raw text, or the default (possibly null) when absent, is handed to FieldsQueryParam
	 * unparsed.
	 */
	public FieldsQueryParam getFields(String defaultValue)
	{
		String value = servletRequest.getParameter("fields");
		if (value == null)
		{
			value = defaultValue;
		}
		return new FieldsQueryParam(value);
	}
}
