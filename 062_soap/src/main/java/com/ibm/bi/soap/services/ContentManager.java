/*
 * Client wrapper for a content store service. Each public method builds a JSON-style request
 * through the bus's JsonFactory, then passes it to the inherited invoke together with one of the
 * static Method descriptors, and casts the reply to the expected List, Map or String. The
 * descriptors are shared by all instances and are filled by init from the
 * contentManagerService.xml resource, so init must run before any request is sent. queryRequest
 * builds query bodies, and convertSearchPathsToObjects wraps search paths for copy, move, the
 * rename variants and delete. Faults come back through parseFault, which turns a bus exception in
 * the fault detail into a SoapException whose HTTP status comes from httpStatusFromMessage.
 */
package com.ibm.bi.soap.services;

import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.soap.schema.DeserializationContext;
import com.ibm.bi.soap.schema.Method;
import com.ibm.bi.soap.schema.SoapFaultHandler;
import com.ibm.bi.soap.schema.TypeLibrary;
import com.ibm.bi.soap.xml.XMLUtils;
import com.ibm.bi.soap.xml.XmlStreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;

public class ContentManager extends SoapService implements SoapFaultHandler {
	/**
	 * Default timeout passed to invoke by the four-argument query; the other requests call invoke
	 * without a timeout argument.
	 */
	private int REST_REQUEST_TIMEOUT= 30000;

	public static final String INVALID_CACHE_VALIDATOR= "NOT_SUPPORTED";

	/**
	 * These descriptors are static: init sets them once and every instance reads them. Each stays
	 * null until init runs, and also if the resource defines no method under the looked-up name.
	 */
	private static Method QUERY;
	private static Method QUERY_MULTIPLE;
	private static Method QUERY_MULTIPLE_CACHE;

	private static Method ADD;
	private static Method DELETE;
	static Method UPDATE;

	private static Method COPY;
	private static Method MOVE;
	private static Method COPYRENAME;
	private static Method COPYACCOUNT;
	private static Method MOVERENAME;
	private static Method TEST_CONNECTION;
	private static Method LIST_ARCHIVES;
	private static Method GET_ACTIVE_CONTENT_MANAGER;
	private static Method GET_DEPLOYMENT_OPTIONS;
	private static Method DELETE_TENANTS;
	private static Method CREATE_ACCOUNT_PROXY;
	private static Method DELETE_ACCOUNT;

	private static Method NOOP;

	/**
	 * Maps a content store error code to an HTTP status for httpStatusFromMessage; codes not
	 * listed here fall back to 400. The map is package-visible and mutable, so other classes in
	 * the package can add entries.
	 */
	static HashMap<String, Integer> mapCmErrorToHttpStatus= new HashMap<String, Integer>();
	static {
		mapCmErrorToHttpStatus.put("cmNoWrite",		403);
	}

	/**
	 * Loads the method definitions from the contentManagerService.xml resource next to this class
	 * and stores each one in its field. The try-with-resources closes the stream even if loading
	 * throws, and in that case no field is assigned. Called from
	 * DefaultSoapServicesFactory.initServices.
	 */
	static void init(TypeLibrary typeLib) throws XMLStreamException, IOException {
		ServiceLoader serviceLoader= new ServiceLoader();

		try (InputStream is= ContentManager.class.getResourceAsStream("contentManagerService.xml")) {
			final HashMap<String,Method> methods= serviceLoader.load(typeLib, is);

			QUERY= methods.get("query");
			QUERY_MULTIPLE= methods.get("queryMultiple");
			QUERY_MULTIPLE_CACHE= methods.get("queryMultipleCache");

			ADD= methods.get("add");
			DELETE= methods.get("delete");
			UPDATE= methods.get("update");

			COPY= methods.get("copy");
			MOVE= methods.get("move");
			COPYRENAME= methods.get("copyRename");
			COPYACCOUNT= methods.get("copyAccount");
			MOVERENAME= methods.get("moveRename");
			TEST_CONNECTION= methods.get("testDataSourceConnection");
			LIST_ARCHIVES= methods.get("listArchives");
			GET_ACTIVE_CONTENT_MANAGER= methods.get("getActiveContentManager");
			GET_DEPLOYMENT_OPTIONS= methods.get("getDeploymentOptions");
			DELETE_TENANTS= methods.get("deleteTenants");
			CREATE_ACCOUNT_PROXY = methods.get("createAccountProxy");
			DELETE_ACCOUNT= methods.get("deleteAccount");

			NOOP= methods.get("noop");
		}
	}

	public ContentManager(BiBus bus) {
		super(bus);
	}

	/**
	 * Builds one entry for a queryMultiple request list; it uses the key search where query itself
	 * uses searchPath.
	 */
	public Map queryRequest(String searchPath, List properties, List sortBy, Map options) {
		return queryRequest(searchPath, properties, sortBy, options, true);
	}

	public List query(String searchPath, List properties, List sortBy, Map options) throws Exception {
		return query(searchPath, properties, sortBy, options, REST_REQUEST_TIMEOUT);
	}

	/**
	 * Builds the body with the searchPath key and sends it with the given timeout.
	 */
	public List query(String searchPath, List properties, List sortBy, Map options, int requestTimeout) throws Exception {
		Map obj= queryRequest(searchPath, properties, sortBy, options, false);
		return (List) invoke(QUERY, obj, requestTimeout);
	}

	/**
	 * The list is sent unchanged under requests; the public queryRequest builds entries in the
	 * shape that uses the search key.
	 */
	public List queryMultiple(List queryRequests) throws Exception {
		JsonFactory json = bus.getJsonFactory();
		Map obj= json.createObject();
		obj.put(json.createString("requests"), queryRequests);
		return (List) invoke(QUERY_MULTIPLE, obj);
	}

	/**
	 * properties is always put, even when null, while sortBy and options are left out when null.
	 * Example: ("/content", props, null, null, true) gives {search: "/content", properties:
	 * props}.
	 */
	private Map queryRequest(String searchPath, List properties, List sortBy, Map options, boolean forMultiple) {
		JsonFactory json = bus.getJsonFactory();

		Map obj= json.createObject();
		obj.put(json.createString(forMultiple ? "search" : "searchPath"),  json.createString(searchPath));
		obj.put(json.createString("properties"), properties);
		if (sortBy != null) {
			obj.put(json.createString("sortBy"), sortBy);
		}
		if (options != null) {
			obj.put(json.createString("options"), options);
		}
		return obj;
	}

	/**
	 * The validator is wrapped in a nested options object, and the reply is cast to a Map rather
	 * than the List that queryMultiple returns.
	 */
	public Map queryMultipleCache(List queryRequests, String cacheValidator) throws Exception {
		JsonFactory json = bus.getJsonFactory();
		Map obj= json.createObject();
		obj.put(json.createString("requests"), queryRequests);
		Map options= json.createObject();
		options.put("cacheValidator", cacheValidator);
		obj.put(json.createString("options"), options);
		return (Map) invoke(QUERY_MULTIPLE_CACHE, obj);
	}

	/**
	 * parentPath and objects are sent as given; options is added only when non-null.
	 */
	public List add(String parentPath, List objects, Map options) throws Exception {
		JsonFactory json = bus.getJsonFactory();

		Map obj= json.createObject();
		obj.put(json.createString("parentPath"), parentPath);
		obj.put(json.createString("objects"), objects);
		if (options != null) {
			obj.put(json.createString("options"), options);
		}
		return (List) invoke(ADD, obj);
	}

	/**
	 * Search paths are wrapped as baseClass objects before sending, and targetPath names the
	 * destination.
	 */
	public List copy(List searchPaths, String targetPath, Map options) throws Exception {
		JsonFactory json = bus.getJsonFactory();

		Map obj= json.createObject();
		obj.put(json.createString("objects"), convertSearchPathsToObjects(searchPaths));
		obj.put(json.createString("targetPath"), targetPath);
		if (options != null) {
			obj.put(json.createString("options"), options);
		}
		return (List) invoke(COPY, obj);
	}

	public List copyRename(List searchPaths, String targetPath, List newNames, Map options) throws Exception {
		JsonFactory json = bus.getJsonFactory();

		Map obj= json.createObject();
		obj.put(json.createString("objects"), convertSearchPathsToObjects(searchPaths));
		obj.put(json.createString("targetPath"), targetPath);
		obj.put(json.createString("newNames"), newNames);
		if (options != null) {
			obj.put(json.createString("options"), options);
		}
		return (List) invoke(COPYRENAME, obj);
	}

	/**
	 * Unlike the other operations, options is not forwarded as a map. Only the folders,
	 * preferences and pages keys are read, and other keys are dropped. Example: {folders: true,
	 * other: 1} is sent as [{type: copyAccountOptionBoolean, name: folders, value: true}]. The
	 * reply from invoke is discarded.
	 */
	public void copyAccount(String sourceAccountPath, String targetAccountPath, Map options) throws Exception {
		JsonFactory json = bus.getJsonFactory();

		Map obj= json.createObject();
		obj.put(json.createString("sourceAccountPath"), json.createString(sourceAccountPath));
		obj.put(json.createString("targetAccountPath"), json.createString(targetAccountPath));
		
		if (options != null) {
			// Each option is sent as its own typed
			// entry (copyAccountOptionBoolean)
			List optionsArray = json.createArray();
			{
				// The check is on the value, so a key mapped to null is skipped just like a
				// missing key.
				if (options.get("folders") != null) {
					Map folder = json.createObject();
					folder.put(json.createString("type"), json.createString("copyAccountOptionBoolean"));
					folder.put(json.createString("name"), json.createString("folders"));
					folder.put(json.createString("value"),options.get("folders"));
					optionsArray.add(folder);				
				}
				
				if (options.get("preferences") != null) {
					Map preferences = json.createObject();
					preferences.put(json.createString("type"), json.createString("copyAccountOptionBoolean"));
					preferences.put(json.createString("name"), json.createString("preferences"));
					preferences.put(json.createString("value"),options.get("preferences"));
					optionsArray.add(preferences);									
				}
				
				if (options.get("pages") != null) {
					Map pages = json.createObject();
					pages.put(json.createString("type"), json.createString("copyAccountOptionBoolean"));
					pages.put(json.createString("name"), json.createString("pages"));
					pages.put(json.createString("value"),options.get("pages"));
					optionsArray.add(pages);									
				}
			}
			// The array is put even when it is empty, which happens when none of the three keys
			// has a non-null value.
			obj.put(json.createString("options"), optionsArray);
		}
		
		invoke(COPYACCOUNT, obj);
	}
	
	public List move(List searchPaths, String targetPath, Map options) throws Exception {
		JsonFactory json = bus.getJsonFactory();

		Map obj= json.createObject();
		obj.put(json.createString("objects"), convertSearchPathsToObjects(searchPaths));
		obj.put(json.createString("targetPath"), targetPath);
		if (options != null) {
			obj.put(json.createString("options"), options);
		}
		return (List) invoke(MOVE, obj);
	}

	/**
	 * newNames is sent as given beside the wrapped objects; options is added only when non-null.
	 */
	public List moveRename(List searchPaths, String targetPath, List newNames, Map options) throws Exception {
		JsonFactory json = bus.getJsonFactory();

		Map obj= json.createObject();
		obj.put(json.createString("objects"), convertSearchPathsToObjects(searchPaths));
		obj.put(json.createString("targetPath"), targetPath);
		obj.put(json.createString("newNames"), newNames);
		if (options != null) {
			obj.put(json.createString("options"), options);
		}
		return (List) invoke(MOVERENAME, obj);
	}

	/**
	 * Chooses the HTTP status for a fault. A first message starting with CM-SYS- gives 500
	 * whatever the code; otherwise the code's entry in mapCmErrorToHttpStatus is used, and
	 * otherwise 400. Example: code cmNoWrite with first message CM-REQ-1 gives 403, the same code
	 * with message CM-SYS-5 gives 500, and an unlisted code gives 400.
	 */
	private int httpStatusFromMessage(Object detail, String code) {
		String message= getDetailMessage((Map) detail);
		if (message.startsWith("CM-SYS-"))
			return 500;

		Integer httpStatus= code == null ? null : mapCmErrorToHttpStatus.get(code);
		return httpStatus != null ? httpStatus.intValue() : 400;
	}

	/**
	 * Returns the first entry of the messages list, or an empty string when the details, the list
	 * or both are null or the list is empty. The empty string lets the caller use startsWith
	 * without a null check.
	 */
	private String getDetailMessage(Map<?,?> details) {
		JsonFactory json = bus.getJsonFactory();

		if (!json.isNull(details)) {
			List messages= (List) details.get(json.toString("messages"));
			if (!json.isNull(messages) && messages.size() != 0)
				return json.toString(messages.get(0));
		}
		return "";
	}
	/**
	 * Invokes the no-op method of the Content Manager; a failure is reported as a soap fault.
	 */
	public void noop() throws Exception {
		invoke(NOOP, null);
	}

	/**
	 * Search paths are wrapped by convertSearchPathsToObjects, and the raw reply of invoke is
	 * returned uncast.
	 */
	public Object delete(List searchPaths, Map options) throws Exception {
		JsonFactory json = bus.getJsonFactory();

		List objects= convertSearchPathsToObjects(searchPaths);
		Map obj= json.createObject();
		obj.put(json.createString("objects"),objects);
		if (options != null) {
			obj.put(json.createString("options"), options);
		}
		return invoke(DELETE, obj);
	}

	/**
	 * Wraps each search path as {searchPath: sp, type: baseClass}, keeping order. An empty list
	 * gives an empty array, and a null list throws NullPointerException from the for-each.
	 */
	private List convertSearchPathsToObjects(List searchPaths) {
		JsonFactory json = bus.getJsonFactory();
		List objects= json.createArray();

		for (Object sp : searchPaths) {
			Map baseObject= json.createObject();
			baseObject.put(json.createString("searchPath"), sp);
			baseObject.put(json.createString("type"), json.createString("baseClass"));

			objects.add(baseObject);
		}
		return objects;
	}

	/**
	 * objects is sent as given, without the baseClass wrapping used by delete, copy and move.
	 */
	public Object update(List objects, Map options) throws Exception {
		JsonFactory json = bus.getJsonFactory();
		Map obj= json.createObject();
		obj.put(json.createString("objects"), objects);
		if (options != null) {
			obj.put(json.createString("options"), options);
		}
		return invoke(UPDATE, obj);
	}
		
	/**
	 * Both strings are sent as JSON strings, and the reply of invoke is discarded.
	 */
	public void testDataSourceConnection(String connectionStr, String credentialStr) throws Exception {
		JsonFactory json = bus.getJsonFactory();

		Map obj= json.createObject();
		obj.put(json.createString("connectionString"), json.createString(connectionStr));
		obj.put(json.createString("credentials"), json.createString(credentialStr));
		
		invoke(TEST_CONNECTION, obj);
	}

	public List listArchives() throws Exception {
		return (List) invoke(LIST_ARCHIVES, null);
	}

	public String getActiveContentManager() throws Exception {
		return (String) invoke(GET_ACTIVE_CONTENT_MANAGER, null);
	}

	/**
	 * The tenant list is sent as given and the reply is discarded.
	 */
	public void deleteTenants(List tenantIDs) throws Exception {
		JsonFactory json = bus.getJsonFactory();

		Map obj= json.createObject();
		obj.put(json.createString("tenantIDs"), tenantIDs);
		invoke(DELETE_TENANTS, obj);
	}
	/**
	 * A non-null password is XML-escaped and embedded in a credential element, so characters such
	 * as < or & do not break the markup. That string becomes the value of a single
	 * deploymentOptionAnyType option named archiveEncryptPassword. With a null password no options
	 * key is sent.
	 */
	public List getDeploymentOptions(String archive, String password) throws Exception {
		JsonFactory json = bus.getJsonFactory();

		Map obj= json.createObject();
		obj.put(json.createString("archive"), json.createString(archive));

		if (password != null) {
			StringBuilder buf= new StringBuilder();
			buf.append("<credential><password>").append(XMLUtils.escapeElementText(password)).append("</password></credential>");

			List options= json.createArray();
			Map pwdOption= json.createObject();
			pwdOption.put(json.createString("name"), json.createString("archiveEncryptPassword"));
			pwdOption.put(json.createString("type"), json.createString("deploymentOptionAnyType"));
			pwdOption.put(json.createString("value"), json.createString(buf.toString()));
			options.add(pwdOption);
			obj.put(json.createString("options"), options);
		}
		return (List)invoke(GET_DEPLOYMENT_OPTIONS, obj);
	}	

	/**
	 * namespace is converted with createString, while objects is sent as given.
	 */
	public List createAccountProxy(String namespace, List objects) throws Exception {
		JsonFactory json = bus.getJsonFactory();
		Map obj= json.createObject();
		obj.put(json.createString("namespace"), json.createString(namespace));
		obj.put(json.createString("objects"), objects);
		return (List)invoke(CREATE_ACCOUNT_PROXY, obj);
	}

	public void deleteAccount(String objectPath) throws Exception {
		JsonFactory json = bus.getJsonFactory();
		Map obj= json.createObject();
		obj.put(json.createString("objectPath"), json.createString(objectPath));
		invoke(DELETE_ACCOUNT, obj);
	}

	/**
	 * Supplies this object as the fault handler, so the parseFault below is the one used for this
	 * service.
	 */
	@Override
	protected SoapFaultHandler getSoapFaultHandler() {
		return this;
	}

	/**
	 * Reads the SOAP fault one child element at a time. Children other than detail are skipped,
	 * and inside detail only an exception element in the bus schema's namespace is parsed, each
	 * into a fresh detail map. The first such exception that yields an error code is thrown as a
	 * SoapException; if none does, the method returns normally.
	 */
	@Override
	public void parseFault(DeserializationContext dc) throws XMLStreamException, SoapException {
		// Namespace of the schema named bus, used to tell bus exceptions apart from other detail
		// children that have the same local name.
		String busNs= dc.typeLibrary.getSchemaByName("bus").getNamespaceURI();

		while (dc.reader.nextTag() != XMLStreamConstants.END_ELEMENT) {
			if (dc.reader.getLocalName().equals("detail")) {
				while (dc.reader.nextTag() != XMLStreamConstants.END_ELEMENT) {
					QName qname= dc.reader.getName();
					Map detail= dc.json.createObject();
					String code= null;
					if ("exception".equals(qname.getLocalPart()) && qname.getNamespaceURI().equals(busNs)) {
						code= parseCmException(dc, detail);
					} else {
						XmlStreamUtils.skipElement(dc.reader);
					}
					if (code != null) {
						throw new SoapException(httpStatusFromMessage(detail, code), code, detail);
					}
				}
			} else {
				XmlStreamUtils.skipElement(dc.reader);
			}
		}
	}

	/**
	 * Fills detail with the severity and errorCode text, plus a messages list holding every
	 * messageString inside message elements, in document order; other children are skipped. It
	 * expects the reader on the exception start tag and leaves it on the matching end tag. Returns
	 * the errorCode text, or null when the element has none.
	 */
	private String parseCmException(DeserializationContext dc, Map detail) throws XMLStreamException, SoapException {
		String errorCode= null;

		List messages= dc.json.createArray();
		// The list is attached before parsing, so it exists, possibly empty, even when no message
		// element follows.
		detail.put(dc.json.createString("messages"), messages);

		while (dc.reader.nextTag() != XMLStreamConstants.END_ELEMENT) {
			String tag= dc.reader.getLocalName();
			if (tag.equals("severity") || tag.equals("errorCode")) {
				// getElementText leaves the reader on this element's end tag, so the next nextTag
				// moves on to the following sibling.
				String text= dc.reader.getElementText();
				if (tag.equals("errorCode")) {
					errorCode= text;
				}

				detail.put(dc.json.createString(tag), dc.json.createString(text));

			} else if (tag.equals("message")) {
				while (dc.reader.nextTag() != XMLStreamConstants.END_ELEMENT) {
					tag= dc.reader.getLocalName();
					if (tag.equals("messageString")) {
						messages.add(dc.json.createString(dc.reader.getElementText()));
					} else {
						XmlStreamUtils.skipElement(dc.reader);
					}
				}
			} else {
				XmlStreamUtils.skipElement(dc.reader);
			}
		}

		return errorCode;
	}
}
