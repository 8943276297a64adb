package com.ibm.bi.admin.account.service;

import com.ibm.bi.admin.account.cmservice.CMClientService;
import com.ibm.bi.admin.account.cmservice.CMExportService;
import com.ibm.bi.admin.account.model.CMDeployment;
import com.ibm.bi.admin.account.model.CMExport;
import com.ibm.bi.admin.commons.contentclient.SoapBridgeClient;
import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.json.JsonEngine;
import com.ibm.bi.admin.commons.model.CMQueryOption;
import com.ibm.bi.admin.commons.response.RetListData;
import com.ibm.bi.admin.commons.utilities.AdminUtil;
import com.ibm.bi.admin.commons.utilities.BiBusUtils;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.commons.utilities.Utils;
import com.ibm.bi.admin.core.resources.UserCapabilities;
import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.xml.XMLUtils;

import java.io.InputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Used to implement the export operations which are not in the ancestor classes.
 * 
 */
public class ExportService implements ResourceService {
	@Context protected HttpServletRequest request;
	@Context protected HttpServletResponse response;
	@Inject protected JsonEngine jsonEngine;
	
	protected CMClientService<CMExport> getCMExportService(){
		CMExportService exportService = null;
		try {
			SoapBridgeClient client = new SoapBridgeClient(BiBusUtils.getBiBus(request));
			exportService = new CMExportService(client);
		} catch (Exception e) {
			throw new AdminException(e);
		}
		return exportService;
	}

	/**
	 * List all current deployments
	 * 
	 * @param option basic search condition about how to search all deployments
	 * @param endpointProperty endpoint to do query
	 * @group MethodImplementation
	 */
	@Override
	public Response listAll(CMQueryOption option, EndpointProperty endpointProperty) {
		Response.ResponseBuilder builder = null;
		// The pid of the query option is passed as the parent whose deployments are listed.
		List<CMExport> allDeployments = getCMExportService().listAll(option.getPid(), endpointProperty);
		RetListData<CMExport> retData = new RetListData<CMExport>(allDeployments);
		builder = Response.ok(jsonEngine.toJson(retData));
		return builder.build();		
	}

	/**
	 * Query a deployment with given id
	 * 
	 * @param id deployment id
	 * @param ep endpoint to do query
	 * @group MethodImplementation
	 */
	@Override
	public Response queryById(String id, EndpointProperty ep) {
		CMExport deployment = getCMExportService().getByStoreId(id, ep);
		if(deployment!=null){
			return Response.ok(jsonEngine.toJson(deployment)).build();
		}
		// A store id that resolves to nothing gives 204 with no body, not 404.
		return Response.noContent().build();
	}

	@Override
	public Response update(String id, InputStream body, EndpointProperty endPoint, UserCapabilities capabilities) {
		return null;
	}

	/**
	 * Remove a deployment from server
	 * 
	 * @param id deployment id
	 * @param endPoint endpoint to do query
	 * @group MethodImplementation
	 */
	@Override
	public Response delete(String id, EndpointProperty endPoint) {
		// Only the id is set, since delete needs nothing else from the object.
		CMExport deployment = new CMExport();
		deployment.setId(id);
		String retn = getCMExportService().delete(deployment);
		return Response.ok(retn).build();
	}

	/**
	 * Add/Create a deployment to server
	 * 
	 * @param body bytes from client, which is a JSON string for the deployment
	 * @param contextPath contextPath which should carry on
	 * @param ep endpoint which should be used to do query
	 * @param capabilities unused
	 * @return JSON representation of result
	 * @group MethodImplementation
	 */
	@Override
	public Response create(InputStream body, String contextPath, EndpointProperty ep, UserCapabilities capabilities) {
		try {
			String exportDeployment = Utils.getUtf8StringFromBytes(Utils.readFromStream(body));
			JSONObject deploymentJson = new JSONObject(exportDeployment);
			// getString throws when "password" is absent, and that ends up as AdminException. A
			// password shorter than 8 characters gets a bare 400 before the deployment is parsed.
			String password = deploymentJson.getString("password");
			if(password.length()<8){
				Response.ResponseBuilder builder = Response.status(Status.BAD_REQUEST);
				return builder.build();
			}
			CMDeployment deployment = jsonEngine.fromJson(exportDeployment, CMDeployment.class);			
			return createSpec(deployment);
		} catch (Exception e) {
			throw new AdminException(e);
		}
	}
	
	/**
	 * Create a spec at CMS
	 * 
	 * @param deployment definition of deployment. which will be used to generate a spec
	 * @return added spec JSON representation 
	 * @group MethodImplementation
	 */
	private Response createSpec(CMDeployment deployment){
		Response.ResponseBuilder builder = Response.status(Status.BAD_REQUEST);
		// The template is looked up relative to DeploymentService. Both classes share this
		// package, so this is the same ExportSpec.json that DeploymentService uses.
		try (InputStream is = DeploymentService.class.getResourceAsStream("ExportSpec.json")) {
			String exportJson = Utils.getUtf8StringFromBytes(Utils.readFromStream(is));
			CMExport export = jsonEngine.fromJson(exportJson, CMExport.class);
			export.setDefaultName(deployment.getPackageName()+"_"+Instant.now().toString());//populate the default name based on current time
			populateExport(deployment, export);
			String retn = getCMExportService().add(export, "/adminFolder");
			JSONObject retnObject = new JSONObject(retn);
			// The add reply is returned as 200 whatever its "status" field holds.
			// DeploymentService.exportPackage checks that field; this method does not.
			builder = Response.ok(jsonEngine.toJson(retnObject));
		} catch (Exception ex) {
			throw new AdminException(ex);
		}
		return builder.build();
	}
	
	/**
	 * Run the export spec with the given store id in the background.
	 * @param idOfDeployment store id of the export spec
	 * @param endPoint endpoint to do query
	 * @return JSON representation of result
	 */
	@SuppressWarnings("unchecked")
	public Response exportPackage(String idOfDeployment,EndpointProperty endPoint){
		try {
			BiBus biBus = BiBusUtils.getBiBus(request);
			JsonFactory factory = biBus.getJsonFactory();
			CMExport deployment = getCMExportService().getByStoreId(idOfDeployment, endPoint);
			
			Map optionsItem = factory.createObject();
			optionsItem.put("background", "true");
			
			List options = factory.createArray();
			options.add(optionsItem);
			Object retn = biBus.monitorService.run(deployment.getSearchPath(),options,null);
			return Response.ok(jsonEngine.toJson(retn)).build();
		} catch (Exception e) {
			// A run whose reply trips the parser is reported as a success with an empty JSON
			// object.
			if(e.getMessage().contains("A non-whitespace event found while calling nextTag")){
				return Response.ok("{}").build();
			}
			else{
				throw new AdminException(e);
			}
		}

	}
	
	/**
	 * Appends two options to the ones loaded from the spec template: the archive name and the
	 * encryption password. getPackageName later finds the archive name by its option name.
	 */
	public static void populateExport(CMDeployment deployment, CMExport export) throws JSONException{
		JSONObject archive = new JSONObject();
		archive.put("name", "archive");
		archive.put("type", "deploymentOptionString");
		archive.put("value", deployment.getPackageName());
		export.getOptions().add(archive);
		
		JSONObject password = new JSONObject();
		password.put("name", "archiveEncryptPassword");
		password.put("type", "deploymentOptionAnyType");
		// The password is XML-escaped and placed into the credential XML text. For "secret12" the
		// value is <credential><password>secret12</password></credential>.
		String passwordString = String.format("<credential><password>%s</password></credential>", deployment.getPassword() == null ? null : XMLUtils.escapeAttribute(deployment.getPassword()));
		password.put("value", passwordString);
		export.getOptions().add(password);
	}
	
	/**
	 * Get a deployment status
	 * @param storeIdOfDeployment id of deployment, of which status we want to get
	 * @param ep endpoint to do query
	 * @group MethodImplementation
	 */
	public Response getExportStatus(String storeIdOfDeployment,EndpointProperty ep){
		Response.ResponseBuilder builder = null;
		try {
			BiBus biBus = BiBusUtils.getBiBus(request);
			
			// Messages come from the deploymentDetail children of the spec's history. Status and
			// creation time come from the history entries themselves.
			String detailsMessagePath = getPathOfHistoryDetails(storeIdOfDeployment)+"/deploymentDetail";
			
			@SuppressWarnings("unchecked")
			List<String> properties = new ArrayList<String>();
			properties.add("message");
			List history = biBus.contentManager.query(detailsMessagePath, properties,null,null);
			String statusPath = getPathOfHistoryDetails(storeIdOfDeployment);
			// The property list is reused only after the first query has returned.
			properties.clear();
			properties.add("status");
			properties.add("creationTime");
			List status = biBus.contentManager.query(statusPath, properties,null,null);
			JSONObject finalStatus = new JSONObject();
			finalStatus.put("status", status);
			finalStatus.put("historyMessage", history);
			
			CMExport export = getCMExportService().getByStoreId(storeIdOfDeployment, ep);
			String packageName = getPackageName(export.getOptions());
			finalStatus.put("packageName", packageName);
			builder = Response.ok(jsonEngine.toJson(finalStatus));
		} catch (Exception e) {
			throw new AdminException(e);
		}
		
		return builder.build();		
	}
	
	private String getPackageName(JSONArray options){
		@SuppressWarnings("unchecked")
		Iterator<JSONObject> iter = options.iterator();
		// The last option named "archive" wins, compared case-insensitively. The result is null
		// when there is none.
		String packageName = null;
		while(iter.hasNext()){
			JSONObject option = iter.next();
			String name = option.optString("name");
			if("archive".equalsIgnoreCase(name)){
				packageName = option.optString("value");
			}
		}
		return packageName;
	}
	
	@SuppressWarnings("unchecked")
	protected String getPathOfHistoryDetails(String storeIdOfImport){
		// For example, an id that resolves to path P gives "P/history".
		return AdminUtil.getSearchPathFromId(storeIdOfImport)+"/history";
	}

}
