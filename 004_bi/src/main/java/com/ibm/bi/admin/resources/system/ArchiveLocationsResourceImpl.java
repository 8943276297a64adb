/*
 * Builds content-manager queries for archive location objects and turns the JSON results into
 * responses. The list call takes its search path from the request's searchPath parameter. When
 * that is absent, it builds a path over archiveLocation children of configuration, filtered by
 * permissions. The by-ID call receives a ready path. Both calls request a default field list and
 * query through the given ContentManager.
 */
package com.ibm.bi.admin.resources.system;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.admin.core.resources.Responder;
import com.ibm.bi.admin.core.utils.FieldsQueryParam;
import com.ibm.bi.admin.core.utils.PathBuilder;
import com.ibm.bi.admin.core.utils.QueryParams;
import com.ibm.bi.json.JsonObject;

import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.Response;

public class ArchiveLocationsResourceImpl {

	/**
	 * These fields are set only by setupArchiveLocationsResourceImpl. The two query methods take
	 * their collaborators as arguments and do not read these fields.
	 */
	protected QueryParams m_QueryParams;
	protected ContentManager m_ContentManager;
	protected Responder m_Responder;

	public void setupArchiveLocationsResourceImpl(QueryParams queryParams, ContentManager cm, Responder responder){
		m_QueryParams = queryParams;
		m_ContentManager = cm;
		m_Responder = responder;
	}


	@SuppressWarnings("unchecked")
	public Response getArchiveLocations(QueryParams queryParams, ContentManager cm,
			Responder responder, EndpointProperty endPoint) throws Exception {
		String path = constructSearchPath(queryParams);
		FieldsQueryParam fields = queryParams.getFields("id,defaultName,searchPath");
		JsonObject result = cm.query(path, fields, false, true, endPoint);
		// Passes false here, while the by-ID call passes true. This flag is the only difference in
		// how the two results are handed to the responder.
		return responder.cmQueryResponse(result, false);
	}

	public Response getArchiveLocationByID(QueryParams queryParams, ContentManager cm,
			Responder responder, String path, EndpointProperty endPoint) throws Exception {
		// Asks for uri in addition to the id, defaultName and searchPath fields that the list call
		// names.
		FieldsQueryParam fields = queryParams.getFields("id,defaultName,uri,searchPath");
		JsonObject result = cm.query(path, fields, false, true, endPoint);
		return responder.cmQueryResponse(result, true);
	}


	private String getPathForAllArchives(QueryParams queryParams) {
		PathBuilder pb = new PathBuilder();
		pb.children("configuration").children("archiveLocation");
		// Without a permissions parameter, the list of five permissions is used, so an object with
		// any one of read, write, execute, traverse or setPolicy qualifies.
		String permissions[] = queryParams.getStringArray("permissions", "read,write,execute,traverse,setPolicy");
		pb.anyPermission(permissions);
		return pb.toString();
	}

	private String constructSearchPath(QueryParams queryParams) {
		String searchPathForQuery = queryParams.getString("searchPath");
		// A supplied searchPath replaces the built path entirely, so permissions plays no part in
		// that case. For example, "é" arriving as "Ã©" is turned back into "é" by the conversion
		// below.
		if (searchPathForQuery != null) {
			/* Reinterpret the value, decoded as ISO-8859-1, as UTF-8 bytes
			 * to get back the original search path.
			 */
			byte[] bytes = searchPathForQuery.getBytes(StandardCharsets.ISO_8859_1);
			searchPathForQuery = new String(bytes, StandardCharsets.UTF_8);
		}
		else {
			searchPathForQuery = getPathForAllArchives(queryParams);
		}		
		return searchPathForQuery;
	}
}
