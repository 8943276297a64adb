/*
 * Base for the user, group and role resources, reducing backend records to a small public form.
 * massageResponse either wraps a data list under the name of the first request path segment or
 * reduces a single record. Both paths go through basicObject and the account-to-user mapping in
 * mapAccount.
 */
package com.ibm.bi.api.resources.users;

import com.ibm.bi.api.resources.BIApiBaseResource;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.UriInfo;

public class BIApiUGRResource extends BIApiBaseResource
{   
    @Context
    protected UriInfo uriInfo;
    
    /**
     * Maps each singular member type to its plural payload key and cannot be modified; account has
     * no entry.
     */
    public static final Map<String, String> TYPE_MAP = 
            Stream.of(new String[][] {
                                      {"group", "groups" },
                                      {"role", "roles" },
                                      {"user", "users" }, 
                                      })
                  .collect(Collectors.collectingAndThen(Collectors.toMap(data -> data[0], data -> data[1]), Collections::unmodifiableMap));

    @Override
    protected Object massageResponse(Object response)
    {

    	if (((JsonObject)response).containsKey("data"))
        {
            JsonArray adminObjects = ((JsonObject)response).getArray("data");
            
            JsonArray objects = new JsonArray();
            if (adminObjects != null)
            {
                adminObjects.forEach(o -> objects.add(basicObject((JsonObject)o)));
            }
            // For example, a request to roles with data [r1, r2] gives {"roles":[r1', r2']}, each
            // element passed through basicObject; a null data array gives an empty list under that
            // key.
            return new JsonObject().set(getPathRoot(),objects);
        }
        
        // a single object
        return basicObject((JsonObject)response);
    }
    
    String getPathRoot()
    {
        // Path segments are relative to the application base, so segment 0 is the resource name,
        // such as roles.
        return uriInfo.getPathSegments().get(0).getPath();
    }
    
    JsonObject basicObject(JsonObject adminObject)
    {
        JsonObject obj = new JsonObject().set("id", adminObject.getString("id"))
                                         .set("type", mapAccount(adminObject.getString("type")))
                                         .set("defaultName", adminObject.getString("defaultName"));
        // tenantID is copied only when the record has it, so otherwise the key is absent rather
        // than null.
        if (adminObject.containsKey("tenantID"))
        {
            obj.put("tenantID", adminObject.getString("tenantID"));
        }

        return obj;
    }
    
    protected String mapAccount(String type)
    {
        // Only account is renamed, to user; any other value, null included, is returned as is.
        if ("account".equals(type))
        {
            return "user";
        }
        return type;
    }
}
