package com.ibm.bi.platform.synchromesh.core.rest.service;

import com.ibm.bi.rest.RESTClientConfig;

/**
 * REST requests to the content search.
 */
public class SearchService extends GenericService {

    public SearchService(RESTClientConfig config) {
        super(config);
    }
}
