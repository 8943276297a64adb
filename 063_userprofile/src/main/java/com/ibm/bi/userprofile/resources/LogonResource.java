/*
 * Handles session logon at /login over the CAM SOAP layer. GET reports the current login, or
 * performs a form login when query parameters are present. POST accepts a form body, a JSON body
 * or token headers, and DELETE logs off. Each path sets a CAM action on the shared context, runs
 * queryCM, then builds a response from the passport held by the LoginSoapContext and stores the
 * queried preferences in the HTTP session. Token login first swaps the instance's context and bus
 * for a TrustedContext. A SoapException whose code is the recoverable one becomes a plain status
 * response; any other is rethrown.
 */
package com.ibm.bi.userprofile.resources;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.ibm.bi.platform.commons.shared.UserPreferences;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.CAMCookie;
import com.ibm.bi.soap.services.CamException;
import com.ibm.bi.soap.services.SoapException;
import com.ibm.bi.userprofile.swaggerStubs.login.LogonPrompt;
import com.ibm.bi.userprofile.utilities.CafContextId;
import com.ibm.bi.userprofile.utilities.LoginSoapContext;
import com.ibm.bi.userprofile.utilities.LoginSoapContext.CAMAction;
import com.ibm.bi.userprofile.utilities.LoginTokenConfiguration;
import com.ibm.bi.userprofile.utilities.LoginTokenUtil;
import com.ibm.bi.userprofile.utilities.SaCamIdentity;
import com.ibm.bi.userprofile.utilities.TrustedContext;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiImplicitParam;
import com.wordnik.swagger.annotations.ApiImplicitParams;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Api(value = "/login", description = "Operations to login")
@Path("/login")
public class LogonResource extends LogonBaseResource {
    private static final Logger LOGGER = LoggerFactory.getLogger(LogonResource.class);

    /**
     * Service id passed to the TrustedContext that token login creates.
     */
    public static final String SERVICE_ID = "UPS";
    public static final String RESOURCE_FORMAT = "/login";

    /**
     * Error code that makes each handler return the exception's status code and message instead of
     * rethrowing it.
     */
    private static final String CAM_AUTH_SYSTEM_RECOVERABLE = "camAuthSystemRecoverable";

    /**
     * A single property requested on the "~~" query, where only the side effect of obtaining a
     * passport matters and the result is discarded.
     */
    private static final String[] DUMMY_PROPERTIES = {"storeID"};
    /**
     * Static configuration shared by every instance; each token login builds a new LoginTokenUtil
     * from it.
     */
    private static LoginTokenConfiguration loginTokenConfiguration = new LoginTokenConfiguration();

    /**
     * Container constructor: the context is built from the incoming request, and the bus and
     * response come from the base class.
     */
    public LogonResource(@Context HttpServletRequest servletRequest) throws Exception {
        super(servletRequest, new LoginSoapContext(servletRequest));
    }

    /**
     * Constructor that takes the response, bus and context from the caller instead of creating
     * them.
     */
    public LogonResource(
            HttpServletRequest servletRequest,
            HttpServletResponse servletResponse,
            BiBus bus,
            LoginSoapContext context) throws Exception {
        super(servletRequest, servletResponse, bus, context);
    }

    /**
     * Sets the field that getQueryParameters reads; while it is null, GET never falls into form
     * login.
     */
    protected void setUriInfo(UriInfo uriInfo) {
        this.uriInfo = uriInfo;
    }

    /**
     * Picks one of three ways to answer, in this order: rebuild the preferences when the session
     * has none, reuse a passport cookie whose identity is valid, or run a throwaway "~~" query to
     * obtain a passport. Query parameters bypass all three and go to formLogin.
     */
    @ApiOperation("Retrieves the current login information.")
    @ApiResponses({
        @ApiResponse(code = 401, message = "Authentication required", response = LogonPrompt.class),
        @ApiResponse(code = 200, message = "returns the login information.")
        })
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getLoginInfo() throws Exception {
        disableHttpCaching();
        MultivaluedMap<String, String> queryParams = getQueryParameters();
        // The cookie name is matched case-insensitively; getCookie returns null when no such
        // cookie is sent.
        CAMCookie camCookie = CAMCookie.createCookie(getCookie("cam_passport"));
        // The identity service is only called when the cookie carries a passport ID.
        SaCamIdentity saCamIdentity = getSaCamIdentity(camCookie);

        // Form login from GET runs with a null CAM action and without a redirect, so the caller
        // gets the JSON passport.
        if (shouldDoFormLogin(queryParams)) {
            return formLogin(queryParams, null, false);
        }
        Response resp = null;
        // Clears any CAM action before the queries below; formLogin and login set their own.
        setCamAction(null);
        try {
            if (mustRebuildPreferences()) {
                JsonArray results = queryCM("~", PREFERENCES_PROPERTIES);
                // The response is built before the session is filled here, whereas
                // queryCMAndCreateLogonResponse fills the session first.
                resp = makeLogonResponse();
                initializeHttpSession(results);
            } else if (camCookie.getPassportID() != null && saCamIdentity.isValid()) {
                ((LoginSoapContext) context).setCAMPassport(camCookie);
                resp = makeLogonResponse();
            } else {
                // try to obtain a passport
                queryCM("~~", DUMMY_PROPERTIES);
                resp = makeLogonResponse();
            }
        } catch (SoapException e) {
            if (CAM_AUTH_SYSTEM_RECOVERABLE.equals(e.getErrorCode())) {
                return Response.status(e.getStatusCode()).entity(e.getMessage()).build();
            }
            throw e;
        }

        return resp;
    }

    /**
     * Returns null both when no UriInfo is set and when there are no parameters, so callers need
     * only a null check. The false flag leaves values encoded; prepareContext decodes them.
     */
    private MultivaluedMap<String, String> getQueryParameters() {
        if (uriInfo == null) {
            return null;
        }
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters(false);
        if (queryParams == null || queryParams.isEmpty()) {
            // Don't do a form login on a GET request if there are no parameters.
            return null;
        }
        return queryParams;
    }

    private boolean shouldDoFormLogin(MultivaluedMap<String, String> queryParams) {
        return queryParams != null && !queryParams.isEmpty();
    }

    /**
     * Support for application/x-www-form-urlencoded.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response doFormLogin(MultivaluedMap<String, String> form) throws Exception {
        // Always uses logonAs and asks for a redirect, so a successful form post answers 302 to
        // the location from getLocation.
        return formLogin(form, LoginSoapContext.CAMAction.logonAs, true);
    }

    /**
     * The token is checked, and the credential path taken from it, before the context is switched.
     * A failed check throws before any CAM state changes.
     */
    private Response tokenLogin(String loginToken, String loginClientSecret) throws Exception {
        LOGGER.trace("Starting token login");
        LoginTokenUtil loginTokenUtil = new LoginTokenUtil(loginTokenConfiguration);
        String credentialPath = loginTokenUtil.verifyTokenForLogon(loginToken, loginClientSecret);

        TrustedContext trustedContext = createAndUseTrustedContextIfNecessary();
        // With logonAs and a credential path on the trusted context, the query below logs on as
        // that credential without a username or password.
        trustedContext.setCamAction(CAMAction.logonAs);
        trustedContext.setCamCredentialPath(credentialPath);

        Response resp = queryCMAndCreateLogonResponse();
        LOGGER.trace("token login successful");
        return resp;
    }

    private Response queryCMAndCreateLogonResponse() throws Exception {
        JsonArray results = queryCM("~", PREFERENCES_PROPERTIES);
        initializeHttpSession(results);
        return makeLogonResponse();
    }

    /**
     * Reuses the context when it is already trusted. Otherwise it replaces both the context and
     * the bus on this instance, so every later call on the instance goes through the trusted
     * context.
     */
    private TrustedContext createAndUseTrustedContextIfNecessary() throws Exception {
        if (context instanceof TrustedContext) {
            return (TrustedContext) context;
        }

        // Switch to a trusted context and a bus that uses it
        TrustedContext trustedContext = new TrustedContext(httpServletRequest, SERVICE_ID);
        bus = new BiBus(trustedContext, "/");
        context = trustedContext;
        return trustedContext;
    }

    /*
     * This is for standard form login (application/x-www-form-urlencoded) and our custom form login.
     */
    @SuppressWarnings("resource")
    Response formLogin(Map<String, List<String>> form, CAMAction logonAction, boolean redirect) throws Exception {
        // The CAM action and the form fields must be on the context before queryCM runs. The
        // session is filled after the response is built.
        Response response = null;
        LOGGER.trace("formLogin() cam action {}", logonAction);
        try {
            setCamAction(logonAction);
            prepareContext(form);
            JsonArray results = queryCM("~", PREFERENCES_PROPERTIES);

            // Redirect if asked to, otherwise just create a new logon response.
            response = (redirect ? doRedirect() : makeLogonResponse());
            initializeHttpSession(results);
        } catch (SoapException e) {
            if (CAM_AUTH_SYSTEM_RECOVERABLE.equals(e.getErrorCode())) {
                return Response.status(e.getStatusCode()).entity(e.getMessage()).build();
            }
            throw e;
        }

        return response;
    }

    /**
     * Any failure from the identity service, as well as a missing passport ID, yields an identity
     * wrapping null instead of an exception.
     */
    protected SaCamIdentity getSaCamIdentity(CAMCookie camCookie) {
        if (camCookie.getPassportID() != null) {
            try {
                return new SaCamIdentity((JsonObject)bus.saCamService.getIdentity());
            }
            catch (Exception e) {
                // No cam or trusted identity
            }
        }

        return new SaCamIdentity(null);
    }

    /**
     * Entries with an empty or null name are skipped. Each value of a repeated name is decoded and
     * added as its own field, and only the names are logged.
     */
    private void prepareContext(Map<String, List<String>> params) {
        for (Iterator<String> it = params.keySet().iterator(); it.hasNext();) {
            String name = it.next();
            if (!StringUtils.isEmpty(name)) {
                List<String> values = params.get(name);
                for (String value : values) {
                    String decodedValue = decodeValue(value);
                    context.addFormFieldVar(name, decodedValue);
                    LOGGER.debug("name: {}", name);
                }
            }
        }
    }

    /*
     * Redirect to the original request URI without its version suffix, or to the site root.
     */
    private Response doRedirect() {
        String location = getLocation();
        return context
            .saveState(Response
                .status(Status.FOUND)
                .header(HttpHeaders.LOCATION, location))
            .build();
    }

    /**
     * Removes a trailing version segment from the original URI: "/bi/v1" becomes "/bi", while
     * "/bi/v1/x" stays as it is because the pattern is anchored at the end. Without that attribute
     * it falls back to "/bi".
     */
    private String getLocation() {
        String original = (String) httpServletRequest.getAttribute("X-Original-URI");
        if (original != null) {
            return original.replaceAll("/v[0-9]+$", "");
        }
        // Redirect to the site root
        return "/bi";
    }

    /**
     * Chooses the path by input. Both token headers lead to token login. A blank body returns
     * getLoginInfo. A body that starts with "{" and ends with "}" is parsed as JSON. Anything else
     * is treated as form data.
     */
    @ApiOperation(value = "Attempt to create a new session")
    @ApiImplicitParams({
        @ApiImplicitParam(
            value = "",
            dataType = "com.ibm.bi.userprofile.swaggerStubs.login.LogonRequest",
            defaultValue = "{}",
            paramType = "body")
    })
    @ApiResponses(value = {
        @ApiResponse(code = 401, message = "Authentication required", response = LogonPrompt.class),
        @ApiResponse(code = 201, message = "Session created")
    })
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response login(@ApiParam(access="internal") String maybeJson, @HeaderParam("X-CA-LoginToken") String loginToken, @HeaderParam("X-CA-LoginClientSecret") String loginClientSecret)
            throws Exception {
        LOGGER.trace("login start");
        // Both headers are required; a request with only one of them falls through to body
        // handling.
        if (loginToken != null && loginClientSecret != null) {
            return tokenLogin(loginToken, loginClientSecret);
        }
           // No request, return the current login information.
        else if (org.apache.commons.lang.StringUtils.isBlank(maybeJson)) {
            return getLoginInfo();
        }
        // Attempt to parse json in the request
        else if (maybeJson.startsWith("{") && maybeJson.endsWith("}")) {
            JsonParser parser = new JsonParser();
            JsonObject request = (JsonObject)parser.parse(new StringReader(maybeJson));

            // Always remove CRN cookie
            removeCRNCookie();

            try {
                // An anonymous passport without parameters is validated first.
                CAMCookie camCookie = CAMCookie.createCookie(getCookie("cam_passport"));
                // An anonymous passport and a request with no parameters are tried with validate
                // first. If validation issues a new passport ID, that new passport is the answer
                // and logon is skipped.
                if (camCookie.getPassportID() != null && camCookie.isCurrentUserAnonymous()
                        && !hasParameters(request)) {
                    LOGGER.trace("found anonymous passport with no request parameters. Trying validate.");
                    setCamAction(CAMAction.validate);
                    JsonArray results = queryCM("~", PREFERENCES_PROPERTIES);
                    LOGGER.trace("return from validate");
                    String newPassportID = getPassportObject().getString("id");
                    // The same ID means validation changed nothing, so control falls through to a
                    // full logon below.
                    if (!newPassportID.equals(camCookie.getPassportID())) {
                        LOGGER.trace("passport ID changed");
                        Response resp = makeLogonResponse();
                        initializeHttpSession(results);
                        LOGGER.trace("login end");
                        return resp;
                    }
                    LOGGER.trace("passport ID not changed, resuming logon");
                }

                // Plain logon is used only when the request has no parameters and the current user
                // is not anonymous. Every other case, including any supplied credentials, uses
                // logonAs.
                if (!hasParameters(request) && !camCookie.isCurrentUserAnonymous()) {
                    // There are no parameters and thus there is no username and password.
                    setCamAction(CAMAction.logon);
                } else {
                    setCamAction(CAMAction.logonAs);
                }

                addParametersToContext(request);

                Response resp = queryCMAndCreateLogonResponse();
                LOGGER.trace("login end");
                return resp;
            } catch (SoapException e) {
                if (CAM_AUTH_SYSTEM_RECOVERABLE.equals(e.getErrorCode())) {
                    return Response.status(e.getStatusCode()).entity(e.getMessage()).build();
                }
                // Before a CAM exception is rethrown, the request's parameters are attached to it.
                if (e instanceof CamException) {
                    addParametersToException(request, (CamException)e);
                }
                throw e;
            }
        }
        else {
            // Could be form data
            return formLogin(makeMVMap(maybeJson), CAMAction.logonAs, false);
        }
    }

    /**
    *
    * Creates a Multivalued Map from the form data that follows a leading JSON object. Uses list as the value type so
    * that duplicate keys can be added easily.
    *
    */
    private static Map<String, List<String>> makeMVMap(String queryParams) {
        // Drops everything up to the first "}" and then skips the first "&" segment. For example,
        // "{}&a=1&a=2&b" gives a=[1,2] and b=[""]. Text with no "}" is read from its first
        // segment, so "a=1&b=2" gives a=[1] and b=[2]. Only the text between the first and second
        // "=" becomes the value.
        Map<String, List<String>> result = new HashMap<String, List<String>>();
        int n = queryParams.indexOf('}');
        if (n != -1) {
            queryParams = queryParams.substring(n + 1);
        }
        String[] params = queryParams.split("&");
        for (int i = n == -1 ? 0 : 1; i < params.length; i++) {
            String[] param = params[i].split("=");
            String name = param[0];
            String value = param.length > 1 ? param[1] : "";

            if (result.containsKey(name)) // add to list of values if there
            // is one
            {
                result.get(name).add(value);
            } else // haven't seen this key before
            {
                List<String> valueList = new ArrayList<>();
                valueList.add(value);
                result.put(name, valueList);
            }
        }
        return result;
    }

    /**
     * Returns the value of the first cookie whose name matches ignoring case, or null when there
     * are none.
     */
    private String getCookie(String name) {
        if (httpServletRequest.getCookies() != null) {
            for (Cookie cc : httpServletRequest.getCookies()) {
                if (cc.getName().equalsIgnoreCase(name)) {
                    return cc.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Reads only the first result object, so the preference query must have returned at least one
     * entry.
     */
    private void initializeHttpSession(JsonArray results) throws IOException {
        setUserPreferences(results.getObject(0),
                ((LoginSoapContext) context).getUserPreferences(),
                isAnonymous());
    }

    private boolean isAnonymous() {
        return ((LoginSoapContext) context).isAnonymous();
    }

    /**
     * Log off the current session.
     */
    @ApiOperation(value = "Attempt to logoff the current session")
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response logoff() throws Exception {
        // Clears the preference cookie before logging off. A CamException from the no-op call is
        // only traced, so logoff still returns 200 with "{}" and the saved context state.
        LOGGER.trace("logoff start");
        setCamAction(CAMAction.logoff);
        clearPrefCookie();
        try {
            cmNoOp();
        } catch (CamException e) {
            LOGGER.trace("logoff failed with" + e);
        }
        LOGGER.trace("logoff end");
        return context.saveState(Response.status(Status.OK)).entity("{}").build();
    }

    /**
     * Replaces the raw passport id with a cafContextId derived from it. The id key is removed even
     * when it was absent, which is harmless.
     */
    private JsonObject createPassportObjectForResponse(LoginSoapContext context) throws Exception {
        JsonObject passport = getPassportObject(context);

        // the passport id is only exposed as a cafContextId
        if (passport.containsKey("id")) {
            passport.put("cafContextId", CafContextId.make(passport.getString("id")));
        }
        passport.remove("id");
        return passport;
    }

    Response makeLogonResponse() throws Exception {
        JsonObject passport = createPassportObjectForResponse((LoginSoapContext) context);
        return context.saveState(Response
                .ok(passport))
                .build();
    }

    /**
     * Adds the base URL under "url" to the passport object that the context returns.
     */
    private JsonObject getPassportObject(LoginSoapContext context) {
        JsonObject passport = context.getCAMPassport();
        passport.put("url", buildBaseURL());
        return passport;
    }

    private JsonObject getPassportObject() {
        return getPassportObject((LoginSoapContext) context);
    }

    /**
     * Drops every cookie named CRN, ignoring case, from the context's list and writes the list
     * back through setCookies.
     */
    private void removeCRNCookie() {
        List<HttpCookie> cookies = context.getCookies();
        Iterator<HttpCookie> i = cookies.iterator();
        while (i.hasNext()) {
            String name = i.next().getName();
            if (name.equalsIgnoreCase("CRN")) {
                i.remove();
            }
        }
        context.setCookies(cookies);
    }

    /**
     * A null or empty preference set in the session both force a fresh preference query.
     */
    private boolean mustRebuildPreferences() {
        UserPreferences preferences = getUserPreferences();
        return preferences == null || preferences.isEmpty();
    }

    /**
     * Only the first value of a parameter is decoded and returned; an absent name gives null.
     */
    private String getDecodedQueryParam(MultivaluedMap<String, String> queryParams, String name) {
        List<String> values = queryParams.get(name);
        return values != null ? decodeValue(values.get(0)) : null;
    }
}
