package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * An empty propOrder leaves the child element order unfixed, so the elements may appear in any
 * order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "parameterCapabilitiesType", propOrder = {

})
public class ParameterCapabilitiesType extends MoserObject {

	// These are Boolean objects, so null means the capability was never given, which is distinct
	// from false.
	protected Boolean optional;
	protected Boolean multivalued;
	protected Boolean discreteValue;
	protected Boolean boundRange;
	protected Boolean unboundedRange;

	/**
	 * Gets the value of the optional property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link Boolean }
	 *         
	 */
	public Boolean isOptional() {
			return optional;
	}

	/**
	 * Sets the value of the optional property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link Boolean }
	 */
	public void setOptional(Boolean value) {
			Boolean oldValue = optional;
			optional = value;
			// Feature IDs 156 to 160 each must stay paired with the same field in getFeatureList,
			// set, get and basicGet.
			setAndNotify(157, oldValue, value, false, false);
			
	}
	/**
	 * Gets the value of the multivalued property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link Boolean }
	 *         
	 */
	public Boolean isMultivalued() {
		return multivalued;
	}

	/**
	 * Sets the value of the multivalued property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link Boolean }
	 */
	public void setMultivalued(Boolean value) {
		Boolean oldValue = multivalued;
		multivalued = value;
		setAndNotify(160, oldValue, value, false, false);
	}

	/**
	 * Gets the value of the discreteValue property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link Boolean }
	 *         
	 */
	public Boolean isDiscreteValue() {
		return discreteValue;
	}

	/**
	 * Sets the value of the discreteValue property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link Boolean }
	 */
	public void setDiscreteValue(Boolean value) {
		Boolean oldValue = discreteValue;
		discreteValue = value;
		setAndNotify(158, oldValue, value, false, false);
	}

	/**
	 * Gets the value of the boundRange property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link Boolean }
	 *         
	 */
	public Boolean isBoundRange() {
		return boundRange;
	}

	/**
	 * Sets the value of the boundRange property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link Boolean }
	 */
	public void setBoundRange(Boolean value) {
		Boolean oldValue = boundRange;
		boundRange = value;
		setAndNotify(156, oldValue, value, false, false);
	}

	/**
	 * Gets the value of the unboundedRange property.
	 * 
	 * @return
	 *         possible object is
	 *         {@link Boolean }
	 *         
	 */
	public Boolean isUnboundedRange() {
		return unboundedRange;
	}

	/**
	 * Sets the value of the unboundedRange property.
	 * 
	 * @param value
	 *            allowed object is
	 *            {@link Boolean }
	 */
	public void setUnboundedRange(Boolean value) {
		Boolean oldValue = unboundedRange;
		unboundedRange = value;
		setAndNotify(159, oldValue, value, false, false);
	}

	public static ParameterCapabilitiesType fromJSON(JSONObject json, ObjectFactory of) {
		// Creating through the factory lets a factory-chosen subclass be filled from the JSON.
		ParameterCapabilitiesType obj = of.createParameterCapabilitiesType();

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
		return "ParameterCapabilitiesType";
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
		// This type's features come first and the superclass's are appended, yet the switches
		// below accept only 156 to 160.
		List<FeatureObject> featureList = new ArrayList<FeatureObject>();

		featureList.add(createFeature(false, false, false, 157, "optional", null));
		featureList.add(createFeature(false, false, false, 160, "multivalued", null));
		featureList.add(createFeature(false, false, false, 158, "discreteValue", null));
		featureList.add(createFeature(false, false, false, 156, "boundRange", null));
		featureList.add(createFeature(false, false, false, 159, "unboundedRange", null));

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
			case 156:
				this.setBoundRange((Boolean) value);
				break;
			case 157:
				this.setOptional((Boolean) value);
				break;
			case 158:
				this.setDiscreteValue((Boolean) value);
				break;
			case 159:
				this.setUnboundedRange((Boolean) value);
				break;
			case 160:
				this.setMultivalued((Boolean) value);
				break;
			default:
				// Unlike ObjectType, unknown IDs throw here rather than being passed to the
				// superclass, and that includes IDs from the superclass features.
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
			case 156:
				return this.isBoundRange();
			case 157:
				return this.isOptional();
			case 158:
				return this.isDiscreteValue();
			case 159:
				return this.isUnboundedRange();
			case 160:
				return this.isMultivalued();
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
		// With no list features, basicGet behaves exactly like get.
		switch (featureID) {
			case 156:
				return this.isBoundRange();
			case 157:
				return this.isOptional();
			case 158:
				return this.isDiscreteValue();
			case 159:
				return this.isUnboundedRange();
			case 160:
				return this.isMultivalued();
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
		}
	}

}
