package com.ibm.bi.platform.synchromesh.core.rest.service;

import com.ibm.bi.rest.RESTClientConfig;

/**
 * The content service chosen when SynchromeshService.contentTrustedRequests is set.
 */
public class TrustedContentService extends ContentService {

    public TrustedContentService(RESTClientConfig config) {
        super(config);
    }
}
