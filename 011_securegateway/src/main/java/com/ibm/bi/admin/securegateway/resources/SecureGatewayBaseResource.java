/*
 * Base JAX-RS resource that forwards admin calls to a Secure Gateway REST service and turns the
 * replies into JAX-RS responses or JSON. Each call builds a URL from SecureGatewayConfiguration
 * and opens a RESTClient in try-with-resources. It sets no-cache and authorization headers, then
 * reads the status and body before the client closes. Six SG request helpers are built over one
 * shared CMRequest, set either by the constructor or by updateSecureGatewayBaseResource. Helpers
 * for path building and for encoding or reading secure-key credentials complete the class.
 */
package com.ibm.bi.admin.securegateway.resources;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.resources.BaseResource;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.admin.core.resources.UserCapabilities;
import com.ibm.bi.admin.core.utils.CredentialHelper;
import com.ibm.bi.admin.core.utils.JsonUtils;
import com.ibm.bi.admin.securegateway.configuration.SecureGatewayConfiguration;
import com.ibm.bi.admin.securegateway.request.CMRequest;
import com.ibm.bi.admin.securegateway.request.SGAdminRequest;
import com.ibm.bi.admin.securegateway.request.SGClientRequest;
import com.ibm.bi.admin.securegateway.request.SGDestinationRequest;
import com.ibm.bi.admin.securegateway.request.SGRequest;
import com.ibm.bi.admin.securegateway.request.SGSecurKeyRequest;
import com.ibm.bi.admin.securegateway.request.SGStatusRequest;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureGatewayBaseResource extends BaseResource {
  
	 private static final Logger LOG = LoggerFactory.getLogger(SecureGatewayBaseResource.class);

   /**
    * The six helper fields below are all built over this one CMRequest, so replacing it without
    * rebuilding them leaves them bound to the previous instance.
    */
   protected CMRequest m_cmRequest;
   protected SGRequest m_sgRequest;
   protected SGDestinationRequest m_destRequest;
   protected SGClientRequest m_clientRequest;
   protected SGSecurKeyRequest m_securkeyRequest;
   protected SGStatusRequest m_statusRequest;
   protected SGAdminRequest m_sgAdminRequest;
	 
	 // key of the secure key inside the encoded credential
   private static final String SECUREKEY = "secureKey";
	 
	 /**
	  * Leaves every request helper field null until updateSecureGatewayBaseResource assigns them.
	  */
	 public SecureGatewayBaseResource() {}
	 
	 public SecureGatewayBaseResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest) throws Exception
	 {
		super(servletRequest, jaxrsRequest);

    // cm, queryParams and getTrustedCM come from BaseResource, so they are read only after super
    // has run; the single CMRequest built here is then shared by every helper.
    m_cmRequest = new CMRequest(cm, queryParams, getTrustedCM());
    m_sgRequest = new SGRequest(m_cmRequest);
		m_destRequest = new SGDestinationRequest(m_cmRequest);
		m_clientRequest = new SGClientRequest(m_cmRequest);
    m_securkeyRequest = new SGSecurKeyRequest(m_cmRequest);
    m_statusRequest = new SGStatusRequest(m_cmRequest);
    m_sgAdminRequest = new SGAdminRequest(m_cmRequest);
	 }

	 /**
	  * Re-initializes this resource for the current HTTP request.
	  * 
	  * @param servletRequest
	  * @param jaxrsRequest
	  * @param cmRequest
	  * @param capabilities
	  * @param cmM
	  * @throws Exception
	  */
	 public void updateSecureGatewayBaseResource(HttpServletRequest servletRequest, Request jaxrsRequest, CMRequest cmRequest, UserCapabilities capabilities, ContentManager cmM) throws Exception
	 {
		 // Base state is refreshed first, then each helper is rebuilt around the passed cmRequest
		 // so none keeps the previous request's instance.
		 updateBaseResource(servletRequest, jaxrsRequest);

      this.m_cmRequest = cmRequest;
      m_sgRequest = new SGRequest(m_cmRequest);
      m_destRequest = new SGDestinationRequest(m_cmRequest);
      m_clientRequest = new SGClientRequest(m_cmRequest);
      m_securkeyRequest = new SGSecurKeyRequest(m_cmRequest);
      m_statusRequest = new SGStatusRequest(m_cmRequest);
      m_sgAdminRequest = new SGAdminRequest(m_cmRequest);

    //member variable of BaseResource must be updated
      this.userCapabilities = capabilities;
		  this.cm = cmM;
		
	 }
	 
	/**
	 * Builds the text used when logging a POST body: a null resource gives "empty!". For a path
	 * containing "destinations" with a non-empty serverCert array, the logged object carries an
	 * empty serverCert instead. For example {"name":"d1","serverCert":["..."]} is logged as
	 * {"name":"d1","serverCert":[]}.
	 */
	protected String getPostPayloadForLog(String pathInfo, JsonObject resource) {
		String outMsg = (resource != null) ? resource.toString() : "empty!";
		// if rest requesting to onboard a destination , remove any certificates
		if (resource != null && pathInfo != null && pathInfo.contains("destinations")) {
			JsonArray certArray = (JsonArray) resource.get("serverCert");
			if (certArray != null && certArray.size() > 0) {
				JsonObject outRes = new JsonObject(resource);
				outRes.put("serverCert", new JsonArray());
				return outRes.toString();
			}
		}
		return outMsg;
	}

	/**
	 * Reads the body as raw text and wraps it under "responseMessage" with the given status. If
	 * reading fails, it returns the same status with an "errorMessage" instead. For example 404,
	 * action "delete SG resource" and body "not found" give {"responseMessage":"delete SG resource
	 * with response: not found"}.
	 */
	protected Response buildResponsWithRespString(int status, RESTClient rest, String inputPayload, String actionStr) {
		String respstr;
		try {
			respstr = getResponseAsString(rest);
			LOG.debug(actionStr + " - return with status {}, response: {}", status, respstr);
			return buildMsgWithCode(status, "responseMessage", actionStr + " with response: " + respstr);
		} catch (Exception e) {
			LOG.error(actionStr + " - failed to get response string with status: {} ,  input resource: {}, exception: ", status, inputPayload, e);
			return buildMsgWithCode(status, "errorMessage", "Failed to " + actionStr + ". Unable to get response string.");
		}
	}
	
	/**
	 * Statuses of 400 and above take the text path, since an error body is returned as a message
	 * rather than parsed. Lower statuses are parsed as a JSON object and passed through with the
	 * same status.
	 */
	protected Response buildResponseWithPayload(int status, RESTClient rest, String inputPayload, String actionStr) {
		// error status: return the response body as a message
		if (status >= 400) {
			return buildResponsWithRespString(status, rest, inputPayload, actionStr);
		}
		JsonObject resp;
		try {
			resp = rest.getResponseAsJsonObject();
			LOG.debug(actionStr + " - return with status {}, response: {}", status, resp);
			return buildResponseStatusObject(Response.Status.fromStatusCode(status), resp);
		} catch (Exception e) {
			LOG.error(actionStr + " - failed to get response json with status: {} ,  input resource: {}, exception: ", status, inputPayload, e);
			return buildFailedResponseMsg(Response.Status.fromStatusCode(status), "Unable to get response json object.");
		}
	}

	/**
	 * POSTs to a tenant-scoped URL built from getTenantId, while the PUT, DELETE and list calls
	 * use an empty tenant. An error status does not throw; it comes back as a Response. A missing
	 * SG configuration throws from buildSGURL before the try, and any other failure is logged and
	 * wrapped in RuntimeException.
	 */
	public Response postSGResource(String pathInfo, JsonObject resource, String token) throws Exception {
		String sgurl = buildSGURL(pathInfo, getTenantId());
		// The payload goes through getPostPayloadForLog so that destination certificates do not
		// reach the log.
		LOG.debug("postSGResource() - is called with sgurl={}, resource={}", sgurl, getPostPayloadForLog(pathInfo, resource));
		try {
			try (RESTClient rest = getRESTClient()) {
				rest.setRequestHeader("Cache-Control", "no-cache");
				// The authorization header name comes from configuration here, whereas delete and
				// the GET methods set a literal "Authorization".
				rest.setRequestHeader(SecureGatewayConfiguration.getInstance().getAuthorizationHeaderName(), token);
				rest.setRequestHeader("Content-Type", "application/json");
				// The response is consumed inside the try block, while the client is still open.
				int status = rest.createResource(sgurl, MediaType.APPLICATION_JSON, resource);
				return buildResponseWithPayload(status, rest, getPostPayloadForLog(pathInfo, resource), "create SG resource");
			}
		} catch (Exception e) {
			LOG.error("postSGResource() - failed post pathInfo '" + pathInfo + ", sgurl='{}' with exception: {}, resource={}", sgurl, e, getPostPayloadForLog(pathInfo, resource));
			throw new RuntimeException(e);
		}
	}

	/**
	 * Same flow as postSGResource but uses updateResource against a URL with an empty tenant.
	 */
	public Response putSGResource(String pathInfo, JsonObject resource, String jwtToken) throws Exception {
		String sgurl = buildSGURL(pathInfo);
		LOG.debug("putSGResource() - is called with sgurl={}, resource={}", sgurl, (resource != null) ? resource.toString() : "empty!");
		try {
			try (RESTClient rest = getRESTClient()) {
				rest.setRequestHeader("Cache-Control", "no-cache");
				rest.setRequestHeader(SecureGatewayConfiguration.getInstance().getAuthorizationHeaderName(), jwtToken);
				rest.setRequestHeader("Content-Type", "application/json");
				int status = rest.updateResource(sgurl, MediaType.APPLICATION_JSON, resource);
				return buildResponseWithPayload(status, rest, (resource != null) ? resource.toString() : "empty!", "update SG resource");
			}
		} catch (Exception e) {
			LOG.error("putSGResource() - failed PUT pathInfo='" + pathInfo + "', sgurl='{}' with exception: {}, resource={}", sgurl, e, (resource != null) ? resource.toString() : "empty!");
			throw new RuntimeException(e);
		}
	}

	/**
	 * Every status, success included, is returned as a text message, because
	 * buildResponsWithRespString is used instead of JSON parsing.
	 */
	public Response deleteSGResource(String pathInfo, String jwtToken) throws Exception {
		String sgurl = buildSGURL(pathInfo);
		LOG.debug("deleteSGResource() - is called with sgurl={}", sgurl);
		try {
			try (RESTClient rest = getRESTClient()) {
				rest.setRequestHeader("Cache-Control", "no-cache");
				rest.setRequestHeader("Authorization", jwtToken);
				int status = rest.deleteResource(sgurl, MediaType.APPLICATION_JSON);
				return buildResponsWithRespString(status, rest, "", "delete SG resource");
			}
		} catch (Exception e) {
			LOG.error("deleteSGResource() - failed DELETE pathInfo='" + pathInfo + "', sgurl='{}' with exception: {}", sgurl, e);
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Sends Authorization only when authToken is non-empty. If the GET fails with a 401 whose body
	 * mentions TokenExpiredError, it returns the error object from checkResponseForError instead
	 * of throwing, so callers must look for "errorType". Any other failure is rethrown.
	 */
	public JsonObject getSGResource (String pathInfo, String authToken) throws Exception
  {
     JsonObject res;
     String sgurl = buildSGURL(pathInfo);
     LOG.debug("getSGResource() - is called with sgurl={}", sgurl);
     try {
       try(RESTClient rest = getRESTClient())
       {
          rest.setRequestHeader("Cache-Control", "no-cache");
          if (!StringUtils.isEmpty(authToken)){
            rest.setRequestHeader("Authorization", authToken);
          }
          // see if there is a token related error , res should have errorCode and errorString
          try {
            res = rest.getResource(sgurl, MediaType.APPLICATION_JSON);
            // The status is read only for the debug log; a failure to read it is logged and the
            // parsed result is still returned.
            int statusCode = 0;
            try {
              statusCode = rest.getResponseCode();
            } catch (Exception ioe) {
              LOG.error("getSGResource - failed to get status , exception {}", ioe);
            }
            LOG.debug("getSGResource - return with status {}, result {}", statusCode, res);
          } catch (Exception e1) {
            LOG.error("getSGResource() - failed rest.getResource(sgurl={}) with Exception: {}", sgurl, e1);
            // check for token expired error
            JsonObject checkErrorRes = checkResponseForError(rest);
            if (checkErrorRes != null) {
              return checkErrorRes;
            } else {
              // This RuntimeException is caught by the outer catch, logged again and wrapped once
              // more.
              throw new RuntimeException(e1);
            }
          }
      }
     } catch (Exception e) {
       LOG.error("getSGResource() - failed GET pathInfo={}, sgurl={} with Exception: {}", pathInfo, sgurl, e);
      throw new RuntimeException(e);
    }
    return res;
  }
	
	/**
	 * Delegates with an empty tenant, so the URL is built as for the tenant-less overloads.
	 */
	public JsonObject getSGResourceWithToken (String pathInfo, String jwtToken) throws Exception {
		return getSGResourceWithToken(pathInfo, jwtToken, "");
	}
	/**
	 * Like getSGResource, but always sets Authorization and can target a tenant; the outer log
	 * records only the exception message.
	 */
	public JsonObject getSGResourceWithToken (String pathInfo, String jwtToken, String tenantID) throws Exception
	{
		JsonObject res;

		// A null or empty tenantID becomes "", so null never reaches buildSGURL.
		tenantID =  tenantID != null && !tenantID.isEmpty() ? tenantID : "";

		String sgurl = buildSGURL(pathInfo, tenantID);
		try
		{
			try(RESTClient rest = getRESTClient())
			{
				rest.setRequestHeader("Cache-Control", "no-cache");
				LOG.debug("getSGResourceWithToken() - setting Authorization header");
				rest.setRequestHeader("Authorization", jwtToken);
				try {
					res = rest.getResource(sgurl, MediaType.APPLICATION_JSON);

					int statusCode = 0;
					try
					{
						statusCode = rest.getResponseCode();
					}
					catch (Exception ioe)
					{
						LOG.error("getSGResourceWithToken - failed to get status code, exception {}", ioe);
					}
					LOG.debug("getSGResourceWithToken - return with status {}, result {}", statusCode, res);

				} catch (Exception e1) {
					LOG.error("getSGResourceWithToken() - failed rest.getResource(sgurl={}) with Exception: {}", sgurl, e1);
					// check for token expired error
					JsonObject checkErrorRes = checkResponseForError(rest);
					if (checkErrorRes != null) {
						return checkErrorRes;
					} else {
						throw new RuntimeException(e1);
					}
				}
			}
		}
		catch (Exception e)
		{

			LOG.error("getSGResourceWithToken() - failed GET pathInfo={}, sgurl={} with Exception: {}", pathInfo, sgurl, e.getMessage());
			throw new RuntimeException(e);
		}
		return res;
	}
	
	/**
	 * Returns {"errorCode":401,"errorType":"TokenExpiredError","errorString":<body>} only when
	 * isResponseTokenExpiredError matches. It returns null for any other status or body, and also
	 * when reading the status or body throws.
	 */
	protected JsonObject checkResponseForError (RESTClient rest) {
		JsonObject resJson = new JsonObject();
		String respstr;
		int status = 0;
		try {
			status = rest.getResponseCode();
			respstr = getResponseAsString(rest);
			LOG.debug("checkResponseForError - return with status {}, resonse string : {} ", status, respstr);
			if (isResponseTokenExpiredError(status, respstr)) {
				resJson.put("errorCode", status);
				resJson.put("errorType", "TokenExpiredError");
				resJson.put("errorString", respstr);
				return resJson;
			}
		}
		catch (Exception ioe)
		{
			LOG.error("checkResponseForError - failed to get status or respstr, exception: {}", ioe);
		}
		return null;
	}
	
  /**
   * Both conditions are required: a 403 with "TokenExpiredError" in the body, or a 401 without it,
   * yields false.
   */
  public boolean isResponseTokenExpiredError (int status , String respstr ) {
		if (status == 401 && respstr != null && StringUtils.contains(respstr, "TokenExpiredError"))
			return true;
    return false;
   }
  
  /**
   * Downloads a zip archive and returns an in-memory stream holding the entry named
   * secureGatewayCert.pem, matched case-insensitively. It returns null when no entry matches. A
   * status of 400 or above raises AdminException, which the outer catch wraps in RuntimeException.
   */
  public InputStream getSGResourceAsStreamWithToken(String pathInfo, String jwtToken) throws Exception
  {
     String sgurl = buildSGURL(pathInfo);
     LOG.debug("getSGResourceAsStreamWithToken - sgurl={}", sgurl);
     try
     {
       try(RESTClient rest = getRESTClient())
      {
    	InputStream is =null;
  		ZipInputStream zipInputStream =null;
  	  	byte[] data = null;
  		ZipEntry entry;
          rest.setRequestHeader("Cache-Control", "no-cache");
          rest.setRequestHeader("Authorization", jwtToken);
          int status = rest.getResource(sgurl);

         if (status >= 400)
         {
        	 
            LOG.error("getSGResourceAsStreamWithToken() - failed GET pathInfo={}, sgurl={} with Exception: {}", pathInfo, sgurl,"error while downloading destination certificate");
            throw new AdminException(status, "error while downloading destination certificate");
         }
         
         // The zip is read straight from the response stream, so the whole scan must finish before
         // try-with-resources closes the client.
         zipInputStream = new ZipInputStream(rest.getResponseStream());
		
		// the response is a zip archive; only the certificate entry is returned
		for (entry = zipInputStream.getNextEntry(); entry != null; entry = zipInputStream.getNextEntry())
		{
			if (entry.getName().equalsIgnoreCase("secureGatewayCert.pem"))
			{
				// The matching entry is copied in 2048-byte chunks until read returns -1, the end
				// of that entry.
				int BUFFER = 2048;
				int count = 0;
				data = new byte[BUFFER];

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				while ((count = zipInputStream.read(data)) != -1)
				{
					out.write(data, 0, count);
				}

				is = new ByteArrayInputStream(out.toByteArray());
				out.close();
				// Closing the ZipInputStream also closes the response stream it wraps; break then
				// stops the scan at the first match.
				zipInputStream.close();
				break;
			}
			else
			{
				// Moves past a non-matching entry before getNextEntry is called.
				zipInputStream.closeEntry();
			}
		}
       
       return is;
       
      }

    } catch (Exception e) {
    		LOG.error("getSGResourceAsStreamWithToken() - Exception: {}", e.getMessage());
      throw new RuntimeException(e);
    }
    
  }
  
  /**
   * List variant that always sends Authorization; unlike the single-object GETs there is no
   * token-expiry check, so every failure becomes a RuntimeException.
   */
  public JsonArray getSGResourcesWithToken (String pathInfo, String jwtToken) throws Exception
  {
     String sgurl = buildSGURL(pathInfo);
     try {
         try (RESTClient rest = getRESTClient() ) {
             rest.setRequestHeader("Cache-Control", "no-cache");
             rest.setRequestHeader("Authorization", jwtToken);
             return rest.getResources(sgurl, MediaType.APPLICATION_JSON);
         }

    } catch (Exception e) {
    		LOG.error("getSGResourcesWithToken() - Exception: {}", e.getMessage());
      throw new RuntimeException(e);
    }
  }
  /**
   * Same as getSGResourcesWithToken except that Authorization is sent only for a non-empty
   * authToken.
   */
  public JsonArray getSGResources (String pathInfo, String authToken) throws Exception
	{
		String sgurl = buildSGURL(pathInfo);
		try
		{
			try (RESTClient rest = getRESTClient())
			{
				rest.setRequestHeader("Cache-Control", "no-cache");
				if (!StringUtils.isEmpty(authToken))
				{
					rest.setRequestHeader("Authorization", authToken);
				}
				return rest.getResources(sgurl, MediaType.APPLICATION_JSON);
			}

		}
		catch (Exception e)
		{
			LOG.error("getSGResources() - Exception: {}", e.getMessage());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Uses the separate client from getCARESTClient and passes pathInfo as the URL unchanged,
	 * without buildSGURL.
	 */
	public JsonObject getCAResource(String pathInfo) throws Exception
	{
		
		try (RESTClient rest = getCARESTClient())
		{
			rest.setRequestHeader("Cache-Control", "no-cache");
			return rest.getResource(pathInfo, MediaType.APPLICATION_JSON);
		}
		catch (Exception e)
		{
			LOG.error("getCAResource() - Failed to get resource '{}' with exception: {}", pathInfo, e);
			throw new RuntimeException(e);
		}
	}
	

	 /**
	  * Each call passes a fresh RESTClientConfig; callers close the returned client with
	  * try-with-resources.
	  */
	 public RESTClient getRESTClient() {
	    return RESTClientFactory.getInstance().getClient(new RESTClientConfig());
	 }

  protected Response buildResponse(JsonArray objects)
  {
    return Response.ok(objects).build();
  }

  protected Response buildResponse(JsonObject object)
  {
    return Response.ok(object).build();
  }

  /**
   * Wraps errMsg as {"errorMessage":errMsg} with the given status and logs it at error level.
   */
  public Response buildFailedResponseMsg(Response.Status respStatus, String errMsg)
  {
    JsonObject message = new JsonObject();
    message.put("errorMessage", errMsg);
    LOG.error(message.toString());
    return Response.status(respStatus).entity(message).build();
  }
/**
 * Same shape as buildFailedResponseMsg but under the "responseMessage" key.
 */
public Response buildResponseMsg(Response.Status respStatus, String respMsg)
	{
		JsonObject message = new JsonObject();
		message.put("responseMessage", respMsg);
		LOG.error(message.toString());
		return Response.status(respStatus).entity(message).build();
	}
  /**
   * Takes a raw int status, so a code without a Response.Status constant can still be returned.
   */
  private Response buildMsgWithCode(int status, String key, String msg)
  {
    JsonObject message = new JsonObject();
    message.put(key, msg);
    LOG.error(message.toString());
    return Response.status(status).entity(message).build();
  }
  protected Response buildResponseStatusObject(Response.Status respStatus, JsonObject object)
  {
    return Response.status(respStatus).entity(object).build();
  }

  protected Response buildResponse(Response.Status respStatus)
  {
    return Response.status(respStatus).build();
  }
	
	/**
	 * Delegates with an empty tenant.
	 */
	protected String buildSGURL(String pathInfo) throws Exception {
		return buildSGURL(pathInfo , "");
	}
  /**
   * The configuration builds the full URL; a null or empty result means the SG settings are
   * missing, which is raised as RuntimeException rather than sending a request.
   */
  protected String buildSGURL(String pathInfo, String tenantID) throws Exception
  {
    String sgurl = SecureGatewayConfiguration.getInstance().buildSGURL(pathInfo, tenantID);
     LOG.debug("buildSGURL() - sgurl = {}", sgurl);
    if (StringUtils.isEmpty(sgurl)) {
      throw new RuntimeException("The Secure Gateway settings are not set properly.");
    }

    return sgurl;
  }

  /**
   * For example "gw1" gives "/v1/sgconfig/gw1".
   */
  public String buildSGPath (String path) {
    return "/v1/sgconfig/" + path;
  }
	
	protected String buildSGPathV1 (String path) {
		return "/v1/" + path;
	}

  /**
   * For example ("gw1","d1") gives "/v1/sgconfig/gw1/destinations/d1", while a null or empty
   * destID gives "/v1/sgconfig/gw1/destinations".
   */
  public String buildSGDestPath (String gatewayID, String destID) {
    String destpath = new StringBuilder().append(buildSGPath(gatewayID))
                                         .append("/")
                                         .append("destinations")
                                         .toString();
    if (!StringUtils.isEmpty(destID)) {
      destpath = new StringBuilder().append(destpath).append("/").append(destID).toString();
    }
    return destpath;
  }
  /**
   * destID is always appended, with no empty check; ("gw1","d1") gives
   * "/v1/sgconfig/gw1/destinations/d1/cert".
   */
  public String buildSGDestCertPath (String gatewayID, String destID) {
    return new StringBuilder().append(buildSGPath(gatewayID))
                              .append("/")
                              .append("destinations")
                              .append("/")
                              .append(destID)
                              .append("/cert")
                              .toString();
  }
  
  /**
   * Returns a new array, in the same order, of the entries that have no "MD5" key; each element is
   * cast to JsonObject.
   */
  protected JsonArray excludeMD5Entries (JsonArray inputArr) {
    JsonArray filteredInput = new JsonArray();
    for (int i=0 ; i < inputArr.size(); i++) {
    	JsonObject inputEntry = (JsonObject)inputArr.get(i);
      if (!inputEntry.containsKey("MD5")) {
        filteredInput.add(inputEntry);
      }
    }
    return filteredInput;
   }
  
  /**
   * Any failure while resolving the identity is logged and reported as false.
   */
  public boolean isSysAdmin(EndpointProperty endPoint) {
    try {
      return getIdentity(endPoint).isSysAdmin();
    } catch (Exception e) {
      LOG.error("isSysAdmin() - Failed to check sysadmin with exception {}",e.getMessage());
      return false;
    }
    
  }
  
	/**
	 * Reads the whole response stream into a string; an IOException is rethrown as AdminException.
	 */
	public String getResponseAsString(RESTClient rest) throws AdminException {
		
		try
		{
			return IOUtils.toString(rest.getResponseStream());
		}
		catch (IOException ioe)
		{
			throw new AdminException(ioe);
		}
	}
  
   /**
    * Wraps skey as {"secureKey": skey} and returns CredentialHelper's encoding of that object.
    */
   public String encryptSecureKey(String skey) throws Exception {
	   JsonObject secureKey = new JsonObject();
	   secureKey.put(SECUREKEY, skey);
	   return CredentialHelper.encode(secureKey);
	   
}
   
   /**
    * Reads the secureKey field from the object under "credential" in the decoded result.
    */
   public String decryptSecureKey(String credential) throws Exception {
	   JsonObject decryptSecureKey = CredentialHelper.decode(credential, false);
	   JsonObject decrptKey = (JsonObject) decryptSecureKey.get("credential");
	   return decrptKey.getString(SECUREKEY);
   }
   
	/**
	 * Parses the XML credential text into JSON and returns credential.encryptedValue; any failure
	 * is logged and rethrown as RuntimeException.
	 */
	public String getEncryptData(String encryptedString) throws Exception
	{
		JsonObject root = null;
		String encryptedValue = "";
		try
		{
			root = JsonUtils.xml2Json(encryptedString);
			encryptedValue = root.getObject("credential").getString("encryptedValue");
			return encryptedValue;
		}
		catch (Exception e)
		{
			LOG.error("getEncryptData - failed with exception", e);
			throw new RuntimeException(e);
		}
	}
   
   /**
    * A pure prefix test on the raw string; a null skey gives false because StringUtils.startsWith
    * accepts null.
    */
   public boolean isSecureKeyEncrypted(String skey) {
	   
	   if (StringUtils.startsWith(skey, "<credential><encryptedValue>"))
		   return true;
	   return false;
	   
   }
  
   protected HttpServletRequest getHttpServletRequest()
   {
    return httpServletRequest;
   }
  
   /**
    * Replaces only this helper; the other helpers stay built over m_cmRequest.
    */
   protected void setSecureKeyRequest(SGSecurKeyRequest securkeyRequest) {
	   this.m_securkeyRequest = securkeyRequest;
   }
	
   protected void setStatusRequest(SGStatusRequest statusRequest) {
	   this.m_statusRequest = statusRequest;
   }
  
}
