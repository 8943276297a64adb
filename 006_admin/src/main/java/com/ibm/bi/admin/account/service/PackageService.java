/*
 * Lists deployment archives: each call connects a CMExportService to the request's BI bus and
 * returns what listArchives gives as a 200 entity.
 */
package com.ibm.bi.admin.account.service;

import com.ibm.bi.admin.account.cmservice.CMExportService;
import com.ibm.bi.admin.commons.contentclient.SoapBridgeClient;
import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.utilities.BiBusUtils;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * The deployment archives (backups) the Content Manager holds, as {"data":[{"name":...}]}.
 */
public class PackageService {

	@Context
	protected HttpServletRequest m_request;

	public Response listAllPackages() {
		CMExportService exportService;
		// Any failure while reaching the bus becomes an AdminException, so no partly built service
		// is used.
		try {
			exportService = new CMExportService(new SoapBridgeClient(BiBusUtils.getBiBus(m_request)));
		} catch (Exception e) {
			throw new AdminException(e);
		}
		return Response.ok(exportService.listArchives()).build();
	}
}
