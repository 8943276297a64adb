/*
 * Builds JAX-RS responses for GET, PUT and POST, applying HTTP conditional request rules. GET and
 * PUT first gather validators, preferring values from the entity builder over the caller's
 * fallbacks, then ask evaluatePreconditions whether the request can proceed; only then do they
 * build or update the entity. When preconditions fail, the precondition response is returned and a
 * Closeable builder is closed.
 */
package com.ibm.bi.rs;

import java.io.Closeable;
import java.util.Date;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;

public class ResponseBuilderFactory {

    /**
     * Builds a GET response, returning the precondition response when the request's
     * preconditions are not met.
     */
    public static Response.ResponseBuilder createGET (Request request, String tag, Date modifiedDate, CacheControl cacheControl,
                                                      GETEntityBuilder entityBuilder) throws Exception {
        
	    EntityTag entityTag = entityBuilder.getEtagFromResource();
	    
	    // The builder's own ETag wins; the tag argument is only a fallback.
	    if (entityTag == null && tag != null){ 
	    	entityTag = new EntityTag(tag);
	    }
	    
	    CacheControl cc = entityBuilder.getCacheControl();
	    if (cc == null) {
	        cc = cacheControl;
	    }

	    Date lastModified = entityBuilder.getLastModifiedFromResource();
	    if (lastModified == null){
	        lastModified = modifiedDate;
	    }
	    
	    // A non-null result means the client's conditions stopped the request, for example a 304
	    // when If-None-Match matches the current ETag.
	    Response.ResponseBuilder builder = evaluatePreconditions(request, entityTag, lastModified, cc);
		
		if (builder != null) {
			// The entity is never built on this path, so a Closeable builder is released here.
			closeIfPossible(entityBuilder);
			
		} else {
			
            builder = Response.ok(entityBuilder.build());
            
            if(entityTag != null){
                builder.tag(entityTag);
            }
            
			if (lastModified != null) {
				builder.lastModified(lastModified);
			}
		}
		
		// Applied on both paths so precondition responses carry the same caching rules as a full
		// 200.
		if (cc != null) {
		    builder.cacheControl(cc);
		}

	    return builder;
	}
	
    /**
     * Updates the resource and returns a no-content response, unless the request's
     * preconditions are not met.
     */
    public static Response.ResponseBuilder createPUT (Request request, String tag, Date modifiedDate,
                                                      PUTEntityBuilder entityBuilder) throws Exception {
		
        EntityTag entityTag = entityBuilder.getEtagFromResource();
	    
	    if (entityTag == null && tag != null){ 
	    	entityTag = new EntityTag(tag);
	    }
	    
        Date lastModified = entityBuilder.getLastModifiedFromResource();
        if (lastModified == null){
            lastModified = modifiedDate;
        }
	    
	    // No cache control for PUT, so precondition failures carry none.
	    Response.ResponseBuilder builder = evaluatePreconditions(request, entityTag, lastModified, null);
		
		if (builder != null) {
			closeIfPossible(entityBuilder);
		} else {
			// An exception here stops the later update calls and propagates to the caller.
			entityBuilder.updateResource();
			entityBuilder.updateEtag();
			entityBuilder.updateLastModified();
			
			builder = Response.noContent();
		}

		return builder;
	}
	
    public static Response.ResponseBuilder createPOST (Request request, String eTag, POSTEntityBuilder entityBuilder) throws Exception {
        
        // No precondition check: the resource is created unconditionally, and wrapResponse may add
        // headers or an entity to the 201.
        entityBuilder.createResource();
        entityBuilder.createEtag();
        entityBuilder.createLastModified();
		Response.ResponseBuilder builder = Response.status(Response.Status.CREATED);
		builder = entityBuilder.wrapResponse(builder);
		return builder;
		
    }
    
    /**
     * Uses whichever validators exist; with neither it returns null and the request proceeds.
     * Request.evaluatePreconditions also returns null when the conditions are met.
     */
    public static Response.ResponseBuilder evaluatePreconditions(Request request, EntityTag etag, Date lastModified, CacheControl cc) {
        Response.ResponseBuilder builder = null;
        if (lastModified != null && etag != null) {
            builder = request.evaluatePreconditions(lastModified, etag);
       } else if (etag != null) {
           builder = request.evaluatePreconditions(etag);
       } else if (lastModified != null) {
           builder = request.evaluatePreconditions(lastModified);
       }
        if (builder != null && cc != null) {
            builder.cacheControl(cc);
        }

        return builder;
    }

    private static void closeIfPossible(GETEntityBuilder entityBuilder) {
    	if(entityBuilder instanceof Closeable){
    		IOUtils.closeQuietly((Closeable) entityBuilder);
    	}
	}

	private static void closeIfPossible(PUTEntityBuilder entityBuilder) {
		if(entityBuilder instanceof Closeable){
			IOUtils.closeQuietly((Closeable) entityBuilder);
		}
	}

}
