package com.ibm.bi.platform.moser.common.generated.metadata;

/**
 * LATEST_VERSION is a compile-time constant, so dependent classes inline it and must be recompiled
 * when it changes.
 */
public class ModuleVersion {
	/**
	* The version of the current latest model.
	*/
	public static final String LATEST_VERSION = "11.1";
}
