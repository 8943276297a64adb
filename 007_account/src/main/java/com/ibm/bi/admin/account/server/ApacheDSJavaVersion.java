package com.ibm.bi.admin.account.server;

/**
 * The LDAP library of the embedded ApacheDS reads the Java version in the old "1.x" form when its
 * SystemUtils class initializes, and fails on the versions of Java 9 and later ("17.0.15"). This
 * initializes that class once with a "1.x" form of the version and then restores the property.
 * The account web application calls it through ApacheDSJavaVersionListener; the command mains call
 * it before they open the LDAP data.
 */
public final class ApacheDSJavaVersion {

	private static final String SYSTEM_UTILS = "org.apache.directory.shared.ldap.util.SystemUtils";

	private ApacheDSJavaVersion() {
	}

	public static synchronized void prepare() {
		String version = System.getProperty("java.version");
		System.setProperty("java.version", "1.8.0");
		try {
			Class.forName(SYSTEM_UTILS, true, ApacheDSJavaVersion.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		} finally {
			System.setProperty("java.version", version);
		}
	}
}
