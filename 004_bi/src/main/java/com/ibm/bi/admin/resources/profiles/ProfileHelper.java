/*
 * Package-private helpers shared by the profile resources. One queries the content manager for the
 * configuration role whose tenantID matches, asking only for userProfileSettings. The other takes
 * the settings from that query's first object, filtered by the request's "fields" parameter.
 */
package com.ibm.bi.admin.resources.profiles;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.admin.core.utils.PathBuilder;
import com.ibm.bi.admin.core.utils.QueryParams;
import com.ibm.bi.admin.resources.account.UserProfileSettings;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

public class ProfileHelper
{
    static final String TENANT_ID = "tenantID";
    static final String TENANT_ID_PROP = "@" + TENANT_ID;
    static final String DEFAULT_NAME = "defaultName";
    static final String USER_PROFILE_SETTINGS = "userProfileSettings";
    static final String OBJECTS = "objects";
    static final String CONFIGURATION = "/configuration";
    static final String SEARCHPATH = "searchPath";
    static JsonObject getProfileSettings(JsonObject queryResult, QueryParams queryParams)
    {
        // Expects the query result to hold an "objects" array.
        JsonArray objects = queryResult.getArray(OBJECTS);
        JsonObject settings;
        if (!objects.isEmpty())
        {
            // Only the first matching role is used; an empty result or missing settings give an
            // empty object, so callers never receive null.
            settings = objects.getObject(0).getObject(USER_PROFILE_SETTINGS);
            if(settings == null)
            {
                settings = new JsonObject();
            }
            else
            {
                //Filter the values before returning
                settings = UserProfileSettings.filterProfileSettings(queryParams.getStringArray("fields"), settings);
            }
        }
        else
        {
            settings = new JsonObject();
        }
        return settings;
    }
    static JsonObject queryCMForTenantProfileInfo(String tenantID, EndpointProperty endPoint, ContentManager trustedCM)
            throws Exception
    {
        // A null tenant is treated as the empty string, which is the value the system and public
        // profile resources pass.
        if (tenantID == null)
        {
            tenantID = "";
        }
        PathBuilder path = new PathBuilder(CONFIGURATION);
        // Selects role children of /configuration whose @tenantID attribute equals the given
        // value.
        path.children("role").equalsTo(TENANT_ID_PROP, tenantID);
        JsonObject queryResult = trustedCM.query(path.toString(),
                                                 new JsonArray(new Object[] { USER_PROFILE_SETTINGS }), null, false,
                                                 endPoint);

        return queryResult;
    }
}
