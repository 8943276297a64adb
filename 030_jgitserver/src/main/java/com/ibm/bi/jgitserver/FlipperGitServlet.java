package com.ibm.bi.jgitserver;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;

import org.eclipse.jgit.http.server.GitServlet;

/**
 * Class needed to be able to set the base-path init param to our file location
 * within the override method.
 */
public class FlipperGitServlet extends GitServlet {

	@Override
	public void init(ServletConfig config) throws ServletException {
		super.init(new FlipperGitServletConfig(config));
	}

}
