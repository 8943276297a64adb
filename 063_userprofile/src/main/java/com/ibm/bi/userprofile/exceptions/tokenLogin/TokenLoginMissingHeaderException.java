/*
 * Raised when a header the token login expects is absent, answered with HTTP 400.
 */
package com.ibm.bi.userprofile.exceptions.tokenLogin;

import com.ibm.bi.userprofile.exceptions.UserProfileException;
import com.ibm.bi.userprofile.utilities.UserProfileMessageKeys;

import javax.ws.rs.core.Response;

public class TokenLoginMissingHeaderException extends UserProfileException {
    private static final long serialVersionUID = 1L;

    public TokenLoginMissingHeaderException(String headerKey) {
        // The header name goes into the internal cause message; the user-facing key and
        // description are the generic invalid-parameters pair.
        super(UserProfileMessageKeys.token_login_parameters_invalid, new TokenLoginInternalException(String.format("The expected header %s is missing", headerKey)));
        this.setDescription(UserProfileMessageKeys.token_login_parameters_invalid_description.buildMessage());
    }

    @Override
    public Response.Status getResponseCode() {
        return Response.Status.BAD_REQUEST;
    }


}
