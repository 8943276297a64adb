package com.ibm.bi.notification.resources;

import com.ibm.bi.notification.application.NotificationException;
import com.ibm.bi.notification.models.BaseModel;
import com.ibm.bi.notification.utils.NotificationMessageKeys;
import com.ibm.bi.notification.utils.NotificationService;
import com.ibm.bi.platform.commons.shared.BIResource;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for REST resources. The request and response are injected by JAX-RS for each call.
 */
public abstract class BaseResource extends BIResource
{
  private final static Logger logger = LoggerFactory.getLogger(BaseResource.class);


  @Context
  protected HttpServletRequest request;

  @Context
  protected HttpServletResponse response;


  /**
   * Returns the passport from the cookie
   *
   * @return the passport or null if not found
   */
  protected String getPassport()
  {
    // getCookies returns null when the request has no cookies. That case must be handled before
    // looping.
    Cookie[] cookies = request.getCookies();
    if (cookies == null)
    {
      return null;
    }
    for (Cookie cookie : cookies)
    {
      // The name match ignores case. If several cookies match, the first one wins.
      if (cookie.getName().equalsIgnoreCase("cam_passport"))
      {
        return cookie.getValue();
      }
    }
    return null;
  }

  /**
   * Returns the xsrf token from the cookie
   *
   * @return the token or null if not found
   */
  protected String getXsrfToken()
  {
    Cookie[] cookies = request.getCookies();
    if (cookies == null)
    {
      return null;
    }
    for (Cookie cookie : cookies)
    {
      // The name match ignores case. If several cookies match, the first one wins.
      if (cookie.getName().equalsIgnoreCase("XSRF-TOKEN"))
      {
        return cookie.getValue();
      }
    }
    return null;
  }

  /**
   * Return the request
   *
   * @return the request
   */
  protected HttpServletRequest getHttpRequest()
  {
    return request;
  }

  /**
   * Return the response
   *
   * @return the response
   */
  protected HttpServletResponse getHttpResponse()
  {
    return response;
  }


  /**
   * Create a response based on a status
   *
   * @param status the status
   *
   * @return the response structure
   */
  protected Response getResponse(
      Response.Status status
      )
  {
    return Response.status(status).build();
  }

  protected Response getPOSTResponse(BaseModel model, String path) throws NotificationException
  {
    try
    {
      // path must parse as a URI, or this becomes an unexpected_error NotificationException.
      URI uri = new URI(path);
      // created() produces 201 with path as the Location header and the model as the body.
      return Response.created(uri).entity(model).build();
    }
    catch (URISyntaxException e)
    {
      logger.error("Failed to POST resource: {}\n{}", e.getMessage());
      throw new NotificationException(NotificationMessageKeys.unexpected_error, e);
    }
  }


  protected void addResponseHeader(String name, String value)
  {
    response.addHeader(name, value);
  }


  /**
   * Convenience method to add cookie to the reponse object
   *
   * @param key the name of cookie
   * @param val the value of cookie
   * @param age max lifetime of the cookie
   */
  protected void addCookie(String key
      , String val
      , int age
      )
  {
    Cookie cookie = new Cookie(key, val);
    // Servlet semantics apply: age in seconds, negative means a session cookie, 0 deletes it.
    cookie.setMaxAge(age);
    // Scoped to the context root, so the cookie is sent for every path under the application.
    cookie.setPath(NotificationService.getContextRoot());
    response.addCookie(cookie);
  }


  /**
   * Convenience method to delete a cookie
   *
   * @param key the name of the cookie
   */
  protected void deleteCookie(String key)
  {
    Cookie expire = new Cookie(key, "");
    // Max age 0 asks the client to drop the cookie at once.
    expire.setMaxAge(0);
    expire.setPath(NotificationService.getContextRoot());
    response.addCookie(expire);
  }


  /**
   * Method to extract a parameter from the http request object
   *
   * @param paramName the param name to extract
   * @return the parameter (or the default if not set)
   */
  @SuppressWarnings("unchecked")
  protected <T> T getParameter( String paramName, T defaultVal)
  {
    // defaultVal must not be null, because its class decides how the value is parsed. Only
    // Boolean, String, Long and Integer are parsed. Any other type returns defaultVal unchanged.
    Class<? extends Object> type = defaultVal.getClass();
    Map<String, String[]> params = getHttpRequest().getParameterMap();

    if (type.equals(Boolean.class))
    {
      // Boolean.valueOf gives true only for "true", ignoring case. Any other present value gives
      // false.
      return (T) (params.containsKey(paramName) ? Boolean.valueOf(getHttpRequest().getParameter(paramName)) : defaultVal);
    }
    else if (type.equals(String.class))
    {
      return (T) (params.containsKey(paramName) ? String.valueOf(getHttpRequest().getParameter(paramName)) : defaultVal);
    }
    else if (type.equals(Long.class))
    {
      // A non-numeric value throws NumberFormatException. For example, getParameter("max", 100L)
      // gives 20L for ?max=20 and 100L when max is absent.
      return (T) (params.containsKey(paramName) ? Long.valueOf(getHttpRequest().getParameter(paramName)) : defaultVal);
    }
    else if (type.equals(Integer.class))
    {
      return (T) (params.containsKey(paramName) ? Integer.valueOf(getHttpRequest().getParameter(paramName)) : defaultVal);
    }

    return defaultVal;
  }
}
