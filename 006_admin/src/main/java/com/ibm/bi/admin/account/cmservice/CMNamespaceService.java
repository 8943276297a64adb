/*
 * Binds CMBaseClientService to CMNamespace objects of object class "namespace", parses JSON specs
 * through CMParser, and clears the namespace at construction.
 */
package com.ibm.bi.admin.account.cmservice;

import com.ibm.bi.admin.account.commons.CMParser;
import com.ibm.bi.admin.account.model.CMNamespace;
import com.ibm.bi.admin.commons.contentclient.ClientService;

/**
 * service for namespace
 */
public class CMNamespaceService extends CMBaseClientService<CMNamespace> {

    public CMNamespaceService(ClientService client) {
        super(client);
        // Must follow super(client), so that it replaces whatever namespace the base constructor
        // set.
        this.setNamespace("");// empty namespace indicates the root context
    }

    @Override
    protected Class<CMNamespace> getClazz() {
        return CMNamespace.class;
    }

    @Override
    protected CMNamespace getInstance(String spec) {
        CMParser parser = new CMParser();
        return parser.parse(spec, CMNamespace.class);
    }

    @Override
    protected String getObjectClass() {
        return "namespace";
    }
}
