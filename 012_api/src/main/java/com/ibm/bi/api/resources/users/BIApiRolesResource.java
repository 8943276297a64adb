/*
 * Serves role endpoints by forwarding to the backend roles API and reshaping its replies. Single
 * roles and member entries are reduced by basicObject, and the backend's three member arrays are
 * flattened into one. Adding and removing members both wrap the member in a payload keyed by its
 * plural type from TYPE_MAP, and removal goes through updateResource. The identifier-based
 * variants first look the account up by search filter, unwrap the first hit with getObject, then
 * delegate to addToRole or removeMember, which open their own client. A backend 404 becomes a
 * BIApiException naming the requested id.
 */
package com.ibm.bi.api.resources.users;

import com.ibm.bi.api.BIApiException;
import com.ibm.bi.api.MessageKeys;
import com.ibm.bi.api.validation.constraints.Member;
import com.ibm.bi.api.validation.constraints.ObjectId;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.platform.commons.http.util.HttpUtils;
import com.ibm.bi.rest.RESTClient;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.io.IOException;

import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

@Api(value = "/roles", description = "Create, modify or delete roles.")
@Path("roles")
public class BIApiRolesResource extends BIApiUGRResource
{
    private static final String ROLES_PATH = "/bi/v1/roles";
    
    /**
     * This is the template for a single role path. buildPath inserts the id as given, so role "r1"
     * gives "/bi/v1/roles/r1".
     */
    private static final String ONE_ROLE = ROLES_PATH + "/%s";

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Retrieve the list of roles.")
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Successful operation."),
            @ApiResponse(code = 401, message = "Authentication required.")})
    public Response listRoles()
    {
        return getResponse(ROLES_PATH);
    }

    @GET
    @Path("{roleid}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Return the specified role.")
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Successful operation."),
            @ApiResponse(code = 401, message = "Authentication required.")})
    public Response getRole(@ApiParam(name = "roleid", required = true, value = "ID of the role") @ObjectId @PathParam("roleid") String roleid) throws BIApiException, IOException
    {
        try (RESTClient client = getClient())
        {
            int status = client.getResource(buildPath(roleid));
            if (success(status))
            {
                // The backend wraps even a single role in a data array, so the first element is
                // taken as the role.
                JsonObject adminObject = client.getResponseAsJsonObject().getArray("data").getObject(0);
                // A null object, or one with an empty data array, falls through: a 404 raises
                // not-found, and any other status, even a successful one, is returned with no
                // body.
                if (!isEmpty(adminObject))
                {
                    return buildResponse(client, status, basicObject(adminObject)).build();
                }
            }
            if (Status.NOT_FOUND.getStatusCode() == status)
            {
                throw new BIApiException(status, MessageKeys.NOT_FOUND, roleid);
            }
            return buildResponse(client, status, null).build();
        }
    }
    
    /**
     * Returns true for null, or for any object whose data array is present but empty, even if it
     * has other keys; an object with no data key counts as present.
     */
    private boolean isEmpty(JsonObject adminObject)
    {
        if (adminObject == null)
        {
            return true;
        }
     
        // the object may only contain a data array that came back empty
        if (adminObject.containsKey("data") && adminObject.getArray("data").isEmpty())
        {
            return true;
        }
        
        return false;
    }

    @GET
    @Path("{roleid}/members")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Return the members of the specified role.")
    @ApiResponses(value = {@ApiResponse(code = 200, message = "Successful operation."),
            @ApiResponse(code = 401, message = "Authentication required.")})
    public Response getMembers(@ApiParam(name = "roleid", required = true, value = "ID of the role") @ObjectId @PathParam("roleid") String roleid) throws IOException
    {
        try (RESTClient client = getClient())
        {
            
            int status = client.getResource(buildPath(roleid) + "/members");
            if (success(status))
            {
                JsonObject adminMembers = client.getResponseAsJsonObject();
                if (adminMembers != null)
                {
                    // Members are returned as one flat array instead of the backend's grouped
                    // object.
                    return buildResponse(client, status, massageMembers(adminMembers)).build();
                }
            }
            // This is reached on failure or on a null body: a 404 throws, and any other status is
            // passed through without a body.
            if (Status.NOT_FOUND.getStatusCode() == status)
            {
                throw new BIApiException(status, MessageKeys.NOT_FOUND, roleid);
            }
            return buildResponse(client, status, null).build();
        }
    }
    
    /**
     * Concatenates roles, then groups, then users, each reduced by basicObject, and skips a
     * missing array. For example, {roles:[r1], users:[u1,u2]} gives [r1, u1, u2], and null input
     * gives an empty array.
     */
    protected JsonArray massageMembers(JsonObject adminMembers)
    {
        JsonArray members = new JsonArray();
        if (adminMembers != null)
        {
            JsonArray roles = adminMembers.getArray("roles");
            if (roles != null)
            {
                roles.forEach(o -> members.add(basicObject((JsonObject)o)));
            }
            
            JsonArray groups = adminMembers.getArray("groups");
            if (groups != null)
            {
                groups.forEach(o -> members.add(basicObject((JsonObject)o)));
            }
            
            JsonArray users = adminMembers.getArray("users");
            if (users != null)
            {
                users.forEach(o -> members.add(basicObject((JsonObject)o)));
            }
        }
        return members;
    }
    
    String buildPath(String roleid)
    {
        return String.format(ONE_ROLE, roleid);
    }

    @POST
    @Path("{roleid}/members")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Add a member to the specified role.")
    @ApiResponses(value = {@ApiResponse(code = 201, message = "Successful operation."),
            @ApiResponse(code = 401, message = "Authentication required.")})
    public Response addToRole(@ApiParam(name = "roleid", required = true, value = "ID of the role") @ObjectId @PathParam("roleid") String roleid,
                              @ApiParam(name = "member", required = true, value = "member object: {\"key\": \"value\"}") @Member JsonObject newMember)
    {
        try (RESTClient client = getClient())
        {
            // The payload groups the member under its plural type, and the member object itself is
            // sent as received.
            int status = client.createResource(buildPath(roleid) + "/members", 
                                               MediaType.APPLICATION_JSON,
                                               buildMemberPayload(newMember));
            // Any success code is reported as 201; failures keep the backend code.
            if (success(status))
            {
                // created
                status = Status.CREATED.getStatusCode();
            }
            return buildResponse(client, status, null).build();
        }
        catch (IOException e)
        {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }
    
    /**
     * Looks up the plural key from the member's type, so {"type":"group","id":"g1"} becomes
     * {"groups":[{"type":"group","id":"g1"}]}. Only group, role and user are in TYPE_MAP, so
     * callers map account to user first.
     */
    JsonObject buildMemberPayload(JsonObject member)
    {
        return new JsonObject().set(TYPE_MAP.get(member.getString("type")),
                                    new JsonArray().addItem(member));
    }

    @DELETE
    @Path("{roleid}/members/{type: account|group|role}/{objectid}")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Remove the member from the role using the object ID.")
    @ApiResponses(value = {@ApiResponse(code = 204, message = "Successful operation."),
            @ApiResponse(code = 401, message = "Authentication required.")})
    public Response removeMember(@ApiParam(name = "roleid", required = true, value = "ID of the role") @ObjectId @PathParam("roleid") String roleid, 
                                 @ApiParam(name = "type", allowableValues = "account, group, role", required = true, value = "Type of object to remove") @PathParam("type") String type,
                                 @ApiParam(name = "objectid", required = true, value = "ID of the account, group or role.") @ObjectId @PathParam("objectid") String objectid)
    {
        try (RESTClient client = getClient())
        {
            // Removal is sent to the members path with updateResource, not deleteResource. The
            // path type account is mapped to user so that buildMemberPayload finds the users key.
            int status = client.updateResource(buildPath(roleid) + "/members", 
                                               MediaType.APPLICATION_JSON, 
                                               buildMemberPayload(new JsonObject().set("id", objectid)
                                                                                      .set("type", mapAccount(type))));
            // A success becomes 204 because nothing is returned.
            if (success(status))
            {
                // no content
                status = Status.NO_CONTENT.getStatusCode();
            }
            return buildResponse(client, status, null).build();
        }
        catch (IOException e)
        {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

    @POST
    @Path("{roleid}/members/users")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Add a user to the specified role using the unique identifier.")
    @ApiResponses(value = {@ApiResponse(code = 201, message = "Successful operation."),
            @ApiResponse(code = 401, message = "Authentication required.")})
    public Response addToRoleWithIdentifier(@ApiParam(name = "roleid", required = true, value = "ID of the role") @ObjectId @PathParam("roleid") String roleid, 
                                            @ApiParam(name = "identifier", required = true, value = "unique identifier") @NotNull @QueryParam("identifier") String identifier)
    {
        // The identifier is URL-encoded before it goes into the query string, so characters such
        // as spaces or & cannot split the query.
        String accountPath = "/bi/v1/accounts?idSearchFilter=%s";
        
        try (RESTClient client = getClient())
        {
            JsonObject account = getObject(client.getResource(String.format(accountPath, 
            		                                             HttpUtils.urlEncode(identifier)), MediaType.APPLICATION_JSON));
            // getObject returns null when the search yields nothing or an empty data array, and
            // that is reported as not found for the identifier.
            if (account == null)
            {
                throw new BIApiException(Status.NOT_FOUND.getStatusCode(), MessageKeys.NOT_FOUND, identifier);
            }
            // Forces the user type so buildMemberPayload nests the account under users, whatever
            // type the found record carried.
            account.set("type", "user");
            // Delegates with the found record; addToRole opens a second client and applies its own
            // status mapping.
            return addToRole(roleid, account);
        }
        catch (IOException e)
        {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }

    @DELETE
    @Path("{roleid}/members")
    @Produces(MediaType.APPLICATION_JSON)
    @ApiOperation(value = "Remove the member from the role using the specified identifier.")
    @ApiResponses(value = {@ApiResponse(code = 204, message = "Successful operation."),
            @ApiResponse(code = 401, message = "Authentication required.")})
    public Response removeMemberWithIdentifier(@ApiParam(name = "roleid", required = true, value = "ID of the role") @ObjectId @PathParam("roleid") String roleid,
                                               @ApiParam(name = "identifier", required = true, value = "unique identifier") @NotNull @QueryParam("identifier") String identifier)
    {
        String accountPath = "/bi/v1/accounts?idSearchFilter=%s";
        
        try (RESTClient client = getClient())
        {
            JsonObject account = getObject(client.getResource(String.format(accountPath, 
	                                                                            HttpUtils.urlEncode(identifier)), MediaType.APPLICATION_JSON));
            if (account == null)
            {
                throw new BIApiException(Status.NOT_FOUND.getStatusCode(), MessageKeys.NOT_FOUND, identifier);
            }
            // The type and id come from the found record, and removeMember maps account to user.
            // The path pattern on type does not apply to this direct call.
            return removeMember(roleid, account.getString("type"), account.getString("id"));
        }
        catch (IOException e)
        {
            throw new BIApiException(e, MessageKeys.INTERNAL_ERROR);
        }
    }
    
    /**
     * Unwraps a search result: with a data key it returns the first element, or null if the array
     * is empty; without one it returns the object unchanged, null included.
     */
    JsonObject getObject(JsonObject account)
    {
        if (account != null && account.containsKey("data"))
        {
            JsonArray data = account.getArray("data");
            return data.size() > 0 ? data.getObject(0) : null;
        }
        return account;
    }
}
