/*
 * Base for status providers that page results, holding page-size defaults, start-index arithmetic
 * and the step that records the current window in stateData and offers navigation requests.
 */
package com.ibm.bi.admin.resources.status.providers;

import com.ibm.bi.admin.core.utils.Constants;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class StatusPaginator {

	private static final Logger logger = LoggerFactory.getLogger(StatusPaginator.class);

	/**
	 * Shared request descriptors, each carrying only a name constant; the same objects go into
	 * every result's secondaryRequest array.
	 */
	static JsonObject nextPage;
	static JsonObject lastPage;
	static JsonObject firstPage;
	static JsonObject previousPage;
	static {
		nextPage = new JsonObject();
		lastPage = new JsonObject();
		firstPage = new JsonObject();
		previousPage = new JsonObject();
		firstPage.put("name", Constants.FIRST_PAGE_SECONDARY_REQUEST);
		lastPage.put("name", Constants.LAST_PAGE_SECONDARY_REQUEST);
		nextPage.put("name", Constants.NEXT_PAGE_SECONDARY_REQUEST);
		previousPage.put("name", Constants.PREVIOUS_PAGE_SECONDARY_REQUEST);
	}

	protected long getPageSize(JsonObject primaryRequest)
	{
		if (primaryRequest.containsKey("pageSize")) {
			return primaryRequest.getLong("pageSize");
		}
		// Default page size when the request gives none.
		return 15;
	}

	protected long getPrevPageStartIndex(JsonObject primaryRequest, long pageSize) throws IOException
	{
		// Both index methods need the stateData that an earlier addPaginationContext put into the
		// request.
		JsonObject stateData = primaryRequest.getObject("stateData");
		long startIndex = stateData.getLong("start");
		// Clamps at zero: start 10 with page size 15 yields 0, not -5.
		return ((startIndex - pageSize) >=0)?(startIndex - pageSize):0;
	}

	protected long getNextPageStartIndex(JsonObject primaryRequest) throws IOException
	{
		JsonObject stateData = primaryRequest.getObject("stateData");
		long startIndex = stateData.getLong("start");
		// The next window begins after the items actually returned: start 30 with count 15 gives
		// 45.
		return startIndex + stateData.getLong("count");
	}

	protected JsonObject addPaginationContext(JsonObject primaryRequest, JsonObject result, long skippedObjectsNum, int itemCount, long pageSize) throws IOException
	{
		JsonObject stateData = new JsonObject();
		stateData.put("start", skippedObjectsNum);
		stateData.put("count", itemCount);
		

		JsonObject outputResult = (JsonObject)result.clone();
		JsonArray secondaryRequests = new JsonArray();
		JsonObject outputPrimaryRequest = (JsonObject)primaryRequest.clone();
		if (outputPrimaryRequest.containsKey("stateData"))
		{
			outputPrimaryRequest.replace("stateData", stateData);
		}
		else
		{
			outputPrimaryRequest.put("stateData", stateData);
		}

		// First and previous are offered once any objects were skipped; next and last only when
		// the page came back full, e.g. skipped 0 with 15 items at size 15 offers next and last
		// only.
		if(skippedObjectsNum > 0)
		{
			secondaryRequests.add(firstPage);
			secondaryRequests.add(previousPage);
		}
		if(itemCount == pageSize)
		{
			secondaryRequests.add(nextPage);
			secondaryRequests.add(lastPage);
		}
		outputResult.put("secondaryRequest", secondaryRequests);
		outputResult.put("primaryRequest", outputPrimaryRequest);
		return outputResult;
	}

}
