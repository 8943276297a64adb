/*
 * Raised once the allowed number of second factor attempts is exceeded, answered with HTTP 400.
 */
package com.ibm.bi.userprofile.exceptions.tokenLogin;

import com.ibm.bi.userprofile.exceptions.UserProfileException;
import com.ibm.bi.userprofile.utilities.UserProfileMessageKeys;

import javax.ws.rs.core.Response;

public class TokenLoginSecondFactorMaxAttemptExceededException extends UserProfileException {
    private static final long serialVersionUID = 1L;

    public TokenLoginSecondFactorMaxAttemptExceededException() {
        // Uses the same failure key and description as the expired-second-factor exception; only
        // the internal cause message tells the two apart.
        super(UserProfileMessageKeys.token_login_failure, new TokenLoginInternalException("The maximum allowed attempt for login token second factor has been exceeded."));
        this.setDescription(UserProfileMessageKeys.token_login_failure_description.buildMessage());
    }

    @Override
    public Response.Status getResponseCode() {
        return Response.Status.BAD_REQUEST;
    }

}
