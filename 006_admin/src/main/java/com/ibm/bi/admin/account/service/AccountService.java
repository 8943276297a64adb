/*
 * Serves account REST operations by reading accounts from the content store over a SOAP bridge and
 * writing built-in namespace users to an internal LDAP through UserPersistence. Read paths (query,
 * listAll, queryById) fetch CMAccount objects through a CMAccountService scoped to namespacePath
 * and serialize them with the JSON engine. Write paths first check the user-management capability.
 * They then require the built-in LDAP to be started before mapping accounts to LdapUser records,
 * and otherwise answer 403 with a fixed message. The SOAP client and JSON engine are created
 * lazily on first use when neither injection nor setAccountServiceRequest supplied them.
 */
package com.ibm.bi.admin.account.service;

import com.ibm.bi.admin.account.cmservice.CMAccountService;
import com.ibm.bi.admin.account.cmservice.CMClientService;
import com.ibm.bi.admin.account.cmservice.CMFolderService;
import com.ibm.bi.admin.account.commons.LdapAdminException;
import com.ibm.bi.admin.account.configuration.AccountConfig;
import com.ibm.bi.admin.account.ldap.LdapService;
import com.ibm.bi.admin.account.ldap.LdapServiceFactory;
import com.ibm.bi.admin.account.model.CMAccount;
import com.ibm.bi.admin.account.model.LdapUser;
import com.ibm.bi.admin.account.model.ModelMapping;
import com.ibm.bi.admin.account.persist.UserPersistence;
import com.ibm.bi.admin.account.utilities.AccountMessageKeys;
import com.ibm.bi.admin.account.utilities.AccountUtils;
import com.ibm.bi.admin.account.utilities.SSHAHelper;
import com.ibm.bi.admin.commons.contentclient.SoapBridgeClient;
import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.json.JsonEngine;
import com.ibm.bi.admin.commons.json.JsonEngineFactory;
import com.ibm.bi.admin.commons.model.CMQueryOption;
import com.ibm.bi.admin.commons.response.RetListData;
import com.ibm.bi.admin.commons.utilities.BiBusUtils;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.commons.utilities.Utils;
import com.ibm.bi.admin.core.resources.UserCapabilities;
import com.ibm.bi.json.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountService implements ResourceService {

    private static final Logger logger = LoggerFactory.getLogger(AccountService.class);

    /**
     * JSON body sent with a 403 when a write needs the built-in LDAP but it is not started.
     */
    public static final String MESSAGE_CAN_NOT_DOIT_FOR_EXTERNAL_LDAP = "{\"Message\":\"can not do it from external ldap\"}";

    /**
     * Passed to UserCapabilities.verify; create, update and delete return a bodiless 403 when it
     * fails.
     */
    private static final String[] CAPABILITY_MANAGE_USERS = new String[] { "canUseUsersGroupsAndRolesTool" };

    @Context
    protected HttpServletRequest m_request;

    @Context
    protected HttpServletResponse response;

    @Inject
    protected JsonEngine m_jsonEngine;

    /**
     * Handed to every CMAccountService built in getAccountService; it stays null unless
     * setNamespacePath was called.
     */
    private String namespacePath;
    protected SoapBridgeClient m_soapBridgeClient;

    /**
     * Lets a caller supply the client and request outside injection; once the client field is
     * non-null, the lazy setup below reuses it instead of building one from the request's bus.
     */
    public void setAccountServiceRequest(SoapBridgeClient soapBridgeClient, HttpServletRequest request) {
        m_soapBridgeClient = soapBridgeClient;
        m_request = request;
    }

    /**
     * Returns null when the built-in LDAP is not started, so every caller here checks
     * isBuildInLDAPStarted before using the result. Each call wraps the factory's LdapService in a
     * new UserPersistence.
     */
    protected UserPersistence getInternalLdapService() {
        if (AccountConfig.isBuildInLDAPStarted()) {
            LdapService ldapService = LdapServiceFactory.getLdapServiceInstance();
            return new UserPersistence(ldapService);
        }
        return null;
    }

    /**
     * A new CMAccountService is built on every call, but the lazily created SOAP client and JSON
     * engine are kept in fields so later calls share them. Any failure during setup is rethrown as
     * AdminException.
     */
    protected CMClientService<CMAccount> getAccountService() throws AdminException {
        CMAccountService accountService = null;
        try {
            if (m_soapBridgeClient == null) {
                m_soapBridgeClient = new SoapBridgeClient(BiBusUtils.getBiBus(m_request));
            }
            if (m_jsonEngine == null) {
                m_jsonEngine = JsonEngineFactory.getDefaultEngine();
            }
            accountService = new CMAccountService(m_soapBridgeClient);
            accountService.setNamespace(namespacePath);
        } catch (Exception e) {
            throw new AdminException(e);
        }
        return accountService;
    }

    /**
     * Same lazy setup as getAccountService, but the folder service gets no namespace.
     */
    protected CMFolderService getFolderService() {
        CMFolderService folderService = null;
        try {
            if (m_soapBridgeClient == null) {
                m_soapBridgeClient = new SoapBridgeClient(BiBusUtils.getBiBus(m_request));
            }
            if (m_jsonEngine == null) {
                m_jsonEngine = JsonEngineFactory.getDefaultEngine();
            }
            folderService = new CMFolderService(m_soapBridgeClient);
        } catch (Exception e) {
            throw new AdminException(e);
        }
        return folderService;
    }

    public Response query() {
        CMQueryOption option = new CMQueryOption();
        // This root pid makes listAll take its first branch, listing the accounts directly under
        // it.
        option.setPid("CAMID(\":\")");
        return listAll(option, null);
    }

    public String getNamespacePath() {
        return namespacePath;
    }

    public void setNamespacePath(String namespacePath) {
        this.namespacePath = namespacePath;
    }

    public CMAccount getAccountById(String id, EndpointProperty ep) {
        return getAccountService().getByStoreId(id, ep);
    }

    @Override
    public Response listAll(CMQueryOption option, EndpointProperty endpointProperty) {
        Response.ResponseBuilder builder = null;
        List<CMAccount> cmAccountList = new ArrayList<>();
        // Case-insensitive match against the same root pid that query() sets.
        if (option.getPid().equalsIgnoreCase("CAMID(\":\")")) {
            List<CMAccount> norbeviaAccountList = getAccountService().listCertainInstances(option.getPid(), option.getObjectsFrom(), option.getObjectsNumber(), option.getOrderBy(), endpointProperty);
            if (option.getOrdering() == null) {
                cmAccountList.addAll(norbeviaAccountList);
            } else if (option.getOrdering().equalsIgnoreCase("ascending")) {
                cmAccountList.addAll(norbeviaAccountList);
            } else {
                cmAccountList.addAll(norbeviaAccountList);
            }
        } else {
            cmAccountList = getAccountService().listCertainInstances(option.getPid(), option.getObjectsFrom(), option.getObjectsNumber(), option.getOrderBy(), endpointProperty);
        }
        // The list is wrapped in RetListData so the JSON response has the shared list envelope.
        RetListData<CMAccount> retData = new RetListData<CMAccount>(cmAccountList);
        builder = Response.ok(m_jsonEngine.toJson(retData));
        return builder.build();
    }

    @Override
    public Response queryById(String id, EndpointProperty ep) {
        Response.ResponseBuilder builder = null;
        CMAccount account = getAccountService().getByStoreId(id, ep);
        if (account == null) {
            // A missing account gives 404 with an error entity localized to the request's locale.
            builder = Response.status(Response.Status.NOT_FOUND).entity(new AdminException(AccountMessageKeys.OBJECT_NOT_FOUND).getResponseEntity(m_request.getLocale()));
        } else {
            // An account with no owner entries gets the default "none" owner text; otherwise only
            // the searchPath of the first owner entry is resolved to a display name.
            if ((account.getOwner() == null) || (account.getOwner().size() == 0)) {
                account.setOwnerString(Utils.getOwnerDefaultNameAsNone(m_request));
            } else {
                try {
                    account.setOwnerString(Utils.getOwnerDefaultName(
                        m_request,
                        account.getOwner().getJSONObject(0).optString("searchPath")));
                } catch (JSONException e) {
                    throw new AdminException(e);
                }
            }
            builder = Response.ok(m_jsonEngine.toJson(account));
        }
        return builder.build();
    }

    /**
     * Update an account in the built-in LDAP
     *
     */
    @Override
    public Response update(String id, InputStream body, EndpointProperty endPoint, UserCapabilities capabilities) {
        // The capability check runs before the LDAP state check, so an unauthorized caller gets a
        // bodiless 403 even when the built-in LDAP is off.
        if (!capabilities.verify(CAPABILITY_MANAGE_USERS)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        Response.ResponseBuilder builder;
        if (AccountConfig.isBuildInLDAPStarted()) {
            // The account is looked up before the body is read, so an unknown id yields 404
            // without parsing any input.
            CMAccount preAccount = getAccountService().getByStoreId(id, endPoint);
            if (preAccount == null) {
                return Response.status(Response.Status.NOT_FOUND).entity(new AdminException(AccountMessageKeys.OBJECT_NOT_FOUND).getResponseEntity(m_request.getLocale())).build();
            } else {
                try {
                    String jsonAccount = Utils.getUtf8StringFromBytes(Utils.readFromStream(body));
                    CMAccount accountFromClient = m_jsonEngine.fromJson(jsonAccount, CMAccount.class);
                    // decode the base64 password and store its SSHA digest
                    if (accountFromClient.getPassword() != null) {
                        String thePassword = accountFromClient.getPassword();
                        String decordedPd = AccountUtils.getBase64DecordedString(thePassword);
                        accountFromClient.setPassword(SSHAHelper.getInstance().createDigest(decordedPd));
                    }
                    // The id from the path overrides any id in the body, so the mapped LdapUser
                    // targets the account looked up above.
                    accountFromClient.setId(id);
                    LdapUser ldapUser = ModelMapping.mapUserFrom(accountFromClient);
                    getInternalLdapService().update(ldapUser);
                    // Re-read from the content store so the response reflects the stored state
                    // rather than echoing the client's JSON.
                    CMAccount udpatedAccount = getAccountService().getByStoreId(id, endPoint);
                    builder = Response.ok(m_jsonEngine.toJson(udpatedAccount));
                } catch (IOException | LdapAdminException e) {
                    throw new AdminException(e);
                }
            }
        } else {
            builder = Response.status(Response.Status.FORBIDDEN).entity(MESSAGE_CAN_NOT_DOIT_FOR_EXTERNAL_LDAP);
        }
        return builder.build();
    }

    @Override
    public Response delete(String id, EndpointProperty endPoint) {
        // Unlike create and update, which receive capabilities as a parameter, delete builds them
        // from the current request.
        UserCapabilities capabilities = new UserCapabilities(m_request);
        if (!capabilities.verify(CAPABILITY_MANAGE_USERS)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        // Only ids whose decoded CAMID starts with NorbeviaEx: reach the LDAP. Any other id,
        // including one that fails to decode, gets 200 with nothing changed.
        if (isBuiltinNamespaceObject(id)) {
            if (!AccountConfig.isBuildInLDAPStarted()) {
                return Response.status(Response.Status.FORBIDDEN).entity(MESSAGE_CAN_NOT_DOIT_FOR_EXTERNAL_LDAP).build();
            }
            deleteLdapAccount(id, endPoint);
        }
        return Response.ok().build();
    }

    private void deleteLdapAccount(String id, EndpointProperty endPoint) {

        // If the store has no such account, nothing is deleted and delete still answers 200.
        CMAccount account = getAccountService().getByStoreId(id, endPoint);
        if (account != null) {
            LdapUser ldapUser = ModelMapping.mapUserFrom(account);
            getInternalLdapService().delete(ldapUser);
        }

    }

    // store ids are 'x' followed by a URL-safe base64 encoding of the CAMID
    private static String camIdfromStoreId(String id) {
        // Ids without the leading 'x' give null, which isBuiltinNamespaceObject treats as not
        // built-in.
        if (id.charAt(0) != 'x') {
            return null;
        }
        byte[] bytes = id.substring(1).getBytes();
        // Maps the three substituted characters back before standard Base64 decoding. For example,
        // the text after 'x' "ab-c_" becomes "ab/c=".
        for (int i = 0; i < bytes.length; i++) {
            switch (bytes[i]) {
                case '_' :
                    bytes[i] = '=';
                    break;
                case '-' :
                    bytes[i] = '/';
                    break;
                case '*' :
                    bytes[i] = '+';
                    break;
            }
        }
        // Input that is not valid Base64 is logged and yields null instead of throwing.
        try {
            return new String(Base64.getDecoder().decode(bytes), "utf-8");
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return null;
    }

    private boolean isBuiltinNamespaceObject(String id) {
        String camid = camIdfromStoreId(id);
        if (camid == null) {
            return false;
        }
        return camid.startsWith("NorbeviaEx:");
    }

    /** Create a new CMAccount */
    @Override
    public Response create(InputStream body, String contextPath, EndpointProperty ep, UserCapabilities capabilities) {
        if (!capabilities.verify(CAPABILITY_MANAGE_USERS)) {
            return Response.status(Response.Status.FORBIDDEN).build();
        }
        //create builtin user in the internal LDAP
        if (ProxyHelper.isNorbeviaUsersNameSpace(contextPath, m_request)) {
            return createBuiltinUser(body);
        }
        return ProxyHelper.createObject(body, contextPath, "account", m_request);
    }
    
    //update OIDC user info
    public Response updateOIDCuser(JsonObject body, String contextPath, EndpointProperty endpointProperties, UserCapabilities capabilities) {
    	// Forwards only the body and context path to ProxyHelper together with the current
    	// request.
    	return ProxyHelper.updateOIDCObject(body, contextPath, m_request);
    }

    private Response createBuiltinUser(InputStream body) {
        Response.ResponseBuilder builder;
        if (AccountConfig.isBuildInLDAPStarted()) {
            try {
                String jsonAccount = Utils.getUtf8StringFromBytes(Utils.readFromStream(body));
                CMAccount accountFromClient = m_jsonEngine.fromJson(jsonAccount, CMAccount.class);
                // decode the base64 password and store its SSHA digest
                if (accountFromClient.getPassword() != null) {
                    String thePassword = accountFromClient.getPassword();
                    // The client sends the password Base64-encoded; only the SSHA digest of the
                    // decoded text is kept on the account.
                    String decordedPd = AccountUtils.getBase64DecordedString(thePassword);
                    accountFromClient.setPassword(SSHAHelper.getInstance().createDigest(decordedPd));
                }
                LdapUser ldapUser = ModelMapping.mapUserFrom(accountFromClient);

                // check for duplicated name
                if (getInternalLdapService().isExist(ldapUser)) {
                    builder = Response.status(Response.Status.CONFLICT).entity(new AdminException(AccountMessageKeys.DUPLICATED_NAME_ERROR).getResponseEntity(m_request.getLocale()));
                } else {
                    getInternalLdapService().persist(ldapUser);
                    // Success returns an empty JSON object rather than the created account.
                    builder = Response.ok("{}");
                }
            } catch (IOException e) {
                throw new AdminException(e);
            }
        } else {
            // Same 403 response as update when the built-in LDAP is not running.
            builder = Response.status(Response.Status.FORBIDDEN).entity(MESSAGE_CAN_NOT_DOIT_FOR_EXTERNAL_LDAP);
        }
        return builder.build();
    }

}
