package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.bi.platform.moser.common.utils.MoserObjectUtils;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Taxonomy of the object
 * 
 * <p>
 * Java class for taxonomyType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "taxonomyType", propOrder = { "domain", "clazz", "family" })
public class TaxonomyType extends MoserObject {

    // Required only in the schema; the setter still accepts null.
    @XmlElement(required = true)
    protected String domain;

    // The field cannot be named class because that is a Java keyword, so the XML element name is
    // mapped explicitly.
    @XmlElement(name = "class", required = true)
    protected String clazz;

    @XmlElement(required = true)
    protected String family;

    /**
     * Gets the value of the domain property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getDomain() {
        return this.domain;
    }

    /**
     * Sets the value of the domain property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setDomain(String value) {
        String oldValue = this.domain;
        this.domain = value;
        setAndNotify(128, oldValue, value, false, false);
        // Runs after the notification and on every one of the three setters, so it always sees the
        // newly assigned value. Because the listeners are notified before it runs, they observe
        // the value before the override.
        MoserObjectUtils.propertyOverrideForTaxonomyType(this);
    }

    /**
     * Gets the value of the clazz property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getClazz() {
        return this.clazz;
    }

    /**
     * Sets the value of the clazz property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setClazz(String value) {
        String oldValue = this.clazz;
        this.clazz = value;
        // Key 127 belongs to clazz; the keys run downward as domain 128, class 127, family 126.
        setAndNotify(127, oldValue, value, false, false);
        MoserObjectUtils.propertyOverrideForTaxonomyType(this);
    }

    /**
     * Gets the value of the family property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getFamily() {
        return this.family;
    }

    /**
     * Sets the value of the family property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setFamily(String value) {
        String oldValue = this.family;
        this.family = value;
        setAndNotify(126, oldValue, value, false, false);
        MoserObjectUtils.propertyOverrideForTaxonomyType(this);
    }

    public static TaxonomyType fromJSON(final JSONObject json, ObjectFactory aFactory) {
        TaxonomyType result = aFactory.createTaxonomyType();
        List<FeatureObject> features = result.getFeatureList(aFactory);
        MoserObject.fromJSONHelper(result, features, json, aFactory);
        return result;
    }

    @Override
    public String getObjectType() {
        return "TaxonomyType";
    }

    @Override
    public List<FeatureObject> getFeatureList(ObjectFactory aFactory) {
        // The features are listed in propOrder order, domain then class then family, with the
        // inherited features after them.
        List<FeatureObject> result = new ArrayList<FeatureObject>();
        result.add(MoserObject.createFeature(false, false, false, 128, "domain", null));
        result.add(MoserObject.createFeature(false, false, false, 127, "clazz", null));
        result.add(MoserObject.createFeature(false, false, false, 126, "family", null));
        result.addAll(super.getFeatureList(aFactory));
        return result;
    }

    // Unknown keys throw rather than reach the superclass. Null values are passed on and clear the
    // property.
    @Override
    public void set(int key, Object value) {
        switch (key) {
            case 126:
                this.setFamily(((String) value) == null ? null : ((String) value));
                return;
            case 127:
                this.setClazz(((String) value) == null ? null : ((String) value));
                return;
            case 128:
                this.setDomain(((String) value) == null ? null : ((String) value));
                return;
            default:
                throw new RuntimeException((("The feature " + key) + " is not valid."));
        }
    }

    @Override
    public Object get(int key) {
        switch (key) {
            case 126:
                return this.getFamily();
            case 127:
                return this.getClazz();
            case 128:
                return this.getDomain();
            default:
                throw new RuntimeException((("The feature " + key) + " is not valid."));
        }
    }

    @Override
    public Object basicGet(int key) {
        switch (key) {
            case 126:
                return this.getFamily();
            case 127:
                return this.getClazz();
            case 128:
                return this.getDomain();
            default:
                throw new RuntimeException((("The feature " + key) + " is not valid."));
        }
    }
}
