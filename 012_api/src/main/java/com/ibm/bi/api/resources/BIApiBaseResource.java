package com.ibm.bi.api.resources;

import com.ibm.bi.api.BIApiException;
import com.ibm.bi.api.MessageKeys;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.http.util.HttpUtils;
import com.ibm.bi.platform.commons.shared.BIResource;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.StringJoiner;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.HeaderGroup;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class to abstract out common BI api resource operations into a common location. Note
 * that you need to extend this class and annotate it with the appropriate annotations, JAX-RS
 */
public class BIApiBaseResource extends BIResource {

  private static final Logger LOGGER = LoggerFactory.getLogger(BIApiBaseResource.class);

  /** Available request methods. */
  protected enum Method {
    POST, PUT, DELETE
  };

  public static final String BI_V1 = "/bi/v1/";
  protected static final String LOGIN_PATH = "/bi/v1/login";

  /** JAX-RS request */
  @Context
  protected Request request;

  /**
   * Response headers use by buildResponse(RESTClient,status,body). Populated by getResponse(path).
   */
  protected Header[] savedResponseHeaders = new Header[0];

  /** response headers to be ignored when propagating to the response. */
  protected static final HeaderGroup skipHeaders = new HeaderGroup();

  static {
    // copyHeaders never forwards hop-by-hop headers. It also skips Etag, Cache-Control and
    // Expires, so those reach the response only through addCacheHeaders, and Content-Length, as the
    // entity sent is re-serialized or merged and so not the upstream one.
    String[] headers = new String[] {"Connection", "Keep-Alive", "Proxy-Authenticate",
        "Proxy-Authorization", "TE", "Trailers", "Transfer-Encoding", "Upgrade", "Etag",
        "Cache-Control", "Expires", "Content-Length"};
    for (String header : headers) {
      skipHeaders.addHeader(new BasicHeader(header, null));
    }
  }

  public BIApiBaseResource() {}

  /**
   * Headers given here take precedence over the client's headers in buildResponse.
   */
  public BIApiBaseResource(HttpServletRequest httpServletRequest, Header[] responseHeaders) {
    this.httpServletRequest = httpServletRequest;
    this.savedResponseHeaders = responseHeaders;
  }

  /**
   * Any status below 301 counts as success, including 1xx and 300; 301 and above are errors.
   */
  protected boolean success(int status) {
    return status < Response.Status.MOVED_PERMANENTLY.getStatusCode();
  }

  /**
   * Build the response object from the RESTClient response, and additional entity (which will
   * override any entity content in the REST client response).
   * 
   * @param client
   * @param status
   * @param entity
   * @return response
   * @throws BIApiException
   */
  public Response.ResponseBuilder buildResponse(RESTClient client, int status, Object entity)
      throws BIApiException {
    // Only the returned status is mapped from 441 to 401. The checks below still use the original
    // value, so 441 takes the error branch.
    Response.ResponseBuilder builder = Response.status(fix441Status(status));
    // Saved headers win when present; otherwise the client's own response headers are copied.
    copyHeaders(builder,
        savedResponseHeaders.length > 0 ? savedResponseHeaders : client.getResponseHeaders());
    if (entity == null) {
      InputStream in = null;
      try {
        // A 204 gets no body. A Content-Type of exactly "application/json" is parsed as JSON; any
        // parameter, such as a charset, makes it not match. Otherwise the stream is passed on only
        // if Content-Length or Transfer-Encoding is present.
        if (success(status)) {
          // No body for NO_CONTENT (204) response codes
          if (Response.Status.NO_CONTENT.getStatusCode() == status) {
            // we're done
          } else if ("application/json"
              .equalsIgnoreCase(client.getResponseHeader("Content-Type"))) {
            builder.entity(client.getResponseAsJsonObject());
          } else if (null != client.getResponseHeader("Content-Length")
              || null != client.getResponseHeader("Transfer-Encoding")) {
            in = client.getResponseStream();
            if (in != null) {
              builder.entity(in);
            }
          }
        } else {
          // Error case, we will always propagate the error back as JSON
          builder.type("application/json").entity(buildErrorEntity(client));
        }
      } catch (IOException e) {
        throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
      }
    } else {
      builder.entity(entity);
    }
    // Cache headers come only from savedResponseHeaders, so a response built from client headers
    // alone carries none.
    return addCacheHeaders(builder);
  }

  /**
   * Given a RestClient which has a bad status code, extract the error information
   * 
   * @param client
   */
  JsonObject buildErrorEntity(RESTClient client) throws IOException {
    JsonObject entity = null;
    // if we get a bad status with an error body, simply pipe it through
    String errorResponse = client.getErrorResponseString();
    try {
      // Error text that parses as JSON is passed on as is. Anything else becomes {"error": text},
      // or {"error": "unknown"} when the text is blank.
      entity = JsonObject.parseString(errorResponse, true);
    } catch (IOException ioe) {
      // if we can't make error response to json, then create one
      entity = new JsonObject().set("error",
          StringUtils.isNotBlank(errorResponse) ? errorResponse : "unknown");
    }
    return entity;
  }

  /**
   * Map a 441 status to 401.
   * 
   * @param status
   * @return 401 when status == 441
   */
  private int fix441Status(int status) {
    return status == 441 ? Response.Status.UNAUTHORIZED.getStatusCode() : status;
  }

  /**
   * Extract cache related headers from the response headers and add them to the response builder.
   * 
   * @param builder
   * @return response builder.
   */
  protected Response.ResponseBuilder addCacheHeaders(Response.ResponseBuilder builder) {
    for (Header header : savedResponseHeaders) {
      if ("etag".equalsIgnoreCase(header.getName())) {
        builder.header("Etag", header.getValue());
      } else if ("cache-control".equalsIgnoreCase(header.getName())) {
        builder.header("Cache-Control", header.getValue());
      } else if ("expires".equalsIgnoreCase(header.getName())) {
        builder.header("Expires", header.getValue());
      }
    }
    return builder;
  }

  /**
   * Copy appropriate headers from the response to the response builder.
   * 
   * @param builder
   *          target builder.
   * @param responseHeaders
   */
  protected void copyHeaders(Response.ResponseBuilder builder, Header[] responseHeaders) {
    for (Header header : responseHeaders) {
      if (!skipHeaders.containsHeader(header.getName())) {
        builder.header(header.getName(), fixHeaderValue(header));
      }
    }
  }

  /**
   * Fix the value of the given header if needed. This method should be overridden by any subclasses
   * that use headers that need fixing.
   * 
   * @param header
   *          Header to fix
   * @return header value
   */
  protected String fixHeaderValue(Header header) {
    // The header name must match exactly, case included. The value becomes the caller's path plus
    // "/session", so "/bi" gives "/bi/session" and an unset path gives "/session".
    switch (header.getName()) {
      case "X-CAM-Location":
        return getPathValue() + "/session";
      default:
        return header.getValue();
    }
  }

  /**
   * Get a REST client to call the service for the current request.
   * 
   * @return REST client
   */
  public RESTClient getClient() {
    // Every client is tagged with X-BI-PATH; the methods below close it with try-with-resources.
    RESTClient client = RESTClientFactory.getInstance().getClient(httpServletRequest);
    client.setRequestHeader("X-BI-PATH", getPathValue());
    return client;
  }

  /**
   * Get the path value for the caller from the request attribute X-Original-URI.
   * 
   * @return Value for X-BI-PATH header.
   */
  public String getPathValue() {
    // This is read from a request attribute, not a header. When it is unset the result is "",
    // never null.
    String attr = (String) httpServletRequest.getAttribute("X-Original-URI");
    if (null == attr) {
      LOGGER.debug("X-Original-URI was not set.");
      return "";
    } else {
      return attr;
    }
  }

  @Override
  protected Response checkPreconditions() {
    return null;
  }

  @Override
  protected String generateEtagString() {
    return "";
  }

  /**
   * Return CAM passport if it exists, otherwise never return null.
   * 
   * @return camPassport cookie value if available
   */
  protected String getCAMPassport() {
    // Never returns null: without a "cam_passport" cookie the literal "dummy" is returned.
    Cookie[] cookies = httpServletRequest.getCookies();
    if (cookies != null) {
      for (Cookie cookie : cookies) {
        if ("cam_passport".equals(cookie.getName())) {
          return cookie.getValue();
        }
      }
    }
    LOGGER.debug("No passport cookie found.");
    return "dummy";
  }

  /**
   * Returns the CacheControl configuration for this service.
   * 
   * @return
   */
  protected CacheControl getCacheControl() {
    CacheControl cc = new CacheControl();
    cc.setMustRevalidate(true);
    cc.setNoTransform(false);
    return cc;
  }

  /**
   * Build the url based on the path segments and httpServletRequest query string.
   * 
   * @param segments
   *          path segments
   * @return URL string.
   */
  protected String buildURL(List<PathSegment> segments) {
    // Each segment is URL-encoded and joined under /bi/v1/, and the query string is appended as
    // received. For example, "content" and "folders" with "a=1" give "/bi/v1/content/folders?a=1";
    // no segments give "/bi/v1/".
    StringJoiner joiner = new StringJoiner("/", BI_V1, "");
    segments.forEach(segment -> {
      joiner.add(HttpUtils.urlEncode(segment.getPath()));
    });
    StringBuilder sb = new StringBuilder(joiner.toString());
    String queryString = httpServletRequest.getQueryString();
    if (StringUtils.isNotEmpty(queryString)) {
      sb.append("?").append(queryString);
    }

    LOGGER.debug("URL to call: {}", sb.toString()); //$NON-NLS-1$
    return sb.toString();
  }

  /**
   * Using a standard GET, retrieve the resource whose path is given.
   * 
   * @param path
   *          Resource to GET.
   * @return Response
   * @throws BIApiException
   */
  public Response getResponse(String path) throws BIApiException {
    try (RESTClient client = getClient()) {
      int status = client.getResource(path);
      if (success(status)) {
        JsonObject responseObj = client.getResponseAsJsonObject();
        // Saved only on success, and before buildResponse, which then copies these headers, cache
        // headers included.
        savedResponseHeaders = client.getResponseHeaders();
        // null, {} or a "data" key holding an empty array all become a bare 404 with no forwarded
        // headers.
        if (isResponseEmpty(responseObj)) {
          // an empty response is reported as not found
          return Response.status(Response.Status.NOT_FOUND).build();
        } else {
          // The entity passed here replaces the client's body, so subclasses shape the output only
          // through massageResponse.
          return buildResponse(client, status, massageResponse(responseObj)).build();
        }
      }
      return buildResponse(client, status, null).build();
    } catch (Exception e) {
      throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
    }
  }

  /**
   * Massage the response object. Extension should provide their own implementation to further
   * massage the response before returning it.
   * 
   * @param responseObj
   *          JsonObject
   * @return massaged JsonObject
   */
  protected Object massageResponse(Object responseObj) {
    return responseObj;
  }

  /**
   * A "data" value that is not an array, or is a non-empty array, counts as content.
   */
  private boolean isResponseEmpty(JsonObject response) {
    if (null == response) {
      return true;
    } else if (response.isEmpty()) {
      return true;
    } else if (response.containsKey("data")) {
      Object o = response.get("data");
      if (o instanceof JsonArray && ((JsonArray) o).isEmpty()) {
        return true;
      } else {
        return false;
      }
    }

    return false;
  }

  /**
   * Update the resource accessed from the path.
   * 
   * @param path
   *          Resource to perform operation on.
   * @param mediaType
   *          Media type of the content.
   * @param content
   *          Content of the resource to update.
   * @return response
   */
  protected Response updateResource(String path, String mediaType, JsonObject content) {
    try (RESTClient client = getClient()) {
      int status = client.updateResource(path, mediaType, content);
      if (success(status)) {
        // Any success status is reported as 204, so buildResponse forwards no body.
        status = Response.Status.NO_CONTENT.getStatusCode();
      }
      return buildResponse(client, status, null).build();
    } catch (IOException e) {
      // Only I/O failures are wrapped here; a BIApiException from buildResponse propagates with
      // its own status.
      throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
    }
  }

  /**
   * Delete a resource accessed from the path.
   * 
   * @param path
   *          Resource to perform operation on.
   * @return response
   */
  protected Response deleteResource(String path) {
    try (RESTClient client = getClient()) {
      int status = client.deleteResource(path, "application/json");
      if (success(status)) {
        status = Response.Status.NO_CONTENT.getStatusCode();
      }
      return buildResponse(client, status, null).build();
    } catch (IOException e) {
      throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
    }
  }
}
