/*
 * Binds the generic content-store client to export deployments. Queries and writes use object
 * class "exportDeployment", and each returned JSON item is parsed into a CMExport by a fresh
 * CMParser.
 */
package com.ibm.bi.admin.account.cmservice;

import com.ibm.bi.admin.account.commons.CMParser;
import com.ibm.bi.admin.account.model.CMExport;
import com.ibm.bi.admin.commons.contentclient.ClientService;

public class CMExportService extends CMBaseClientService<CMExport>{

	public CMExportService(ClientService client) {
		super(client);
	}

	@Override
	protected Class<CMExport> getClazz() {
		return CMExport.class;
	}

	@Override
	protected CMExport getInstance(String spec) {
		CMParser parser = new CMParser();
		return parser.parse(spec, CMExport.class);
	}

	@Override
	protected String getObjectClass() {
		return "exportDeployment";
	}

}
