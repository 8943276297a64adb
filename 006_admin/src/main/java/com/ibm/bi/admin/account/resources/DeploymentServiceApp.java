/*
 * Holds the servlet request that JAX-RS injects for the current call through @Context.
 */
package com.ibm.bi.admin.account.resources;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;

public class DeploymentServiceApp {
	
	@Context
	protected HttpServletRequest request;

}
