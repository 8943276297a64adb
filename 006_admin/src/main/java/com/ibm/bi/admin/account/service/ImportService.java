package com.ibm.bi.admin.account.service;

import com.norbevia.accman.jcam.crypto.CAMCryptoException;
import com.ibm.bi.admin.account.cmservice.CMClientService;
import com.ibm.bi.admin.account.cmservice.CMImportService;
import com.ibm.bi.admin.account.model.CMDeployment;
import com.ibm.bi.admin.account.model.CMImport;
import com.ibm.bi.admin.account.utilities.AccountMessageKeys;
import com.ibm.bi.admin.commons.contentclient.SoapBridgeClient;
import com.ibm.bi.admin.commons.exception.AdminException;
import com.ibm.bi.admin.commons.json.JsonEngine;
import com.ibm.bi.admin.commons.json.JsonEngineFactory;
import com.ibm.bi.admin.commons.model.CMQueryOption;
import com.ibm.bi.admin.commons.response.RetListData;
import com.ibm.bi.admin.commons.utilities.AdminLogger;
import com.ibm.bi.admin.commons.utilities.AdminLoggerFactory;
import com.ibm.bi.admin.commons.utilities.AdminUtil;
import com.ibm.bi.admin.commons.utilities.BiBusUtils;
import com.ibm.bi.admin.commons.utilities.EndpointProperty;
import com.ibm.bi.admin.commons.utilities.Utils;
import com.ibm.bi.admin.core.resources.UserCapabilities;
import com.ibm.bi.admin.crypto.utilities.NorbeviaEncryptionUtils;
import com.ibm.bi.json.JsonFactory;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rest.RESTClient;
import com.ibm.bi.rest.RESTClientFactory;
import com.ibm.bi.soap.services.BiBus;
import com.ibm.bi.soap.xml.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class ImportService implements ResourceService {
	private static final AdminLogger logger = AdminLoggerFactory.getLogger(ImportService.class);
	
	@Context
	protected HttpServletRequest m_request;
	@Context
	protected HttpServletResponse m_response;

	@Inject
	protected JsonEngine m_jsonEngine;	
	protected SoapBridgeClient m_soapBridgeClient;
	
	public void setImportServiceRequest(SoapBridgeClient soapBridgeClient, HttpServletRequest request) {
		this.m_soapBridgeClient = soapBridgeClient;
		m_request = request;

		// Covers instances built outside injection, which otherwise would have no JSON engine.
		if (m_jsonEngine == null) {
			m_jsonEngine = JsonEngineFactory.getDefaultEngine();
		}
	}
	
	//Get Client service
	protected CMClientService<CMImport> getCMImportService() {
		CMImportService importService = null;
		try {
			// The bridge client is created once from the request's BiBus and reused by later
			// calls. Any failure is wrapped in AdminException.
			if (m_soapBridgeClient == null) {
				m_soapBridgeClient = new SoapBridgeClient(BiBusUtils.getBiBus(m_request));
			}
			importService = new CMImportService(m_soapBridgeClient);
		} catch (Exception e) {
			throw new AdminException(e);
		}

		return importService;
	}
	

	@Override
	public Response listAll(CMQueryOption option, EndpointProperty endpointProperty) {
		Response.ResponseBuilder builder = null;

		List<CMImport> allDeployments = getCMImportService().listAll(option.getPid(), endpointProperty);
		RetListData<CMImport> retData = new RetListData<>(allDeployments);
		
		builder = Response.ok(m_jsonEngine.toJson(retData));
		return builder.build();
	}

	@Override
	public Response queryById(String id, EndpointProperty ep) {
		//get CMImport
		CMImport deployment = getCMImportService().getByStoreId(id,ep);

		if (deployment != null) {
			return Response.ok(m_jsonEngine.toJson(deployment)).build();
		}
		
		// A missing import object yields 204 rather than an error.
		return Response.noContent().build();
	}

	@Override
	public Response update(String id, InputStream body, EndpointProperty endPoint, UserCapabilities capabilities) {
		return null;
	}

	@Override
	public Response delete(String id, EndpointProperty endPoint) {
		// Only the id is set, which is all the delete call receives.
		CMImport deployment = new CMImport();
		deployment.setId(id);
		
		String retn = getCMImportService().delete(deployment);
		return Response.ok(retn).build();
	}

	@Override
	public Response create(InputStream body, String contextPath, EndpointProperty ep, UserCapabilities capabilities) {
		try {
			String exportDeployment = Utils.getUtf8StringFromBytes(Utils.readFromStream(body));	
			CMDeployment deployment = m_jsonEngine.fromJson(exportDeployment, CMDeployment.class);
			// A name that is missing or empty is rejected before any file is opened.
			if (deployment.getPackageName() == null || deployment.getPackageName().isEmpty()) {
				throw new AdminException(AccountMessageKeys.MISSING_NAME_ERROR);
			}
			
			//retrieve spec from deployment package
			String exportSpecRecord = getExportedSpecFromPackage(m_request, deployment.getPackageName(), deployment.getPassword());
			if (exportSpecRecord == null) {
				throw new IOException("No export record found in package: " + deployment.getPackageName());
			}
			
			//convert spec to json
			JSONArray optionJson = getDeploymentOptionsFromRecord(exportSpecRecord);
			
			// verify if the backup is complete CS backup or not
			if (!isCompleteCSBackup(optionJson)) {
				// Only complete content store backups are accepted here.
				throw new AdminException(AccountMessageKeys.ONLY_SUPPORT_PARTIAL_RETORE_MSG, deployment.getPackageName());
			}
			
			//create the import spec for the complete backup
			return createSpec(deployment, optionJson);
		} catch (JSONException | IOException| XMLStreamException e) {
			throw new AdminException(e);
		}

	}

	//create import specification
	private Response createSpec(CMDeployment deployment, JSONArray options) {
		Response.ResponseBuilder builder = Response.status(Response.Status.BAD_REQUEST);

		// The template is looked up relative to the package of DeploymentService, not of this
		// class.
		try (InputStream is = DeploymentService.class.getResourceAsStream("ImportSpec.json")) {
			//read json on default template
			String exportJson = Utils.getUtf8StringFromBytes(Utils.readFromStream(is));
			CMImport cmImport = m_jsonEngine.fromJson(exportJson, CMImport.class);
			
			//set basic arguments
			cmImport.setDefaultName(deployment.getPackageName() + "_" + Instant.now().toString());
			// This replaces the template's options with those read from the package, so it must
			// run before populateImport, whose appended entries would otherwise be discarded.
			cmImport.setOptions(options);
		
			//append other request arguments
			populateImport(deployment, cmImport);

			//CMImport persisit in CM
			String retn = getCMImportService().add(cmImport, "/adminFolder");

			JSONObject retnObject = new JSONObject(retn);
			builder = Response.ok(m_jsonEngine.toJson(retnObject));
		} catch (Exception ex) {
			throw new AdminException(ex);
		}

		return builder.build();
	}
	
	//restore package
	public Response restorePackage(String idofDeployment, EndpointProperty endPoint){
		try {
			//get CMImport
			BiBus biBus = BiBusUtils.getBiBus(m_request);
			JsonFactory factory = biBus.getJsonFactory();
			CMImport deployment = getCMImportService().getByStoreId(idofDeployment, endPoint);
			
			// background is true so it will do the restore task asynchronously if it is false, then it will happen synchronously
			Map backgroudOption = factory.createObject();
			backgroudOption.put("name", "background");
			backgroudOption.put("type", "monitorOptionBoolean");
			backgroudOption.put("value", "true");
			
			// preserveStoreIDs is set to false
			Map preserveStoreIDs = factory.createObject();
			preserveStoreIDs.put("name", "preserveStoreIDs");
			preserveStoreIDs.put("type", "deploymentOptionBoolean");
			preserveStoreIDs.put("value", "false");
			
			List options = factory.createArray();
			options.add(backgroudOption);
			options.add(preserveStoreIDs);
			
			//call BIBus API monitor run
			Object retn = biBus.monitorService.run(deployment.getSearchPath(), options, null);
			return Response.ok(m_jsonEngine.toJson(retn)).build();
		} catch(Exception e) {
			// Only failures carrying this parser text become an empty JSON reply. Every other
			// failure is wrapped in AdminException.
			if (e.getMessage() != null && e.getMessage().contains("A non-whitespace event found while calling nextTag")) {
				// the message does not have any value for us, so treat the call as successful
				return Response.ok("{}").build();
			} else {
				throw new AdminException(e);
			}
		}
	}
	
	//populate import default instance
	public static void populateImport(CMDeployment deployment, CMImport cmImport)throws JSONException {
		//-------------------------  populate arguments: recordingLevel, tenants, tenants conflict resolution, and password
		JSONObject recordingLevel = new JSONObject();
		recordingLevel.put("name", "recordingLevel");
		recordingLevel.put("type", "deploymentOptionAuditLevel");
		recordingLevel.put("value", "basic");
		cmImport.getOptions().add(recordingLevel);
		
		JSONObject tenants = new JSONObject();
		tenants.put("name", "tenants");
		tenants.put("type", "deploymentOptionStringArray");
		// An empty tenant list is sent rather than leaving the option out.
		tenants.put("value", new JSONArray());
		cmImport.getOptions().add(tenants);
		
		JSONObject tenantsContentConflictResolution = new JSONObject();
		tenantsContentConflictResolution.put("name", "tenantsContentConflictResolution");
		tenantsContentConflictResolution.put("type", "deploymentOptionResolution");
		tenantsContentConflictResolution.put("value", "keep");
		cmImport.getOptions().add(tenantsContentConflictResolution);
		
		//set password, if not, use 1
		if (deployment.getPassword() != null && !deployment.getPassword().isEmpty()) {
			JSONObject password = new JSONObject();
			password.put("name", "archiveEncryptPassword");
			password.put("type", "deploymentOptionAnyType");
			password.put("value", String.format("<credential><password>%s</password></credential>", XMLUtils.escapeAttribute(deployment.getPassword())));
			cmImport.getOptions().add(password);
		} else {
			JSONObject password = new JSONObject();
			password.put("name", "archiveEncryptPassword");
			password.put("type", "deploymentOptionAnyType");
			password.put("value", String.format("<credential><password>%s</password></credential>", "1"));
			cmImport.getOptions().add(password);
		}
	}

	
	//get the status of restore task by checking the history of the restore task
	public Response getStatus(String storeIdOfDeployment, EndpointProperty ep) {
		Response.ResponseBuilder builder = null;
		try {
			//get the deployement details message
			BiBus biBus = BiBusUtils.getBiBus(m_request);
			// Detail messages sit one level below the history objects queried next.
			String detailsMessagePath = getPathOfHistoryDetails(storeIdOfDeployment) + "/deploymentDetail";
			
			List<String> properties = new ArrayList<String>();
			properties.add("message");
			List history = biBus.contentManager.query(detailsMessagePath, properties, null, null);
			//get the status of restore as well
			String statusPath = getPathOfHistoryDetails(storeIdOfDeployment);
			// The list is reused, so the second query asks only for status and creationTime.
			properties.clear();
			properties.add("status");
			properties.add("creationTime");
			List status = biBus.contentManager.query(statusPath,properties, null , null);
			
			JSONObject finalStatus = new JSONObject();
			finalStatus.put("status", status);
			finalStatus.put("historyMessage", history);

			// get CMImport by Id
			CMImport cmImport = getCMImportService().getByStoreId(storeIdOfDeployment,ep);
					
			// set packagename into JSONObject
			String packageName = getPackageName(cmImport.getOptions());
			finalStatus.put("packageName",packageName);
			
			builder = Response.ok(m_jsonEngine.toJson(finalStatus));
		} catch (Exception e) {
			throw new AdminException(e);
		}
		return builder.build();
	}

	//get history path of restore task
	protected String getPathOfHistoryDetails(String storeIdOfImport) {
		// For example, an id whose search path is P gives "P/history".
		return AdminUtil.getSearchPathFromId(storeIdOfImport) + "/history";
	}

	/**
	 * @param options
	 * @return package name of package for restore processs.
	 */
	private String getPackageName(JSONArray options) {
		Iterator<JSONObject> iter = options.iterator();
		String packageName = null;
		// The scan does not stop early, so the last "archive" option wins. The result is null if
		// there is none.
		while (iter.hasNext()) {
			JSONObject option = iter.next();
			String name = option.optString("name");

			if ("archive".equalsIgnoreCase(name)) {
				packageName = option.optString("value");
			}
		}
		return packageName;	
	}
	
	/**
	 * @param options
	 * @return true if this is a full CS backup and otherwise false.
	 */
	protected boolean isCompleteCSBackup(JSONArray options) {
		// The first "entireContentStoreSelect" option decides. A spec without one counts as
		// partial.
		Iterator<JSONObject> iter = options.iterator();
		while (iter.hasNext()) {
			JSONObject object = iter.next();
			if (object.optString("name").equalsIgnoreCase("entireContentStoreSelect")) {
				return object.optBoolean("value");
			}
		}
		return false;
	}

	/**
	 * @param record
	 * @return JSONArray of Soap type to read the spec
	 * @throws XMLStreamException
	 * @throws JSONException
	 */
	protected JSONArray getDeploymentOptionsFromRecord(String record) throws XMLStreamException, JSONException {
		// set submitted xmlns tags to the deploymentOption.
		String xmlValue = record;
	
		// If either tag is missing, indexOf gives -1 and substring throws. "</options>" is 10
		// characters long, so end points just past the closing tag.
		int start = xmlValue.indexOf("<options");	
		int end = (xmlValue.lastIndexOf("</options") + "</options>".length());
		String optionValue = xmlValue.substring(start, end);
			
		//update the options with request time xmlnes
		String xmlnes =  "<options xmlns:SOAP-ENC=\"http://schemas.xmlsoap.org/soap/encoding/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" " + 
				"xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:bus=\"http://developer.norbevia.com/schemas/bibus/3/\" xmlns:cm=\"http://developer.norbevia.com/schemas/bibus/3/\"";
		// This rewrites every occurrence of "<options", including any nested element whose name
		// starts that way.
		String value = optionValue.replace("<options", xmlnes);
	
		//convert the out backup specification to JSON Array of Soap, and then use the fetched string to get the their optionValue
		//read value into json Array
		Object objectJson = BiBusUtils.toJsonFromSoapType(value, "optionArray");
		return new JSONArray(objectJson.toString());
	}

	//get deployement path
	protected String getDeploymentPath( HttpServletRequest servletRequest) {
		//call configuration/keys/{key}
		try (RESTClient client = RESTClientFactory.getInstance().getClient(servletRequest)) {
			JsonObject path = client.getResource("/bi/v1/configuration/keys/deploymentPath", "application/json");
			String deploymentPath = path.getString("deploymentPath");
			// A null, empty or "myDefault" setting falls back to install.dir plus "/deployment".
			// If that system property is unset, the result starts with the text "null".
			if ((deploymentPath == null)||(deploymentPath.isEmpty()) || "myDefault".equalsIgnoreCase(deploymentPath)) {
				String installDir = System.getProperty("install.dir");
				deploymentPath = installDir + "/deployment" ;
			}
			return deploymentPath;
		}catch (IOException e) {
			throw new AdminException(e);
		}
	}

	//need to read the exporspec
    public String getExportedSpecFromPackage(HttpServletRequest servletRequest,String packageName,String password) throws IOException{
    	String deploymentPath = getDeploymentPath(servletRequest);
        String filePath = deploymentPath.concat(File.separator + packageName + ".zip");
        String basePath = new File(deploymentPath).getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
        	basePath = basePath + File.separator;
        }
        // Rejects a package name whose resolved file falls outside the deployment directory. The
        // trailing separator added above keeps a sibling such as "/opt/deployment2/x.zip" from
        // passing a prefix check against "/opt/deployment".
        if (!new File(filePath).getCanonicalPath().startsWith(basePath)) {
        	throw new IOException("Invalid package name: " + packageName);
        }
        try (ZipFile zipFile = new ZipFile(filePath)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry.isDirectory()) {
                	continue;
                }
                String name=entry.getName();
                //read exportRecord file from zip
                if (name.contains("exportRecord")) {
                	// Encrypted records need the caller's password. Plain ones are returned as
                	// read.
                	if(entry.getName().contains("Encrypt")) { 
                		//if it is encrypt then it is not the decrypted specification and therefore we go and get decrypt file and decrypt it ourselves
                		try (InputStream stream = zipFile.getInputStream(entry)) {
	                		return decryptSpecEx(stream, password);
                		}
                	} else {
                		return IOUtils.toString(zipFile.getInputStream(entry));
                	}
                }
            }
        }
		
		// Reached when the archive has no matching entry, so callers get null rather than an
		// exception.
		return null;
    }
    
    //decrpyt spec
    protected String decryptSpec(InputStream stream) throws IOException, UnsupportedEncodingException {
		//read file to byte
    	byte[] bytes = AdminUtil.readFromStream(stream);
		String fileString = AdminUtil.getUtf8StringFromBytes(bytes);              	    		
		//decrypt exportRecord file and get the deployment spec
		return NorbeviaEncryptionUtils.decrypt(fileString);
    }
    
    //decrpyt spec using provided password
    protected String decryptSpecEx(InputStream input, String password) {
		byte[] bytes = null;
		try {
		    // The password is encrypted before being used as the key for the deployment file.
		    String passpin = NorbeviaEncryptionUtils.encrypt(password);
			bytes = NorbeviaEncryptionUtils.decryptDeploymentFile(passpin, input);
		} catch (CAMCryptoException | IOException e ) {
			logger.error(e.getMessage(), e);
		    throw new AdminException(AccountMessageKeys.PASSWORD_ERROR);
		}
		return new String(bytes);
    }
}
