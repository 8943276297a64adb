package com.ibm.bi.userprofile.resources;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.http.util.HttpUtils;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientConfig;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.rs.ITrustVerificationFilter;
import com.ibm.bi.userprofile.utilities.LoginSoapContext;
import com.ibm.bi.userprofile.utilities.TrustedContext;
import com.wordnik.swagger.annotations.Api;

import java.io.IOException;
import java.net.HttpCookie;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Outputs a cloned passport and copies the session only credentials into it.
 */
@Api(value = "/clone_passport", description = "Clones the current passport")
@Path("clone_passport")
public class ClonePassportResource extends LogonBaseResource
{
   private static final Logger LOGGER = LoggerFactory.getLogger(ClonePassportResource.class);
   private static final String CREDENTIAL_URL = "/bi/v1/users/~/credentials/datasources";

   /**
    * Written by clonePassport and read by copyCredential. copyCredential therefore only targets
    * the clone once clonePassport has stored it.
    */
   String newPassport = null;


   /**
    * @param servletRequest
    *           request info
    * @throws Exception
    *            if anything goes wrong.
    */
   public ClonePassportResource( @Context HttpServletRequest servletRequest ) throws Exception
   {
      super( servletRequest, new TrustedContext( servletRequest, "UPS" ) );
   }

   /**
    * Testcase constructor
    *
    * @param request request info
    * @param context trusted context
    * @throws Exception if anything goes wrong
    */
   ClonePassportResource( HttpServletRequest request, TrustedContext context ) throws Exception
   {
      super(request, null, null, context);
   }

   @GET
   @ITrustVerificationFilter
   @Produces({ MediaType.APPLICATION_JSON })
   public javax.ws.rs.core.Response clonePassport() throws Exception
   {
      setCamAction( LoginSoapContext.CAMAction.clonePassport );
      try {
         // The new passport cookie exists on the context only after a CM request has run with the
         // clonePassport action.
         cmNoOp(); // run the CM operation so the new passport is set on the context
         newPassport = ((TrustedContext) context).getNewPassportCookie();
         // A null or empty passport skips the credential copy and ends in the 400 below.
         if ( StringUtils.isNotEmpty( newPassport ) )
         {
            // Copy failures from IOException are logged inside and do not stop the passport from
            // being returned.
            copyTemporaryCredentials();
            JsonObject json = new JsonObject();
            json.put( "cam_passport", newPassport );
            return javax.ws.rs.core.Response.ok(json).build();
         }
      }
      catch ( Exception e ) // best effort - log and answer with a bad request
      {
         LOGGER.error( "clonePassport failed", e );
      }
      return Response.status( Response.Status.BAD_REQUEST ).build();
   }

   /**
    * Copy all temporary credentials into the cloned session
    */
   void copyTemporaryCredentials()
   {
      try (RESTClient client = getClient(null)) {
         // This client is built from the current request, so it lists the original session's
         // credentials.
         JsonArray creds = client.getResources( CREDENTIAL_URL, MediaType.APPLICATION_JSON );
         for ( Object o : creds )
         {
            JsonObject cred = (JsonObject) o;
            // Only non-permanent credentials are copied into the clone.
            if ( cred.getBoolean( "perm" ) == false )
            {
               try
               {
                  copyCredential( cred );
               }
               catch ( IOException e )
               {
                  LOGGER.error( "Failed to copy temporary credential", e );
               }
            }
         }
      } catch (IOException e) {
         LOGGER.error("Failed to copy temporary credentials", e);
      }
   }

   /**
    * Save the credential in the cloned session.
    *
    * @param credential the credential to save
    * @throws IOException if the request fails
    */
   void copyCredential( JsonObject credential ) throws IOException
   {
      
     RESTClientConfig config = new RESTClientConfig();
     String xsrf = HttpUtils.generateNewXSRFToken();
     config.setCookie(new HttpCookie("XSRF-TOKEN", xsrf));
     // The same fresh token goes in both cookie and header, so the two values match on the create
     // request.
     config.setRequestHeader("X-XSRF-TOKEN", xsrf);
     // The new passport makes the credential land in the cloned session, not the caller's.
     config.setPassportCookie(newPassport);
	   
	   try (RESTClient client = getClient(config))
	   {
	      client.createResource( CREDENTIAL_URL, MediaType.APPLICATION_JSON, credential );
	   }
   }

   /**
    * Extract the rest client abstraction so it can be mocked
    *
    * @param config the client config, or null to use the current request
    * @return The Client
    */
   RESTClient getClient(RESTClientConfig config)
   {
     if (config == null) {
       return RESTClientFactory.getInstance().getClient( httpServletRequest );
     } else {
       return RESTClientFactory.getInstance().getClient(config);
     }
   }
}
