package com.ibm.bi.admin.core.utils;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * HttpUtils is a class for methods useful for servlets.
 *
 *
 */
public class HttpUtils
{
	private HttpUtils()
	{
		super();
	}

	/**
	 * Retrieves the ETag value from the servlet request. 
	 * 
	 * @param request
	 * @return the unquoted If-None-Match tag, or null if the header is absent
	 */
	public static EntityTag getRequestETag(HttpServletRequest request)
	{
		// The tag is built from the value with its surrounding quotes removed, so the value can be
		// compared to a bare tag.
		String s = request.getHeader("If-None-Match"); //$NON-NLS-1$
		EntityTag result = null; 
		if (s != null)
			result = new EntityTag(unquoteString(s));

		return result;
	}


	public static String unquoteString(String s)
	{
		// Strips the first and last character when the value starts and ends with a double quote
		if (s != null && s.length() > 1 && s.charAt(0) == '\"' && s.charAt(s.length()-1) == '\"')
			s = s.substring(1, s.length()-1);	
		return s;
	}

	/**
	 * Adds caching control attributes to a response.
	 *
	 * @param builder
	 * @return ResponseBuilder - with cache control set as private and must-revalidate
	 */
	public static Response.ResponseBuilder cacheControl(Response.ResponseBuilder builder)
	{
		CacheControl cc = new CacheControl();
		cc.setPrivate(true);
		cc.setMustRevalidate(true);
		// JAX-RS CacheControl turns no-transform on by default, so this line leaves that directive
		// out of the header. The header then carries only private and must-revalidate.
		cc.setNoTransform(false);
		return builder.cacheControl(cc);
	}
}
