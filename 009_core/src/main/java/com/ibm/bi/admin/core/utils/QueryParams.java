package com.ibm.bi.admin.core.utils;

import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.platform.commons.messages.Message;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Helper methods to extract query parameters from a servlet request.
 * 
 */
public class QueryParams
{
	private HttpServletRequest servletRequest;
	
	/**
	 * Constructor
	 * 
	 * @param servletRequest
	 */
	public QueryParams(HttpServletRequest servletRequest)
	{
		this.servletRequest = servletRequest;
	}

	/**
	 * Gets a query parameter value as Boolean, if not found returns the supplied default value.
	 * 
	 * @param name The query parameter name
	 * @param defaultValue The default value to return if the parameter is not found
	 * @return Boolean
	 */
	public Boolean getBoolean(String name, boolean defaultValue)
	{
		String p = servletRequest.getParameter(name);
		// Boolean.valueOf is true only for "true" in any case. "1", "yes" or an empty value give
		// false, not the default.
		return p != null ? Boolean.valueOf(p) : Boolean.valueOf(defaultValue);
	}

	/**
	 * Gets a query parameter value as Boolean, if not found returns false.
	 * 
	 * @param name The query parameter name
	 * @return Boolean
	 */
	public Boolean getBoolean(String name)
	{
		return getBoolean(name, false);
	}

	/**
	 * Gets a query parameter value as a string, if not found returns null
	 * 
	 * @param name The query parameter name
	 * @return String
	 */
	public String getString(String name)
	{
		return getString(name, null);
	}

	/**
	 * Gets a query parameter value as a string, if not found returns defaultValue
	 * 
	 * @param name The query parameter name
	 * @param defaultValue The default value to return if the parameter is not found
	 * @return String
	 */
	public String getString(String name, String defaultValue)
	{
		String p = servletRequest.getParameter(name);
		return p == null ? defaultValue : p;
	}

	/**
	 * Gets a query parameter value as a Long, if not found returns defaultValue
	 * 
	 * @param name The query parameter name
	 * @param defaultValue The default value to return if the parameter is not found
	 * @return Long
	 */
	public Long getLong(String name, Long defaultValue)
	{
		String p = servletRequest.getParameter(name);
		if (p == null) return defaultValue;
		try
		{
			// Only the parameter name goes into the 400 message; surrounding spaces also make
			// parsing fail.
			return Long.valueOf(p);
		}
		catch(NumberFormatException e)
		{
			throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, new Message(MessageKeys.INVALID_FIELD_VALUE, name));
		}
	}

	/**
	 * Gets a query parameter value as a string array, if not found returns null.
	 * 
	 * <p>The parameter value supports having multiple values separated by comma or multiple parameter instances.</p>
	 * 
	 * @param name The query parameter name
	 * @return String array
	 */
	public String[] getStringArray(String name)
	{
		return getStringArray(name, null);
	}

	/**
	 * Gets a query parameter value as a string array, if not found returns single element of defaultValue.
	 * 
	 * <p>The parameter value supports having multiple values separated by comma or multiple parameter instances.</p>
	 * 
	 * @param name The query parameter name
	 * @param defaultValue The default value to return if the parameter is not found
	 * @return String array
	 */
	public String[] getStringArray(String name, String defaultValue)
	{
		// Each instance is split on commas, so ?a=x,y&a=z gives [x, y, z]. Empty items in the
		// middle are kept, such as "x,,y", and an empty value gives one empty string. The default
		// is split in the same way.
		String[] params = servletRequest.getParameterValues(name);
		if (params == null)
			if (defaultValue == null)
				return null;
			else
				params = new String[]{defaultValue};

		ArrayList<String> result = new ArrayList<String>();
		for (String param : params)
		{
			for (String s : param.split(","))
			{
				result.add(s);
			}
		}
		return result.toArray(new String[0]);
	}

	/**
	 * Gets the fields property view query parameter value as a FieldsQueryParam, 
	 * if not found returns new FieldQueryParam based on the default given.
	 * 
	 * <p>Will return a FieldQueryParam instance with implicit default fields.</p>
	 * <p>Fields are modificationTime, version, and id.</p>
	 * 
	 * @param defaultValue The default fields query parameter value to return if not found
	 * @return FieldQueryParam
	 */
	public FieldsQueryParam getFields(String defaultValue)
	{
		return getFields(defaultValue, true);
	}
	
	/**
	 * Gets the fields property view query parameter value as a FieldsQueryParam, 
	 * if not found returns new FieldQueryParam based on the default given.
	 * 
	 * <p><i>addImplicitDefaults</i> dictates if implicit fields will be added.</p>
	 * <p>Fields are modificationTime, version, and id.</p>
	 * 
	 * @param defaultValue The default fields query parameter value to return if not found
	 * @param addImplicitDefaults boolean dictating whether to add implicit default fields
	 * @return FieldQueryParam
	 */
	public FieldsQueryParam getFields(String defaultValue, boolean addImplicitDefaults) {
		// Instances are joined with a trailing comma, which the parser skips. A present but empty
		// fields value still becomes ",", so the default is not used. Invalid syntax comes out as
		// the AdminException from FieldsQueryParam.
		String[] params = servletRequest.getParameterValues("fields");
		
		if (params != null) {
			StringBuilder buf = new StringBuilder();
			for (String param : params) {
				buf.append(param).append(',');
			}
			defaultValue = buf.toString();
		}
		
		return new FieldsQueryParam(defaultValue, null, addImplicitDefaults);
	}
}
