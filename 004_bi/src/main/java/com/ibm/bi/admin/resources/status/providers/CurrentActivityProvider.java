/*
 * Answers activity status queries by turning a JSON query spec into an XML monitor specification
 * and running it through the bus monitor service. Each reply then passes through the shared JSON
 * bridge after a formatter has been added to it. querySummary and queryResult add a tracking
 * string to their output when the bus context is asynchronous. The paging and release calls expect
 * that string back inside a SecondRequest and restore it into the bus context before calling the
 * service. Page moves and release therefore depend on tracking obtained from an earlier summary or
 * result query.
 */
package com.ibm.bi.admin.resources.status.providers;

import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.utils.AsyncSoapContext;
import com.ibm.bi.admin.core.utils.Utils;
import com.ibm.bi.admin.resources.status.json.ActivitiesFormatter;
import com.ibm.bi.admin.resources.status.json.ActivitySumFormatter;
import com.ibm.bi.admin.resources.status.model.MonitorQuery;
import com.ibm.bi.admin.resources.status.model.SecondRequest;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CurrentActivityProvider extends EmsBaseProvider {

	private final static Logger logger = LoggerFactory
			.getLogger(CurrentActivityProvider.class);

	public CurrentActivityProvider(BiBus biBus) {
		super(biBus);
	}

	@Override
	public JsonObject querySummary(JsonObject specJson) {
		MonitorQuery monitorQuery = jsonEngine.fromJson(specJson.toString(),
				MonitorQuery.class);
		String querySpecXml = Utils.convertToXml(monitorQuery);
		jsonBridge.addPipeline(new ActivitySumFormatter());

		try {
			JsonObject retData = (JsonObject) biBus.monitorService
					.runSpecification(querySpecXml,
							getOption(15));

			logger.debug("retData : " + retData);

			JsonObject output = jsonBridge.transform(retData);

			SoapContext context = biBus.getContext();

			// Only an asynchronous context carries tracking. It is returned as a string so the
			// client can send it back in later page requests, where handlerTrackingCtx parses it.
			if (context instanceof AsyncSoapContext) {
				JsonObject tracking = ((AsyncSoapContext) context)
						.getTracking();
				output.put("tracking", tracking.toString());
			}
			return output;

		} catch (IOException e) {
			throw new AdminException(e);
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	@Override
	public JsonObject queryResult(JsonObject specJson) {
		MonitorQuery monitorQuery = jsonEngine.fromJson(specJson.toString(),
				MonitorQuery.class);
		// A page size of zero or less falls back to 15. A spec asking for 50 sends
		// maximumObjects=50 to the service.
		int pageSize = monitorQuery.getPageSize() > 0 ? monitorQuery
				.getPageSize() : 15;
		String querySpecXml = Utils.convertToXml(monitorQuery);
		jsonBridge.addPipeline(new ActivitiesFormatter());

		try {
			JsonObject retData = (JsonObject) biBus.monitorService
					.runSpecification(querySpecXml, getOption(pageSize));

			logger.debug("retData : " + retData);
			SoapContext context = biBus.getContext();

			JsonObject output = jsonBridge.transform(retData);

			if (context instanceof AsyncSoapContext) {
				JsonObject tracking = ((AsyncSoapContext) context)
						.getTracking();
				output.put("tracking", tracking.toString());
			}
			return output;
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	@Override
	public JsonObject queryNextPage(JsonObject specJson) {
		SecondRequest query = jsonEngine.fromJson(specJson.toString(),
				SecondRequest.class);
		if (logger.isDebugEnabled()) {
			logger.debug("primary request : "
					+ query.getPrimaryRequest().toString());
		}
		jsonBridge.addPipeline(new ActivitiesFormatter());
		// Installs the tracking from the client's string before the service call, so nextPage runs
		// under the context the earlier query produced. A string that cannot be parsed raises
		// IllegalStateException here, before any service call.
		handlerTrackingCtx(query);
		try {
			JsonObject retData = (JsonObject) biBus.monitorService.nextPage(
					query.getPrimaryRequest(),
					getOption(15));

			logger.debug("retData : " + retData);

			return jsonBridge.transform(retData);

		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	@Override
	public JsonObject queryPreviousPage(JsonObject specJson) {
		SecondRequest query = jsonEngine.fromJson(specJson.toString(),
				SecondRequest.class);
		if (logger.isDebugEnabled()) {
			logger.debug("primary request : "
					+ query.getPrimaryRequest().toString());
		}
		// Same tracking restore as in queryNextPage; it must happen before previousePage is
		// called.
		handlerTrackingCtx(query);
		jsonBridge.addPipeline(new ActivitiesFormatter());
		try {

			JsonObject retData = (JsonObject) biBus.monitorService
					.previousePage(query.getPrimaryRequest(),
							getOption(15));

			logger.debug("retData : " + retData);

			return jsonBridge.transform(retData);

		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	@Override
	public JsonObject queryLastPage(JsonObject specJson) {
		SecondRequest query = jsonEngine.fromJson(specJson.toString(),
				SecondRequest.class);
		if (logger.isDebugEnabled()) {
			logger.debug("primary request : "
					+ query.getPrimaryRequest().toString());
		}
		// The order against addPipeline does not matter; only the restore has to come before the
		// service call.
		handlerTrackingCtx(query);
		jsonBridge.addPipeline(new ActivitiesFormatter());
		try {

			JsonObject retData = (JsonObject) biBus.monitorService.lastPage(
					query.getPrimaryRequest(),
					getOption(15));

			logger.debug("retData : " + retData);
			JsonObject output = jsonBridge.transform(retData);

			return output;

		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	@Override
	public JsonObject queryFirstPage(JsonObject specJson) {
		SecondRequest query = jsonEngine.fromJson(specJson.toString(),
				SecondRequest.class);
		if (logger.isDebugEnabled()) {
			logger.debug("primary request : "
					+ query.getPrimaryRequest().toString());
		}
		handlerTrackingCtx(query);
		jsonBridge.addPipeline(new ActivitiesFormatter());
		try {

			JsonObject retData = (JsonObject) biBus.monitorService.firstPage(
					query.getPrimaryRequest(),
					getOption(15));

			logger.debug("retData : " + retData);

			return jsonBridge.transform(retData);

		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	@Override
	public void release(JsonObject specJson) {
		SecondRequest query = jsonEngine.fromJson(specJson.toString(),
				SecondRequest.class);
		if (logger.isDebugEnabled()) {
			logger.debug("primary request : "
					+ query.getPrimaryRequest().toString());
		}
		handlerTrackingCtx(query);
		try {
			biBus.monitorService.release(query.getPrimaryRequest());
		} catch (Exception e) {
			logger.error(
					"Exception occurred when release conversation, exception : "
							+ e.getMessage(), e);
		}

	}

}
