/*
 * Binds CMBaseClientService to CMRole with object class "role". Unlike the namespace and printer
 * services, it keeps the namespace the base constructor sets.
 */
package com.ibm.bi.admin.account.cmservice;

import com.ibm.bi.admin.account.commons.CMParser;
import com.ibm.bi.admin.account.model.CMRole;
import com.ibm.bi.admin.commons.contentclient.ClientService;

/**
 * Role service
 */
public class CMRoleService extends CMBaseClientService<CMRole> {

    public CMRoleService(ClientService client) {
        super(client);
    }

    @Override
    protected Class<CMRole> getClazz() {
        return CMRole.class;
    }

    @Override
    protected CMRole getInstance(String spec) {
        // Parses the JSON spec into a CMRole with a newly built CMParser.
        CMParser parser = new CMParser();
        return parser.parse(spec, CMRole.class);
    }

    @Override
    protected String getObjectClass() {
        return "role";
    }
}
