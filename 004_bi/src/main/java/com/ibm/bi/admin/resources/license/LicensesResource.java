/*
 * Serves license-usage endpoints. It fetches usage data from a content manager REST service
 * through CmRest, then adds per-tenant owned-license counts kept in a configuration parameter. The
 * constructor picks the tenant-specific parameter before any handler runs, so each handler,
 * addOwnedLicenses and the ETag helpers share the same licensesOwned field. Summary and refresh
 * responses join the upstream ETag and the parameter's ETag as "upstreamTag-configTag", and
 * setETag splits an incoming tag the same way. The details endpoint passes the upstream body and a
 * few headers through with no owned counts added.
 */
package com.ibm.bi.admin.resources.license;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.resources.BaseResource;
import com.ibm.bi.admin.core.utils.CmRest;
import com.ibm.bi.admin.core.utils.ConfigurationParameter;
import com.ibm.bi.admin.core.utils.HttpUtils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.rs.IAdminFilter;
import com.ibm.bi.rs.ICapabilitiesFilter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriBuilder;

@Path("/licenses")
@Api(value="/Licenses", description="Admin licenses service actions")
public class LicensesResource extends BaseResource
{
    private static final String ENDPOINT_PATH_LICENSES_DETAILS = "/licences/details";
    private static final String ENDPOINT_PATH_LICENSES_OWNED = "/licenses/owned";
    /**
     * Highest level index extractOwnedLicenses keeps, so the owned array has MAX_LICENSE_LEVEL + 1
     * slots: indices 0 through 3.
     */
    private static final int MAX_LICENSE_LEVEL = 3;
    private static final String CONFIG_LICENSES = "Admin.LicensesOwned";
    private static final String QP_TENANT = "tenant";
    /**
     * Owned counts used when no configuration value exists, one zero per level 0..3; if parsing
     * ever failed, jsonArray would give an empty array instead, and addOwnedLicenses would then
     * report 0 for every level.
     */
    private static final JsonArray CONFIG_LICENSES_DEFAULT = jsonArray("[0, 0, 0, 0]");
    /**
     * Only these upstream headers are copied onto a successful details response; all other
     * upstream headers are dropped.
     */
    private static final String[] COPY_RESPONSE_HEADERS = new String[] { "content-type", "content-language", "content-disposition" };
    private static final String PROP_OWNED = "owned";
    private static final String PROP_LEVEL = "level";
    private static final String PROP_LICENSES = "licenses";
    
    /**
     * Owned counts indexed by license level. initLicensesOwned sets it, addOwnedLicenses and the
     * ETag helpers read it, and updateOwnedLicenses replaces it.
     */
    private ConfigurationParameter<JsonArray> licensesOwned;
    private EndpointProperty endPoint = null;
    
    public LicensesResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest) throws Exception
    {
        super(servletRequest, jaxrsRequest);
        this.endPoint = new EndpointProperty("GET", "/licenses");
        // Resolves the tenant-specific parameter here, so licensesOwned is already set when any
        // handler or helper reads it.
        initLicensesOwned(endPoint);
    }
    
    /**
     * Leaves licensesOwned null, so initLicensesOwned must run before any handler or helper that
     * reads it.
     */
    LicensesResource()
    {
        super();
    }
    
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ICapabilitiesFilter(capabilities = {"canUseCapabilitiesTool"})
    @ApiOperation(value = "Returns summary information of license use")
    public Response getLicenseSummary(@ApiParam(value = "tenant id") @QueryParam(QP_TENANT) String tenantForSwagger) throws Exception
    {
        this.endPoint = new EndpointProperty("GET", "/licenses");
        try(CmRest rest = createCmRest())
        {
            ResponseBuilder builder;
            EntityTag etag = HttpUtils.getRequestETag(httpServletRequest);
            // Turns the client's combined tag into the upstream-only part before the request, so
            // the upstream service can answer 304 itself.
            setETag(rest, etag);
            int status = rest.getResource(getSummaryUri(false));
            // A 304 can only come back when setETag forwarded a tag, and that needs the
            // owned-count part to match the current configuration; a change to owned counts
            // therefore forces a full 200 answer.
            if (status == HttpServletResponse.SC_NOT_MODIFIED)
            {
                builder = Response.notModified(etag);
            }
            else if (status == HttpServletResponse.SC_OK)
            {
                JsonObject data = rest.getResponseAsJsonObject();
                // Adds an "owned" value to each upstream license entry before the body is
                // returned.
                addOwnedLicenses(data);
                builder = Response.ok(data);
                builder.tag(createResponseEtag(rest));
            }
            else if (status == HttpServletResponse.SC_FORBIDDEN)
            {
                throw new HttpException(status, new Message(MessageKeys.ACCESS_DENIED));
            }
            else
            {
                // Any other status is passed on with no body and no cache-control headers.
                return Response.status(status).build();
            }
            return HttpUtils.cacheControl(builder).build();
        }
    }
    
    @POST
    @ICapabilitiesFilter(capabilities = {"canUseCapabilitiesTool"})
    @ApiOperation(value = "refresh license report")
    public Response refreshLicenses(@ApiParam(value = "tenant id") @QueryParam(QP_TENANT) String tenantForSwagger) throws Exception
    {
        this.endPoint = new EndpointProperty("POST", "/licenses");
        //perform a get operation using cmRest
        //set the response to an ok response
        try(CmRest rest = createCmRest())
        {
        	// Asks upstream to recompute via refresh=true. No client ETag is forwarded, so no 304
        	// branch is needed here.
        	int status = rest.getResource(getSummaryUri(true));
        	if (status == HttpServletResponse.SC_OK)
        	{
        		JsonObject data = rest.getResponseAsJsonObject();
        		addOwnedLicenses(data);
        		ResponseBuilder builder = Response.ok(data);
        		builder.tag(createResponseEtag(rest));
        		return HttpUtils.cacheControl(builder).build();
        	}
        	else if (status == HttpServletResponse.SC_FORBIDDEN)
        	{
        		throw new HttpException(status, new Message(MessageKeys.ACCESS_DENIED));
        	}
        	else
        	{
        		return Response.status(status).build();
        	}
        }
    }
    
    @PUT
    @Path("/owned")
    @IAdminFilter
    @Consumes(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Update owned license count")
    public Response updateOwnedLicenses(@ApiParam(value = "tenant id") @QueryParam(QP_TENANT) String tenantForSwagger,
                                        @ApiParam(required = true, value = "Object specifying number of licenses owned."
                                                                         + "<p>Format:"
                                                                         + "<pre> {\n"
                                                                         + "    \"licenses\": [\n"
                                                                         + "       {\n"
                                                                         + "          \"level\": 0,\n"
                                                                         + "          \"owned\": 123\n"
                                                                         + "       },\n"
                                                                         + "       ...\n"
                                                                         + "    ]\n"
                                                                         + " }</pre>") JsonObject data)
        throws Exception
    {
        this.endPoint = new EndpointProperty("PUT", "/licenses/owned");
        // Null means the body was malformed or an entry lacked "owned"; partial data is never
        // stored.
        JsonArray owned = extractOwnedLicenses(data);
        if (owned == null)
        {
            throw new HttpException(HttpServletResponse.SC_BAD_REQUEST, new Message(MessageKeys.BAD_DATA));
        }
        // Replaces the whole array: levels missing from the request become 0, because
        // extractOwnedLicenses starts from all zeros.
        this.licensesOwned.update(owned);
        return Response.noContent().build();
    }
    
    @GET
    @Path("/details")
    @ICapabilitiesFilter(capabilities = {"canUseCapabilitiesTool"})
    @ApiOperation(value = "Returns detailed license use information")
    public Response getDetails(@ApiParam(value = "tenant id") @QueryParam(QP_TENANT) String tenantForSwagger,
                               @ApiParam(value = "license level to return details for") @QueryParam("level") int levelForSwagger) throws Exception
    {
        this.endPoint = new EndpointProperty("GET", "/licences/details");
        try(CmRest rest = createCmRest())
        {
            EntityTag etag = HttpUtils.getRequestETag(httpServletRequest);
            if (etag != null)
            {
                // The details tag is forwarded unchanged; unlike the summary tag, it has no
                // owned-count part to strip.
                rest.setEtag(etag.getValue());
            }
            int status = rest.getResource(getDetailsUri());
            // The status mirrors upstream, including 304, and the upstream ETag is attached
            // whatever the status.
            ResponseBuilder builder = Response.status(status);
            String s = HttpUtils.unquoteString(rest.getResponseHeader("ETag"));
            if (s != null)
            {
                builder.tag(new EntityTag(s));
            }
            
            // Body and selected headers are copied only on 200; other statuses return no body.
            if (status == HttpServletResponse.SC_OK)
            {
                copyResponseHeaders(builder, rest);
                copyContent(builder, rest);
            }
            return HttpUtils.cacheControl(builder).build();
        }
    }
    
    /*
     * Initializes the licensesOwned field.
     * If the requestor is a system or tenant admin, then the tenant id from the request
     * query parameter will be used to initialize the field.  
     * Otherwise it will be the tenant id associated with the requestor.
     */
    protected void initLicensesOwned(EndpointProperty endPoint) throws Exception
    {
        StringBuilder configParamName = new StringBuilder(CONFIG_LICENSES);
        String tenant = null;
        // Admins may target any tenant through the query parameter; everyone else is limited to
        // their own tenant ID.
        if(this.getIdentity(endPoint).isSysOrTenantAdmin())
        {
            tenant = queryParams.getString(QP_TENANT);
        }
        else
        {
            tenant = this.getIdentity(endPoint).getTenantID();
        }
        // A null or empty tenant uses the base name "Admin.LicensesOwned"; tenant "t1" gives
        // "Admin.LicensesOwned.t1".
        if (tenant != null && !tenant.isEmpty())
        {
            configParamName.append('.').append(tenant);
        }
        licensesOwned  = new ConfigurationParameter<JsonArray>(httpServletRequest, configParamName.toString(), CONFIG_LICENSES_DEFAULT);
    }

    protected String getSummaryUri(boolean refresh)
    {
        // For example, refresh=true and tenant=t1 give "licenses/summary?refresh=true&tenant=t1";
        // with neither, the result is just "licenses/summary".
        UriBuilder uriBuilder = UriBuilder.fromPath("licenses/" + "summary");
        if (refresh)
        {
            uriBuilder.queryParam("refresh", true);
        }
        String tenant = this.queryParams.getString(QP_TENANT);
        if (tenant != null)
        {
            uriBuilder.queryParam(QP_TENANT, tenant);
        }
        return uriBuilder.build().toString();
    }

    protected String getDetailsUri()
    {
        UriBuilder uriBuilder = UriBuilder.fromPath("licenses");
        // A missing level falls back to -1 and is always sent, so a request with no parameters
        // becomes "licenses?level=-1".
        long level = this.queryParams.getLong("level", -1L);
        uriBuilder.queryParam(PROP_LEVEL, level);
        String tenant = this.queryParams.getString(QP_TENANT);
        if (tenant != null)
        {
            uriBuilder.queryParam(QP_TENANT, tenant);
        }
        return uriBuilder.build().toString();
    }

    private void copyContent(ResponseBuilder builder, CmRest rest) throws IOException
    {   
        builder.entity(rest.getResponseAsString());
    }

    private void copyResponseHeaders(ResponseBuilder builder, CmRest rest)
    {
        for (String header : COPY_RESPONSE_HEADERS)
        {
            String value = rest.getResponseHeader(header);
            if (value != null)
            {
                builder.header(header, value);
            }
        }
    }

    private void setETag(CmRest rest, EntityTag etag)
    {
        if (etag == null)
        {
            return;
        }
        String s = etag.getValue();
        // Splits on the last hyphen because the upstream part may itself contain hyphens:
        // "abc-12-7" gives upstream "abc-12" and config part "7". If the config part doesn't match
        // the current parameter ETag, no tag is forwarded.
        int n = s.lastIndexOf('-');
        if (n == -1)
        {
            return;
        }
        if (s.substring(n + 1).equals(this.licensesOwned.getETAG()))
        {
            rest.setEtag(s.substring(0, n));
        }
    }

    private EntityTag createResponseEtag(CmRest rest)
    {
        String s = HttpUtils.unquoteString(rest.getResponseHeader("ETag"));
        // Builds the same "upstream-config" form that setETag later splits, so a client's next
        // conditional request can be checked against both parts.
        return new EntityTag(s + '-' + this.licensesOwned.getETAG());
    }

    public JsonArray extractOwnedLicenses(JsonObject data)
    {
        JsonArray result = new JsonArray();
        // Fills one zero per level so levels absent from the request end up as 0.
        for (int i = 0; i < MAX_LICENSE_LEVEL + 1; i++)
        {
            result.add(0L);
        }
        // Any exception in parsing, such as a ClassCastException from a non-object entry, makes
        // the whole method return null.
        try
        {
            for (Object o : data.getArray(PROP_LICENSES))
            {
                JsonObject license = (JsonObject) o;
                int level = license.getLong(PROP_LEVEL).intValue();
                if (level < 0)
                {
                    // A negative level is skipped and leaves every slot as it was.
                    continue;//ignore negative levels
                }
                Long owned = license.getLong(PROP_OWNED);
                if (owned == null)
                {
                    // A single entry without "owned" rejects the whole request.
                    return null;
                }
                // A later entry for the same level overwrites an earlier one. For example,
                // {"licenses":[{"level":2,"owned":5}]} gives [0,0,5,0].
                result.set(level, owned);
            }
            return result;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    protected void addOwnedLicenses(JsonObject obj)
    {
        // The stored array may be shorter than the levels upstream reports. With owned [0,10,0,0],
        // an entry at level 1 gets 10, and entries at level 7 or -1 get 0.
        JsonArray owned = this.licensesOwned.get();
        for (Object o : obj.getArray(PROP_LICENSES))
        {
            JsonObject license = (JsonObject) o;
            int level = license.getLong(PROP_LEVEL).intValue();
            Long value = 0L;
            if (level >= 0 && level < owned.size())
            {
                value = owned.getLong(level);
            }
            license.put(PROP_OWNED, value);
        }
    }
    
    /**
     * Creates a new client per call; each handler closes it through try-with-resources.
     */
    protected CmRest createCmRest()
    {
        return new CmRest(this.httpServletRequest);
    }
    
    private static JsonArray jsonArray(String value)
    {
        try
        {
            return JsonArray.parseString(value, false);
        }
        catch(IOException e)
        {
            //The exception should never be thrown for the supplied string
            return new JsonArray();
        }
    }

}
