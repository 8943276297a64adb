/*
 * Stand-in for the former server's JAX-RS multipart API: one part of a multipart request body (a resource method
 * takes the body as List<IAttachment>; read by biservices.multipart.AttachmentListReader).
 */
package com.ibm.websphere.jaxrs20.multipart;

import javax.activation.DataHandler;
import javax.ws.rs.core.MultivaluedMap;

public interface IAttachment {

	/** The part's headers (names in any case). */
	MultivaluedMap<String, String> getHeaders();

	/** The first value of the part's header, or null. */
	String getHeader(String name);

	/** The part's content. */
	DataHandler getDataHandler();
}
