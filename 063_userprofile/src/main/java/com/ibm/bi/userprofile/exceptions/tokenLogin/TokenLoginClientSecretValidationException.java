/*
 * Exception for a client secret that fails a validation check, answered with HTTP 400.
 */
package com.ibm.bi.userprofile.exceptions.tokenLogin;

import com.ibm.bi.userprofile.exceptions.UserProfileException;
import com.ibm.bi.userprofile.utilities.UserProfileMessageKeys;

import javax.ws.rs.core.Response;

public class TokenLoginClientSecretValidationException extends UserProfileException {
    private static final long serialVersionUID = 1L;

    public TokenLoginClientSecretValidationException(String criteria, String expectedValue) {
        // The criteria and expected value appear only in the wrapped internal cause. The
        // description is built from the same invalid-parameters key, not from its description key.
        super(UserProfileMessageKeys.token_login_parameters_invalid, new TokenLoginInternalException(String.format("The provided client secret did not meet the validation criteria. criteria %s, expected %s", criteria, expectedValue)));
        this.setDescription(UserProfileMessageKeys.token_login_parameters_invalid.buildMessage());
    }

    @Override
    public Response.Status getResponseCode() {
        return Response.Status.BAD_REQUEST;
    }


}
