/*
 * Holds the two halves of a module ETag, a cache validator and an object id joined by '|'. It
 * reads them from the If-None-Match request header and turns them back into an EntityTag once both
 * are known.
 */
package com.ibm.bi.content.apps.resources;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.EntityTag;

import org.apache.commons.lang.StringUtils;

public class BaseModuleEtag
{
	private static final String INVALID_CACHE_VALIDATOR = "NOT_SUPPORTED";

	private String objectId;
	private String cacheValidator;

	public BaseModuleEtag(HttpServletRequest servletRequest)
	{
		String etag = getRequestEtag(servletRequest);
		
		if (etag != null) {
			// StringUtils.split drops empty tokens, so "v1|i42" gives validator "v1" and id "i42",
			// while "v1|" gives one part and leaves both fields null.
			String[] parts = StringUtils.split(etag, '|');
			
			if(parts.length == 2) {
				// If etag is not in the expected format then ignore it
				cacheValidator = parts[0];
				objectId = parts[1];
			}
		}
	}

	private String getRequestEtag(HttpServletRequest servletRequest) {
		String requestEtag = servletRequest.getHeader("If-None-Match");
		
		if (requestEtag != null)
		{
			// Strips the first and last characters of a quoted header, so "\"v1|i42\"" becomes
			// v1|i42.
			if (requestEtag.length() > 2 && requestEtag.charAt(0) == '"') {
				requestEtag = requestEtag.substring(1, requestEtag.length() - 1);
			}
			if (BaseResource.isSupportedEtag(requestEtag)) {
				return requestEtag;
			}
		}
		
		return null;
	}

	public void setObjectId(String id){
		objectId = id;
	}

	public String getObjectId(){
		return objectId;
	}

	public String getCacheValidator(){
		return cacheValidator;
	}

	public void setCacheValidator(String validator)
	{
		// The NOT_SUPPORTED marker is stored as null, which makes toETag return null.
		this.cacheValidator = (INVALID_CACHE_VALIDATOR.equals(validator)) ? null : validator;
	}

	public EntityTag toETag() 
	{
		if (cacheValidator == null || objectId == null) return null;
	
		return new EntityTag(cacheValidator + "|" + objectId);
	}
}
