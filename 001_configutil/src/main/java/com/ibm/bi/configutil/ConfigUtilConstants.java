/*
 * Holds parameter names and type strings for the CFS configuration group used by the config
 * utility. A static block runs once at class load. It maps six of the names to their xsi:type
 * strings in flipperParmTypes and lists four of them, in a fixed order, in
 * flipperRetrieveConfigList. Both collections are protected, so code in this package and
 * subclasses can reach them.
 */
package com.ibm.bi.configutil;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An abstract class for storing constants required by config utility.
 */

public abstract class ConfigUtilConstants {
	
//	Flipper parameters/nodes
	public static final String CNFG_FLIPPER_PARM = "CFS";
	public static final String CNFG_FLIPPER_SYNC_PORT = "configGroupMemberSyncPort";
	public static final String CNFG_FLIPPER_COORDINATE_PORT = "configGroupMemberCoordinationPort";
	public static final String CNFG_FLIPPER_GRP_NAME_PARM = "configGroupName";
	public static final String CNFG_FLIPPER_GRP_PSW_PARM = "configGroupPassword";
	public static final String CNFG_FLIPPER_GRP_CONTACT_PORT = "configGroupContactPort";
	public static final String CNFG_FLIPPER_GRP_HOST_PARM = "configGroupContactHost";
	public static final String CNFG_FLIPPER_MEMBER_HOST_PARM = "configGroupMemberHost";
	private static final String TYPE_INT = "xsd:int";
	/**
	 * CNFG_FLIPPER_PARM and CNFG_FLIPPER_MEMBER_HOST_PARM have no entry, so a lookup for either
	 * returns null.
	 */
	protected static final HashMap<String, String> flipperParmTypes = new HashMap<String, String>();
	protected static final ArrayList<String> flipperRetrieveConfigList = new ArrayList<String>();

	static {
		flipperParmTypes.put(CNFG_FLIPPER_GRP_NAME_PARM, "xsd:string");
		flipperParmTypes.put(CNFG_FLIPPER_GRP_PSW_PARM, "cfg:systemPassword");
		flipperParmTypes.put(CNFG_FLIPPER_GRP_CONTACT_PORT, TYPE_INT);
		flipperParmTypes.put(CNFG_FLIPPER_GRP_HOST_PARM, "xsd:string");
		flipperParmTypes.put(CNFG_FLIPPER_SYNC_PORT, TYPE_INT);
		flipperParmTypes.put(CNFG_FLIPPER_COORDINATE_PORT, TYPE_INT);

		// The list order is contact port, contact host, group name, password; the sync and
		// coordination ports are typed but not listed.
		flipperRetrieveConfigList.add(CNFG_FLIPPER_GRP_CONTACT_PORT);
		flipperRetrieveConfigList.add(CNFG_FLIPPER_GRP_HOST_PARM);
		flipperRetrieveConfigList.add(CNFG_FLIPPER_GRP_NAME_PARM);
		flipperRetrieveConfigList.add(CNFG_FLIPPER_GRP_PSW_PARM);

	}
	
	/**
	 * With the only constructor private, neither new nor a subclass outside this class can create
	 * an instance.
	 */
	private ConfigUtilConstants() {
		// Cannot instantiate this class, to maintain as a collection of constants.
	}
	
}
