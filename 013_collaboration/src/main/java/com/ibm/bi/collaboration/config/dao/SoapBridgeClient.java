/*
 * Stores collaboration provider configurations as resource objects reached through ContentManager
 * and turns them back into JSON configs for callers. Create and update pick a ProviderConfigurator
 * by the config's _type, which validates the config and splits it into a specification string kept
 * on the resource and, when that provider type has credentials, a credential string kept in a
 * child credential object. Reads query resources, parse the specification JSON, add bookkeeping
 * fields such as _id, _self, _permission and the raw store object, then merge in credential
 * properties, masked when the client was built with masking on. Create and update finish by
 * re-reading the stored resource, so the caller gets back what the store now holds.
 */
package com.ibm.bi.collaboration.config.dao;

import com.ibm.bi.collaboration.config.ProviderConfigurator;
import com.ibm.bi.collaboration.config.ProviderConfiguratorFactory;
import com.ibm.bi.collaboration.utilities.JsonPayloadUtils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.soap.restful.ContentManager;

import java.io.IOException;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of CMConfig client API using SOAP Bridge.
 */
public class SoapBridgeClient implements CMConfigClient {

    private static final Logger LOGGER = LoggerFactory.getLogger(SoapBridgeClient.class);
    
    /**
     * Keys this class writes into every returned config, next to the fields parsed from the stored
     * specification.
     */
    private static final String CONFIG_COUNT = "count";
    private static final String CONFIG_ID = "_id";
    private static final String CONFIG_SELF = "_self";
    private static final String CONFIG_DISABLED = "_disabled";
    private static final String CONFIG_HIDDEN = "_hidden";
    private static final String CONFIG_PERMISSION = "_permission";
    private static final String CONFIG_TYPE = "_type";
    private static final String CONFIG_CM_OBJECT = "_cmObject";
    /**
     * Prefix of the _self link; the resource id is appended, so id abc gives
     * v1/collaboration/config/providers/abc.
     */
    private static final String PROVIDERS_PATH = "v1/collaboration/config/providers/";

 // constants for Norbevia SOAP API
    
    private static final String EXISTING_CONFIG_ID = "_existingConfigId";
    
    /**
     * Permission sets checked by convertPermissions; PERMISSIONS_FULL is created here and both
     * sets are filled in the static block below.
     */
    private static final JsonArray PERMISSIONS_FULL = new JsonArray();
    private static final JsonArray PERMISSIONS_READ;
    /**
     * Values reported under _permission in a returned config.
     */
    private static final String FULL_PERMISSION = "full";
    private static final String READ_PERMISSION = "read";
    private static final String DENY_PERMISSION = "deny";
    
    /**
     * CM_CLASS_* name object classes and CM_PROP_* name the properties read from or written to the
     * store.
     */
    private static final String CM_CLASS_RESOURCE = "resource";                                                                 
    private static final String CM_CLASS_CREDENTIAL = "credential";
    private static final String CM_PROP_CREDENTIALS = "credentials";
    private static final String CM_PROP_ID = "id";
    private static final String CM_PROP_OBJECTS = "objects";
    private static final String CM_PROP_RESOURCE_TYPE = "resourceType";
    private static final String CM_PROP_SPECIFICATION = "specification";
    private static final String CM_PROP_TYPE = "type";
    private static final String CM_PROP_CREATION_TIME = "creationTime";
    private static final String CM_PROP_MODIFICATION_TIME = "modificationTime";
    private static final String CM_PROP_OWNER = "owner";
    private static final String CM_PROP_HIDDEN = "hidden";
    private static final String CM_PROP_SHOWN = "shown";
    private static final String CM_PROP_DISABLED = "disabled";
    private static final String CM_PROP_PERMISSIONS = "permissions";
    private static final String CM_PROP_DEFAULT_DESCRIPTION = "defaultDescription";
    private static final String CM_PROP_TENANT_ID = "tenantID";
        
    /**
     * Root search path; the two query paths below select resource children whose resourceType
     * matches, so COLLAB_TESTS returns only collaborationTest resources.
     */
    private static final String NORBEVIA_NAMESPACE = "CAMID(\":\")";                                                                    
    private static final String COLLAB_PROVIDERS = NORBEVIA_NAMESPACE + "/" + "resource" + "[@" + CM_PROP_RESOURCE_TYPE + "=" + "'collaborationProvider'" + "]"; 
    private static final String COLLAB_TESTS = NORBEVIA_NAMESPACE + "/" + "resource" + "[@" + CM_PROP_RESOURCE_TYPE + "=" +"'collaborationTest'" + "]";
    /**
     * resourceType values written on create; the isTest flag chooses between them, and update
     * copies whichever one the resource already has.
     */
    private static final String COLLABORATION_PROVIDER = "collaborationProvider";
    private static final String COLLABORATION_TEST = "collaborationTest";
    
    /**
     * Action passed to contentManager.add for both new resources and new credentials.
     */
    private static final String UPDATE_ACTION_REPLACE = "replace";
    
    /**
     * The brief list is used for listing and for the existence check in update; the detailed list
     * adds creationTime, defaultDescription and tenantID but leaves out resourceType.
     */
    private static final JsonArray RESOURCE_PROPERTIES_BRIEF;
    private static final JsonArray RESOURCE_PROPERTIES_DETAILED;
    /**
     * Query options for single-provider reads, asking for the owner's id and defaultName as a
     * referenced property; parsed anew on each call.
     */
    private static final String OWNER_QUERY_OPTIONS 
        = "{refProps:[{refPropName:owner, properties:[id,defaultName]}]}";
    /**
     * Credential queries fetch only the id, needed to update the credential in place, and the
     * credentials string handed to the configurator.
     */
    private static final JsonArray REQUIRED_CREDENTIAL_PROPERTIES;

    static {

        // Five rights for full access; convertPermissions maps a resource holding all five to
        // full.
        PERMISSIONS_FULL.add("execute");
        PERMISSIONS_FULL.add("read");
        PERMISSIONS_FULL.add("setPolicy");
        PERMISSIONS_FULL.add("traverse");
        PERMISSIONS_FULL.add("write");

        // Three rights for read access, a subset of the full set, so full is tested first.
        PERMISSIONS_READ = new JsonArray();
        PERMISSIONS_READ.add("execute");
        PERMISSIONS_READ.add("read");
        PERMISSIONS_READ.add("traverse");

        RESOURCE_PROPERTIES_BRIEF = new JsonArray( Arrays.asList( 
            new String[] {
                CM_PROP_ID,
                CM_PROP_SPECIFICATION,
                CM_PROP_MODIFICATION_TIME,
                CM_PROP_RESOURCE_TYPE,
                CM_PROP_OWNER,
                CM_PROP_HIDDEN,
                CM_PROP_SHOWN,
                CM_PROP_DISABLED,
                CM_PROP_PERMISSIONS
            } ) );
        
        RESOURCE_PROPERTIES_DETAILED = new JsonArray( Arrays.asList( 
            new String[] {
                CM_PROP_ID,
                CM_PROP_SPECIFICATION,
                CM_PROP_MODIFICATION_TIME,
                CM_PROP_CREATION_TIME,
                CM_PROP_OWNER,
                CM_PROP_HIDDEN,
                CM_PROP_SHOWN,
                CM_PROP_DISABLED,
                CM_PROP_PERMISSIONS,
                CM_PROP_DEFAULT_DESCRIPTION,
                CM_PROP_TENANT_ID
            } ) );
        
        REQUIRED_CREDENTIAL_PROPERTIES = new JsonArray( Arrays.asList(  
            new String[] {
                CM_PROP_ID,
                CM_PROP_CREDENTIALS
            } ) );

    }

    /**
     * maskCredentials is passed to addCredentialProperties on every read; the two-argument
     * constructor leaves it false.
     */
    private final ContentManager contentManager;
    
    private ProviderConfiguratorFactory configuratorFactory;
    private boolean maskCredentials;
    
    public SoapBridgeClient( ContentManager cm, ProviderConfiguratorFactory cf ) {
        contentManager = cm;
        configuratorFactory = cf;
        maskCredentials = false;
    }
    
    public SoapBridgeClient( ContentManager cm, ProviderConfiguratorFactory cf, boolean mask ) {
        contentManager = cm;
        configuratorFactory = cf;
        maskCredentials = mask;
    }

    /**
     * Holds nothing that needs releasing, so closing does nothing.
     */
    @Override
    public void close() {
    }

    @Override
    public JsonArray getConfiguredProviders( boolean isTest ) throws Exception {

        // Each resource kept in the list costs one more query, for its credential, inside
        // getProviderCredentials.
        JsonArray resources = getCollaborationResources( RESOURCE_PROPERTIES_BRIEF, isTest );
        JsonArray configuredProviders = new JsonArray();
        for ( int i = 0; i < resources.size(); ++i ) {

            JsonObject cmResource = resources.getObject( i );
            // Skips resources not marked shown and those with no permissions; a resource whose
            // specification is missing or unparsable yields null from convertCMResource and is
            // left out rather than failing the whole list.
            if ( cmResource.getBoolean( CM_PROP_SHOWN )  && ! isDenied( cmResource ) ) {
                JsonObject config = convertCMResource( cmResource );
                if ( config != null ) {
                    getProviderCredentials( cmResource, config );
                    configuredProviders.add( config );
                }
            }

        }

        return configuredProviders;
        
    }

    @Override
    public JsonObject getProviderConfiguration( String id ) throws Exception {
        
        JsonObject options = JsonObject.parseString( OWNER_QUERY_OPTIONS, false );
        JsonObject cmResource = getCMObject( id, RESOURCE_PROPERTIES_DETAILED, options );
        // Null means no object matched the id.
        if ( cmResource == null ) {
            return null;
        }
        
        JsonObject config = convertCMResource( cmResource );
        if ( config != null ) {
            getProviderCredentials( cmResource, config );
        }
        
        return config;
        
    }

    @Override
    public JsonObject createProviderConfiguration( JsonObject config, boolean isTest ) throws Exception {
        // An unknown provider type throws IllegalArgumentException here, and validate runs before
        // anything is written to the store.
        String providerType = JsonPayloadUtils.getString( config, CONFIG_TYPE, true );
        ProviderConfigurator providerConfigurator = getProviderConfigurator( providerType );
        providerConfigurator.validate( config );

        String specification = providerConfigurator.toCMSpecification( config );
        // The resource must exist before its credential, because the credential is added under the
        // resource's storeID path.
        JsonObject resource = createCollaborationResource( specification, isTest );

        if ( providerConfigurator.hasCredentials() ) {
            // Only for test configs that name an existing config and contain credential
            // placeholders: the existing config's credential is read and its values replace the
            // placeholders before the credential string is built.
            if ( isTest && config.containsKey( EXISTING_CONFIG_ID ) &&
                 providerConfigurator.findCredentialPlaceholders( config ) ) {
                // need to copy some credentials from existing config
                JsonObject cmCredential = getResourceCredential( config.getString( EXISTING_CONFIG_ID ) );
                providerConfigurator.replaceCredentialPlaceholders( config, cmCredential );
            }
            String credentials = providerConfigurator.toCMCredentials( config );
            // A null credential string means there is nothing to store, so no credential child is
            // created.
            if ( credentials != null ) {
                createCredential( resource, credentials );
            }
        }

        String resourceId = resource.getString( CM_PROP_ID );
        // Re-reads the new resource so the result carries the same added fields and credential
        // properties as a normal read.
        return getProviderConfiguration( resourceId );
    }

    @Override
    public JsonObject updateProviderConfiguration( String id, JsonObject config ) throws Exception {
        String providerType = JsonPayloadUtils.getString( config, CONFIG_TYPE, true );
        ProviderConfigurator providerConfigurator = getProviderConfigurator( providerType );
        providerConfigurator.validate( config );

        String specification = providerConfigurator.toCMSpecification( config );
        // Throws IllegalArgumentException when no resource has this id; the resourceType is kept,
        // so an update never turns a test resource into a provider resource or back.
        JsonObject resource = updateCollaborationResource( id, specification );

        if ( providerConfigurator.hasCredentials() ) {
            String credentials = providerConfigurator.toCMCredentials( config );
            if ( credentials != null ) {
                // Falls back to creating the credential when the resource has none yet.
                updateCredential( resource, credentials );
            }
        }

        String resourceId = resource.getString( CM_PROP_ID );
        return getProviderConfiguration( resourceId );
    }

    @Override
    public JsonObject deleteProviderConfiguration( String id ) throws Exception {

        // Deletes with force and recursive both set; the count returned by the store is wrapped as
        // an object with a single count field.
        Long count = contentManager.delete( id, buildDeleteOptions() );
        
        JsonObject response = new JsonObject();
        response.put( CONFIG_COUNT, count );
        return response;
    }
    
// helpers
    
    private boolean isDenied( JsonObject cmResource ) {
        // Missing or empty permissions count as denied, which hides such resources from the
        // provider list.
        JsonArray permissions = cmResource.getArray( CM_PROP_PERMISSIONS );
        if ( permissions == null || permissions.isEmpty() ) {
            return true;
        } else {
            return false;
        }
    }

    private String convertPermissions( JsonObject cmResource ) {
        JsonArray permissions = cmResource.getArray( CM_PROP_PERMISSIONS );
        // Checks the larger set first: execute, read, traverse gives read, while read and write
        // alone give deny.
        if ( permissions.containsAll( PERMISSIONS_FULL ) ) {
            return FULL_PERMISSION;
        } else if ( permissions.containsAll( PERMISSIONS_READ ) ) {
            return READ_PERMISSION;
        } else {
            return DENY_PERMISSION;
        }
    }
    
// CM SOAP API operations
    
    private JsonArray getCollaborationResources( JsonArray cmProperties, boolean isTest ) throws Exception {

        JsonObject options = null;  // default
        boolean useCache = false;
        // Every query in this class passes useCache false.
        String path = isTest ? COLLAB_TESTS : COLLAB_PROVIDERS;
        JsonObject response = contentManager.query( path, cmProperties, options, useCache );
        
        return response.getArray( CM_PROP_OBJECTS );
    }
    
    private JsonObject getCMObject( String cmId, JsonArray cmProperties, JsonObject options ) throws Exception {
        
        boolean useCache = false;
        // Wraps the id as a storeID path, which rejects ids containing a double quote.
        String searchPath = storeIdPath( cmId );
        JsonObject response = contentManager.query( searchPath, cmProperties, options, useCache );
        JsonArray array = response.getArray( CM_PROP_OBJECTS );
        if ( array != null && ! array.isEmpty() ) {
            // Only the first matching object is used.
            return array.getObject( 0 );
        }
        
        return null;
        
    }
    
    private JsonObject createCollaborationResource( String specification, boolean isTest ) throws Exception {
    	// New resources are added directly under the namespace root.
    	String parentPath = NORBEVIA_NAMESPACE;
        String resourceType = isTest ? COLLABORATION_TEST : COLLABORATION_PROVIDER;
        JsonObject resourceProps = new JsonObject();
        resourceProps.put( CM_PROP_TYPE, CM_CLASS_RESOURCE );
        resourceProps.put( CM_PROP_RESOURCE_TYPE, resourceType );
        resourceProps.put( CM_PROP_SPECIFICATION, specification );
        return contentManager.add( parentPath, null, resourceProps, UPDATE_ACTION_REPLACE );
    }
    
    private JsonObject updateCollaborationResource( String cmId, String specification ) throws Exception {
        
        // Reads the current resource first, both to fail early on a bad id and to learn its
        // resourceType.
        JsonObject existingResource = getCMObject( cmId, RESOURCE_PROPERTIES_BRIEF, null );
        if ( existingResource == null ) {
            throw new IllegalArgumentException( "Resource not found: " + cmId );
        }
        JsonObject resourceProps = new JsonObject();
        resourceProps.put( CM_PROP_TYPE, CM_CLASS_RESOURCE );
        resourceProps.put( CM_PROP_RESOURCE_TYPE, existingResource.getString( CM_PROP_RESOURCE_TYPE ) );
        resourceProps.put( CM_PROP_SPECIFICATION, specification );
        return contentManager.update( cmId, null, resourceProps );
    }
    
    private JsonObject createCredential( JsonObject parentResource, String credentials ) throws Exception {
        
        // The credential becomes a child of the resource, addressed by the resource's storeID
        // path.
        String parentPath = storeIdPath( parentResource.getString( CM_PROP_ID ) );
        JsonObject credentialProps = new JsonObject();
        credentialProps.put( CM_PROP_TYPE, CM_CLASS_CREDENTIAL );
        credentialProps.put( CM_PROP_CREDENTIALS, credentials );
        JsonObject credentialObj = contentManager.add( parentPath, null, credentialProps, UPDATE_ACTION_REPLACE );
        
        return credentialObj;
        
    }
    
    private JsonObject updateCredential( JsonObject parentResource, String credentials ) throws Exception {
        
        // The credential's own id is needed for the update call, so it is looked up under the
        // resource first.
        JsonObject credential = getResourceCredential( parentResource.getString( CM_PROP_ID ) );
        if ( credential == null ) {
            return createCredential( parentResource, credentials );
        }
        
        JsonObject credentialProps = new JsonObject();
        credentialProps.put( CM_PROP_TYPE, CM_CLASS_CREDENTIAL );
        credentialProps.put( CM_PROP_CREDENTIALS, credentials );
        credential = contentManager.update( credential.getString( CM_PROP_ID ), null, credentialProps );
        
        return credential;
        
    }
    
    private void getProviderCredentials( JsonObject cmResource, JsonObject config ) throws Exception {
        
        String providerId = cmResource.getString( CM_PROP_ID );
        // The type comes from the config parsed out of the specification; the credential passed on
        // may be null when the resource has no credential child.
        String providerType = JsonPayloadUtils.getString( config, CONFIG_TYPE, true );
        ProviderConfigurator providerConfigurator = getProviderConfigurator( providerType );
        if ( providerConfigurator.hasCredentials() ) {
            JsonObject cmCredential = getResourceCredential( providerId );
            providerConfigurator.addCredentialProperties( config, cmCredential, maskCredentials );
        }
    }

    private JsonObject getResourceCredential( String resourceId ) throws Exception {
        
        JsonObject options = null;  // default
        boolean useCache = false;
        // For resource id abc this queries storeID("abc")/credential, the resource's credential
        // children.
        String searchPath = storeIdPath( resourceId ) + "/" + CM_CLASS_CREDENTIAL;
        JsonObject response = contentManager.query( 
            searchPath, REQUIRED_CREDENTIAL_PROPERTIES, options, useCache );
        
        JsonArray array = response.getArray( CM_PROP_OBJECTS );
        if ( array != null && ! array.isEmpty() ) {
            return array.getObject( 0 );
        }

        return null;
        
    }
    
    private JsonObject convertCMResource( JsonObject resource ) throws Exception {

        // A resource without a specification is logged and yields null, so callers skip it.
        String specification =  resource.getString( CM_PROP_SPECIFICATION );
        if ( specification == null ) {
            LOGGER.error( "Cannot convert CM resource object. Specification property is null. CM object: {}", resource );
            return null;
        }
        specification = specification.trim();
        
        JsonObject config = null;

        try {
        	// Surrounding whitespace is trimmed first; a parse failure or null result is logged
        	// and yields null instead of throwing.
        	config = JsonObject.parseString( specification, true );
            if ( config == null ) {
                LOGGER.error( "Cannot convert CM resource object. JSON parser returned null. CM object: {}", resource );
                return null;
            }
        } catch ( IOException ex ){
            LOGGER.error( "Failed to parse JSON string: " + specification, ex );
            return null;
        }

        String id = resource.getString( CM_PROP_ID );
        // These fields overwrite any same-named fields that the specification JSON itself
        // contains.
        config.put( CONFIG_ID, id );
        config.put( CONFIG_SELF, PROVIDERS_PATH + id );
        // Disabled and hidden flags come from store properties, not from the specification.
        config.put( CONFIG_DISABLED, resource.getBoolean( CM_PROP_DISABLED) );
        config.put( CONFIG_HIDDEN, resource.getBoolean( CM_PROP_HIDDEN) );
        config.put( CONFIG_PERMISSION, convertPermissions( resource ) );
        // The full store object is kept under _cmObject, including properties not mapped to config
        // fields.
        config.put( CONFIG_CM_OBJECT, resource );

        return config;
    }
    
    private static String storeIdPath( String storeId ) {
        // A double quote would end the quoted literal early, so such ids are refused; abc becomes
        // storeID("abc"), and a null id is not rejected here.
        if ( storeId != null && storeId.indexOf( '"' ) >= 0 ) {
            throw new IllegalArgumentException( "Invalid store id: " + storeId );
        }
        return "storeID(\"" + storeId + "\")";
    }

    private JsonObject buildDeleteOptions() {
        
        JsonObject result = new JsonObject();
        // Both delete flags are set on every delete this class makes.
        result.put( "force", Boolean.valueOf( true ) );
        result.put( "recursive", Boolean.valueOf( true ) );
        return result;

    }

    private ProviderConfigurator getProviderConfigurator( String providerType ) {
        // Turns a missing configurator into an IllegalArgumentException naming the type, so
        // callers never receive null.
        ProviderConfigurator providerConfigurator = configuratorFactory.getProviderConfigurator( providerType );
        if ( providerConfigurator == null ) {
            throw new IllegalArgumentException( "Provider type not found: " + providerType );
        }
        return providerConfigurator;
    }
}
