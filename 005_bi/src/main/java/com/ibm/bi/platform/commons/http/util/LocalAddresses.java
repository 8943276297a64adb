package com.ibm.bi.platform.commons.http.util;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

import org.apache.commons.lang.StringUtils;

/**
 * Tells whether an address belongs to this machine.
 */
public class LocalAddresses {

	private LocalAddresses() {
	}

	/**
	 * @param address
	 *            an IP address, e.g. a request's remote address
	 * @return true for a loopback or wildcard address or one bound to a network interface of this
	 *         machine; false for anything else, including a blank or unresolvable address
	 */
	public static boolean isLocal(String address) {
		if (StringUtils.isBlank(address)) {
			return false;
		}
		try {
			InetAddress inet = InetAddress.getByName(address);
			return inet.isLoopbackAddress() || inet.isAnyLocalAddress() || NetworkInterface.getByInetAddress(inet) != null;
		} catch (UnknownHostException | SocketException e) {
			return false;
		}
	}
}
