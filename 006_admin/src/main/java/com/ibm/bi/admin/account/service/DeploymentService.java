/*
 * Creates and runs content-store deployments: export specs that archive a package and import specs
 * that restore one. deployPackage parses the client's JSON into a CMDeployment, validates it and
 * dispatches on its type to exportPackage or importPackage. Both load a JSON spec template from
 * the classpath, name it after the package and the current time, add it under "/adminFolder", read
 * the stored spec back by its returned id and start it through run. run asks the monitor service
 * to execute a spec search path in the background, and runDeployment calls it directly for an
 * existing spec.
 */
package com.ibm.bi.admin.account.service;

import com.ibm.bi.admin.account.cmservice.CMClientService;
import com.ibm.bi.admin.account.cmservice.CMExportService;
import com.ibm.bi.admin.account.cmservice.CMImportService;
import com.ibm.bi.admin.account.model.CMDeployment;
import com.ibm.bi.admin.account.model.CMExport;
import com.ibm.bi.admin.account.model.CMImport;
import com.ibm.bi.admin.commons.contentclient.SoapBridgeClient;
import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.json.JsonEngine;
import com.ibm.bi.admin.commons.utilities.BiBusUtils;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.commons.utilities.Utils;
import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.soap.services.BiBus;

import java.io.InputStream;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.apache.commons.json.JSONObject;

/**
 * Service class is used to deploy BI package.
 * 
 */
public class DeploymentService {
	@Context protected HttpServletRequest request;
	@Context protected HttpServletResponse response;
	@Inject protected JsonEngine jsonEngine;
	
	/**
	 * deployPackage looks these up by constant name with valueOf; the type strings are not read in
	 * the code here.
	 */
	private enum DeploymentType {
		IMPORT("import"), EXPORT("export"), UNKNOW("");
		
		private String type;
		DeploymentType(String type) {
			this.type = type;
		}
	}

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
	protected CMClientService<CMImport> getCMImportService(){
		CMImportService importService = null;
		try {
			SoapBridgeClient client = new SoapBridgeClient(BiBusUtils.getBiBus(request));
			importService = new CMImportService(client);
		} catch (Exception e) {
			throw new AdminException(e);
		}
		return importService;
	}
	/**
	 * Run a deployment on the server
	 * @param input bytes from client, which is a JSON string
	 * @return JSON representation of result
	 * @group MethodImplementation
	 */
	public Response runDeployment(InputStream input) {
		Response.ResponseBuilder builder = Response.status(Status.BAD_REQUEST);
		
		try {
			// The whole body is read into memory and decoded as UTF-8 before JSON parsing.
			String deloymentFromClient = Utils.getUtf8StringFromBytes(Utils.readFromStream(input));
			CMDeployment deployment = jsonEngine.fromJson(deloymentFromClient, CMDeployment.class);
			// The deployment's search path must name an existing spec; null is passed for
			// runOptions, which run ignores.
			Object retn = run(deployment.getSearchPath(),null);
			builder = Response.ok(jsonEngine.toJson(retn));
			return builder.build();
		} catch (Exception e) {
			// A failure whose message contains this nextTag text is answered as 200 with an empty
			// JSON object; any other failure, including an unparsable body, becomes
			// AdminException.
			if(e.getMessage() != null && e.getMessage().contains("A non-whitespace event found while calling nextTag")){
				return Response.ok("{}").build();
			}
			else{
				throw new AdminException(e);
			}
		}
	}
	
	/**
	 * Deploy a deployment definition
	 * 
	 * @param input bytes from client, which is a JSON string
	 * @param endPoint endpoint which should be used to do deployment
	 * @return JSON representation of result 
	 * @group MethodImplementation
	 */
	public Response deployPackage(InputStream input, EndpointProperty endPoint) {
		Response.ResponseBuilder builder = Response.status(Status.BAD_REQUEST);
		try {
			String deloymentFromClient = Utils.getUtf8StringFromBytes(Utils.readFromStream(input));
			CMDeployment deployment = jsonEngine.fromJson(deloymentFromClient, CMDeployment.class);
			// An invalid deployment is echoed back as the 400 body, so the client sees what it
			// sent.
			if(!deployment.validate()){
				return builder.entity(jsonEngine.toJson(deployment)).build();
			}
			// valueOf uses enum names, so "export" maps to EXPORT and "import" to IMPORT; an
			// unrecognised type throws and is rethrown below as AdminException.
			DeploymentType type = DeploymentType.valueOf(deployment.getType().toUpperCase());
			switch(type){
				case EXPORT:
					return exportPackage(deployment, endPoint);	
				case IMPORT:
					return importPackage(deployment);
				case UNKNOW:
					break;
			}
			// Reached only for UNKNOW, which gets the same 400 echo as a failed validation.
			builder = Response.status(Status.BAD_REQUEST).entity(jsonEngine.toJson(deployment));
		}catch (Exception e) {
			throw new AdminException(e);
		}
		return builder.build();
	}
	
	/**
	 * Export a deployment and trigger the export to run.
	 * 
	 * @param deployment deployment which needs to be exported
	 * @param endPoint endpoint which should be used to do deployment
	 * @return JSON representation of result
	 * @group MethodImplementation
	 */
	protected Response exportPackage(CMDeployment deployment, EndpointProperty endPoint) throws Exception{
		Response.ResponseBuilder builder;
		// ExportSpec.json is resolved relative to this class's package, and try-with-resources
		// closes the stream on every path.
		try (InputStream is = DeploymentService.class.getResourceAsStream("ExportSpec.json")) {
			String exportJson = Utils.getUtf8StringFromBytes(Utils.readFromStream(is));
			CMExport export = jsonEngine.fromJson(exportJson, CMExport.class);
			// For package "sales" the name is "sales_" followed by the current instant in ISO-8601
			// form, so exports of one package made at different instants get different names.
			export.setDefaultName(deployment.getPackageName()+"_"+Instant.now().toString());
			// Appends the archive name and the encryption-password options to the template's
			// option list.
			ExportService.populateExport(deployment, export);
			String retn = getCMExportService().add(export, "/adminFolder");
			JSONObject retnObject = new JSONObject(retn);
			// optInt returns 0 when "status" is missing, so a reply without a status counts as
			// failure and is returned as 400.
			int status = retnObject.optInt("status");
			if(status != Status.OK.getStatusCode()){
				builder =  Response.status(Status.BAD_REQUEST).entity(jsonEngine.toJson(retnObject));
			}
			else{
				String storeId = retnObject.optString("id");
				Object exportResult = null;
				// The stored spec is read back by its new id because run needs the search path the
				// store assigned.
				CMExport cmExport = getCMExportService().getByStoreId(storeId, endPoint);
				try{
					exportResult = run(cmExport.getSearchPath(),null);
					// On success the run output is added to the add reply under "JobRunResults"
					// and both are returned together.
					retnObject.put("JobRunResults", exportResult);
				}catch(Exception ex){
					// The nextTag failure returns the add reply without run results, still as 200;
					// any other run failure becomes AdminException.
					if(ex.getMessage().contains("A non-whitespace event found while calling nextTag")){
						return Response.ok(jsonEngine.toJson(retnObject)).build();
					}
					else{
						throw new AdminException(ex);
					}
				}
				builder = Response.ok(jsonEngine.toJson(retnObject));
			}
		}
		return builder.build();
	}
	
	/**
	 * Import a archived package and trigger a deployment to run.
	 * 
	 * @param deployment deployment which needs to be imported
	 * @return JSON representation of result
	 * @group MethodImplementation
	 */
	protected Response importPackage(CMDeployment deployment) throws Exception {
		Response.ResponseBuilder builder;
		try (InputStream is = DeploymentService.class.getResourceAsStream("ImportSpec.json")) {
			String exportJson = Utils.getUtf8StringFromBytes(Utils.readFromStream(is));
			CMImport cmImport = jsonEngine.fromJson(exportJson, CMImport.class);
			// Import follows the export flow but uses the ImportSpec.json template and
			// ImportService.populateImport.
			cmImport.setDefaultName(deployment.getPackageName()+"_"+Instant.now().toString());
			ImportService.populateImport(deployment, cmImport);
			String retn = getCMImportService().add(cmImport, "/adminFolder");
			JSONObject retnObject = new JSONObject(retn);
			int status = retnObject.optInt("status");
			if(status != Status.OK.getStatusCode()){
				builder =  Response.status(Status.BAD_REQUEST).entity(jsonEngine.toJson(retnObject));
			}
			else{
				String storeId = retnObject.optString("id");
				// Unlike export, the stored import spec is read back with a null endpoint.
				CMImport cmimport = getCMImportService().getByStoreId(storeId, null);
				Object exportResult = null;
				try{
					exportResult = run(cmimport.getSearchPath(),null);
					// Run output goes under "DeploymentResult" here rather than "JobRunResults".
					retnObject.put("DeploymentResult", exportResult);
				}catch(Exception ex){
					if(ex.getMessage().contains("A non-whitespace event found while calling nextTag")){
						return Response.ok(jsonEngine.toJson(retnObject)).build();
					}
					else{
						throw new AdminException(ex);
					}
				}
				builder = Response.ok(jsonEngine.toJson(retnObject));
			}
		}
		return builder.build();
	}
	/**
	 * Run a certain spec
	 * 
	 * @param specSearchPath path of to be run spec
	 * @param runOptions unused
	 * @return JSON representation of result 
	 * @group MethodImplementation
	 */
	@SuppressWarnings("unchecked")
	protected Object run(String specSearchPath, Map runOptions) throws Exception {
		BiBus biBus = BiBusUtils.getBiBus(request);
		JsonFactory factory = biBus.getJsonFactory();
		
		// A single option object with background set to the string "true" requests a background
		// run; the result is whatever the monitor service returns for that run.
		Map optionsItem = factory.createObject();
		optionsItem.put("background", "true");
		
		List options = factory.createArray();
		options.add(optionsItem);
		return biBus.monitorService.run(specSearchPath,options,null);
	}
}
