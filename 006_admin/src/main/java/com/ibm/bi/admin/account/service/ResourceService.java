package com.ibm.bi.admin.account.service;

import com.ibm.bi.admin.commons.model.CMQueryOption;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.UserCapabilities;

import java.io.InputStream;

import javax.ws.rs.core.Response;

/**
 * The operations of a resource of the account service: list, read, update, delete and create,
 * each answered as a JAX-RS response.
 */
public interface ResourceService {

	Response listAll(CMQueryOption option, EndpointProperty endpointProperty);

	Response queryById(String id, EndpointProperty ep);

	Response update(String id, InputStream body, EndpointProperty endPoint, UserCapabilities capabilities);

	Response delete(String id, EndpointProperty endPoint);

	Response create(InputStream body, String contextPath, EndpointProperty ep, UserCapabilities capabilities);
}
