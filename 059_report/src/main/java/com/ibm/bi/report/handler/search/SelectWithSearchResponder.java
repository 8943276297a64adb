/*
 * Post-processes a finished search report run: the first asynchDetailReportOutput detail's
 * rendered page is parsed into a search result. That result replaces the detail at the front of
 * the details list, and the whole result is wrapped as the response. Anything else passes through
 * unchanged.
 */
package com.ibm.bi.report.handler.search;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.report.handler.RestApiResponder;
import com.ibm.bi.report.utilities.Util;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

public class SelectWithSearchResponder extends RestApiResponder{

	public SelectWithSearchResponder(EntityTag etag, String method, Object context) {
		super(etag, method, context);
	}

	@Override
	protected Response.ResponseBuilder processResponseDone(Response.ResponseBuilder currentResponse, EntityTag etag, JsonObject result, String status, Object context) throws Exception {
		Boolean bCaption = (Boolean)context;
		JsonObject body = (JsonObject)result.get("body");
		Response.ResponseBuilder response = currentResponse;
		// Short-circuits on prompting, so a prompting result is wrapped without parsing; a false
		// parse keeps currentResponse.
		if ("prompting".equals(status) || parseSearchResult(body, bCaption)) {
			response = wrapResult(result);
		}
		return response;
	}
	
	private boolean parseSearchResult(JsonObject body, Boolean bCaption) throws Exception {
		if ( ! body.containsKey("details") ) { // If anything unexpected returned, return it
			return false;
		}
		JsonArray details = body.getArray("details");
		if ( details == null || details.isEmpty() ) { // If anything unexpected returned, return it
			return false;
		}
		// Only the first asynchDetailReportOutput detail is examined; missing or empty pages end
		// the loop with false.
		for (int idx = 0;idx < details.size();idx++) {
			JsonObject detail = (JsonObject)details.get(idx);
			String type = detail.getString("type");
			if ( "asynchDetailReportOutput".equals(type) ) {
				JsonArray outputPages = detail.getArray("outputPages");
				if ( outputPages == null || outputPages.isEmpty() ) {
					break;
				}
				String documentXml = outputPages.getString(0);
				if ( ! Util.containsString(documentXml) ) {
					break;
				}
				JsonObject resultObject = new JsonObject();
				SearchResultParser parser = new SearchResultParser(documentXml, bCaption);
				resultObject.put("searchResult", parser.parse());
				// Editing details in place changes result itself, which is what the caller wraps.
				details.remove(idx);
				details.add(0, resultObject);
				return true;
			}
		}
		return false;
	}


}
