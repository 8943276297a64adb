/*
 * Binds the generic content-store client to accounts. Queries and writes use object class
 * "account", and each returned JSON item is parsed into a CMAccount by a fresh CMParser.
 */
package com.ibm.bi.admin.account.cmservice;

import com.ibm.bi.admin.account.commons.CMParser;
import com.ibm.bi.admin.account.model.CMAccount;
import com.ibm.bi.admin.commons.contentclient.ClientService;

public class CMAccountService extends CMBaseClientService<CMAccount> {

	public CMAccountService(ClientService client) {
		super(client);
		
	}

	@Override
	protected Class<CMAccount> getClazz() {
		return CMAccount.class;
	}

	@Override
	protected CMAccount getInstance(String spec) {
		CMParser parser = new CMParser();
		return parser.parse(spec, CMAccount.class);
	}

	@Override
	protected String getObjectClass() {
		return "account";
	}

}
