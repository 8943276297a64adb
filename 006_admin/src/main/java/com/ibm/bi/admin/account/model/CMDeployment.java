package com.ibm.bi.admin.account.model;

/**
 * A deployment request: the archive (package) name, its password, the type ("export" or "import")
 * and, for a run, the search path of the spec.
 */
public class CMDeployment {
	private String packageName;
	private String password;
	private String searchPath;
	private String type;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSearchPath() {
		return searchPath;
	}

	public void setSearchPath(String searchPath) {
		this.searchPath = searchPath;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * A deployment names its package and its type.
	 */
	public boolean validate() {
		return packageName != null && !packageName.isEmpty() && type != null && !type.isEmpty();
	}
}
