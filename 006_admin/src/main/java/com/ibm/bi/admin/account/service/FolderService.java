/*
 * Serves Content Manager folders as JSON resources: it lists a folder's children, and it reads,
 * updates, deletes and creates a folder. Each operation gets a CM service wrapper through the
 * protected getters. On first use these build a SoapBridgeClient from the current request's BiBus
 * and keep it in m_soapBridgeClient, and later getters reuse it. Listing builds a Content Manager
 * search path from the query option's pid plus an object-class filter, then hands that path to the
 * account service. Single-folder operations first look the folder up by store id and answer not
 * found when it is absent.
 */
package com.ibm.bi.admin.account.service;

import com.ibm.bi.admin.account.cmservice.CMAccountService;
import com.ibm.bi.admin.account.cmservice.CMFolderService;
import com.ibm.bi.admin.account.cmservice.CMGroupService;
import com.ibm.bi.admin.account.cmservice.CMRoleService;
import com.ibm.bi.admin.account.model.CMAccount;
import com.ibm.bi.admin.account.model.CMFolder;
import com.ibm.bi.admin.account.model.CMObjectType;
import com.ibm.bi.admin.account.utilities.AccountMessageKeys;
import com.ibm.bi.admin.commons.contentclient.SoapBridgeClient;
import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.json.JsonEngine;
import com.ibm.bi.admin.commons.json.JsonEngineFactory;
import com.ibm.bi.admin.commons.model.CMQueryOption;
import com.ibm.bi.admin.commons.response.RetListData;
import com.ibm.bi.admin.commons.utilities.AdminUtil;
import com.ibm.bi.admin.commons.utilities.BiBusUtils;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.commons.utilities.Utils;
import com.ibm.bi.admin.core.resources.UserCapabilities;
import com.ibm.bi.soap.restful.PathBuilder;
import com.ibm.bi.soap.services.SoapException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.json.JSONException;

/**
 *
 * Resource service for folders in Content Manager.
 *
 */
public class FolderService implements ResourceService {

    /**
     * Injected by the JAX-RS runtime and also replaced by setFolderServiceRequest; the service
     * getters read it to reach the BiBus, and the not-found paths read it for the response locale.
     */
    @Context
    protected HttpServletRequest m_request;

    @Context
    protected HttpServletResponse response;

    /**
     * May be null when the class is built outside injection. Only setFolderServiceRequest and
     * getRoleService fall back to the default engine, while listAll, queryById, update and create
     * use this field directly.
     */
    @Inject
    protected JsonEngine m_jsonEngine;

    private String namespacePath;

    protected SoapBridgeClient m_soapBridgeClient;


    /**
     * Wires the instance for use outside the container. The given client is then reused by every
     * service getter instead of one built from the request.
     */
    public void setFolderServiceRequest(SoapBridgeClient _soapBridgeClient, HttpServletRequest _request) {
        this.m_soapBridgeClient = _soapBridgeClient;
        this.m_request = _request;
        if (m_jsonEngine == null) {
            m_jsonEngine = JsonEngineFactory.getDefaultEngine();
        }

    }


    /**
     * Builds a new folder wrapper on each call and creates the shared client lazily from the
     * request's BiBus; any failure, including one from getBiBus, is rethrown as AdminException.
     */
    protected CMFolderService getFolderService() {
        CMFolderService folderService = null;
        try {
            if (m_soapBridgeClient == null) {
                m_soapBridgeClient = new SoapBridgeClient(BiBusUtils.getBiBus(m_request));
            }

            folderService = new CMFolderService(m_soapBridgeClient);
        }
        catch (Exception e) {
            throw new AdminException(e);
        }

        return folderService;
    }

    /**
     * Same lazy client creation and exception wrapping as getFolderService, returning a new group
     * wrapper.
     */
    protected CMGroupService getGroupService() {
        CMGroupService groupService = null;
        try {
            if (m_soapBridgeClient == null) {
                m_soapBridgeClient = new SoapBridgeClient(BiBusUtils.getBiBus(m_request));
            }

            groupService = new CMGroupService(m_soapBridgeClient);
        }
        catch (Exception e) {
            throw new AdminException(e);
        }

        return groupService;
    }


    /**
     * Same lazy client creation as getFolderService; this getter also defaults the JSON engine if
     * injection left it null.
     */
    protected CMRoleService getRoleService() {
        CMRoleService roleService = null;
        try {
            if (m_soapBridgeClient == null) {
                m_soapBridgeClient = new SoapBridgeClient(BiBusUtils.getBiBus(m_request));
            }
            if (m_jsonEngine == null) {
                m_jsonEngine = JsonEngineFactory.getDefaultEngine();
            }

            roleService = new CMRoleService(m_soapBridgeClient);
        }
        catch (Exception e) {
            throw new AdminException(e);
        }

        return roleService;
    }


    /**
     * Same lazy client creation as getFolderService; listing uses this wrapper for every query,
     * including the Everyone lookup.
     */
    protected CMAccountService getAccountService() {
        CMAccountService accountService = null;
        try {
            if (m_soapBridgeClient == null) {
                m_soapBridgeClient = new SoapBridgeClient(BiBusUtils.getBiBus(m_request));
            }

            accountService = new CMAccountService(m_soapBridgeClient);
        }
        catch (Exception e) {
            throw new AdminException(e);
        }

        return accountService;
    }


    protected JsonEngine getJsonEngine() {
        return m_jsonEngine;
    }


    /**
     * Returns the items inside the folder identified by the option's pid, in JSON format. If the option has types,
     * only those object classes are listed. The built-in Everyone group is appended when requested.
     */
    @Override
    public Response listAll(CMQueryOption option, EndpointProperty endpointProperty) {
        // Both branches append into this list. If the Everyone group is added, it goes last, with
        // its position set to the list size at that moment.
        List<Object> folderItems = new ArrayList<>();

        // if type is not defined, query all items directly inside the folder,
        // else just query the defined types
        if (option.getType() == null) {
            // Without a type, the path filter is the full object-class string reported by the
            // folder service.
            queryAllItems(option, folderItems, endpointProperty);
            if (Boolean.TRUE.equals(option.getAddBuiltInObjects())) {
                folderItems.add(getEveryoneGroup(option, endpointProperty, folderItems.size()));
            }

        }
        else {
            // Example: a type of "group,folder" becomes an @objectClass one-of filter over those
            // two names.
            String filterPath = returnFilterPath(option.getType());
            queryFilteredItems(filterPath, option, folderItems, endpointProperty);
            // In the typed branch, Everyone is added only when the type string contains the
            // substring group.
            if (Boolean.TRUE.equals(option.getAddBuiltInObjects()) && option.getType().contains("group")) {
                folderItems.add(getEveryoneGroup(option, endpointProperty, folderItems.size()));
            }

        }

        RetListData<Object> retDate = new RetListData<>(folderItems);
        return Response.ok(m_jsonEngine.toJson(retDate)).build();


    }


    /**
     * Looks up Everyone by its fixed CAMID search path from offset 0 and takes the first result.
     * Its position is the count of items already collected, so 25 folder items give position "25",
     * numbering it after them.
     */
    private CMAccount getEveryoneGroup(CMQueryOption option, EndpointProperty endpointProperty, int numberOfItemsAllreadyQueried) {
        List<CMAccount> everyone = getAccountService().listInstancesInRange("CAMID(\"::Everyone\")", 0,
            option.getObjectsNumber(), option.getOrderBy(), endpointProperty, null);
        CMAccount cmAccount = everyone.get(0);
        cmAccount.setPosition(Integer.toString(numberOfItemsAllreadyQueried));
        return cmAccount;
    }


    private void queryFilteredItems(String filterPath, CMQueryOption option, List<Object> folderItems,
        EndpointProperty endpointProperty) {
        PathBuilder pb = new PathBuilder();
        String pathId = AdminUtil.getSearchPathFromId(option.getPid()) + "/*" + filterPath;

        // The navigation filter is appended only when pid is in the Norbevia namespace.
        if (ProxyHelper.isNorbeviaNameSpace(option.getPid())) {
            pathId += pb.navigationFilter();
        }

        // Fields are passed as null here, unlike queryAllItems, which forwards option.getFields();
        // paging comes from objectsFrom and objectsNumber.
        List<CMAccount> items = getAccountService().listInstancesInRange(pathId, option.getObjectsFrom(), option.getObjectsNumber(),
            option.getOrderBy(), endpointProperty, null);
        folderItems.addAll(items);

    }


    protected void queryAllItems(CMQueryOption option, List<Object> folderItems, EndpointProperty endpointProperty) {
        PathBuilder pb = new PathBuilder();
        String pathId = "";
        // Builds a fresh folder wrapper on each listing just to read the object-class filter
        // string.
        pathId = AdminUtil.getSearchPathFromId(option.getPid()) + "/*" + getFolderService().getObjectClasses();

        if (ProxyHelper.isNorbeviaNameSpace(option.getPid())) {
            pathId += pb.navigationFilter();
        }

        List<CMAccount> items = getAccountService().listInstancesInRange(pathId, option.getObjectsFrom(), option.getObjectsNumber(),
            option.getOrderBy(), endpointProperty, option.getFields());
        folderItems.addAll(items);
    }


    /**
     * After upper-casing, each comma-separated name must match a CMObjectType constant, because
     * Enum.valueOf throws IllegalArgumentException otherwise. The names handed to the filter are
     * the original ones, not upper-cased. A null types returns the text of an empty PathBuilder.
     */
    private static String returnFilterPath(String types) {
        PathBuilder pb = new PathBuilder();
        List<String> values = new ArrayList<>();
        if (types != null) {
            String[] items = types.split(",");
            for (String s : items) {
                if (CMObjectType.valueOf(s.toUpperCase()) != null) {
                    values = Arrays.asList(items);
                }
            }

            pb.oneOf("@objectClass", values.toArray(new String[values.size()]));
        }
        return pb.toString();
    }


    /**
     * Returns the properties of the folder with the given store id in JSON format, including its owner name,
     * or a not-found response if the folder does not exist.
     */
    @Override
    public Response queryById(String id, EndpointProperty ep) {
        // A null lookup result is reported as 404, with a message localised to the request.
        CMFolder folder = getFolderService().getByStoreId(id, ep);
        if (folder == null) {
            return Response.status(Status.NOT_FOUND).entity(new AdminException(AccountMessageKeys.OBJECT_NOT_FOUND)
                .getResponseEntity(m_request.getLocale())).build();
        }
        try {
            // With no owner, the default "none" display name is used; otherwise the searchPath of
            // the first owner entry is turned into a display name.
            if (null == folder.getOwner()) {
                folder.setOwnerString(Utils.getOwnerDefaultNameAsNone(m_request));
            }
            else {
                folder.setOwnerString(Utils.getOwnerDefaultName(m_request, folder.getOwner().getJSONObject(0).optString("searchPath")));
            }
        }
        catch (JSONException e) {

            throw new AdminException(e);
        }
        return Response.ok(m_jsonEngine.toJson(folder)).build();


    }


    @Override
    public Response update(String id, InputStream body, EndpointProperty endPoint, UserCapabilities capabilities) {

        Response.ResponseBuilder builder = null;
        try {
            // The body is read fully as UTF-8 before the existence check, so it is consumed even
            // when the answer is 404.
            String folderJson = Utils.getUtf8StringFromBytes(Utils.readFromStream(body));
            CMFolder preFolder = getFolderService().getByStoreId(id, endPoint);
            if (preFolder == null) {
                return Response.status(Status.NOT_FOUND).entity(new AdminException(AccountMessageKeys.OBJECT_NOT_FOUND)
                    .getResponseEntity(m_request.getLocale())).build();
            }
            // The body is passed through the existing folder's holdDefaultValueInCM, and that
            // result, not the raw body, is deserialised.
            folderJson = preFolder.holdDefaultValueInCM(folderJson);
            CMFolder folder = m_jsonEngine.fromJson(folderJson, CMFolder.class);
            // The path id overrides any id in the body.
            folder.setId(id);
            String response = getFolderService().update(folder);
            builder = Response.ok(response);
        }
        catch (IOException e) {

            throw new AdminException(e);
        }
        return builder.build();
    }


    /**
     * Deletes the folder with the given store id from Content Manager, or returns a not-found response
     * if the folder does not exist.
     */

    @Override
    public Response delete(String id, EndpointProperty endPoint) {
        // The lookup serves only as an existence check; the delete request carries a new CMFolder
        // with just the id set.
        CMFolder preFolder = getFolderService().getByStoreId(id, endPoint);
        if (preFolder == null) {
            return Response.status(Status.NOT_FOUND).entity(new AdminException(AccountMessageKeys.OBJECT_NOT_FOUND)
                .getResponseEntity(m_request.getLocale())).build();
        }
        CMFolder folder = new CMFolder();
        folder.setId(id);
        getFolderService().delete(folder);

        // The success body is an empty JSON object.
        return Response.ok("{}").build();
    }

    /**
     * Creates a folder in Content Manager from the JSON body. A duplicate name is reported as a
     * duplicated-name error.
     */
    @Override
    public Response create(InputStream body, String contextPath, EndpointProperty ep, UserCapabilities capabilities) {
        String folderJson = null;
        Response.ResponseBuilder builder = null;
        CMFolder folder = null;
        try {
            // A failure to read the body is wrapped as AdminException before anything is sent to
            // Content Manager.
            folderJson = Utils.getUtf8StringFromBytes(Utils.readFromStream(body));
            folder = m_jsonEngine.fromJson(folderJson, CMFolder.class);
        }
        catch (IOException e) {

            throw new AdminException(e);
        }


        try {
            String response = getFolderService().add(folder, contextPath);
            builder = Response.ok(response);

        }
        catch (Exception e) {
            // If the cause is a SoapException whose error code equals cmDuplicateName, ignoring
            // case, the error becomes the duplicated-name message; any other failure is wrapped
            // unchanged.
            if (e.getCause() instanceof SoapException
                && ((SoapException)e.getCause()).getErrorCode().equalsIgnoreCase("cmDuplicateName")) {
                throw new AdminException(AccountMessageKeys.DUPLICATED_NAME_ERROR);
            }

            throw new AdminException(e);
        }
        return builder.build();
    }


    public String getNamespacePath() {
        return namespacePath;
    }


    public void setNamespacePath(String namespacePath) {
        this.namespacePath = namespacePath;
    }

}
