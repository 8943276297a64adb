package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.bi.platform.moser.common.utils.ReferenceResolver;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for drillGroup complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "segment" })
@XmlRootElement(name = "drillGroup")
public class DrillGroup extends ObjectType {

    @XmlElement(required = true)
    protected List<DrillGroup.Segment> segment;

    /**
     * Gets the value of the segment property.
     * 
     * <p>This accessor method returns a reference to the live list, not a snapshot.  Therefore, any modification you make to the returned list will 
     * be present inside the JAXB object.  This is why there is no set method.</p> 
     * 
     * <p>For example, to add a new item, do as follows:</p> 
     * <pre>
     * getSegment().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list {@link DrillGroup.Segment }</p>
     * 
     * @return The value of the segment property.
     */
    public List<DrillGroup.Segment> getSegment() {
        // Lazy creation means a group with no segments gets an empty list on first access.
        // basicGetSegment is how to tell a list that was never set (null) from an empty one.
        if (segment == null) {
            segment = new ArrayList<DrillGroup.Segment>();
        }
        return this.segment;
    }

    /**
     * Gets the value of the segment property without creating an empty list when there are no elements. @see #getSegment
     * @return The value of the segment property.
     */
    public List<DrillGroup.Segment> basicGetSegment() {
        return segment;
    }

    // The instance comes from the factory, so the factory decides the concrete class. It is then
    // filled from the JSON using this type's feature list.
    public static DrillGroup fromJSON(JSONObject jsonObj, ObjectFactory factory) {
        DrillGroup pObj = factory.createDrillGroup();
        List<FeatureObject> featureObjs = pObj.getFeatureList(factory);
        fromJSONHelper(pObj, featureObjs, jsonObj, factory);
        return pObj;
    }

    /**
     * Inserts a segment at the given index and notifies listeners.
     * 
     * @param mbIndex
     * @param newValue
     */
    public void addSegmentAt(int mbIndex, DrillGroup.Segment newValue) {
        // 203 is the feature ID of segment. It must match the case labels below and the entry
        // built in getFeatureList.
        addAtAndNotify(getSegment(), mbIndex, newValue, 203, true, true);
    }

    /**
     * Appends a segment to the end of the list.
     * 
     * @param newValue
     */
    public void addSegment(DrillGroup.Segment newValue) {
        // Appending is an insert at size(), so it takes the same notification path as
        // addSegmentAt.
        addSegmentAt(getSegment().size(), newValue);
    }

    /**
     * Removes the segment at the given index and notifies listeners.
     * 
     * @param mbIndex
     */
    public void removeSegmentAt(int mbIndex) {
        removeAtAndNotify(getSegment(), mbIndex, 203, true);
    }

    /**
     * Removes the given segment if it is in the list.
     * 
     * @param oldValue
     */
    public void removeSegment(DrillGroup.Segment oldValue) {
        // indexOf matches by equals, so only the first equal segment is removed. A segment not in
        // the list is a silent no-op.
        int ix = getSegment().indexOf(oldValue);
        if (ix >= 0) {
            removeSegmentAt(ix);
        }
    }

    @Override
    public String getObjectType() {
        return "DrillGroup";
    }

    /**
     * Returns the feature list for the DrillGroup object
     * @param factory
     * @return the feature list
     */
    @Override
    public List<FeatureObject> getFeatureList(ObjectFactory factory) {
        // This type's own feature is listed before the inherited ones. With a null factory the
        // segment type is left null.
        List<FeatureObject> featureList = new ArrayList<FeatureObject>();
        Class<?> featureType = null;
        if (null != factory) {
            featureType = ((DrillGroup.Segment) factory.createDrillGroupSegment()).getClass();
        }
        featureList.add(createFeature(true, false, true, 203, "segment", featureType));
        featureList.addAll(super.getFeatureList(factory));
        return featureList;
    }

    @Override
    public void set(int featureID, Object newValue) {
        // There are no cases here, so every ID goes to the superclass, 203 included. The segment
        // list is replaced only through setList.
        switch (featureID) {
        default:
            super.set(featureID, newValue);
        }
    }

    @Override
    protected void setList(int featureID, Object newValue) {
        switch (featureID) {
        case 203:
            // This replaces the list wholesale with an unchecked cast and sends no notification.
            // Later reads return this exact list object.
            this.segment = (List<DrillGroup.Segment>) newValue;
            break;
        default:
            super.setList(featureID, newValue);
        }
    }

    @Override
    public Object get(int featureID) {
        switch (featureID) {
        case 203:
            // This goes through getSegment, so reading feature 203 creates an empty list as a side
            // effect. basicGet below does not.
            return getSegment();
            
        default:
            return super.get(featureID);
        }
    }

    @Override
    public Object basicGet(int featureID) {
        switch (featureID) {
        case 203:
            return basicGetSegment();
            
        default:
            return super.basicGet(featureID);
        }
    }

    @Override
    public void addAt(int featureID, int mbIndex, Object newValue) {
        switch (featureID) {
        case 203:
            addSegmentAt(mbIndex, (DrillGroup.Segment)newValue);
            break;
        default:
            super.addAt(featureID, mbIndex, newValue);
        }
    }

    @Override
    public void add(int featureID, Object newValue) {
        switch (featureID) {
        case 203:
            addSegment((DrillGroup.Segment)newValue);
            break;
        default:
            super.add(featureID, newValue);
        }
    }

    @Override
    public void removeAt(int featureID, int mbIndex) {
        switch (featureID) {
        case 203:
            removeSegmentAt(mbIndex);
            break;
        default:
            super.removeAt(featureID, mbIndex);
        }
    }

    @Override
    public void remove(int featureID, Object oldValue) {
        switch (featureID) {
        case 203:
            removeSegment((DrillGroup.Segment)oldValue);
            break;
        default:
            super.remove(featureID, oldValue);
        }
    }

    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "ref" })
    public static class Segment extends ObjectType {

        @XmlElement(required = true)
        protected String ref;

        // Cache of the object that ref points to. It is kept out of the XML and cleared whenever
        // ref changes.
        @XmlTransient
        private MoserObject _referencedObject;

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
         * @param newValue
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setRef(String newValue) {
            String oldValue = ref;
            ref = newValue;
            setAndNotify(36, oldValue, newValue, false, true);
            // Cleared after ref changes so the next getReferencedObject resolves the new ref
            // instead of returning the object for the old one.
            _referencedObject = null;
        }

        public static DrillGroup.Segment fromJSON(JSONObject jsonObj, ObjectFactory factory) {
            DrillGroup.Segment pObj = factory.createDrillGroupSegment();
            List<FeatureObject> featureObjs = pObj.getFeatureList(factory);
            fromJSONHelper(pObj, featureObjs, jsonObj, factory);
            return pObj;
        }

        @Override
        public String getObjectType() {
            return "Segment";
        }

        /**
         * Returns the feature list for the Segment object
         * @param factory
         * @return the feature list
         */
        @Override
        public List<FeatureObject> getFeatureList(ObjectFactory factory) {
            List<FeatureObject> featureList = new ArrayList<FeatureObject>();
            featureList.add(createFeature(false, false, false, 36, "ref", null));
            featureList.addAll(super.getFeatureList(factory));
            return featureList;
        }

        @Override
        public void set(int featureID, Object newValue) {
            switch (featureID) {
            case 36:
                setRef((String)newValue);
                break;
            default:
                super.set(featureID, newValue);
            }
        }

        @Override
        public Object get(int featureID) {
            switch (featureID) {
            case 36:
                return getRef();
            default:
                return super.get(featureID);
            }
        }

        @Override
        public Object basicGet(int featureID) {
            switch (featureID) {
            case 36:
                // Same as get, because ref has no lazily created default.
                return getRef();
            default:
                return super.basicGet(featureID);
            }
        }

        /**
         * Set the resolved reference object.
         */
        public void setReferencedObject(MoserObject referencedObject) {
            _referencedObject = referencedObject;
        }

        /**
         * Get the resolved reference object. If no reference object is set, attempt to resolve it.
         */
        public MoserObject getReferencedObject() {
            // Resolution runs only while the cache is empty. If resolveSegment leaves it null,
            // null is returned and every later call tries again.
            if (_referencedObject == null) {
                ReferenceResolver.resolveSegment(this, getModuleObject(this));
            }
            return _referencedObject;
        }
        
        /**
         * When cloning, setup the field _referencedObject for the new cloned object
         */
        @Override
        public Object clone() throws CloneNotSupportedException {
            // The clone gets the same resolved object as this one instead of resolving its ref
            // again.
            Object clonedObj = super.clone();
            ((Segment)clonedObj).setReferencedObject(_referencedObject);
            return clonedObj;
        }
    }

}
