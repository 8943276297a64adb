/*
 * Builds the current user's profile: the account record from the backend is enriched with
 * identity, capabilities, session and preferences from four further backend calls on the same
 * client. Responses are cached through ETags computed as a CRC32 of the user's CAM passport.
 * checkPreconditions runs before any backend call and can end the request early, and
 * addCacheHeaders stamps the same tag on outgoing responses.
 */
package com.ibm.bi.api.resources.session;

import com.ibm.bi.api.BIApiException;
import com.ibm.bi.api.MessageKeys;
import com.ibm.bi.api.resources.BIApiBaseResource;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;

import java.util.zip.CRC32;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public class BIApiUser extends BIApiBaseResource
{
    /**
     * The URL path to query a user's capabilities
     */
    private static final String CAPABILITIES_PATH = "/bi/v1/users/~/capabilities";
    private static final String IDENTITY_PATH = "/bi/v1/identity";
    private static final String ACCOUNT_PATH = "/bi/v1/me";
    private static final String PREFERENCES_PATH = "/bi/v1/users/~/preferences";

    public BIApiUser(HttpServletRequest servletRequest, HttpServletResponse servletResponse, Request request,
            UriInfo uriInfo)
    {
        // Fills the inherited context fields from the caller, since BIApiSession creates this
        // object with new.
        this.httpServletRequest = servletRequest;
        this.httpServletResponse = servletResponse;
        this.request = request;
        this.uriInfo = uriInfo;
    }
    
    /**
     * Add the user's identity, capabilities, session and preferences info to the response.
     * 
     * @throws BIApiException
     */
    private JsonObject addAccountInfo(RESTClient client, JsonObject response) throws BIApiException
    {
        try
        {
            // get the identity response and merge the data
            int status = client.getResource(IDENTITY_PATH);
            // The other three lookups run only when identity succeeds, and each of them is
            // optional: a failed one just leaves its key out of the response.
            if (success(status))
            {
                response.put("identity", client.getResponseAsJsonObject().get("data"));
                // get the capabilities
                status = client.getResource(CAPABILITIES_PATH);
                if (success(status))
                {
                    response.put("capabilities", client.getResponseAsJsonObject().get("userCapabilities"));
                }
                // get the session info
                status = client.getResource("/bi/v1/login");
                if (success(status))
                {
                    response.put("session", client.getResponseAsJsonObject());
                }
                // get the user preferences
                status = client.getResource("/bi/v1/users/~/preferences");
                if (success(status))
                {
                    response.put("preferences", client.getResponseAsJsonObject());
                }

            }
            // The _meta key is removed from the account record whether or not the identity call
            // succeeded.
            response.remove("_meta");
        }
        catch (Exception e)
        {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
        return response;
    }
    
    /**
     * Gets the currently logged on user. 
     * Gathers additional information on the user: capabilities, identity, session and preferences
     * 
     * @return user
     * @throws BIApiException
     */
    @Produces(MediaType.APPLICATION_JSON)
    @GET
    public Response getUser() throws BIApiException
    {
        // ETag generation is based on the user's CAM Passport
        Response p = checkPreconditions();
        // evaluatePreconditions returns a builder when the request's conditional headers match the
        // current tag, so an If-None-Match equal to it yields a not-modified response that is
        // returned without contacting the backend.
        if (p != null)
        {
            // cached response
            return p;
        }
        
        try (RESTClient client = getClient())
        {
            int status = client.getResource("/bi/v1/me");

            if (success(status))
            {
                // Headers are saved before the enrichment calls, so they are the ones from the /me
                // call, and only on success.
                savedResponseHeaders = client.getResponseHeaders();
                return buildResponse(client, status, addAccountInfo(client, client.getResponseAsJsonObject())).build();
            }

            // A failed /me call passes its status through with no body and no enrichment.
            return buildResponse(client, status, null).build();
        }
        catch (Exception e)
        {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

    @Override
    protected Response checkPreconditions()
    {
        // construct the entity tag
        javax.ws.rs.core.Response.ResponseBuilder builder = request
                .evaluatePreconditions(new EntityTag(generateEtagString()));
        if (null != builder)
        {
            return builder.build();
        }
        return null;

    }

    /**
     * A single checksum instance is shared by every request, which is why each use is locked on
     * it.
     */
    private static CRC32 crc = new CRC32();

    @Override
    protected String generateEtagString()
    {
        synchronized (crc)
        {
            // CRC32 accumulates across updates, so without the reset the tag would also depend on
            // passports hashed earlier.
            crc.reset();
            crc.update(getCAMPassport().getBytes());

            // getValue holds the unsigned 32-bit checksum, so the tag is a decimal from 0 to
            // 4294967295, and the same passport always gives the same tag.
            return Long.toString(crc.getValue());
        }
    }

    @Override
    protected Response.ResponseBuilder addCacheHeaders(Response.ResponseBuilder builder)
    {
        // The tag is recomputed from the passport so it matches what checkPreconditions compares
        // against. An Expires value of -1 is not a valid date, which HTTP caches treat as already
        // expired.
        return builder.tag(new EntityTag(generateEtagString()))
                .header("Expires", "-1")
                .cacheControl(getCacheControl());
    }
}
