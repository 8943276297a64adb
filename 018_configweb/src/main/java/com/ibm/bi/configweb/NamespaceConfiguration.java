/*
 * Serves the REST endpoints under /namespaces that read and rewrite the authentication
 * configuration, which is kept as one XML string under the key "AAA.global" in the global
 * configuration scope. Read endpoints parse that XML into JSON through ConfigAAAXML2JsonConvertor.
 * Write endpoints turn provider JSON into XML instance fragments with ConfigAAAJson2XMLConvertor,
 * merge them into the current XML with XMLUtils or StartupXML, and store the whole string back
 * through setGlobalValue. Most endpoints first check the dynamicNamespaceEnabled flag, and the
 * mutating ones write audit entries at the start and at the outcome. Providers are tested either
 * remotely, by posting their converted XML to the content manager's test URL, or locally, by
 * running a batch command and reading the CSV file it writes.
 */
package com.ibm.bi.configweb;

import com.ibm.bi.config.IConfiguration;
import com.ibm.bi.config.RequestContext;
import com.ibm.bi.config.startupbridge.StartupXML;
import com.ibm.bi.config.util.ConfigAAAXML2JsonConvertor;
import com.ibm.bi.config.util.ConfigurationUtils;
import com.ibm.bi.config.util.XMLUtils;
import com.ibm.bi.configweb.utils.ConfigAAAJson2XMLConvertor;
import com.ibm.bi.configweb.utils.ConfigException;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.rs.CapabilitiesFilter;
import com.ibm.bi.rs.ICapabilitiesFilter;
import com.ibm.bi.rs.ITrustVerificationFilter;
import com.wordnik.swagger.annotations.Api;
import com.wordnik.swagger.annotations.ApiOperation;
import com.wordnik.swagger.annotations.ApiParam;
import com.wordnik.swagger.annotations.ApiResponse;
import com.wordnik.swagger.annotations.ApiResponses;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each public method carrying an HTTP verb annotation is one endpoint. The capability-filtered
 * endpoints use match ALL, so the caller must hold both listed capabilities, not just one of them.
 */
@Path("/namespaces")
@Api(value = "NamespaceConfiguration", description = "AAA Namespaces configuration APIs")
public class NamespaceConfiguration extends BaseConfigResource {
    private final static Logger LOG = LoggerFactory.getLogger(NamespaceConfiguration.class);
    /**
     * Starts as true, but both constructors overwrite it from ConfigurationUtils. Each endpoint
     * that tests this flag answers 403 FORBIDDEN while it is false.
     */
    protected boolean dynamicNamespaceEnabled = true;

    /**
     * Default constructor, using the default configuration.
     */
    public NamespaceConfiguration() {
        super();

        // Verify if Dynamic namespaces feature is enabled
        this.dynamicNamespaceEnabled = ConfigurationUtils.isDynamicNamespaceEnabled();
    } // constructor

    /**
     * Constructor using the passed-in configuration and authentication.
     * 
     * @param iConfig The configuration to use.
     * @param configAuth The authentication to use.
     */
    public NamespaceConfiguration(
        final IConfiguration iConfig,
        final ConfigAuthentication configAuth) {
        super(iConfig, configAuth);
        
        // Verify if Dynamic namespaces feature is enabled
        this.dynamicNamespaceEnabled = ConfigurationUtils.isDynamicNamespaceEnabled();
    } // constructor
    
    /**
     * Overrides the value read at construction; it affects only this instance.
     */
    public void setDynamicNamespaceEnabled(boolean isEnabled) {
    	this.dynamicNamespaceEnabled = isEnabled;	
    } // setDynamicNamespaceEnabled
  
    @ICapabilitiesFilter(match = CapabilitiesFilter.MatchType.ALL, capabilities = { "canUseUsersGroupsAndRolesTool", "canManageNamespaces" })
    @GET
    @Path("/authProviders")
    @Produces("application/json")
    @ApiOperation(httpMethod = "GET", value = "getAuthProviders", response = Response.class, notes = "Get all authentication providers configured for CA, or the provider by namespace id.")
    public Response getAuthProviders(
        @ApiParam(value = "namespace id for the authProvider", required = false) @QueryParam("nsid") String nsid
    ){
    	LOG.info("processing getAuthProviders() ");
    	Response response = null;		
		
		// The feature gate runs before any configuration is read, so a disabled feature gives 403
		// even when the settings are missing.
		if (!dynamicNamespaceEnabled) {
			LOG.error("The dynamic namespace feature is not enabled.");
			return buildFailedResponse(Response.Status.FORBIDDEN); 
		}
		
    	try {    		
            JsonArray result = null;
            // A blank value and the literal "myDefault" are both treated as settings not being
            // set, and both give a 500 with that message.
            String aaaSettings = this.configInst.getValue("AAA.global");
    		if (!StringUtils.isBlank(aaaSettings) && !aaaSettings.equals("myDefault")) {
    			LOG.debug("AAA in flipper: \n {}", aaaSettings);
    			
    			ConfigAAAXML2JsonConvertor convertor = new ConfigAAAXML2JsonConvertor(aaaSettings);
    			// A blank nsid returns every provider. Otherwise the single match is wrapped in a
    			// one-element array, so both cases share one JSON array shape, and
    			// testExistingCAMNamespace depends on that shape.
    			if(StringUtils.isBlank(nsid))
    				result = convertor.getAuthProviders();
    			else{
    				JsonObject provider = convertor.getAuthProvider(nsid);
    				// An unknown nsid returns 404 with no body before any response is built.
    				if(provider == null)
    					return Response.status(Response.Status.NOT_FOUND).build();
    					
    				result = new JsonArray();
    				result.add(provider);
    			}
    			
    			response = buildResponse(result);
    		}
    		else{
    			LOG.error("The AAA settings are not set.");
    			response = buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, "The AAA settings are not set.");
    		}			
		} catch(Exception e) {
			// Any failure in this block, such as XML the convertor cannot parse, becomes a 500
			// that carries the exception message.
			LOG.error("GET authProviders, nsid = {}, exception occurred:", nsid, e.getMessage());
			response = buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
		}
		     
		return response;
    }
        
    @ICapabilitiesFilter(match = CapabilitiesFilter.MatchType.ALL, capabilities = { "canUseUsersGroupsAndRolesTool", "canManageNamespaces" })
    @GET
    @Path("/authentication")
    @Produces("application/json")
   
    @ApiOperation(httpMethod = "GET", value = "getAuthentication", response = Response.class, notes = "Get authentication properties that apply to all authProviders.")
    public Response getAuthentication(){
    	LOG.info("processing getAuthentication() ");
    	Response response = null;		
		
		if (!dynamicNamespaceEnabled) {
			LOG.error("The dynamic namespace feature is not enabled.");
			return buildFailedResponse(Response.Status.FORBIDDEN); 
		}
		
		JsonObject result = new JsonObject();
		
		String aaaSettings = this.configInst.getValue("AAA.global");
		// Only the convertor's construction and its read sit in the try. A ConfigurationException
		// there returns 500 at once, while blank or "myDefault" settings give the "not set" 500
		// instead.
		if (!StringUtils.isBlank(aaaSettings) && !aaaSettings.equals("myDefault")) {
			ConfigAAAXML2JsonConvertor convertor;
			try {
				convertor = new ConfigAAAXML2JsonConvertor(aaaSettings);
				result = convertor.getAuthentication();
			} catch (ConfigurationException e) {
				return buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
			}
			response = buildResponse(result);
		}
		else{
			LOG.error("The AAA settings are not set.");
			response = buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, "The AAA settings are not set.");
		}	
		
		return response;
    }

    /**
     * Guarded by trust verification for the config service rather than by user capabilities. The
     * payload's XML replaces the whole AAA.global value; it is not merged.
     */
    @ITrustVerificationFilter(services = { "config-service" })
    @POST
    @Path("/trust/AAA")
    @Consumes("application/json")
    @Produces("application/json")
    @ApiOperation(value = "Set the AAA settings including auth settings and auth providers via trusted request", response = Response.class, notes = "Set AAA settings.\n\nSample payload:\n{ \r\n &nbsp;&nbsp;\"AAA.global\": &nbsp;&nbsp;&nbsp;&nbsp;\"<crn:parameter name=\\\"AAA\\\" opaque=\\\"true\\\">\r\n&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;<crn:value>...</crn:value>\r\n&nbsp;&nbsp;&nbsp;&nbsp;</crn:parameter>\"\r\n}\n", produces = "application/json")
    @ApiResponses(value = { @ApiResponse(code = 201, message = "Created"),
        @ApiResponse(code = 400, message = "Bad request"),
        @ApiResponse(code = 403, message = "Forbidden"),
        @ApiResponse(code = 500, message = "Internal server error") })
    public Response addNamespacesTrust(
        @ApiParam(value = "The AAA settings details", required = true) JsonObject objectIn
    ) {
        String endpoint = "POST /namespaces/trust/AAA";
        // From here on, each outcome is also audited as failed, exception or succeed, with the
        // HTTP status code written as text.
        logAuditInfo(endpoint, "is called", objectIn);
        
        if (!this.dynamicNamespaceEnabled) {
            LOG.error("The dynamic namespace feature is not enabled.");
            return buildFailedResponse(Response.Status.FORBIDDEN);
        }

        if (objectIn == null) {
            logAuditInfo(endpoint, "failed", "400", "Empty payload");
            return buildFailedResponseMsg(Response.Status.BAD_REQUEST, "Empty payload.");
        }
        String newaaasettings = objectIn.getString("AAA.global");
        // The new XML string is checked as a whole by StartupXML before anything is stored. A
        // payload that fails the check gets 400 and leaves AAA.global untouched.
        if (!StartupXML.getInstance().validateAAAXMLString(newaaasettings)) {
            logAuditInfo(endpoint, "failed", "400", "Invalid payload");
            return buildFailedResponseMsg(Response.Status.BAD_REQUEST, "Invalid payload.");
        }

        try {
            // Any failure while storing maps to 500. On success the reply is 201 with no body.
            this.setGlobalValue("AAA.global", newaaasettings);
        } catch (Exception e) {
            LOG.error("Exception occurred during adding namespaces.", e);
            logAuditInfo(endpoint, "exception", "500", e.getMessage());
            return buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
        }
        logAuditInfo(endpoint, "succeed", "201", "Created");
        return Response.status(Response.Status.CREATED).build();
    } // addNamespacesTrust

    @ICapabilitiesFilter(match = CapabilitiesFilter.MatchType.ALL, capabilities = { "canUseUsersGroupsAndRolesTool", "canManageNamespaces" })
    @POST
    @Path("/authProviders")
    @Consumes("application/json")
    @Produces("application/json")
    @ApiOperation(value = "Add new namespace instances",
                  response = Response.class,
                  notes = "Add namespace instances.\n\nSample payload:\n[ \r\n &nbsp;&nbsp;&nbsp;&nbsp;{ namespace 1 },\r\n&nbsp;&nbsp;&nbsp;&nbsp;{ namespace 2 }\r\n]\n",
                  produces = "application/json"
    )
    @ApiResponses(value = { @ApiResponse(code = 201, message = "Created"),
                            @ApiResponse(code = 400, message = "Bad request"),
                            @ApiResponse(code = 403, message = "Forbidden"),
    						@ApiResponse(code = 409, message = "Name Conflict"),
                            @ApiResponse(code = 500, message = "Internal server error") 
                            })
    public Response addNamespaces(
    	@ApiParam(value = "The namespace details", required = true) JsonArray objectIn
    ) {
		// Works in two passes over the array, so that every shape check and the conflict check
		// finish before any XML is built. Every failure returns before the single write, so a
		// rejected request leaves AAA.global unchanged.
		String endpoint = "POST /namespaces/authProviders";
		logAuditInfo(endpoint, "is called", objectIn);
		
		if (!dynamicNamespaceEnabled) {
			LOG.error("The dynamic namespace feature is not enabled.");
			return buildFailedResponse(Response.Status.FORBIDDEN); 
		}
		
		//validate the paylod.
		for (int i = 0; i < objectIn.size(); i++) {
			Object obj = objectIn.get(i);
			if (!(obj instanceof JsonObject)) {
				logAuditInfo(endpoint, "failed", "400", "Invalid payload");
				return buildFailedResponseMsg(Response.Status.BAD_REQUEST, "invalid payload. It should be JsonArray with JsonObjects");
			} 
			
			JsonObject jsonObj = (JsonObject) obj;
			if(StringUtils.isBlank(jsonObj.getString("name")) || StringUtils.isBlank(jsonObj.getString("id"))) {
				logAuditInfo(endpoint, "failed", "400", "Missing name or id in payload");
				return buildFailedResponseMsg(Response.Status.BAD_REQUEST, "missing name or id in payload");
			} 
			
		}
		
		// Read once and used twice: first for the conflict check, then as the base XML that the
		// new instances are appended to.
		String origAAASetting = this.getOriginalAAA();		
		//check if namespace exists.
		Map.Entry<String, String> pair = namespaceExisted(origAAASetting, objectIn);
		// For example, adding a namespace named "LDAP" when one already exists yields 409 with the
		// message "namespace with name = LDAP already exists."; a clash on id reports "id" instead
		// of "name".
		if(pair != null) {
			logAuditInfo(endpoint, "failed", "409", "Name conflict");
			return buildFailedResponseMsg(Response.Status.CONFLICT, "namespace with " + pair.getKey() + " = "  + pair.getValue()+" already exists.");
		}
		
		ArrayList<String> instancesInXML = new ArrayList<String>();
		for (int i = 0; i < objectIn.size(); i++) {
			Object obj = objectIn.get(i);
					
			JsonObject providerJson = (JsonObject) obj;
			// Second pass: class selects the XML shape for the provider, so a blank class is a 400
			// client error. A blank XML result from the convertor is a 500 server error.
			String providerClass = providerJson.getString("class");
			if (StringUtils.isBlank(providerClass)) {
				logAuditInfo(endpoint, "failed", "400", "The required entry \"class\" is missing from payload.");
				return buildFailedResponseMsg(Response.Status.BAD_REQUEST, "The required entry \"class\" is missing from payload.");
			}
			
			//construct and add instance		
			ConfigAAAJson2XMLConvertor convertor = this.getConvertor(providerJson);
			String xmlString = convertor.getProviderInXML(providerJson.getString("class"));
			if (StringUtils.isBlank(xmlString)) {
				logAuditInfo(endpoint, "failed", "500", "Server can't process this request.");
				return buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, "Failed to process this request.");
			}
			
			instancesInXML.add(xmlString);
		}
		
		// All new instances are appended in one call, so the stored value changes once for the
		// whole array, not once per element.
		String newaaasettings = XMLUtils.addNSInstancesToAAA(origAAASetting, instancesInXML);
		//update AAA.global
		try {
			this.setGlobalValue("AAA.global", newaaasettings);
		} catch (Exception e) {
			LOG.error("Exception occurred during adding namespaces.", e);
			logAuditInfo(endpoint, "exception", "500", e.getMessage());
			return buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
		}
		logAuditInfo(endpoint, "succeed", "201", "Created");
		return Response.status(Response.Status.CREATED).build();
	
	}// addNamespaces

    @ICapabilitiesFilter(match = CapabilitiesFilter.MatchType.ALL, capabilities = { "canUseUsersGroupsAndRolesTool", "canManageNamespaces" })
    @PUT
    @Path("/authProviders")
    @Consumes("application/json")
    @Produces("application/json")
    @ApiOperation(value = "Update an existing namespace", 
                  response = Response.class, 
                  notes = "Update authProvider instance.\n\nSample payload:\n{\n\t\"userLookup\": \"uid=${userID},ou=people\",\r\n\t\"connection\": \"server1:389\",\r\n\t\"baseDN\": \"o=norbevia.com\",\r\n\t\"name\": \"LDAP-MOD\"\n}\n", 
                  produces = "application/json")
    @ApiResponses(value = { @ApiResponse(code = 200, message = "Success"),
                            @ApiResponse(code = 400, message = "Bad request"),
                            @ApiResponse(code = 403, message = "Forbidden"),
                            @ApiResponse(code = 404, message = "Not Found"),
    						@ApiResponse(code = 409, message = "Name Conflict"),
                            @ApiResponse(code = 500, message = "Internal server error") })
    public Response updateAuthProvider(
        @ApiParam(value = "The namespace details", required = true) JsonObject objectIn ,
        @ApiParam(value = "namespace id for the authProvider", required = true) @QueryParam("nsid") String nsid
    ){
    	// The nsid appears in the audit endpoint text only for the "is called" entry; later
    	// entries use the bare endpoint.
    	String endpoint = "PUT /namespaces/authProviders";
        logAuditInfo(endpoint + "?nsid=" + nsid, "is called", objectIn);
        
		if (!dynamicNamespaceEnabled) {
			LOG.error("The dynamic namespace feature is not enabled.");
			return buildFailedResponse(Response.Status.FORBIDDEN); 
		}
		// Only a null or zero-length nsid is rejected here; any other value goes on to be looked
		// up as given.
		if(StringUtils.isEmpty(nsid)){
        	logAuditInfo(endpoint, "failed", "400", "Empty nsid");
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
		
		String aaaSettings = this.configInst.getValue("AAA.global");
		
		if(!StringUtils.isBlank(aaaSettings) && !aaaSettings.equals("myDefault")) {
			try{
			    //decrypt the AAA settings in XML, which will be used for properties that are not set.
			    ConfigAAAXML2JsonConvertor convertor = this.getAAAXML2JSONConvertor(aaaSettings, true);
			    JsonObject currentProvider = convertor.getAuthProvider(nsid);
			
			    if(currentProvider == null) {
			    	logAuditInfo(endpoint, "failed", "404", "Not Found");
	            	return Response.status(Response.Status.NOT_FOUND).build();
			    }
			    // A rename conflicts only with a provider that has a different id, and names are
			    // compared without regard to case. Renaming to "ldap-mod" fails if another
			    // provider is named "LDAP-MOD", but sending a provider's own current name passes.
			    if(objectIn.containsKey("name") && nameConflict(objectIn.getString("name"), nsid, convertor.getAuthProviders())){
			        logAuditInfo(endpoint, "failed", "409", "Name '" + objectIn.getString("name") + "' already exist.");
			    	return Response.status(Response.Status.CONFLICT).build();
			    }
		
			    //return failure, if keys read only exist in payload.
			    String badEntry = this.includeReadOnly(objectIn);
			    if(badEntry != null) {
			        logAuditInfo(endpoint, "failed", "400", "Invalid read only entry '" + badEntry + "'");
			    	return buildFailedResponseMsg(Response.Status.BAD_REQUEST, "Payload includes read only entry:" + badEntry);
			    }
			    
			    //build the updated provider XML from the current provider and the payload.
			    String updatedInstanceStr = getUpdatedAuthProviderXML(objectIn, currentProvider);
			    if (StringUtils.isBlank(updatedInstanceStr)) {
			    	logAuditInfo(endpoint, "failed", "500", "Failed to get updated auth provider in XML");
			    	return buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, "Server failed to generate author provider xml value for the payload.");
			    }
			    //remove auth provider that exists
			    String aaaSettingMod1 = convertor.removeAuthProvider(nsid);
			    
			    //add it with new payload
			    ArrayList<String> updatedInstanceInXML = new ArrayList<String>();
		        updatedInstanceInXML.add(updatedInstanceStr);
			    
				String newaaasettings = XMLUtils.addNSInstancesToAAA(aaaSettingMod1, updatedInstanceInXML);
				 //update AAA.global
				try {
					this.setGlobalValue("AAA.global", newaaasettings);
				} catch (Exception e) {
					logAuditInfo(endpoint, "exception", "500", e.getMessage());
					return buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
				}	
			} catch(ConfigException e) {
				logAuditInfo(endpoint, "exception", String.valueOf(e.getStatusCode()), e.getMessage());
				return buildFailedResponseMsg(e.getStatus(), e.getMessage());
			} catch(ConfigurationException e){
				logAuditInfo(endpoint, "exception", "500", e.getMessage());
				return buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
			}
			logAuditInfo(endpoint, "succeed", "200", "Updated");
			return Response.status(Response.Status.OK).build();			    
		}
		
		logAuditInfo(endpoint, "failed", "500", "The AAA settings are not set");
		return buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, "The AAA settings are not set");
    }
    
    /**
     * Protected, so a subclass can supply a different convertor. updateAuthProvider passes true
     * for toDecrypt so that it merges into readable values.
     */
    protected ConfigAAAXML2JsonConvertor getAAAXML2JSONConvertor(String aaaSettings, boolean toDecrypt) throws ConfigurationException {
    	return new ConfigAAAXML2JsonConvertor(aaaSettings, toDecrypt);
    }

    @ICapabilitiesFilter(match = CapabilitiesFilter.MatchType.ALL, capabilities = { "canUseUsersGroupsAndRolesTool", "canManageNamespaces" })
    @PUT
    @Path("/authentication")
    @Consumes("application/json")
    @Produces("application/json")
    @ApiOperation(value = "Update general properties for all namespaces",
                  response = Response.class,
                  notes = "Update authentication parametersSample payload:\n{ \n   \"advancedProperties\":{},\n   \"tenantBoundingSetMapping\":{ \"pattern\":\"\" },\n   \"inactivityTimeout\":\"3600\",\n   \"allowSessionSharing\":\"false\",\n   \"renewTCFlag\":\"primaryNamespace\",\n   \"tenantIdMapping\":{ \"pattern\":\"\" },\n   \"restrictAccessToCRN\":\"false\"\n}\n",
                  produces = "application/json"
    )
    @ApiResponses(value = { 
        @ApiResponse(code = 200, message = "Success"),
        @ApiResponse(code = 400, message = "Bad request"),
        @ApiResponse(code = 403, message = "Forbidden"),
        @ApiResponse(code = 500, message = "Internal server error") })
    public Response updateAuthentication(
        @ApiParam(value = "The properties of general authentication to ", required = true) JsonObject objectIn
    ){
		// Unlike the provider endpoints, this one writes no audit entries; it only logs.
		if (!dynamicNamespaceEnabled) {
			LOG.error("The dynamic namespace feature is not enabled.");
			return buildFailedResponse(Response.Status.FORBIDDEN); 
		}
		
		String aaaSettings = this.configInst.getValue("AAA.global");
		LOG.debug("AAA in flipper: \n {}", aaaSettings);
		
		if(!StringUtils.isBlank(aaaSettings) && !aaaSettings.equals("myDefault")) {
			try{
				// XMLUtils merges the payload into the authentication section of the current XML.
				// When it returns a blank string, the store step is skipped and the method still
				// answers 200.
				String newAAASettings = XMLUtils.updateAAAAuthentication(objectIn, aaaSettings);
				if (!StringUtils.isBlank(newAAASettings)) {
				 //update AAA.global
					try {
						this.setGlobalValue("AAA.global", newAAASettings);
					} catch (Exception e) {
						LOG.error("Exception occurred during updating Global.AAA in config service", e.getMessage());
						return buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
	
					}
				}
			} catch(ConfigurationException e) {
				LOG.error("Exception occurred during updating AAA authentication properties.", e);
				return buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, "Failed to update AAA XML with the payload.");
			}
			return Response.status(Response.Status.OK).build();
		}
		else{
			LOG.error("The AAA settings is not set.");
			// The not-set case returns a bare 500 with no message, unlike the read endpoints,
			// which include one.
			return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
		}
    }

	// Get updated xml value for the auth provider with full properties
	protected String getUpdatedAuthProviderXML(
		JsonObject objectIn,
	    JsonObject currentProvider
	) {
	    
		// Merges the payload first and then converts the merged provider. The one-argument
		// getConvertor passes false for bSkipEncrypt, and the provider's stored class decides the
		// XML shape.
		updateProviderJson(objectIn, currentProvider);
	    
	    //construct and add instance		
	    ConfigAAAJson2XMLConvertor convertor = this.getConvertor(currentProvider);
	    String xmlString = convertor.getProviderInXML(currentProvider.getString("class"));
	    
		return xmlString;
	}
	
	/**
	 * Only keys already present in currentProvider may be set. With currentProvider {class, name,
	 * baseDN}, a payload {name:"X"} replaces name, while {port:"389"} throws ConfigException
	 * naming "port". Entries handled before a bad key stay replaced, because the object is changed
	 * in place.
	 */
	public static void updateProviderJson(
		JsonObject objectIn,
	    JsonObject currentProvider
	) {
		//update the current auth provider with the key values in objectIn	     
	     Set<String> props = currentProvider.keySet();
	     for(Map.Entry<String, Object> entry : objectIn.entrySet()) {
	    	 String inKey = entry.getKey();
	    	 if(props.contains(inKey))
	    		 currentProvider.replace(inKey, entry.getValue());
	    	 else{
	    		 LOG.error("Authentication provider type, {}, doesn't support property: {} in payload.", currentProvider.getString("class"), inKey);
	    		 throw new ConfigException("Invalid entry,"+ inKey +" in payload.");
	    	 }
	     }
	}
	
	/**
	 * Keys that a client may not change through an update. Their order decides which one is
	 * reported when several are present.
	 */
	static String[] readOnlyKeys = new String[] {"id", "class", "oidc_idProviderType"}; 
	
	//return the parameter name, if found read only entry in the payload.
	protected String includeReadOnly(JsonObject objectIn) {
		// Returns the first match in readOnlyKeys order, so a payload holding both "class" and
		// "id" reports "id".
		for(String parmName : NamespaceConfiguration.readOnlyKeys) {
	    	if (objectIn.containsKey(parmName)) {
	    		return parmName;
	    	}
		}
		return null;
	}
	
	/**
	 * Skips the provider whose id equals nsid, so nsid must be non-null; updateAuthProvider
	 * ensures this by rejecting an empty nsid first. Each element is cast to JsonObject without a
	 * check.
	 */
	private boolean nameConflict(String name, String nsid, JsonArray authProviders) {
		for (int i = 0; i < authProviders.size(); i++) {
			JsonObject provider = (JsonObject) authProviders.get(i);
			if(!nsid.equals(provider.getString("id"))
				&& name.equalsIgnoreCase(provider.getString("name")))
			   return true;
		}
		return false;
	
	}
	
	/**
	 * The one-argument form always passes false for bSkipEncrypt; the two-argument form below lets
	 * convertToCAMPayload choose the value.
	 */
	protected ConfigAAAJson2XMLConvertor getConvertor(JsonObject providerJson) {
		return new ConfigAAAJson2XMLConvertor(providerJson, false);
	}
	
	protected ConfigAAAJson2XMLConvertor getConvertor(JsonObject providerJson, boolean bSkipEncrypt) {
		return new ConfigAAAJson2XMLConvertor(providerJson, bSkipEncrypt);
	}
	
	/**
	 * Returns the same key that the other endpoints read directly; addNamespaces takes its base
	 * settings from here.
	 */
	protected String getOriginalAAA() {
		return this.configInst.getValue("AAA.global");
	}
	
	/**
	 * nsList maps namespace name to id, and names are checked before ids. With an existing entry
	 * "LDAP" -> "ldap1", an entry {name:"AD", id:"ldap1"} returns ("id","ldap1"), while
	 * {name:"LDAP", id:"x"} returns ("name","LDAP"). The first clashing array element decides the
	 * result.
	 */
	private Map.Entry<String, String> namespaceExisted(String origAAASetting, JsonArray objectIn) {
		Map<String, String> nsList = XMLUtils.getNamespaceNameNId(origAAASetting);
		
		for (int i = 0; i < objectIn.size(); i++) {
			JsonObject jsonObj = (JsonObject) objectIn.get(i);
			String name = jsonObj.getString("name");
			String id = jsonObj.getString("id");
			if(nsList.containsKey(name)){
				LOG.error("found existing namespace with name, {}", name);
				return new AbstractMap.SimpleEntry<String,String>("name", name);
			}else if(nsList.containsValue(id)){
				LOG.error("found existing namespace, with id, {}", id);
				return new AbstractMap.SimpleEntry<String,String>("id", id);
			}
		}
		return null;		
	}
    	
    @ICapabilitiesFilter(match = CapabilitiesFilter.MatchType.ALL, capabilities = { "canUseUsersGroupsAndRolesTool", "canManageNamespaces" })
    @DELETE
    @Path("/authProviders")
    @ApiOperation(
        value = "Delete the given namespace instances.",
        notes = "Delete the given namespaces specified with nsid parameter. "
    )
    @ApiResponses(value = { 
        @ApiResponse(code = 204, message = "Deleted"),
        @ApiResponse(code = 400, message = "Bad request"),
        @ApiResponse(code = 403, message = "Forbidden"),
        @ApiResponse(code = 404, message = "Not Found"),
        @ApiResponse(code = 500, message = "Internal server error") })
    public Response deleteAuthProviders(
        @ApiParam(value = "The namespace id of the auth provider to delete", required = true) @QueryParam("nsid") String nsid
    ) throws Exception {
        // Checks run in this order: feature gate (403), empty nsid (400), the caller's own
        // namespace (403), blank settings (404), unknown nsid (404). Only after all of them is the
        // trimmed value stored.
        String endpoint = "DELETE /namespaces/authProviders";
        logAuditInfo(endpoint + "?nsid=" + nsid, "is called", "");
        
        if (!this.dynamicNamespaceEnabled) {
            LOG.error("The dynamic namespace feature is not enabled.");
            return buildFailedResponse(Response.Status.FORBIDDEN);
        }
        try {
        	
            if(StringUtils.isEmpty(nsid)){
            	logAuditInfo(endpoint, "failed", "400", "Empty nsid");
                return Response.status(Response.Status.BAD_REQUEST).build();
            }
            // Deleting the namespace through which the current caller signed in is refused with
            // 403.
            if (configAuth.authenticatedInNS(servletRequest, nsid)) {
            	logAuditInfo(endpoint, "failed", "403", "Not allowed to delete the namespace, " + nsid + ", that current user is authenticated in.");
            	return Response.status(Response.Status.FORBIDDEN).build();          	
            }
            String aaasettings = this.configInst.getValue("AAA.global");
            if (StringUtils.isBlank(aaasettings)) {
            	logAuditInfo(endpoint, "failed", "404", "The AAA settings are not set.");
                return Response.status(Response.Status.NOT_FOUND).build();
            }
           
            // A null result is treated as the namespace not being found, giving 404. Otherwise the
            // returned XML replaces the whole value.
            String newaaasettings = StartupXML.getInstance().deleteAuthProviders(aaasettings, nsid);
            if (newaaasettings == null) {
            	logAuditInfo(endpoint, "failed", "404", "Namespace '" + nsid + "' Not Found");
            	return Response.status(Response.Status.NOT_FOUND).build();          	
            }
            
            this.setGlobalValue("AAA.global", newaaasettings);
            
        } catch (Exception e) {
            // Any exception, including a failed store, becomes a bare 500. Success is 204 with no
            // body.
            LOG.error("deleteAuthProviders - exception:", e);
            logAuditInfo(endpoint, "exception", "500", e.getMessage());
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
        logAuditInfo(endpoint, "succeed", "204", "Deleted");
        return Response.noContent().build();
    }
    
    @ICapabilitiesFilter(match = CapabilitiesFilter.MatchType.ALL, capabilities = { "canUseUsersGroupsAndRolesTool", "canManageNamespaces" })
	@POST
	@Path("/test")
	@Consumes("application/json")
	@Produces("application/json")
	@ApiOperation(httpMethod = "POST", value = "testNamespaces", response = Response.class, notes = "<b>Test the specified namespaces.</b>\n\nSample payload:\n"
			+ "[\n"
			+ "&nbsp;&nbsp;{\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>id</b>\": \"LDAP\",\r\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>class</b>\": \"LDAP_AD\"\r\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;... ...\r\n"
			+ "&nbsp;&nbsp;}\n" + "]\n"
			+ "\nSample response:\n"
			+ "[\r\n"
			+ "&nbsp;&nbsp;{\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;\"id\":\"LDAP\",\r\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;\"status\":\"success\",\r\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;\"message\":\"Test succeed.\"\r\n"
			+ "&nbsp;&nbsp;}\n" + "]", produces = "application/json")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Tested"),
			@ApiResponse(code = 400, message = "Bad request"),
			@ApiResponse(code = 403, message = "Forbidden"),
			@ApiResponse(code = 500, message = "Internal server error") })
	public Response testCAMNamespaces(
			@ApiParam(value = "JSON", required = true) JsonArray objectIn) {
		// Converts every provider to its XML instance before any remote call. Any conversion
		// failure, including a ConfigException or a bad cast, is reported as 400.
		LOG.info("testCAMNamespaces() is called: /namespaces/test");
		Response response = null;
		JsonArray campayload = new JsonArray();
		try {
			campayload = this.convertToCAMPayload(objectIn);
		} catch (Exception e) {
			LOG.error("testCAMNamespaces - failed to parse input payload - ", e);
			return buildFailedResponse(Response.Status.BAD_REQUEST);		
		}
		
		try {
			// The test runs on the content manager, so a missing or unusable contentManager URL
			// gives 500 before anything is sent.
			String testurl = this.buildTestNSUrl();
			if(testurl == null) {
				LOG.error("testCAMNamespaces - Unable to get active cm url. Failed to test. ");
				return buildFailedResponse(Response.Status.INTERNAL_SERVER_ERROR);
			}
			
			// The converted array is posted to the test URL, and the Response returned by that
			// call becomes this method's reply as it is.
			response = this
					.createCAResourceAsJsonArray(testurl, campayload, true);
		} catch (Exception e) {
			response = buildFailedResponseMsg(
					Response.Status.INTERNAL_SERVER_ERROR, e.getMessage());
			LOG.error("testCAMNamespaces() - failed to test namespaces, " + e);
		}
		return response;
	}
    
    @ICapabilitiesFilter(match = CapabilitiesFilter.MatchType.ALL, capabilities = { "canUseUsersGroupsAndRolesTool", "canManageNamespaces" })
	@GET
	@Path("/test")
	@Produces("application/json")
	@ApiOperation(httpMethod = "GET", value = "testExistingCAMNamespace", response = Response.class, notes = "<b>Test the existing namespace specified by nsid.</b>\n\n\n" 
			+ "\nSample response:\n"
			+ "[\r\n"
			+ "&nbsp;&nbsp;{\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;\"id\":\"LDAP\",\r\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;\"status\":\"success\",\r\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;\"message\":\"Test succeed.\"\r\n"
			+ "&nbsp;&nbsp;}\n" + "]", produces = "application/json")
	@ApiResponses(value = { @ApiResponse(code = 200, message = "Tested"),
			@ApiResponse(code = 400, message = "Bad request"),
			@ApiResponse(code = 403, message = "Forbidden"),
			@ApiResponse(code = 404, message = "Not found"),
			@ApiResponse(code = 500, message = "Internal server error") })
	public Response testExistingCAMNamespace(
	    @ApiParam(value = "namespace id for the authProvider", required = true) @QueryParam("nsid") String nsid
    ) {
		LOG.info("testExistingCAMNamespace() is called: /namespaces/test?nsid={}", nsid);
		JsonArray objectIn = null;
		// Reuses getAuthProviders, so the feature gate, the 404 for an unknown nsid and the
		// not-set 500 all come from there. Any reply other than 200 is returned unchanged.
		Response response = this.getAuthProviders(nsid);
		if (response.getStatus() == 200) {
			objectIn = (JsonArray) response.getEntity();
			if (objectIn == null || objectIn.size() < 1) {
				return Response.status(Response.Status.NOT_FOUND).build();
			}
			JsonObject obj = objectIn.getObject(0);
			// Marks the stored provider as holding encrypted data, so that convertToCAMPayload
			// passes true for bSkipEncrypt when it builds the XML.
			obj.put("isDataEncrypted", true);
		}
		else {
			return response;
		}

		return this.testCAMNamespaces(objectIn);
	}
	
    
    /**
	 * Call Norbevia configuration command to test namespace.
	 * 
	 * @param objectIn the test namespace payload.
	 * @return Response the test result.
    */
	@POST
	@Path("/testcnfg")
	@Consumes("application/json")
	@Produces("application/json")
	@ApiOperation(httpMethod = "POST", value = "testNamespaces", response = Response.class, notes = "<b>Test the specified namespaces.</b>\n\nSample payload:\n"
			+ "{\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>namespaceID</b>\": \"LDAP\",\r\n"
			+ "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>username</b>\": \"testuid\",\r\n"
		    + "&nbsp;&nbsp;&nbsp;&nbsp;\"<b>password</b>\": \"testpwd\"\r\n"
			+ "\n}\n" + "\nSample response:\n"
			+ "{\r\n"
			+ "&nbsp;&nbsp;\"namespaceID\":\"LDAP\",\r\n"
			+ "&nbsp;&nbsp;\"result\":\"messages\"\r\n"
			+ "}", produces = "application/json")
	public Response testNamespacesCNFG(
			@ApiParam(value = "JSON", required = true) JsonObject objectIn) {
		LOG.debug("processing testNamespacesCNFG() with payload: {}",objectIn);
		
		Response response = null;		
		// Runs the test locally instead of through the content manager. While authentication is
		// enabled, only a caller who validates as system administrator passes; anyone else gets
		// 401.
		if(!this.dynamicNamespaceEnabled) {
			LOG.error("The dynamic namespace feature is not enabled.");
			return buildFailedResponse(Response.Status.FORBIDDEN);
		}
		
		try{	
			if(this.authEnabled && !this.configAuth.validateUserIdentityAsSysAdmin(servletRequest)){
				LOG.error("The user doesn't have permisson to test namespaces.");
				response = buildFailedResponse(Response.Status.UNAUTHORIZED);
				return response;
			}
			
			// The RequestContext is opened with the caller's user name and is closed automatically
			// when this block ends, including when the command throws.
			try (AutoCloseable context = RequestContext.open(this.configAuth.getUserName(servletRequest))) {			
				try {
					// Only exit code 0 builds a reply. callAAATestCommand returns -1 for an
					// unusable namespace id or a missing bin64 path.
					int res = callAAATestCommand(objectIn);
					if (res == 0) {
						String responsestr = loadCogconfigResponseCSV();
						LOG.error("testNamespaces - test result: {}", responsestr);
												
						JsonObject result = new JsonObject();
						// For example, a successful test of "LDAP" replies
						// {"namespaceID":"LDAP","result":<whole CSV text>}.
						result.put("namespaceID", objectIn.getString("namespaceID"));
						result.put("result", responsestr);
						
						response = this.buildResponse(result);
					}
					
				} catch (Exception e) {
					LOG.error("Failed to test namespacesw with excepiton: ", e);
					// A failure of the command or of reading its CSV file is reported as 500 with
					// the exception text.
					response = buildFailedResponseMsg(Response.Status.INTERNAL_SERVER_ERROR, "Exception when test namespace - " + e);
				}
			}
		} catch(Exception e){
			LOG.debug("exception handling testNamespaces", e);
			// Failures outside the command run, such as the identity check or opening the context,
			// are reported as 400.
			response = buildFailedResponseMsg(Response.Status.BAD_REQUEST, "Exception when test namespace - "  + e);
		}
		return response;	
	}
	
	protected boolean setGlobalValue(String keyname, String keyvalue) throws Exception {
		// A blank key returns false without writing anything.
		if(StringUtils.isBlank(keyname))
			return false;
		
		JsonObject result = new JsonObject();
		result.put(keyname, keyvalue);
		 // Update Config Service with the parameter values as a single transaction.
		ArrayList<Map.Entry<String, String>> pairs = new ArrayList<Map.Entry<String, String>>();
		// The key and its value are wrapped in a one-entry JSON object and flattened by KeyUtils
		// into key/value pairs; putMany then stores the pairs under the "global" scope.
		KeyUtils.harvestKeyValuesSkipACL(pairs, null, result);
		this.configInst.putMany("global", pairs);
		
		return true;
	}
	
	protected int callAAATestCommand(JsonObject inputObj) throws Exception{
		// Returns -1 without running anything when the id is missing, blank, or unsuitable as a
		// command argument, or when the bin64 path is blank. Otherwise it returns the process's
		// exit code.
		int retVal = 0;

		String nsID = "";
		if (inputObj != null) {
			nsID = inputObj.getString("namespaceID");
		}

		if (StringUtils.isBlank(nsID)) {
			LOG.error("callAAATestCommand - namespace ID is empty, nothing to test, return false.");
			return -1;
		}
		
		// Rejects ids that hold control characters or any of " & | < > ^ % !, which the batch
		// interpreter treats specially.
		if (!isPlainCommandArgument(nsID)) {
			LOG.error("callAAATestCommand - namespace ID contains characters that cannot be passed to the test command, return false.");
			return -1;
		}
		
		//*****************************************************************
		// Get install bin64 path
		//*****************************************************************
		String installbinpath = ConfigurationUtils.resolvePath("bin64");
		if (StringUtils.isBlank(installbinpath)) {
			LOG.error("callAAATestCommand - install bin64 path is empty, unable to test, return false.");
			return -1;
		}
		
		// Cogconfig cmd: cogconfig.bat -nolockcheck -test <NamespaceID>
		final String[] cmdargs = new String[] { installbinpath + "/cogconfig.bat", "-nolockcheck", "-test", nsID };
		LOG.error("callAAATestCommand - test command is: {}", cmdargs.toString());
		
		Process process = null;

		try {		
			process = Runtime.getRuntime().exec(cmdargs);

			// Sleeps 5 secs for each query
			final int pollIntervalMS = 5000;

			// Max # of tries (or req # polls); 1000 * pollIntervalMS
			final int maxTries = 1000;

			boolean alive = true;
			int tries = 0;
			
			//Polling... 1000 times, sleeping 5 secs for each query
			while (alive && tries < maxTries) {
				try {
					retVal = process.exitValue();
					alive = false;
					LOG.error("callAAATestCommand - return from process with exit code {}, tries = {}", retVal, tries);
				} catch (IllegalThreadStateException ex) {
					LOG.error("No response from the process , keep polling, This is attempt #{}", tries);
				}

				// Don't increment and sleep here unless it is going to
				// poll again.
				if (alive == false) {
					break;
				}
				tries++;

				Thread.sleep(pollIntervalMS);
			
			}			
			
			// Check if we maxed tries and the process isn't done yet
			if (tries >= maxTries) {
				LOG.error("callAAATestCommand - Unable to get response from test process, return false.");
				throw new RuntimeException("Unable to get response from test process");
			}
		} catch (Exception ie) {
			// Any failure, including an interrupted sleep, is rethrown as a RuntimeException that
			// wraps the cause, after the process is destroyed.
			LOG.error("callAAATestCommand - Unable to get response from test process with Exception.");
			if(process != null)
				process.destroy();
				
			throw new RuntimeException(ie);
		}
		finally{				
			// Runs on every path, including after a normal exit, so no child process outlives this
			// call.
			if (null != process) {
				process.destroy();
			}	
		}
		
		return retVal;
	}
	
	private static boolean isPlainCommandArgument(String arg) {
		// Scans every character. An empty string passes, but callers reject blank ids before
		// reaching this check.
		for (int i = 0; i < arg.length(); i++) {
			char c = arg.charAt(i);
			if (Character.isISOControl(c) || "\"&|<>^%!".indexOf(c) >= 0) {
				return false;
			}
		}
		return true;
	}
	
	protected String loadCogconfigResponseCSV() throws Exception{
		final String resStr;
		// Reads the CSV that the test command leaves under the logs directory, whole and as UTF-8.
		// A missing file raises RuntimeException; a read error is logged and rethrown, and
		// try-with-resources closes the stream either way.
		String absPath = ConfigurationUtils.resolvePath("logs/cogconfig_response.csv");
		
		File csvFile = new File(absPath);
		if (!csvFile.exists()) {
			throw new RuntimeException("The file " + absPath + " doesn't exist or unable to access.");
		}
		
		try (FileInputStream fis = new FileInputStream(csvFile)){		
			resStr = IOUtils.toString(fis, StandardCharsets.UTF_8.name());
		} catch (IOException ie) {
			LOG.error("exception reading file from '{}' ", absPath, ie);
			throw ie;
		}
		
		return resStr;
	}
	
	protected String buildTestNSUrl() {
		//build cm url
		String activeCMURL = this.configInst.getValue("contentManager");
		if(!StringUtils.isBlank(activeCMURL)) {
			LOG.debug("buildTestNSUrl - active cm url is: {}", activeCMURL);
			// On success the result is the host-port URL from ConfigurationUtils followed by
			// "/p2pd/cam/v1/test". An invalid URL falls through the else, so it logs both errors
			// before null is returned.
			URL cmhostporturl = ConfigurationUtils.getHostPortFromURL(activeCMURL);
			if(cmhostporturl != null) {
				return cmhostporturl.toString() + "/p2pd/cam/v1/test";
			}
			else
				LOG.error("buildTestNSUrl - active cm url {} is not valid.", activeCMURL);
				
		}
		
		LOG.error("buildTestNSUrl - Unable to get value for key '{}'", "contentManager");
		
		return null;
	}

	protected JsonArray convertToCAMPayload(JsonArray objectIn)
			throws ConfigException {
		// Builds one {"id","instance"} object per provider, in input order. A missing or
		// non-boolean isDataEncrypted counts as false, so bSkipEncrypt is false for that provider.
		JsonArray camPayload = new JsonArray();

		for (int i = 0; i < objectIn.size(); i++) {
			Object obj = objectIn.get(i);

			// Elements are cast without a check, so a non-object element throws
			// ClassCastException, which testCAMNamespaces reports as 400.
			JsonObject providerJson = (JsonObject) obj;
			String providerId = providerJson.getString("id");

			boolean bIsDataEncrypted = false;
			try {
				if (providerJson.containsKey("isDataEncrypted")) {
					bIsDataEncrypted = providerJson.getBoolean("isDataEncrypted");
				}
			} catch (Exception e) {
				LOG.error("convertToCAMPayload - the isDataEncrypted field has invalid value, ignore it.");
				bIsDataEncrypted = false;
			}
			ConfigAAAJson2XMLConvertor convertor = this.getConvertor(providerJson,
					bIsDataEncrypted);
			String xmlString = convertor.getProviderInXML(providerJson.getString("class"));
			if (StringUtils.isBlank(xmlString)) {
				LOG.error(
						"Config service failed to convert payload, {}, to XML string for this auth provider.",
						objectIn);
				// A single blank XML result aborts the whole conversion, so no partial array is
				// ever returned.
				throw new ConfigException(500, "Failed to convert payload to the format for the provider.");
			}

			JsonObject instJson = new JsonObject();
			instJson.put("id", providerId);
			instJson.put("instance", xmlString);
			camPayload.add(instJson);
		}

		return camPayload;
	}
}
