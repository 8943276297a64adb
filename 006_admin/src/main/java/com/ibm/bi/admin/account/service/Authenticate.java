/*
 * Contract for authenticating an account id against a streamed request body.
 */
package com.ibm.bi.admin.account.service;

import java.io.InputStream;

import javax.ws.rs.core.Response;

public interface Authenticate {

    public Response authenticate(String accountId, InputStream is);
}
