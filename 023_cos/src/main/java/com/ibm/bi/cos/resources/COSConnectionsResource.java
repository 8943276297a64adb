/*
 * REST endpoints under cos that list a connection's buckets and check whether a connection works,
 * either a posted definition or the injected stored one. A check succeeds when listing buckets
 * does not throw.
 */
package com.ibm.bi.cos.resources;

import com.ibm.bi.cos.model.COSBucket;
import com.ibm.bi.cos.validation.constraints.ObjectID;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rs.ICapabilitiesFilter;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

@Path("cos")
public class COSConnectionsResource extends COSBaseResource {

	public COSConnectionsResource() {
		super();
	}

	@GET
	@Path("{connectionID}/buckets")
	@Produces(MediaType.APPLICATION_JSON)
	@ICapabilitiesFilter(capabilities = { "canManageCloudConnections" })
	public List<COSBucket> getBuckets(@ObjectID @PathParam("connectionID") String connectionID)
			throws Exception {
		return getStore(connectionID).listBuckets(connection);
	}

	@POST
	@Path("test")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ICapabilitiesFilter(capabilities = { "canManageCloudConnections" })
	public JsonObject testConnection(JsonObject obj) throws Exception {
		// Removing id makes the posted JSON describe an unsaved connection, which is loaded into
		// the injected connection and probed by listing its buckets; the empty ID given to
		// getStore only labels error messages.
		obj.remove("id");
		connection.setSelf(obj);
		
		getStore("").listBuckets(connection);

		return new JsonObject().set("ok", "OK");
	}
	
	@GET
	@Path("{connectionID}/test")
	@Produces(MediaType.APPLICATION_JSON)
	@ICapabilitiesFilter(capabilities = { "canManageCloudConnections" })
	public JsonObject testExistingConnection(@ObjectID @PathParam("connectionID") String connectionID) {
		getStore("").listBuckets(connection);

		return new JsonObject().set("ok", "OK");
	}
	
}
