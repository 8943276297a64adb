/*
 * Carries a tracking object from one SOAP response header to the next request header.
 * updateFromResponse keeps the header's "tracking" entry, and getSoapHeader adds it back when it
 * is set, so requests on the same context carry the tracking the last reply returned.
 */
package com.ibm.bi.admin.core.utils;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.SoapContext;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncSoapContext extends SoapContext
{
	private static final Logger logger = LoggerFactory.getLogger(AsyncSoapContext.class);
	
	public static final String TRACKING = "tracking"; 
	
	private JsonObject tracking;

	public AsyncSoapContext(HttpServletRequest request) {
		super(request);
	}
	
	@Override
	public void updateFromResponse(Object obj)
	{
		logger.debug("#updateFromResponse: obj={}", obj);
		
		super.updateFromResponse(obj);
		
		// The response must be a Map. If it has no tracking entry, the field becomes null and the
		// next request header omits it.
		Map<String,Object> bibusHeader = (Map<String,Object>)obj;
				
		tracking = (JsonObject)bibusHeader.get(TRACKING);
		
	}

	@Override
	public Object getSoapHeader()
	{
		Map biBusHeader = (Map)super.getSoapHeader();
		
		logger.debug("#getSoapHeader: soapHeader={}, trackingInfo={}", biBusHeader, tracking);
		
		if (tracking != null)
		{
			biBusHeader.put(json.createString(TRACKING), tracking);
		}
		
		return biBusHeader;
	}

	public JsonObject getTracking()
	{
		return tracking;
	}

	public void setTracking(JsonObject tracking)
	{
		this.tracking = tracking;
	}
	

}
