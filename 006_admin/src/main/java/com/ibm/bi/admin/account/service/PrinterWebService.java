/*
 * Answers printer requests: each call builds a CMPrinterService over the current request's BI bus,
 * turns results into JSON through the injected JsonEngine, and answers a missing printer with 404
 * and a not-found entity localised to the request.
 */
package com.ibm.bi.admin.account.service;

import com.ibm.bi.admin.account.cmservice.CMPrinterService;
import com.ibm.bi.admin.account.model.CMPrinter;
import com.ibm.bi.admin.account.utilities.AccountMessageKeys;
import com.ibm.bi.admin.commons.contentclient.SoapBridgeClient;
import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.json.JsonEngine;
import com.ibm.bi.admin.commons.model.CMQueryOption;
import com.ibm.bi.admin.commons.response.RetListData;
import com.ibm.bi.admin.commons.utilities.BiBusUtils;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;

import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Resource service for the printers of the Content Manager, through CMPrinterService. Printers are
 * configuration objects: the list holds every printer of the store, in the page the option asks
 * for.
 */
public class PrinterWebService {

	@Context
	protected HttpServletRequest m_request;

	@Inject
	protected JsonEngine m_jsonEngine;

	/**
	 * A new service per call; any failure reaching the bus becomes an AdminException.
	 */
	protected CMPrinterService getPrinterService() {
		try {
			return new CMPrinterService(new SoapBridgeClient(BiBusUtils.getBiBus(m_request)));
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	public Response listAll(CMQueryOption option, EndpointProperty endpointProperty) {
		CMPrinterService service = getPrinterService();
		// The context path comes from the search "//", not from the option's pid; start, count and
		// order come from the option, and the last argument is null.
		List<CMPrinter> printers = service.listInstancesInRange(service.getContextPathForTheObjectClass("//"),
				option.getObjectsFrom(), option.getObjectsNumber(), option.getOrderBy(), endpointProperty, null);
		return Response.ok(m_jsonEngine.toJson(new RetListData<>(printers))).build();
	}

	public Response queryById(String id, EndpointProperty ep) {
		CMPrinter printer = getPrinterService().getByStoreId(id, ep);
		// The not-found entity is built as in the other services, localised to the request's
		// locale.
		if (printer == null) {
			return Response.status(Response.Status.NOT_FOUND)
					.entity(new AdminException(AccountMessageKeys.OBJECT_NOT_FOUND).getResponseEntity(m_request.getLocale())).build();
		}
		return Response.ok(m_jsonEngine.toJson(printer)).build();
	}
}
