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
 * Maps the parameterValue element. propOrder fixes the child order as parameterName, dataType,
 * invert, values, which is also the order getFeatureList declares them.
 */
@XmlType(name = "", propOrder = { "parameterName", "dataType", "invert", "values" })
@XmlRootElement(name = "parameterValue")
@XmlAccessorType(XmlAccessType.FIELD)
public class ParameterValue extends com.ibm.bi.platform.moser.common.generated.metadata.MoserObject {
    
    @XmlElement(required = true)
    protected String parameterName;
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected ParameterDataType dataType;
    // The field stays null until it is set or unmarshalled, so isInvert can return null, and
    // unboxing it to boolean would throw a NullPointerException.
    @XmlElement(defaultValue = "false")
    protected Boolean invert;
    protected List<ValueType> values;
    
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
        String oldValue;
        // The previous value is read before assignment so setAndNotify receives both old and new
        // values. Feature ID 80 must match the ID used in getFeatureList, set and get.
        oldValue = this.parameterName;
        this.parameterName = value;
	setAndNotify(80, oldValue, this.parameterName, false, false);
    }
    /**
     * Gets the value of the dataType property.
     * 
     * @return
     *     possible object is
     *     {@link ParameterDataType }
     *     
     */
    public ParameterDataType getDataType() {
        return dataType;
    }
    /**
     * Sets the value of the dataType property.
     * 
     * @param value
     *     allowed object is
     *     {@link ParameterDataType }
     *     
     */
    public void setDataType(ParameterDataType value) {
        ParameterDataType oldValue;
        oldValue = this.dataType;
        this.dataType = value;
	setAndNotify(82, oldValue, this.dataType, false, false);
    }
    /**
     * Gets the value of the invert property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isInvert() {
        return invert;
    }
    /**
     * Sets the value of the invert property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setInvert(Boolean value) {
        Boolean oldValue;
        oldValue = this.invert;
        this.invert = value;
	setAndNotify(81, oldValue, this.invert, false, false);
    }
    /**
     * Gets the value of the values property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the values property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getValues().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ValueType }
     * 
     * 
     */
    public List<ValueType> getValues() {
        // Created lazily, so getValues never returns null. Even a read through get(83) allocates
        // the list.
        if (values == null) {
            values = new ArrayList<ValueType>();
        }
        return this.values;
    }
    /**
     * Does the same thing as getValues, except it does not default to new ArrayList<ValueType>()
     */
    public List<ValueType> basicGetValues() {
        // Returns null when the list was never created. Unlike getValues, it never allocates.
        return this.values;
    }
    /**
     * Creates an instance of this object from the given JSON
     */
    public static ParameterValue fromJSON(JSONObject json, ObjectFactory factory) {
        // factory must not be null, because it is dereferenced at once to create the instance.
        com.ibm.bi.platform.moser.common.generated.metadata.ParameterValue instance = factory.createParameterValue();

        java.util.List<com.ibm.bi.platform.moser.common.generated.metadata.FeatureObject> features = instance.getFeatureList(factory);
	fromJSONHelper(instance, features, json, factory);

	return instance;
    }
    public void addValuesAt(int index, ValueType item) {
        addAtAndNotify(getValues(), index, item, 83, true, false);
    }
    public void addValues(ValueType item) {
        // Appends by passing the current size as the index. For example, a list of 3 gets the new
        // item at index 3.
        int index = getValues().size();
        addValuesAt(index, item);
    }
    public void removeValuesAt(int index) {
        removeAtAndNotify(getValues(), index, 83, true);
    }
    public void removeValues(ValueType item) {
        // indexOf uses equals, so only the first match is removed. An item not in the list is
        // ignored and nothing is notified.
        int index = getValues().indexOf(item);
        if (index >= 0) {
            removeValuesAt(index);
        }
    }

    public String getObjectType() {
        return "ParameterValue";
    }

    public List<FeatureObject> getFeatureList(ObjectFactory factory) {
        List<FeatureObject> features = new ArrayList<FeatureObject>();
        FeatureObject feature = null;
        // Feature IDs here (80, 82, 81, 83) must match the setters and the switch cases below.
        // This type's own features come first, followed by the superclass's.
        feature = createFeature(false, false, false, 80, "parameterName", null);
        features.add(feature);

        feature = createFeature(false, true, false, 82, "dataType", ParameterDataType.class);
        features.add(feature);

        feature = createFeature(false, false, false, 81, "invert", null);
        features.add(feature);

        Class<?> objectClass = null;
        // With a null factory, the values feature is declared with a null element class.
        if (factory != null) {
            objectClass = factory.createValueType().getClass();
        }
        feature = createFeature(true, false, true, 83, "values", objectClass);
        features.add(feature);

	features.addAll(super.getFeatureList(factory));
        return features;
    }

    public void set(int featureID, Object obj) {
	// Only the scalar features 80 to 82 are settable here. ID 83 and any other ID throw a
	// RuntimeException instead of being passed to the superclass.
	switch (featureID) {
        case 80:
            setParameterName((String)obj);
            break;
        case 81:
            setInvert((Boolean)obj);
            break;
        case 82:
            setDataType((ParameterDataType)obj);
            break;
	default:
	    throw new RuntimeException("The feature "+featureID+" is not valid.");
	}
    }

    protected void setList(int featureID, Object obj) {
	switch (featureID) {
        case 83:
	    // Replaces the list reference directly, with no notification and no element type check. A
	    // non-List argument throws ClassCastException.
	    values = (List)obj;
	    break;
	default:
	    throw new RuntimeException("The feature "+featureID+" is not valid.");
	}
    }

    public Object get(int featureID) {
	switch (featureID) {
        case 80:
            return getParameterName();
        case 81:
            return isInvert();
        case 82:
            return getDataType();
        case 83:
            return getValues();
	default:
	    throw new RuntimeException("The feature "+featureID+" is not valid.");
	}
    }

    public Object basicGet(int featureID) {
	switch (featureID) {
        case 80:
            return getParameterName();
        case 81:
            return isInvert();
        case 82:
            return getDataType();
        // Unlike get, this may return null for 83, because basicGetValues does not create the
        // list.
        case 83:
            return basicGetValues();
	default:
	    throw new RuntimeException("The feature "+featureID+" is not valid.");
	}
    }

    public void addAt(int featureID, int index, Object obj) {
	switch (featureID) {
        case 83:
            addValuesAt(index, (ValueType)obj);
            break;
	default:
	    throw new RuntimeException("The feature "+featureID+" is not valid.");
	}
    }

    public void add(int featureID, Object obj) {
	switch (featureID) {
        case 83:
            addValues((ValueType)obj);
            break;
	default:
	    throw new RuntimeException("The feature "+featureID+" is not valid.");
	}
    }

    public void removeAt(int featureID, int index) {
	switch (featureID) {
        case 83:
            removeValuesAt(index);
            break;
	default:
	    throw new RuntimeException("The feature "+featureID+" is not valid.");
	}
    }

    public void remove(int featureID, Object obj) {
	switch (featureID) {
        case 83:
            removeValues((ValueType)obj);
            break;
	default:
	    throw new RuntimeException("The feature "+featureID+" is not valid.");
	}
    }
}
