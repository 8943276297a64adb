package com.ibm.bi.collaboration.auth;

import com.ibm.bi.collaboration.model.SlackConfig;
import com.ibm.bi.collaboration.model.SlackToken;
import com.ibm.bi.collaboration.resources.BaseResource;
import com.ibm.bi.collaboration.utilities.Constants;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SlackAuthResource responds to the callback URL of Slack authorization.
 * Following logic shows how it works:
 * 1. When Slack is selected, service will return a Slack authorization URL, which will be loaded in a popup;
 * 2. After successfully logged into Slack, the browser will redirected to the callback URL, which is handled by this class;
 * 3. This class sends the Slack code to Slack, and gets the access token;
 * 4. The access token is persisted and the a response with certain informations is sent back to the caller JS.
 * 		Example:
 * 			<script>
 * 			if(window.opener && window.opener.slackAuthCallback){\n
 * 			  window.opener.slackAuthCallback('{"ok":true}');\n
 * 			  window.close(); \n
 * 			}\n
 * 			</script>\n
 */
@Path( "/collaboration/auth/slack" )
public class SlackAuthResource extends BaseResource{
	private static final String KEY_ERROR = "error";
	
	private static final String SLACK_OAUTH_ACCESS_URL_TEMPLATE = "oauth.access?code=CODE&client_id=CLIENT_ID&client_secret=CLIENT_SECRET&redirect_uri=REDIRECT_URI";
	private static final Logger LOGGER = LoggerFactory.getLogger( SlackAuthResource.class );
	
	private static final List<String> SLACK_ERRORS_TO_EXPOSE = Arrays.asList(
		"invalid_client_id",
		"bad_client_secret",
		"invalid_code",
		"bad_redirect_uri",
		"fatal_error");

	/**
	 * Authorized by Slack - response to Slack's callback URL
	 */
	@GET
	@Produces( "text/html" )
	public Response auth(@QueryParam("code") final String code, @QueryParam("state") final String state){
		LOGGER.trace("auth starts - state: {}", state);
		
		boolean succeeded = false;
		String[] errors = { null/*error exposed to the frontend*/};
		
		if(code == null){ //user cancelled authorization
			LOGGER.trace("missing code parameter - error: {}", getServletRequest().getParameter(KEY_ERROR));
			errors[0] = "auth_cancelled";
		}else{
			try{
				succeeded = doAuth(code, state, errors);
			}catch(SSLHandshakeException e){
				LOGGER.error(e.getLocalizedMessage(), e);
				errors[0] = "certificate_invalid";
			}catch(Exception e){
				errors[0] = "internal_server_error";
				LOGGER.error("Auth failed.", e);
			}
		}
		
		JsonObject resJson = new JsonObject();
		resJson.set("ok", succeeded);
		if(errors[0] != null){
			resJson.set(KEY_ERROR, errors[0]);
		}
		String body = buildResponseBody(resJson);
		return buildResponse(Response.Status.OK, body);
	}

	boolean doAuth(String code, String state, String[] errors) throws IOException {
		String redirectUriParam = getServletRequest().getParameter("redirect_uri");
		if(redirectUriParam == null){
			LOGGER.error("The value of request parameter 'redirect_uri' is null.");
			return false;
		}
		
	    //Get client ID and secret from Collaboration Config.
	    String providerId = state;
	    JsonObject config = null;
	    try{
	    	config = getProviderConfig(providerId);
	    	assert(config != null);
	    }catch(WebApplicationException ex){
	    	LOGGER.error("Failed to get collaboration provider configuration. providerId: "+providerId, ex);
	    }
	    
	    if(config == null){
	    	return false;
	    }
	    
	    SlackConfig slackConfig = new SlackConfig(config);
	    String redirectUri = redirectUriParam + "?redirect_uri=" + redirectUriParam;
	    String clientId = slackConfig.getClientId();
	    String clientSecret = slackConfig.getClientSecret();
	    String oauthAccessUri = Constants.slackApi(SLACK_OAUTH_ACCESS_URL_TEMPLATE).replace("CLIENT_ID", clientId).replace("CLIENT_SECRET", clientSecret).replace("CODE", code).replace("REDIRECT_URI", URLEncoder.encode(redirectUri, "UTF-8"));
	    
	    return getAndSaveToken(errors, providerId, slackConfig, oauthAccessUri);
	}

	boolean getAndSaveToken(String[] errors, String providerId, SlackConfig slackConfig, String oauthAccessUri) throws IOException {
		boolean succeeded = false;
		
		try(RESTClient restClient = createRESTClient()){
			//Get access token by sending code and clientID/secret to Slack
			JsonObject json = restClient.getResourceAsJson(oauthAccessUri, "application/json");
			
			String token = json.getString("access_token");
			boolean ok = json.getBoolean("ok");
			if(ok && (token != null) && !token.isEmpty()){ //Access token is returned.
				//Validate the token and get team info.
				JsonObject jo = authTest(token);
				if(jo.getBoolean("ok")){
					String tag = slackConfig.getTag();
					slackConfig.setWorkspaceUrl(parseUrl(jo.getString("url")));
					String workspaceId = slackConfig.getWorkspaceId();
					long timestamp = System.currentTimeMillis();
					
					SlackToken slackToken = new SlackToken(token, tag, slackConfig.getWorkspaceUrl(), jo.getString("team"), timestamp);
					
					//Persist the access token to ease subsequent team lookup.
					succeeded = setAccessToken(providerId, workspaceId, slackToken);
				}else{
					String error = jo.getString(KEY_ERROR);
					LOGGER.error("Failed to test the access token. Error: {}", error);
				}
			}else{
				String error = json.getString(KEY_ERROR);
				LOGGER.error("The access token response is not good. Error: {}", error);
				
				//Only known Slack errors are reported to the caller.
				if(SLACK_ERRORS_TO_EXPOSE.contains(error)){
					errors[0] = error;
				}
			}
		}
		
		return succeeded;
	}
	
    /**
     * Use Slack's auth.test API to validate the access token and get team info
     */
    JsonObject authTest(String token)throws IOException{
    	String uri = Constants.slackApi("auth.test?token=")+token;
		try(RESTClient restClient = createRESTClient()){
			return restClient.getResourceAsJson(uri, "application/json");
		}
    }
    
    String parseUrl(String url){
    	return url.split(".//")[1].split(".slack.com")[0];
    }
    
    /**
     * Build JS call back for the authorization.
     * The content is trusted (constructed by JsonObject) and no need to apply HTMLEncoder here.
     * @return the HTML body with the callback script
     */
    private String buildResponseBody(JsonObject json){
    	StringBuilder sb = new StringBuilder();
    	
    	//Trust the content as it's constructed by a JsonObject.
    	//Thus, unlike getting params from HttpServletRequestObject, no need to apply HTMLEncoder here.
		sb.append("<script>\n");
		sb.append("if(window.opener && window.opener.slackAuthCallback){\n");
		sb.append("  window.opener.slackAuthCallback('" + json + "');\n");
		sb.append("  window.close();\n");
		sb.append("}\n");
		sb.append("else if(window.opener && window.opener.postMessage){\n");
		sb.append("  window.opener.postMessage('" + json + "', window.location.origin);\n");
		sb.append("  window.close();\n");
		sb.append("}\n");
		sb.append("</script>\n");
		
    	return sb.toString();
    }

    HttpServletRequest getServletRequest(){
    	return this.httpServletRequest;
    }

    RESTClient createRESTClient(){
    	return RESTClientFactory.getInstance().getClient(this.httpServletRequest);
    }
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	protected JsonObject getProviderConfig(String providerId) {
		return super.getProviderConfig(providerId);
	}
	
	boolean setAccessToken(String providerId, String workspaceId, SlackToken slackToken){
		//Persist the access token to ease subsequent team lookup.
		return new AuthTokensDAO(getServletRequest()).setAccessToken(providerId, workspaceId, slackToken.toJson());
	}
}
