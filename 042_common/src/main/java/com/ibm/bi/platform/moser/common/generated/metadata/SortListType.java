/*
 * Holds an ordered list of sort items, each naming a reference as a string with a sort order and a
 * null placement. SortListType and its nested SortItem expose their fields in two ways: through
 * typed getters and setters, and through generic get, set, add and remove methods. The generic
 * methods switch on an integer feature id and hand off to the typed ones. The ids in those
 * switches must match the ones registered in getFeatureList, which fromJSON passes to the
 * inherited fromJSONHelper to fill a factory-made instance.
 */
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

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sortListType", propOrder = {
    "sortItem"
})
public class SortListType
    extends MoserObject
{

    // Stays null until first read through getSortItem or assigned by setList; code that must not
    // create it uses basicGetSortItem.
    @XmlElement(required = true)
    protected List<SortListType.SortItem> sortItem;

    // Creates the list lazily, so the result is never null, and edits made to it directly change
    // this object without the calls that addSortItemAt makes.
    public List<SortListType.SortItem> getSortItem() {
        if (sortItem == null) {
            sortItem = new ArrayList<SortListType.SortItem>();
        }
        return this.sortItem;
    }

    // Returns the field as it is, which is null when no item was ever added or read, so callers
    // can tell an empty list from an absent one.
    public List<SortListType.SortItem> basicGetSortItem() {
        return sortItem;
    }

    // Builds through the factory rather than with new, so whatever instance the factory returns is
    // the one filled. The feature list from the same factory gives fromJSONHelper the item class
    // to build for id 184.
    public static SortListType fromJSON(JSONObject json, ObjectFactory objectFactory) {
        SortListType obj = ((SortListType) objectFactory.createSortListType());
        List<FeatureObject> featureList = obj.getFeatureList(objectFactory);
        fromJSONHelper(obj, featureList, json, objectFactory);
        return obj;
    }

    // Goes through the inherited addAtAndNotify with feature id 184, then calls
    // propertyOverrideForFacetType on this list once the item is in place.
    public void addSortItemAt(int index, SortListType.SortItem aSortItem) {
        addAtAndNotify(getSortItem(), index, aSortItem, 184, true, false);
        MoserObjectUtils.propertyOverrideForFacetType(this);

    }

    // Appends by passing the current size as the index: with two items present, the new one goes
    // in at index 2.
    public void addSortItem(SortListType.SortItem aSortItem) {
        addSortItemAt(getSortItem().size(), aSortItem);
    }

    public void removeSortItemAt(int index) {
        removeAtAndNotify(getSortItem(), index, 184, true);
    }

    // indexOf matches by equals, so only the first equal item is removed; an item not in the list
    // leaves it unchanged and no remove call is made.
    public void removeSortItem(SortListType.SortItem aSortItem) {
        int idx = getSortItem().indexOf(aSortItem);
        if (idx >= 0) {
            removeSortItemAt(idx);
        }
    }

    public String getObjectType() {
        return "SortListType";
    }

    // Registers the single list feature 184 ahead of the inherited features. The element class is
    // read off a factory-made item, so with a null factory it is left null.
    public List<FeatureObject> getFeatureList(ObjectFactory objectFactory) {
        List<FeatureObject> featureList = new ArrayList<FeatureObject>();
        Class<?> type = null;
        if (objectFactory != null) {
            type = objectFactory.createSortListTypeSortItem().getClass();
        }
        featureList.add(createFeature(true, false, true, 184, "sortItem", type));
        featureList.addAll(super.getFeatureList(objectFactory));
        return featureList;
    }

    // There are no scalar features here, so every id throws; the list is replaced only through
    // setList.
    public void set(int featureID, Object value) {
        switch (featureID) {
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }

    // Replaces the whole list with the given object after an unchecked cast, without calling
    // addAtAndNotify or propertyOverrideForFacetType for the items it holds.
    protected void setList(int featureID, Object value) {
        switch (featureID) {
            case 184:
                sortItem = (List<SortListType.SortItem> ) value ;
                return ;
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }

    // Goes through getSortItem, so reading by id creates an empty list where basicGet would return
    // null.
    public Object get(int featureID) {
        switch (featureID) {
            case 184:
                return getSortItem();
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }

    public Object basicGet(int featureID) {
        switch (featureID) {
            case 184:
                return basicGetSortItem();
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }

    // The cast throws ClassCastException if value is not a SortItem, before the list is touched.
    public void addAt(int featureID, int index, Object value) {
        switch (featureID) {
            case 184:
                addSortItemAt(index, ((SortListType.SortItem) value));
                return ;
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }

    public void add(int featureID, Object value) {
        switch (featureID) {
            case 184:
                addSortItem(((SortListType.SortItem) value));
                return ;
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }

    public void removeAt(int featureID, int index) {
        switch (featureID) {
            case 184:
                removeSortItemAt(index);
                return ;
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }

    // Same cast rule as add; a value that is not in the list is ignored.
    public void remove(int featureID, Object value) {
        switch (featureID) {
            case 184:
                removeSortItem(((SortListType.SortItem) value));
                return ;
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }


    // One sort entry with ref, order and nullPlacement as its features. _referencedObject holds an
    // object set by callers alongside the current ref; it is not written to XML and is cleared
    // whenever ref changes.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "ref",
        "order",
        "nullPlacement"
    })
    public static class SortItem
        extends MoserObject
    {

        @XmlElement(required = true)
        protected String ref;
        // The defaultValue annotation does not initialise this field, so getOrder returns null on
        // a new instance until a value is set.
        @XmlElement(required = true, defaultValue = "ascending")
        @XmlSchemaType(name = "NMTOKEN")
        protected SortOrder order;
        @XmlElement(required = true, defaultValue = "last")
        @XmlSchemaType(name = "NMTOKEN")
        protected SortOrderNullPlacement nullPlacement;
        // Marked XmlTransient and absent from getFeatureList; only setReferencedObject and clone
        // fill it, and setRef empties it.
        @XmlTransient
        private MoserObject _referencedObject;

        public String getRef() {
            return ref;
        }

        // Clears _referencedObject last, after setAndNotify and propertyOverrideForFacetType, so
        // an object tied to the old ref is not kept; this happens even when the new ref equals the
        // old one.
        public void setRef(String ref) {
            String oldValue = this.ref;
            this.ref = ref;
            setAndNotify(36, oldValue, ref, false, false);
            MoserObjectUtils.propertyOverrideForFacetType(this);
            this._referencedObject = null;
        }

        public SortOrder getOrder() {
            return order;
        }

        public void setOrder(SortOrder order) {
            SortOrder oldValue = this.order;
            this.order = order;
            setAndNotify(41, oldValue, order, false, false);
            MoserObjectUtils.propertyOverrideForFacetType(this);
        }

        public SortOrderNullPlacement getNullPlacement() {
            return nullPlacement;
        }

        public void setNullPlacement(SortOrderNullPlacement nullPlacement) {
            SortOrderNullPlacement oldValue = this.nullPlacement;
            this.nullPlacement = nullPlacement;
            setAndNotify(40, oldValue, nullPlacement, false, false);
            MoserObjectUtils.propertyOverrideForFacetType(this);
        }

        public static SortListType.SortItem fromJSON(JSONObject json, ObjectFactory objectFactory) {
            SortListType.SortItem obj = ((SortListType.SortItem) objectFactory.createSortListTypeSortItem());
            List<FeatureObject> featureList = obj.getFeatureList(objectFactory);
            fromJSONHelper(obj, featureList, json, objectFactory);
            return obj;
        }

        public String getObjectType() {
            return "SortItem";
        }

        // ref is registered with no type, while order and nullPlacement carry their enum classes
        // and a true second flag. The list follows declaration order (36, 41, 40), not id order.
        public List<FeatureObject> getFeatureList(ObjectFactory objectFactory) {
            List<FeatureObject> featureList = new ArrayList<FeatureObject>();
            featureList.add(createFeature(false, false, false, 36, "ref", null));
            featureList.add(createFeature(false, true, false, 41, "order", SortOrder.class));
            featureList.add(createFeature(false, true, false, 40, "nullPlacement", SortOrderNullPlacement.class));
            featureList.addAll(super.getFeatureList(objectFactory));
            return featureList;
        }

        // Each case goes through its typed setter, so setAndNotify and
        // propertyOverrideForFacetType run just as on a direct call; a value of the wrong type
        // throws ClassCastException.
        public void set(int featureID, Object value) {
            switch (featureID) {
                case 36:
                    setRef(((String) value));
                    break;
                case 40:
                    setNullPlacement(((SortOrderNullPlacement) value));
                    break;
                case 41:
                    setOrder(((SortOrder) value));
                    break;
                default:
                    throw new RuntimeException("The feature "+featureID+" is not valid.");
            }
        }

        public Object get(int featureID) {
            switch (featureID) {
                case 36:
                    return getRef();
                case 40:
                    return getNullPlacement();
                case 41:
                    return getOrder();
                default:
                    throw new RuntimeException("The feature "+featureID+" is not valid.");
            }
        }

        // Identical to get, since none of these fields is created lazily.
        public Object basicGet(int featureID) {
            switch (featureID) {
                case 36:
                    return getRef();
                case 40:
                    return getNullPlacement();
                case 41:
                    return getOrder();
                default:
                    throw new RuntimeException("The feature "+featureID+" is not valid.");
            }
            
        }
        
        public void setReferencedObject(MoserObject referencedObject) {
        	_referencedObject = referencedObject;
        }
        
        public MoserObject getReferencedObject() {
        	return _referencedObject;
        }
        
        // Sets the same _referencedObject on the copy, so the original and the clone share one
        // referenced object rather than each holding a copy.
        public Object clone() throws CloneNotSupportedException {
            SortListType.SortItem cloned = ((SortListType.SortItem) super.clone());
            cloned.setReferencedObject(_referencedObject);
            return cloned;
        }


    }

}
