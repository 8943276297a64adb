package com.ibm.bi.userprofile.resources;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;
import com.ibm.bi.userprofile.application.UserProfileServiceApplication;
import com.ibm.bi.userprofile.exceptions.InternalErrorException;
import com.ibm.bi.userprofile.itemStore.CMItemStore;
import com.ibm.bi.userprofile.itemStore.Item;
import com.ibm.bi.userprofile.itemStore.ItemStore;
import com.ibm.bi.userprofile.utilities.UserProfileMessageKeys;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiImplicitParam;
import com.wordnik.swagger.annotations.ApiImplicitParams;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The resources for user_profile items.
 */
@Api(value = "/users/~/{type}", description = "stored resources.")
// a non-capturing group: a capturing one in the class path hides the item path (/{itemID}) from Jersey's matching
@Path("/users/~/{type:(?:~~)?[a-zA-Z0-9_#]{1,205}}")
public class UserItemsResource extends StoreBasedResource {

	/**
	 * Path for one type's collection; for example, type "reports" gives "/users/~/reports". The
	 * class path pattern limits the type to 1 to 205 letters, digits, '_' or '#', with an optional
	 * leading "~~".
	 */
	static final String RESOURCE_FORMAT = "/users/~/%s";
	static final String RESOURCE_FORMAT_ID = "/users/~/%s/%s";

	private static final Logger LOGGER = LoggerFactory.getLogger(UserItemsResource.class);

	/**
	 * The constructor of the class.
	 * 
	 * @param servletRequest
	 *            the http request
	 */
	public UserItemsResource(@Context HttpServletRequest servletRequest) throws Exception {
		// makeItemStore is static because it runs inside the super(...) argument, before this
		// object exists. Each request gets a new CMItemStore over a new SoapContext built from the
		// same request.
		super(servletRequest, makeItemStore(new SoapContext(servletRequest)));
	}

	/**
	 * Takes every collaborator ready-made instead of deriving them from the request.
	 */
	public UserItemsResource(HttpServletRequest servletRequest, HttpServletResponse servletResponse, BiBus bus, SoapContext context, ItemStore store)
			throws Exception {
		super(servletRequest, servletResponse, bus, context, store);
	}

	/**
	 * Rest handler for list of user items.
	 * 
	 * @param type
	 *            the item type
	 * @return {Response} the http response.
	 */
	@GET
	@ApiOperation("Get the list of items")
	@Produces("application/json")
	public Response getUserItems(@ApiParam("type") @PathParam("type") String type) throws Exception {
		LOGGER.trace("getItems start");
		LOGGER.trace("type: {}", type);
		JsonArray resultObjects = getItems(type);
		LOGGER.trace("resultObjects size: {}", resultObjects.size());
		LOGGER.trace("getItems end");

		// Every handler passes its builder through context.saveState before build; new handlers
		// should keep that step.
		return context.saveState(Response.status(Response.Status.OK)).entity(resultObjects).build();
	}

	/**
	 * Rest handler for a single item by itemID.
	 * 
	 * @param type
	 *            the item type
	 * @param itemID
	 *            the item id
	 * @return {Response} the http response.
	 */
	@GET
	@ApiOperation("Get a specific item by id.")
	@Produces("application/json")
	@Path("/{itemID}")
	@ApiParam("itemID")
	public Response getUserItemByID(@ApiParam("type") @PathParam("type") String type, @PathParam("itemID") String itemID) throws Exception {
		LOGGER.trace("getItemByID start");
		JsonObject result = getItemByID(type, itemID);
		LOGGER.trace("returning {}", result.toString());
		LOGGER.trace("getItemByID end");

		return context.saveState(Response.status(Response.Status.OK)).entity(result).build();
	}

	/**
	 * Rest handler to add new object to collection.
	 * 
	 * @param {JsonObject}
	 *            object - object to model.
	 * @return {Response} - the http response.
	 */
	@POST
	@ApiOperation("adds a new object to the collection.")
	@ApiImplicitParams({ @ApiImplicitParam(dataType = "java.lang.Object", paramType = "body") })
	@Produces("application/json")
	public Response addUserItem(@ApiParam("type") @PathParam("type") String type, @ApiParam(access = "internal") JsonObject object) throws Exception {
		LOGGER.trace("addItem start");
		Item item = addItem(type, object);
		// The Location header joins the base URL, the collection path for the type (or the
		// override path) and the id the store assigned, and is sent with status 201.
		String url = UserProfileServiceApplication.getPath(buildBaseURL(), getResource(type), item.getID());
		LOGGER.trace("getItems end. Uri: {}", url);
		return context.saveState(Response.status(201).header("Location", url)).entity(item).build();
	}

	/**
	 * Rest handler to update an existing item.
	 * 
	 * @param {string}
	 *            itemID - the item id.
	 * @param {JsonObject}
	 *            object - object to model.
	 * @return {Response} - the http response.
	 */
	@PUT
	@ApiOperation("updates an existing item by id.")
	@Path("/{itemID}")
	@ApiParam("itemID")
	@ApiImplicitParams({ @ApiImplicitParam(dataType = "java.lang.Object", paramType = "body") })
	@Produces("application/json")
	public Response updateUserItem(@ApiParam("type") @PathParam("type") String type, @PathParam("itemID") String itemID, @ApiParam(access = "internal") JsonObject object) throws Exception {
		LOGGER.trace("updateItem start");
		Item item = updateItem(type, itemID, object);
		LOGGER.trace("updateItems end. itemID: {}", item.getID());
		return context.saveState(Response.ok()).entity(item).build();
	}

	/**
	 * Rest handler to delete an item by id.
	 * 
	 * @return {Response} the HTTP response.
	 */
	@DELETE
	@ApiOperation("Delete a specific item by id.")
	@Path("/{itemID}")
	@ApiParam("itemID")
	public Response deleteUserItemByID(@ApiParam("type") @PathParam("type") String type, @PathParam("itemID") String itemID) throws Exception {
		LOGGER.trace("deleteItemByID start");
		deleteItemByID(type, itemID);
		LOGGER.trace("deleteItemByID end");

		return context.saveState(Response.status(Response.Status.NO_CONTENT)).build();
	}

	private static ItemStore makeItemStore(SoapContext context) throws Exception {
		
		ItemStore store;
		store = new CMItemStore(context);

		return store;
	}

	/**
	 * uses the content manager to grab the user object.
	 * 
	 * @return {Json Object}
	 * @throws Exception
	 */
	JsonObject queryCMForUser() throws Exception {
		// Reads only defaultName and id under the search path "~". A null result, or any count
		// other than exactly one, is reported as a current-user search failure.
		JsonArray result = (JsonArray) bus.contentManager.query("~", Arrays.asList("defaultName", "id"), null, null);
		if (result == null || result.size() != 1) {
			throw new InternalErrorException(UserProfileMessageKeys.current_user_search_failure, UserProfileMessageKeys.current_user_search_failure_description);
		}
		return result.getObject(0);
	}

	@Override
	protected String getResource(String type) {
		// A non-empty X-Override-Path attribute replaces the collection path outright, so the type
		// is then ignored; null or "" falls back to RESOURCE_FORMAT.
		String override = (String) getAttribute("X-Override-Path");

		return StringUtils.isEmpty(override) ? String.format(RESOURCE_FORMAT, type) : override;
	}
}
