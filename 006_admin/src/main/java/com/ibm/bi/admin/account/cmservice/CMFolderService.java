/*
 * Binds CMBaseClientService to CMFolder objects of object class "namespaceFolder", parses JSON
 * specs through CMParser, and keeps a context path built from the namespace.
 */
package com.ibm.bi.admin.account.cmservice;

import com.ibm.bi.admin.account.commons.CMParser;
import com.ibm.bi.admin.account.model.CMFolder;
import com.ibm.bi.admin.commons.contentclient.ClientService;

public class CMFolderService extends CMBaseClientService<CMFolder> {
    private String contextPath;

    public CMFolderService(ClientService client) {
        super(client);
        // The context path is computed once, from the namespace the base constructor leaves. A
        // later namespace change does not update it unless setContextPath is called.
        setContextPath(getNamespace() + "//");
    }

    @Override
    protected Class<CMFolder> getClazz() {
        return CMFolder.class;
    }

    @Override
    protected CMFolder getInstance(String spec) {
        CMParser parser = new CMParser();
        return parser.parse(spec, CMFolder.class);
    }

    @Override
    protected String getObjectClass() {
        return "namespaceFolder";
    }

    public String getContextPath() {
        return contextPath;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

}
