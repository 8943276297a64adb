/*
 * Collects content-store objects that carry routing hints and reshapes them into JSON arrays for
 * the routing rules endpoint. Each public getter builds an array, runs one or more ContentManager
 * queries, and passes each result to formatCMResponse, which copies selected fields into that
 * array in place. Any exception becomes a one-element error array instead of being thrown. Group
 * and role lookups cover the namespace with id ':' and then each namespace ID read from the AAA
 * configuration key over REST; that value is XML, parsed by loadNamespaces through getRootElement.
 * getAllRules chains content, groups, roles and server groups into one hints list and puts the
 * configuration routing table before it.
 */
package com.ibm.bi.admin.resources.system;

import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.core.exceptions.AdminException;
import com.ibm.bi.admin.core.resources.ContentManager;
import com.ibm.bi.admin.core.utils.FieldsQueryParam;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * The implementation class for retrieving routing hints and routing rules
 */
public class RoutingRulesImpl {
	// LOGGER
	private static final Logger logger = LoggerFactory
			.getLogger((RoutingRulesResource.class));

	/**
	 * Chooses which object classes queryGroupsAndRolesRoutingHints searches for.
	 */
	private enum ROUTINGHINTS_TYPES {
		GROUPS_ONLY, ROLES_ONLY, BOTH
	}

	/**
	 * Returns the configuration objects with their routingTable, followed by one object whose
	 * routingHints key holds the combined hints list. For example, one configuration result gives
	 * a two-element array with the hints object at index 1. On failure it returns a single error
	 * object.
	 */
	public JsonArray getAllRules(ContentManager cm,
			HttpServletRequest httpServletRequest, EndpointProperty endPoint) {
		JsonArray response = new JsonArray();

		try {
			JsonObject hintsObj = new JsonObject();
			JsonArray hintsArray = new JsonArray();
			// getAllData reports failures inside the returned array rather than by throwing, so
			// this step cannot end the try block.
			hintsArray = getAllData(cm, httpServletRequest, endPoint);

			// Now get the groups and the roles that have routing hints
			queryGroupsAndRolesRoutingHints(cm, httpServletRequest, hintsArray,
					ROUTINGHINTS_TYPES.BOTH, endPoint);

			// Now get the serverGroup objects
			JsonArray serverGroups = getAllServergroups(cm, httpServletRequest, hintsArray, endPoint);
			// getAllServergroups returns the same instance it was given unless its query failed,
			// in which case it returns a new error array. The reference comparison detects that
			// case, and only the error is returned.
			if (serverGroups != hintsArray) {
				return serverGroups;
			}
			hintsObj.put("routingHints", hintsArray);

			// Get the rules
			FieldsQueryParam fieldsQueryParam = new FieldsQueryParam(
					"routingTable", null, false);

			String rrSearchPath_data = "/configuration";

			// Only routingTable is requested from /configuration. Those results are appended
			// before hintsObj, so the hints object is always the last element.
			formatCMResponse(
					cm.query(rrSearchPath_data, fieldsQueryParam, false, true,
							endPoint), response);
			response.add(hintsObj);
		} catch (Exception e) {
			// Any thrown exception discards everything gathered so far; the caller gets only the
			// error object.
			response = generateErrorResponse(e,
					"Exception thrown in RoutingRulesImpl::getAllData()");
		}

		return response;
	}

	/**
	 * Runs the same chain as getAllRules without the routing table and returns a flat array:
	 * content first, then groups and roles, then server groups. If the server group query fails,
	 * its error array replaces everything gathered so far.
	 */
	public JsonArray getAllHints(ContentManager cm,
			HttpServletRequest httpServletRequest, EndpointProperty endPoint) {
		JsonArray response = new JsonArray();

		try {
			response = getAllData(cm, httpServletRequest, endPoint);

			// Now get the groups and the roles that have routing hints
			queryGroupsAndRolesRoutingHints(cm, httpServletRequest, response,
					ROUTINGHINTS_TYPES.BOTH, endPoint);

			// Now get the serverGroup objects
			response = getAllServergroups(cm, httpServletRequest, response, endPoint);

		} catch (Exception e) {
			response = generateErrorResponse(e,
					"Exception thrown in RoutingRulesImpl::getAll()");
		}

		return response;
	}

	/**
	 * Get all the content stored in the content store that has routing hints.
	 * 
	 * @param httpServletRequest
	 */
	public JsonArray getAllData(ContentManager cm,
			HttpServletRequest httpServletRequest, EndpointProperty endPoint) {
		JsonArray response = new JsonArray();
		try {
			FieldsQueryParam fieldsQueryParam = new FieldsQueryParam(
					"searchPath,defaultName,routingHints,storeID,hidden,ancestors",
					null, false);

			// A union of four object classes, each kept only if it has a routingHints property.
			// The requested ancestors and hidden fields are carried through by formatCMResponse.
			String rrSearchPath_data = "//package[hasProperty('routingHints')] | //uploadedFile[hasProperty('routingHints')] | //module[hasProperty('routingHints')] | //dataSet[hasProperty('routingHints')]";

			formatCMResponse(
					cm.query(rrSearchPath_data, fieldsQueryParam, false, true,
							endPoint), response);
		} catch (Exception e) {
			response = generateErrorResponse(e,
					"Exception thrown in RoutingRulesImpl::getAllData()");
		}

		return response;
	}

	/**
	 * Returns groups from the ':' namespace and from the external namespaces.
	 * queryGroupsAndRolesRoutingHints throws, so its failures reach this catch.
	 */
	public JsonArray getAllGroups(ContentManager cm,
			HttpServletRequest httpServletRequest, EndpointProperty endPoint) {
		JsonArray response = new JsonArray();

		try {
			// Now get the groups that have routing hints
			queryGroupsAndRolesRoutingHints(cm, httpServletRequest, response,
					ROUTINGHINTS_TYPES.GROUPS_ONLY, endPoint);

		} catch (Exception e) {
			response = generateErrorResponse(e,
					"Exception thrown in RoutingRulesImpl::getAllGroups()");
		}

		return response;
	}

	/**
	 * Same as getAllGroups but for roles; a failure anywhere in the lookup yields only the error
	 * array.
	 */
	public JsonArray getAllRoles(ContentManager cm,
			HttpServletRequest httpServletRequest, EndpointProperty endPoint) {
		JsonArray response = new JsonArray();

		try {
			// Now get the roles that have routing hints
			queryGroupsAndRolesRoutingHints(cm, httpServletRequest, response,
					ROUTINGHINTS_TYPES.ROLES_ONLY, endPoint);

		} catch (Exception e) {
			response = generateErrorResponse(e,
					"Exception thrown in RoutingRulesImpl::getAllRoles()");
		}

		return response;
	}

	/**
	 * Appends the /configuration object, plus every dispatcher or configurationFolder under it,
	 * with its serverGroup field to the given array; a null array is replaced by a new one. On
	 * success the same instance is returned; on failure a new error array is returned, which
	 * callers detect by reference.
	 */
	public JsonArray getAllServergroups(ContentManager cm,
			HttpServletRequest httpServletRequest,
			JsonArray response, EndpointProperty endPoint) {

		if (response == null) {
			response = new JsonArray();
		}
		
		try {
			FieldsQueryParam fieldsQueryParam = new FieldsQueryParam(
					"searchPath,defaultName,serverGroup,storeID", null, false);

			String rrSearchPath_data = "/configuration|/configuration//*[@objectClass='dispatcher' or @objectClass='configurationFolder']";

			formatCMResponse(
					cm.query(rrSearchPath_data, fieldsQueryParam, false, true,
							endPoint), response);
		} catch (Exception e) {
			response = generateErrorResponse(e,
					"Exception thrown in RoutingRulesImpl::getAllData()");
		}

		return response;
	}

	/**
	 * Appends the groups and/or roles that have routing hints, from the default
	 * namespace and from every non-default namespace, to the given response.
	 * 
	 * @param httpServletRequest
	 * @param routingrules_TYPES
	 * @throws Exception
	 */
	private void queryGroupsAndRolesRoutingHints(ContentManager cm,
			HttpServletRequest httpServletRequest, JsonArray response,
			ROUTINGHINTS_TYPES routingrules_TYPES, EndpointProperty endPoint)
			throws Exception {

		FieldsQueryParam fieldsQueryParam = new FieldsQueryParam(
				"searchPath,defaultName,routingHints,storeID,hidden,ancestors",
				null, false);

		// The namespace with id ':' is queried first; this path already matches both groups and
		// roles, so the BOTH branch below leaves it unchanged.
		String rrSearchPath_namespace = "/directory/namespace[@id = ':']//*[@objectClass='group' or @objectClass='role'][hasProperty('routingHints')]";

		if (ROUTINGHINTS_TYPES.BOTH == routingrules_TYPES) {
			// same as the default path assigned above.
			rrSearchPath_namespace = "/directory/namespace[@id = ':']//*[@objectClass='group' or @objectClass='role'][hasProperty('routingHints')]";
		} else if (ROUTINGHINTS_TYPES.GROUPS_ONLY == routingrules_TYPES) {
			rrSearchPath_namespace = "/directory/namespace[@id = ':']//*[@objectClass='group'][hasProperty('routingHints')]";
		} else if (ROUTINGHINTS_TYPES.ROLES_ONLY == routingrules_TYPES) {
			rrSearchPath_namespace = "/directory/namespace[@id = ':']//*[@objectClass='role'][hasProperty('routingHints')]";
		}

		// Unlike the public getters, this method lets query exceptions propagate to its caller.
		formatCMResponse(cm.query(rrSearchPath_namespace, fieldsQueryParam,
				false, true, endPoint), response);

		// Now, get the non-default namespaces
		ArrayList<String> namespaceIDs = getExternalNamespaces(httpServletRequest);
		for (String namespaceID : namespaceIDs) {
			String rrSearchPath_config = "";
			if (ROUTINGHINTS_TYPES.BOTH == routingrules_TYPES) {
				// The ID is placed between single quotes as loadNamespaces returned it; for
				// example, "ns1" gives /directory/namespace[@id='ns1'].
				rrSearchPath_config = "/directory/namespace[@id='" + namespaceID
						+ "']//*[@objectClass='role' or @objectClass='group'][hasProperty('routingHints')]";
			} else if (ROUTINGHINTS_TYPES.GROUPS_ONLY == routingrules_TYPES) {
				rrSearchPath_config = "/directory/namespace[@id='" + namespaceID
						+ "']//*[@objectClass='group'][hasProperty('routingHints')]";
			} else if (ROUTINGHINTS_TYPES.ROLES_ONLY == routingrules_TYPES) {
				rrSearchPath_config = "/directory/namespace[@id='" + namespaceID
						+ "']//*[@objectClass='role'][hasProperty('routingHints')]";
			}

			formatCMResponse(cm.query(rrSearchPath_config, fieldsQueryParam,
					false, true, endPoint), response);
		}
	}

	/**
	 * This will get a list of namespace ids for all the namespaces that are not the default namespace.
	 * e.g. myMock_Norbevia_Namespace
	 * 
	 * @param httpServletRequest
	 */
	private ArrayList<String> getExternalNamespaces(
			HttpServletRequest httpServletRequest) {
		// Stays empty if any step below fails, because it is only replaced after parsing succeeds.
		ArrayList<String> namespaceIDs = new ArrayList<String>();

    	JsonObject namespaceXML = new JsonObject();
		try {
			// The client is built from the incoming request and closed by try-with-resources once
			// the key is read.
			try (final RESTClient client = RESTClientFactory.getInstance()
					.getClient(httpServletRequest);) {
				// The JSON reply carries the key's value under "AAA" as an XML string.
				namespaceXML = client.getResourceAsJson("/bi/v1/configuration/keys/AAA",
						"application/json");

		        // A null reply counts as not found and goes to the outer catch like every other
		        // failure.
		        if(namespaceXML == null){
		        	throw new AdminException(Response.Status.fromStatusCode(404)); 
		        }
		        else{
			        logger.debug("RoutingRulesImpl::getExternalNamespaces: " + namespaceXML);
		        }

				namespaceIDs = loadNamespaces(namespaceXML.getString("AAA"));
			}
		} catch (Exception e) {
			// The returned error array is discarded; this call only logs the exception and the
			// context message.
			generateErrorResponse(e, "unable to get the groups and roles from non-default namespaces");
		}

		return namespaceIDs;
	}

	/**
	 * For each element tagged "crn:instance", finds its child elements whose name attribute equals
	 * "id" in any letter case. The trimmed, non-empty text of each of their child nodes becomes
	 * one ID. For example, a child with name="ID" holding the text " ns1 " yields "ns1".
	 * Duplicates are kept.
	 */
	public ArrayList<String> loadNamespaces(String namespacesAAA) {
		ArrayList<String> namespaceIDs = new ArrayList<String>();

		Element AAAElement = getRootElement(namespacesAAA);

		// The parser is not namespace-aware by default, so "crn:" is matched as part of the
		// literal tag name, across all descendants in document order.
		NodeList instances = AAAElement.getElementsByTagName("crn:instance");

		for (int i = 0; i < instances.getLength(); i++) {
			Node instance = instances.item(i);

			NodeList parameterNodes = instance.getChildNodes();

			for (int j = 0; j < parameterNodes.getLength(); j++) {
				Node parameterNode = parameterNodes.item(j);

				NamedNodeMap nodeMap = parameterNode.getAttributes();

				// Text and comment children have no attributes map, so only element children are
				// examined.
				if (nodeMap != null) {
					String nodeName = nodeMap.getNamedItem("name")
							.getTextContent();
					if (nodeName.compareToIgnoreCase("id") == 0) {
						NodeList namespaceNameNodes = parameterNode
								.getChildNodes();
						for (int k = 0; k < namespaceNameNodes.getLength(); k++) {
							Node nsNameNodes = namespaceNameNodes.item(k);

							// Whitespace-only text nodes between child elements trim to empty and
							// are skipped below.
							String nsID = nsNameNodes.getTextContent().trim();

							if (nsID != null && !nsID.isEmpty()) {
								namespaceIDs.add(nsID);
							}
						}
					}
				}
			}
		}

		return namespaceIDs;
	}

	
	/**
	 * Builds a one-element array holding an "error" object (message, optional cause, class) and a
	 * "message" with the context. Both parts are optional, so a null exception and an empty
	 * context yield [{}]. Each part present is logged at error level.
	 */
	private JsonArray generateErrorResponse(Exception e, String contextMessage) {
		JsonArray response = new JsonArray();
		JsonObject errorObj = new JsonObject();
		if (e != null) {
			JsonObject exObj = new JsonObject();
			exObj.put("message", e.getLocalizedMessage());
			if (e.getCause() != null) {
				exObj.put("cause", e.getCause().toString());
			}
			exObj.put("class", e.getClass().toString());
			errorObj.put("error", exObj);
			logger.error(e.getLocalizedMessage() + " - "
					+ e.getClass().toString(), e);
		}

		if (null != contextMessage && !contextMessage.isEmpty()) {
			errorObj.put("message", contextMessage);
			logger.error(contextMessage);
		}

		response.add(errorObj);
		return response;
	}

	/**
	 * Copies only the listed keys from each entry of the query's "objects" array into a new object
	 * appended to formattedObjects; any other returned fields are dropped. The ancestors,
	 * routingHints and routingTable values are copied only when they are non-null arrays. It
	 * returns the array it was given, and callers rely on this in-place append.
	 */
	private JsonArray formatCMResponse(JsonObject query, JsonArray formattedObjects) {
		JsonArray objects = query.getArray("objects");
		for (int i = 0; i < objects.size(); i++) {
			JsonObject jsonObject = objects.getObject(i);
			JsonObject formattedObject = new JsonObject();

			if (jsonObject.containsKey("searchPath")) {
				formattedObject.put("searchPath",
						jsonObject.getString("searchPath"));
			}
			if (jsonObject.containsKey("id")) {
				formattedObject.put("id", jsonObject.getString("id"));
			}
			if (jsonObject.containsKey("type")) {
				formattedObject.put("type", jsonObject.getString("type"));
			}
			if (jsonObject.containsKey("defaultName")) {
				formattedObject.put("defaultName",
						jsonObject.getString("defaultName"));
			}
			if (jsonObject.containsKey("ancestors")) {
				JsonArray ancestorsArr = jsonObject.getArray("ancestors");
				if (ancestorsArr != null) {
					formattedObject.put("ancestors", ancestorsArr);
				}
			}
			if (jsonObject.containsKey("routingHints")) {
				JsonArray routingHintsArr = jsonObject
						.getArray("routingHints");
				if (routingHintsArr != null) {
					formattedObject.put("routingHints", routingHintsArr);
				}
			}
			if (jsonObject.containsKey("serverGroup")) {
				formattedObject.put("serverGroup",
						jsonObject.getString("serverGroup"));
			}
			if (jsonObject.containsKey("routingTable")) {
				JsonArray routingTableArr = jsonObject
						.getArray("routingTable");
				if (routingTableArr != null) {
					formattedObject.put("routingTable", routingTableArr);
				}
			}
			if (jsonObject.containsKey("hidden")) {
				// Copied as a boolean, unlike the string fields above.
				formattedObject.put("hidden", jsonObject.getBoolean("hidden"));
			}

			formattedObjects.add(formattedObject);
		}


		return formattedObjects;
	}
	
	/**
	 * Parses the string into a DOM and returns its document element. Warnings are ignored; errors,
	 * fatal errors and every other failure surface as AdminException, which callers receive
	 * unchecked.
	 */
	public Element getRootElement(String xml) {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		try {
			// Reject DTDs so no external entities can be resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// XInclude processing and entity-reference expansion are also turned off, so parsing
			// draws only on the given string.
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// Recoverable parse errors abort parsing here, just like fatal ones, instead of being
			// reported and skipped.
			builder.setErrorHandler(new ErrorHandler() {
				public void warning(SAXParseException exception)
						throws SAXException {
				}

				public void error(SAXParseException exception)
						throws SAXException {
					throw new AdminException(exception);
				}

				public void fatalError(SAXParseException exception)
						throws SAXException {
					throw new AdminException(exception);
				}
			});

			Document document = builder.parse(new InputSource(new StringReader(
					xml)));
			Element root = document.getDocumentElement();

			return root;
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new AdminException(e);
		} catch (Exception ex) {
			throw new AdminException(ex);
		}
	}
	
}
