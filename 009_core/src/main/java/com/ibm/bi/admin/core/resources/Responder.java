package com.ibm.bi.admin.core.resources;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.SoapContext;

import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Convert CM responses to JAX-RS responses with proper etag handling.
 *
 */
public class Responder {
  private SoapContext soapContext;
  private Request request;

  private static final Logger LOGGER = LoggerFactory.getLogger(Responder.class);

  public Responder(SoapContext soapContext, Request request) {
    this.soapContext = soapContext;
    this.request = request;
  }

  /** Converts a CM query result to a Response, handling if-not-modified cases.
   *
   * @return If the data contains a CACHE_VALIDATOR matching the request's
   *         "If-None-Match" header, will return a "Not Modified" status,
   *         with the etag set.<br/>
   *         Else if there are no matching objects, will return an "Not Found" status
   *         (if allowNotFound is true), or an "OK" status (if allowNotFound is false).<br/>
   *         Otherwise, will return an "OK" status and a JsonObject entity having
   *         a JsonArray named "data" containing the objects.
   */
  public Response cmQueryResponse(JsonObject data, boolean allowNotFound) {
    // Decode the special "cacheValidator" return values.
    Response.ResponseBuilder rsp = null;
    String cacheValidator = data.getString(ContentManager.CACHE_VALIDATOR);
    // "GONE" gives 410 with no etag. "NOT_SUPPORTED" is treated like having no validator, so the
    // data is returned without an etag.
    if ("GONE".equals(cacheValidator)) {
      // Object no longer exists
      rsp = Response.status(Response.Status.GONE);
      cacheValidator = null;
    } else if ("NOT_SUPPORTED".equals(cacheValidator)) {
      cacheValidator = null;
    }

    // Determine if a "Not Modified" response should be returned.
    EntityTag etag = null;
    if (cacheValidator != null) {
      // Calls evaluatePreconditions() to check the "If-None-Match" headers.
      etag = new EntityTag(cacheValidator);
      // Returns null when the If-None-Match header does not match, in which case the data is sent
      // with this etag. Otherwise it returns a 304 builder.
      rsp = request.evaluatePreconditions(etag);
    }

    // No "Not Modified" reply. Return the data.
    if (rsp == null) {
      JsonArray objects = data.getArray("objects");
      JsonObject entity = new JsonObject();
      entity.put("data", objects);
      // objects must be non-null. A 404 still carries the entity with an empty "data" array.
      if (objects.size() == 0 && allowNotFound) {
        rsp = Response.status(Response.Status.NOT_FOUND);
      } else {
        rsp = Response.ok();
      }
      rsp.entity(entity).cacheControl(createCC());
    }

    // Add the ETag value to the HTTP Header. In this case:
    //  - do this on both "OK" and "Not Modified" responses.
    //  - However, if the cacheValidator is "GONE", send no etag.
    if (etag != null) rsp = rsp.tag(etag);

    return soapContext.saveState(rsp).build();
  }
  
  /**
   * Private and must-revalidate keep shared caches from storing the reply and make clients
   * revalidate with the etag once it is stale.
   */
  public static CacheControl createCC() {
    CacheControl cc = new CacheControl();
    cc.setPrivate(true);
    cc.setMustRevalidate(true);
    cc.setNoTransform(false);
    return cc;
  }

  public Response cmAddResponse(JsonObject data) {
    String uri = "";
    try {
      // A missing link leaves the Location header empty. Only NullPointerException is caught.
      uri = (String) data.getObject("_meta").getObject("links").getObject("self").get("url");
    }catch (NullPointerException npe){
      LOGGER.debug(npe.getMessage(), npe);
    }
    return soapContext.saveState (Response.status(Response.Status.CREATED).header("Location", uri)).build();
  }

  public Response cmAddResponse(JsonArray data) {
    String uri = "";
    try {
      uri = (String) data.getObject(0).getObject("_meta").getObject("links").getObject("self").get("url");
    }catch (NullPointerException npe){
      LOGGER.debug(npe.getMessage(), npe);
    }

     // Only the first object supplies the entity and the Location.
     return soapContext.saveState (Response.status(Response.Status.CREATED).entity(data.get(0)).header("Location", uri)).build();
  }


  public Response cmDeleteResponse(Long count) {
    JsonObject result = new JsonObject();
    result.put("count", count);
    return soapContext.saveState (Response.ok (result)).build();
  }

  /**
   * The data is ignored, and updates always answer 204.
   */
  public Response cmUpdateResponse(JsonArray data) {
    return noContent();
  }

  public Response cmUpdateResponse(JsonObject data) {
    return noContent();
  }
  
  /** Returns a No Content reply. */
  public Response noContent() {
    return soapContext.saveState (Response.noContent()).build();
  }
}
