/*
 * Reports that querying the user's credential failed and needs renewal, surfaced as an unexpected
 * error with HTTP 500.
 */
package com.ibm.bi.userprofile.exceptions.tokenLogin;

import com.ibm.bi.userprofile.exceptions.UserProfileException;
import com.ibm.bi.userprofile.utilities.UserProfileMessageKeys;

import javax.ws.rs.core.Response;

public class TokenLoginQueryCredentialException extends UserProfileException {
    private static final long serialVersionUID = 1L;

    public TokenLoginQueryCredentialException(Throwable cause) {
        // The failing cause is chained under the internal exception along with the renewal hint,
        // while the public key stays generic.
        super(UserProfileMessageKeys.unexpected_error, new TokenLoginInternalException("The user should renew their credential for this operation.", cause));
        this.setDescription(UserProfileMessageKeys.unexpected_error_description.buildMessage());
    }

    @Override
    public Response.Status getResponseCode() {
        return Response.Status.INTERNAL_SERVER_ERROR;
    }

}
