/*
 * Base JAX-RS resource for the config web endpoints. It holds the configuration, authentication,
 * category metadata and access definition objects, builds responses that carry cache headers, and
 * checks conditional requests against a fixed modification date. It also forwards get, update and
 * create calls to a remote REST service through a RESTClient built from the current servlet
 * request. Each forwarding method opens the client in try-with-resources, sends no-cache,
 * optionally makes the client trusted for "config-service", then turns the returned status and
 * body into a Response. If the status cannot be used, the result falls back to 500, while failures
 * to get, prepare or close the client are rethrown inside a RuntimeException.
 */
package com.ibm.bi.configweb;

import com.ibm.bi.config.ConfigurationFactory;
import com.ibm.bi.config.IConfiguration;
import com.ibm.bi.config.acl.AccessDefinition;
import com.ibm.bi.config.metadata.CategoryDefinition;
import com.ibm.bi.configweb.audit.ConfigAuditLogging;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.shared.BIResource;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseConfigResource extends BIResource {

    private static final Logger LOG = LoggerFactory.getLogger(BaseConfigResource.class);

    public static final String HTTPHEADER_CACHE_CONTROL = "Cache-Control";

    public static final String HTTPHEADER_VALUE_NO_CACHE = "no-cache";

    /**
     * Service name passed to makeTrusted when a caller asks for trusted access on a forwarded
     * call.
     */
    public static final String CONFIG_SERVICE_NAME = "config-service";
    
    public static final String HTTPHEADER_CONTENT_TYPE = "Content-Type";
    
    // CAM ping/test url paths
    public static final String CAM_TEST_URL_PATH = "/p2pd/cam/v1/test";

    public static final String CAM_PING_URL_PATH = "/p2pd/cam/v1/ping";
    
    /**
     * Set only by the two-argument constructor, so it stays null when an instance is built with
     * the test-flag constructor.
     */
    protected IConfiguration configInst;

    protected ConfigAuthentication configAuth;

    protected CategoryDefinition metaInst;

    protected AccessDefinition aclDefInst;

    /**
     * Starts true and is reset in the two-argument constructor from a system property, so the
     * test-flag constructor leaves it true.
     */
    protected boolean authEnabled = true;

    @Context
    protected Request request;

    @Context
    protected HttpServletRequest servletRequest;

    /**
     * Captured once when the instance is created; both buildResponse(Object) and
     * checkPreconditions use this same date, so conditional requests compare against the
     * instance's creation time.
     */
    protected Date lastModified = new Date(); // for result cache recording only

    protected boolean bForTest = false;

    /**
     * Only records the test flag; configInst, configAuth, metaInst and aclDefInst stay null, so
     * code that reads them needs another setup path.
     */
    public BaseConfigResource(boolean bTest) {
        super();
        bForTest = bTest;
    }

    public void setTest(boolean bTest) {
        bForTest = bTest;
    }

    public boolean isForTest() {
        return bForTest;
    }

    /**
     * Default wiring: takes the shared configuration from ConfigurationFactory and creates a new
     * ConfigAuthentication for this instance.
     */
    public BaseConfigResource() {
        this(ConfigurationFactory.getInstance(), new ConfigAuthentication());
    }

    public BaseConfigResource(IConfiguration configuration, ConfigAuthentication authentication) {
        configInst = configuration;
        configAuth = authentication;
        metaInst = ConfigurationFactory.getMetaInstance();
        aclDefInst = ConfigurationFactory.getAccessDefInstance();
        // Boolean.getBoolean is true only when the property text equals "true", ignoring case; so
        // authentication stays on when the property is absent, empty or any other value.
        this.authEnabled = !Boolean.getBoolean("com.ibm.bi.config.authdisabled");
    }

    /**
     * A null argument is ignored, which keeps the access definition the factory supplied in the
     * constructor.
     */
    public void setAccessDefinition(AccessDefinition aclDef) {
        if (aclDef != null) {
            this.aclDefInst = aclDef;
        }
    }

    /**
     * Each overload forwards unchanged to the ConfigAuditLogging method with the matching
     * parameter types.
     */
    public void logAuditInfo(String endpoint, String status, String respCode, String respStr) {
        ConfigAuditLogging.logAudit(endpoint, status, respCode, respStr);
    }

    public void logAuditInfo(String endpoint, String status, String respStr) {
        ConfigAuditLogging.logAudit(endpoint, status, respStr);
    }

    public void logAuditInfo(String endpoint, String status, JsonObject reqObj) {
        ConfigAuditLogging.logAudit(endpoint, status, reqObj);
    }

    public void logAuditInfo(String endpoint, String status, JsonArray reqObjArray) {
        ConfigAuditLogging.logAudit(endpoint, status, reqObjArray);
    }

    /**
     * Passing a Response.Status picks the overload further down, which sets only the status; this
     * one wraps any other object as a 200 entity.
     */
    protected Response buildResponse(Object object) {
        CacheControl cc = new CacheControl();
        // must-revalidate tells caches to check back before reusing the copy; together with the
        // Last-Modified header this lets clients send conditional requests that checkPreconditions
        // can answer.
        cc.setMustRevalidate(true);
        cc.setNoTransform(false);
        return Response.ok(object).lastModified(lastModified).cacheControl(cc).build();
    }

    /**
     * The error message becomes the response body as plain text, with no cache headers.
     */
    protected Response buildFailedResponseMsg(Response.Status respStatus, String errMsg) {
        return Response.status(respStatus).entity(errMsg).build();
    }

    protected Response buildFailedResponse(Response.Status respStatus) {
        return Response.status(respStatus).build();
    }

    /**
     * check Preconditions against lastModified to see whether the content is modified
     * 
     * @return the precondition response if preconditions are met, otherwise null
     */
    protected Response checkPreconditions() {
        // When no JAX-RS Request has been injected or set, the method reports nothing to
        // short-circuit and the caller continues normally.
        if (request == null) {
            return null;
        }
        try {
            // evaluatePreconditions returns null when processing should continue, and a builder
            // (for example 304 Not Modified for an If-Modified-Since at or after lastModified)
            // when it should not; only that builder's response is returned. An exception is logged
            // at debug level and treated like null.
            Response.ResponseBuilder rb = request.evaluatePreconditions(lastModified);
            return (rb != null) ? rb.build() : null;
        } catch (Exception ex) {
            LOG.debug("exception when checkPreconditions with date '" + lastModified.toString() + "' - : ", ex);
        }

        return null;
    }

    /**
     * if we consider the direction need check user identity
     * 
     * @param dir
     * @return false if no need to check rid
     */
    protected boolean needCheckUserIdentify(String dir) {
        // Matches by prefix, with the trailing slash required: "expandconfig/abc" gives true,
        // while "expandconfig", "other" or null give false.
        if (dir != null) {
            if (dir.startsWith("expandconfig/"))
                return true;
        }

        return false;
    }

    /**
     * Lets a test supply the Request that checkPreconditions evaluates when JAX-RS injection is
     * absent.
     */
    public void setRequestForTest(Request req) {
        request = req;
    }

    // --------------------------------------------------------------------------//
    public RESTClient getCARESTClient() {
        // The client is built from the injected servlet request, so it is only usable inside a
        // request where servletRequest has been set.
        return RESTClientFactory.getInstance().getClient(servletRequest);
    }

    // --------------------------------------------------------------------------//
    /**
     * Get CA resource in String by calling restClient.get.<br>
     * 
     * @param pathInfo -- URL path of the resource
     * @return CA server response as string
     * @throws Exception
     */
    public Response getCAResourceAsString(String pathInfo) throws Exception { // returns JaxRs Response object
        // Untrusted form of the two-argument method below.
        return getCAResourceAsString(pathInfo, false); // bTrusted = false
    }

    // --------------------------------------------------------------------------//
    /**
     * Get CA resource in String by calling restClient.get.<br>
     * 
     * @param pathInfo -- URL path of the resource
     * @param bTrusted -- trusted (system) access to config-service
     * @return CA server response as string
     * @throws Exception
     */
    public Response getCAResourceAsString(String pathInfo, boolean bTrusted) throws Exception { // returns JaxRs
                                                                                                // Response object
        String logpathinfo = pathInfo.replaceAll("[\n\r\t]", "_");
        // A null pathInfo throws NullPointerException at the replaceAll above before any client is
        // created. Tabs and line breaks are replaced with underscores so each log entry stays on
        // one line.
        LOG.info("getCAResourceAsString - start - pathInfo={}", logpathinfo);

        try (RESTClient rest = getCARESTClient()) {
            // no-cache is set on every forwarded call so that the remote service's current data is
            // fetched.
            rest.setRequestHeader(BaseConfigResource.HTTPHEADER_CACHE_CONTROL, BaseConfigResource.HTTPHEADER_VALUE_NO_CACHE);

            // The result of makeTrusted is only logged; the call goes ahead even if it returned
            // false.
            if (bTrusted) {
                boolean res = rest.makeTrusted(CONFIG_SERVICE_NAME);
                LOG.debug("getCAResourceAsString - rest.makeTrusted('{}') return '{}'", CONFIG_SERVICE_NAME, res);
            }

            try {
                int rc = rest.getResource(pathInfo);
                String respStr = getResponseAsString(rest);
                // Response.status(int) throws for codes outside 100 to 599; that throw lands in
                // the catch below, which reads the code again and ends with 500.
                return Response.status(rc).entity(respStr).build();
            } catch (Exception ex) {
                LOG.error("getCAResourceAsString() - failed rest.getResource(pathInfo={}) with Exception: {}",
                        logpathinfo, ex);
                int rc = 0;
                Response result;
                try {
                    rc = rest.getResponseCode();
                    // fromStatusCode returns null for codes it does not list. For example, rc 0
                    // gives null, Response.status(null) throws, and the nested catch returns 500.
                    result = buildResponse(Response.Status.fromStatusCode(rc));
                } catch (Exception e) {
                    LOG.error("getCAResourceAsString - failed to get status code, exception {}", e);
                    result = buildResponse(Response.Status.INTERNAL_SERVER_ERROR);
                }
                return result;
            }
        } catch (Exception e) {
            LOG.error("getCAResourceAsString() - Failed to get rest client with exception: {}", e);
            // This outer catch covers client creation, header setup, makeTrusted and closing the
            // client, because the inner catches handle failures from the call itself.
            throw new RuntimeException(e);
        }
    }

    // --------------------------------------------------------------------------//
    // preferred call, returns Response statusCode and JsonObject entity
    // Get CA resource as JsonObject by calling restClient.get.
    // bTrusted requests trusted (system) access to config-service
    // --------------------------------------------------------------------------//

    public Response getCAResourceAsJson(String pathInfo, boolean bTrusted) throws Exception { // returns JaxRs
                                                                                              // Response object
        String logpathinfo = pathInfo == null ? null : pathInfo.replaceAll("[\n\r\t]", "_");
        // Unlike the string variant, a null pathInfo is allowed here and logged as null; the
        // client decides what to do with it.
        LOG.info("getCAResourceAsJson - start - pathInfo={}", logpathinfo);

        try (RESTClient rest = getCARESTClient()) {
            rest.setRequestHeader(BaseConfigResource.HTTPHEADER_CACHE_CONTROL, BaseConfigResource.HTTPHEADER_VALUE_NO_CACHE);

            if (bTrusted) {
                boolean res = rest.makeTrusted(CONFIG_SERVICE_NAME);
                LOG.debug("getCAResourceAsJson - rest.makeTrusted('{}') return '{}'", CONFIG_SERVICE_NAME, res);
            }

            int rc = 0;
            try {
                // The body is parsed as a JsonObject before the status is read, so a parse failure
                // goes to the outer catch and returns a response without the body.
                JsonObject resObj = rest.getResource(pathInfo, MediaType.APPLICATION_JSON);
                Response result;
                try {
                    rc = rest.getResponseCode();
                    // The parsed body is kept even when the status cannot be mapped; in that case
                    // it is sent with 500 instead of the remote code.
                    result = buildResponseStatusObject(Response.Status.fromStatusCode(rc), resObj);
                } catch (Exception e) {
                    LOG.error("getCAResourceAsJson - failed to get status code, exception {}", e);
                    result = buildResponseStatusObject(Response.Status.INTERNAL_SERVER_ERROR, resObj);
                }
                return result;
            } catch (Exception ex) {
                LOG.error("getCAResourceAsJson() - failed rest.getResource(pathInfo={}) with Exception: {}", logpathinfo,
                        ex);
                Response result;
                try {
                    // The response code is read again after a failed call; it maps to an empty
                    // response, or to 500 when it cannot be read or mapped.
                    rc = rest.getResponseCode();
                    result = buildResponse(Response.Status.fromStatusCode(rc));
                } catch (Exception e) {
                    LOG.error("getCAResourceAsJson - failed to get status code, exception {}", e);
                    result = buildResponse(Response.Status.INTERNAL_SERVER_ERROR);
                }
                return result;
            }
        } catch (Exception e) {
            LOG.error("getCAResourceAsJson() - Failed to get rest client with exception: {}", e);
            throw new RuntimeException(e);
        }
    }

    // --------------------------------------------------------------------------//
    // Update CA resource by calling com.ibm.bi.rest.RESTClient.updateResource
    // HTTP response status code and body result converted into a Response object, and output.
    // --------------------------------------------------------------------------//
    public Response updateCAResource(String pathInfo, JsonObject resource, boolean bTrusted) throws Exception {
        LOG.debug("updateCAResource - start - pathInfo={}", pathInfo);

        try (RESTClient rest = getCARESTClient()) {
            rest.setRequestHeader(BaseConfigResource.HTTPHEADER_CACHE_CONTROL, BaseConfigResource.HTTPHEADER_VALUE_NO_CACHE);

            if (bTrusted) {
                boolean res = rest.makeTrusted(CONFIG_SERVICE_NAME);
                LOG.debug("updateCAResource - rest.makeTrusted('{}') return '{}'", CONFIG_SERVICE_NAME, res);
            }
            try {
                // The JsonObject is sent as JSON, and the returned code rc is the remote status
                // used for the reply.
                int rc = rest.updateResource(pathInfo, MediaType.APPLICATION_JSON, resource);
                try {
                    // If the body cannot be read as a JsonObject, the remote status is kept and a
                    // fixed message replaces the body.
                    JsonObject resp = rest.getResponseAsJsonObject();
                    LOG.debug("updateCAResource() - return with status {}, response: {}", rc, resp);
                    return buildResponseStatusObject(Response.Status.fromStatusCode(rc), resp);
                } catch (Exception e1) {
                    LOG.error("updateCAResource() - failed to get response with status: {} , exception: ", rc, e1);
                    // When rc is not a listed status this throws too, which leaves through the
                    // catch below as 500.
                    return buildFailedResponseMsg(Response.Status.fromStatusCode(rc), "Unable to get response json object.");
                }

            } catch (Exception ex) {
                LOG.error("updateCAResource() - failed rest.updateResource() with Exception: {}", ex);
                return buildResponse(Response.Status.INTERNAL_SERVER_ERROR);
            }
        } catch (Exception e) {
            LOG.error("updateCAResource() - Failed to get rest client with exception: ", e);
            throw new RuntimeException(e);
        }
    }

    // --------------------------------------------------------------------------//
    // Create CA resource by calling com.ibm.bi.rest.RESTClient.createResource
    // HTTP response status code and body result converted into a Response object, and output.
    // --------------------------------------------------------------------------//
    public Response createCAResourceAsJsonArray(String pathInfo, JsonArray resources, boolean bTrusted)
            throws Exception {
        LOG.debug("createCAResourceAsJsonArray - start - pathInfo={}", pathInfo);

        try (RESTClient rest = getCARESTClient()) {
            rest.setRequestHeader(BaseConfigResource.HTTPHEADER_CACHE_CONTROL, BaseConfigResource.HTTPHEADER_VALUE_NO_CACHE);
            // Content-Type is set explicitly here, in addition to the content type carried by the
            // entity below.
            rest.setRequestHeader(BaseConfigResource.HTTPHEADER_CONTENT_TYPE, MediaType.APPLICATION_JSON);

            if (bTrusted) {
                boolean res = rest.makeTrusted(CONFIG_SERVICE_NAME);
                LOG.debug("createCAResourceAsJsonArray - rest.makeTrusted('{}') return '{}'", CONFIG_SERVICE_NAME, res);
            }

            try {
                // A null array throws here and, like a failed create, becomes 500 through the
                // catch below.
                HttpEntity entity = new StringEntity(resources.toString(), ContentType.APPLICATION_JSON);
                int rc = rest.createResource(pathInfo, entity);
                LOG.debug("createCAResourceAsJsonArray() - return with status {}", rc);
                try {
                    JsonArray resp = rest.getResponseAsJsonArray();
                    LOG.debug("createCAResourceAsJsonArray() - return with status {}, response : {}", rc, resp);
                    // For an unlisted rc, status(null) throws, and buildFailedResponseMsg in the
                    // nested catch throws the same way, so the catch below returns 500.
                    return Response.status(Response.Status.fromStatusCode(rc)).entity(resp).build();// build JsonArray
                                                                                                    // response

                } catch (Exception e1) {
                    LOG.error("createCAResourceAsJsonArray() - failed to get response with status: {} , exception: ",
                            rc, e1);
                    // The parser's exception message becomes the body in place of the JSON array.
                    return buildFailedResponseMsg(Response.Status.fromStatusCode(rc), e1.getMessage());
                }
            } catch (Exception ex) {
                LOG.error("createCAResourceAsJsonArray() - failed rest.createResource() with Exception: {}", ex);
                return buildResponse(Response.Status.INTERNAL_SERVER_ERROR);
            }
        } catch (Exception e) {
            LOG.error("createCAResourceAsJsonArray() - Failed to get rest client with exception: ", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Sets status and entity only, with no Last-Modified or cache-control headers.
     */
    protected Response buildResponseStatusObject(Response.Status respStatus, JsonObject object) {
        return Response.status(respStatus).entity(object).build();
    }

    /**
     * Used for error results, so the response has a status but no body.
     */
    protected Response buildResponse(Response.Status respStatus) {
        return Response.status(respStatus).build();
    }

    // request data returned to String
    public String getResponseAsString(RESTClient rest) throws Exception {
        try {
            // IOUtils.toString(InputStream) decodes with the platform default charset, so
            // non-ASCII text depends on the JVM setting.
            return IOUtils.toString(rest.getResponseStream());

        } catch (IOException ioe) {
            // Wrapped in an unchecked exception, so a read failure in getCAResourceAsString is
            // handled by its inner catch as a failed call.
            throw new RuntimeException(ioe);
        }
    }
    // --------------------------------------------------------------------------//

};
