/*
 * Binds CMBaseClientService to CMImport objects of object class "importDeployment", turning JSON
 * specs into CMImport instances through CMParser.
 */
package com.ibm.bi.admin.account.cmservice;

import com.ibm.bi.admin.account.commons.CMParser;
import com.ibm.bi.admin.account.model.CMImport;
import com.ibm.bi.admin.commons.contentclient.ClientService;

public class CMImportService extends CMBaseClientService<CMImport> {
    public CMImportService(ClientService client) {
        super(client);
    }

    @Override
    protected Class<CMImport> getClazz() {
        return CMImport.class;
    }

    @Override
    protected CMImport getInstance(String spec) {
        // A new CMParser is built on each call; it holds no state beyond the default JSON engine.
        CMParser parser = new CMParser();
        return parser.parse(spec, CMImport.class);
    }

    @Override
    protected String getObjectClass() {
        return "importDeployment";
    }

}
