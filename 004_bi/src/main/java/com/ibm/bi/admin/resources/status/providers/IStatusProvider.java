/*
 * Shared contract for the status providers: a summary query, a full result query, four page moves
 * and a release, each driven by a JSON spec.
 */
package com.ibm.bi.admin.resources.status.providers;

import com.ibm.bi.json.JsonObject;

public interface IStatusProvider {

	public JsonObject querySummary(JsonObject specJson);

	public JsonObject queryResult(JsonObject specJson);

	public JsonObject queryNextPage(JsonObject specJson);

	public JsonObject queryPreviousPage(JsonObject specJson);

	public JsonObject queryLastPage(JsonObject specJson);

	public JsonObject queryFirstPage(JsonObject specJson);

	public void release(JsonObject specJson);
}
