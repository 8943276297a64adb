/*
 * Binds CMBaseClientService to CMGroup with object class "group". Each override returns a fixed
 * value, except getInstance, which parses a JSON spec into a CMGroup.
 */
package com.ibm.bi.admin.account.cmservice;

import com.ibm.bi.admin.account.commons.CMParser;
import com.ibm.bi.admin.account.model.CMGroup;
import com.ibm.bi.admin.commons.contentclient.ClientService;

/**
 * Group Service
 */
public class CMGroupService extends CMBaseClientService<CMGroup> {
    public CMGroupService(ClientService client) {
        super(client);
    }

    @Override
    protected Class<CMGroup> getClazz() {
        return CMGroup.class;
    }

    @Override
    protected CMGroup getInstance(String spec) {
        // Builds a fresh parser on each call, and each parser takes the default JSON engine.
        CMParser parser = new CMParser();
        return parser.parse(spec, CMGroup.class);
    }

    @Override
    protected String getObjectClass() {
        return "group";
    }
}
