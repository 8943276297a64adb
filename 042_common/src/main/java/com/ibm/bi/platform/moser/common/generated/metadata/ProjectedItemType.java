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
 * Bound by field, so the XML/JSON names are the field names below, and propOrder must list each of
 * them. A new instance starts with every field null; the defaultValue annotations do not
 * initialise them, so every getter may return null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "projectedItemType", propOrder = {
		"externalName",
		"usage",
		"datatype",
		"nullable",
		"regularAggregate",
		"highlevelDatatype"
})
public class ProjectedItemType extends ObjectType {

	protected String externalName;
	@XmlElement(defaultValue = "automatic")
	@XmlSchemaType(name = "NMTOKEN")
	protected UsageType usage;
	protected String datatype;
	@XmlElement(defaultValue = "false")
	protected Boolean nullable;
	@XmlElement(defaultValue = "automatic")
	@XmlSchemaType(name = "NMTOKEN")
	protected RegularAggregateType regularAggregate;
	@XmlSchemaType(name = "NMTOKEN")
	protected HighLevelDataType highlevelDatatype;

	/**
	 * Gets the value of the externalName property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getExternalName() {
		return externalName;
	}

	/**
	 * Sets the value of the externalName property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setExternalName(String value) {
		String oldValue=this.externalName;
		this.externalName = value;
		// Feature ID 76 must be the same ID used in getFeatureList and in the set/get/basicGet
		// switches. If they drift apart, generic access reaches a different property.
		this.setAndNotify(76, oldValue, value, false, true);
	}

	/**
	 * Gets the value of the usage property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link UsageType }
	 *     
	 */
	public UsageType getUsage() {
		return usage;
	}

	/**
	 * Sets the value of the usage property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link UsageType }
	 *     
	 */
	public void setUsage(UsageType value) {
		UsageType oldValue=this.usage;
		this.usage = value;
		// Feature ID 77 is paired with "usage" in getFeatureList and the switches below.
		this.setAndNotify(77, oldValue, value, false, true);
	}

	/**
	 * Gets the value of the datatype property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link String }
	 *     
	 */
	public String getDatatype() {
		return datatype;
	}

	/**
	 * Sets the value of the datatype property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link String }
	 *     
	 */
	public void setDatatype(String value) {
		String oldValue=this.datatype;
		this.datatype = value;
		// Feature ID 64 is paired with "datatype" in getFeatureList and the switches below.
		this.setAndNotify(64, oldValue, value, false, true);
	}

	/**
	 * Gets the value of the nullable property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link Boolean }
	 *     
	 */
	public Boolean isNullable() {
		// This is a Boolean, not a boolean, so callers that unbox it must handle null.
		return nullable;
	}

	/**
	 * Sets the value of the nullable property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Boolean }
	 *     
	 */
	public void setNullable(Boolean value) {
		Boolean oldValue=this.nullable;
		this.nullable = value;
		// Feature ID 74 is paired with "nullable" in getFeatureList and the switches below.
		this.setAndNotify(74, oldValue, value, false, true);
	}

	/**
	 * Gets the value of the regularAggregate property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link RegularAggregateType }
	 *     
	 */
	public RegularAggregateType getRegularAggregate() {
		return regularAggregate;
	}

	/**
	 * Sets the value of the regularAggregate property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link RegularAggregateType }
	 *     
	 */
	public void setRegularAggregate(RegularAggregateType value) {
		RegularAggregateType oldValue=this.regularAggregate;
		this.regularAggregate = value;
		// Feature ID 78 is paired with "regularAggregate" in getFeatureList and the switches
		// below.
		this.setAndNotify(78, oldValue, value, false, true);
	}

	/**
	 * Gets the value of the highlevelDatatype property.
	 * 
	 * @return
	 *     possible object is
	 *     {@link HighLevelDataType }
	 *     
	 */
	public HighLevelDataType getHighlevelDatatype() {
		return highlevelDatatype;
	}

	/**
	 * Sets the value of the highlevelDatatype property.
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link HighLevelDataType }
	 *     
	 */
	public void setHighlevelDatatype(HighLevelDataType value) {
		HighLevelDataType oldValue=this.highlevelDatatype;
		this.highlevelDatatype = value;
		// Feature ID 75 is paired with "highlevelDatatype" in getFeatureList and the switches
		// below.
		this.setAndNotify(75, oldValue, value, false, true);
	}

	// Creates the instance through the factory, then fills it from the JSON using this class's
	// feature list. objectFactory must be non-null because it is dereferenced on the first line.
	static public ProjectedItemType fromJSON(JSONObject inObjectJSON, ObjectFactory objectFactory){
		ProjectedItemType projectedItemType = objectFactory.createProjectedItemType();
		List<FeatureObject> localFeatureList = projectedItemType.getFeatureList(objectFactory);
		ObjectType.fromJSONHelper(projectedItemType, localFeatureList, inObjectJSON, objectFactory);
		return projectedItemType;
	}


	@Override
	public String getObjectType(){
		return "ProjectedItemType";
	}

	@Override
	public List<FeatureObject> getFeatureList(ObjectFactory objectFactory) {
		// This class's own features come first and the inherited ones are appended after them.
		// Only the enum-typed features set the second flag and pass their enum class.
		List<FeatureObject> localFeatureList = new ArrayList<FeatureObject>();
		Class<?> refClass = null;
		localFeatureList.add(this.createFeature(false, false, false, 76, "externalName", refClass));
		localFeatureList.add(this.createFeature(false, true, false, 77, "usage", UsageType.class));
		localFeatureList.add(this.createFeature(false, false, false, 64, "datatype", refClass));
		localFeatureList.add(this.createFeature(false, false, false, 74, "nullable", refClass));
		localFeatureList.add(this.createFeature(false, true, false, 78, "regularAggregate", RegularAggregateType.class));
		localFeatureList.add(this.createFeature(false, true, false, 75, "highlevelDatatype", HighLevelDataType.class));
		localFeatureList.addAll(super.getFeatureList(objectFactory));
		return localFeatureList;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void set(int featureID, Object value){
		// A value of the wrong type fails with ClassCastException. IDs not handled here are passed
		// to ObjectType.
		switch (featureID) {
		case 64:
			this.setDatatype((String)value);
			break;
		case 74:
			this.setNullable((Boolean)value);
			break;
		case 75:
			this.setHighlevelDatatype((HighLevelDataType)value);
			break;
		case 76:
			this.setExternalName((String)value);
			break;
		case 77:
			this.setUsage((UsageType)value);
			break;
		case 78:
			this.setRegularAggregate((RegularAggregateType)value);
			break;
		default:
			//Super class
			super.set(featureID, value);
		}
	}

	@Override
	public Object get(int featureID) {
		switch (featureID) {
		case 64:
			return this.getDatatype();
		case 74:
			return this.isNullable();
		case 75:
			return this.getHighlevelDatatype();
		case 76:
			return this.getExternalName();
		case 77:
			return this.getUsage();
		case 78:
			return this.getRegularAggregate();
		default:
			//Super class
			return super.get(featureID);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object basicGet(int featureID) {
		// This matches get() because this class has no list features that need a non-creating
		// read.
		switch (featureID) {
		case 64:
			return this.getDatatype();
		case 74:
			return this.isNullable();
		case 75:
			return this.getHighlevelDatatype();
		case 76:
			return this.getExternalName();
		case 77:
			return this.getUsage();
		case 78:
			return this.getRegularAggregate();
		}
		return super.basicGet(featureID);
	}
}
