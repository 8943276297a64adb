package com.ibm.bi.admin.resources.account;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.MessageKeys;
import com.ibm.bi.admin.core.resources.BaseResource;
import com.ibm.bi.admin.core.utils.FieldsQueryParam;
import com.ibm.bi.admin.core.utils.PathBuilder;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.messages.HttpException;
import com.ibm.bi.platform.commons.messages.Message;
import com.ibm.bi.rest.RESTClient;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

@Path("/namespaces/{id}/search")
@Api(value = "Namespace search service", description = "Namespace search service")
public class NamespaceSearchResource extends BaseResource
{
	// NLS Predicates
	private static final String DEFAULT_NAME_PREDICATE = "@defaultName";
	private static final String USER_NAME_PREDICATE = "@userName";
	// Predicte methods
	private static final String MATCH_EXACT_PREDICATE = "matchExact";
	private static final String STARTS_EXACT_PREDICATE = "startsExact";
	private static final String CONTAINS_PREDICATE = "contains";
	// Search Query Params
	private static final String NAME = "name";
	private static final String ADD_BUILT_IN_OBJECTS = "addBuiltinObjects";

	public NamespaceSearchResource (@Context HttpServletRequest servletRequest, 
			@Context Request jaxrsRequest) throws Exception
	{
		super(servletRequest, jaxrsRequest);
	}
	
	NamespaceSearchResource()
	{
	}

	// Localized names of the Everyone group, loaded once from CAMID("::Everyone") and cached
	// statically so the query is not repeated on every search.
	private static volatile JsonObject EVERYONE_LOCALE_NAMES = null;
	private static final String EVERYONE = "CAMID(\"::Everyone\")";
	private static final String OBJECTS = "objects";

	private final String ENDPOINT_PATH_NAMESPACES_ID_SEARCH = "/namespaces/{id}/search";
	
	/**
	 * This API will search for namespace items matching the given filter. 
	 * 
	 * The method parameter specifies the predicate type to use for matching
	 * 		-	Possible method values are contains, matchExact, startsExact
	 * 		-	Any other or missing value is treated as contains
	 * Method order to run when no results return:
	 * 		-	Method specified by client with the userName filter applied
	 * 		-	Method specified by client without the userName filter
	 * 		-	Method matchExact with the userName filter applied
	 * When addBuiltinObjects is true, the Everyone group is added to the results if the filter matches it.
	 *
	 * @return JsonObject The matched items. 
	 */
	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@ApiOperation("Search descendants of specified namespace location")
	@SuppressWarnings("unused")
	public Response searchNamespace (
		@PathParam("id") String storeid,
		@QueryParam("fields") FieldsQueryParam fieldsForSwagger,
		@QueryParam("types") String typesForSwagger,
		@QueryParam("filter") String filterForSwagger,
		@QueryParam("sort") String sortForSwagger,
		@QueryParam("offset") int offsetForSwagger,
		@QueryParam("limit") int limitForSwagger,
		@ApiParam(
			value = "method for the search",
			allowableValues = CONTAINS_PREDICATE + "," + MATCH_EXACT_PREDICATE + "," + STARTS_EXACT_PREDICATE,
			defaultValue = "contains"
		)
		@DefaultValue("contains")
		@QueryParam("method") String methodForSwagger
	) throws Exception
	{
		FieldsQueryParam fields = queryParams.getFields("id,defaultName");
		String method = queryParams.getString("method");
		EndpointProperty endPoint = new EndpointProperty("GET", ENDPOINT_PATH_NAMESPACES_ID_SEARCH);

		// first attempt
		String path = buildSearchPath(storeid, null, method, true);
		JsonObject options = buildOptions(fields);
		JsonArray props = fields.getProperties();
		JsonObject result = cm.query(path, props, options, false, endPoint);

		// check for no results
		if (result.getArray(OBJECTS).isEmpty())
		{
			// second attempt
			path = buildSearchPath(storeid, null, method, false);
			result = cm.query(path, props, options, false, endPoint);
		}
		// third attempt
		if (result.getArray(OBJECTS).isEmpty())
		{
			path = buildSearchPath(storeid, null, MATCH_EXACT_PREDICATE, true);
			result = cm.query(path, fields, false, false, endPoint);
		}

		// Everyone group support
		if (Boolean.TRUE.equals(queryParams.getBoolean(ADD_BUILT_IN_OBJECTS)))
		{
			result = addEveryoneGroupToSearchResults(method, options, props, result, endPoint);
		}

		return responder.cmQueryResponse(result, false);
	}

	/**
	 * This method builds the options for the CM query.
	 *
	 * @param fields FieldsQueryParam previously extracted from the request URI.
	 *
	 * @return JsonObject The options to be used in the CM query later.
	 */
	JsonObject buildOptions (FieldsQueryParam fields)
	{
		JsonObject result = new JsonObject();

		// ref attribute
		JsonArray refProps = fields.getRefProps();
		if (refProps != null)
		{
			result.put("refProps", refProps);
		}

		// skipObjects / offset
		Long offset = queryParams.getLong("offset", null);
		if (offset != null)
		{
			result.put("skipObjects", offset);
		}

		// maxObjects / limit
		Long limit = queryParams.getLong("limit", null);
		if (limit != null)
		{
			result.put("maxObjects", limit);
		}

		// sortBy parameters
		String[] sortParams = queryParams.getStringArray("sort");
		if (sortParams != null)
		{
			JsonArray sortBy = new JsonArray();
			for (String sort : sortParams)
			{
				sortBy.add(buildSort(sort));
			}
			result.put("sortBy", sortBy);
		}

		return result.isEmpty() ? null : result;
	}

	/**
	 * This method builds "sortBy" object from one sort field from the request URI.
	 *
	 * @param sort String representing one sort field from the request URI.
	 *
	 * @return JsonObject The "sortBy" object to be used in the options used in the CM query later.
	 */
	static JsonObject buildSort (String sort)
	{
		if (sort.length() < 2)
		{
			throw new HttpException (HttpURLConnection.HTTP_BAD_REQUEST,
				new Message(MessageKeys.INVALID_FIELD_VALUE, "sort"));
		}

		String order = "ascending";

		switch (sort.charAt(0))
		{
		case '-':
			order = "descending";
			// Fall through.
		case '+':
			sort = sort.substring(1);
		}

		JsonObject result = new JsonObject();
		result.put("order", order);
		result.put("propName", sort);
		return result;
	}

	/**
	 * This method builds the search predicate to be used later in the CM query.
	 *
	 * @param storeId String representing storeID of the search base.
	 *
	 * @return String The search predicate built from previous params.
	 */
	String buildSearchPath (String storeId, String searchFilter, String methodPredicate, boolean addUserName)
	{
		String[] types = queryParams.getStringArray("types");
		String filter = searchFilter != null ? searchFilter : queryParams.getString("filter");

		PathBuilder pb = new PathBuilder();
		pb.id(storeId).descendants(null);

		// types.
		if (types != null && types.length > 0)
		{
			pb.oneOf("@objectClass", types);
		}

		if (filter != null && filter.length() != 0)
		{
			pb.beginOrGroup();
			addIdentifierPredicates(methodPredicate, filter, pb, addUserName);
			pb.endGroup();
		}

		return pb.toString();
	}

	/**
	 * This method builds identifier predicates to be used in each query.
	 *
	 * @param filter String representing the search filter from the request URI
	 * @param pb PathBuilder to add predicates to
	 */
	private void addIdentifierPredicates (String methodPredicate, String filter, PathBuilder pb, boolean addUserName)
	{

		if (methodPredicate != null)
		{
			switch(methodPredicate)
			{
				case MATCH_EXACT_PREDICATE:
					pb.equalsTo(DEFAULT_NAME_PREDICATE, filter);
					addUserNamePredicateIfRequired (addUserName, MATCH_EXACT_PREDICATE, filter, pb);
					break;
				case STARTS_EXACT_PREDICATE:
					pb.startsWith(DEFAULT_NAME_PREDICATE, filter);
					addUserNamePredicateIfRequired (addUserName, STARTS_EXACT_PREDICATE, filter, pb);
					break;
				default:
					pb.contains(DEFAULT_NAME_PREDICATE, filter);
					addUserNamePredicateIfRequired (addUserName, CONTAINS_PREDICATE, filter, pb);
					break;
			}
		}
		else
		{
			pb.contains(DEFAULT_NAME_PREDICATE, filter);
			addUserNamePredicateIfRequired (addUserName, CONTAINS_PREDICATE, filter, pb);
		}
	}

	/**
	 * This method is a helper method to build the userName predicate
	 */
	private void addUserNamePredicateIfRequired (
		boolean addUserName,
		String method,
		String value,
		PathBuilder pb
	)
	{
		if (addUserName)
		{
			switch(method)
			{
				case MATCH_EXACT_PREDICATE:
					pb.equalsTo(USER_NAME_PREDICATE, value);
					break;
				case STARTS_EXACT_PREDICATE:
					pb.startsWith(USER_NAME_PREDICATE, value);
					break;
				default:
					pb.contains(USER_NAME_PREDICATE, value);
					break;
			}
		}
	}

	/**
	 * Adds the Everyone built-in object to the search results.
	 *
	 * The localized Everyone names are loaded once, then the filter is compared with the name for the
	 * user's content locale. The comparison treats the localized name as a set of characters, so it
	 * is an approximate match. If it matches, the Everyone group is queried by its localized name and
	 * appended to the results.
	 */
	private JsonObject addEveryoneGroupToSearchResults (
		String method,
		JsonObject options,
		JsonArray props,
		JsonObject result,
		EndpointProperty endPoint
	)
		throws Exception
	{
		loadEveryoneLocaleNames(endPoint);
		String filter = queryParams.getString("filter");
		String contentLocale = getContentLocale();

		if (filterMatchesEveryoneGroup(filter, contentLocale))
		{
			JsonObject everyone = queryForEveryone(method, EVERYONE_LOCALE_NAMES.getString(contentLocale), props, options, endPoint);
			if (everyone != null)
			{
				result = addEveryoneToSearchResults(result, everyone);
			}
		}

		return result;
	}

	private void loadEveryoneLocaleNames(EndpointProperty endPoint) throws Exception
	{
		if (EVERYONE_LOCALE_NAMES == null)
		{
			JsonObject response = cm.query(EVERYONE, new JsonArray().addItem("name"), new JsonObject(), false, endPoint);
			JsonArray array = response.getArray(OBJECTS);
			if (!array.isEmpty())
			{
				JsonObject json = (JsonObject)array.get(0);
				if (json.containsKey(NAME))
				{
					setEveryoneLocalNames((JsonObject)json.get(NAME));
				}
			}
		}
	}

	private boolean filterMatchesEveryoneGroup(String filter, String contentLocale) throws Exception
	{
		if (EVERYONE_LOCALE_NAMES != null && contentLocale != null && filter != null)
		{
			String pString = EVERYONE_LOCALE_NAMES.getString(contentLocale);
			Pattern pattern = Pattern.compile("["+pString+"]");
			Matcher m = pattern.matcher(filter);
			return m.find();
		}
		return false;
	}

	private JsonObject queryForEveryone (
		String methodPredicate,
		String contentLocale,
		JsonArray props,
		JsonObject options,
		EndpointProperty endPoint
	)
		throws Exception
	{
		String sp = buildEveryoneSearchPath(methodPredicate, contentLocale);
		JsonObject result = cm.query(sp, props, options, false, endPoint);
		JsonArray objects = result.getArray(OBJECTS);
		if (!objects.isEmpty())
		{
			return objects.getObject(0);
		}
		return null;
	}

	private JsonObject addEveryoneToSearchResults (JsonObject result, JsonObject everyone)
	{
		JsonArray objects = result.getArray(OBJECTS);
		int originalSearchResultSize = objects.size();
		// everyone is placed after the original results
		everyone.put("position", Integer.toString(originalSearchResultSize));
		JsonObject newResult = new JsonObject();
		objects.add(everyone);
		newResult.put(OBJECTS, objects);
		newResult.put("cacheValidator", result.getString("cacheValidator"));

		return newResult;
	}

	private String buildEveryoneSearchPath (String methodPredicate, String contentLocale)
	{
		return buildSearchPath("xOg__", contentLocale, methodPredicate, false);
	}

	private static void setEveryoneLocalNames(JsonObject names)
	{
		EVERYONE_LOCALE_NAMES = names;
	}

	private String getContentLocale()
	{
		try (RESTClient client = getCARESTClient())
		{
			JsonObject resp = client.getResourceAsJson("/bi/v1/users/~/preferences", MediaType.APPLICATION_JSON);
			if (resp != null && !resp.isEmpty())
			{
				logger.debug("getContentLocale() - get user content locale via /users/~/preferences:  {}", resp);
				return resp.getString("contentLocale");
			}
			else
			{
				logger.info("getContentLocale() - User content locale from /users/~/preferences is empty.");
			}
		}
		catch (IOException e)
		{
			logger.error("getContentLocale() - Unable to get content locale via /users/~/preferences with exception {}", e);
		}
		return null;
	}

}
