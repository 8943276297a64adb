/*
 * Reports the capacity of the file store holding the working directory, together with the ten
 * users whose uploaded files take the most space. getDiskUsage reads total and unallocated space.
 * getTopUsageUsers then sums uploadedFile sizes per first owner, getTopUsageUser ranks and trims
 * those totals, and getAllUserNames fetches display names for the ranked users in one batched
 * query. The per-user JsonObjects are shared between the statistics map and the returned list,
 * which is how names added later appear in the response.
 */
package com.ibm.bi.admin.resources.system;

import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.resources.BaseResource;
import com.ibm.bi.admin.core.utils.PathBuilder;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.json.JsonParser;
import com.ibm.bi.rs.ICapabilitiesFilter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.FileStore;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/disk_usage")
@Api(value = "/DiskUsage service", description = "Admin system service actions")
public final class DiskUsageResource extends BaseResource
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DiskUsageResource.class);
    /**
     * key for JsonObject owner default name.
     */
    protected static final String OWNER_DEFAULT_NAME = "defaultName";
    /**
     * key for owner id in JsonObject.
     */
    protected static final String OWNER_ID = "id";
    /**
     * key for user usage number.
     */
    protected static final String USER_USAGE = "usage";
    /**
     * top N user to display.
     */
    protected static final int TOP_USAGE_NUMBER = 10;
    /**
     * Content-manager search path for the query over uploadedFile objects. It is paired with the
     * owner, storeID and history properties below.
     */
    protected static final String PATH_TO_ALL_UPLOADEDFILES = "//uploadedFile";

    private static final String[] UPLOADEDFILE_CM_PROPERTIES_FOR_LIST = { "owner", "storeID", "history" };
    protected static final List<String> cmPropertiesForList = Arrays.asList(UPLOADEDFILE_CM_PROPERTIES_FOR_LIST);
    protected static final JsonArray PROP_ARRAY_FOR_DEFAULT_NAME = new JsonArray(new Object[] { "storeID",
            "defaultName" });

    public DiskUsageResource(@Context HttpServletRequest servletRequest, @Context Request jaxrsRequest)
            throws Exception
    {
        super(servletRequest, jaxrsRequest);
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ICapabilitiesFilter(capabilities = "canUseAdministrationPortal")
    @ApiOperation(
            value = "Get disk usage.",
            notes = "Get disk usage\nExample of return:\n{\n\"total\": \"500105736192\",\n\"used\": \"467137425408\",\n\"users\":&nbsp;&nbsp;[\n&nbsp;&nbsp;&nbsp;&nbsp;{\n&nbsp;&nbsp;&nbsp;&nbsp;\"usage\": \"1187\",\n&nbsp;&nbsp;&nbsp;&nbsp;\"id\": \"xQ29nbm9zRXg6dTp1aWQ9ZzE_\",\n&nbsp;&nbsp;&nbsp;&nbsp;\"usdefaultNameage\": \"Administrator1\",\n&nbsp;&nbsp;&nbsp;&nbsp;},\n&nbsp;&nbsp;&nbsp;&nbsp;{\n&nbsp;&nbsp;&nbsp;&nbsp;\"usage\": \"888\",\n&nbsp;&nbsp;&nbsp;&nbsp;\"id\": \"xQ29nbm9zRXg6dTp1aWQ9YWRtaW5pc3RyYXRvcg__\",\n&nbsp;&nbsp;&nbsp;&nbsp;\"usdefaultNameage\": \"Administrator\",\n&nbsp;&nbsp;&nbsp;&nbsp;}\n&nbsp;&nbsp;]\n}\n")
    public Response getDiskUsage()
    {
        JsonObject resp = new JsonObject();
        long totalSpace = -1;
        long usedSpace = -1;
        try
        {
            FileSystem fs = FileSystems.getDefault();
            // The store is found from the process's working directory, so the figures describe the
            // volume that directory lives on.
            FileStore fileStore = Files.getFileStore(fs.getPath("."));

            totalSpace = fileStore.getTotalSpace();
            // Used space is total minus unallocated. For example, a total of 500105736192 with
            // 32968310784 unallocated gives 467137425408.
            usedSpace = totalSpace - fileStore.getUnallocatedSpace();
        }
        catch (IOException e)
        {
            LOGGER.warn("Error when get disk space informaiton.", e);
            // On failure the reply is a bare 500 with no body, so the -1 starting values are never
            // sent.
            return Response.status(Status.INTERNAL_SERVER_ERROR).build();
        }
        resp.put("total", Long.toString(totalSpace));
        resp.put("used", Long.toString(usedSpace));
        resp.put("users", getTopUsageUsers());
        return Response.status(Status.OK).entity(resp).build();
    }

    /**
     * get top N user usage.
     *
     * @return topN user usage, each JsonObject contain following attribute: <br>
     * {id: userId, usage: uploaded file size on disk, defaultName: userName}
     */
    protected List<JsonObject> getTopUsageUsers()
    {
        // Keyed by owner id. Each value is the JsonObject that ends up in the response, starting
        // with the id and a usage of 0.
        Map<String, JsonObject> userStatistic = new HashMap<String, JsonObject>();
        try
        {

            List<?> result = biBus.contentManager.query(PATH_TO_ALL_UPLOADEDFILES, cmPropertiesForList, null,
                    null);
            for (Object o : result)
            {
                JsonObject uploadedFile = (JsonObject) o;
                JsonArray owners = uploadedFile.getArray("owner");
                // Files without an owner are skipped, and only the first owner of a file is
                // credited.
                if (owners != null && !owners.isEmpty())
                {
                    JsonObject owner = owners.getObject(0);
                    String userId = owner.getString(OWNER_ID);
                    JsonObject user = userStatistic.get(userId);
                    if (user == null)
                    {
                        user = new JsonObject();
                        user.put(OWNER_ID, userId);
                        user.put(USER_USAGE, Long.valueOf(0));
                        userStatistic.put(userId, user);
                    }
                    JsonArray history = uploadedFile.getArray("history");
                    // A file with no history still registers its owner with the usage accumulated
                    // so far, possibly 0, so such users can appear in the ranking.
                    if(history != null && !history.isEmpty())
                    {
                        // The first history entry is itself a JSON string, and its sizeOnDisk
                        // value is parsed as a long and added. For example, an owner with files of
                        // 1000 and 187 bytes totals 1187. A non-numeric size throws and ends the
                        // whole request through the catch below.
                        JsonObject usage = (JsonObject) new JsonParser().parse(new StringReader(history.getString(0)));
                        user.put(USER_USAGE,
                                user.getLong(USER_USAGE) + Long.valueOf(usage.getString("sizeOnDisk")));
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure while querying or parsing is wrapped in AdminException, so no partial
            // result is returned.
            throw new AdminException(e);
        }
        List<JsonObject> topUsage = getTopUsageUser(userStatistic);
        List<String> userIds = new ArrayList<String>();
        for (JsonObject user : topUsage)
        {
            userIds.add(user.getString(OWNER_ID));
        }
        // Names are looked up only for the ranked users, not for everyone in the map.
        Map<String, String> usersWithName = getAllUserNames(userIds);
        for (String userId : usersWithName.keySet())
        {
            // Writing into the map's object updates the same instance held in topUsage. A user
            // absent from the name reply gets no defaultName.
            JsonObject user = userStatistic.get(userId);
            user.put(OWNER_DEFAULT_NAME, usersWithName.get(userId));
        }
        return topUsage;
    }

    /**
     * Sorts the map's entries by usage, largest first, and returns at most TOP_USAGE_NUMBER
     * values. For usages 888, 1187 and 5 the order is 1187, 888, 5. Equal usages keep the
     * HashMap's unspecified iteration order, and an empty map yields an empty list.
     */
    protected List<JsonObject> getTopUsageUser(Map<String, JsonObject> userStatistic)
    {
        List<Map.Entry<String, JsonObject>> list = new LinkedList<Entry<String, JsonObject>>(
                userStatistic.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, JsonObject>>()
        {
            @Override
            public int compare(Entry<String, JsonObject> o1, Entry<String, JsonObject> o2)
            {
                Long usage1 = o1.getValue().getLong(USER_USAGE);
                Long usage2 = o2.getValue().getLong(USER_USAGE);
                // The arguments are swapped so that the order is descending.
                return Long.compare(usage2, usage1);
            }
        });
        List<JsonObject> topUsage = new ArrayList<JsonObject>();
        for (int i = 0; i < TOP_USAGE_NUMBER && i < list.size(); i++)
        {
            topUsage.add(list.get(i).getValue());
        }
        return topUsage;
    }

    /**
     * Builds one content-manager query request per user id and sends them together with
     * queryMultiple, returning a map from id to defaultName. An empty id list skips the call and
     * returns an empty map. Only replies whose queryResult has an entry contribute, and the key is
     * the id taken from the reply.
     */
    public Map<String, String> getAllUserNames(List<String> userIds)
    {
        try
        {
            List<Map> requests = new ArrayList<Map>();
            for (String id : userIds)
            {
                String userPath = PathBuilder.fromId(id);
                Map ownerName = biBus.contentManager.queryRequest(userPath, PROP_ARRAY_FOR_DEFAULT_NAME, null,
                        null);
                requests.add(ownerName);
            }
            Map<String, String> users = new HashMap<String, String>();
            if (!requests.isEmpty())
            {
                List<JsonObject> reply = biBus.contentManager.queryMultiple(requests);
                for (JsonObject obj : reply)
                {
                    JsonArray reponse = obj.getArray("queryResult");
                    if (reponse != null && !reponse.isEmpty())
                    {
                        users.put(reponse.getObject(0).getString("id"), reponse.getObject(0)
                                .getString("defaultName"));
                    }
                }
            }
            return users;
        }
        catch (Exception e)
        {
            throw new AdminException(e);
        }
    }
}
