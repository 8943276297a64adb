package com.ibm.bi.collaboration.resources.email;

import com.ibm.bi.collaboration.resources.BaseResource;
import com.ibm.bi.collaboration.utilities.CollaborationSoapContext;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.soap.services.ContentManager;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/collaboration/providers/email/mru")
@Api( value = "/email", description = "Email MRU" )
public class EmailMRUResource extends BaseResource
{
	private static final Logger LOGGER = LoggerFactory.getLogger(EmailMRUResource.class);
	private static final String IDENTITY_PATH = "/bi/v1/users/~/identity";
	private static final String EMAIL_MRU_PATH = "/bi/v1/users/~/emailContactsMRU";
	private static final String[] CM_PROPERTIES = { "searchPath", "email", "defaultName", "id" };
	private static final String AVAILABLE_KEY = "isAvailable";

	/**
	 * Returns a valid JSON, which contains a list of recent email contacts.
	 * This method executes the following steps:
	 * 	- retrieve list of most recent contacts from the ups-service
	 * 	- perform CM bulk query to resolve CM objects
	 *
	 * @return
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation( value = "Get the list of email mru contacts" )
	public Response getMRUContacts()
	{
		JsonArray upsResponse = null;
		JsonObject errorResponse = null;
		int statusCode;
		try( RESTClient restClient = createRESTClient() )
		{
			statusCode = restClient.getResource(EMAIL_MRU_PATH);
			// Any status below 400 is treated as success and the body is read as an array.
			if( statusCode < 400 )
			{
				upsResponse = restClient.getResponseAsJsonArray();
			}
			else
			{
				errorResponse = restClient.getErrorResponse();
			}
		}
		catch ( IOException e )
		{
			LOGGER.error("Failed to retrieve mru list from the ups-service.", e);
			return buildResponse( Response.Status.INTERNAL_SERVER_ERROR, e );
		}

		// On an error status, or a null body, the ups status is returned unchanged with its error
		// body.
		if(upsResponse == null)
		{
			return buildResponse( statusCode, errorResponse );
		}

		postProcessMruContacts( upsResponse );

		// The ups status code is kept even after the recipients are rewritten.
		return buildResponse( statusCode, upsResponse );
	}

	/**
	 * Collects the IDs of "namespace" entries in the user's identity. An I/O failure or status of
	 * 400 and above throws. An empty response or missing data gives an empty set, which drops
	 * every CM contact.
	 */
	private Set<String> getNamespaces()
	{
		Set<String> namespaceIds = new HashSet<>();

		int statusCode;
		JsonObject response;

		try ( RESTClient restClient = createRESTClient() )
		{
			statusCode = restClient.getResource(IDENTITY_PATH);

			response =  (statusCode < 400) ? restClient.getResponseAsJsonObject() : restClient.getErrorResponse();
		}
		catch ( IOException e )
		{
			LOGGER.error("Failed to retrieve namespaces", e);
			throw new WebApplicationException(e);
		}

		if (statusCode >= 400)
			throw new WebApplicationException( Response.status( statusCode ).entity( response ).build() );

		if( response == null || response.isEmpty() )
		{
			return namespaceIds;
		}

		JsonArray data = response.getArray("data");
		if( data == null )
		{
			return namespaceIds;
		}

		for( JsonObject cmObj : data.items( JsonObject.class ) )
		{
			String type = cmObj.getString( "type" );
			String id = cmObj.getString( "id" );
			if( "namespace".equals( type ) && id != null )
			{
				namespaceIds.add( id );
			}
		}
		return namespaceIds;
	}

	/**
	 * Attempts to resolve contacts to find out whether they are still available in CM.
	 * If they are not found or accessible, then they are removed from the list.
	 *
	 * @param response
	 */
	private void postProcessMruContacts( JsonArray response )
	{
		if(response == null || response.isEmpty() || getSoapContext() == null)
		{
			return;
		}

		JsonArray mruContacts = retrieveContacts( response );
		// If the first element has no recipients, the response is returned as received.
		if(mruContacts == null)
			return;

		JsonArray validContacts = filterNamespaces( mruContacts );

		Map<String, JsonObject> cmObjectsToQuery = getCMObjectsToQuery( validContacts );
		// With nothing to resolve, the response is left as received and the namespace filtering is
		// not written back.
		if(cmObjectsToQuery.size() == 0)
		{
			return;
		}

		com.ibm.bi.soap.services.ContentManager cm = getCMService();
		JsonArray bulkQuery = buildCmQuery( cmObjectsToQuery, CM_PROPERTIES, cm );

		getSoapContext().useTrustedRequests(true); // to be able to query all objects

		try
		{
			JsonArray cmResponse = (JsonArray) cm.queryMultiple( bulkQuery );
			mergeResults( cmObjectsToQuery, cmResponse );
			// mergeResults must run before filterDeletedObjects, because it sets the availability
			// marker that the filter checks.
			setContacts( response, filterDeletedObjects( validContacts ) );
		}
		catch( Exception e )
		{
			LOGGER.error( "CM query to resolve cm object properties has failed.", e );
			throw new WebApplicationException( e );
		}
	}

	/**
	 * Non-CM contacts are always kept. A CM contact is kept only if mergeResults marked it, and
	 * the marker is removed so it never reaches the client.
	 */
	private JsonArray filterDeletedObjects( JsonArray contacts )
	{
		JsonArray validContacts = new JsonArray();
		for( JsonObject contact : contacts.items( JsonObject.class ) )
		{
			if( !isCMObject( contact ) )
			{
				validContacts.add( contact );
				continue;
			}
			if( contact.containsKey( AVAILABLE_KEY ) )
			{
				validContacts.add( contact );
				contact.remove( AVAILABLE_KEY );
			}
		}
		return validContacts;
	}

	/**
	 * Non-CM contacts are always kept. A CM contact is kept only if its namespaceID is one of the
	 * user's namespaces.
	 */
	private JsonArray filterNamespaces( JsonArray mruContacts )
	{
		Set<String> namespacesIds = getNamespaces();
		JsonArray filteredContacts = new JsonArray();
		for( JsonObject contact : mruContacts.items( JsonObject.class ) )
		{
			if( !isCMObject( contact ) )
			{
				filteredContacts.add( contact );
				continue;
			}
			String namespaceId = contact.getString( "namespaceID" );
			if( namespacesIds.contains( namespaceId ) )
			{
				filteredContacts.add( contact );
			}
		}
		return filteredContacts;
	}

	/**
	 * Merges CM query response with contacts retrieved from ups-service.
	 * Contacts found in the CM response are marked as available and
	 * updated with the queried CM properties.
	 * 
	 * @param objectsToUpdate
	 * @param cmResponse
	 */
	private void mergeResults(Map<String, JsonObject> objectsToUpdate, JsonArray cmResponse)
	{
		// Uses only the first query result of each reply. It is matched to a contact by its
		// returned id, and only non-null properties are copied.
		for (JsonObject reply : cmResponse.items(JsonObject.class))
		{
			JsonArray queryResult = reply.getArray("queryResult");
			if (queryResult == null || queryResult.isEmpty())
				continue;

			JsonObject cmObj = queryResult.getObject(0);
			if (cmObj == null)
				continue;

			JsonObject objectToUpdate = objectsToUpdate.get(cmObj.getString("id"));
			if (objectToUpdate == null)
				continue;

			objectToUpdate.put(AVAILABLE_KEY, true);
			
			for (String property: CM_PROPERTIES)
			{
				Object value = cmObj.get(property);
				if (value != null)
					objectToUpdate.put(property, value);
			}
		}
	}

	/**
	 * Retrieves contacts from a JSON object returned by ups-service.
	 * Expected JSON structure is [{ "recipients": [] }]
	 * 
	 * @param jsonArray
	 * @return
	 */
	private JsonArray retrieveContacts( JsonArray jsonArray )
	{
		// Reads only the first array element; a recipients value that is not an array throws
		// ClassCastException.
		JsonObject jsonObject = jsonArray.getObject(0);
		if (jsonObject != null)
			return (JsonArray) jsonObject.get("recipients");
		
		return null;
	}
	
	/**
	 * Sets contacts into a JSON object returned by ups-service.
	 * Input JSON structure is [{ "recipients": [] }]
	 * 
	 * @param response
	 * @param contacts
	 */
	private void setContacts( JsonArray response, JsonArray contacts )
	{
		JsonObject jsonObject = response.getObject(0);
		if (jsonObject != null)
			jsonObject.set("recipients", contacts);
	}

	/**
	 * Returns a map filled with recipients we need to query from CM.
	 * Only CM objects should be returned.
	 * @param contacts
	 * @return
	 */
	private Map<String, JsonObject> getCMObjectsToQuery(JsonArray contacts)
	{
		// With duplicate IDs, the last contact replaces the earlier ones. Only it gets the CM
		// properties and marker, so the filter drops the earlier duplicates.
		Map<String, JsonObject> accountsToQuery = new HashMap<>();

		for (JsonObject contact : contacts.items(JsonObject.class))
		{
			if ( isCMObject(contact) )
			{
				String cmId = (String) contact.get("id");
				if (cmId != null)
					accountsToQuery.put(cmId, contact);
			}
		}

		return accountsToQuery;
	}

	/**
	 * Any type other than "address" counts as a CM object. A contact without a type throws
	 * NullPointerException.
	 */
	private boolean isCMObject(JsonObject contact)
	{
		return !contact.get("type").equals("address");
	}

	CollaborationSoapContext getSoapContext()
	{
		return soapContext;
	}

	ContentManager getCMService()
	{
		return biBus.contentManager;
	}

	/**
	 * Returns a new client for each call; callers close it with try-with-resources.
	 */
	RESTClient createRESTClient()
	{
		return RESTClientFactory.getInstance().getClient(httpServletRequest);
	}
}
