package com.ibm.bi.collaboration.auth;

import com.ibm.bi.collaboration.utilities.CAMEncrypter;
import com.ibm.bi.collaboration.utilities.Constants;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The data access class for reading/writing tokens in datamodel /bi/v1/users/~/tokens
 */
public class AuthTokensDAO {
	private static final Logger LOGGER = LoggerFactory.getLogger(AuthTokensDAO.class);

	private static final String TOKENS_URL = "/bi/v1/users/~/tokens";
	private static final String KEY_USERTOKENS = "userTokens";
	private static final String PERSIST_MEDIA_TYPE = "application/json";

	private HttpServletRequest httpServletRequest;

	/**
	 * Constructor.
	 * 
	 * @param httpServletRequest HttpServletRequest object associated with the request
	 */
	public AuthTokensDAO(HttpServletRequest httpServletRequest) {
		this.httpServletRequest = httpServletRequest;
	}

	/**
	 * Set access token to persistent storage.
	 * 
	 * @param providerId Collaboration provider ID - e.g. slack, teams
	 * @param subId String id or id collection separated by ',' - for Slack, the workspace ID; for email, the email address list; null for teams
	 * @param json JsonObject storing the access token and other supporting information
	 * @return true if successful, otherwise false
	 */
	public boolean setAccessToken(String providerId, String subId, JsonObject json){
		boolean succeeded = false;

		try(RESTClient restClient = createRESTClient()){
			JsonArray jsonArray = restClient.getResources(TOKENS_URL, PERSIST_MEDIA_TYPE);
			json.set("token", createEncrypter().encrypt(json.getString("token")));
			
			if(jsonArray != null && !jsonArray.isEmpty()){ //Update
				JsonObject model = (JsonObject)jsonArray.get(0);
				JsonObject usrTokens = (JsonObject)model.get(KEY_USERTOKENS);
				if(subId == null){ //teams
					usrTokens.set(providerId, json);
				}else{ //slack emails
					JsonObject tokenJson = (JsonObject)usrTokens.get(providerId);
					if(tokenJson == null){
						tokenJson = new JsonObject();
						usrTokens.set(providerId, tokenJson);
					}
					tokenJson.set(subId, json);
				}
				
				succeeded = updateUserTokens(restClient, model);
			}else{ //Create
				JsonObject model = new JsonObject();
				JsonObject usrTokens = new JsonObject();
				if(subId == null){ //teams
					usrTokens.set(providerId, json);
				}else{ //slack emails
					JsonObject tokenJson = new JsonObject();
					tokenJson.set(subId, json);
					usrTokens.set(providerId, tokenJson);
				}
				model.set(KEY_USERTOKENS, usrTokens);
				succeeded = createUserTokens(restClient, model);
			}
		}catch(IOException e){
			LOGGER.error("Failed to persist access token.", e);
		}catch(CAMCryptoException e){
			LOGGER.error("Failed to encrypt access token.", e);
		}
		
		return succeeded;
	}

	/**
	 * Get access token from persistent storage.
	 * 
	 * @param providerId Collaboration provider ID - e.g. slack, teams
	 * @param subId String id associated with the providerId; null for teams
	 * @return access token JsonObject if any; otherwise null
	 */
	public JsonObject getAccessToken(String providerId, String subId){
		JsonObject ret = null;
		
		try(RESTClient restClient = createRESTClient()){
			JsonArray jsonArray = restClient.getResources(TOKENS_URL, PERSIST_MEDIA_TYPE);
			
			if(jsonArray != null && !jsonArray.isEmpty()){
				JsonObject model = (JsonObject)jsonArray.get(0);
				JsonObject usrTokens = (JsonObject)model.get(KEY_USERTOKENS);
				JsonObject tokenJson = (JsonObject)usrTokens.get(providerId);
				
				ret = processTokenJson(subId, tokenJson);
				
				deleteExpiredTokensAsync(model);
			}
		}catch(IOException e){
			LOGGER.error("Failed to persist access token.", e);
		}catch(CAMCryptoException e){
			LOGGER.error("Failed to decrypt access token.", e);
		}
		
		return ret;
	}

	private JsonObject processTokenJson(String subId, JsonObject tokenJson) throws CAMCryptoException {
		JsonObject ret = null;
		
		if(tokenJson != null && !tokenJson.isEmpty()){
			ret = (subId == null)? tokenJson: (JsonObject)tokenJson.get(subId);
			
			if(ret != null){
				try{
					ret = JsonObject.parseString(ret.toString(), true);
					ret.set("token", createEncrypter().decrypt((String)ret.get("token")));
				}catch(IOException e){
					LOGGER.error("Failed to clone token JsonObject.", e);
				}
			}
		}
		
		return ret;
	}

	/**
	 * Post the tokens object.
	 * 
	 * @param restClient RESTClient object
	 * @param tokensObject tokens object
	 * @return true if successful, otherwise false
	 * @throws IOException
	 */
	private boolean createUserTokens(RESTClient restClient, JsonObject tokensObject) throws IOException {
		int httpCode = restClient.createResource(TOKENS_URL, PERSIST_MEDIA_TYPE, tokensObject);
		if(httpCode != Response.Status.CREATED.getStatusCode()){
			LOGGER.error("Failed to create tokens object - status: {}", httpCode);
		}
		
		return (httpCode == Response.Status.CREATED.getStatusCode());
	}

	/**
	 * Update the tokens object.
	 * 
	 * @param restClient RESTClient object
	 * @param tokensObject tokens object
	 * @return true if successful, otherwise false
	 * @throws IOException
	 */
	private boolean updateUserTokens(RESTClient restClient, JsonObject tokensObject) throws IOException {
		//Create a new JSON object that's only with userTokens.
		JsonObject updateObject = new JsonObject();
		updateObject.set(KEY_USERTOKENS, tokensObject.get(KEY_USERTOKENS));

		//Get id.
		String url = TOKENS_URL+"/"+tokensObject.getString("id");
		
		int httpCode = restClient.updateResource(url, PERSIST_MEDIA_TYPE, updateObject);
		if(httpCode != Response.Status.OK.getStatusCode()){
			LOGGER.error("Failed to update token - status: {}, URL: {}", httpCode, url);
		}
		
		return (httpCode == Response.Status.OK.getStatusCode());
	}

	RESTClient createRESTClient(){
		return RESTClientFactory.getInstance().getClient(httpServletRequest);
	}
	
	CAMEncrypter createEncrypter(){
		return new CAMEncrypter();
	}
	
	/**
	 * Delete expired access tokens asynchronously
	 * 
	 * @param model JsonObject where tokens are stored
	 */
	CompletableFuture<JsonObject> deleteExpiredTokensAsync(JsonObject model){
		RESTClient restClient = createRESTClient();
		return CompletableFuture.supplyAsync(() -> deleteExpiredTokens(model, restClient));
	}
	
	private JsonObject deleteExpiredTokens(JsonObject model, RESTClient client) {
		try(RESTClient restClient = client){
			JsonObject usrTokens = (JsonObject)model.get(KEY_USERTOKENS);
			
			//Remove expired tokens.
			boolean hasRemoved = deleteExpiredTokens(restClient, usrTokens.entrySet().iterator());
			if(hasRemoved){
				updateUserTokens(restClient, model);
			}
			
		}catch(Exception e){
			LOGGER.error("Failed to clean up expired tokens.", e);
		}
		
		return model;
	}

	/**
	 * Recursively delete expired tokens.
	 */
	private boolean deleteExpiredTokens(RESTClient restClient, Iterator<Map.Entry<String, Object>> tokenIt){
		boolean hasRemoved = false;

		while (tokenIt.hasNext()) {
			Object tokenObj = tokenIt.next().getValue();
			if(tokenObj instanceof JsonObject){
				JsonObject tokenJson = (JsonObject)tokenObj;
				
				if(tokenJson.containsKey("token")){ //A token entry.
					hasRemoved |= removeEntry(restClient, tokenIt, tokenJson);
				}else{
					hasRemoved |= deleteExpiredTokens(restClient, tokenJson.entrySet().iterator());
					if(tokenJson.isEmpty()){
						tokenIt.remove(); //Remove the subId entry if the tokenJson is empty.
					}
				}
			}
		}
		
		return hasRemoved;
	}
	
	/**
	 * Remove expired entry and its Slack tokens
	 */
	private boolean removeEntry(RESTClient restClient, Iterator<Map.Entry<String, Object>> tokenIt, JsonObject tokenJson){
		boolean expired = false;
		if(tokenJson.containsKey("timestamp")) {
			long timestamp = tokenJson.getLong("timestamp");
			if(getCurrentUTC() > timestamp + (1000L * 60 * 60 * 24 * 90)) { //90 days
				expired = true;
			}
		}else { //For token data without timestamp
			expired = true;
		}
		
		if(expired && revokeToken(restClient, tokenJson)) {
			//Remove the token only when successfully revoked.
			tokenIt.remove();
			return true;
		}
		
		return false;
	}
	
	/**
	 * Revoke the Slack access token.
	 * 
	 * @param restClient RESTClient object
	 * @param tokenJson token entry to revoke
	 * @return true if successful
	 */
	boolean revokeToken(RESTClient restClient, JsonObject tokenJson){
		boolean result = false;
		
		try{
			String token = createEncrypter().decrypt(tokenJson.getString("token"));
			JsonObject response = restClient.getResourceAsJson(Constants.slackApi("auth.revoke?token=") + token, "application/json");
			
			if(response != null){
				result = Boolean.TRUE.equals(response.get("ok"));
			}
		}catch(Exception e){
			LOGGER.error("Failed to revoke token.", e);
		}
		
		return result;
	}
	
	long getCurrentUTC() {
		return System.currentTimeMillis();
	}

	/**
	 * Delete access token from persistent storage.
	 * 
	 * @param id String id associated with the provider - like, workspaceId for Slack, null for Teams
	 * @return true if successful, otherwise false
	 */
	public boolean deleteAccessToken(String id){
		boolean succeeded = false;

		try(RESTClient restClient = createRESTClient()){
			JsonArray jsonArray = restClient.getResources(TOKENS_URL, PERSIST_MEDIA_TYPE);
			
			if(jsonArray != null && !jsonArray.isEmpty()){
				JsonObject model = (JsonObject)jsonArray.get(0);
				JsonObject usrTokens = (JsonObject)model.get(KEY_USERTOKENS);
				usrTokens.remove(id);
				succeeded = updateUserTokens(restClient, model);
			}
		}catch(IOException e){
			LOGGER.error("Failed to delete tokens of a provider.", e);
		}
		
		return succeeded;
	}
	
}
