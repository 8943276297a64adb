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
 * Holds a parameter name, a mode and a datatype string, all required elements in that order. mode
 * is bound as an NMTOKEN.
 */
@XmlType(name = "procParameterType", propOrder = { "parameterName", "mode", "datatype" })
@XmlAccessorType(XmlAccessType.FIELD)
public class ProcParameterType extends com.ibm.bi.platform.moser.common.generated.metadata.MoserObject {
    
    @XmlElement(required = true)
    protected String parameterName;
    @XmlElement(required = true)
    @XmlSchemaType(name = "NMTOKEN")
    protected ProParameterMode mode;
    @XmlElement(required = true)
    protected String datatype;
    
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
        oldValue = this.parameterName;
        this.parameterName = value;
	// Feature ID 80 is the same ID that ParameterValue uses for its parameterName.
	setAndNotify(80, oldValue, this.parameterName, false, false);
    }
    /**
     * Gets the value of the mode property.
     * 
     * @return
     *     possible object is
     *     {@link ProParameterMode }
     *     
     */
    public ProParameterMode getMode() {
        return mode;
    }
    /**
     * Sets the value of the mode property.
     * 
     * @param value
     *     allowed object is
     *     {@link ProParameterMode }
     *     
     */
    public void setMode(ProParameterMode value) {
        ProParameterMode oldValue;
        oldValue = this.mode;
        this.mode = value;
	// mode uses feature 183 and datatype uses 64. These IDs must match getFeatureList and the
	// switches below.
	setAndNotify(183, oldValue, this.mode, false, false);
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
        String oldValue;
        oldValue = this.datatype;
        this.datatype = value;
	setAndNotify(64, oldValue, this.datatype, false, false);
    }
    /**
     * Creates an instance of this object from the given JSON
     */
    public static ProcParameterType fromJSON(JSONObject json, ObjectFactory factory) {
        // factory must not be null, because it is dereferenced at once to create the instance.
        com.ibm.bi.platform.moser.common.generated.metadata.ProcParameterType instance = factory.createProcParameterType();

        java.util.List<com.ibm.bi.platform.moser.common.generated.metadata.FeatureObject> features = instance.getFeatureList(factory);
	fromJSONHelper(instance, features, json, factory);

	return instance;
    }

    public String getObjectType() {
        return "ProcParameterType";
    }

    public List<FeatureObject> getFeatureList(ObjectFactory factory) {
        List<FeatureObject> features = new ArrayList<FeatureObject>();
        FeatureObject feature = null;
        feature = createFeature(false, false, false, 80, "parameterName", null);
        features.add(feature);

        // Only mode is declared with its type class and a true second flag, as dataType is in
        // ParameterValue. The string features pass null.
        feature = createFeature(false, true, false, 183, "mode", ProParameterMode.class);
        features.add(feature);

        feature = createFeature(false, false, false, 64, "datatype", null);
        features.add(feature);

	// This type's own features precede those of MoserObject.
	features.addAll(super.getFeatureList(factory));
        return features;
    }

    // Handles 64, 80 and 183 only. Any other ID throws a RuntimeException rather than reaching
    // MoserObject.
    public void set(int featureID, Object obj) {
	switch (featureID) {
        case 64:
            setDatatype((String)obj);
            break;
        case 80:
            setParameterName((String)obj);
            break;
        case 183:
            setMode((ProParameterMode)obj);
            break;
	default:
	    throw new RuntimeException("The feature "+featureID+" is not valid.");
	}
    }

    public Object get(int featureID) {
	switch (featureID) {
        case 64:
            return getDatatype();
        case 80:
            return getParameterName();
        case 183:
            return getMode();
	default:
	    throw new RuntimeException("The feature "+featureID+" is not valid.");
	}
    }

    // Identical to get, because this type has no list features.
    public Object basicGet(int featureID) {
	switch (featureID) {
        case 64:
            return getDatatype();
        case 80:
            return getParameterName();
        case 183:
            return getMode();
	default:
	    throw new RuntimeException("The feature "+featureID+" is not valid.");
	}
    }
}
