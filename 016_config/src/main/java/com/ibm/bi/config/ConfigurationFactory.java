/*
 * Lazily builds and caches three process-wide objects: the configuration service (a flipper-backed
 * implementation), the category metadata definition and the access-control definition, each behind
 * a synchronized getter. The first creation of the configuration service also registers
 * dynamic-property callbacks. One pushes changes of the active content manager URL into the
 * "global" configuration when running with P2PD. The other writes changes of AAA.global into
 * cogstartup through StartupXML when CM and dynamic namespaces are enabled. The decoded key
 * factory is given a local path of the form host_port, taken from the cogstartup
 * externalDispatcher URI, or from webServiceURI on cloud, with localhost and 9300 as the fallback.
 */
package com.ibm.bi.config;

import com.ibm.bi.config.acl.AccessDefinition;
import com.ibm.bi.config.external.DecodedKeyFactory;
import com.ibm.bi.config.external.flipper.FlipperRESTFactory;
import com.ibm.bi.config.external.flipper.FlipperRestInterface;
import com.ibm.bi.config.metadata.CategoryDefinition;
import com.ibm.bi.config.startupbridge.StartupXML;
import com.ibm.bi.config.util.ConfigurationUtils;
import com.netflix.config.DynamicStringProperty;

import java.io.File;
import java.net.URI;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Map;

import org.apache.commons.configuration.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Factory for config service
 *
 */
public class ConfigurationFactory extends ConfigConstants {
    private static final Logger LOG = LoggerFactory.getLogger(ConfigurationFactory.class);
    /**
     * Assigned once inside getInstance and read without the lock by the content manager callback,
     * which skips its update while this is still null.
     */
    private static IConfiguration _instance = null;
    /**
     * Stays null if the definition file is missing or fails to load, so every later
     * getMetaInstance call tries the construction again.
     */
    private static CategoryDefinition _metaInstance = null;
    private static AccessDefinition _aclDefInstance = null;

    /**
     * Get configuration service instance
     *
     * @return a implementation of IConfiguration
     */
    public synchronized static IConfiguration getInstance() {
        // The check and construction run under the class lock, so concurrent first callers share
        // one instance, and getInstance registers the monitors only on that first creation.
        if (null == _instance) {
            FlipperRestInterface flipperRest = FlipperRESTFactory.getInstance().getFlipperRest();
            _instance = new FlipperConfigurationImpl(makeDecodedKeyFactory(), flipperRest);
            
            // Monitors are registered after _instance is assigned, so a callback that fires later
            // finds an instance to write to.
            if(ConfigurationUtils.runningWithP2PD()) {
                LOG.info("Start monitoring global settings from P2PD dispatcher.");
                ConfigurationFactory.monitorGlobalSettings();
            }
            
            monitorAAA();            
        }
        return _instance;
    }
    
    public static void monitorAAA() {
        if(ConfigurationUtils.isCMEnabled() && ConfigurationUtils.isDynamicNamespaceEnabled() ) {
            LOG.info("Start monitoring AAA settings. When AAA is changed, we should update cogstarutp.xml on this node.");
            ConfigurationFactory.monitorGlobalAAASettings();
        }
    }
    
    /**
     * Get configuration metadata service instance
     *
     * @return the CategoryDefinition metadata object, or null if it can't be created
     */
    public synchronized static CategoryDefinition getMetaInstance() {
        if (null == _metaInstance) {
           _metaInstance = initConfigDefinition(); 
        }
        return _metaInstance;
      
    }

    /**
     * Constructs a CategoryDefinition metadata object with a path.
     *
     */
    private static  CategoryDefinition initConfigDefinition(){
        CategoryDefinition categoryDef = null;
        File file = new File(ConfigurationUtils.resolvePath("configuration/metadata/xml/category_definition.xml"));
        // A missing file and a ConfigurationException from parsing both end in a logged error and
        // a null result.
        if(file.exists()){
            try {
                categoryDef = new CategoryDefinition(ConfigurationUtils.resolvePath("configuration/metadata/xml/category_definition.xml"));
            } catch (ConfigurationException e) {
                LOG.error("Unable to create CategoryDefinition", e);
            }
        }else{
            LOG.error("file configuration/metadata/xml/category_definition.xml not found");
        }
        return categoryDef;
    }
    
    /**
     * Get Access Definition metadata service instance
     * 
     * @return an instance of the Access Definition metadata object
     */
    public synchronized static AccessDefinition getAccessDefInstance() {
        // Unlike getMetaInstance, this never yields null, because a missing ACL file produces a
        // default definition.
        if(null == _aclDefInstance) {
            _aclDefInstance = initACLDefinition(); 
        }
        return _aclDefInstance;
    }
    
    /**
     * Constructs a AccessDefinition metadata object with a path.
     */
    private static  AccessDefinition initACLDefinition() {
       AccessDefinition accessDef = null;
       String absolutePath = ConfigurationUtils.resolvePath("configuration/configACLDef.json");
        File file = new File( absolutePath );
        if( file.exists() ) {
              accessDef = new AccessDefinition( absolutePath );
        } else {
           // turn off access checking if the file does not exist
           accessDef = new AccessDefinition();
           accessDef.setAccessCheckStatus(false);
        }
        return accessDef;
     }

    static DecodedKeyFactory makeDecodedKeyFactory() {
        DecodedKeyFactory decodedKeyFactory= new DecodedKeyFactory();
        try {
            // If building the local path throws, the error is logged and the factory is returned
            // without a local path.
            decodedKeyFactory.setLocalPath(getLocalPath());
        } catch (Exception e) {
            LOG.error("makeDecodedKeyFactory() invalid local Uri ", e);
        }
        return decodedKeyFactory;
    }

    static String getLocalPath() throws Exception {
        // These defaults survive only when no URI is found, for example off cloud with
        // externalDispatcher unset, giving "localhost_9300".
        String localpath = "";
        String host =  "localhost";
        int port = 9300;
        URI uri = null;
        
        //get the configuration so we can get the host and port from the externalDispatcher category
        ConfigurationPropertyFactory cpf = ConfigurationPropertyFactory.getInstance();
        String externalDispatcher = cpf.getArchaiusSetup().getCogStartupConfig().getString("externalDispatcher");
        if(externalDispatcher!=null){
            // A malformed URI string throws URISyntaxException out of this method;
            // makeDecodedKeyFactory catches and logs it.
            uri = new URI(externalDispatcher);
        }else if(ConfigurationUtils.runningOnCloud()){
            //get webservice URI for cloud case
            String wsURI = cpf.getArchaiusSetup().getCogStartupConfig().getString("webServiceURI");
            uri = new URI(wsURI);
        }
        if(uri !=null){
            host = uri.getHost();
            port = uri.getPort();
        }
        localpath = host + "_"+port;
        return localpath;
    }

    static String getHostName() {
        return ConfigurationUtils.getFlipperhost();
    }

    static void monitorGlobalSettings() {
        
        // An empty string is the default while contentManager is unset; the callback runs each
        // time the dynamic property changes.
        DynamicStringProperty stringProperty = ConfigurationPropertyFactory.getInstance().getStringProperty(ACTIVE_CMURL_KEY_NAME, "");
        stringProperty.addCallback( new Runnable() {
           @Override
           public void run() {
               // The property is looked up again inside the callback, so the value written is the
               // one current when the callback fires.
               DynamicStringProperty cmurlProperty = ConfigurationPropertyFactory.getInstance().getStringProperty(ACTIVE_CMURL_KEY_NAME, "");
              LOG.info( "monitorGlobalSettings - active cm url is updated: contentManager="+cmurlProperty.get());
              //--- update configuration ---
              if( ConfigurationFactory._instance !=null ) {
                 // The single entry maps contentManager to the new URL and is written under the
                 // "global" category.
                 ArrayList<Map.Entry<String, String>> pairs = new ArrayList<Map.Entry<String, String>>();
                 pairs.add( new AbstractMap.SimpleEntry<String, String>( ACTIVE_CMURL_KEY_NAME, cmurlProperty.get()) );
                 
                 // Any failure from putMany is logged and swallowed, so it does not propagate out
                 // of the callback.
                 try { 
                    LOG.info("monitorGlobalSettings - update 'contentManager' to flipper configuration0.properties.");
                    //update global and all nodes 
                    ConfigurationFactory._instance.putMany( "global", pairs );
                 } catch ( Exception e ) {
                    LOG.error("monitorGlobalSettings: throw exception when update flipper - "+e.getMessage());
                 }
                 
              }
           }
        } );
        
    }
    
    static void monitorGlobalAAASettings(){
        // The value at registration time is logged so that a later update can be compared against
        // it.
        DynamicStringProperty providerProperty = ConfigurationPropertyFactory.getInstance().getStringProperty(AAA_GLOBAL_KEY_NAME, "");  
        LOG.info("monitorGlobalAAASettings - initial AAA.global = {}", providerProperty.get());
        providerProperty.addCallback( new Runnable(){
            @Override
            public void run() {
                LOG.info("monitorGlobalAAASettings - AAA.global settings are updated, the call back is triggered.");

                DynamicStringProperty aaaconfigProperty = ConfigurationPropertyFactory.getInstance().getStringProperty(AAA_GLOBAL_KEY_NAME, "");  
                // The complete AAA.global string replaces the "AAA" parameter in cogstartup; no
                // parsing or merging is done here.
                if(aaaconfigProperty!=null){
                     String configstring = aaaconfigProperty.get();
                     LOG.info("monitorGlobalAAASettings - updated AAA.global = {}", configstring);
                     StartupXML.getInstance().updateCogStartup(COGSTARTUP_AAA_PARAM_NAME, configstring);
                }
            }

        });
    }
}
