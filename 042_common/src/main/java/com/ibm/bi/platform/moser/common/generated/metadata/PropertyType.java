package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.bi.platform.moser.common.utils.MoserObjectUtils;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "propertyType", propOrder = {
		"name",
		"value"
})
public class PropertyType extends MoserObject {

	protected String name;
	protected String value;

	/**
	 * Gets the value of the name property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setName(String value) {
		String oldValue=this.name;
		this.name = value;
		this.setAndNotify(5, oldValue, value, false, false);
	}

	/**
	 * Gets the value of the value property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Sets the value of the value property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setValue(String value) {
		String oldValue=this.value;
		this.value = value;
		this.setAndNotify(35, oldValue, value, false, false);
		// This runs after the field is assigned and notified, so the override sees the new value.
		// Only setValue triggers it; setName does not. A generic set(35, …) triggers it too.
		MoserObjectUtils.propertyOverrideForPropertyType(this.getParent(), this);
	}

	static public PropertyType fromJSON(JSONObject inObjectJSON, ObjectFactory objectFactory){
		PropertyType propertyType = objectFactory.createPropertyType();
		List<FeatureObject> localFeatureList = propertyType.getFeatureList(objectFactory);
		MoserObject.fromJSONHelper(propertyType, localFeatureList, inObjectJSON, objectFactory);
		return propertyType;
	}


	@Override
	public String getObjectType(){
		return "PropertyType";
	}

	@Override
	public List<FeatureObject> getFeatureList(ObjectFactory objectFactory) {
		List<FeatureObject> localFeatureList = new ArrayList<FeatureObject>();
		Class<?> refClass = null;
		localFeatureList.add(this.createFeature(false, false, false, 5, "name", refClass));
		localFeatureList.add(this.createFeature(false, false, false, 35, "value", refClass));
		localFeatureList.addAll(super.getFeatureList(objectFactory));
		return localFeatureList;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void set(int featureID, Object value){
		// IDs 5 and 35 are handled here; anything else goes to MoserObject.
		switch (featureID) {
		case 5:
			this.setName((String)value);
			break;
		case 35:
			this.setValue((String)value);
			break;
		default:
			super.set(featureID, value);
		}
	}

	@Override
	public Object get(int featureID) {
		switch (featureID) {
		case 5:
			return this.getName();
		case 35:
			return this.getValue();
		default:
			throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object basicGet(int featureID) {
		// This matches get() because neither feature is a list.
		switch (featureID) {
		case 5:
			return this.getName();
		case 35:
			return this.getValue();
		}
		throw new RuntimeException("The feature " + featureID + " is not valid.");
	}

}
