package com.ibm.bi.content.appres.home;

/**
 * Only ensureUserHomeSubFolder may create folders; findUserHomeSubFolder never writes and returns
 * null when absent.
 */
public interface IHomeFolder {

	/**
	 * find or possibly make a subfolder underneath the user's home folder
	 * @param subfolderName
	 * @return the storeID of the subfolder
	 * @throws Exception
	 */
	String ensureUserHomeSubFolder(String subfolderName) throws Exception;

	/**
	 * find, but do not create, a subfolder underneath the user's home folder, if it exists
	 * @param subfolderName
	 * @return the storeID of the subfolder, or null
	 * @throws Exception
	 */
	String findUserHomeSubFolder(String subfolderName) throws Exception;

}
