/*
 * Generic content-store access for one object class; subclasses supply the model class, the
 * JSON-to-object parser and the object class name. Reads build a search path and choose the
 * properties to request from the model's bean properties. They send the query through
 * ClientService.queryObjectWithOptions and turn "queryResult.item" into model instances. Writes
 * serialize the model with the JSON engine, tag it with "type", strip the deny-listed keys, and
 * then post, put or delete by id. The deny set is per instance and is filled in the constructor,
 * so it is ready before any write.
 */
package com.ibm.bi.admin.account.cmservice;

import com.ibm.bi.admin.account.utilities.AccountUtils;
import com.ibm.bi.admin.commons.contentclient.ClientService;
import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.json.JsonEngine;
import com.ibm.bi.admin.commons.json.JsonEngineFactory;
import com.ibm.bi.admin.commons.model.search.ConditionalExpression;
import com.ibm.bi.admin.commons.model.search.PredicateExpression;
import com.ibm.bi.admin.commons.model.search.RelationalExpression;
import com.ibm.bi.admin.commons.model.search.SearchFilter;
import com.ibm.bi.admin.commons.model.search.SearchFilterSerializer;
import com.ibm.bi.admin.commons.utilities.AdminUtil;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.json.DefaultJsonFactory;
import com.ibm.bi.json.JsonObject;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CMBaseClientService<T> implements CMClientService<T>, CMSearchable<T> {

	// default timeout in milliseconds for normal http queries
	private int ADMIN_SOAP_REQUEST_TIMEOUT = 30 * 1000;
	// long period timeout for queries lasting longer than <ADMIN_SOAP_REQUEST_TIMEOUT> sec
	private int ADMIN_LONG_SOAP_REQUEST_TIMEOUT = 30 * 60 * 1000;

	/**
	 * Sent as skipObjects by searchEX, so every search starts at the first hit.
	 */
	private static final int SEARCHRESULT_FROM = 0;

	private static final Logger logger = LoggerFactory.getLogger(CMBaseClientService.class);

	/**
	 * Initial value of namespace, which is read and written only through its accessors in this
	 * class.
	 */
	private static final String defaultNameSpace = "CAMID(\":\")";

	private String namespace = defaultNameSpace;

	protected ClientService clientService = null;
	
	protected JsonEngine jsonEngine = JsonEngineFactory.getDefaultEngine();

	/**
	 * Keys removed from every payload before add and update; the set belongs to the instance and
	 * is filled by initDenyKeySet.
	 */
	protected Set<String> DENY_KEYS_SET= new HashSet<String>();
	
	
	/**
	 * Bean properties that are not requested by default. "class" comes from getClass(), and
	 * "policies" is added back explicitly by doQuery and the instance listings.
	 */
	protected static List<String> IgnoreFields = Arrays.asList("class","password", "storeId", "policies", "ownerString", "_meta");
	/**
	 * Extra properties that removeUnecessaryFields drops for list queries.
	 */
	protected static List<String> IgoreFiledsInQueryAll = Arrays.asList("ancestors", "members");

	/**
	 * Appended by buildShowHiddenObjectsQeury so that listings include only objects carrying at
	 * least one of these permissions.
	 */
	private final static String permissions_all = "[permission('read') or permission('write') or permission('execute') "
			+ "or permission('traverse') or permission('setPolicy')]";

	private final static String objectClass_all = "[@objectClass=\"namespaceFolder\" or @objectClass=\"group\" or @objectClass=\"account\" "
			+ "or @objectClass=\"role\"]";

	private final static String shown = "[@shown='true']";

	protected abstract Class<T> getClazz();

	protected abstract T getInstance(String spec);

	protected abstract String getObjectClass();

	/**
	 * Derives the property list from the JavaBean properties of getClazz(), minus IgnoreFields. If
	 * introspection fails it falls back to the single entry "*". A new mutable list is returned on
	 * every call, so callers may add or remove entries.
	 */
	protected List<String> calRequiredFields() {
		List<String> fields = new ArrayList<String>();
		try {
			BeanInfo beanInfo = Introspector.getBeanInfo(getClazz());
			PropertyDescriptor[] descriptors = beanInfo.getPropertyDescriptors();

			for (PropertyDescriptor propery : descriptors) {
				if (!IgnoreFields.contains(propery.getName())) {
					fields.add(propery.getName());
				}
			}
		} catch (IntrospectionException e) {
			fields.add("*");
			logger.error(e.getMessage(), e);
		}

		return fields;
	}

	public CMBaseClientService(ClientService client) {
		clientService = client;
		initDenyKeySet();
	}
	
	
	public void initDenyKeySet(){
		DENY_KEYS_SET.add("searchPath");
		DENY_KEYS_SET.add("tenantID");
		DENY_KEYS_SET.add("objectClass");
		DENY_KEYS_SET.add("usage");
		DENY_KEYS_SET.add("parent");
		DENY_KEYS_SET.add("owner");
		DENY_KEYS_SET.add("name");
		DENY_KEYS_SET.add("haschildren");
		DENY_KEYS_SET.add("_meta");
	}

	public String getObjectClasses() {
		return objectClass_all;
	}

	@Override
	public List<T> listAll(String contextPath, EndpointProperty endpointProperty) {
		return listWithProps(contextPath, endpointProperty, null);
	}

	/**
	 * Resolves the listing path through getContextPathForTheObjectClassEx. When fields is null it
	 * uses the bean properties minus the list-only exclusions. A malformed response is logged and
	 * yields an empty list, while a response without any item yields null from convertToInstances.
	 */
	public List<T> listWithProps(String contextPath, EndpointProperty endpointProperty, List<String> fields) {
		String pathToAll = getContextPathForTheObjectClassEx(contextPath);
		if (fields == null) {
			fields = calRequiredFields();
			removeUnecessaryFields(fields);
		}
		
		String content = clientService.queryObjectWithOptions(pathToAll, fields, null, null, endpointProperty);

		List<T> allInstances = new ArrayList<T>();
		try {
			JSONObject jsonObject = new JSONObject(content);

			allInstances = convertToInstances(jsonObject);
		} catch (JSONException e) {
			logger.error("content malformated", e);
		}
		return allInstances;
	}

	@Override
	public String listArchives() {
		List<String> fields = calRequiredFields();
		removeUnecessaryFields(fields);
		return clientService.listArchives();
	}

	/**
	 * Removes one occurrence of each name; names that are not present are ignored.
	 */
	protected void removeUnecessaryFields(List<String> fields) {
		for (int i = 0; i < IgoreFiledsInQueryAll.size(); i++) {
			fields.remove(IgoreFiledsInQueryAll.get(i));
		}
	}

	@Override
	public List<T> search(String context, SearchFilter filter, int maxHitResults, EndpointProperty ep) {
		// Passes an empty field list, so searchEX falls back to calRequiredFields.
		return searchEX(context, filter, Collections.<String> emptyList(), maxHitResults, ep);
	}

	@Override
	public List<T> searchEX(String context, SearchFilter filter, List<String> fields, int maxHitResults, EndpointProperty endpointProperty) {

		String searchContext = "";

		if (context != null) {
			searchContext = getContextPathForCreateObject(context);
		}

		List<String> reuquiredFields;
		if (fields == null || fields.size() == 0) {
			reuquiredFields = calRequiredFields();
		} else {
			reuquiredFields = fields;
		}

		String searchPath = composeSearchPath(searchContext, filter);

		List<T> allHitInstances = null;
		// skipObjects is fixed at SEARCHRESULT_FROM and maxObjects is the caller's hit limit. On
		// malformed JSON the error is logged and null is returned.
		String content = clientService.queryObjectWithOptions(searchPath, reuquiredFields, null,
				calOptions(SEARCHRESULT_FROM, maxHitResults), endpointProperty);

		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(content);
			allHitInstances = convertToInstances(jsonObject);
		} catch (JSONException e) {
			logger.error("content malformated", e);
		}

		return allHitInstances;
	}

	private String composeSearchPath(String searchContext, SearchFilter filter) {
		SearchFilter objectClassFilter = new PredicateExpression(new RelationalExpression("=", "objectClass", getObjectClass()));

		filter = new ConditionalExpression("and", objectClassFilter, filter);

		String filterString = SearchFilterSerializer.serialize(filter);

		String searchPathFormats = "%s//*%s";
		String searchPath = String.format(searchPathFormats, searchContext, filterString);
		
		return searchPath;
	}

	/**
	 * this is actual query Context
	 * 
	 * @param contextPath
	 *            namespace on which we are trying to list the objects
	 * 
	 */
	public String getContextPathForTheObjectClass(String contextPath) {
		// For accounts, "//" gives "//account". "/directory", "/capability" and "/adminFolder" get
		// "/" plus the object class. Any other value is treated as a store id and converted with
		// AdminUtil.getSearchPathFromId.
		if (contextPath.equalsIgnoreCase("//")) {
			return contextPath + getObjectClass();
		} else if (contextPath.equalsIgnoreCase("/directory")
				|| contextPath.equalsIgnoreCase("/capability")
				|| contextPath.equalsIgnoreCase("/adminFolder")) {
			return contextPath + "/" + getObjectClass();
		} else {
			return AdminUtil.getSearchPathFromId(contextPath) + "/" + getObjectClass();
		}
	}

	/**
	 * this is actual query Context
	 * 
	 * @param contextPath
	 *            namespace on which we are trying to list the objects
	 * 
	 */
	public String getContextPathForTheObjectClassEx(String contextPath) {
		String buildObjectClassString = buildShowHiddenObjectsQeury();
		if (contextPath.equalsIgnoreCase("//")) {
			return contextPath + "*" + buildObjectClassString;
		} else if (contextPath.equalsIgnoreCase("/directory")
				|| contextPath.equalsIgnoreCase("/capability")
				|| contextPath.equalsIgnoreCase("/adminFolder")) {
			return contextPath + "/*" + buildObjectClassString;
		} else {
			if (AccountUtils.checkNorbeviaNamespaceObjects(contextPath)) {
				return AdminUtil.getSearchPathFromId(contextPath) + "/*" + buildObjectClassString;
			} else {
				return AdminUtil.getSearchPathFromId(contextPath) + "/*[@objectClass=\"" + getObjectClass() + "\"]";
			}
		}
	}

	/**
	 * Concatenates three bracketed predicates in this order: objectClass equal to
	 * getObjectClass(), then shown, then permissions_all.
	 */
	private String buildShowHiddenObjectsQeury() {

		StringBuilder objectClassSB = new StringBuilder();
		objectClassSB.append("[@objectClass=\"").append(getObjectClass()).append("\"]");

		StringBuilder shownSB = new StringBuilder();
		shownSB.append(shown);

		StringBuilder permissionsSB = new StringBuilder();
		permissionsSB.append(permissions_all);

		StringBuilder finalObjectClassSB = new StringBuilder();
		finalObjectClassSB.append(objectClassSB).append(shownSB).append(permissionsSB);

		return finalObjectClassSB.toString();
	}

	/**
	 * this is actual query Context
	 * 
	 * @param contextPath
	 *            namespace on which we are trying to list the objects
	 * 
	 */
	public String getContextPathForCreateObject(String contextPath) {
		// "/capability" is not among the literal roots here, so it is passed to
		// getSearchPathFromId like an id.
		if (contextPath.equalsIgnoreCase("//") || contextPath.equalsIgnoreCase("/directory")
				|| contextPath.equalsIgnoreCase("/adminFolder")) {
			return contextPath;
		} else {
			return AdminUtil.getSearchPathFromId(contextPath);
		}
	}

	/**
	 * Accepts "item" either as an array or, for a single hit, as an object. Returns null when
	 * neither is present, and listWithProps and searchEX pass that null on to their callers.
	 */
	private List<T> convertToInstances(JSONObject jsonObject) throws JSONException {
		List<T> allInstances = new ArrayList<T>();

		JSONObject queryResult = (JSONObject) jsonObject.get("queryResult");
		JSONArray items = queryResult.optJSONArray("item");
		if (items == null) {
			// a single item comes as an object; no item at all returns null
			JSONObject itemObject = queryResult.optJSONObject("item");
			if (itemObject == null) {
				return null;
			} else {
				T instance = getInstance(itemObject.toString());

				allInstances.add(instance);

                return allInstances;
            }
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject object = items.getJSONObject(i);
            T instance = getInstance(object.toString());

            allInstances.add(instance);
        }

		return allInstances;
	}

	@Override
	public T getByStoreId(String id, EndpointProperty ep) {
		String searchPath = AdminUtil.getSearchPathFromId(id);
		return getByPath(searchPath, ep);
	}


    @Override
	public T getByStoreIdUsingRefProps(String id, EndpointProperty ep, Map refProps) {
		String searchPath = AdminUtil.getSearchPathFromId(id);
		return getByPathUsingRefProps(searchPath, ep, refProps);
	}

	@Override
	public T getByPath(String path, EndpointProperty ep) {
		String content = doQuery(path, ep, null);
		return returnItems(content);
	}
	
	@Override
	public T getByPathUsingRefProps(String path, EndpointProperty ep, Map refProps) {
		String content = doQuery(path, ep, refProps);
		return returnItems(content);
	}

	/**
	 * Requests the default properties plus "policies"; refProps is sent as the query options map.
	 */
	private String doQuery(String path, EndpointProperty ep, Map refProps) {
		String searchPath = path;
		
		List<String> properties = calRequiredFields();
		properties.add("policies");

		return clientService.queryObjectWithOptions(searchPath, properties, null, refProps, ep);
	}

	private T returnItems(String content) {
		JSONObject object = null;
		try {
			object = new JSONObject(content);
			JSONObject queryResult = (JSONObject) object.get("queryResult");
			JSONArray item = queryResult.optJSONArray("item");
			if (item == null) {
				JSONObject single = queryResult.optJSONObject("item");
				if (single != null) {
					return getInstance(single.toString());
				}
				// When "item" is neither an array nor an object, this getJSONArray call is left to
				// fail, and its JSONException is rethrown as AdminException.
				item = queryResult.getJSONArray("item");
			}
			// Only the first item is used, and null means nothing was found. A single hit may
			// also come as an object.
			if (item.size() == 0) {
				return null;
			}

			return getInstance(item.get(0).toString());
		} catch (JSONException e) {
			throw new AdminException(e);
		}
	}

	@Override
	public String update(T t) {
		String jsonDS = jsonEngine.toJson(t);

		JSONObject jsonObject;
		try {
			jsonObject = new JSONObject(jsonDS);
			// add type
			jsonObject.put("type", getObjectClass());
			for ( String key : DENY_KEYS_SET ){
				jsonObject.remove(key);
			}
			// The PUT target is the model's "id" property, read reflectively after the deny-listed
			// keys have been removed from the body.
			return clientService.put(jsonObject.toString(), retrievePropertyValue(t, "id"));
		} catch (JSONException e) {
			throw new AdminException(e);
		}
	}

	/**
	 * Changes the caller's payload in place: it gains "type" and loses every deny-listed key.
	 */
	@Override
	public String update(JsonObject payload, String id) {

		// add type
		payload.put("type", getObjectClass());

		for ( String key : DENY_KEYS_SET ){
			payload.remove(key);
		}

		String response = clientService.put(payload.toString(), id);

		return response;
	}

	@Override
	public String add(T t, String contextPath) {
		String jsonDS = jsonEngine.toJson(t);

		JSONObject jsonObject;

		try {
			jsonObject = new JSONObject(jsonDS);
			// add type
			jsonObject.put("type", getObjectClass());
			
			for ( String key : DENY_KEYS_SET ){
				jsonObject.remove(key);
			}

			// The target is resolved by getContextPathForCreateObject, so the literal roots are
			// used as given and any other value is treated as an id.
			String response = clientService.post(jsonObject.toString(), getContextPathForCreateObject(contextPath));

			return response;
		} catch (JSONException e) {
			throw new AdminException(e);
		}
	}

	@Override
	public String delete(T t) {
		String id = retrievePropertyValue(t, "id");
		return clientService.delete(id);
	}

	public String deleteBySearchPath(T t) {
		String searchPath = retrievePropertyValue(t, "searchPath");
		return clientService.deleteBySearchPath(searchPath);
	}
		
	/**
	 * Reads a bean property through PropertyUtils and casts it to String; failures to find or read
	 * the property are rethrown as AdminException.
	 */
	public String retrievePropertyValue(T t, String property) throws AdminException {
		try {
			return (String) PropertyUtils.getProperty(t, property);
		} catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
			throw new AdminException(e);
		}
	}

	public String getNamespace() {
		return namespace;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	/**
	 * Unlike listCertainInstances, this uses contextPath as given. A null requiredFields gets the
	 * defaults plus "policies". "id" is added whenever it is missing, which also changes a
	 * caller-supplied list.
	 */
	public List<T> listInstancesInRange(String contextPath, int from, int number, List<Map<String, String>> orderBy, EndpointProperty ep, List<String> requiredFields) {
		if (requiredFields == null) {
			requiredFields = calRequiredFields();
			requiredFields.add("policies");
		}

		if (!requiredFields.contains("id")) {
			requiredFields.add("id");
		}

		return queryCMwithOptions(contextPath, from, number, orderBy, ep, requiredFields);
	}

	public List<T> listInstances(String contextPath, List<Map<String, String>> orderBy, EndpointProperty ep) {
		List<String> requiredFields = calRequiredFields();
		requiredFields.add("policies");
		
		// No paging options are sent, and no explicit timeout is passed.
		String content = clientService.queryObjectWithOptions(contextPath, requiredFields, orderBy, null, ep);
		return returnAllInstances(content);
	}

	@Override
	public List<T> listCertainInstances(String contextPath, int from, int number, List<Map<String, String>> orderBy, EndpointProperty endpointProperty) {

		String pathToAll = getContextPathForTheObjectClassEx(contextPath);

		// A null field list lets queryCMwithOptions choose the list defaults.
		return queryCMwithOptions(pathToAll, from, number, orderBy, endpointProperty, null);
	}

	private List<T> returnAllInstances(String content) {
		List<T> allInstances = new ArrayList<T>();
		try {
			JSONObject jsonObject = new JSONObject(content);

			allInstances = convertToInstances(jsonObject);
		} catch (JSONException e) {
			logger.error("content malformated", e);
		}
		return allInstances;
	}

	@SuppressWarnings("rawtypes")
	private List<T> queryCMwithOptions(String contextPath, int from, int number, List<Map<String, String>> orderBy, EndpointProperty endpointProperty, List<String> requiredFields) {

		Map options = calOptions(from, number);
		String content;

		// The bean properties lose "ancestors" and "members", then "policies" and "ancestors" are
		// appended, so "ancestors" is still requested but "members" is not.
		if (requiredFields == null) {
			requiredFields = calRequiredFields();

			removeUnecessaryFields(requiredFields);
			requiredFields.add("policies");
			requiredFields.add("ancestors");
		}

		int requestTimeOut = ADMIN_SOAP_REQUEST_TIMEOUT;

		// For example, from 0 with number 1000 uses 1,800,000 ms, while from 0 with number 999
		// uses 30,000 ms; any negative from also takes the long timeout.
		if ((from < 0) || (number > 999)) {
			requestTimeOut = ADMIN_LONG_SOAP_REQUEST_TIMEOUT;
		}

		content = clientService.queryObjectWithOptions(contextPath, requiredFields, orderBy, options, requestTimeOut, endpointProperty);

		return returnAllInstances(content);
	}

	@SuppressWarnings("rawtypes")
	private Map calOptions(int from, int number) {
		// The "from" argument becomes skipObjects and "number" becomes maxObjects; note that the
		// parameter order is reversed relative to the option order.
		Map options = DefaultJsonFactory.instance.createObject();

		options.put("maxObjects", number);
		options.put("skipObjects", from);
		return options;
	}

}
