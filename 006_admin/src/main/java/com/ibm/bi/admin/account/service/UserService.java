/*
 * Implements the user REST operations over a ModelPersistence of LdapUser, turning JSON or
 * comma-separated request bodies into LdapUser objects and returning JAX-RS Responses. create,
 * update and the bulk loader parse the body, ask persistService.isExist before writing, and only
 * then persist. Passwords supplied through create, update or updateEx are replaced by a
 * createDigest result before storage. updateEx answers every outcome with HTTP 200 and a
 * ResponseResult whose numeric code names the failure. The read paths null out userPassword on the
 * users they return before serializing them.
 */
package com.ibm.bi.admin.account.service;

import com.ibm.bi.admin.account.commons.AccountServiceEncoder;
import com.ibm.bi.admin.account.commons.LdapAdminException;
import com.ibm.bi.admin.account.configuration.AccountConfig;
import com.ibm.bi.admin.account.model.CMAccount;
import com.ibm.bi.admin.account.model.LdapUser;
import com.ibm.bi.admin.account.model.ModelMapping;
import com.ibm.bi.admin.account.model.ResponseResult;
import com.ibm.bi.admin.account.model.UserUpdateEx;
import com.ibm.bi.admin.account.persist.ModelPersistence;
import com.ibm.bi.admin.account.utilities.AccountUtils;
import com.ibm.bi.admin.account.utilities.SSHAHelper;
import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.json.JsonEngine;
import com.ibm.bi.admin.commons.json.JsonEngineFactory;
import com.ibm.bi.admin.commons.model.CMQueryOption;
import com.ibm.bi.admin.commons.response.RetListData;
import com.ibm.bi.admin.commons.utilities.AdminLogger;
import com.ibm.bi.admin.commons.utilities.AdminLoggerFactory;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.commons.utilities.Utils;
import com.ibm.bi.admin.core.resources.UserCapabilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class UserService implements ResourceService {
	private static final AdminLogger		logger			= AdminLoggerFactory.getLogger(UserService.class);
	/**
	 * Set only by the constructor; every persistence call in this class goes through this one
	 * store.
	 */
	private ModelPersistence<LdapUser>		persistService	= null;
	/**
	 * Shared mapper that parses request bodies and serializes every JSON response, including
	 * ResponseResult bodies.
	 */
	private JsonEngine						engine			= JsonEngineFactory.getDefaultEngine();

	public UserService(ModelPersistence<LdapUser> persistence) {
		this.persistService = persistence;
	}

	/**
	 * Returns 409 Conflict without writing when the user already exists. A non-null password goes
	 * through getBase64DecordedString and then createDigest, so the stored value is a digest of
	 * the decoded text. Any exception, including a parse failure, is rethrown as AdminException
	 * rather than mapped to a status.
	 */
	@Override
	public Response create(InputStream body, String contextPath, EndpointProperty ep,  UserCapabilities capabilities) {
		String userJson = null;
		ResponseBuilder builder = null;
		try {
			userJson = new String(Utils.readFromStream(body), "UTF-8");
			LdapUser user = engine.fromJson(userJson, LdapUser.class);
			if (persistService.isExist(user)) {
				builder = Response.status(Status.CONFLICT);
				return builder.build();
			}

			if (user.getUserPassword() != null) {
				String decordedPd = AccountUtils.getBase64DecordedString(user.getUserPassword());
				user.setUserPassword(SSHAHelper.getInstance().createDigest(decordedPd));
			}
			persistService.persist(user);

			return Response.ok().build();
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	/**
	 * An unknown id yields 204 No Content rather than 404; a successful delete returns 200 with an
	 * empty JSON object.
	 */
	@Override
	public Response delete(String id, EndpointProperty endPoint) {
		LdapUser user = persistService.getById(id);
		if (user == null) {
			return Response.status(Status.NO_CONTENT).build();
		} else {

			persistService.delete(user);

			return Response.ok("{}").build();
		}
	}

	/**
	 * The path id overwrites any uid in the body, so the URL decides which record changes. Returns
	 * 404 when that uid is absent; otherwise the password is handled as in create. Only
	 * IOException and LdapAdminException are wrapped in AdminException.
	 */
	@Override
	public Response update(String id, InputStream body, EndpointProperty endPoint, UserCapabilities capabilities) {
		ResponseBuilder builder = null;

		try {

			String userJson = new String(Utils.readFromStream(body), "UTF-8");
			LdapUser user = engine.fromJson(userJson, LdapUser.class);
			user.setUid(id);

			if (!persistService.isExist(user)) {
				builder = Response.status(Status.NOT_FOUND);
				return builder.build();
			}

			if (user.getUserPassword() != null) {
				String decordedPd = AccountUtils.getBase64DecordedString(user.getUserPassword());
				user.setUserPassword(SSHAHelper.getInstance().createDigest(decordedPd));
			}
			persistService.update(user);

			builder = Response.ok();

			return builder.build();

		} catch (IOException | LdapAdminException e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Changes email and/or password for the account's user name. Result codes: 7 LDAP not started,
	 * 3 null account, 6 neither a password pair nor an email, 1 wrong old password, and 2, 4, 5
	 * for LdapAdminException codes 1, 2, 3.
	 */
	public Response updateEx(CMAccount cmAccount, String payload) {
		if (!AccountConfig.isBuildInLDAPStarted()) {
			ResponseResult result = new ResponseResult("failed", 7,
					"The internal LDAP server is not started");
			return Response.ok(engine.toJson(result)).build();
		}

		if (cmAccount == null) {
			ResponseResult result = new ResponseResult("failed", 3,
					"The provided user's storeId is not valid");
			return Response.ok(engine.toJson(result)).build();
		}
		logger.debug("updateEx enter with uid : " + cmAccount.getUserName());

		UserUpdateEx userInfo = engine.fromJson(payload, UserUpdateEx.class);
		// A password change needs both password and oldPassword; without both, an email alone
		// still passes. For example, {password, email} with no oldPassword updates only the email.
		if (userInfo.getPassword() == null || userInfo.getOldPassword() == null) {
			if (userInfo.getEmail() == null) {
				ResponseResult result = new ResponseResult("failed", 6,
						"Request parameter failure, for changing password the oldPassword is needed, for changing Email the email attribute is needed, the current request payload : "
								+ payload);
				return Response.ok(engine.toJson(result)).build();
			}

		}

		// Built from scratch rather than loaded, so it holds only uid, mail and, on a password
		// change, the new digest.
		LdapUser user = new LdapUser();

		user.setUid(cmAccount.getUserName());
		user.setMail(userInfo.getEmail());

		boolean validateResult = false;
		try {

			if (userInfo.getPassword() != null && userInfo.getOldPassword() != null) {
				// validataPwd throws code 1 for an unknown uid, which the catch below reports as
				// result code 2.
				validateResult = this.validataPwd(cmAccount.getUserName(), userInfo.getOldPassword());
				if (!validateResult) {
					ResponseResult result = new ResponseResult("failed", 1,
							"Password validation failure");

					return Response.ok(engine.toJson(result)).build();
				}

				// Unlike create and update, the new password is digested as sent, without
				// getBase64DecordedString.
				user.setUserPassword(SSHAHelper.getInstance().createDigest(userInfo.getPassword()));
			}
			logger.debug("old password validation result : " + validateResult);

			persistService.update(user);
		} catch (LdapAdminException e) {

			// Any code other than 1, 2 or 3 is logged and execution continues to the Success
			// response.
			switch (e.getErrorCode()) {
				case 1:
					ResponseResult result = new ResponseResult("failed", 2,
							"User is not in the LDAP server", e.getMessage());
					return Response.ok(engine.toJson(result)).build();
					
				case 2:
					ResponseResult result1 = new ResponseResult("failed", 4, "LDAP server internal failure",
							e.getMessage());
					return Response.ok(engine.toJson(result1)).build();
					
				case 3:
					ResponseResult result2 = new ResponseResult("failed", 5, "Server internal failure",
							e.getMessage());
					return Response.ok(engine.toJson(result2)).build();
				
				default:
					logger.error(e.getMessage(), e);
			}

		}

		return Response.ok(engine.toJson(new ResponseResult("Success"))).build();

	}

	/**
	 * Clears the password before serializing so the stored digest is not in the response body.
	 */
	@Override
	public Response queryById(String id, EndpointProperty ep) {
		ResponseBuilder builder = null;
		LdapUser user = persistService.getById(id);
		if (user == null) {
			builder = Response.noContent();
		} else {
			user.setUserPassword(null);
			builder = Response.ok(engine.toJson(user));
		}

		return builder.build();
	}

	@Override
	public Response listAll(CMQueryOption option,EndpointProperty endpointProperty) {
		ResponseBuilder builder = null;

		List<LdapUser> users = persistService.ListAll();
		for (LdapUser user : users) {
			user.setUserPassword(null);
		}

		RetListData<LdapUser> retData = new RetListData<LdapUser>(users);
		builder = Response.ok(engine.toJson(retData));

		return builder.build();
	}

	/**
	 * A stored value starting with one of four sha256 prefix spellings is compared
	 * case-insensitively with AccountServiceEncoder.encodeMessage(password). Any other stored
	 * value goes to SSHAHelper.checkDigest. A user with no stored password fails.
	 */
	private boolean validataPwd(String uid, String password) throws LdapAdminException {

		LdapUser user = persistService.getById(uid);
		String hashedPwd = AccountServiceEncoder.encodeMessage(password);

		if (user == null) {
			throw new LdapAdminException(1, "User not exist");
		}

		if (user.getUserPassword() == null) {
			return false;
		}

		if ((user.getUserPassword().startsWith("{sha256}") ||

		user.getUserPassword().startsWith("{sha-256}") ||

		user.getUserPassword().startsWith("{SHA-256}") ||

		user.getUserPassword().startsWith("{SHA256}"))) {

			if (user.getUserPassword().equalsIgnoreCase(hashedPwd)) {
				return true;
			} else {
				return false;
			}
		} else {

			return SSHAHelper.getInstance().checkDigest(user.getUserPassword(), password);

		}

	}

	/**
	 * The first line holds comma-separated field names and each later non-blank line is one user.
	 * Existing users count as conflicts and are not overwritten. Example: a header plus three
	 * rows, one already present, gives TotalUser 3, UserCreated 2, Conflicts 1. TotalUser counts
	 * every line after the header, skipped rows included.
	 */
	public Response createUsersInBulk(InputStream is) {
		ResponseBuilder build = null;

		FileWebService service = new FileWebService();
		int numbersOfUserCreated = 0;
		int existedUsers = 0;
		int totalUsersToBeCreated = 0;

		try {
			service.parseInputStream(is);

			String userFieldsTitle = null;

			List<String> lines = service.getLinesOfFile();

			totalUsersToBeCreated = lines.size() - 1;

			Iterator<String> iter = lines.iterator();
			if (iter.hasNext()) {
				userFieldsTitle = iter.next();
			}

			while (iter.hasNext()) {
				String line = iter.next();
				if (line == null || "".equals(line)) continue;

				CMAccount account = getCMAccountFromLine(userFieldsTitle, line);

				if (account != null) {
					LdapUser user = ModelMapping.mapUserFrom(account);

					if (!persistService.isExist(user)) {
						persistService.persist(user);
						numbersOfUserCreated++;
					} else {
						existedUsers++;
					}
				}
			}

			JSONObject summary = new JSONObject();
			summary.put("TotalUser", totalUsersToBeCreated);
			summary.put("UserCreated", numbersOfUserCreated);
			summary.put("Conflicts", existedUsers++);

			build = Response.ok(summary.toString());
		} catch (IOException | JSONException e) {
			throw new AdminException(e);
		}

		return build.build();
	}

	/**
	 * Pairs header names with values by position into JSON and maps that to CMAccount; quoting is
	 * not handled. A count mismatch returns null, and the caller skips the row. String.split drops
	 * trailing empty strings, so the row a,b, under three headers gives two fields and is skipped.
	 */
	private CMAccount getCMAccountFromLine(String userFieldsTitle, String line) throws JSONException {
		JSONObject userJson = new JSONObject();
		
		String[] titles = userFieldsTitle.split(",");
		String[] fields = line.split(",");
		CMAccount account = null;
		if (titles.length == 0 || titles.length != fields.length) return account;
		for (int i = 0; i < titles.length; i++) {
			userJson.put(titles[i], fields[i]);
		}
		String userAsJsonString = userJson.toString();

		account = engine.fromJson(userAsJsonString, CMAccount.class);

		return account;
	}

	/**
	 * Holds an authentication flag and a user id; being non-static, it can only be created through
	 * a UserService instance.
	 */
	public class AuthenticateResult {
		private boolean	anuthenciated;
		private String	userid;

		public boolean isAnuthenciated() {
			return anuthenciated;
		}

		public void setAnuthenciated(boolean anuthenciated) {
			this.anuthenciated = anuthenciated;
		}

		public String getUserid() {
			return userid;
		}

		public void setUserid(String userid) {
			this.userid = userid;
		}
	}
}
