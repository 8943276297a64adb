package com.ibm.bi.platform.synchromesh.core.rest.service;

import com.ibm.bi.rest.RESTClientConfig;

/**
 * REST requests to the content store, made with the caller's own credentials.
 */
public class ContentService extends GenericService {

    public ContentService(RESTClientConfig config) {
        super(config);
    }
}
