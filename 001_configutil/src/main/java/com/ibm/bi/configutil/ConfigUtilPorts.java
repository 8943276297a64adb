/*
 * Picks free ports for the installed services by probing fixed ranges in steps of 100 and records
 * the chosen ports for configuration. outputPorts drives the main path: it optionally picks a port
 * from apacheDSPortRange into the install properties and the shared configMap, then picks the
 * dispatcher and log server ports, writes the properties back, picks the flipper ports, and hands
 * configMap to ConfigUtilXML.updateCogstartup. The two Informix finders are separate entry points,
 * and only the DRDA one saves its port itself. Each failure is logged and reported as 1 or -1.
 */
package com.ibm.bi.configutil;

import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class ConfigUtilPorts {

	// PORT range :0-0xFFFF
	// Non-default port range: 1024-49151
	// Ports >= 49152 are ephemeral.

	protected static int[] apacheDSPortRange = { 10389, 12389 };
	/**
	 * Each pair is {first port tried, exclusive end}; with the step of 100, {9300, 11300} yields
	 * 9300, 9400, ... 11200, twenty candidates.
	 */
	protected static int[] wlpServerPortRange = { 9300, 11300 };
	protected static int[] InformixDRDAPortRange = { 9080, 11080 };
	protected static int[] InformixPortRange = { 9110, 11110 };
	protected static int[] flipperSyncPortRange = { 4300, 6300 };
	/**
	 * Its start is not a multiple of 100, so the candidates are 5701, 5801, ... 7601.
	 */
	protected static int[] filpperCoordinatePortRange = { 5701, 7701 };

	/**
	 * Step between probed ports; every range here is 2000 wide, so each search makes at most 20
	 * probes.
	 */
	private static int port_increment = 100;


	private ConfigUtilPorts() {

	}

	public static boolean isAvailable(int iNewPort) {

		// A negative port is rejected without trying to bind.
		if (iNewPort < 0) {
			return false;
		}

		// The port is available only if both a TCP and a UDP socket can bind to it.
		try (ServerSocket ss = new ServerSocket(iNewPort); DatagramSocket ds = new DatagramSocket(iNewPort)) {
			// A port counts as free only when both a TCP and a UDP socket bind, and both are
			// closed when the try block exits, so success means the port was free at the moment of
			// the check. Any bind failure lands in the catch and reports the port as taken.
			ss.setReuseAddress(true);
			ds.setReuseAddress(true);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Find an available port between begin and end, and increase port by
	 * port_increment each time when port is not available.
	 * 
	 * @param begin first port to try
	 * @param end upper bound (exclusive)
	 * @return the available port, or -1 if none was found
	 */
	protected static int findAvailablePort(int begin, int end) {
		// -1 stays the result when every candidate fails, or when begin >= end because the loop
		// then never runs.
		int port = -1;

		// Only begin, begin+100, ... below end are probed; ports between the steps are never
		// tried.
		for (int i = begin; i < end; i = i + port_increment) {
			if (isAvailable(i)) {
				port = i;
				break;
			}
		}
		return port;
	}

	
	/**
	 * Returns 1 at the first failing step, otherwise the result of ConfigUtilXML.updateCogstartup.
	 * The properties are saved after the dispatcher search and before the flipper search, so a
	 * flipper failure leaves the new port already saved, while a dispatcher failure saves nothing.
	 */
	public static int outputPorts(File directory, boolean bCheckApacheDS, String password, boolean bIsReadyToRun) {
		HashMap<String, String> configMap = new HashMap<>();

		Properties properties = ConfigUtilFile.loadInstallDataFile(directory);
		if (bCheckApacheDS && findPortsOnFirstInstall(properties, configMap) != 0) {
			return 1;
		}

		if (findCogstartupPorts(configMap) == 1) {
			return 1;
		}

		// The properties are written back even when bCheckApacheDS is false and nothing in them
		// changed.
		if (ConfigUtilFile.updateInstallDataFile(directory, properties) != 0) {
			return 1;
		}

		if (findFlipperPorts(configMap) == 1) {
			return 1;
		}

		// configMap now holds dispPort, logServerPort and the three flipper keys, plus
		// apacheDSPort when it was requested.
		return ConfigUtilXML.updateCogstartup(configMap, directory, bCheckApacheDS, password, bIsReadyToRun);
	}

	/**
	 * Puts the chosen port into the install properties under Configuration.ApacheDSPort and into
	 * configMap under apacheDSPort; the caller saves the properties.
	 */
	private static int findPortsOnFirstInstall(Properties properties, HashMap<String, String> configMap) {
		// apacheDS port is stored in installData.properties;
		// find an available port for it.
		int apacheDSport = findAvailablePort(apacheDSPortRange[0], apacheDSPortRange[1]);
		if (apacheDSport < 0) {
			ConfigUtilLog.log("Unable to find available port for apacheDS in range: " + apacheDSPortRange[0] + "-"
					+ apacheDSPortRange[1]);
			return 1;
		}

		properties.put("Configuration.ApacheDSPort", String.valueOf(apacheDSport));
		ConfigUtilLog.log("Find available port for apacheDS : " + apacheDSport);
		configMap.put("apacheDSPort", String.valueOf(apacheDSport));

		return 0;
	}

	/**
	 * Only probes and logs; unlike findInformixDRDAPort it saves nothing.
	 */
	public static int findInformixPort() {
		int informixPort = findAvailablePort(InformixPortRange[0], InformixPortRange[1]);
		if (informixPort < 0) {
			ConfigUtilLog.log(
					"Unable to find available port for Informix  in range: " + InformixPortRange[0] + "-"
							+ InformixPortRange[1]);
			return -1;
		}
		ConfigUtilLog.log("Find available port for Informix : " + informixPort);
		return informixPort;
	}
	
	/**
	 * Returns -1 both when no port is free and when writing the port and db_password through
	 * ConfigUtilXML fails, so a caller cannot tell the two apart.
	 */
	public static int findInformixDRDAPort(File directory, String db_password) {
		int informixPort = findAvailablePort(InformixDRDAPortRange[0], InformixDRDAPortRange[1]);
		if (informixPort < 0) {
			ConfigUtilLog.log(
					"Unable to find available DRDA port for Informix in range: " + InformixDRDAPortRange[0] + "-"
							+ InformixDRDAPortRange[1]);
			return -1;
		}
		ConfigUtilLog.log("Find available DRDA port for Informix : " + informixPort);

		// Write the DRDA port into cogstartup.xml right away.
		if (ConfigUtilXML.updateCogstartupForInformix(directory, informixPort, db_password) != 0) {
			ConfigUtilLog.log("Unable to save cogstartup.xml with Informix info.");
			return -1;
		}
		return informixPort;
	}
	
	/**
	 * Both ports come from the same 2000-wide band, the log server one shifted by 62, giving
	 * candidates 9362, 9462, ... 11262. The second search can never return the dispatcher port,
	 * since each of its candidates differs from the first search's by 62 modulo 100.
	 */
	private static int findCogstartupPorts(HashMap<String, String> configMap) {
		int dispPort = findAvailablePort(wlpServerPortRange[0], wlpServerPortRange[1]);
		if (dispPort < 0) {
			ConfigUtilLog.log(
					"Unable to find available port for WLP server in range: " + wlpServerPortRange[0] + "-"
							+ wlpServerPortRange[1]);
			return 1;
		}
		configMap.put("dispPort", Integer.toString(dispPort));
		ConfigUtilLog.log("Find available port for dispatcher : " + dispPort);

		int logServerPort = findAvailablePort(wlpServerPortRange[0] + 62, wlpServerPortRange[1] + 62);
		if (logServerPort < 0) {
			ConfigUtilLog.log(
					"Unable to find available port for WLP server in range: " + wlpServerPortRange[0] + "-"
							+ wlpServerPortRange[1]);
			return 1;
		}
		configMap.put("logServerPort", Integer.toString(logServerPort));
		ConfigUtilLog.log("Find available port for log server : " + logServerPort);
		return 0;
	}

	/**
	 * Returns 1 as soon as either search fails; a port already put in configMap by the first
	 * search stays there.
	 */
	public static int findFlipperPorts(Map<String, String> configMap) {

		if (addAvailabePort(configMap, flipperSyncPortRange, "configGroupMemberSyncPort") == 1) {
			return 1;
		}

		if (addAvailabePort(configMap, filpperCoordinatePortRange, "configGroupMemberCoordinationPort") == 1) {
			return 1;
		}

		// The coordination port is also used as the contact port.
		if (configMap.containsKey("configGroupMemberCoordinationPort"))
			configMap.put("configGroupContactPort", configMap.get("configGroupMemberCoordinationPort"));

		return 0;

	}

	/**
	 * Used by both flipper searches; cnfgFlipperPort is the configMap key that receives the port
	 * as a string.
	 */
	private static int addAvailabePort(Map<String, String> configMap, int[] flipperPortRange,
			String cnfgFlipperPort) {
		int flipperSyncPort = findAvailablePort(flipperPortRange[0], flipperPortRange[1]);
		if (flipperSyncPort < 0) {
			ConfigUtilLog.log("Unable to find available port for flipper in range: " + flipperPortRange[0] + "-"
					+ flipperPortRange[1]);
			return 1;
		}

		configMap.put(cnfgFlipperPort, String.valueOf(flipperSyncPort));
		ConfigUtilLog.log("Find available port, " + flipperSyncPort + " for " + cnfgFlipperPort);
		return 0;
	}
}
