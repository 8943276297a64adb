package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Unlike the ObjectType subclasses, this extends MoserObject, and its switches throw on unknown
 * IDs instead of delegating.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "promptInfoType", propOrder = {
		"promptType",
		"promptCascadeOnRef",
		"promptDisplayItemRef",
		"promptFilterItemRef",
		"promptUseItemRef"
})
public class PromptInfoType extends MoserObject {

	// Required in XML with a schema default, but the field itself starts null and setPromptType
	// does not reject null.
	@XmlElement(required = true, defaultValue = "serverDetermined")
	@XmlSchemaType(name = "NMTOKEN")
	protected PromptTypeValues promptType;
	protected String promptCascadeOnRef;
	protected String promptDisplayItemRef;
	protected String promptFilterItemRef;
	protected String promptUseItemRef;

	/**
	 * Gets the value of the promptType property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link PromptTypeValues }
	 *     
	 */
	public PromptTypeValues getPromptType() {
		return promptType;
	}

	/**
	 * Sets the value of the promptType property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link PromptTypeValues }
	 *     
	 */
	public void setPromptType(PromptTypeValues value) {
		PromptTypeValues oldValue=this.promptType;
		this.promptType = value;
		// Every setter in this class passes false as the last argument, where the ObjectType
		// subclasses pass true.
		this.setAndNotify(19, oldValue, value, false, false);
	}

	/**
	 * Gets the value of the promptCascadeOnRef property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getPromptCascadeOnRef() {
		return promptCascadeOnRef;
	}

	/**
	 * Sets the value of the promptCascadeOnRef property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setPromptCascadeOnRef(String value) {
		String oldValue=this.promptCascadeOnRef;
		this.promptCascadeOnRef = value;
		this.setAndNotify(20, oldValue, value, false, false);
	}

	/**
	 * Gets the value of the promptDisplayItemRef property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getPromptDisplayItemRef() {
		return promptDisplayItemRef;
	}

	/**
	 * Sets the value of the promptDisplayItemRef property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setPromptDisplayItemRef(String value) {
		String oldValue=this.promptDisplayItemRef;
		this.promptDisplayItemRef = value;
		// ID 23 belongs to promptDisplayItemRef, not to the next number after promptCascadeOnRef.
		// IDs 21 and 22 are the filter and use refs.
		this.setAndNotify(23, oldValue, value, false, false);
	}

	/**
	 * Gets the value of the promptFilterItemRef property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getPromptFilterItemRef() {
		return promptFilterItemRef;
	}

	/**
	 * Sets the value of the promptFilterItemRef property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setPromptFilterItemRef(String value) {
		String oldValue=this.promptFilterItemRef;
		this.promptFilterItemRef = value;
		this.setAndNotify(21, oldValue, value, false, false);
	}

	/**
	 * Gets the value of the promptUseItemRef property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getPromptUseItemRef() {
		return promptUseItemRef;
	}

	/**
	 * Sets the value of the promptUseItemRef property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setPromptUseItemRef(String value) {
		String oldValue=this.promptUseItemRef;
		this.promptUseItemRef = value;
		this.setAndNotify(22, oldValue, value, false, false);
	}

	static public PromptInfoType fromJSON(JSONObject inObjectJSON, ObjectFactory objectFactory){
		PromptInfoType promptInfoType = objectFactory.createPromptInfoType();
		List<FeatureObject> localFeatureList = promptInfoType.getFeatureList(objectFactory);
		MoserObject.fromJSONHelper(promptInfoType, localFeatureList, inObjectJSON, objectFactory);
		return promptInfoType;
	}


	@Override
	public String getObjectType(){
		return "PromptInfoType";
	}

	@Override
	public List<FeatureObject> getFeatureList(ObjectFactory objectFactory) {
		List<FeatureObject> localFeatureList = new ArrayList<FeatureObject>();
		Class<?> refClass = null;
		// Features are listed in propOrder sequence, not ID order, so 23 comes before 21 and 22.
		localFeatureList.add(this.createFeature(false, true, false, 19, "promptType", PromptTypeValues.class));
		localFeatureList.add(this.createFeature(false, false, false, 20, "promptCascadeOnRef", refClass));
		localFeatureList.add(this.createFeature(false, false, false, 23, "promptDisplayItemRef", refClass));
		localFeatureList.add(this.createFeature(false, false, false, 21, "promptFilterItemRef", refClass));
		localFeatureList.add(this.createFeature(false, false, false, 22, "promptUseItemRef", refClass));
		localFeatureList.addAll(super.getFeatureList(objectFactory));
		return localFeatureList;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void set(int featureID, Object value){
		// Any feature ID outside 19–23 throws RuntimeException; no superclass features are
		// reachable here.
		switch (featureID) {
		case 19:
			this.setPromptType((PromptTypeValues)value);
			break;
		case 20:
			this.setPromptCascadeOnRef((String)value);
			break;
		case 21:
			this.setPromptFilterItemRef((String)value);
			break;
		case 22:
			this.setPromptUseItemRef((String)value);
			break;
		case 23:
			this.setPromptDisplayItemRef((String)value);
			break;
		default:
			throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}

	@Override
	public Object get(int featureID) {
		switch (featureID) {
		case 19:
			return this.getPromptType();
		case 20:
			return this.getPromptCascadeOnRef();
		case 21:
			return this.getPromptFilterItemRef();
		case 22:
			return this.getPromptUseItemRef();
		case 23:
			return this.getPromptDisplayItemRef();
		default:
			throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object basicGet(int featureID) {
		// This matches get() because none of these features is a list.
		switch (featureID) {
		case 19:
			return this.getPromptType();
		case 20:
			return this.getPromptCascadeOnRef();
		case 21:
			return this.getPromptFilterItemRef();
		case 22:
			return this.getPromptUseItemRef();
		case 23:
			return this.getPromptDisplayItemRef();
		}
		throw new RuntimeException("The feature " + featureID + " is not valid.");
	}

}
