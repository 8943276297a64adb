/*
 * Steps createPOST calls in order: create the resource, then its ETag and last-modified, then wrap
 * the 201 response.
 */
package com.ibm.bi.rs;

import javax.ws.rs.core.Response;

public interface POSTEntityBuilder {
	
	public void createResource() throws Exception ;
    
    public void createEtag() throws Exception;
    
	public void createLastModified() throws Exception ;

	public Response.ResponseBuilder wrapResponse(Response.ResponseBuilder builder) throws Exception ;


}
