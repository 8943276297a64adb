/*
 * Serves the module stored under a parent object, using a module etag to carry the resolved module
 * ID. getModule builds the etag from the request, checks preconditions, then queries either the
 * module ID the etag holds or the parent's module children. The overridden
 * getEtagFromCacheValidator writes the first module's id and the cache validator into that same
 * etag field before building the tag.
 */
package com.ibm.bi.content.apps.resources;

import com.ibm.bi.norbevia.content.core.ContentMessage;
import com.ibm.bi.norbevia.content.core.MessageKeys;
import com.ibm.bi.norbevia.content.core.exceptions.ContentException;
import com.ibm.bi.norbevia.content.core.exceptions.RestException;
import com.ibm.bi.content.apps.utils.PathBuilder;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.util.Iterator;
import java.util.Map;

import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

public class ModuleObject extends BaseModuleObject
{
	private static final String DEFAULT_MODULE_PROPS = "defaultName,definition,analytics";

    public static final String MODULE = "module";

    protected Response getModule(String storeID) throws Exception
    {
        // This must be set before the query, because the override below writes into this field.
        etag = new BaseModuleEtag(servletRequest);

        // A non-null result is returned at once, and no query is made.
        Response result = checkPreconditions(false);

        if (result != null)
        {
            return result;
        }

        // With no ID in the etag, the query falls back to the module children under storeID.
        String mID = etag.getObjectId();
        return queryObject((mID==null) ? getModulePath(storeID) : PathBuilder.fromId(mID), getProperties(DEFAULT_MODULE_PROPS));
    }

    private String getModulePath(String storeID) throws Exception
    {
        String parentId = storeID;
        return new PathBuilder().id(parentId).children(MODULE).toString();
    }

    @Override
    protected EntityTag getEtagFromCacheValidator(Map data)
    {
        JsonArray objectReplies = ((JsonObject) data).getArray("replies");
        // A reply with no query results ends the request with a 404.
        for (Object reply : objectReplies)
        {
            JsonObject objectQueryResult = (JsonObject) reply;
            JsonArray objectResults = objectQueryResult.getArray("queryResult");
            if (objectResults==null || objectResults.isEmpty())
            {
                throw new RestException(404, new ContentMessage(MessageKeys.INTERNAL_ERROR),
                                                    new ContentException("No Modules are associated with this parent ID."));
            }
            // take the id of the first module found
            Iterator iterator = objectResults.iterator();
            // Only the first result's id is kept. When there are several replies, the last reply's
            // first id overwrites the earlier ones.
            if (iterator.hasNext())
            {
                Object moduleObjectResult = iterator.next();
                etag.setObjectId(((JsonObject) moduleObjectResult).getString("id"));
            }
        }
        etag.setCacheValidator(((JsonObject)data).getString("cacheValidator"));
        return etag.toETag();
    }



}
