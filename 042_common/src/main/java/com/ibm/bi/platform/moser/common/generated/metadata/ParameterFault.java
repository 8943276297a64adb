package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * An empty type name makes the type anonymous, and XmlRootElement lets parameterFault appear as a
 * document root.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
		"parameterName",
		"dataType",
		"modelFilterItem",
		"capabilities"
})
@XmlRootElement(name = "parameterFault")
public class ParameterFault extends MoserObject {

	// parameterName and dataType are required elements in the schema. The setters do not check for
	// null.
	@XmlElement(required = true)
	protected String parameterName;
	// dataType is written as a schema string, not as an NMTOKEN.
	@XmlElement(required = true)
	@XmlSchemaType(name = "string")
	protected ParameterDataType dataType;
	protected String modelFilterItem;
	protected ParameterCapabilitiesType capabilities;

	/**
	 * Gets the value of the parameterName property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getParameterName() {
			return parameterName;
	}

	/**
	 * Sets the value of the parameterName property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 */
	public void setParameterName(String value) {
			String oldValue = parameterName;
			parameterName = value;
			setAndNotify(80, oldValue, value, false, false);
			
	}
	/**
	 * Gets the value of the dataType property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link ParameterDataType }
	 *         
	 */
	public ParameterDataType getDataType() {
			return dataType;
	}

	/**
	 * Sets the value of the dataType property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link ParameterDataType }
	 */
	public void setDataType(ParameterDataType value) {
			ParameterDataType oldValue = dataType;
			dataType = value;
			setAndNotify(82, oldValue, value, false, false);
			
	}
	/**
	 * Gets the value of the modelFilterItem property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link String }
	 *         
	 */
	public String getModelFilterItem() {
			return modelFilterItem;
	}

	/**
	 * Sets the value of the modelFilterItem property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link String }
	 */
	public void setModelFilterItem(String value) {
			String oldValue = modelFilterItem;
			modelFilterItem = value;
			setAndNotify(118, oldValue, value, false, false);
			
	}
	/**
	 * Gets the value of the capabilities property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link ParameterCapabilitiesType }
	 *         
	 */
	public ParameterCapabilitiesType getCapabilities() {
			return capabilities;
	}

	/**
	 * Sets the value of the capabilities property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link ParameterCapabilitiesType }
	 */
	public void setCapabilities(ParameterCapabilitiesType value) {
			ParameterCapabilitiesType oldValue = capabilities;
			capabilities = value;
			// Only this setter passes true in the fourth position, and it matches the only
			// object-valued feature, 117.
			setAndNotify(117, oldValue, value, true, false);
			
	}

	public static ParameterFault fromJSON(JSONObject json, ObjectFactory of) {
		// The object comes from the factory, and only the features listed in getFeatureList are
		// read from the JSON.
		ParameterFault obj = of.createParameterFault();

		List<FeatureObject> fos = obj.getFeatureList(of); 
		fromJSONHelper(obj, fos, json, of);
		return obj;
	}

	/**
	 * Returns this type name.
	 *
	 * @return the type name.
	 */
	@Override
	public String getObjectType() {
		return "ParameterFault";
	}

	/**
	 * Return a list of the structural features of the type
	 *
	 * @param objectFactory The object factory to use
	 *
	 * @return List of FeatureObject
	 */
	@Override
	public List<FeatureObject> getFeatureList(ObjectFactory objectFactory) {
		List<FeatureObject> featureList = new ArrayList<FeatureObject>();

		featureList.add(createFeature(false, false, false, 80, "parameterName", null));
		// The enum class is given so that the dataType feature has a known value class.
		featureList.add(createFeature(false, true, false, 82, "dataType", ParameterDataType.class));
		featureList.add(createFeature(false, false, false, 118, "modelFilterItem", null));

		Class<?> objectClass = null;
		// Without a factory, the value class for capabilities stays null.
		if (objectFactory != null) {
			objectClass = objectFactory.createParameterCapabilitiesType().getClass();
		}
		featureList.add(createFeature(false, false, true, 117, "capabilities", objectClass));

		featureList.addAll(super.getFeatureList(objectFactory));
		return featureList;
	}

	/**
	 * Set a value into the object for the given feature.
	 *
	 * @param featureID
	 *            The feature ID to set
	 * @param value
	 *            The value to set
	 */
	@Override
	public void set(int featureID, Object value) {
		switch (featureID) {
			case 80:
				this.setParameterName((String) value);
				break;
			case 82:
				this.setDataType((ParameterDataType) value);
				break;
			case 117:
				this.setCapabilities((ParameterCapabilitiesType) value);
				break;
			case 118:
				this.setModelFilterItem((String) value);
				break;
			default:
				// Unknown IDs throw rather than being passed to the superclass, so set, get and
				// basicGet accept only 80, 82, 117 and 118.
				throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}

	/**
	 * Get the value of the an feature in the object
	 *
	 * @param featureID
	 *            The feature ID to get
	 *
	 * @return An object that is the value of the feature.
	 */
	@Override
	public Object get(int featureID) {
		switch (featureID) {
			case 80:
				return this.getParameterName();
			case 82:
				return this.getDataType();
			case 117:
				return this.getCapabilities();
			case 118:
				return this.getModelFilterItem();
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}

	/**
	 * Get the value of the given feature.  If a proxy, it is returned.
	 *
	 * @param featureID
	 *            The feature ID
	 *
	 * @return An object that is the value of the feature.
	 */
	@Override
	public Object basicGet(int featureID) {
		switch (featureID) {
			case 80:
				return this.getParameterName();
			case 82:
				return this.getDataType();
			case 117:
				return this.getCapabilities();
			case 118:
				return this.getModelFilterItem();
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}

}
