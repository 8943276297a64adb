/*
 * Holds one filter's expression, post-auto-aggregation flag, ref string and instance type. Each
 * value can be reached through its typed setter or through a numeric feature ID (43, 230, 36, 58),
 * which the generic set, get and basicGet dispatchers and getFeatureList all use. Every typed
 * setter keeps the old value and reports the change through setAndNotify under its ID. IDs not
 * handled here fall through to ObjectType. Setting ref also drops a cached resolved object that
 * sits outside the XML binding and is carried over by clone.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for filter complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "expression",
    "postAutoAggregation",
    "ref",
    "instanceType"
})
@XmlRootElement(name = "filter")
public class Filter extends ObjectType {

    @XmlElement(required = true)
    protected String expression;
    // isPostAutoAggregation does not apply this schema default: it returns null when the value was
    // never set.
    @XmlElement(defaultValue = "false")
    protected Boolean postAutoAggregation;
    protected String ref;
    @XmlSchemaType(name = "NMTOKEN")
    protected InstanceType instanceType;
    
    // Resolved target of ref, cached only here. @XmlTransient keeps it out of XML, and it has no
    // feature ID, so getFeatureList and the generic accessors never see it.
    @XmlTransient
    private MoserObject _referencedObject;

    /**
     * Gets the value of the expression property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExpression() {
        return expression;
    }

    // The old value is read before assignment so setAndNotify can report both. ID 43 must match
    // its case in set, get and basicGet and its entry in getFeatureList.
    public void setExpression(String value) {
        String oldValue = expression;
        expression = value;
        setAndNotify(43, oldValue, value, false, true);
    }
    
    public Boolean isPostAutoAggregation() {
        return postAutoAggregation;
    }

    public void setPostAutoAggregation(Boolean value) {
        Boolean oldValue = postAutoAggregation;
        postAutoAggregation = value;
        setAndNotify(230, oldValue, value, false, true);
    }

    /**
     * Gets the value of the ref property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRef() {
        return ref;
    }

    /**
     * Sets the value of the ref property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRef(String value) {
        String oldValue = ref;
        ref = value;
        setAndNotify(36, oldValue, value, false, true);
        // Cleared after notification, so a cached object never outlives the ref string it went
        // with. It stays null until setReferencedObject is called again.
        _referencedObject=null;
    }

    /**
     * Gets the value of the instanceType property.
     * 
     * @return
     *     possible object is
     *     {@link InstanceType }
     *     
     */
    public InstanceType getInstanceType() {
        return instanceType;
    }

    /**
     * Sets the value of the instanceType property.
     * 
     * @param value
     *     allowed object is
     *     {@link InstanceType }
     *     
     */
    public void setInstanceType(InstanceType value) {
        InstanceType oldValue = instanceType;
        instanceType = value;
        setAndNotify(58, oldValue, value, false, true);
    }

    // Builds an empty instance through the factory, then passes its feature list to
    // fromJSONHelper, so the JSON is read against the IDs that getFeatureList declares.
    public static Filter fromJSON(JSONObject json, ObjectFactory of) {
        Filter filter = of.createFilter();
        List<FeatureObject> features = filter.getFeatureList(of);
        fromJSONHelper(filter, features, json, of);
        return filter;
    }
    
    @Override
    public String getObjectType() {
        return "Filter";
    }
    
    @Override
    public List<FeatureObject> getFeatureList(ObjectFactory of) {
        // Own features come first and the superclass ones are appended, so one list covers the
        // whole hierarchy. Only instanceType is given a class, InstanceType, and a true second
        // flag.
        List<FeatureObject> features = new ArrayList<FeatureObject>();

        features.add(createFeature(false, false, false, 43, "expression", null));
        features.add(createFeature(false, false, false, 230, "postAutoAggregation", null));
        features.add(createFeature(false, false, false, 36, "ref", null));
        features.add(createFeature(false, true, false, 58, "instanceType", InstanceType.class));
        
        features.addAll(super.getFeatureList(of));
        return features;
    }
    
    @Override
    public void set(int featureID, Object newValue) {
        // Casts are unchecked: a value of the wrong type for its ID throws ClassCastException
        // before any field changes.
        switch (featureID) {
        case 43:
            setExpression((String)newValue);
            break;
        case 230:
            setPostAutoAggregation((Boolean)newValue);
            break;
        case 36:
            setRef((String)newValue);
            break;
        case 58:
            setInstanceType((InstanceType)newValue);
            break;
        default:
            super.set(featureID, newValue);
            break;
        }
    }
    
    @Override
    public Object get(int featureID) {
        switch (featureID) {
        case 43:
            return getExpression();
        case 230:
            return isPostAutoAggregation();
        case 36:
            return getRef();
        case 58:
            return getInstanceType();
        default:
            return super.get(featureID);
        }
    }
    
    @Override
    public Object basicGet(int featureID) {
        // Returns the same as get, since none of these features is a lazily built list.
        switch (featureID) {
        case 43:
            return getExpression();
        case 230:
            return isPostAutoAggregation();
        case 36:
            return getRef();
        case 58:
            return getInstanceType();
        default:
            return super.basicGet(featureID);
        }
    }
    
    public void setReferencedObject(MoserObject ref) {
        this._referencedObject=ref;
    }
    
    public MoserObject getReferencedObject() {
        return this._referencedObject;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {
        // The copy gets the same referenced object instance, not a copy of it. Both keep it until
        // ref is set on either one.
        Filter f = (Filter) super.clone();
        f.setReferencedObject(this._referencedObject);
        return f;
    }
}
