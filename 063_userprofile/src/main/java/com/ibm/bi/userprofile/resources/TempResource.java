/*
 * Keeps JSON items for a short time in per-type Infinispan caches, scoped to the caller, and
 * forwards requests for items created on another server. Each item is stored under
 * "type:hash:objectID". The hash is the MD5 of the trust-header service ID or, failing that, of
 * the cam_passport ID, so one caller's items are not reachable under another caller's key. POST
 * and PUT stamp the item's url and a UTC timestamp, then gzip and encrypt it before storing it.
 * GET decrypts the item and uses that timestamp as Last-Modified. An object ID whose server-ID
 * prefix is not this server's goes through remote(), which replays the same path and query string
 * with an affinity header naming the owning server.
 */
package com.ibm.bi.userprofile.resources;

import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.ibm.bi.json.JsonWriter;
import com.ibm.bi.platform.commons.crypto.CAMCryptoException;
import com.ibm.bi.platform.commons.crypto.JCAMCrypto;
import com.ibm.bi.platform.commons.crypto.api.StreamCipherSession;
import com.ibm.bi.platform.commons.shared.BIResource;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.rs.IAdminFilter;
import com.ibm.bi.soap.services.CAMCookie;
import com.ibm.bi.userprofile.application.UserProfileServiceApplication;
import com.ibm.bi.userprofile.exceptions.InvalidItemTypeException;
import com.ibm.bi.userprofile.itemStore.infinispan.TempServiceCacheManager;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.CookieParam;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.infinispan.Cache;

@Api(value="/temp", description="temporary resources")
@Path("temp/{type: (\\*|[a-zA-Z]+)}")
public class TempResource extends BIResource{
	private static final org.slf4j.Logger LOGGER = org.slf4j.LoggerFactory.getLogger(TempResource.class);
	/**
	 * Optional digits (the server ID), an underscore, then 32 lowercase hex digits. This matches
	 * generateId output when serverID is numeric or empty.
	 */
	static final String OBJECTID_PATTERN = "{objectID: ([0-9]+)?_[0-9a-f]{32}}";
	private static final String BIV1 = "/bi/v1/";
	private static final String BASE_PATH = "/bi/v1/temp/";

	private static final String TIMESTAMP = "timestamp";
	private static final String URL = "url";
	/**
	 * updateTimeStamp writes and getTimestamp parses with this pattern, both in UTC, so the
	 * pattern and zone must change together.
	 */
	private static final String TIMESTAMP_FORMAT =  "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";

	/**
	 * Injected per request; camPassport and caAuthorization decide which identity hash encodeToken
	 * uses. getTypedItem may clear caAuthorization partway through a request.
	 */
	@Context
	private UriInfo uriInfo;
	@CookieParam("cam_passport")
	private String camPassport;
	@HeaderParam("X-CA-Authorization")
	private String caAuthorization;

	/**
	 * Chooses the branch in remote().
	 */
	enum RemoteMethod{GET, PUT, DELETE}

	public TempResource() {
		super();
	}

	/**
	 * Lets callers supply the request state directly instead of having it injected.
	 */
	TempResource(UriInfo uriInfo, String camPassport, String caAuthorization, HttpServletRequest httpServletRequest){
		super();
		this.uriInfo= uriInfo;
		this.camPassport = camPassport;
		this.caAuthorization = caAuthorization;
		this.httpServletRequest = httpServletRequest;
	}

	private TempServiceCacheManager getCacheManager(){
		// Expects the manager to have been stored in the servlet context under
		// TempServiceCacheManager's canonical class name before any request arrives.
		return (TempServiceCacheManager)httpServletRequest.getServletContext().getAttribute(TempServiceCacheManager.class.getCanonicalName());

	}

	/**
	 * The {type} path segment selects which cache is used, so items of different types never share
	 * a cache.
	 */
	public Cache<String, byte[]> getCache(String type) throws InvalidItemTypeException{
		return getCacheManager().getCache(type);
	}


	@GET
	@ApiOperation("Get the list of items. "
			+ "The response may be incomplete if the store is spread across multiple servers. For sysadmin only."
			)
	@Produces(MediaType.APPLICATION_JSON)
	@IAdminFilter
	public Response getTypedAll(@ApiParam("type") @PathParam("type")String type) throws Exception{
		LOGGER.trace("GET all {}", type);
		// Returns the composite keys built by makeKey, not bare object IDs, and only from this
		// server's view of the cache.
		return Response.ok(getCache(type).keySet()).build();
	}

	@POST
	@ApiOperation("Add an item.")
	@ApiParam("type")
	@Produces(MediaType.APPLICATION_JSON)
	public Response createTypedItem(@ApiParam("type") @PathParam("type")String type,
									@ApiParam(access="internal") JsonObject object) throws Exception{
		// The server ID prefix given here is what later lets isLocal and getAffHeader route
		// requests for this item.
		String objectID = generateId();
		LOGGER.trace("POST {}", objectID);
		String url = UserProfileServiceApplication.getPath(BASE_PATH, type, objectID);
		// The stored copy carries its own location, the same string sent back in the Location
		// header.
		object.set(URL, url);

		// updateTimeStamp modifies the object in place and returns it. serialize then compresses
		// and encrypts it.
		getCache(type).put(makeKey(type, objectID), serialize(updateTimeStamp(object)));
		return Response.status(Status.CREATED).header("Location", url).build();
	}

	String generateId(){
		// A missing or empty serverID gives an ID such as "_0a1b…" with an empty prefix.
		String id = StringUtils.defaultIfEmpty((String) httpServletRequest.getAttribute("serverID"),"");
		return  new StringBuilder(id).append("_").append(UUID.randomUUID().toString().replace("-", "")).toString();
	}

	//if the object ID starts with the local server ID then we assume data is local
	boolean isLocal(String objectID){
		String id = (String) httpServletRequest.getAttribute("serverID");
		// With no server ID configured, every object is treated as local.
		if (StringUtils.isEmpty(id)) return true;
		LOGGER.trace("objectID: \"{}\", serverID: \"{}\"", objectID, id);
		// Matching the underscore as well avoids false prefixes: serverID "1" does not match
		// "12_ab…", so that ID is forwarded.
		return StringUtils.startsWith(objectID, id + "_");
	}

	@GET
	@Path(OBJECTID_PATTERN)
	@ApiOperation("Get an item")
	@ApiParam("type")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getTypedItem(@ApiParam("type") @PathParam("type")String type,
								 @PathParam("objectID") @ApiParam("objectID")String objectID) throws Exception{
		JsonObject resultObject;
		if (isLocal(objectID)){
			LOGGER.trace("GET {}", objectID);
			// A missing key gives null from the cache, and deSerialize maps null to null.
			resultObject = deSerialize(getCache(type).get(makeKey(type, objectID)));
			if (resultObject == null && StringUtils.isNotBlank(caAuthorization) && StringUtils.isNotBlank(camPassport)){
				//retry with the key derived from the passport instead of the trust header
				caAuthorization = null;
				resultObject = deSerialize(getCache(type).get(makeKey(type, objectID)));
			}

			if (resultObject == null)
				return Response.status(Status.NOT_FOUND).build();
			// Last-Modified comes from the timestamp stored with the item.
			return Response.ok(resultObject).lastModified(getTimestamp(resultObject)).build();
		}else{
			return remote(RemoteMethod.GET, objectID, null);
		}
	}

	@PUT
	@Path(OBJECTID_PATTERN)
	@ApiOperation("Update an item")
	@ApiParam("type")
	@Produces(MediaType.APPLICATION_JSON)
	public Response putTypedItem(@ApiParam("type") @PathParam("type")String type,
								 @PathParam("objectID") @ApiParam("objectID")String objectID,
								 @ApiParam(access="internal") JsonObject object) throws Exception{
		if (isLocal(objectID)){
			LOGGER.trace("PUT {}", objectID);
			String url = UserProfileServiceApplication.getPath(BASE_PATH, type, objectID);
			object.set(URL, url);
			// The whole item is replaced, and its url and timestamp are reset just as in POST.
			getCache(type).put(makeKey(type, objectID), serialize(updateTimeStamp(object)));
			return Response.noContent().build();
		}else{
			return remote(RemoteMethod.PUT, objectID, object);
		}
	}

	Date getTimestamp(JsonObject object){
		// Falls back to the current time when the timestamp is absent or cannot be parsed. A parse
		// error is only logged.
		Date ts=new Date();
		String sts = object.getString(TIMESTAMP);
		if (StringUtils.isNotEmpty(sts)){
			try{
				// A new formatter is made on each call because SimpleDateFormat is not
				// thread-safe.
				SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT);
				sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			 	ts = sdf.parse(object.getString(TIMESTAMP));
			}catch(ParseException e){
				LOGGER.error(e.getMessage());
			}
		}
		return ts;
	}

	private JsonObject updateTimeStamp(JsonObject object){
		SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		object.put(TIMESTAMP, sdf.format(new Date()));
		return object;
	}

	private String getAffHeader(String objectID){
		// The text before the first "_": "12_ab…" gives "12", and "_ab…" gives "".
		return StringUtils.substringBefore(objectID, "_");
	}

	@DELETE
	@Path(OBJECTID_PATTERN)
	@ApiOperation("Delete an item")
	@ApiParam("type")
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteTypedItem(@ApiParam("type") @PathParam("type")String type,
									@PathParam("objectID") @ApiParam("objectID")String objectID) throws Exception{
		if (isLocal(objectID)){
			LOGGER.trace("DELETE {}", objectID);
			getCache(type).remove(makeKey(type, objectID));
			return Response.noContent().build();
		}else{
			return remote(RemoteMethod.DELETE, objectID, null);
		}
	}

	/**
	 * Forwards the request to the same path of this service; the affinity header carries the
	 * server ID of the object so that the request is routed to the server that owns it
	 */
	Response remote(RemoteMethod remoteMethod, String objectID, JsonObject object) throws IOException{
		// Returned as-is if the remote call throws IOException before any status is known.
		int status = Status.INTERNAL_SERVER_ERROR.getStatusCode();
		try(RESTClient client = getClient()){
			Response response = null;
			// Names the server that created the object, so the request is routed to it.
			client.setRequestHeader("X-CA-Affinity", getAffHeader(objectID));
			client.setRequestHeader("X-CA-LB",null);
			// Rebuilds the incoming path and query string, so the remote server handles the same
			// endpoint.
			String path = buildPath();
			//forward to our server and then patch up the response
			switch(remoteMethod){
				case GET:
					status = client.getResource(path);
					LOGGER.trace("forwarded GET {} to {}; status: {}", objectID, getAffHeader(objectID), status );
					// Only a successful GET passes a body back. PUT, DELETE and failed GETs return
					// just the remote status.
					if (status == Status.OK.getStatusCode()){
						response = Response.ok(client.getResponseAsJsonObject()).build();
					}
					break;
				case PUT:
					status = client.updateResource(path, MediaType.APPLICATION_JSON, object);
					LOGGER.trace("forwarded PUT {} to {}; status: {}", objectID, getAffHeader(objectID), status );
					break;
				case DELETE:
					status = client.deleteResource(path, MediaType.APPLICATION_JSON);
					LOGGER.trace("forwarded DELETE {} to {}; status: {}", objectID, getAffHeader(objectID), status );
					break;
			}
			// Returning inside the try-with-resources still closes the client.
			if (response != null) return response;
		}catch(IOException e){
			LOGGER.error("error making remote call", e);
		}
		return Response.status(status).build();
	}

	RESTClient getClient(){
		return RESTClientFactory.getInstance().getClient(httpServletRequest);
	}

	private String buildPath(){
		// uriInfo.getPath() is relative to the application base, so the "/bi/v1/" prefix is added
		// back.
		final StringBuilder path = new StringBuilder(BIV1).append(uriInfo.getPath());
		if (httpServletRequest != null){
			String qs = httpServletRequest.getQueryString();
			if (StringUtils.isNotEmpty(qs))
				path.append("?").append(qs);
		}
		return path.toString();
	}

	private String makeKey(String type, String objectID) throws Exception{
		// Because the identity hash is part of the key, a different caller looking up the same
		// objectID gets a cache miss and a 404.
		return type + ":" +encodeToken()+ ":" + objectID;
	}

	String encodeToken() throws Exception{
		// The trust header wins over the passport. With neither present, every keyed operation
		// fails with a RuntimeException.
		if (StringUtils.isNotBlank(caAuthorization)){
			String serviceid = validateTrustToken(); //needs to get the service ID
			return DigestUtils.md5Hex(serviceid).toLowerCase();
		}else if (StringUtils.isNotBlank(camPassport)){
			return DigestUtils.md5Hex(getPassportID()).toLowerCase();
		}else{
			LOGGER.error("No passport and no trust header!");
			throw new RuntimeException("No passport and no trust header!");
		}
	}

	String getPassportID(){
		return CAMCookie.createCookie(camPassport).getPassportID();
	}

	String validateTrustToken() throws CAMCryptoException{
		// Verifies the token and yields the service ID that encodeToken hashes.
		return JCAMCrypto.createTrustedRequestSession().getServiceIDAndVerifyToken(caAuthorization);
	}

	byte[] serialize(JsonObject object) throws Exception{
		if (object == null){
			// deSerialize maps empty bytes back to null.
			return new byte[0];
		}
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The write chain is JSON into gzip into cipher into a byte buffer.
			OutputStream eos = StreamCipherSession.INSTANCE.encrypt(baos);
			GZIPOutputStream gzos = new GZIPOutputStream(eos);
			JsonWriter jw = new JsonWriter(false);
			jw.write(gzos, object);
			// The gzip stream is closed first so its trailer reaches the cipher before the cipher
			// stream is closed and flushed.
			gzos.close();
			eos.close();
			if (LOGGER.isTraceEnabled()) LOGGER.trace("String size:{} Encrypted Size:{}", object.toString().length(), baos.size());
			return baos.toByteArray();
		}catch(IOException | CAMCryptoException e){
			LOGGER.error("error compressing object", e);
			throw e;
		}
	}

	JsonObject deSerialize(byte[] bytes) throws Exception{
		// Reverses serialize: decrypt, then gunzip, then parse as UTF-8. The cast holds because
		// only JsonObjects are ever serialized.
		if (bytes != null && bytes.length > 0){
			try {
				JsonParser jp = new JsonParser();
				return (JsonObject) jp.parse(new InputStreamReader(
						new GZIPInputStream(StreamCipherSession.INSTANCE.decrypt(new ByteArrayInputStream(bytes))),
						StandardCharsets.UTF_8));
			}catch(IOException | CAMCryptoException e){
				LOGGER.error("error de-compressing object", e);
				throw e;
			}
		}
		return null; //explicitly not empty
	}
}
