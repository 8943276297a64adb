package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "physicalObjectType", propOrder = { "name", "description", "hidden", "originalName" })
@XmlSeeAlso({ DbFunction.class, Multiset.class, Struct.class, StoredProcedure.class, ForeignKey.class, PrimaryKey.class, Index.class, Column.class, Table.class, DataSource.class })
@XmlAccessorType(XmlAccessType.FIELD)
public class PhysicalObjectType extends com.ibm.bi.platform.moser.common.generated.metadata.BaseObjectType {
    
    @XmlElement(required = true)
    protected String name;
    protected String description;
    // Stays null until it is set or unmarshalled, so isHidden may return null. Unboxing it
    // directly would throw a NullPointerException.
    @XmlElement(defaultValue = "false")
    protected Boolean hidden;
    protected String originalName;
    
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
        String oldValue;
        // Each setter captures the old value before assigning and passes both to setAndNotify
        // under its own feature ID: name 5, originalName 6, description 7, hidden 8.
        oldValue = this.name;
        this.name = value;
	setAndNotify(5, oldValue, this.name, false, false);
    }
    /**
     * Gets the value of the description property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDescription() {
        return description;
    }
    /**
     * Sets the value of the description property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDescription(String value) {
        String oldValue;
        oldValue = this.description;
        this.description = value;
	setAndNotify(7, oldValue, this.description, false, false);
    }
    /**
     * Gets the value of the hidden property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isHidden() {
        return hidden;
    }
    /**
     * Sets the value of the hidden property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setHidden(Boolean value) {
        Boolean oldValue;
        oldValue = this.hidden;
        this.hidden = value;
	setAndNotify(8, oldValue, this.hidden, false, false);
    }
    /**
     * Gets the value of the originalName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOriginalName() {
        return originalName;
    }
    /**
     * Sets the value of the originalName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOriginalName(String value) {
        String oldValue;
        oldValue = this.originalName;
        this.originalName = value;
	setAndNotify(6, oldValue, this.originalName, false, false);
    }
    /**
     * Creates an instance of this object from the given JSON
     */
    public static PhysicalObjectType fromJSON(JSONObject json, ObjectFactory factory) {
        // factory must not be null, because it is dereferenced at once to create the instance.
        com.ibm.bi.platform.moser.common.generated.metadata.PhysicalObjectType instance = factory.createPhysicalObjectType();

        java.util.List<com.ibm.bi.platform.moser.common.generated.metadata.FeatureObject> features = instance.getFeatureList(factory);
	fromJSONHelper(instance, features, json, factory);

	return instance;
    }

    public String getObjectType() {
        return "PhysicalObjectType";
    }

    public List<FeatureObject> getFeatureList(ObjectFactory factory) {
        List<FeatureObject> features = new ArrayList<FeatureObject>();
        FeatureObject feature = null;
        // Features are declared in propOrder order, so the IDs run 5, 7, 8, 6 rather than
        // numerically. Each ID must still match its setter and switch case.
        feature = createFeature(false, false, false, 5, "name", null);
        features.add(feature);

        feature = createFeature(false, false, false, 7, "description", null);
        features.add(feature);

        feature = createFeature(false, false, false, 8, "hidden", null);
        features.add(feature);

        feature = createFeature(false, false, false, 6, "originalName", null);
        features.add(feature);

	// In a subclass's list, the subclass features come first, then these, then those of
	// BaseObjectType.
	features.addAll(super.getFeatureList(factory));
        return features;
    }

    // IDs 5 to 8 are handled here. Any other ID is passed to BaseObjectType.
    public void set(int featureID, Object obj) {
	switch (featureID) {
        case 5:
            setName((String)obj);
            break;
        case 6:
            setOriginalName((String)obj);
            break;
        case 7:
            setDescription((String)obj);
            break;
        case 8:
            setHidden((Boolean)obj);
            break;
	default:
	    super.set(featureID, obj);
	}
    }

    public Object get(int featureID) {
	switch (featureID) {
        case 5:
            return getName();
        case 6:
            return getOriginalName();
        case 7:
            return getDescription();
        case 8:
            return isHidden();
	default:
	    return super.get(featureID);
	}
    }

    // Identical to get, because this type has no lazily created lists.
    public Object basicGet(int featureID) {
	switch (featureID) {
        case 5:
            return getName();
        case 6:
            return getOriginalName();
        case 7:
            return getDescription();
        case 8:
            return isHidden();
	default:
	    return super.basicGet(featureID);
	}
    }
}
