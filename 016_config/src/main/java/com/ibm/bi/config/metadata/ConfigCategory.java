/*
 * Holds one configuration category: its id, a message reference for its name, and its parameters,
 * ordered as they appear in the category's XML element. setConfigParmList must run first, because
 * it is the only code that fills parmMap from the XML; until then getParameters returns an empty
 * array and getParamList an empty set. getParameters turns each stored ParameterProperty into a
 * JSON object for one locale, with the value read at that moment from
 * ConfigurationPropertyFactory.
 */
package com.ibm.bi.config.metadata;

import com.ibm.bi.config.ConfigurationPropertyFactory;
import com.ibm.bi.config.util.ConfigurationUtils;
import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * ConfigCategory - contains service configuration category definition data
 */
public class ConfigCategory
{

    private String id;
    /**
     * Message reference that getCategoryName resolves per locale, not a display name.
     */
    private String nameRef;
    // maps from config property name (service.param) to its property info
    private LinkedHashMap<String, ParameterProperty> parmMap = new LinkedHashMap<String, ParameterProperty>();
    
    private final static Logger LOG = LoggerFactory.getLogger(ConfigCategory.class);
    
    /**
     * Constructor
     * @param id categoryId
     * @param nameRef name reference
     */
    public ConfigCategory(String id, String nameRef)
    {
        this.id = id;
        this.nameRef = nameRef;
    }

    public String getCategoryID()
    {
        return id;
    }


    /**
     * @param localeID
     */
    public JsonArray getParameters( String localeID )
    {
        JsonArray parameters = new JsonArray();
        // Values come from the global property factory, so "value" reflects the cached global
        // setting when this array is built, not any per-request configuration.
        ConfigurationPropertyFactory configPropInst = ConfigurationPropertyFactory.getInstance();
        
        for ( Map.Entry<String, ParameterProperty> entry : parmMap.entrySet() )
        {
            JsonObject parmJson = new JsonObject();
            ParameterProperty parmObj = entry.getValue();
            String id = parmObj.getConfigParmName() ;
            parmJson.put(CategoryDefinition.CAT_ATTR_ID, id);
            parmJson.put(CategoryDefinition.CAT_ATTR_LABEL, getLocalizedValue(parmObj.getLabelID(), localeID) );
            parmJson.put(CategoryDefinition.CAT_ATTR_TYPE, parmObj.getType());
            parmJson.put(CategoryDefinition.CAT_ATTR_DEFAULT, parmObj.getDefaultValue());
            parmJson.put(CategoryDefinition.CAT_ATTR_DESCRIPTION, getLocalizedValue(parmObj.getDescriptionID(), localeID) );
            parmJson.put(CategoryDefinition.CAT_ATTR_VALUE, configPropInst.getStringProperty(id).get() );
            // "maxValue" and "minValue" are added only when defined, so consumers must treat both
            // keys as optional.
            if (parmObj.getMaxValue() != null)
            {
                parmJson.put(CategoryDefinition.CAT_ATTR_MAXVALUE, parmObj.getMaxValue());
            }
            if (parmObj.getMinValue() != null)
            {
                parmJson.put(CategoryDefinition.CAT_ATTR_MINVALUE, parmObj.getMinValue());
            }

            parameters.add(parmJson);
        }
        return parameters;
    }

    /**
     * Keys use the "service.param" form built in setConfigParmList; the returned set is the map's
     * own key view, not a copy.
     */
    public Set<String> getParamList()
    {
        return parmMap.keySet();
    }

    /**
     * @param msgID
     * @param localeID
     * @return
     */
    protected String getLocalizedValue(String msgID, String localeID)
    {
        return ConfigurationUtils.getLocalizedValue(msgID, localeID);
    }

    /**
     * Returns the category name of the specified locale ID.
     * @param localeID the specified locale ID
     * @return the category name of the specified locale ID.
     */
    public Object getCategoryName(String localeID)
    {
        return ConfigurationUtils.getLocalizedValue(nameRef, localeID);
    }

    /**
     * @param categoryElem
     */
    public void setConfigParmList(Element categoryElem)
    {
        // A null element leaves parmMap unchanged and the category without parameters.
        if (categoryElem == null)
        {
            return;
        }
        // Find "name" for all services
        NodeList serviceNodeList = categoryElem.getChildNodes();

        for (int i = 0; i <= serviceNodeList.getLength(); i++)
        {
            Node serviceNode = serviceNodeList.item(i);
            if (serviceNode instanceof Element)
            {
                // The child element's tag name is used as the service prefix, e.g. a <ds> element
                // with parameter name "timeout" yields the key "ds.timeout".
                String serviceName = serviceNode.getNodeName();

                // Get the "parameters" element, then get each parameter (all "parameter" elements)
                NodeList parametersList = ((Element) serviceNode).getElementsByTagName(CategoryDefinition.CAT_NODE_PARAMETERS);
                if (parametersList != null && parametersList.getLength() > 0)
                {
                    Element parameters = (Element) parametersList.item(0);
                    NodeList parmList = parameters.getElementsByTagName(CategoryDefinition.CAT_NODE_PARAMETER);
                    for (int j = 0; j < parmList.getLength(); j++)
                    {
                        Element param = (Element) parmList.item(j);
                        String parmName = serviceName + "." + param.getAttribute(CategoryDefinition.CAT_ATTR_NAME);
                        ParameterProperty parmObj = new ParameterProperty( parmName );
                        parmObj.setProperties( param );
                        // A repeated parameter name replaces the earlier ParameterProperty but
                        // keeps its original position in the LinkedHashMap.
                        parmMap.put( parmName, parmObj );
                    }
                }
                else
                {
                    // Services without a "parameters" element are skipped after this warning
                    // rather than failing the whole category.
                    LOG.warn("Did not find \"parameters\" element under the service: " + serviceName);
                }
            }
        }
    }
}
