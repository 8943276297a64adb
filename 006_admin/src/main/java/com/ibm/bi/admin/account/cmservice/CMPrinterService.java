/*
 * Binds CMBaseClientService to CMPrinter objects of object class "printer", parses JSON specs
 * through CMParser, and clears the namespace at construction.
 */
package com.ibm.bi.admin.account.cmservice;

import com.ibm.bi.admin.account.commons.CMParser;
import com.ibm.bi.admin.account.model.CMPrinter;
import com.ibm.bi.admin.commons.contentclient.ClientService;

/**
 * return printserver from CM
 */
public class CMPrinterService extends CMBaseClientService<CMPrinter>  {
    public CMPrinterService(ClientService client) {
        super(client);
        // Runs after super(client), so the empty value replaces any namespace the base constructor
        // assigned.
        this.setNamespace("");// empty namespace indicates the root context
    }

    @Override
    protected Class<CMPrinter> getClazz() {
        return CMPrinter.class;
    }

    @Override
    protected CMPrinter getInstance(String spec) {
        CMParser parser = new CMParser();
        return parser.parse(spec, CMPrinter.class);
    }

    @Override
    protected String getObjectClass() {
        return "printer";
    }
}
