package com.ibm.bi.content.appres.home;

import com.ibm.bi.norbevia.content.core.ContentMessage;
import com.ibm.bi.norbevia.content.core.MessageKeys;
import com.ibm.bi.norbevia.content.core.exceptions.ContentException;
import com.ibm.bi.norbevia.content.core.exceptions.RestException;
import com.ibm.bi.content.appres.Trusted;
import com.ibm.bi.content.apps.utils.PathBuilder;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.restful.ContentManager;

import dagger.Lazy;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Folder layout is home/<SHA-1 hex of account ID>/<subfolder>. Lookups go through restCM, and only
 * the per-user folder is created with trustedRestCM.
 */
public class HomeFolder implements IHomeFolder {
	private static final Logger LOG = LoggerFactory.getLogger(HomeFolder.class);
	/**
	 * Static, so it is shared by every instance. Once found, it is never looked up again for the
	 * life of the class.
	 */
	private static String homeStoreID;

	private final Identity identity;
	private final Lazy<ContentManager> restCM;
	private final Lazy<ContentManager> trustedRestCM;
	private String userHomedirName;
	private String userHomeStoreID;

	@Inject
	public HomeFolder(Identity identity, Lazy<ContentManager> restCM, @Trusted Lazy<ContentManager> trustedRestCM)
	{
		this.identity = identity;
		this.restCM = restCM;
		this.trustedRestCM = trustedRestCM;
	}

	/**
	 * twiddle the accountID into something that can be a directory name
	 */
	private String getUserHomedirName() throws Exception {
		if (userHomedirName == null) {
			userHomedirName = new CAMIDDigester().digest(identity.getAccountID());
		}
		return userHomedirName;
	}

	/**
	 * create a folder under home/<user> if needed
	 * @param subfolderName
	 * @return the storeID of the subfolder
	 */
	@Override
	public String ensureUserHomeSubFolder(final String subfolderName) throws Exception {
		try {
			final String path = new PathBuilder()
					.id(findHome())
					.children("folder")
					.name(getUserHomedirName())
					.children("folder")
					.name(subfolderName)
					.toString();

			// Fast path: a single query of the full path. Folders are created only when it returns
			// no objects.
			JsonObject response = restCM.get().query(path, makeProps(), null, false);
			String storeID;
			if (! isEmptyCMResponse(response)) {
				storeID = extractStoreID(response);
			}
			else {
				storeID = makeHomeSubfolder(getUserHomedirName(), subfolderName);
			}
			return storeID;
		}
		catch (Exception e) {
			LOG.error("failed to create user folder", e);
			// Any failure, including lookup failures, reaches callers as a 500.
			throw new RestException(
					500,
					new ContentMessage(MessageKeys.INTERNAL_ERROR),
					new ContentException(String.format("failed to create user's %s folder", subfolderName), e));
		}
	}

	/**
	 * Find, but does not create, home/<user>/subfolder if it exists.
	 * @param subfolderName
	 * @return the storeID of it
	 * @throws Exception
	 */
	@Override
	public String findUserHomeSubFolder(final String subfolderName) throws Exception {
		// This local shadows the field; findUserHome fills and reuses the field.
		String userHomeStoreID = findUserHome();
		if (userHomeStoreID == null) {
			return null;
		}

		return findFolder(userHomeStoreID, subfolderName);
	}

	/**
	 * create home/<hashedcamid>/<subFolderName>, the user folder with the trusted content manager
	 * @param hashedcamid
	 * @param subFolderName
	 * @return the storeID of the subfolder
	 */
	private String makeHomeSubfolder(String hashedcamid, String subFolderName) throws Exception
	{
		// The user folder must exist before its subfolder can be added, so the order matters.
		String userHomeID = ensureSubFolder(findHome(), hashedcamid, trustedRestCM.get());
		return ensureSubFolder(userHomeID, subFolderName, restCM.get());
	}

	private String findHome() throws Exception {
		// A null result is not cached, so a missing home folder is looked up again on the next
		// call.
		if (homeStoreID == null) {
			homeStoreID = findFolder(null, "home");
		}
		return homeStoreID;
	}

	private String findUserHome() throws Exception {
		if (userHomeStoreID == null) {
			userHomeStoreID = findFolder(findHome(), getUserHomedirName());
		}
		return userHomeStoreID;
	}

	private String findFolder(String parentStoreID, String folderName) throws Exception {
		String path;
		// A null parent means the path starts at the root.
		if (parentStoreID == null) {
			path = new PathBuilder().children("folder").name(folderName).toString();
		}
		else {
			path = new PathBuilder().id(parentStoreID).children("folder").name(folderName).toString();
		}
		final JsonObject res = restCM.get().query(path, makeProps(), null, true);
		if (! isEmptyCMResponse(res)) {
			return extractStoreID(res);
		} else {
			return null;
		}
	}

	/**
	 * Ensure that there is a folder with the given name as a child of parentStoreID
	 * @param parentStoreID
	 * @param folderName
	 * @param cm
	 * @return the storeID of the folder
	 */
	private String ensureSubFolder(String parentStoreID, String folderName, ContentManager cm) throws Exception {
		String storeID = findFolder(parentStoreID, folderName);
		if (storeID != null) {
			return storeID;
		}

		final String path = PathBuilder.fromId(parentStoreID);
		// Looks up first and adds only when absent. The new id comes from the first object the add
		// returns.
		JsonArray folders = cm.add(path, new JsonArray(makeFolderObject(folderName)), "update");
		return folders.getObject(0).getString("id");
	}

	/**
	 * dig the storeID out of the json response
	 * @param cmresult
	 */
	private String extractStoreID(JsonObject cmresult)
	{
		// Callers must check isEmptyCMResponse first, because an empty array has no object 0.
		return cmresult.getArray("objects").getObject(0).getString("id");
	}

	/**
	 * test whether a response is empty or not
	 * @param res
	 */
	private boolean isEmptyCMResponse(JsonObject res)
	{
		// A null response, a missing objects array and an empty one all count as empty.
		if (res == null)
			return true;
		final JsonArray objects = res.getArray("objects");
		return (objects == null || objects.size() == 0);
	}

	/**
	 * Make the interesting properties to return when looking for folders
	 */
	private JsonArray makeProps()
	{
		return new JsonArray("defaultName", "storeID");
	}

	/**
	 * Make content manager object of the appropriate type
	 * @param name
	 */
	private JsonObject makeFolderObject(String name)
	{
		final JsonObject jo = new JsonObject();
		jo.put("type", "folder");
		jo.put("defaultName", name);
		return jo;
	}
}
