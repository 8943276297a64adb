/*
 * Rewrites request URIs before resource matching. Each path segment exactly equal to
 * ".public_folders" is replaced by the caller's team-content root folder, read from user profile
 * settings through a REST client built from the current servlet request. If the lookup fails or
 * returns nothing, the segment stays as it was. The query string is carried over to the new URI.
 */
package com.ibm.bi.norbevia.content.core.application;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.PreMatching;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@IPFPathOverrideFilter
@Provider
@PreMatching
public class PFPathOverrideFilter implements ContainerRequestFilter {
	/**
	 * The injected request for the current call, from which getTeamFolders builds its REST client.
	 */
	@Context
	HttpServletRequest servletRequest;

	private static final Logger LOGGER = LoggerFactory
			.getLogger(PFPathOverrideFilter.class);

	static final String PUBLIC_FOLDERS = ".public_folders";
	static final String PROFILE_SETTINGS = "/bi/v1/users/~/user_profile_settings?fields=rootFolder_teamContent";
	static final String TEAM_CONTENT = "rootFolder_teamContent";

	@Override
	public void filter(ContainerRequestContext requestContext)
			throws IOException {
		UriInfo uriInfo = requestContext.getUriInfo();
		String oldPath = uriInfo.getPath();

		// A cheap substring check. Segments that only contain the text, such as
		// "a.public_folders_x", pass through transform unchanged.
		if (StringUtils.contains(oldPath, PUBLIC_FOLDERS)) {
			UriBuilder builder = uriInfo.getBaseUriBuilder();
			StringBuilder newPath = new StringBuilder();
			// false keeps the segments encoded, so they are re-appended exactly as received.
			List<PathSegment> pathSegments = uriInfo.getPathSegments(false);
			for (PathSegment segment : pathSegments) {
				newPath.append(transform(segment.getPath())).append("/");
			}

			// Drops the slash appended after the last segment. For example, content,
			// .public_folders, items becomes "content/<team>/items/", then "content/<team>/items".
			newPath.deleteCharAt(newPath.length() - 1);
			// The query string is carried over: the new request URI replaces the whole old one.
			requestContext.setRequestUri(builder.path(newPath.toString())
					.replaceQuery(uriInfo.getRequestUri().getRawQuery()).build());
		}
	}

	private String transform(String path) {
		// Only an exact match is replaced. Each matching segment triggers its own profile request.
		if (StringUtils.equals(path, PUBLIC_FOLDERS)) {
			path = getTeamFolders();
		}

		return path;
	}

	String getTeamFolders() {
		// The fallback value: when the lookup fails, the segment keeps its original text.
		String tf = PUBLIC_FOLDERS;

		// Try-with-resources closes the client even when the request throws.
		try (RESTClient client = RESTClientFactory.getInstance().getClient(
				servletRequest)) {
			JsonObject me = client.getResource(PROFILE_SETTINGS,
					"application/json");
			// Keeps the fallback when the response is null, lacks the field, or holds null.
			if (me != null && me.containsKey(TEAM_CONTENT)) {
				String teamContent = me.getString(TEAM_CONTENT);
				if (teamContent != null)
					tf = teamContent;
			}
		} catch (IOException e) {
			// The failure is logged but not rethrown, so the request continues with the unchanged
			// path.
			LOGGER.error(e.getMessage(), e);
		}
		return tf;
	}
}
