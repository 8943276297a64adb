package com.ibm.bi.userprofile.resources;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SaCamService;
import com.ibm.bi.soap.services.SoapContext;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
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
 * User Profile Account Resource.
 */
@Api(value = "/users/~/account", description = "account properties.")
@Path("/users/~/account")
public class AccountResource extends BaseResource
{
	private static final Logger LOGGER = LoggerFactory.getLogger(AccountResource.class);

	/** CAMID account for Sysadmin */
	static final String SYS_ADMIN = "CAMID(\"::System Administrators\")";
	/** CAMID account for Tenant admin */
	static final String TENANT_ADMIN = "CAMID(\"::Tenant Administrators\")";
	/** CAMID account for anonymous user */
	static final String ANONYMOUS = "CAMID(\"::Anonymous\")";
	
	static final String PUBLIC_FOLDERS = ".public_folders";
	static final String EXTENSIONS = "extensions";
	/** The list of account based properties that have a 1:1 mapping to properties in CM */
	protected static final String[] CM_PROPS = { "defaultName", "givenName",
		"surname", "email", "tenantID", "notificationEMail", "businessPhone",
		"contentLocale", "faxPhone", "format", "homePhone", "mobileDeviceID",
		"mobilePhone", "pagerPhone", "postalAddress", "productLocale",
		"userName", "id", "creationTime", "modificationTime", "extensions" };
	private SaCamService saCamService;

	/**
	 * @param servletRequest request info
	 * @throws Exception if anything goes wrong.
	 */
	public AccountResource( @Context HttpServletRequest servletRequest )
			throws Exception
	{
		super( servletRequest );
		// saCamService is assigned in both constructors, and getSaCamIdentity dereferences it.
		saCamService = new SaCamService( bus );
	}

	/**
	 * @param servletRequest request info
	 * @param servletResponse response info
	 * @param bus bus
	 * @param context soap context
	 * @throws Exception if anything goes wrong
	 */
	public AccountResource( HttpServletRequest servletRequest, HttpServletResponse servletResponse,
			BiBus bus, SoapContext context ) throws Exception
	{
		super( servletRequest, servletResponse, bus, context );
		saCamService = new SaCamService( bus );
	}

	/**
	 * Get account info.
	 * 
	 * @return response
	 * @throws Exception
	 *             if handling the response fails or anything else goes wrong
	 */
	@GET
	@ApiOperation(value = "Get the acount")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAccount() throws Exception
	{
		LOGGER.trace( "getAccount start" );
		disableHttpCaching();
		JsonObject options = new JsonObject();
		// add schemaInfo to metadata
		options.put( "schemaInfo", "true" );

		//
		// Get the account
		//
		JsonObject account = queryCMForUser( Arrays.asList( CM_PROPS ), options );
		// Must run before setAccountTeamContent and addFlags. It reads searchPath to decide
		// writability, then strips it from the account. It also relies on the _meta/schemaInfo
		// block requested through the options above.
		fixupAccountMetadata(account);

		//if teamContent extension does not exist, set it to .public_folders
		setAccountTeamContent(account);
		
		LOGGER.trace( "returning: {} ", account  );
		LOGGER.trace( "getAccount end" );

		
      // addFlags runs last, on the already trimmed account. cacheableGetResponse then sets a
      // one-hour Cache-Control on the built response, which overrides the no-cache header set by
      // disableHttpCaching.
      return context.saveState(cacheableGetResponse(addFlags(account))).build();
	}


	/**
	 * Add flags to account json.
	 *
	 * The flags include:
	 * "isSystemAdmin" - true if user is Sysadmin
	 * "isTenantAdmin" - true if user is Tenant admin
	 * "isAnonymous" - true if user is anonymous
	 *
	 * @param account the account object to add flags to.
	 */
	JsonObject addFlags(JsonObject account) throws Exception {
		JsonObject camIdentity = getSaCamIdentity();
		if(camIdentity != null){

			JsonArray self = camIdentity.getArray("self");

			// With no identity or an empty alias list, the three flag keys are left out entirely
			// rather than set to false.
			if(self != null && !self.isEmpty()) {
				account.set("isSystemAdmin", isSystemAdmin(self));
				account.set("isTenantAdmin", isTenantAdmin(self));
				account.set("isAnonymous", isAnonymous(self));
			}
		}
		return account;
	}



	/**
	 * Fix up account metadata
	 *
	 * @param account the account
	 */
	private void fixupAccountMetadata(JsonObject account)
	{
		// Has to be read before searchPath is removed further down. Otherwise every account would
		// report not writable.
		boolean isWritable = isAccountWritable(account);

		// Assumes both _meta and schemaInfo exist, which holds only when the query asked for
		// schemaInfo. Without it this line throws.
		JsonObject schemaInfo = account.getObject("_meta").getObject("schemaInfo");
		// Add a password pseudo property to _meta/schemaInfo/.
		JsonObject passwordMeta = new JsonObject();
		passwordMeta.put("acquirable", false);
		// Only the password's modifiability follows the account's writability. The other password
		// flags are fixed at false.
		passwordMeta.put("modifiable", isWritable);
		passwordMeta.put("searchable", false);
		passwordMeta.put("acquired", false);
		// email is one of CM_PROPS, so its schema entry is expected here. It is marked modifiable
		// whatever isWritable says.
		JsonObject emailMeta = schemaInfo.getObject("email");
		emailMeta.put("modifiable", true);
		schemaInfo.put("password", passwordMeta);

		// Remove the searchPath from the meta model data.
		schemaInfo.remove("searchPath");
		account.remove("searchPath");
	}

	/**
	 * Manually set account's Team Content based on JSON returned from CM.
	 * Currently this is done by looking at the teamContent extension. If the extension is not
	 * set new "teamContent" field is populated with ".public_folders"
	 *
	 * @param account the account object
	 */
	void setAccountTeamContent(JsonObject account) {
		String teamContent = null;
		JsonObject extensions = account.getObject(EXTENSIONS);
		if(extensions != null) {
			// An empty string counts the same as a missing extension. Either one yields
			// PUBLIC_FOLDERS.
			teamContent = extensions.getString("teamContent");
		}
		//if teamContent extension does not exist, set it to .public_folders
		if (StringUtils.isEmpty(teamContent))
		{
			teamContent = AccountResource.PUBLIC_FOLDERS;
		}
		account.set("teamContent", teamContent);
		//remove the extensions from the returned data
		account.remove(EXTENSIONS);
	}

	/**
	 * Determines if the given account is writable.
	 *
	 * @param account the properties of the account
	 * @return true if the account is writable
	 */
	boolean isAccountWritable(JsonObject account) {
		LOGGER.trace("found account: {} ", account);
		// A missing or null searchPath falls through to false.
		if (account.containsKey("searchPath") && null != account.getString("searchPath") ) {
			LOGGER.trace("found searchPath");
			// Only search paths with this prefix are writable; every other namespace is read-only.
			if(account.getString("searchPath").startsWith("CAMID(\"NorbeviaEx")) {
				LOGGER.trace("isAccountWritable -> Norbevia Users -> true" );
				return true;
			}
		}
		LOGGER.trace("isAccountWritable -> default -> false");
		return false;
	}


	/**
	 * Return cam identity
	 * @return cam identity returned in json
	 */
	JsonObject getSaCamIdentity() throws Exception{
		return (JsonObject) saCamService.getIdentity();

	}

	/**
	 * Checks whether the user is tenant admin.
	 *
	 * @param self the set of user identification aliases
	 * @return true if user is tenant admin, otherwise false
	 */
	private boolean isTenantAdmin(JsonArray self) {
		// Exact string match against the alias list, so the CAMID text must match character for
		// character.
		return self.contains(TENANT_ADMIN);
	}

	/**
	 * Checks whether the user is sysadmin.
	 *
	 * @param self the set of user identification aliases
	 * @return true if user is sysadmin, otherwise false
	 */
	private boolean isSystemAdmin(JsonArray self) {
		return self.contains(SYS_ADMIN);
	}

	/**
	 * Checks whether the user is anonymous.
	 *
	 * @param self the set of user identification aliases
	 * @return true if user is anonymous, otherwise false
	 */
	private boolean isAnonymous(JsonArray self) {
		return self.contains(ANONYMOUS);
	}

}
