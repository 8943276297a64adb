package com.ibm.bi.config.metadata;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.config.IConfiguration;
import com.ibm.bi.config.setup.CogXMLConfiguration;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.netflix.config.DynamicStringProperty;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * CategoryDefinition - a class to load in service configuration category defintion
 * 
 */

public class CategoryDefinition extends CogXMLConfiguration
{

    private static final long serialVersionUID = 1L;
    
    private final static Logger LOG = LoggerFactory.getLogger(CategoryDefinition.class);

    /**
     * Static and shared by all instances, so every loaded definition adds to the same data. A
     * repeated category ID replaces its map entry, but its parameters are appended to uiParameters
     * again.
     */
    private static LinkedHashMap<String, ConfigCategory> categories = new LinkedHashMap<String, ConfigCategory>();
    private static ArrayList<String> uiParameters = new ArrayList<String> ();
    
    /**
     * localized UI docs, for example:
     *   "en" : <en UI doc>
     *   "zh_cn" : <zh_cn UI doc>
     */
    private static HashMap<String, JsonArray> localizedUIDocs = new HashMap<String, JsonArray>();
    
    
    public static final String CAT_ATTR_NAME = "name";
    public static final String CAT_ATTR_ID = "id";
    public static final String CAT_ATTR_LABEL = "label";
    public static final String CAT_ATTR_CHILDREN = "children";
    public static final String CAT_ATTR_TYPE = "type";
    public static final String CAT_ATTR_DEFAULT = "default";
    public static final String CAT_ATTR_DESCRIPTION = "description";
    public static final String CAT_ATTR_VALUE = "value";
    public static final String CAT_ATTR_MAXVALUE = "maxValue";
    public static final String CAT_ATTR_MINVALUE = "minValue";
    public static final String CAT_ATTR_ENCRYPTED = "encrypted";

    public static final String CAT_NODE_PARAMETERS = "parameters";
    public static final String CAT_NODE_PARAMETER = "parameter";

    /**
     * The metadata type is lowercased before matching, so "INT" and "int" are treated alike.
     */
    private static final String[] DATATYPE_STRING = {"string", "password"};
    private static final String[] DATATYPE_INT = {"int"};
    private static final String[] DATATYPE_LONG = {"long"};
    private static final String[] DATATYPE_BOOLEAN = {"boolean"};
    private static final String[] DATATYPE_DOUBLE = {"double"};
    
    private static final String METADATA_ATTR_MINVALUE = "minValue";
    private static final String METADATA_ATTR_MAXVALUE = "maxValue";
    

    /**
     * Constructor
     * @param fileName file name
     * @throws ConfigurationException 
     */
    public CategoryDefinition(String fileName) throws ConfigurationException
    {
        super(fileName);
        
    }

    /**
     * Constructor
     * @param cdUrl URL
     * @throws ConfigurationException 
     */
    public CategoryDefinition(URL cdUrl) throws ConfigurationException
    {
        super(cdUrl);
    }

    private void addCategory(ConfigCategory configCategory)
    {
        categories.put(configCategory.getCategoryID(), configCategory);
        uiParameters.addAll( configCategory.getParamList() ) ;
    }
    
    public LinkedHashMap<String, ConfigCategory> getCategories()
    {
        return categories;
    }

    public ArrayList<String> getUIParameters()
    {
        return uiParameters ;
    }
    
    public JsonArray getLocalizedUIDocs(String localeID)
    {
        return localizedUIDocs.get(localeID);
    }
    
    @Override
    protected void constructHierarchy( Document document )
    {
        Element documentElement = document.getDocumentElement();
        NodeList categoryList = documentElement.getChildNodes();

        for (int i = 0; i < categoryList.getLength(); i++)
        {
            Node categoryNode = categoryList.item(i);
            if (categoryNode instanceof Element)
            {
                Element categoryElem = (Element) categoryNode;
                ConfigCategory cat = new ConfigCategory( categoryElem.getAttribute( CAT_ATTR_NAME ),
                        categoryElem.getAttribute(CAT_ATTR_LABEL));
                cat.setConfigParmList( categoryElem );
                addCategory( cat );
            }
        }
    }

    /**
     * @param localeID
     * @param configInst
     * @return the UI doc, or null if no category is defined
     */
    public JsonArray getUIDoc(String localeID, IConfiguration configInst)
    {
        // This overload is the only one that returns null for no categories; the three-argument
        // form returns an empty array.
        if ( categories.isEmpty() ) return null;
        
        return getUIDoc(localeID, configInst, null);
    }
    
    /**
     * @param localeID
     * @param configInst
     * @param mode
     * @return
     */
    public JsonArray getUIDoc(String localeID, IConfiguration configInst, String mode)
    {
        LOG.debug("getUIDoc() - start. localeID = {}, mode = {}", localeID, mode);
        JsonArray configSpec = getLocalizedUIDocs(localeID);
        
        if (configSpec == null)
        {
            // first time to load, will be cached later
            LOG.debug("getUIDoc() - create uidoc. localeID = {}, mode = {}", localeID, mode);
            configSpec = createUIDoc(localeID);
            localizedUIDocs.put(localeID, configSpec);
        }
        else
        {
            LOG.debug("getUIDoc() - get cached uidoc. localeID = {}, mode = {}", localeID, mode);
        }
        
        // synchronize current values from real-time configuration values
        fillParamValues(configSpec, configInst, mode);
        
        LOG.debug("getUIDoc() - end. localeID = {}, mode = {}", localeID, mode);
        
        return configSpec;
    }
    
    protected JsonArray createUIDoc(String localeID)
    {
        JsonArray configSpec = new JsonArray();

        for (Map.Entry<String, ConfigCategory> entry : categories.entrySet())
        {
            JsonObject catJson = new JsonObject();
            ConfigCategory configCat = entry.getValue();
            collectConfigParms( catJson, configCat, localeID );
            configSpec.add(catJson);
        }
        
        return configSpec;
    }
    
    /**
     * update current values from real-time configuration values
     * 
     * @param configSpec
     * @param configInst - given configuration management instance
     * @param mode - "live" or "readonly", default mode is "live"
     *     "live" - values will be retrieved from configuration management.
     *     "readonly" - values will be retrieved from the cached global configuration management.
     */
    protected void fillParamValues(JsonArray configSpec, IConfiguration configInst, String mode)
    {
        // if mode = "live", retrieve values from IConfiguration.
        // Otherwise (mode = "readonly"), retrieve values from ConfigurationPropertyFactory
        JsonObject curValues = new JsonObject();

        // Null or empty mode means live. Any mode other than "live" or "readonly" leaves curValues
        // empty, so the doc keeps the values from its last fill or from its creation.
        if (StringUtils.isEmpty(mode) || mode.equals("live"))
        {
            LOG.debug("fillParamValues() - Retrieve live values. mode = {}", mode);
            curValues.putAll( configInst.getMany(uiParameters) );
        }
        else if (mode.equals("readonly"))
        {
            LOG.debug("fillParamValues() - Retrieve cached values. mode = {}", mode);
            getCachedValues(curValues);
        }
        
        for (Object obj : configSpec)
        {
            JsonObject catObj = (JsonObject) obj;
            JsonArray params = (JsonArray) catObj.get(CategoryDefinition.CAT_ATTR_CHILDREN);
            if (params != null)
            {
                for (Object param : params)
                {
                    JsonObject paramObj = (JsonObject) param;
                    String paramId = paramObj.getString(CategoryDefinition.CAT_ATTR_ID);
                    // A value that is not a String throws ClassCastException here.
                    String paramValue = (String) curValues.get(paramId);
                    // only set values if successfully retrieved real-time values
                    if (paramValue != null)
                    {
                        paramObj.put(CategoryDefinition.CAT_ATTR_VALUE, paramValue);
                    }
                }
            }
        }
        LOG.debug("fillParamValues() - finish.");
    }
    
    /**
     * Retrieve cached global configuration values if user wants "readonly" configuration items.
     */
    protected void getCachedValues(JsonObject curValues)
    {
        ConfigurationPropertyFactory configPropInst = ConfigurationPropertyFactory.getInstance();
        for (int ii = 0; ii < uiParameters.size(); ii++)
        {
            String key = uiParameters.get(ii); 
            String value = configPropInst.getStringProperty( key ).get();
            // Empty values are skipped, so a parameter set to "" keeps its earlier value in the
            // doc.
            if (StringUtils.isNotEmpty(value))
            {
                // only set values if get global value successfully
                LOG.debug("getCachedValues() - get global value, key: {}, value: \"{}\"", key, value);
                curValues.put(key, value);
            }
            else
            {
                LOG.debug("getCachedValues() - Unable to get global value, key: {}", key);
            }
        }
    }
    
    /**
     * Puts the category "id", "label" and its parameters ("children") into catJson.
     * @param catJson
     * @param configCat
     * @param localeID
     */
    protected void collectConfigParms(JsonObject catJson, ConfigCategory configCat, String localeID)
    {
        catJson.put(CAT_ATTR_ID, configCat.getCategoryID());
        catJson.put(CAT_ATTR_LABEL, configCat.getCategoryName(localeID));
        catJson.put(CAT_ATTR_CHILDREN, configCat.getParameters( localeID ));
    }
    
    /**
     * Check if input data is valid.
     * @param objectIn input data
     * @param errMsgs array to save the possible error messages
     */
    public void collectInputDataErrors( JsonObject objectIn, ArrayList<String> errMsgs )
    {
        ConfigurationPropertyFactory configPropInst = ConfigurationPropertyFactory.getInstance();
        try
        {
            // Get all the keys from the json object inputs.
            Set<String> keySet = objectIn.keySet();
            for ( String key : keySet )
            {
                // Get the metadataInfo for each key.
                String mdKey = "metadata." + key;
                DynamicStringProperty strProp = configPropInst.getStringProperty( mdKey );
                if (strProp == null)
                {
                    LOG.debug("collectInputDataErrors() - metadataInfo is not defined for key '{}'. Skip the validataion.",key);
                    continue;
                }
                Object keyvalue = objectIn.get( key );   //Get the inputvalue by key from the json object. 
                String msg = "";
                if ( !isValueValid( strProp.get(), keyvalue, key, errMsgs ) )
                    msg = "NOT";                  
                LOG.debug( "The value '{}' for key '{}' is {} valid.", new Object[]{ keyvalue, key, msg } );

            }
        }
        catch (Exception e)
        {
            errMsgs.add( "Exception when validate input data: " + e.getMessage() );
        }
    }

    /**
     * Check if a specified value is valid.
     * @param metadataInfo a string saves the metadata information.
     * @param keyvalue a specified value
     * @param key a specified key
     * @param errMsgs array to save the error messages if it exists
     * @return True if the value is valid; otherwise false.
     */
    protected boolean isValueValid( String metadataInfo, Object keyvalue, String key, ArrayList<String> errMsgs  )
    {
        boolean isvalid = true;
        try
        {
            // The following code is based on the metadataInfo is a sigle json object
            JsonObject metadata = JsonObject.parseString( metadataInfo, false );
            // Get data type from json object metadata
            String datatype = (String) metadata.get( CAT_ATTR_TYPE );
            if ( StringUtils.isBlank( datatype ) )
            {
                // There is no datatype information for the specified key. Skip the validataion.
                LOG.debug("isValueValid() - datatype is not defined for key '{}'. Skip the validataion.", key);
                return true;
            }
            else
            {
                //Validate data types.
                isvalid = validateDataTypes( datatype, keyvalue, key, metadata, errMsgs );               
            }
        }
        catch (Exception e)
        {
            LOG.debug("isValueValid() - metadataInfo '{}' is not defined for key '{}'. Skip the validataion.", metadataInfo, key);
            return true;
        }
        return isvalid;
    }
    
    /** 
     * Validate input value in datatype string value.
     * @param datatype
     * @param keyvalueObj input value with java object format
     * @param key a specified key for the input value.
     * @param metadata a json object contains the metadata information
     * @param errMsgs array to save the error messages if it exists
     * @return true if it validate input value with datatype successfully.
     */
    protected boolean validateDataTypes( String datatype, Object keyvalueObj, String key, JsonObject metadata, ArrayList<String> errMsgs )
    {
        if ( !( keyvalueObj instanceof String) )
        {
            // For now, only validate string values.
            return true;
        }
        String keyvalue = (String)keyvalueObj;  
        
        if( ArrayUtils.contains( DATATYPE_STRING, datatype.toLowerCase() ) )
        {
            // always valid for string types
            return true;
        }
        
        String msgPref = "The value '" + keyvalue + "' for key '"+key+"'";
        if ( ArrayUtils.contains( DATATYPE_BOOLEAN, datatype.toLowerCase() ) )
        {
            // valid only if same as "true" or "false", ignoring case
            if ( !StringUtils.equalsIgnoreCase( keyvalue, "true" ) &&
                    !StringUtils.equalsIgnoreCase( keyvalue, "false" ) )
            {
                return failWithErrorMsg(msgPref+" is not a valid type.", errMsgs);
            }
            return true;
        }
        try
        {
            if ( ArrayUtils.contains( DATATYPE_INT, datatype.toLowerCase() ) )
            {
                // Rejects "1.5" and out-of-range text such as "3000000000" with
                // NumberFormatException, reported below as an invalid type.
                int ivalue = Integer.parseInt( keyvalue );
                // The int autoboxes to Integer, which selects the Integer branch in
                // checkNumberRange; the long and double cases work the same way.
                return validateRangeWithErrorMsg(metadata, ivalue, errMsgs, msgPref);
            }
            else if ( ArrayUtils.contains( DATATYPE_LONG, datatype.toLowerCase() ) )
            {
                long ivalue = Long.parseLong( keyvalue );
                return validateRangeWithErrorMsg(metadata, ivalue, errMsgs, msgPref);
                    
            }
            else if ( ArrayUtils.contains( DATATYPE_DOUBLE, datatype.toLowerCase() ) )
            {
                double ivalue = Double.parseDouble( keyvalue );
                return validateRangeWithErrorMsg(metadata, new Double(ivalue), errMsgs, msgPref);                
            }
        }
        catch (NumberFormatException nfe)
        {
            //invalid data type!
            LOG.debug( "Invalid data type: {}", keyvalue );
            return failWithErrorMsg(msgPref+" is not a valid type.", errMsgs);
        }
        catch (Exception e)
        {
            LOG.debug( "Exception when validateDataTypes: ", e);
            return failWithErrorMsg(msgPref+" is not a valid type.", errMsgs);
        }
        //Else other data types. They are not supported, so the validation fails.
        LOG.debug("validateDataTypes() - datatype '{}' is not supported, return false.", datatype);
        return failWithErrorMsg("The datatype '"+datatype+"' for key '"+key+"' is not supported.", errMsgs);       
    }
    
    //convenience method to add error message to error message list and return false
    protected boolean failWithErrorMsg( String msg, ArrayList<String> errMsgs )
    {
        errMsgs.add( msg );
        return false;
    }
    
    //convenience method to return false if given number is not in metadata specified
    //range and also add the given the customized msg into errMsgs list, otherwise true.
    protected boolean validateRangeWithErrorMsg( JsonObject metadata, Object numberObj, ArrayList<String> errMsgs, String msgPref )
    {
        if ( !checkNumberRange( metadata, numberObj ) )
        {
            return failWithErrorMsg(msgPref+" is not in valid range.", errMsgs);
        }    
        return true;
    }
    
    /**
     * Check if a number is in the min-max range
     * @param metadata json object with "minValue" and "maxValue" key-values
     * @param numberObj a number
     * @return true if it is in the range.
     */
    protected boolean checkNumberRange( JsonObject metadata, Object numberObj )
    {
        String minvalue = metadata.getString( METADATA_ATTR_MINVALUE );
        String maxvalue = metadata.getString( METADATA_ATTR_MAXVALUE );
        if ( StringUtils.isBlank( minvalue ) && StringUtils.isBlank( maxvalue ) )
            return true;   //No range information. Can return true directly.
        try
        {
            if ( !StringUtils.isBlank( minvalue ) )
            {
                if( numberObj instanceof Integer )
                {
                    int minval = Integer.parseInt( minvalue );
                    int ivalue = (Integer)numberObj;
                    if ( ivalue < minval )
                        return false;
                }
                else if ( numberObj instanceof Long )
                {
                    long minval = Long.parseLong( minvalue );
                    long ivalue = (Long)numberObj;
                    if ( ivalue < minval )
                        return false; 
                }
                else if ( numberObj instanceof Double )
                {
                    double minval = Double.parseDouble( minvalue );
                    double ivalue = (Double)numberObj;
                    if ( Double.isNaN( ivalue ) || ivalue < minval )
                        return false; 
                }
            }
            if ( !StringUtils.isBlank( maxvalue ) )
            {
                if ( numberObj instanceof Integer )
                {
                    int maxval = Integer.parseInt( maxvalue );
                    int ivalue = (Integer)numberObj;
                    if ( ivalue > maxval )
                        return false;
                }
                else if ( numberObj instanceof Long )
                {
                    long maxval = Long.parseLong( maxvalue );
                    long ivalue = (Long)numberObj;
                    if ( ivalue > maxval )
                        return false;
                }         
                else if ( numberObj instanceof Double )
                {
                    double maxval = Double.parseDouble( maxvalue );
                    double ivalue = (Double)numberObj;
                    if ( Double.isNaN( ivalue ) || ivalue > maxval )
                        return false;
                }  
            }
        }
        catch (NumberFormatException ee)
        {
            LOG.error("Invalid metadata definition for min/max value: metadata='{}'.return false.", metadata.toString());
            return false;
        }
        LOG.debug( "checkNumberRange() - metadata='{}', number='{}', return true.", metadata, numberObj );
        return true;      
    }
}
