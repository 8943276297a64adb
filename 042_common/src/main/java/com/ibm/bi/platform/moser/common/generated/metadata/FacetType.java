package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.bi.platform.moser.common.utils.MoserObjectUtils;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * This type describes properties of an object Facet
 * 
 * <p>Java class for facetType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "facetType", propOrder = { "enabled", "sortList", "context" })
public class FacetType extends MoserObject {

    @XmlElement(required = true, defaultValue = "automatic")
    @XmlSchemaType(name = "NMTOKEN")
    protected FacetTypeEnabled enabled;
    protected SortListType sortList;
    protected FacetType.Context context;

    /**
     * Gets the value of the enabled property.
     * 
     * @return
     *     possible object is
     *     {@link FacetTypeEnabled }
     *     
     */
    public FacetTypeEnabled getEnabled() {
        return enabled;
    }

    /**
     * Sets the value of the enabled property.
     * 
     * @param newValue
     *     allowed object is
     *     {@link FacetTypeEnabled }
     *     
     */
    public void setEnabled(FacetTypeEnabled newValue) {
        FacetTypeEnabled oldValue = enabled;
        enabled = newValue;
        setAndNotify(17, oldValue, newValue, false, false);
        // Runs after the notification on every change of enabled, including to null. setSortList
        // does the same, but setContext does not.
        MoserObjectUtils.propertyOverrideForFacetType(this);
    }

    /**
     * Sorting rule for facet's values
     * 
     * @return
     *     possible object is
     *     {@link SortListType }
     *     
     */
    public SortListType getSortList() {
        return sortList;
    }

    /**
     * Sets the value of the sortList property.
     * 
     * @param newValue
     *     allowed object is
     *     {@link SortListType }
     *     
     */
    public void setSortList(SortListType newValue) {
        SortListType oldValue = sortList;
        sortList = newValue;
        setAndNotify(18, oldValue, newValue, true, false);
        // Same follow-up as in setEnabled, so a sortList change also reapplies the facet property
        // override.
        MoserObjectUtils.propertyOverrideForFacetType(this);
    }

    /**
     * Gets the value of the context property.
     * 
     * @return
     *     possible object is
     *     {@link FacetType.Context }
     *     
     */
    public FacetType.Context getContext() {
        return context;
    }

    /**
     * Sets the value of the context property.
     * 
     * @param newValue
     *     allowed object is
     *     {@link FacetType.Context }
     *     
     */
    public void setContext(FacetType.Context newValue) {
        FacetType.Context oldValue = context;
        context = newValue;
        setAndNotify(2, oldValue, newValue, true, false);
    }

    // The instance comes from the factory, so the factory decides the concrete class. It is then
    // filled from the JSON using this type's feature list.
    public static FacetType fromJSON(JSONObject jsonObj, ObjectFactory factory) {
        FacetType pObj = factory.createFacetType();
        List<FeatureObject> featureObjs = pObj.getFeatureList(factory);
        fromJSONHelper(pObj, featureObjs, jsonObj, factory);
        return pObj;
    }

    @Override
    public String getObjectType() {
        return "FacetType";
    }

    /**
     * Returns the feature list for the FacetType object
     * @param factory
     * @return the feature list
     */
    @Override
    public List<FeatureObject> getFeatureList(ObjectFactory factory) {
        List<FeatureObject> featureList = new ArrayList<FeatureObject>();
        featureList.add(createFeature(false, true, false, 17, "enabled", FacetTypeEnabled.class));
        // One variable holds both the sortList and context types in turn. Without a factory both
        // stay null.
        Class<?> featureType = null;
        if (null != factory) {
            featureType = factory.createSortListType().getClass();
        }
        featureList.add(createFeature(false, false, true, 18, "sortList", featureType));
        if (null != factory) {
            featureType = factory.createFacetTypeContext().getClass();
        }
        featureList.add(createFeature(false, false, true, 2, "context", featureType));
        // Inherited features come after sortList and context, but set, get and basicGet below
        // accept only 17, 18 and 2.
        featureList.addAll(super.getFeatureList(factory));
        return featureList;
    }

    @Override
    public void set(int featureID, Object newValue) {
        switch (featureID) {
        case 17:
            setEnabled((FacetTypeEnabled)newValue);
            break;
        case 18:
            setSortList((SortListType)newValue);
            break;
        case 2:
            setContext((FacetType.Context)newValue);
            break;
        default:
            // Unlike DrillGroup, an unknown ID throws RuntimeException instead of falling back to
            // the superclass.
            throw new RuntimeException("The feature " + featureID + " is not valid.");
        }
    }

    @Override
    public Object get(int featureID) {
        switch (featureID) {
        case 17:
            return getEnabled();
        case 18:
            return getSortList();
        case 2:
            return getContext();
        default:
            throw new RuntimeException("The feature " + featureID + " is not valid.");
        }
    }

    @Override
    public Object basicGet(int featureID) {
        switch (featureID) {
        case 17:
            // Identical to get, because none of these three properties is created lazily.
            return getEnabled();
        case 18:
            return getSortList();
        case 2:
            return getContext();
        default:
            throw new RuntimeException("The feature " + featureID + " is not valid.");
        }
    }

    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "ref", "mode" })
    public static class Context extends MoserObject {

        @XmlElement(required = true)
        protected String ref;
        @XmlSchemaType(name = "NMTOKEN")
        protected ContextMode mode;

        // Cache of the object that ref points to. It is kept out of the XML and cleared whenever
        // ref changes.
        @XmlTransient
        private MoserObject _referencedObject;

        /**
         * Gets the value of the ref property.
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
         * @param newValue
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setRef(String newValue) {
            String oldValue = ref;
            ref = newValue;
            setAndNotify(36, oldValue, newValue, false, false);
            // Cleared after ref changes so a stale object for the old ref is never returned.
            _referencedObject = null;
        }

        /**
         * Gets the value of the mode property.
         * @return
         *     possible object is
         *     {@link ContextMode }
         *     
         */
        public ContextMode getMode() {
            return mode;
        }

        /**
         * Sets the value of the mode property.
         * @param newValue
         *     allowed object is
         *     {@link ContextMode }
         *     
         */
        public void setMode(ContextMode newValue) {
            ContextMode oldValue = mode;
            mode = newValue;
            setAndNotify(183, oldValue, newValue, false, false);
        }

        public static FacetType.Context fromJSON(JSONObject jsonObj, ObjectFactory factory) {
            FacetType.Context pObj = factory.createFacetTypeContext();
            List<FeatureObject> featureObjs = pObj.getFeatureList(factory);
            fromJSONHelper(pObj, featureObjs, jsonObj, factory);
            return pObj;
        }

        @Override
        public String getObjectType() {
            return "Context";
        }

        /**
         * Returns the feature list for the Context object
         * @param factory
         * @return the feature list
         */
        @Override
        public List<FeatureObject> getFeatureList(ObjectFactory factory) {
            List<FeatureObject> featureList = new ArrayList<FeatureObject>();
            // ref is listed with a null type, while mode is listed with its enum class.
            featureList.add(createFeature(false, false, false, 36, "ref", null));
            featureList.add(createFeature(false, true, false, 183, "mode", ContextMode.class));
            featureList.addAll(super.getFeatureList(factory));
            return featureList;
        }

        @Override
        public void set(int featureID, Object newValue) {
            switch (featureID) {
            case 36:
                setRef((String)newValue);
                break;
            case 183:
                setMode((ContextMode)newValue);
                break;
            default:
                // Any ID other than 36 or 183 throws, including IDs listed by
                // super.getFeatureList.
                throw new RuntimeException("The feature " + featureID + " is not valid.");
            }
        }

        @Override
        public Object get(int featureID) {
            switch (featureID) {
            case 36:
                return getRef();
            case 183:
                return getMode();
            default:
                throw new RuntimeException("The feature " + featureID + " is not valid.");
            }
        }

        @Override
        public Object basicGet(int featureID) {
            switch (featureID) {
            case 36:
                return getRef();
            case 183:
                return getMode();
            default:
                throw new RuntimeException("The feature " + featureID + " is not valid.");
            }
        }

        /**
         * Set the resolved reference object.
         */
        public void setReferencedObject(MoserObject referencedObject) {
            _referencedObject = referencedObject;
        }

        /**
         * Get the resolved reference object.
         */
        public MoserObject getReferencedObject() {
            // Unlike DrillGroup.Segment, there is no lazy resolution here. The result is null
            // until setReferencedObject is called, and null again after setRef.
            return _referencedObject;
        }
        
        /**
         * When cloning, setup the field _referencedObject for the new cloned object
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            // The clone shares this object's resolved reference rather than starting with an empty
            // cache.
            Object clonedObj = super.clone();
            ((Context)clonedObj).setReferencedObject(_referencedObject);
            return clonedObj;
        }
    }

}
