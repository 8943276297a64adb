/*
 * Manages datasource credentials (database logins) in content manager over REST. POST adds one
 * object with replace semantics under "~" or "~~", chosen by the request's perm flag, and returns
 * the stored copy with 201. The list GET queries the session path "~~/dataSourceCredential" first,
 * then the account path "~/dataSourceCredential". It filters both by datasource name and then by
 * connection name, and appends account entries not already present. GET and DELETE by ID turn the
 * ID into a storeID('…') search path after rejecting any ID that contains a single quote. Each
 * response is passed through context.saveState before it is built.
 */
package com.ibm.bi.userprofile.resources;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;
import com.ibm.bi.userprofile.application.UserProfileServiceApplication;
import com.ibm.bi.userprofile.exceptions.ContentManagerError;
import com.ibm.bi.userprofile.exceptions.CredentialObjectNotFound;
import com.ibm.bi.userprofile.models.DatasourceCredential;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Datasource credentials(database logins) information
 */
@Api(value = "/users/~/credentials/datasources", description = "Operations to manage a user's datasource credentials")
@Path(DatasourceCredentialsResource.RESOURCE_FORMAT)
public class DatasourceCredentialsResource extends BaseResource
{
	private static final Logger LOGGER = LoggerFactory.getLogger(CredentialsResource.class);
	private static final String DATASOURCE_NAME = "dataSourceName";
	private static final String DATASOURCE_CONNECTION_NAME = "dataSourceConnectionName";
	public static final String RESOURCE_FORMAT = "/users/~/credentials/datasources";

	/**
	 * The same list serves as the query properties and as returnProperties on add, so created and
	 * queried objects come back with the same fields.
	 */
	private static final String[] QUERY_PROPERTIES = {"credentials", 
			DATASOURCE_NAME,
			DATASOURCE_CONNECTION_NAME, 
			"storeID", 
			"searchPath", 
			"parent"
	};

	public DatasourceCredentialsResource(@Context HttpServletRequest servletRequest) throws Exception
	{
		super(servletRequest);
	}

	public DatasourceCredentialsResource(HttpServletRequest servletRequest, HttpServletResponse servletResponse, BiBus bus,
			SoapContext context) throws Exception
	{
		super(servletRequest, servletResponse, bus, context);
	}

	//---------------------------------------------------------------------------------------------
	// Rest APIs
	//---------------------------------------------------------------------------------------------

	/**
	 * creates a new datasource credential
	 */
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "Creates a new datasource credential object.")
	@ApiResponses({
		@ApiResponse(code=201, message="created", response=DatasourceCredential.class),
	})
	public Response createCredential(@ApiParam(value="Database Credential") DatasourceCredential request) throws Exception
	{
		LOGGER.trace("createCredentials start");

		// perm true stores the credential under "~"; false stores it under "~~", the root whose
		// dataSourceCredential children the list GET reads as session entries.
		String searchPath = request.getPerm()?"~":"~~";
		
		// add to CM
		JsonObject options = new JsonObject();
		// Passed to content manager add together with the property list to return for the added
		// object.
		options.put("updateAction", "replace");
		options.put("returnProperties", Arrays.asList(QUERY_PROPERTIES));

		JsonObject cmObject = request.toCmObject();
		JsonArray results = (JsonArray) getContentManager().add(searchPath, new JsonArray(new Object[]{cmObject}), options);
		// A successful add must echo back exactly one object; null or any other size is raised as
		// ContentManagerError rather than a 404.
		if (results == null || results.size() != 1)
		{
			LOGGER.trace("add failed with no error");
			throw new ContentManagerError();
		}
		
		// return value
		DatasourceCredential createdObject = new DatasourceCredential( results.getObject(0));
		// This URL is only written to the trace log; the created response below uses
		// RESOURCE_FORMAT as its URI.
		String url = UserProfileServiceApplication.getPath(buildBaseURL(), RESOURCE_FORMAT, createdObject.getString("id"));
		LOGGER.trace("createCredentials end. Uri: {}", url);			
		return context.saveState(Response.created(new URI(RESOURCE_FORMAT))).entity(createdObject).build();		
	}

	/**
	 * get credential objects 
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "returns a list of datasource credential objects found by datasource name and datasource connection name. If no names passed returns all")
	@ApiResponses({
		@ApiResponse(code=200, message="ok", response=DatasourceCredential[].class),
	})
	public Response getCredentials(
			@ApiParam(value = "datasource name", required = false) @QueryParam("dataSourceName") String datasource,
			@ApiParam(value = "datasource connection name", required = false) @QueryParam("dataSourceConnectionName") String datasourceConnectionName 
			) throws Exception
	{
		disableHttpCaching();

		String sessionSearchPath = "~~/dataSourceCredential";
		String accountSearchPath = "~/dataSourceCredential";

		// Session entries are read first, so they come first in the response and win over an equal
		// account entry in the merge below.
		JsonArray results = (JsonArray) getContentManager().query(sessionSearchPath, Arrays.asList(QUERY_PROPERTIES), null, null);
		ArrayList<DatasourceCredential> response = createFromCMResponse(filterByDatasourceName(results, datasource), datasourceConnectionName);
		
		results = (JsonArray) getContentManager().query(accountSearchPath, Arrays.asList(QUERY_PROPERTIES), null, null);
		ArrayList<DatasourceCredential> accountCredentials = createFromCMResponse(filterByDatasourceName(results, datasource), datasourceConnectionName);
		
		// The merge uses contains, so DatasourceCredential.equals decides what counts as a
		// duplicate. Only account entries not already in the list are added, in their query order.
		for( DatasourceCredential cred : accountCredentials)
		{
			if( !response.contains(cred))
			{
				response.add(cred);
			}
		}
		
		return context.saveState(Response.ok(response)).build();
	}

	/**
	 * get existing datasource credential object 
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value = "returns existing datasource credential object.")
	@Path("/{ID}")
	@ApiParam("ID")
	@ApiResponses({
	    @ApiResponse(code=200, message="ok", response=DatasourceCredential.class),
	    @ApiResponse(code=404, message="not found")
	})
	public Response getCredential(@PathParam("ID") String itemID) throws Exception
	{
		LOGGER.trace("getCredential start");
		disableHttpCaching();
		
		// The ID is placed inside single quotes by makeCmId, so an ID such as "a'b" could end the
		// literal early. It is answered with 404 before any query is made.
		if (StringUtils.contains(itemID, "'"))
		{
			LOGGER.trace("creating 404 response");
			throw new CredentialObjectNotFound();
		}
		
		JsonArray results = (JsonArray) getContentManager().query(makeCmId(itemID), Arrays.asList(QUERY_PROPERTIES), null, null);
		// Null or any count other than one means the ID matched nothing usable, reported as 404.
		if(results == null || results.size() != 1) 
		{
			LOGGER.trace("creating 404 response");
			throw new CredentialObjectNotFound();
		}
		
		DatasourceCredential response = new DatasourceCredential(results.getObject(0));

		LOGGER.trace("getCredential end");
		return context.saveState(Response.ok(response)).build();
	}

	/**
	 * deletes an existing credential object
	 */
	@DELETE
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation(value="deleted an existing datasource credential object.")
	@Path("/{ID}")
	@ApiParam("ID")
	public Response deleteCredential(@PathParam("ID") String itemID) throws Exception
	{
		LOGGER.trace("deleteCredential start");

		if (StringUtils.contains(itemID, "'"))
		{
			LOGGER.trace("creating 404 response");
			throw new CredentialObjectNotFound();
		}

		// The same quote check and storeID path as the lookup; the delete result is read as a Long
		// count.
		Long count = (Long)getContentManager().delete(new JsonArray(new Object[]{makeCmId(itemID)}), null);
		if(count != 1)
		{
			LOGGER.trace("creating 404 response");
			throw new CredentialObjectNotFound();
		}
		
		LOGGER.trace("deleteCredential end");
		return context.saveState(Response.ok(new JsonObject())).build();
	}

	//---------------------------------------------------------------------------------------------
	// Helpers
	//---------------------------------------------------------------------------------------------
	
	/**
	 * convert an ID into a CM query
	 * @param id - the store ID
	 * @return CM query string
	 */
	private String makeCmId( String id)
	{
		// For example, id "abc" gives the search path storeID('abc'). Callers reject quotes before
		// calling this.
		return String.format("storeID('%s')", id);
	}
	
	/**
	 * Returns the input unchanged when it is null or the name is blank. Otherwise it returns a new
	 * array holding only objects whose dataSourceName equals the name exactly, with case counted.
	 */
	private JsonArray filterByDatasourceName(JsonArray cmResponse, String datasource)
	{
		if (cmResponse == null || StringUtils.isBlank(datasource))
		{
			return cmResponse;
		}
		JsonArray filtered = new JsonArray();
		cmResponse.forEach(o -> 
		{
			if (datasource.equals(((JsonObject) o).get(DATASOURCE_NAME)))
			{
				filtered.add(o);
			}
		});
		return filtered;
	}
	
	/**
	 * Wraps each content manager object in a DatasourceCredential. When a connection name is
	 * given, only objects with an exactly equal dataSourceConnectionName are kept; a blank name
	 * keeps all of them.
	 */
	private ArrayList<DatasourceCredential> createFromCMResponse(JsonArray cmResponse, String datasourceConnectionName)
	{
		ArrayList<DatasourceCredential> datasourceCredentialArray = new ArrayList<>();
		if (StringUtils.isNotBlank(datasourceConnectionName))
		{
			cmResponse.forEach(o -> 
			{
				JsonObject obj = (JsonObject) o;
				if( datasourceConnectionName.equals(obj.get(DATASOURCE_CONNECTION_NAME)))
				{
					datasourceCredentialArray.add(new DatasourceCredential(obj));
				}
			});
		}
		else
		{
			cmResponse.forEach(o -> datasourceCredentialArray.add(new DatasourceCredential((JsonObject)o)));
		}
		
		return datasourceCredentialArray;
	}
	
}
