package com.ibm.bi.configweb.utils;

import javax.servlet.ServletContext;

/**
 * Resources of the configuration web application, read through its servlet context.
 */
public class ConfigResourceLoader {

	private final ServletContext servletContext;

	public ConfigResourceLoader(ServletContext servletContext) {
		this.servletContext = servletContext;
	}
}
