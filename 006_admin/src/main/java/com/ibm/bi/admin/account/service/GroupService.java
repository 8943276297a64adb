/*
 * Manages groups kept in a ModelPersistence store, taking and returning JSON through the default
 * JsonEngine. Create, update, delete and single lookups go straight to the store, and existence
 * checks decide between conflict, not-found and no-content answers. Membership changes load the
 * stored group, add or remove the users and groups named in the request body, then write the whole
 * group back with update. Listing returns every stored group wrapped in RetListData and ignores
 * the query option.
 */
package com.ibm.bi.admin.account.service;

import com.ibm.bi.admin.account.commons.LdapAdminException;
import com.ibm.bi.admin.account.model.LdapGroup;
import com.ibm.bi.admin.account.model.LdapUser;
import com.ibm.bi.admin.account.persist.ModelPersistence;
import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.json.JsonEngine;
import com.ibm.bi.admin.commons.json.JsonEngineFactory;
import com.ibm.bi.admin.commons.model.CMQueryOption;
import com.ibm.bi.admin.commons.response.RetListData;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.commons.utilities.Utils;
import com.ibm.bi.admin.core.resources.UserCapabilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

public class GroupService implements ResourceService {


    /**
     * Backing store for every operation, supplied by the constructor.
     */
    ModelPersistence<LdapGroup> groupPersiste = null;
    private JsonEngine engine = JsonEngineFactory.getDefaultEngine();

    public GroupService(ModelPersistence<LdapGroup> persistence) {
        this.groupPersiste = persistence;
    }

    /**
     * Adds the group from the JSON body; returns a conflict response if the group already exists.
     */

    @Override
    public Response create(InputStream body, String contextPath, EndpointProperty ep, UserCapabilities capabilities) {
        String groupJson = null;
        Response.ResponseBuilder builder = null;
        try {
            // Read failures become AdminException. An existing group gets 409 and nothing is
            // persisted.
            groupJson = Utils.getUtf8StringFromBytes(Utils.readFromStream(body));
            LdapGroup group = engine.fromJson(groupJson, LdapGroup.class);
            if (this.groupPersiste.isExist(group)) {
                builder = Response.status(Status.CONFLICT);
                return builder.build();
            }
            this.groupPersiste.persist(group);
            builder = Response.ok();

        }
        catch (IOException e) {
            throw new AdminException(e);
        }

        return builder.build();
    }


    /**
     * Deletes the group with the given id; returns no content if the group does not exist.
     */
    @Override
    public Response delete(String id, EndpointProperty endPoint) {
        // A missing group answers 204 here rather than the 404 that update and the membership
        // methods return.
        LdapGroup group = this.groupPersiste.getById(id);
        if (group == null) {
            //group not found
            return Response.noContent().build();
        }
        this.groupPersiste.delete(group);
        return Response.ok().build();
    }


    /**
     * Updates the group from the JSON body and returns it; returns a not-found response if the group does not exist.
     */

    @Override
    public Response update(String id, InputStream body, EndpointProperty endPoint, UserCapabilities capabilities) {
        Response.ResponseBuilder builder = null;
        try {
            String groupJson = Utils.getUtf8StringFromBytes(Utils.readFromStream(body));
            LdapGroup group = engine.fromJson(groupJson, LdapGroup.class);
            // The path id is set on the parsed group before the existence check, so both the check
            // and the update use it rather than any id in the body.
            group.setId(id);
            if (!this.groupPersiste.isExist(group)) {
                //group not found
                builder = Response.status(Status.NOT_FOUND);
                return builder.build();
            }
            this.groupPersiste.update(group);
            builder = Response.ok(engine.toJson(group));
        }
        catch (IOException | LdapAdminException e) {
            throw new AdminException(e);
        }

        return builder.build();
    }


    /**
     * Adds the users and groups listed in the JSON body to the members of the given group.
     */

    public Response assignMembersToGroup(String groupid, InputStream body) {
        String groupJson = null;
        Response.ResponseBuilder builder = null;
        // The stored group is loaded before the body is read, so an unknown id returns 404 without
        // consuming the body.
        LdapGroup groupInServer = this.groupPersiste.getById(groupid);
        if (groupInServer == null) {
            return Response.status(Status.NOT_FOUND).build();
        }
        try {
            groupJson = Utils.getUtf8StringFromBytes(Utils.readFromStream(body));

            LdapGroup groupFromClient = engine.fromJson(groupJson, LdapGroup.class);

            // The parsed body must yield non-null user and group lists, since size() is called on
            // each. Members are appended without checking whether they are already present.
            if (groupFromClient.getUsers().size() != 0) {
                for (LdapUser user : groupFromClient.getUsers()) {
                    groupInServer.getUsers().add(user);
                }
            }

            if (groupFromClient.getGroups().size() != 0) {
                for (LdapGroup group : groupFromClient.getGroups()) {
                    groupInServer.getGroups().add(group);
                }
            }

            // The whole stored group, with its extended member lists, is written back in one
            // update.
            this.groupPersiste.update(groupInServer);;
        }
        catch (IOException | LdapAdminException e) {
            throw new AdminException(e);
        }

        builder = Response.ok();
        return builder.build();
    }


    /**
     * Removes the users and groups listed in the JSON body from the members of the given group.
     */
    public Response removeMembersFromGroup(String groupid, InputStream body) {
        String groupJson = null;
        Response.ResponseBuilder builder = null;
        LdapGroup groupInServer = this.groupPersiste.getById(groupid);
        if (groupInServer == null) {
            return Response.status(Status.NOT_FOUND).build();
        }
        try {
            groupJson = Utils.getUtf8StringFromBytes(Utils.readFromStream(body));
            LdapGroup groupFromClient = engine.fromJson(groupJson, LdapGroup.class);
            if (groupFromClient.getUsers().size() != 0) {
                // removeAll matches members by LdapUser and LdapGroup equality, so what gets
                // removed depends on how those types define equals.
                groupInServer.getUsers().removeAll(groupFromClient.getUsers());
            }
            if (groupFromClient.getGroups().size() != 0) {
                groupInServer.getGroups().removeAll(groupFromClient.getGroups());
            }
            this.groupPersiste.update(groupInServer);
        }
        catch (IOException | LdapAdminException e) {
            throw new AdminException(e);
        }

        builder = Response.ok();

        return builder.build();
    }


    public Response listAllItemsInGroup(String groupid) {

        Response.ResponseBuilder builder = null;
        LdapGroup groupInServer = this.groupPersiste.getById(groupid);
        if (groupInServer != null) {
            // Description, store id and id are cleared on the loaded object before it is
            // serialised, so the response omits them; a missing group answers 204.
            groupInServer.setDescription(null);
            groupInServer.setStoreId(null);
            groupInServer.setId(null);

            builder = Response.ok(engine.toJson(groupInServer));
        }
        else {
            builder = Response.noContent();
        }
        return builder.build();
    }


    @Override
    public Response listAll(CMQueryOption option, EndpointProperty endpointProperty) {
        Response.ResponseBuilder builder = null;
        // The option and endpoint arguments are not used; every group in the store is returned in
        // one list.
        List<LdapGroup> groups = this.groupPersiste.ListAll();

        RetListData<LdapGroup> retData = new RetListData<LdapGroup>(groups);
        builder = Response.ok(engine.toJson(retData));

        return builder.build();
    }


    @Override
    public Response queryById(String id, EndpointProperty ep) {
        Response.ResponseBuilder builder = null;
        LdapGroup group = this.groupPersiste.getById(id);
        // A missing group answers 204 rather than 404, as delete does.
        if (group == null) {
            //group not found
            builder = Response.noContent();
        }
        else {
            builder = Response.ok(engine.toJson(group));
        }
        return builder.build();
    }
}
