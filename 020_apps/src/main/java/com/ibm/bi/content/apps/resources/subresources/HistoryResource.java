/*
 * Sub-resource for the run history of a content object. GET returns either the object's history
 * children or the merged details of one history, and POST adds a history child. The histories
 * listing filters by status, adds execution-time fields and, when "output" is requested, attaches
 * the first output of each matching historyDetailReportService to its parent history. The details
 * request first lists the child objects to get their types and an entity tag. It then builds one
 * batched queryMultiple with a request per kind of detail and folds all the replies into a single
 * data object. Both GET paths run checkPreconditions first and return its response unchanged when
 * it is non-null.
 */
package com.ibm.bi.content.apps.resources.subresources;

import com.ibm.bi.content.apps.resources.ObjectResource;
import com.ibm.bi.content.apps.utils.FieldsQueryParam;
import com.ibm.bi.content.apps.utils.PathBuilder;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.services.ContentManager;
import com.wordnik.swagger.annotations.Api;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Api(hidden = true)
public class HistoryResource extends ObjectResource
{
    /**
     * The inherited helpers read these fields, so they have to be set before any handler method is
     * called.
     */
    public HistoryResource(HttpServletRequest servletRequest, HttpServletResponse servletResponse, Request request,
                           UriInfo uriInfo)
    {
        this.servletRequest = servletRequest;
        this.servletResponse = servletResponse;
        this.request = request;
        this.uriInfo = uriInfo;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getSubResource(@PathParam("id") String storeID, @PathParam("subResource") String subResource,
                                   @QueryParam("fields") FieldsQueryParam fields,
                                   @QueryParam("status") String statusForSwagger)
        throws Exception
    {
        // Any other sub-resource name gets a 404 with no body.
        switch (subResource)
        {
            case "histories":
                return getHistories(storeID);
            case "history_details":
                return getHistoryDetails(storeID);

            default:
                return Response.status(Response.Status.NOT_FOUND).build();
        }
    }

    // adds the execution time properties to the requested fields and handles 'output' separately
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public Response getHistories(String storeID)
        throws Exception
    {
        // The same path is used for the precondition check and for the query, so the two see the
        // same set of objects.
        PathBuilder path = new PathBuilder().id(storeID).children("history");

        // A non-null result ends the request before any query runs.
        Response result = checkPreconditions(path.toString());
        if (result != null)
            return result;

        // Each value becomes one alternative of a oneOf filter on @status, so a history matches if
        // its status equals any of the values.
        String[] statusParams = getArrayQueryParam("status");
        // status can be multi-valued, so handle outside of buildQueryOptions
        if (statusParams != null)
            path.oneOf("@status", statusParams);

        // add extra properties that are not on view fields
        FieldsQueryParam fields = new FieldsQueryParam(getQueryParam("fields"),
            "status,requestedExecutionTime,actualExecutionTime,actualCompletionTime", true);

        // handle output ourselves
        boolean hasOutput = false;
        // Output is not fetched by the main query; removing it from the property list keeps it out
        // of that query, and hasOutput triggers the separate lookup instead.
        if (fields.getProperties().contains("output"))
        {
            fields.getProperties().remove("output");
            hasOutput = true;
        }

        JsonObject options = buildQueryOptions(fields, false);

        if (hasOutput)
        {
            // The output path uses the plain query, whose list entries queryAndAppendOutput then
            // modifies in place before wrapping.
            List history = query(path.toString(), fields.getProperties(), options);

            // If there are no histories, the detail lookup is skipped.
            if (!history.isEmpty())
            {
                // One query fetches the report-service details under all histories of storeID at
                // once, rather than one query per history.
                List details = queryHistoryDetailReportService(storeID);
                queryAndAppendOutput(storeID, history, details);
            }

            return wrapResult(history).build();
        }
        else
        {
            Map history = queryMultipleCache(path.toString(), fields.getProperties(), options);
            return wrapResult(history).build();
        }
    }

    public Response getHistoryDetails(String storeID)
        throws Exception
    {
        // need the exact paths so can generate etag
        String searchPath = new PathBuilder().id(storeID).children("*").toString();

        // The precondition check uses the same wildcard child path that is queried next.
        Response result = checkPreconditions(searchPath);
        if (result != null)
            return result;

        // get Etag and paths of sub-objects to enable etag calculation
        Map data = queryMultipleCache(searchPath, new JsonArray("storeID"), null);
        // With no children, the raw listing is returned as is, with no entity tag and no second
        // query.
        List results = extractQueryMultipleCacheResults(data);

        if (results.size() == 0)
            return wrapResult(data).build();

        // The tag comes from the child listing, before data is replaced by the merged detail
        // object.
        EntityTag etag = getEtagFromCacheValidator(data);

        // read the information we need
        results = getNewBiBus().contentManager.queryMultiple(createDetailsQuery(storeID, results));

        // concatenate it all together
        data = createDetailsObject(results);

        Response.ResponseBuilder builder = buildResponse(data, true);
        // If no tag could be derived, the response is built without one.
        if (etag != null)
            builder = builder.tag(etag);

        return builder.build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response addHistory(JsonObject data, @PathParam("id") String parentId,
                               @QueryParam("updateAction") String updateAction)
        throws Exception
    {
        // The path id is used directly as the parent of the new history.
        List<?> items = addObject(parentId, "history", data);
        return wrapPostResult(items);
    }

    protected List query(String searchPath, List properties, Map options)
        throws Exception
    {
        // A new bus is created for each query.
        BiBus biBus = getNewBiBus();
        return biBus.contentManager.query(searchPath, properties, null, options);
    }

    List queryHistoryDetailReportService(String storeID)
        throws Exception
    {
        // The path goes storeID, then history children, then their historyDetailReportService
        // children; the parent property lets each result be matched back to a history id.
        PathBuilder path = new PathBuilder().id(storeID).children("history").children("historyDetailReportService");
        FieldsQueryParam fields = new FieldsQueryParam("output,parent");
        JsonObject options = buildQueryOptions(fields, false);

        return query(path.toString(), fields.getProperties(), options);
    }

    void queryAndAppendOutput(String storeID, List history, List details)
        throws Exception
    {
        // For each detail, the history it belongs to is taken from the first entry of its parent
        // array.
        for (Object oDetail : details)
        {
            JsonObject detail = (JsonObject) oDetail;

            JsonObject parent = detail.getArray("parent").getObject(0);
            String id = parent.getString("id");

            // only the first entry of the output list is used
            JsonArray aOutput = detail.getArray("output");

            // Details whose output is null or empty are skipped, so their history gets no output
            // field.
            if ((aOutput != null) && (!aOutput.isEmpty()))
            {
                JsonObject output = aOutput.getObject(0);
                appendDetailsToID(id, history, output);
            }
        }
    }

    /**
     * Every history entry whose id matches receives the same output object; if two details share a
     * parent, the one processed last wins.
     */
    private static void appendDetailsToID(String id, List history, JsonObject output)
    {
        for (Object oHistory : history)
        {
            JsonObject h = (JsonObject) oHistory;
            if (h.getString("id").equals(id))
                h.put("output", output);
        }
    }

    /**
     * Merges the queryMultiple replies into {data: {...}} by object type. Request arguments and
     * output each keep the last one seen. Deployment faults and history details become entries in
     * messages. saveToCloudLocationDetail objects add their uploaded arrays to
     * saveToCloudLocations.
     */
    @SuppressWarnings("unchecked")
    JsonObject createDetailsObject(List replies)
        throws Exception
    {
        JsonObject result = new JsonObject();

        JsonObject data = new JsonObject();
        result.put("data", data);

        JsonArray messages = new JsonArray();

        JsonArray saveToCloudLocations = new JsonArray();
        boolean isSaveToCloudHistories = false;

        for (Object reply : replies)
        {
            for (JsonObject obj : ((List<JsonObject>) ((Map) reply).get("queryResult")))
            {
                String type = obj.getString("type");

                // Only one requestArguments object is kept; a later reply of this type replaces an
                // earlier one.
                if (type.equals("historyDetailRequestArguments"))
                {
                    JsonObject args = new JsonObject();
                    data.put("requestArguments", args);
                    args.put("options", obj.getArray("options"));

                    // parameters may be absent
                    if (obj.containsKey("parameters"))
                        args.put("parameters", obj.get("parameters"));
                }
                else if (type.equals("historyDetailAgentService") || type.equals("historyDetailReportService"))
                {
                    // With several report or agent service replies, the output of the last one
                    // processed is kept.
                    data.put("output", obj.get("output"));
                }
                else if (type.equals("deploymentDetail"))
                {
                    // Each fault becomes one message carrying its own severity and the detail
                    // object's time; the inner message texts are joined by single spaces, so
                    // ["Cannot", "deploy"] gives "Cannot deploy".
                    String detailTime = obj.getString("detailTime");

                    for (JsonObject fault : (List<JsonObject>) obj.get("message"))
                    {
                        JsonObject message = new JsonObject();
                        messages.add(message);

                        message.put("severity", fault.get("severity"));
                        message.put("detailTime", detailTime);

                        StringBuilder buf = new StringBuilder();
                        String sep = "";
                        for (JsonObject msg : (List<JsonObject>) fault.get("message"))
                        {
                            buf.append(sep).append(msg.getString("message"));
                            sep = " ";
                        }

                        message.put("detail", buf.toString());
                    }
                }
                else if (type.equals("historyDetail") || type.equals("historyDetailMoserService"))
                {
                    // History detail fields are copied as they are, so a missing property is
                    // stored as whatever obj.get returns for it.
                    JsonObject message = new JsonObject();
                    messages.add(message);

                    for (String prop : new String[] { "detail", "severity", "detailTime" })
                        message.put(prop, obj.get(prop));
                }
                else if (type.equals("genericHistoryDetail"))
                {
                    String detailType = obj.getString("detailType");

                    // Other detailType values are ignored; info is a JSON string, and its uploaded
                    // array is added as a single element, so saveToCloudLocations is an array of
                    // arrays.
                    if (detailType.equals("saveToCloudLocationDetail"))
                    {
                        isSaveToCloudHistories = true;

                        JsonObject info = JsonObject.parseString(obj.getString("info"), true);
                        saveToCloudLocations.add(info.getArray("uploaded"));
                    }
                }
            }
        }

        // An empty message list is reported as null rather than as an empty array.
        data.put("messages", messages.size() == 0 ? null : messages);

        // The saveToCloudLocations key appears only when at least one saveToCloudLocationDetail
        // was seen.
        if (isSaveToCloudHistories)
            data.put("saveToCloudLocations", saveToCloudLocations.size() == 0 ? null : saveToCloudLocations);

        return result;
    }

    /**
     * Scans the child list by type and returns the query requests for queryMultiple. Per-object
     * requests for service output and generic details come first, in list order. They are followed
     * by at most one request each for request arguments, deployment messages and history details.
     */
    @SuppressWarnings("unchecked")
    JsonArray createDetailsQuery(String historyId, List results)
        throws Exception
    {
        // create the list of requests
        JsonArray requests = new JsonArray();
        String requestArgsId = null;
        boolean isDeployment = false;
        BiBus biBus = getNewBiBus();
        ContentManager cm = biBus.contentManager;
        boolean hasHistoryDetails = false;

        // add the query on each historyDetailReportService object
        // and on special historyDetailRequestArguments objects
        for (Object item : results)
        {
            JsonObject object = (JsonObject) item;

            String type = object.getString("type");

            // Deployment details are not queried one by one; a single descendant query added below
            // covers them.
            if (type.equals("deploymentDetail"))
            {
                isDeployment = true;
            }
            else if (type.equals("historyDetailAgentService") || type.equals("historyDetailReportService"))
            {
                String id = object.getString("id");
                requests.add(cm.queryRequest(PathBuilder.fromId(id), new JsonArray("output"), null, null));
            }
            else if (type.equals("historyDetailRequestArguments"))
            {
                // If several request-argument objects exist, only the last id is queried.
                requestArgsId = object.getString("id");
            }
            else if (type.equals("historyDetail") || type.equals("historyDetailMoserService"))
            {
                // History details are fetched by one filtered query added below rather than one
                // query per object.
                hasHistoryDetails = true;
            }
            else if (type.equals("genericHistoryDetail"))
            {
                String id = object.getString("id");
                JsonArray props = new JsonArray("detailType", "info");
                requests.add(cm.queryRequest(PathBuilder.fromId(id), props, null, null));
            }
        }

        // parameters are not queried for deployment histories
        if (requestArgsId != null)
        {
            JsonArray props = new JsonArray("options");
            // For a deployment history only options is requested; otherwise options and parameters
            // are requested.
            if (!isDeployment)
                props.add("parameters");

            requests.add(cm.queryRequest(PathBuilder.fromId(requestArgsId), props, null, null));
        }

        // add query for the deploymentDetail objects that have messages
        if (isDeployment)
        {
            JsonArray props = new JsonArray("message", "deployedObjectClass", "detailTime");
            // The search covers all descendants, not only children, and keeps only those whose
            // @hasMessage is true.
            PathBuilder path = new PathBuilder().id(historyId).descendants("deploymentDetail")
                .equals("@hasMessage", "true");
            requests.add(cm.queryRequest(path.toString(), props, null, null));
        }

        // add query for each historyDetail
        if (hasHistoryDetails)
        {
            JsonArray props = new JsonArray("detail", "severity", "detailTime");
            // Only children of the two history-detail classes that have a non-null detail are
            // returned.
            PathBuilder path = new PathBuilder().id(historyId).children("*")
                .oneOf("@objectClass", "historyDetail", "historyDetailMoserService")
                .isNotNull("detail");
            requests.add(cm.queryRequest(path.toString(), props, null, null));
        }

        return requests;
    }
}
