package com.ibm.bi.config.setup;

import org.w3c.dom.Element;

/**
 * This class represents one parameter entry for a service. It contains all information which can be defined
 * for one parameter (and must be set for mandatory parameters).
 */
public class ServiceProperty {
	/**
	 * Package-visible fields, set only in the constructor here.
	 */
	String serviceName, name, type, defaultValue, label, minValue, maxValue;
	boolean isGlobal, isLegacy, isSecureKey;
	
	/**
	 * This constructor initializes this instance with the information given in 
	 * <param> element and the service name.
	 * 
	 * @param serviceName		name of the service
	 * @param param				param element with parameter definitions
	 */
	public ServiceProperty(String serviceName, Element param) {
		this.serviceName = serviceName;
		// getAttribute gives an empty string, never null, for a missing attribute, so every field
		// except defaultValue is "" when unset.
		name = param.getAttribute("name");
		type = param.getAttribute("type");
		// only set default value if it is explicitly set because a missing default value 
		// means (in contrast to an empty default value) that the user has to provide a value   
		defaultValue = param.hasAttribute("default") ? param.getAttribute("default") : null; 
		label = param.getAttribute("label");		
		minValue = param.getAttribute("minValue");
		maxValue = param.getAttribute("maxValue");
		
		// Make sure if the global value isn't specified, we set it to false.
		String sGlobal = param.getAttribute("global");
		// Boolean.valueOf is true only for "true" in any case. "yes", "1" or a missing attribute
		// give false.
		isGlobal = Boolean.valueOf(sGlobal);
		String sLegacy = param.getAttribute("legacy");
		isLegacy = Boolean.valueOf(sLegacy);
		String sSecureKey = param.getAttribute("encrypted");
		// The secure-key flag comes from the encrypted attribute.
		isSecureKey = Boolean.valueOf(sSecureKey);
	}
	
	/**
	 * Gets the name of the service property.
	 * @return		name of the service property
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Gets the service name owning this property.
	 * @return name of the service
	 */
	public String getServiceName() {
		return serviceName;
	}
	
	/**
	 * Gets the data type property. This can be number, boolean, string etc. (taken from W3C specification). 
	 * @return type of the property
	 */
	public String getType() {
		return type;
	}
	
	/**
	 * Gets the default value for this property.
	 * @return default value for this property
	 */
	public String getDefault() {
		return defaultValue;
	}
	
	/**
	 * Gets the label for this property.
	 * @return label for this property
	 */
	public String getLabel() {
		return label;
	}
	
	/**
	 * Gets a flag whether this property is a global property.
	 * @return flag whether this property is a global property
	 */
	public boolean isGlobal() {
		return isGlobal;		
	}
	
	/**
	 * Gets a flag whether this property is classified as secure.
	 * @return	flag whether this property is classified as secure
	 */
	public boolean isSecureKey() {
		return isSecureKey;		
	}
	
	/**
	 * Returns the full name of the service property in the format:
	 * <servicename>.<propertyname>
	 * If the property is a legacy property, it only returns the property's name. 
	 * 
	 * @return	full name of this property
	 */
	public String getFullName() { 
		// a legacy property is not prefixed with the service name
		if (isLegacy) 
			return name;		

		// E.g. service "svc" and property "port" give "svc.port"; with legacy="true" the result is
		// just "port".
		return serviceName + "." + name;
	}

	/**
	 * Gets the minimal value which is allowed for this property.
	 * @return minimal possible value for this property
	 */
	public String getMinValue() {
		// Returned as the raw attribute text, not parsed, and "" when absent; the same holds for
		// getMaxValue.
		return minValue;
	}

	/**
	 * Gets the maximal value which is allowed for this property.
	 * @return maximal possible value for this property
	 */
	public String getMaxValue() {
		return maxValue;
	}
	
}
