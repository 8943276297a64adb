/*
 * Loads a dump class by name through a new URLClassLoader and invokes a comma-separated list of
 * its public static no-argument methods in order. The class, an optional URL and the methods come
 * from the shared properties, with com.ibm.jvm.Dump.SystemDump as the default.
 */
package com.ibm.bi.logging.onlog4j.plugin;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Properties;

public class DumpUtil {
	private Properties prop;

	public DumpUtil(Properties prop) {
		this.prop = prop;
	}

	public void threadDump() {
		URLClassLoader ucl = null;
		try {
			final String classname = prop.getProperty("dump.class", "com.ibm.jvm.Dump");
			final String classLocation = prop.getProperty("dump.class.url");
			final String[] methods = prop.getProperty("dump.class.method", "SystemDump").split(",");

			URL[] urls = classLocation == null ? new URL[0] : new URL[] { new URL(classLocation) };
			// With no URL the array is empty, so the class is found through the parent class
			// loader.
			ucl = new URLClassLoader(urls);

			Class<?> clazz = ucl.loadClass(classname);
			for (String method : methods) {
				System.out.println("Invoke " + classname + "." + method);
				Method m = clazz.getMethod(method);
				m.invoke(null);
			}
		} catch (Exception e) {
			// Printed only: a failing method also skips the rest of the list, and the caller never
			// sees the error.
			e.printStackTrace();
		} finally {
			if (ucl != null) {
				try {
					ucl.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
