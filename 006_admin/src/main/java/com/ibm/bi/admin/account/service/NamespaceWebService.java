/*
 * Answers namespace requests with JAX-RS Responses: each method builds a fresh CMNamespaceService
 * over a SOAP bridge to the BI bus of the current request and turns its results into JSON through
 * the injected JsonEngine. Lookups that find nothing answer 404 with a localised OBJECT_NOT_FOUND
 * entity from notFound. delete and deletebyNsId check the capability first and answer 403 before
 * any lookup.
 */
package com.ibm.bi.admin.account.service;

import com.ibm.bi.admin.account.cmservice.CMNamespaceService;
import com.ibm.bi.admin.account.model.CMNamespace;
import com.ibm.bi.admin.account.utilities.AccountMessageKeys;
import com.ibm.bi.admin.commons.contentclient.SoapBridgeClient;
import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.json.JsonEngine;
import com.ibm.bi.admin.commons.model.CMQueryOption;
import com.ibm.bi.admin.commons.response.RetListData;
import com.ibm.bi.admin.commons.utilities.BiBusUtils;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.commons.utilities.Utils;
import com.ibm.bi.admin.core.resources.UserCapabilities;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * Resource service for the namespaces of the directory, on the Content Manager through
 * CMNamespaceService. Deleting a namespace needs the capability of the users, groups and roles
 * tool.
 */
public class NamespaceWebService {

	/**
	 * The capabilities the caller must hold; verify is given the whole array.
	 */
	private static final String[] CAPABILITY_MANAGE_USERS = new String[] { "canUseUsersGroupsAndRolesTool" };

	@Context
	protected HttpServletRequest m_request;

	@Inject
	protected JsonEngine m_jsonEngine;

	/**
	 * A new service per call, so update and delete each open two; any failure reaching the bus
	 * becomes an AdminException.
	 */
	protected CMNamespaceService getNamespaceService() {
		try {
			return new CMNamespaceService(new SoapBridgeClient(BiBusUtils.getBiBus(m_request)));
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}

	public Response listAll(CMQueryOption option, EndpointProperty endpointProperty) {
		// The option's pid names the parent whose namespaces are listed.
		List<CMNamespace> namespaces = getNamespaceService().listAll(option.getPid(), endpointProperty);
		return Response.ok(m_jsonEngine.toJson(new RetListData<>(namespaces))).build();
	}

	public Response queryById(String id, EndpointProperty ep) {
		CMNamespace namespace = getNamespaceService().getByStoreId(id, ep);
		if (namespace == null) {
			return notFound();
		}
		return Response.ok(m_jsonEngine.toJson(namespace)).build();
	}

	/**
	 * Updates the properties given in the body; flags the body leaves out keep their stored values.
	 */
	public Response update(String id, InputStream body, EndpointProperty ep, UserCapabilities capabilities) {
		try {
			// The body is read in full as UTF-8 before the stored namespace is fetched.
			String json = Utils.getUtf8StringFromBytes(Utils.readFromStream(body));
			CMNamespace stored = getNamespaceService().getByStoreId(id, ep);
			if (stored == null) {
				return notFound();
			}
			// Mapped from the JSON that holdDefaultValueInCM returns; the next line then sets the
			// path id, overriding any id in the body.
			CMNamespace namespace = m_jsonEngine.fromJson(stored.holdDefaultValueInCM(json), CMNamespace.class);
			namespace.setId(id);
			// The service's update result is sent back as the entity unchanged.
			return Response.ok(getNamespaceService().update(namespace)).build();
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	public Response delete(String id, EndpointProperty ep, UserCapabilities capabilities) {
		// Checked before the lookup, so a caller without the capability gets 403 even for an id
		// that does not exist.
		if (!capabilities.verify(CAPABILITY_MANAGE_USERS)) {
			return Response.status(Status.FORBIDDEN).build();
		}
		CMNamespace namespace = getNamespaceService().getByStoreId(id, ep);
		if (namespace == null) {
			return notFound();
		}
		return Response.ok(getNamespaceService().delete(namespace)).build();
	}

	/**
	 * Deletes the namespace whose namespace id (the id of its CAMID) is given.
	 */
	public Response deletebyNsId(String nsId, UserCapabilities capabilities) {
		if (!capabilities.verify(CAPABILITY_MANAGE_USERS)) {
			return Response.status(Status.FORBIDDEN).build();
		}
		// A null or empty id answers 400 without contacting the Content Manager.
		if (nsId == null || nsId.isEmpty()) {
			return Response.status(Status.BAD_REQUEST).build();
		}
		// Quotes the id into a search path, e.g. nsId LDAP1 gives CAMID("LDAP1"), looked up with
		// no endpoint property.
		CMNamespace namespace = getNamespaceService().getByPath("CAMID(\"" + nsId + "\")", null);
		if (namespace == null) {
			return notFound();
		}
		return Response.ok(getNamespaceService().delete(namespace)).build();
	}

	/**
	 * The entity's message is localised to the request's locale.
	 */
	private Response notFound() {
		return Response.status(Status.NOT_FOUND)
				.entity(new AdminException(AccountMessageKeys.OBJECT_NOT_FOUND).getResponseEntity(m_request.getLocale())).build();
	}
}
