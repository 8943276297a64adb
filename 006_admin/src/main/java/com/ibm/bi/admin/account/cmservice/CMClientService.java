/*
 * Contract for typed content-store access, implemented by CMBaseClientService. It covers listing,
 * lookup by store id or by search path (optionally with extra query options passed as refProps),
 * and JSON-based add, update and delete. Each write returns the client's response string.
 */
package com.ibm.bi.admin.account.cmservice;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.json.JsonObject;

import java.util.List;
import java.util.Map;

public interface CMClientService<T> {
	List<T> listAll(String contextPath, EndpointProperty endpointProperty);

	T getByStoreId(String id, EndpointProperty ep);
	
	T getByStoreIdUsingRefProps(String id, EndpointProperty ep, @SuppressWarnings("rawtypes") Map refProps);

	List<T> listCertainInstances(String contextPath, int from, int number, List<Map<String, String>> orderBy, EndpointProperty endpointProperty);

	String update(T t);

	String update(JsonObject payload, String id);

	String add(T t, String contextPath);

	String delete(T t);

	T getByPath(String id, EndpointProperty ep);

	T getByPathUsingRefProps(String id, EndpointProperty ep, @SuppressWarnings("rawtypes") Map refProps);
	
	String listArchives();
}
