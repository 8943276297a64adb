package com.ibm.bi.config.metadata;

import org.w3c.dom.Element;

/**
 * Holds the metadata of one configuration parameter. Every value is kept as the string read from
 * the element, with no conversion or range check.
 */
public class ParameterProperty {

    // relates config parm
    String name;

    // parameter type
    String type;

    // default value setting..
    String defaultValue;

    // resource string id for label and description
    String labelRef;

    String descRef;

    // range setting for int and double
    String minValue = null;

    String maxValue = null;

    public ParameterProperty(String name) {
        this.name = name;
    }

    // get the range setting information
    public String getMaxValue() {
        return maxValue;
    }

    public String getMinValue() {
        return minValue;
    }

    // Mutator functions for ParameterProperty
    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    public void setLabelRef(String lableRef) {
        labelRef = lableRef;
    }

    public void setDescription(String desc) {
        descRef = desc;
    }

    // accessing routs for ParameterProperty
    public String getConfigParmName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getLabelID() {
        return labelRef;
    }

    public String getDescriptionID() {
        return descRef;
    }

    /**
     * Reads the property settings from the attributes of the given parameter element.
     */
    public void setProperties(Element param) {
        // DOM getAttribute returns an empty string for an absent attribute, so type, label,
        // default and description are never null after this call.
        setType(param.getAttribute("type"));
        setLabelRef(param.getAttribute("label"));
        setDefaultValue(param.getAttribute("default"));
        setDescription(param.getAttribute("description"));

        // set min and max value for int and double type
        if (param.hasAttribute("minValue")) {
            setMinValue(param.getAttribute("minValue"));
        }
        if (param.hasAttribute("maxValue")) {
            setMaxValue(param.getAttribute("maxValue"));
        }
    }

}
