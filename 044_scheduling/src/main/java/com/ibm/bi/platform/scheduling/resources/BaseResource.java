/*
 * Shared base for the scheduling REST resources: it receives the current servlet request and
 * response through JAX-RS injection and offers helpers over them. Subclasses use it to read the
 * passport cookie, to build plain status responses or 201 Created responses with a Location
 * header, and to add or delete cookies scoped to the service's context root.
 */
package com.ibm.bi.platform.scheduling.resources;

import com.ibm.bi.platform.commons.shared.BIResource;
import com.ibm.bi.platform.scheduling.application.ScheduleException;
import com.ibm.bi.platform.scheduling.models.BaseModel;
import com.ibm.bi.platform.scheduling.utils.BIService;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseResource extends BIResource {
	
	private static final Logger logger = LoggerFactory.getLogger(BaseResource.class);
	
	/**
	 * JAX-RS injects this per request, so the helpers below work only while a request is being
	 * handled.
	 */
	@Context
	protected HttpServletRequest	request;
	
	@Context
	protected HttpServletResponse	response;
	
	protected String getPassport() {
		
		String passport = null;
		
		// getCookies returns null when the request carries no cookies, hence the check.
		Cookie cookies[] = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				// The name is matched case-insensitively, the first match wins, and null is
				// returned when no cookie matches.
				if (cookie.getName().equalsIgnoreCase("cam_passport")) {
					passport = cookie.getValue();
					break;
				}
			}
		}
		return passport;
	}
	
	protected HttpServletRequest getHttpRequest() {
		
		return request;
	}
	
	protected HttpServletResponse getHttpResponse() {
		
		return response;
	}
	
	protected Response getResponse(Response.Status status) {
		
		return Response.status(status).build();
	}
	
	protected Response getPOSTResponse(BaseModel result, String createdUri) throws ScheduleException {
		
		// The Location is buildBaseURL() followed by createdUri, for example the base URL plus
		// "/executions/42", and the created model becomes the body.
		return Response.status(Status.CREATED).header(HttpHeaders.LOCATION, buildBaseURL() + createdUri).entity(result).build();
	}
	
	protected void addResponseHeader(String name, String value) {
		
		response.addHeader(name, value);
	}
	
	protected void addCookie(String name, String value, int expiry) {
		
		Cookie cookie = new Cookie(name, value);
		cookie.setMaxAge(expiry);
		cookie.setPath(BIService.getContextRoot());
		response.addCookie(cookie);
	}
	
	protected void deleteCookie(String name) {
		
		Cookie cookie = new Cookie(name, "");
		// A max age of 0 makes the browser drop the cookie. The path must equal the one addCookie
		// uses, which is why both set the context root.
		cookie.setMaxAge(0);
		cookie.setPath(BIService.getContextRoot());
		response.addCookie(cookie);
	}
}
