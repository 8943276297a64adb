package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * parameterName and uiControlReference are required in XML, but the setters accept null without
 * checking.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
		"parameterName",
		"uiControlReference",
		"lowerLimit",
		"upperLimit",
		"staticValueSelector",
		"queryValueSelector",
		"refDrillGroup"
})
@XmlRootElement(name = "prompt")
public class Prompt extends ObjectType {

	@XmlElement(required = true)
	protected String parameterName;
	@XmlElement(required = true)
	protected String uiControlReference;
	protected String lowerLimit;
	protected String upperLimit;
	protected List<ValueType> staticValueSelector;
	protected QueryValueSelector queryValueSelector;
	protected String refDrillGroup;

	/**
	 * Gets the value of the parameterName property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getParameterName() {
		return parameterName;
	}

	/**
	 * Sets the value of the parameterName property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setParameterName(String value) {
		String oldValue=this.parameterName;
		this.parameterName = value;
		this.setAndNotify(80, oldValue, value, false, true);
	}

	/**
	 * Gets the value of the uiControlReference property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getUiControlReference() {
		return uiControlReference;
	}

	/**
	 * Sets the value of the uiControlReference property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setUiControlReference(String value) {
		String oldValue=this.uiControlReference;
		this.uiControlReference = value;
		this.setAndNotify(238, oldValue, value, false, true);
	}

	/**
	 * Gets the value of the lowerLimit property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getLowerLimit() {
		return lowerLimit;
	}

	/**
	 * Sets the value of the lowerLimit property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setLowerLimit(String value) {
		String oldValue=this.lowerLimit;
		this.lowerLimit = value;
		this.setAndNotify(242, oldValue, value, false, true);
	}

	/**
	 * Gets the value of the upperLimit property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getUpperLimit() {
		return upperLimit;
	}

	/**
	 * Sets the value of the upperLimit property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setUpperLimit(String value) {
		String oldValue=this.upperLimit;
		this.upperLimit = value;
		this.setAndNotify(241, oldValue, value, false, true);
	}

	/**
	 * Gets the value of the staticValueSelector property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list,
	 * not a snapshot. Therefore any modification you make to the
	 * returned list will be present inside the JAXB object.
	 * This is why there is not a <CODE>set</CODE> method for the staticValueSelector property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * <pre>
	 *    getStaticValueSelector().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link ValueType }
	 * 
	 * 
	 */
	public List<ValueType> getStaticValueSelector() {
		// The list is created on first access, so this never returns null. Changes made through
		// the returned list raise no notification; use the add/remove methods below for that.
		if (staticValueSelector == null) {
			staticValueSelector = new ArrayList<ValueType>();
		}
		return this.staticValueSelector;
	}

	/**
	 * Gets the value of the queryValueSelector property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link QueryValueSelector }
	 *     
	 */
	public QueryValueSelector getQueryValueSelector() {
		return queryValueSelector;
	}

	/**
	 * Sets the value of the queryValueSelector property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link QueryValueSelector }
	 *     
	 */
	public void setQueryValueSelector(QueryValueSelector value) {
		QueryValueSelector oldValue=this.queryValueSelector;
		this.queryValueSelector = value;
		// This is the only setter here that passes true as the fourth argument. It matches
		// queryValueSelector, the only single-valued feature given a true third flag in
		// getFeatureList.
		this.setAndNotify(239, oldValue, value, true, true);
	}

	/**
	 * Gets the value of the refDrillGroup property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getRefDrillGroup() {
		return refDrillGroup;
	}

	/**
	 * Sets the value of the refDrillGroup property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setRefDrillGroup(String value) {
		String oldValue=this.refDrillGroup;
		this.refDrillGroup = value;
		this.setAndNotify(240, oldValue, value, false, true);
	}

	
	// Returns the field as it is, possibly null, without creating the list. basicGet relies on
	// this.
	public List<ValueType> basicGetStaticValueSelector(){
		return staticValueSelector;
	}

	// objectFactory must be non-null; it is dereferenced on the first line.
	static public Prompt fromJSON(JSONObject inObjectJSON, ObjectFactory objectFactory){
		Prompt prompt = objectFactory.createPrompt();
		List<FeatureObject> localFeatureList = prompt.getFeatureList(objectFactory);
		ObjectType.fromJSONHelper(prompt, localFeatureList, inObjectJSON, objectFactory);
		return prompt;
	}


	public void addStaticValueSelectorAt(int idx, ValueType staticValueSelector){
		this.addAtAndNotify(
			this.getStaticValueSelector(),
			idx,
			staticValueSelector,
			243,
			true,
			false);
	}

	public void addStaticValueSelector(ValueType staticValueSelector){
		// Appends by inserting at the current size, so an empty list puts the item at index 0.
		this.addStaticValueSelectorAt(this.getStaticValueSelector().size(), staticValueSelector);
	}

	public void removeStaticValueSelectorAt(int index){
		this.removeAtAndNotify(
			this.getStaticValueSelector(),
			index,
			243,
			true
		);
	}

	public void removeStaticValueSelector(ValueType staticValueSelector){
		// indexOf compares with equals, so only the first equal element is removed. An element
		// that is not present is ignored.
		int index = this.getStaticValueSelector().indexOf(staticValueSelector);
		if(index >= 0){
			this.removeStaticValueSelectorAt(index);
		}
	}


	@Override
	public String getObjectType(){
		return "Prompt";
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<FeatureObject> getFeatureList(ObjectFactory objectFactory) {
		List<FeatureObject> localFeatureList = new ArrayList<FeatureObject>();
		Class<?> refClass = null;
		localFeatureList.add(this.createFeature(false, false, false, 80, "parameterName", refClass));
		localFeatureList.add(this.createFeature(false, false, false, 238, "uiControlReference", refClass));
		localFeatureList.add(this.createFeature(false, false, false, 242, "lowerLimit", refClass));
		localFeatureList.add(this.createFeature(false, false, false, 241, "upperLimit", refClass));
		// With a null factory refClass stays null for both reference features below.
		if(objectFactory != null){
			refClass = objectFactory.createValueType().getClass();
		}
		// Feature 243 is the only list feature, so it is the only one with the first flag set.
		localFeatureList.add(this.createFeature(true, false, true, 243, "staticValueSelector", refClass));
		if(objectFactory != null){
			refClass = objectFactory.createQueryValueSelector().getClass();
		}
		localFeatureList.add(this.createFeature(false, false, true, 239, "queryValueSelector", refClass));
		// This passes null explicitly because refClass still holds the QueryValueSelector class at
		// this point.
		localFeatureList.add(this.createFeature(false, false, false, 240, "refDrillGroup", null));
		localFeatureList.addAll(super.getFeatureList(objectFactory));
		return localFeatureList;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void set(int featureID, Object value){
		// There is no case for 243 here, so a list value for that ID goes to ObjectType. Use
		// setList or add/addAt for it.
		switch (featureID) {
		case 80:
			this.setParameterName((String)value);
			break;
		case 238:
			this.setUiControlReference((String)value);
			break;
		case 239:
			this.setQueryValueSelector((QueryValueSelector)value);
			break;
		case 240:
			this.setRefDrillGroup((String)value);
			break;
		case 241:
			this.setUpperLimit((String)value);
			break;
		case 242:
			this.setLowerLimit((String)value);
			break;
		default:
			//Super class
			super.set(featureID, value);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void setList(int featureID, Object values){
		switch (featureID){
			case 243:
				// The given list is stored as it is and replaces the current one with no
				// notification. A wrong element type only fails later, on read.
				this.staticValueSelector = (List<ValueType>)values;
				break;
			default:
				super.setList(featureID, values);
		}
	}

	@Override
	public Object get(int featureID) {
		switch (featureID) {
		case 80:
			return this.getParameterName();
		case 238:
			return this.getUiControlReference();
		case 239:
			return this.getQueryValueSelector();
		case 240:
			return this.getRefDrillGroup();
		case 241:
			return this.getUpperLimit();
		case 242:
			return this.getLowerLimit();
		case 243:
			// Reading 243 through get creates the list if it is missing. basicGet below does not.
			return this.getStaticValueSelector();
		default:
			//Super class
			return super.get(featureID);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object basicGet(int featureID) {
		switch (featureID) {
		case 80:
			return this.getParameterName();
		case 238:
			return this.getUiControlReference();
		case 239:
			return this.getQueryValueSelector();
		case 240:
			return this.getRefDrillGroup();
		case 241:
			return this.getUpperLimit();
		case 242:
			return this.getLowerLimit();
		case 243:
			return this.basicGetStaticValueSelector();
		}
		return super.basicGet(featureID);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void addAt(int featureID, int idx, Object values){
		switch (featureID){
			case 243:
				this.addStaticValueSelectorAt(idx, (ValueType)values);
				break;
			default:
				super.addAt(featureID, idx, values);
		}
	}
	@Override
	@SuppressWarnings("unchecked")
	public void add(int featureID, Object values){
		switch (featureID){
			case 243:
				this.addStaticValueSelector((ValueType)values);
				break;
			default:
				super.add(featureID, values);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void removeAt(int featureID, int idx){
		switch (featureID){
			case 243:
				this.removeStaticValueSelectorAt(idx);
				break;
			default:
				super.removeAt(featureID, idx);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void remove(int featureID, Object values){
		switch (featureID){
			case 243:
				this.removeStaticValueSelector((ValueType)values);
				break;
			default:
				super.remove(featureID, values);
		}
	}

}
