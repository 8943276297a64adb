/*
 * Wraps a servlet's configuration so that the "base-path" init parameter is derived from the
 * install.dir system property plus a fixed data subfolder. Every other parameter, the servlet
 * context and the servlet name come from the wrapped config. The parameter name list always
 * contains base-path once, whether or not the wrapped config defines it.
 */
package com.ibm.bi.jgitserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.slf4j.LoggerFactory;

/**
 * Sets the base-path initialization parameter to the location of our data, replacing
 * the standard configured parameter.
 */
public class FlipperGitServletConfig implements ServletConfig {

	private ServletConfig delegate;

	private static final String BASEPATH = "base-path";

	static final String FLIPPER_REPO_SUBFOLDER =
		"/configuration/data/flipper";

	FlipperGitServletConfig(ServletConfig delegate) {
		this.delegate = delegate;
	}

	@Override
	public String getInitParameter(String name) {
		if (BASEPATH.equals(name)) {
			// The value is rebuilt and logged on every call, e.g. install.dir "/opt/app" gives
			// "/opt/app/configuration/data/flipper"; without the property the lookup fails instead
			// of falling back.
			String basePath = System.getProperty("install.dir");
			if (basePath == null) {
				throw new NullPointerException("mandatory system property install.dir not set");
			}
			basePath += FLIPPER_REPO_SUBFOLDER;
			LoggerFactory.getLogger(getClass()).info("using base-path: {}", basePath);
			return basePath;
		}
		return delegate.getInitParameter(name);
	}

	@Override
	public Enumeration<String> getInitParameterNames() {
		ArrayList<String> names = Collections.list(delegate.getInitParameterNames());
		// The check keeps base-path from being listed twice when the wrapped config already
		// defines it.
		if (!names.contains(BASEPATH)) {
			names.add(BASEPATH);
		}
		return Collections.enumeration(names);
	}

	@Override
	public ServletContext getServletContext() {
		return delegate.getServletContext();
	}

	@Override
	public String getServletName() {
		return delegate.getServletName();
	}

}
