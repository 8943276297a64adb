/*
 * Manages login tokens at /loginToken through a single static LoginTokenUtil shared by all
 * instances. POST needs a live session: it reads the user's credential search path and returns an
 * inactive token together with a second factor issued at the same instant. PUT takes that token,
 * the client secret and the second factor, checks them in turn, and returns an activated token for
 * the stored credential path. GET runs the same verifyTokenForLogon check that the /login token
 * path uses and echoes the token back. A missing header fails with
 * TokenLoginMissingHeaderException before any token check.
 */
package com.ibm.bi.userprofile.resources;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.userprofile.exceptions.CredentialObjectNotFound;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginClientSecretValidationException;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginConfigurationException;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginInvalidSessionException;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginMissingHeaderException;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginQueryCredentialException;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginSecondFactorExpiredException;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginSecondFactorInvalidException;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginSecondFactorMaxAttemptExceededException;
import com.ibm.bi.userprofile.exceptions.tokenLogin.TokenLoginTokenVerificationException;
import com.ibm.bi.userprofile.utilities.LoginSoapContext;
import com.ibm.bi.userprofile.utilities.LoginTokenConfiguration;
import com.ibm.bi.userprofile.utilities.LoginTokenSecondFactor;
import com.ibm.bi.userprofile.utilities.LoginTokenTempObject;
import com.ibm.bi.userprofile.utilities.LoginTokenUtil;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.time.Instant;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "/loginToken", description = "Operations for token based log in")
@Path("/loginToken")
public class LogonTokenResource extends LogonBaseResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogonTokenResource.class);

    /**
     * Content-manager path of the current user's credential object, queried for its searchPath.
     */
    private static final String CURRENT_USER_CREDENTIAL = "~/credential";
    private static final String STORE_ID_PROPERTY = "storeID";
    private static final String SEARCH_PATH_PROPERTY = "searchPath";
    /**
     * Static and built once, so every request shares the same configuration and utility.
     */
    private static LoginTokenUtil loginTokenUtil = new LoginTokenUtil(new LoginTokenConfiguration());

    /**
     * The context is built from the incoming request, so session checks and credential queries run
     * as the caller.
     */
    public LogonTokenResource(@Context HttpServletRequest servletRequest) throws Exception {
        super(servletRequest, new LoginSoapContext(servletRequest));
    }

    /**
     * Validates the user provided loginToken with the configured
     * properties specified by securityToken provider
     * @param loginTokenValue the user provided loginToken obtained by previously calling postLoginToken/put methods
     * @param loginClientSecret the user provided loginClientSecret.
     * @return returns the loginToken if it is valid
     * @throws TokenLoginMissingHeaderException if either required headers are missing
     * @throws TokenLoginTokenVerificationException if the token cannot be verified
     */
    @ApiOperation("Retrieves the login token")
    @ApiResponses({
        @ApiResponse(code=200, message="returns the login token if valid")
    })    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLoginToken(@HeaderParam("X-CA-LoginToken") String loginTokenValue, @HeaderParam("X-CA-LoginClientSecret") String loginClientSecret)
            throws TokenLoginMissingHeaderException, TokenLoginTokenVerificationException, TokenLoginConfigurationException {
        // Both headers are checked before verification, so a missing one is reported as a missing
        // header rather than as a failed verification. The response echoes the submitted token
        // unchanged.
        disableHttpCaching();
        validateLoginTokenHeaderValue(loginTokenValue);
        validateLoginClientSecretHeaderValue(loginClientSecret);
        loginTokenUtil.verifyTokenForLogon(loginTokenValue, loginClientSecret);
        JsonObject responseBody = new JsonObject();
        responseBody.set("loginToken", loginTokenValue);
        return Response.ok(responseBody).build();
    }

    /**
     * Creates an inactive login token together with its second factor. This requires the user to have a valid
     * logged in session.
     * @return the login token and second factor for the user in the session
     * @throws TokenLoginInvalidSessionException if the user does not have valid session
     * @throws TokenLoginQueryCredentialException if there is an error querying user credentials
     */
    @ApiOperation("Creates a login token for the user's current session.")
    @ApiResponses({
        @ApiResponse(code=200, message="Login token created")
    })
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response postLoginToken() throws TokenLoginInvalidSessionException, TokenLoginQueryCredentialException,
            TokenLoginConfigurationException, CredentialObjectNotFound {
        // The session check runs first, so no token or second factor is generated for a caller
        // without a valid session.
        verifySessionIsValid();
        JsonObject responseBody = new JsonObject();
        String credentialPath = queryCurrentUserCredentialPath();
        // One instant is shared by the second factor and the token, so both carry the same issue
        // time.
        Instant issuedAtTime = Instant.now();
        LoginTokenSecondFactor secondFactor = loginTokenUtil.generateSecondFactor(issuedAtTime);
        String loginToken = loginTokenUtil.generateInactiveToken(issuedAtTime, credentialPath, secondFactor);
        responseBody.set("loginToken", loginToken);
        responseBody.set("secondFactor", secondFactor.toJsonObject());
        return Response.ok(responseBody).build();
    }

    @ApiOperation("Activates a token based on provided loginClientId and loginToken")
    @ApiResponses({
        @ApiResponse(code = 200, message = "returns the login information.")
    })
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response putLoginToken(
        @HeaderParam("X-CA-LoginToken") String loginTokenValue,
        @HeaderParam("X-CA-LoginClientSecret") String loginClientSecret,
        @HeaderParam("X-CA-LoginTokenSecondFactor") String loginTokenSecondFactorValue)
            throws TokenLoginConfigurationException, TokenLoginTokenVerificationException,
            TokenLoginSecondFactorInvalidException, TokenLoginClientSecretValidationException,
            TokenLoginSecondFactorMaxAttemptExceededException, TokenLoginSecondFactorExpiredException,
            TokenLoginMissingHeaderException {

        // The order matters: the headers are checked, then the token's fitness for activation,
        // then the stored temporary object is looked up, then the second factor, and only then the
        // client secret. Any failure throws before an activated token is made.
        validateLoginTokenHeaderValue(loginTokenValue);
        validateLoginClientSecretHeaderValue(loginClientSecret);
        validateLoginTokenSecondFactorHeaderValue(loginTokenSecondFactorValue);
        loginTokenUtil.verifyTokenForActivation(loginTokenValue);
        LoginTokenTempObject loginTokenTempObject = loginTokenUtil.getLoginTokenTempObject(loginTokenValue);
        loginTokenUtil.verifySecondFactor(loginTokenValue, loginTokenTempObject, loginTokenSecondFactorValue);
        loginTokenUtil.validateClientSecret(loginClientSecret);
        // The credential path comes from the temporary object stored for the token, not from the
        // current session.
        String credentialsPath = loginTokenTempObject.getCredentialPath();
        // The activated token gets a new issue time and is tied to the client secret supplied
        // here.
        String activatedToken = loginTokenUtil.generateActivatedToken(Instant.now(), credentialsPath, loginClientSecret);
        JsonObject responseBody = new JsonObject();
        responseBody.set("loginToken", activatedToken);
        return Response.ok(responseBody).build();
    }

    /**
     * Uses a minimal "~~" query as a liveness probe. Any exception, whatever its cause, is wrapped
     * as an invalid-session error.
     */
    private void verifySessionIsValid() throws TokenLoginInvalidSessionException {
        LOGGER.trace("Verifying current session");
        try {
            // Querying the current account fails when the session is not valid.
            queryCM("~~", new String[] { STORE_ID_PROPERTY });
        } catch (Exception e) {
            throw new TokenLoginInvalidSessionException(e);
        }
        LOGGER.trace("Current session is valid");
    }

    /**
     * Only a null value counts as missing; an empty header value passes this check.
     */
    private void validateLoginTokenHeaderValue(String loginToken) throws TokenLoginMissingHeaderException {
        if (loginToken == null) {
            LOGGER.trace("Missing expected header {}", "X-CA-LoginToken");
            throw new TokenLoginMissingHeaderException("X-CA-LoginToken");
        }
    }

    private void validateLoginClientSecretHeaderValue(String clientSecret) throws TokenLoginMissingHeaderException {
        if (clientSecret == null) {
            LOGGER.trace("Missing expected header {}", "X-CA-LoginClientSecret");
            throw new TokenLoginMissingHeaderException("X-CA-LoginClientSecret");
        }
    }

    private void validateLoginTokenSecondFactorHeaderValue(String loginTokenSecondFactor) throws TokenLoginMissingHeaderException {
        if (loginTokenSecondFactor == null) {
            LOGGER.trace("Missing expected header {}", "X-CA-LoginTokenSecondFactor");
            throw new TokenLoginMissingHeaderException("X-CA-LoginTokenSecondFactor");
        }
    }

    /**
     * Query failures are wrapped as a credential-query error. A null result, or anything other
     * than exactly one result, is reported as CredentialObjectNotFound. Otherwise the single
     * object's searchPath is returned.
     */
    private String queryCurrentUserCredentialPath() throws TokenLoginQueryCredentialException, CredentialObjectNotFound {
        JsonArray queryResults;
        try {
            queryResults = queryCM(CURRENT_USER_CREDENTIAL, new String[] { SEARCH_PATH_PROPERTY });
        } catch (Exception e) {
            throw new TokenLoginQueryCredentialException(e);
        }
        if (queryResults == null) {
            LOGGER.trace("get user credential query results is null");
            LOGGER.trace("credential object not found");
            throw new CredentialObjectNotFound();
        }
        if (queryResults.size() != 1) {
            LOGGER.trace("get user credential query results count is " + queryResults.size());
            LOGGER.trace("credential object not found");
            throw new CredentialObjectNotFound();
        }
        JsonObject credential = (JsonObject) queryResults.get(0);
        String trustedCredentialsPath = credential.getString(SEARCH_PATH_PROPERTY);
        LOGGER.trace("Trusted credentials path {}", trustedCredentialsPath);
        return trustedCredentialsPath;
    }
}
