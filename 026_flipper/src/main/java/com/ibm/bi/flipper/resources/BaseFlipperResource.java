/*
 * Gives the flipper REST resources shared helpers: finding the FlipperModule kept on the servlet
 * context, and building error responses that carry a status and optional body text.
 */
package com.ibm.bi.flipper.resources;

import com.ibm.bi.flipper.module.FlipperModule;
import com.ibm.bi.platform.commons.shared.BIResource;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

/**
 * Base class for the flipper api classes/methods.
 */
public class BaseFlipperResource extends BIResource {

	protected BaseFlipperResource () {
		super();
	}
	
	public BaseFlipperResource(HttpServletRequest servletRequest, UriInfo uriInfo) {
		super(servletRequest, uriInfo);
	}

	/**
	 * Reads the servlet context attribute "com.ibm.bi.flipper.module". If that attribute is
	 * absent, this returns null and callers fail on first use.
	 */
	protected FlipperModule flipperModule() {
		return (FlipperModule) httpServletRequest.getServletContext().getAttribute("com.ibm.bi.flipper.module");
	}
	
	protected Response buildFailedResponse(Response.Status respStatus) {
		return Response.status(respStatus).build();
	}
	
	protected Response buildFailedResponse(Response.Status respStatus, String message) {
		return Response.status(respStatus).entity(message).build();
	}

	/**
	 * The body is only the throwable's message, so it is empty when the exception has no message.
	 */
	protected Response buildFailedResponse(Response.Status respStatus, Throwable throwable) {
		return Response.status(respStatus)
				.entity(throwable.getMessage()).build();
	}

}
