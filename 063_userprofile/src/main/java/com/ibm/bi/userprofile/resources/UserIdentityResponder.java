/*
 * Builds the identity responses on top of Responder. Each one gets a "Vary: Cookie" header, and
 * every cache-control header is replaced with one allowing one hour (3600 seconds) for both
 * max-age and s-maxage.
 */
package com.ibm.bi.userprofile.resources;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.restful.Responder;
import com.ibm.bi.soap.services.SoapContext;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

public class UserIdentityResponder extends Responder {

    public UserIdentityResponder(SoapContext soapContext, Request request) {
        super(soapContext, request);
    }

    private ResponseBuilder addVaryHeader(ResponseBuilder builder){
        // The body depends on who is calling, so caches must key on the Cookie header as well as
        // the URL.
        return builder.header("Vary","Cookie");
    }

    public Response cmQueryResponse(JsonObject data, boolean allowNotFound){
        // Responder's queryResponse builds the response, and this adds Vary before building.
        return addVaryHeader(super.queryResponse(data, allowNotFound)).build();
    }

    @Override
    protected CacheControl createCC(boolean isPrivate){
        CacheControl cc = new CacheControl();
        // max-age and s-maxage are in seconds, so 3600 lets both browsers and shared caches reuse
        // a response for one hour.
        cc.setNoTransform(false);
        cc.setMaxAge(3600);
        cc.setSMaxAge(3600);
        return cc;
    }

    @Deprecated
    public Response fullResponse(JsonObject result, boolean allowNotFound){
        // The response is built with the same cache control and Vary header as internalResponse,
        // and the SOAP context state is saved onto it.
        return soapContext.saveState(addVaryHeader(Response.ok(result).cacheControl(createCC(true)))).build();
    }

    public Response internalResponse(JsonObject result, boolean allowNotFound){
        return soapContext.saveState(addVaryHeader(Response.ok(result).cacheControl(createCC(true)))).build();
    }
}
