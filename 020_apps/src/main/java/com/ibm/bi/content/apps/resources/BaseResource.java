package com.ibm.bi.content.apps.resources;

import com.ibm.bi.norbevia.content.core.ContentMessage;
import com.ibm.bi.norbevia.content.core.MessageKeys;
import com.ibm.bi.norbevia.content.core.exceptions.ContentException;
import com.ibm.bi.norbevia.content.core.exceptions.RestException;
import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.content.apps.resources.filters.TrustVerificationFilter;
import com.ibm.bi.content.apps.soap_handlers.EncryptingPropHandler;
import com.ibm.bi.content.apps.utils.CmRest;
import com.ibm.bi.content.apps.utils.FieldsQueryParam;
import com.ibm.bi.content.apps.utils.PathBuilder;
import com.ibm.bi.content.apps.utils.TrustedContext;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.schema.EnumType;
import com.ibm.bi.soap.schema.PropertyHandler;
import com.ibm.bi.soap.schema.Schema;
import com.ibm.bi.soap.schema.StructType;
import com.ibm.bi.soap.schema.Type;
import com.ibm.bi.soap.schema.TypeLibrary;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.SoapContext;
import com.ibm.bi.soap.services.SoapTransportFactory;
import com.netflix.config.DynamicBooleanProperty;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Base REST resource class that satisfies requests through the BiBus SOAP services
 *
 */
public abstract class BaseResource
{
    /**
     * Tags that start with this prefix are served with public cache control; any other tag, or no
     * tag, makes the response private.
     */
    public static final String PUBLIC_ETAG = "41-";
    /**
     * Together with PUBLIC_ETAG, this is the only prefix isSupportedEtag accepts for fast
     * validation against If-None-Match.
     */
    public static final String PRIVATE_ETAG = "42-";
    /**
     * A cacheValidator with this value yields no ETag at all, so the response is private and
     * carries no tag.
     */
    private static final String INVALID_CACHE_VALIDATOR = "NOT_SUPPORTED";
    private static String CHARSET = "UTF-8";

    @Context
    protected UriInfo uriInfo;
    @Context
    protected HttpServletRequest servletRequest;
    @Context
    protected HttpServletResponse servletResponse;
    @Context
    protected Request request;

    @HeaderParam("X-BI-Forwarded-For")
    private String restClientForwarded;

    private BiBus biBus = null;
    private BiBus trustedBiBus = null;
    protected static final String ATTR_IGNOREINVALIDOBJREF = "ignoreInvalidObjectReference";
    protected static final Logger logger = LoggerFactory.getLogger(BaseResource.class);

    /**
     * Runs once per class load and registers the handler on the shared bus type library, so it
     * applies to every instance.
     */
    static
    {
        TypeLibrary typeLib = BiBus.getTypeLibrary();
        Schema bus = typeLib.getSchemaByName("bus");

        // add the encrypting handler for the pdf option XML value
        EncryptingPropHandler handler = new EncryptingPropHandler();
        setPropHandler(bus, "pdfOptionXMLEncodedXML", "value", handler);
    }


    /**
     * The type must be a StructType and must have the property; otherwise the cast or lookup fails
     * inside the static initializer.
     */
    static void setPropHandler(Schema bus, String type, String propName, PropertyHandler handler)
    {
        ((StructType) bus.getType(type)).getProperty(propName).setHandler(handler);
    }

    private SoapContext soapContext;

    /**
     * Builds one BiBus per resource instance. It also stores soapContext, which every response
     * helper calls saveState on, so this must run before those helpers.
     */
    protected BiBus getNewBiBus() throws Exception
    {
        // If there isn't already a BiBus, create one
        if (this.biBus == null)
        {
            soapContext = makeSoapContext(servletRequest);
            biBus = new BiBus(SoapTransportFactory.getInstance().create(), soapContext, buildBaseURL());
        }
        return biBus;
    }

    protected BiBus getTrustedBiBus(String serviceID) throws Exception
    {
        // If there isn't already a trusted BiBus, create one with a TrustedContext
        if (trustedBiBus == null)
        {
            // This local context is not stored in the soapContext field, so response helpers never
            // see the trusted context.
            SoapContext soapContext = new TrustedContext(servletRequest, serviceID);
            trustedBiBus = new BiBus(SoapTransportFactory.getInstance().create(), soapContext, buildBaseURL());
        }
        return trustedBiBus;
    }

    private SoapContext makeSoapContext(HttpServletRequest request)
    {
        // Returns a trusted SoapContext when the request comes from a trusted service,
        // a regular SoapContext otherwise
        String serviceID = TrustVerificationFilter.getTrustedServiceId(request);
        if (serviceID != null)
        {
            return new TrustedContext(servletRequest, serviceID);
        }
        return new SoapContext(servletRequest);
    }

    protected Type getBiBusType(String name)
    {
        // Returns the descriptor from the bus schema for the type named name
        return BiBus.getTypeLibrary().getSchemaByName("bus").getType(name);
    }

    /**
     * Example: context path "/bi" and servlet path "/v1" give "/bi/v1" when X-Original-URI is
     * absent.
     */
    protected String buildBaseURL()
    {
        // Prefer the original URI; otherwise use servlet context and path
        String original = (String) servletRequest.getAttribute("X-Original-URI");
        if (original != null)
        {
            return original;
        }
        logger.trace("X-Original-URI missing for url: {}", servletRequest.getRequestURL().toString());


        StringBuilder buf = new StringBuilder();
        buf.append(servletRequest.getContextPath());
        buf.append(servletRequest.getServletPath());

        return buf.toString();

    }

    /**
     * Returns null rather than an empty object when neither refProps nor schemaInfo applies.
     * schemaInfo is written only when true.
     */
    protected JsonObject buildQueryOptions(FieldsQueryParam fields, boolean schemaInfo)
    {
        // Returns a JSON query options object for the schema and fields specified.
        if (fields.getRefProps() == null && !schemaInfo)
            return null;

        JsonObject result = new JsonObject();

        if (fields.getRefProps() != null)
            result.put("refProps", fields.getRefProps());

        if (schemaInfo)
        {
            result.put("schemaInfo", schemaInfo);
        }

        return result;
    }

    /**
     * Uses only the first element, so an empty list throws. A missing _meta, links or self entry
     * leaves the Location header empty.
     */
    protected Response wrapPostResult(List data)
    {
        JsonObject newObj = (JsonObject) data.get(0);
        String uri = "";
        try
        {
            uri = (String) newObj.getObject("_meta").getObject("links").getObject("self").get("url");
        }
        catch (NullPointerException ignore)
        {
            // If links element is not included in the response just return empty URI
        }
        return soapContext.saveState(Response.status(Response.Status.CREATED).header(HttpHeaders.LOCATION, buildLocationURI(uri))).build();
    }

    /*
     *  In a REST client scenario, strips everything in front of "/bi/" from the uri,
     *  such that only the part starting at "/bi/" is returned.
     */
    protected String buildLocationURI(String uri)
    {
        if (isFromRESTClient())
        {
            if (StringUtils.contains(uri, "/bi/"))
            {
                return uri.substring(uri.indexOf("/bi/"));
            }
        }
        return uri;
    }

    /**
     * The presence of the X-BI-Forwarded-For header indicates a RestClient call.
     * @return true if the X-BI-Forwarded-For header is set
     */
    boolean isFromRESTClient()
    {
        return StringUtils.isNotEmpty(restClientForwarded);
    }

    /**
     * The ETag is attached only when the cache validator is usable, and its prefix decides between
     * public and private cache control.
     */
    protected ResponseBuilder wrapResult(Map data)
    {
        EntityTag etag = getEtagFromCacheValidator(data);
        JsonObject result = new JsonObject();
        result.put("data", extractQueryMultipleCacheResults((data)));

        ResponseBuilder builder = buildResponse(result, isResultPrivate(etag));

        if (etag != null)
        {
            builder = builder.tag(etag);
        }

        return builder;
    }

    boolean isResultPrivate(EntityTag etag)
    {
        return etag == null || !etag.getValue().startsWith(PUBLIC_ETAG);
    }

    protected ResponseBuilder buildResponse(Object data, boolean isPrivate)
    {
        ResponseBuilder builder = Response.ok(data);
        return soapContext.saveState(builder.cacheControl(createCC(isPrivate)));
    }

    /**
     * Concatenates the queryResult arrays of all replies in reply order. With no replies the data
     * is an empty array.
     */
    protected JsonArray extractQueryMultipleCacheResults(Map data)
    {
        JsonArray items = new JsonArray();
        JsonArray replies = ((JsonObject)data).getArray("replies");
        if (replies != null)
        {
            for (Object reply : replies)
            {
                items.addAll(((JsonObject)reply).getArray("queryResult"));
            }
        }
        return items;

    }

    /**
     * Direct query results have no cache validator, so they are always private and untagged.
     */
    protected ResponseBuilder wrapResult(List data)
    {
        JsonObject result = new JsonObject();
        result.put("data", data);

        return buildResponse(result, true);
    }

    /**
     * must-revalidate makes clients recheck the ETag before reusing a cached copy; no-transform is
     * left off.
     */
    protected CacheControl createCC(boolean isPrivate)
    {
        CacheControl cc = new CacheControl();

        cc.setPrivate(isPrivate);
        cc.setMustRevalidate(true);
        cc.setNoTransform(false);

        return cc;
    }

    // Properties that are never served from the cache
    private static final HashSet<String> NON_CACHEABLE_PROPS = new HashSet<>(Arrays.asList("defaultOutputFormat"));

    /**
     * Returns a etag from the specified cache validator if present.
     *
     * @param data
     * @return an etag built from the cache validator. null if the cache validator is null or its value is "NOT_SUPPORTED".
     */
    protected EntityTag getEtagFromCacheValidator(Map data)
    {
        String cacheValidator = (String) data.get("cacheValidator");
        if (cacheValidator != null && !INVALID_CACHE_VALIDATOR.equals(cacheValidator))
        {
            return new EntityTag(cacheValidator);
        }
        return null;
    }

    protected Response wrapCount(Long count)
    {
        JsonObject result = new JsonObject();
        result.put("count", count);

        return soapContext.saveState(Response.ok(result)).build();
    }

    protected Response noContent()
    {
        return soapContext.saveState(Response.noContent()).build();
    }

    protected JsonObject buildDeleteOptions() throws Exception
    {
        JsonObject options = new JsonObject();
        setRecursiveOption(options);
        setForceOption(options);
        // Every options builder returns null when no option was set, so no empty options object is
        // sent.
        return options.isEmpty() ? null : options;
    }

    private void setForceOption(JsonObject options) throws Exception
    {
        setBooleanOption(options, "force");
    }

    protected JsonObject buildAddOptions() throws Exception
    {
        JsonObject options = new JsonObject();
        setBooleanOption(options, ATTR_IGNOREINVALIDOBJREF);
        setUpdateAction(options, false);

        return options.isEmpty() ? null : options;

    }

    protected JsonObject buildCopyOptions() throws Exception
    {
        JsonObject options = new JsonObject();
        setRecursiveOption(options);
        // Copy and move pass true, so "replace" may be turned into "update". Add and update pass
        // false and forward the value unchanged.
        setUpdateAction(options, true);

        return options.isEmpty() ? null : options;
    }

    private void setRecursiveOption(JsonObject options) throws Exception
    {
        setBooleanOption(options, "recursive");
    }

    protected JsonObject buildMoveOptions() throws Exception
    {
        JsonObject options = new JsonObject();

        setUpdateAction(options, true);

        return options.isEmpty() ? null : options;
    }

    protected JsonObject buildUpdateOptions() throws Exception
    {
        JsonObject options = new JsonObject();
        setBooleanOption(options, "updateTenantIDRecursive");
        setBooleanOption(options, ATTR_IGNOREINVALIDOBJREF);
        setUpdateAction(options, false);

        return options.isEmpty() ? null : options;
    }


    /**
     *
     * @param options The options JSONobject to which the updateAction option should be added.
      * @param updateOnOverwrite  true if we should config setting for replace/update
     * @throws Exception
     */
    private void setUpdateAction(JsonObject options, boolean updateOnOverwrite) throws Exception
    {
        String updateAction = getStringQueryParam("updateAction");
        if (updateAction != null)
        {
            // Validation runs on the client's value before any substitution. A value outside
            // updateActionEnum gives 400.
            validateUpdateAction(updateAction);

            if (updateOnOverwrite)
            {
                // if !updateOnOverwrite, we don't participate in this setting.
                if ("replace".equals(updateAction))
                {
                    // replace becomes update when Portal.updateTargetObjectWhenOverwrite is set.
                    DynamicBooleanProperty doUpdate = ConfigurationPropertyFactory.getInstance().getBooleanProperty("Portal.updateTargetObjectWhenOverwrite", false);
                    // The property is read on every call, so a configuration change applies
                    // without a restart. Its default is false, which keeps "replace".
                    if (doUpdate.get())
                    {
                        updateAction = "update";
                    }
                }
            }
            options.put("updateAction", updateAction);
        }
    }

    private void validateUpdateAction(String updateAction)
    {
        if (!((EnumType) getBiBusType("updateActionEnum")).contains(updateAction))
        {
            throw new RestException(400, new ContentMessage(MessageKeys.INVALID_FIELD),
                                    new ContentException("Only " + getEnumValuesAsString("updateActionEnum") + " are supported for updateAction."));
        }
    }

    /**
     * Joins the enum items with ", "; items a, b and c give "a, b, c".
     */
    protected String getEnumValuesAsString(String type)
    {
        StringBuilder buf = new StringBuilder();
        String separator = "";
        for (Object item : ((EnumType)getBiBusType(type)).items().toArray())
        {
            buf.append(separator).append((String) item);
            separator = ", ";
        }
        return buf.toString();
    }


    /**
     * Preconditions run first so 304 or 410 can be answered without a query. If any requested
     * property is non-cacheable, a direct query is made and the result is private with no ETag.
     */
    protected Response getSingleCMObject(String searchPath, String defaultProps) throws Exception
    {
        Response result = checkPreconditions(searchPath);
        if (result != null)
        {
            return result;
        }

        FieldsQueryParam fields = new FieldsQueryParam(servletRequest.getParameter("fields"), defaultProps);
        JsonObject options = buildQueryOptions(fields, getBooleanQueryParam("schemaInfo"));

        // A single property in NON_CACHEABLE_PROPS is enough to bypass the cache.
        boolean cacheable = arePropertiesCacheable(fields);
        if (cacheable)
        {
            Map data = queryMultipleCache(searchPath, fields.getProperties(), options);
            return wrapResult(data).build();
        }
        else
        {
            final BiBus bus = getNewBiBus();
            List data = bus.contentManager.query(searchPath, fields.getProperties(), null, options);
            return wrapResult(data).build();
        }
    }
    /**
     * Returns false if the specified properties should not be cached.
     * @param fields
     * @return
     */
    protected boolean arePropertiesCacheable(FieldsQueryParam fields)
    {
        for (Object prop : fields.getProperties())
        {
            if (NON_CACHEABLE_PROPS.contains(prop))
            {
                return false;
            }
        }
        return true;
    }

    protected Response getCMObjects(String searchPath) throws Exception
    {
        return getCMObjects(searchPath, true, null);
    }
    /**
     * When cacheable is false the If-None-Match check is skipped entirely. schemaInfo is never
     * requested here.
     */
    protected Response getCMObjects(String searchPath, boolean cacheable, String props) throws Exception
    {
        if (cacheable)
        {
            Response result = checkPreconditions(searchPath);
            if (result != null)
            {
                return result;
            }
        }

        FieldsQueryParam fields = new FieldsQueryParam(servletRequest.getParameter("fields"), props);
        JsonObject options = buildQueryOptions(fields, false);

        if (cacheable)
        {
            Map data = queryMultipleCache(searchPath, fields.getProperties(), options);
            return wrapResult(data).build();
        }
        else
        {
            final BiBus bus = getNewBiBus();
            List data = bus.contentManager.query(searchPath, fields.getProperties(), null, options);
            return wrapResult(data).build();
        }
    }

    /**
     * The single query is wrapped in a batch because the cache call takes a list and compares the
     * client's ETag. The map holds replies and cacheValidator.
     */
    protected Map queryMultipleCache(String path, JsonArray props, JsonObject options) throws Exception
    {
        final BiBus bus = getNewBiBus();
        Map queryRequest = bus.contentManager.queryRequest(path, props, null, options);
        JsonArray queries = new JsonArray();
        queries.add(queryRequest);

        return bus.contentManager.queryMultipleCache(queries, getRequestEtag());
    }

    /**
     * Never returns null; a missing header gives "", which isSupportedEtag rejects.
     */
    protected String getRequestEtag()
    {
        String etagHeader = servletRequest.getHeader(HttpHeaders.IF_NONE_MATCH);
        if (etagHeader == null)
        {
            return "";
        }

        // remove enclosing quotes specified by HTTP spec
        if (etagHeader.length() > 2 && etagHeader.charAt(0) == '"')
        {
            etagHeader = etagHeader.substring(1, etagHeader.length() -1);
        }
        return etagHeader;
    }

    /**
     * A null return means the caller should go on with the normal query.
     */
    protected Response checkPreconditions(String path)
        throws Exception
    {
        String ifNoneMatch = getRequestEtag();

        // Tags without a known prefix skip the CM REST call.
        if (!isSupportedEtag(ifNoneMatch))
        {
            return null;
        }

        int status;
        try (CmRest cmRest = new CmRest(servletRequest);)
        {
            status = cmRest.validateEtag(path, ifNoneMatch);
        }
        catch (ContentException ce)
        {
            // if there is a problem with fast Etag validation (i.e. such as because we
            // couldn't reach out to the Rest API) then return a null response for
            // the caller to continue.
            logger.warn("Error calling CM REST API, will not use fast Etag validation", ce);
            return null;
        }

        // Only 410 and 304 short-circuit; any other status falls through to the full query.
        if (status == 410)
        {
            return Response.status(Response.Status.GONE).build();
        }
        else if (status == 304)
        {
            return Response.notModified().build();
        }
        return null;
    }

   /**
    * Returns true if the Etag is one supportable by BI rest (only 41 or 42).
    *
    * @param etag
    * @return
    */
    public static boolean isSupportedEtag(String etag)
    {
        // etag must not be null; getRequestEtag guarantees this.
        return etag.startsWith(PUBLIC_ETAG) || etag.startsWith(PRIVATE_ETAG);
    }

    /**
     * Sets the value for the specified JSON dto field from the specified query parameter. Sets to true if parameter is "true",
     * leaves the field unset otherwise.
     *
     * @param options
     *            The JSON object to add the field to
     * @param optionName
     *            The name of the JSON dto field
     * @throws Exception
     */
    protected void setBooleanOption(JsonObject options, String optionName) throws Exception
    {
        // Only a value parsing as true (case-insensitive) sets the option; false is never written.
        if (getBooleanQueryParam(optionName))
        {
            options.put(optionName, true);
        }
    }

    /**
     * Returns the value of a boolean query parameter (text value is "true") or false if the parameter was not specified.
     *
     * @param name
     *            The name of the query parameter
     * @return The value
     * @throws Exception
     */
    protected boolean getBooleanQueryParam(String name) throws Exception
    {
        return Boolean.parseBoolean(getQueryParam(name));
    }

    /**
     * Returns the value of a string query parameter or null if the parameter was not specified.
     *
     * @param name
     *            The name of the query parameter
     * @return The value
     * @throws Exception
     */
    protected String getStringQueryParam(String name) throws Exception
    {
        return getQueryParam(name);
    }

    /**
     * Returns the value of a query parameter (URL decoded text value) or null if the parameter was not specified.
     *
     * @param name
     *            The name of the query parameter
     * @return The value
     * @throws Exception
     */
    protected String getQueryParam(String name) throws Exception
    {
        // For a repeated parameter, only the first value is used.
        MultivaluedMap<String, String> queryParams = uriInfo.getQueryParameters(false);
        if (queryParams != null && !queryParams.isEmpty())
        {
            String nameValues = queryParams.getFirst(name);
            if (nameValues != null)
            {
                return decode(nameValues);
            }
        }
        return null;
    }

    /**
     * Decode a query string value into a java string
     *
     * @param value
     * @return
     * @throws UnsupportedEncodingException
     */
    private static String decode(String value) throws UnsupportedEncodingException
    {
        // URLDecoder turns '+' into a space and throws IllegalArgumentException on a malformed %
        // escape.
        return URLDecoder.decode(value, CHARSET);
    }

    /**
     * Returns the values of an array query parameter or null if the parameter was not specified.
     *
     * @param name
     *            The name of the query parameter
     * @return The values
     * @throws Exception
     */
    protected String[] getArrayQueryParam(String name) throws Exception
    {
        String value = getQueryParam(name);
        // Splits after decoding. "a,,b" gives ["a", "", "b"], trailing empty entries are dropped,
        // and an empty value gives [""].
        return value != null ? value.split(",") : null;
    }

    /**
     * Gets the type of the object identified by storeID
     *
     * @param storeID
     * @return The type of the object
     * @throws Exception
     */
    protected String getObjectType(String storeID) throws Exception
    {
        // Queries with an empty property list and reads "type". The result is null unless exactly
        // one object is found.
        final String path = PathBuilder.fromId(storeID);

        List<String> props = new ArrayList<>();
        JsonObject object = querySingleObject(path, props, null);
        return (object != null) ? object.getString("type") : null;
    }

    /**
     * Returns the only query result for searchPath or null if not found.
     *
     * @param searchPath
     *            The XPath for the query (may identify only one object or more)
     * @param props
     *            The properties to return in the query result
     * @param options
     *            The query options for the query (see schemaInfo query parameter in the REST API)
     * @return The object or null meaning not found
     * @throws Exception
     */
    protected JsonObject querySingleObject(String searchPath, List props, JsonObject options) throws Exception
    {
        final BiBus bus = getNewBiBus();
        JsonArray objects = (JsonArray)bus.contentManager.query(searchPath, props, null, options);
        // Both zero and several matches give null, so an ambiguous path reads as not found.
        return (objects != null && objects.size() == 1) ? objects.getObject(0) : null;
    }

    /**
     *  Builds a RestException to represent an invalid storeID.
     *
     * @param storeID
     *            The invalid object ID provided in the REST request
     * @param message
     *            The detailed error message
     * @return
     * @throws Exception
     */
    protected RestException invalidObjectIdException(String storeID, String message) throws Exception
    {
        return new RestException(404, new ContentMessage(MessageKeys.INVALID_OBJECT_ID, storeID),
					new ContentException(message));
    }

    @SuppressWarnings("rawtypes")
	protected List<?> addObject(String parentId, String type, JsonObject data) throws Exception
	{
		final BiBus biBus = getNewBiBus();

		// May write "type" into data. It rejects a missing type when none is given, and a type
		// that differs from the expected one.
		verifyType(data, type);

		JsonArray anArray = new JsonArray();
		anArray.add(data);

		// The single object is wrapped in an array because add takes a batch.
		return biBus.contentManager.add(PathBuilder.fromId(parentId), anArray, buildAddOptions());
    }

    private void verifyType(JsonObject data, String type)
    {
            String dataType = data.getString("type");
            if (dataType == null)
            {
                if (type == null)
                {
                    throw new RestException(400, new ContentMessage(MessageKeys.MISSING_FIELD,"type" ));
                }
                data.put("type", type);
            }
            else if (type != null && !type.equals(dataType))
            {
                throw new RestException(400, new ContentMessage(MessageKeys.INVALID_FIELD_VALUE,"type" ));
            }
    }

    protected void updateObjectProperties(String storeID, JsonObject data) throws Exception
    {
        final BiBus biBus = getNewBiBus();

        String newType = data.getString("type");

        // "type" is required. Any searchPath in the body is overwritten with the path for storeID,
        // and data is modified in place.
        if (newType == null )
        {
            throw new RestException(400, new ContentMessage(MessageKeys.MISSING_FIELD,"type" ));
        }

        JsonArray anArray = new JsonArray();

        data.put("searchPath", PathBuilder.fromId(storeID));
        anArray.add(data);

        biBus.contentManager.update(anArray, buildUpdateOptions());

    }
}
