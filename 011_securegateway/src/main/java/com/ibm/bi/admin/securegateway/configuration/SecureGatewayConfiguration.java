/*
 * Holds the secure gateway settings read from the dynamic configuration: the manager base URL, org
 * and space IDs, auth and JWT tokens, and per-user-type count limits. One shared instance is
 * created on the first getInstance call, and its constructor runs initialize. That call loads the
 * default limits, reads every property, registers a change callback on each one, validates the
 * settings and builds the query string. When any watched property changes, the callback re-reads
 * all settings, revalidates them and rebuilds the query string while holding the instance lock.
 * Callers then use buildSGURL, which depends on the validity flag and query string, reachMaxLimit,
 * which reads the limit map, and the header helpers, which read the stored tokens.
 */
package com.ibm.bi.admin.securegateway.configuration;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.netflix.config.DynamicIntProperty;
import com.netflix.config.DynamicStringProperty;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SecureGatewayConfiguration {
	private static final Logger LOG = LoggerFactory.getLogger(SecureGatewayConfiguration.class);	
	/**
	 * Lazily created shared instance; stays null until the first getInstance call.
	 */
	private static SecureGatewayConfiguration instance = null;
	
	private static String PROPNAME_SG_ORGID = "SG.org_id";
	private static String PROPNAME_SG_SPACEID = "SG.space_id";
	private static String PROPNAME_SG_AUTHTOKEN = "SG.authToken";
	private static String PROPNAME_SG_SGMANAGERURL = "SG.sgManagerURL";
	
	public static String PROPNAME_SG_MAXSG = "SG.maxNumberOfSG";
	public static String PROPNAME_SG_MAXDESTPERSG = "SG.maxNumberOfDestinationPerSG";
	public static String PROPNAME_SG_MAXCLIENTPERSG = "SG.maxNumberOfClientPerSG";
	
	public static String PROPNAME_USERTYPE_TRIAL = "trial";
	public static String PROPNAME_USERTYPE_FULL = "full";
	public static String PROPVALUE_TYPE_TRIAL = "Trial";
	public static int DEFAULT_SG_LIMIT = 1;
	public static int DEFAULT_SG_TRIAL=1;
	public static int DEFAULT_DEST_PERSG_TRIAL=1;
	public static int DEFAULT_SG_FULL=2;
	public static int DEFAULT_DEST_PERSG_FULL=5;	
	/**
	 * Current limits keyed "propname.usertype", e.g. "SG.maxNumberOfSG.trial"; filled for all six
	 * combinations by initSGMaxSettings and refreshed on every configuration change.
	 */
	private HashMap<String,Integer> m_SG_maxNumbers = new HashMap<String,Integer>();
	/**
	 * Defaults for four of the six limit keys; the two client-per-SG keys have no entry, so they
	 * fall back to DEFAULT_SG_LIMIT.
	 */
	private HashMap<String,Integer> DEFAULT_SG_LIMIT_LIST = new HashMap<String,Integer>();
    public static final String HEADER_NAME_SG_AUTHRIZATION = "Authorization";
    public static final String HEADER_VALUE_SG_AUTHRIZATION_PREFIX = "Bearer";
    public static final String HTTPHEADER_CONTENT_TYPE = "Content-Type";
    public static final String HTTPHEADER_CACHE_CONTROL = "Cache-Control";
    public static final String HTTPHEADER_VALUE_NO_CACHE = "no-cache";
    
    /**
     * Default passed for every string property, so a value equal to this means the key was never
     * configured; checkSGSettings and the header helpers treat it like an empty value.
     */
    private static String PROPVALUE_NOTSET = "NOTSET"; 
	
	private String m_orgIDValue = "";
	private String m_spaceIDValue = "";
	private String m_SGManagerURLValue = "";
	private String m_SGjwtToken = "";
	private String m_SGauthToken = ""; 
	private String m_SGQueryStrings = "";
	/**
	 * False until checkSGSettings finds the URL, org ID, space ID and auth token all set; while
	 * false, buildBaseURL and buildSGURL do nothing useful.
	 */
	private boolean m_bSGSettingsValid = false;
	
	public SecureGatewayConfiguration()
	{
		initialize();
	}
	
	/**
	 * The first call constructs the instance, and that triggers a full initialize with property
	 * reads and callback registration; later calls return the same object.
	 */
	public static SecureGatewayConfiguration getInstance()
	{
		if( instance == null )
			instance = new SecureGatewayConfiguration();
		
		return instance;
	}
	

    /**
     * Runs from the constructor; after an exception the flag is forced false, so the following
     * buildBaseURL returns early and m_SGQueryStrings stays empty.
     */
    public void initialize() 
    {
    	try
    	{
    		// Must run before initSGMaxSettings, because getDefault reads this map to supply the
    		// per-key fallback.
    		setDefaults();
    		// get the configuration settings
    		ConfigurationPropertyFactory configPropFactory = ConfigurationPropertyFactory.getInstance();
    		m_orgIDValue = initStringSGProperty(PROPNAME_SG_ORGID, configPropFactory);
    		m_spaceIDValue = initStringSGProperty(PROPNAME_SG_SPACEID, configPropFactory);
    		m_SGauthToken =  initStringSGProperty(PROPNAME_SG_AUTHTOKEN, configPropFactory);
    	    m_SGManagerURLValue = initStringSGProperty(PROPNAME_SG_SGMANAGERURL, configPropFactory);  
    	    
    	    initSGMaxSettings(configPropFactory);
    	    
    		m_SGjwtToken = initStringSGProperty("SG.jwtToken", configPropFactory);
    		checkSGSettings(); 
    		LOG.info("initialize() - bSGSettingsValid=" + Boolean.toString(m_bSGSettingsValid));

    	}	    	
    	catch (Exception e) 
    	{
			LOG.error("SecureGatewayConfiguration::initialize() - failed to initialize. - Exception: " + e);
			m_bSGSettingsValid = false;
	    }
    	buildBaseURL();    	
    }	
    
    /*
     *  the SG maxnumber config keys are given default values per user type;
     *  keys without an entry here fall back to DEFAULT_SG_LIMIT
     */
    protected void setDefaults()
    {
    	DEFAULT_SG_LIMIT_LIST.put( buildPropName(PROPNAME_SG_MAXSG, PROPNAME_USERTYPE_TRIAL), DEFAULT_SG_TRIAL );
    	DEFAULT_SG_LIMIT_LIST.put(buildPropName(PROPNAME_SG_MAXDESTPERSG, PROPNAME_USERTYPE_TRIAL), DEFAULT_DEST_PERSG_TRIAL);
    	DEFAULT_SG_LIMIT_LIST.put(buildPropName(PROPNAME_SG_MAXSG, PROPNAME_USERTYPE_FULL), DEFAULT_SG_FULL);
    	DEFAULT_SG_LIMIT_LIST.put(buildPropName(PROPNAME_SG_MAXDESTPERSG, PROPNAME_USERTYPE_FULL), DEFAULT_DEST_PERSG_FULL);
    }
    
    /**
     * Example: "SG.maxNumberOfSG.full" gives 2 from the map, while
     * "SG.maxNumberOfClientPerSG.trial" has no entry and gives DEFAULT_SG_LIMIT, 1.
     */
    protected int getDefault(String key)
    {
    	if( DEFAULT_SG_LIMIT_LIST.get(key) != null )
    		return DEFAULT_SG_LIMIT_LIST.get(key);
    	    		
    	return DEFAULT_SG_LIMIT;
    }
    
    protected void initSGMaxSettings(ConfigurationPropertyFactory configPropFactory)
    {
    	initSGMaxSettings(PROPNAME_SG_MAXSG, PROPNAME_USERTYPE_TRIAL, configPropFactory);
    	initSGMaxSettings(PROPNAME_SG_MAXSG, PROPNAME_USERTYPE_FULL, configPropFactory);
    	initSGMaxSettings(PROPNAME_SG_MAXCLIENTPERSG, PROPNAME_USERTYPE_TRIAL, configPropFactory);
    	initSGMaxSettings(PROPNAME_SG_MAXCLIENTPERSG, PROPNAME_USERTYPE_FULL, configPropFactory);
    	initSGMaxSettings(PROPNAME_SG_MAXDESTPERSG, PROPNAME_USERTYPE_TRIAL, configPropFactory);
    	initSGMaxSettings(PROPNAME_SG_MAXDESTPERSG, PROPNAME_USERTYPE_FULL, configPropFactory);    	
    }
    
    /**
     * Used only at startup; it reads the int property and registers the change callback, so a
     * configured value of zero or less is stored as the per-key default from getDefault.
     */
    protected synchronized void initSGMaxSettings(String propname, String usertype, ConfigurationPropertyFactory configPropFactory)
    {
    	String key = propname + "." + usertype;
    	try
    	{
    		int value = initIntSGProperty(key, getDefault(key), configPropFactory);
    		if( value > 0 )
    			m_SG_maxNumbers.put(key, value);
    		else // just in case.. 
    			m_SG_maxNumbers.put(key, getDefault(key) );
    	}
    	catch( Exception e ) // not found. set it to the default value. no need to update the config property factory
    	{
    		// On a failed read the key gets DEFAULT_SG_LIMIT instead of its per-key default, so
    		// the full SG limit becomes 1 here rather than 2.
    		LOG.error("initSGMaxSettings - unable to get value for config setting {} with exception {}. Set it to default value.", key, e.getMessage());
    		m_SG_maxNumbers.put(key, DEFAULT_SG_LIMIT);
    	}
    }    

    
    protected String initStringSGProperty(String propName, ConfigurationPropertyFactory configPropFactory)
    {
		// add the updater to the configuration property
		DynamicStringProperty sgProp = configPropFactory.getStringProperty(propName, PROPVALUE_NOTSET);
		// Every property gets its own callback instance, and each one reloads all settings, not
		// only the property that changed.
		sgProp.addCallback(updateSGSettings());
		
		// Returns PROPVALUE_NOTSET when the key is not configured.
		return sgProp.get();
    }

    
    protected int initIntSGProperty(String propName, int defaultValue, ConfigurationPropertyFactory configPropFactory)
    {
		// add the updater to the configuration property
		DynamicIntProperty sgProp = configPropFactory.getIntProperty(propName, defaultValue);
		sgProp.addCallback(updateSGSettings());
		
		return sgProp.get();
    }    
    
    /**
     * Reload path run by the change callback; unlike initSGMaxSettings it reads values without
     * registering new callbacks, so repeated changes do not pile up listeners.
     */
    protected void updateSGMaxSettings(ConfigurationPropertyFactory configPropFactory)
    {
    	getIntSGMaxSettings(PROPNAME_SG_MAXSG, PROPNAME_USERTYPE_TRIAL, configPropFactory);
    	getIntSGMaxSettings(PROPNAME_SG_MAXSG, PROPNAME_USERTYPE_FULL, configPropFactory);
    	getIntSGMaxSettings(PROPNAME_SG_MAXCLIENTPERSG, PROPNAME_USERTYPE_TRIAL, configPropFactory);
    	getIntSGMaxSettings(PROPNAME_SG_MAXCLIENTPERSG, PROPNAME_USERTYPE_FULL, configPropFactory);
    	getIntSGMaxSettings(PROPNAME_SG_MAXDESTPERSG, PROPNAME_USERTYPE_TRIAL, configPropFactory);
    	getIntSGMaxSettings(PROPNAME_SG_MAXDESTPERSG, PROPNAME_USERTYPE_FULL, configPropFactory);    	
    }
    
    protected synchronized void getIntSGMaxSettings(String propname, String usertype, ConfigurationPropertyFactory configPropFactory)
    {
    	String key = buildPropName(propname, usertype);
    	// A value of zero or less falls back to DEFAULT_SG_LIMIT, not getDefault(key); for example
    	// a configured 0 for "SG.maxNumberOfSG.full" is stored as 1 on reload but as 2 at startup.
    	int value = configPropFactory.getIntProperty(key, getDefault(key)).get();
		if( value > 0 )
			m_SG_maxNumbers.put(key, value);
		else // just in case.. 
			m_SG_maxNumbers.put(key, DEFAULT_SG_LIMIT);
    	
    }    
    
    // use the property name with append usertype in the hashmap
    // in case something happens, return the default value
    public synchronized int getSGMaxSetting(String propname, String append)
    {
    	// Lookups for an absent key unbox a null Integer, and the resulting NullPointerException
    	// is caught below, so unknown keys and keys removed by clearSGMaxSettings return 1.
    	String key = buildPropName(propname, append);
    	try
    	{
    		int value = m_SG_maxNumbers.get(key);
    		LOG.debug("getSGMaxSetting - key={}, value={}", key, value);
    		// Stored values of zero or less, which setSGMaxSettings can insert, also fall through
    		// to DEFAULT_SG_LIMIT.
    		if( value > 0) {
    			return value;
    		}
    	}
    	catch( Exception e ) // not found. set it to the default value. don't update the config property factory
    	{
    		LOG.error("getSGMaxSetting - unable to get value for config setting {} with exception {}. return default value.", key, e.getMessage());
    	}

    	return DEFAULT_SG_LIMIT;
    	
    }
    
    public String buildPropName(String propname, String append)
    {
    	return propname + "." + append;
    }

	/*
	 * updater instance
	 */
    private Runnable updateSGSettings()
    {
    	// Run by the configuration library whenever the property it was registered on changes.
    	return new Runnable() {
			        @Override
			        public void run() 
			        {
			        	// reload all the settings from the configuration
			        	recheckSGSettings();
			        	LOG.info("The SG settings are updated. Recheck - bSGSettingsValid=" + Boolean.toString(m_bSGSettingsValid));
			        }
    	};
    }
    
    // get all the settings from the configuration, check and build the base url
    protected synchronized void recheckSGSettings()
    {
    	getSGSettingsFromConfig();
		checkSGSettings();
		buildBaseURL(); 
    }

    /**
     * Overwrites the string fields with the current configuration even if they were changed
     * through the setters.
     */
    public void getSGSettingsFromConfig()
    {
	    // get the config instance now
	    ConfigurationPropertyFactory configPropFactory = ConfigurationPropertyFactory.getInstance();
		
	    // get the settings
	    m_orgIDValue = configPropFactory.getStringProperty(PROPNAME_SG_ORGID, PROPVALUE_NOTSET).get();
	    m_spaceIDValue = configPropFactory.getStringProperty(PROPNAME_SG_SPACEID, PROPVALUE_NOTSET).get();
	    m_SGjwtToken = configPropFactory.getStringProperty("SG.jwtToken", PROPVALUE_NOTSET).get();
	    m_SGauthToken = configPropFactory.getStringProperty(PROPNAME_SG_AUTHTOKEN, PROPVALUE_NOTSET).get();
	    m_SGManagerURLValue = configPropFactory.getStringProperty(PROPNAME_SG_SGMANAGERURL, PROPVALUE_NOTSET).get();
	    
	    updateSGMaxSettings(configPropFactory);
    }
    
    /*
     * check if the number of current SG is already reach Max settings
     */
    public boolean reachMaxLimit(String propname, String usertype, int currentNum)
    {
    	// Example: with the trial SG limit at its default of 1, currentNum 0 gives false and
    	// currentNum 1 gives true, so the check means that no more can be added.
    	int iMax = getSGMaxSetting(propname, usertype);
    	if( currentNum >= iMax)
    		return true;
    	    	
    	return false;
    }
	/*	
	 *  Builds the query string from the current settings; called on initialize()
	 *  and each time the sg settings update
	 */
	protected void buildBaseURL()
	{
		// An invalid configuration leaves the previous query string untouched, so after a change
		// makes the settings invalid the old string stays but buildSGURL refuses to use it.
		if( !m_bSGSettingsValid )
		{
			LOG.info("buildBaseURL() - One or more of the SG settings are not valid, return.");
			return;
		}
		
		// remove the trailing '/'
		if( m_SGManagerURLValue.endsWith("/"))
		{
			m_SGManagerURLValue = m_SGManagerURLValue.substring(0, m_SGManagerURLValue.length()-1);
		}
		
		StringBuilder qsbuilder = new StringBuilder();
		// The org and space IDs are appended exactly as stored, giving
		// "?org_id=O&ui=true&space_id=S" for org O and space S.
		qsbuilder.append("?org_id=").append(m_orgIDValue).append("&ui=true")
		         .append("&space_id=").append(m_spaceIDValue);
		
		m_SGQueryStrings = qsbuilder.toString();
	}
	
	/*
	 * build the url for a request to the sg manager
	 */
    public synchronized String buildSGURL(String pathInfo, String tenantID) throws UnsupportedEncodingException
    {
    	// Returns an empty string rather than throwing, so callers must check for "" before
    	// sending a request.
    	if( !m_bSGSettingsValid )
    	{
    		LOG.error("buildSGURL() - One or more of the SG settings (sgmanager base URL, orgId, spaceId, authToken ) are not set properly, unable to build the url.");
    		return "";
    	}
    		
    	StringBuilder urlbuilder = new StringBuilder();
		// pathInfo must not be null; a missing leading slash is added, so "gateways" and
		// "/gateways" give the same URL.
		if( !pathInfo.startsWith("/")) 
		{
			pathInfo = "/" + pathInfo;
		}
		urlbuilder.append(m_SGManagerURLValue).append(pathInfo).append(m_SGQueryStrings);
		
		// The encoded tenant ID is joined with "-" onto the end of the query string, so it extends
		// the space_id value: base B, path "/gw", tenant "t1" gives
		// "B/gw?org_id=O&ui=true&space_id=S-t1".
		if( tenantID != null && !tenantID.isEmpty() )
		{
			urlbuilder.append("-").append( URLEncoder.encode(tenantID, "UTF-8") );
		}
		
		return urlbuilder.toString();
	}
    
    public String getAuthorizationHeaderValueJWTToken()
    {
    	// The JWT value is sent with the "Bearer " prefix, while
    	// getAuthorizationHeaderValueAuthToken returns its token without any prefix.
    	if( StringUtils.isEmpty(m_SGjwtToken) || StringUtils.equals(m_SGjwtToken, PROPVALUE_NOTSET) )
		{
    		LOG.error("getAuthorizationHeaderValueJWTToken() - failed. The jwt token is not valid, return empty string.");
    		return "";
    	}
	
    	return HEADER_VALUE_SG_AUTHRIZATION_PREFIX + " " + m_SGjwtToken;
    }
    
    /**
     * Unlike the getter above, this does not reject the NOTSET value; only null or empty input
     * gives "".
     */
    public String buildAuthrorizationHeaderValueJWTToken(String jwttoken)
    {
    	if( StringUtils.isEmpty(jwttoken) )
		{
    		LOG.error("buildAuthrorizationHeaderValueJWTToken() - failed. The jwt token is not valid, return empty string.");
    		return "";
    	}
    	
    	return HEADER_VALUE_SG_AUTHRIZATION_PREFIX + " " + jwttoken;
    }
     
    public String getAuthorizationHeaderValueAuthToken()
    {
    	if( StringUtils.isEmpty(m_SGauthToken) || StringUtils.equals(m_SGauthToken, PROPVALUE_NOTSET) )
		{
    		LOG.error("getAuthorizationHeaderValueAuthToken() - failed. The auth token is not valid, return empty string.");
    		return "";
    	}
	
    	return m_SGauthToken;
    }
            
    public String getAuthorizationHeaderName()
    {
    	return HEADER_NAME_SG_AUTHRIZATION;
    }
        
    // only the authToken is used in order to get the jwtToken, so the jwtToken isn't checked here
    public void checkSGSettings()
    {
    	boolean bAuthTokenSet = true;
    	
    	// A token counts as set only if it is non-empty and is not the NOTSET default.
    	bAuthTokenSet = ( !StringUtils.isEmpty(m_SGauthToken) && 
    					 !m_SGauthToken.equals(PROPVALUE_NOTSET) );
    	
		if( StringUtils.isEmpty(m_SGManagerURLValue) || m_SGManagerURLValue.equals(PROPVALUE_NOTSET) ||  	// The SGManagerURL is not set properly
			StringUtils.isEmpty(m_orgIDValue) || m_orgIDValue.equals(PROPVALUE_NOTSET) || 					// the orgid is not valid
			StringUtils.isEmpty(m_spaceIDValue) || m_spaceIDValue.equals(PROPVALUE_NOTSET) || 				// the spaceid is not valid
			!bAuthTokenSet	)				// the auth token is not valid
		{
			m_bSGSettingsValid = false;
			return;
		}
		
		m_bSGSettingsValid = true;
    }

	public String getOrgIDValue() {
		return m_orgIDValue;
	}

	/**
	 * The setters change the fields directly without rerunning checkSGSettings or buildBaseURL, so
	 * the validity flag and query string keep their old values until one of those runs.
	 */
	public void setOrgIDValue(String orgIDValue) {
		this.m_orgIDValue = orgIDValue;
	}

	public String getSpaceIDValue() {
		return m_spaceIDValue;
	}

	public void setSpaceIDValue(String spaceIDValue) {
		this.m_spaceIDValue = spaceIDValue;
	}

	public String getSGManagerURLValue() {
		return m_SGManagerURLValue;
	}

	public void setSGManagerURLValue(String SGManagerURLValue) {
		this.m_SGManagerURLValue = SGManagerURLValue;
	}

	public String getSGQueryStrings() {
		return m_SGQueryStrings;
	}

	public void setSGQueryStrings(String SGQueryStrings) {
		this.m_SGQueryStrings = SGQueryStrings;
	}

	public boolean isSGSettingsValid() {
		return m_bSGSettingsValid;
	}

	public void setSGSettingsValid(boolean bSGSettingsValid) {
		this.m_bSGSettingsValid = bSGSettingsValid;
	}

	public String getSGjwtToken() {
		return m_SGjwtToken;
	}

	public void setSGjwtToken(String SGjwtToken) {
		this.m_SGjwtToken = SGjwtToken;
	}

	public String getSGAuthToken() {
		return m_SGauthToken;
	}

	public void setSGAuthToken(String SGAuthToken) {
		this.m_SGauthToken = SGAuthToken;
	}
	
    /**
     * Writes the same value to all six limit keys with no range check; a value of zero or less
     * makes getSGMaxSetting return 1 for every key.
     */
    public void setSGMaxSettings(int maxvalue)
    {
    	setSGMaxSetting(PROPNAME_SG_MAXSG, PROPNAME_USERTYPE_TRIAL, maxvalue);
    	setSGMaxSetting(PROPNAME_SG_MAXSG, PROPNAME_USERTYPE_FULL, maxvalue);
    	setSGMaxSetting(PROPNAME_SG_MAXCLIENTPERSG, PROPNAME_USERTYPE_TRIAL, maxvalue);
    	setSGMaxSetting(PROPNAME_SG_MAXCLIENTPERSG, PROPNAME_USERTYPE_FULL, maxvalue);
    	setSGMaxSetting(PROPNAME_SG_MAXDESTPERSG, PROPNAME_USERTYPE_TRIAL, maxvalue);
    	setSGMaxSetting(PROPNAME_SG_MAXDESTPERSG, PROPNAME_USERTYPE_FULL, maxvalue);    	
    }
    
    protected synchronized void setSGMaxSetting(String propname, String usertype, int value)
    {
    	String key = propname + "." + usertype;
    	m_SG_maxNumbers.put(key, value);    	
    }
    
    /**
     * After clearing, every getSGMaxSetting call returns DEFAULT_SG_LIMIT until a configuration
     * change repopulates the map through updateSGMaxSettings.
     */
    public synchronized void clearSGMaxSettings()
    {
    	m_SG_maxNumbers.clear();
    }    
	
}
