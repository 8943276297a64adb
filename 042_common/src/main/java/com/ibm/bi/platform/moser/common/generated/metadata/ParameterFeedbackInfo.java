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
 * A parameter info object.
 *
 * <p>Java class for parameterFeedbackInfo complex type.</p>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "parameterName",
    "dataType",
    "modelFilterItem",
    "capabilities",
    "invert",
    "values",
    "location"
})
@XmlRootElement(name = "parameterFeedbackInfo")
public class ParameterFeedbackInfo
    extends MoserObject
{

    // Each property has a numeric feature ID that must agree across its setter, getFeatureList and
    // the set/get switches: parameterName 80, dataType 82, modelFilterItem 118, capabilities 117,
    // invert 81, values 83, location 13.
    @XmlElement(required = true)
    protected String parameterName;
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected ParameterDataType dataType;
    protected String modelFilterItem;
    protected ParameterCapabilitiesType capabilities;
    // The default is only a schema default, so the field stays null until set and isInvert can
    // return null.
    @XmlElement(defaultValue = "false")
    protected Boolean invert;
    // Stays null until getValues creates it or setList assigns it, and basicGetValues shows that
    // null.
    protected List<ValueType> values;
    @XmlSchemaType(name = "string")
    protected ParameterLocationType location;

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
    	String oldValue = this.parameterName;
        this.parameterName = value;
        // The field is updated before the notification, which carries the previous value and the
        // same ID 80 used in getFeatureList.
        setAndNotify(80, oldValue, value, false, false);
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
    	ParameterDataType oldValue = this.dataType;
        this.dataType = value;
        setAndNotify(82, oldValue, value, false, false);
    }

    /**
     * Gets the value of the modelFilterItem property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getModelFilterItem() {
        return modelFilterItem;
    }

    /**
     * Sets the value of the modelFilterItem property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setModelFilterItem(String value) {
    	String oldValue = this.modelFilterItem;
        this.modelFilterItem = value;
        setAndNotify(118, oldValue, value, false, false);
    }

    /**
     * Gets the value of the capabilities property.
     *
     * @return
     *     possible object is
     *     {@link ParameterCapabilitiesType }
     *
     */
    public ParameterCapabilitiesType getCapabilities() {
        return capabilities;
    }

    /**
     * Sets the value of the capabilities property.
     *
     * @param value
     *     allowed object is
     *     {@link ParameterCapabilitiesType }
     *
     */
    public void setCapabilities(ParameterCapabilitiesType value) {
    	ParameterCapabilitiesType oldValue = this.capabilities;
        this.capabilities = ((ParameterCapabilitiesType) value);
        // The fourth argument is true here and false in the other setters, matching the third
        // createFeature flag given for feature 117.
        setAndNotify(117, oldValue, value, true, false);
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
    	Boolean oldValue = this.invert;
        this.invert = value;
        setAndNotify(81, oldValue, value, false, false);
    }

    /**
     * Gets the value of the values property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the values property.</p>
     *
     * <p>For example, to add a new item, do as follows:</p>
     * <pre>
     *    getValues().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link ValueType }
     *
     *
     */
    public List<ValueType> getValues() {
        // The list is created on first access so callers never get null, which also means get(83)
        // allocates while basicGet(83) does not.
        if (values == null) {
            values = new ArrayList<ValueType>();
        }
        return this.values;
    }

    /**
     * Gets the value of the location property.
     *
     * @return
     *     possible object is
     *     {@link ParameterLocationType }
     *
     */
    public ParameterLocationType getLocation() {
        return location;
    }

    /**
     * Sets the value of the location property.
     *
     * @param value
     *     allowed object is
     *     {@link ParameterLocationType }
     *
     */
    public void setLocation(ParameterLocationType value) {
    	ParameterLocationType oldValue = this.location;
        this.location = value;
        setAndNotify(13, oldValue, value, false, false);
    }

    // Returns the field without creating the list, so this is null when nothing has been added or
    // set.
    public List<ValueType> basicGetValues() {
        return this.values;
    }

    public static ParameterFeedbackInfo fromJSON(JSONObject json, ObjectFactory factory) {
    	// The feature list comes from the factory-made instance, so fromJSONHelper works from that
    	// object's own features plus the inherited ones.
    	ParameterFeedbackInfo result = factory.createParameterFeedbackInfo();
    	List<FeatureObject> featureList = result.getFeatureList(factory);
    	MoserObject.fromJSONHelper(result, featureList, json, factory);
    	return result;
    }

    public void addValuesAt(int position, ValueType item) {
    	// Going through getValues makes sure the list exists before the insert under feature 83.
    	this.<ValueType>addAtAndNotify(getValues(), position, item, 83, true, false);
    }

    public void addValues(ValueType item) {
    	// Appends at the current size, so the first item on an empty list goes in at position 0.
    	this.addValuesAt(getValues().size(), item);
    }

    public void removeValuesAt(int position) {
    	this.<ValueType>removeAtAndNotify(getValues(), position, 83, true);
    }

    public void removeValues(ValueType item) {
    	// indexOf matches by equals, so only the first equal item is removed, and an item that is
    	// not present changes nothing.
    	int i = getValues().indexOf(item);
    	if (i >= 0) {
    		removeValuesAt(i);
    	}
    }

	public String getObjectType() {
	    return "ParameterFeedbackInfo";
	}

	public List<FeatureObject> getFeatureList(ObjectFactory factory) {
	    List<FeatureObject> featureList = new ArrayList<FeatureObject>();
        featureList.add(createFeature(false, false, false, 80, "parameterName", null));
        featureList.add(createFeature(false, true, false, 82, "dataType", ParameterDataType.class));
        featureList.add(createFeature(false, false, false, 118, "modelFilterItem", null));
        // clazz is shared by capabilities and values, and with a null factory it stays null for
        // both.
        Class<?> clazz = null;
        if (factory != null) {
        	clazz = factory.createParameterCapabilitiesType().getClass();
        }
        featureList.add(createFeature(false, false, true, 117, "capabilities", clazz));
        featureList.add(createFeature(false, false, false, 81, "invert", null));
        if (factory != null) {
        	clazz = factory.createValueType().getClass();
        }
        featureList.add(createFeature(true, false, true, 83, "values", clazz));
        featureList.add(createFeature(false, true, false, 13, "location", ParameterLocationType.class));
	    // This class's features come first and the inherited ones follow.
	    featureList.addAll(super.getFeatureList(factory));
	    return featureList;
	}

	public void set(int featureID, Object value) {
	    switch (featureID) {
	    case 80: this.setParameterName((String) value);
	        break;
	    case 82: this.setDataType((ParameterDataType) value);
	        break;
	    case 118: this.setModelFilterItem((String) value);
	        break;
	    case 117: this.setCapabilities((ParameterCapabilitiesType) value);
	        break;
	    case 81: this.setInvert((Boolean) value);
	        break;
	    case 13: this.setLocation((ParameterLocationType) value);
	        break;
	    default:
	        // Only the six single-valued IDs are accepted, so 83 and every other ID throw here.
	        throw new RuntimeException("The feature " + featureID + " is not valid.");
	    }
	}

	protected void setList(int featureID, Object value) {
	    switch (featureID) {
	    // Replaces the list reference as given, with no notification and no check of element
	    // types.
	    case 83: this.values = (List<ValueType>) value;
	        break;
	    default:
	        throw new RuntimeException("The feature " + featureID + " is not valid.");
	    }
	}

	public Object get(int featureID) {
	    switch (featureID) {
	    case 80: return getParameterName();
	    case 82: return getDataType();
	    case 118: return getModelFilterItem();
	    case 117: return getCapabilities();
	    case 81: return this.isInvert();
	    case 83: return getValues();
	    case 13: return getLocation();
	    default:
	        throw new RuntimeException("The feature " + featureID + " is not valid.");
	    }
	}

	// Same as get except for 83, which returns the raw list and can be null.
	public Object basicGet(int featureID) {
	    switch (featureID) {
	    case 80: return getParameterName();
	    case 82: return getDataType();
	    case 118: return getModelFilterItem();
	    case 117: return getCapabilities();
	    case 81: return this.isInvert();
	    case 83: return basicGetValues();
	    case 13: return getLocation();
	    default:
	        throw new RuntimeException("The feature " + featureID + " is not valid.");
	    }
	}

	public void addAt(int featureID, int position, Object value) {
	    switch (featureID) {
	    case 83: this.addValuesAt(position, (ValueType) value);
	        break;
	    default:
	        throw new RuntimeException("The feature " + featureID + " is not valid.");
	    }
	}

	public void add(int featureID, Object value) {
	    switch (featureID) {
	    case 83: this.addValues((ValueType) value);
	        break;
	    default:
	        throw new RuntimeException("The feature " + featureID + " is not valid.");
	    }
	}

	public void removeAt(int featureID, int position) {
	    switch (featureID) {
	    case 83: this.removeValuesAt(position);
	        break;
	    default:
	        throw new RuntimeException("The feature " + featureID + " is not valid.");
	    }
	}

	public void remove(int featureID, Object item) {
	    switch (featureID) {
	    case 83: this.removeValues((ValueType) item);
	        break;
	    default:
	        throw new RuntimeException("The feature " + featureID + " is not valid.");
	    }
	}

}
