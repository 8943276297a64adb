/*
 * Rejects a request whose current session is not valid, mapped to HTTP 403 Forbidden.
 */
package com.ibm.bi.userprofile.exceptions.tokenLogin;

import com.ibm.bi.userprofile.exceptions.UserProfileException;
import com.ibm.bi.userprofile.utilities.UserProfileMessageKeys;

import javax.ws.rs.core.Response;

public class TokenLoginInvalidSessionException extends UserProfileException {
    private static final long serialVersionUID = 1L;

    public TokenLoginInvalidSessionException(Throwable cause) {
        // The original cause is chained under the internal exception, so the underlying session
        // error stays in the cause chain behind the generic invalid-parameters key.
        super(UserProfileMessageKeys.token_login_parameters_invalid, new TokenLoginInternalException("The request can not be processed for the current session. The session is not valid.", cause));
        this.setDescription(UserProfileMessageKeys.token_login_parameters_invalid_description.buildMessage());
    }

    @Override
    public Response.Status getResponseCode() {
        return Response.Status.FORBIDDEN;
    }

}
