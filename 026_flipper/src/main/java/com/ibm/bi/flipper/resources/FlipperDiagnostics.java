/*
 * Serves a GET under /diag that returns a pretty-printed JSON report of this node's flipper state:
 * configuration, leader info, cluster description, and cached and current group membership. The
 * forwarding filter never proxies paths starting with /diag, so the report describes the node that
 * received the request. Access is checked inside the method from request attributes, not rejected
 * by the class-level filters.
 */
package com.ibm.bi.flipper.resources;

import com.ibm.bi.flipper.core.GroupMember;
import com.ibm.bi.flipper.module.FlipperModule;
import com.ibm.bi.rs.IAdminFilter;
import com.ibm.bi.rs.ITrustVerificationFilter;
import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Flipper diagnostics APIs.
 */
@IAdminFilter(abort=false)
@ITrustVerificationFilter(abort=false)
@Path("/diag")
@Api(value="Diagnostics", description="Flipper Service APIs")
public class FlipperDiagnostics extends BaseFlipperResource {
	private static final Logger LOG = LoggerFactory.getLogger(FlipperDiagnostics.class);
	
	@Context private Request request;


	public FlipperDiagnostics() {
		super();
	}
	
	public FlipperDiagnostics(HttpServletRequest servletRequest) {
		super(servletRequest, null);
	}
	
	public void setTestRequest(Request request) {
		this.request = request;
	}

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(httpMethod = "GET",  value = "Get flipper diagnostic information.",
			response = Response.class)
	public Response getDiagnosticInfo() throws IOException {
		// The request is allowed when the isSystemAdmin attribute is Boolean.TRUE or the
		// TrustVerificationFilter.ServiceID attribute is non-blank. A missing isSystemAdmin
		// attribute counts as not an admin, so a request with neither attribute gets 403.
		if (!Boolean.TRUE.equals(httpServletRequest.getAttribute("isSystemAdmin")) &&
			!StringUtils.isNotBlank((String) httpServletRequest.getAttribute("TrustVerificationFilter.ServiceID"))) {
			return buildFailedResponse(Response.Status.FORBIDDEN, "user must be System Administrator or send trusted request");
		}
		
		Response response;
		try {
			JSONObject result = new JSONObject();
			FlipperModule flipperModule = flipperModule();
			
			result.put("configuration", flipperModule.describeConfiguration());
			result.put("leaderInfo", flipperModule.getleaderInfo().toString());
			result.put("clusterDescription", flipperModule.getClusterMember().getClusterDescription());
			// Cached membership comes from the member cache and current membership from the leader
			// info, so the report shows both lists side by side.
			result.put("cachedGroupMembership", buildGroupMemberArray(flipperModule.getMemberCache().getGroupMembers()));
			result.put("currentGroupMembership", buildGroupMemberArray(flipperModule.getleaderInfo().getGroupMembers()));

			response = Response.ok(result.serialize(true)).build();
		} catch (Exception e) {
			LOG.warn("GET failed, exception was thrown", e);
			response = buildFailedResponse(Response.Status.INTERNAL_SERVER_ERROR, e);
		} 
		
		return response;
	}
	
	/**
	 * Each member is added by its toString, in list order. An empty list gives an empty JSON
	 * array, and a null list throws NullPointerException.
	 */
	JSONArray buildGroupMemberArray(List<GroupMember> members) {
		JSONArray result = new JSONArray();
		
		members.stream().forEach(mbr -> result.add(mbr.toString()));
		
		return result;
	}
}
