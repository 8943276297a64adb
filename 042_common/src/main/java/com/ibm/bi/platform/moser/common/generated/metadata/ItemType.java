package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Each of the six child properties has a fixed feature ID from 24 to 29. The ID must match across
 * its setter, getFeatureList, set, get and basicGet. The XML propOrder is separate from these IDs
 * and follows neither their order nor the feature list order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "itemType", propOrder = {
    "queryItem",
    "namedSet",
    "filter",
    "folder",
    "itemHierarchy",
    "calculation"
})
public class ItemType extends MoserObject {

    protected QueryItem queryItem;
    protected NamedSet namedSet;
    protected Filter filter;
    protected ItemType.Folder folder;
    protected ItemHierarchy itemHierarchy;
    protected Calculation calculation;

    /**
     * Gets the value of the queryItem property.
     * 
     * @return
     *     possible object is
     *     {@link QueryItem }
     *     
     */
    public QueryItem getQueryItem() {
        return queryItem;
    }

    /**
     * Sets the value of the queryItem property.
     * 
     * @param value
     *     allowed object is
     *     {@link QueryItem }
     *     
     */
    public void setQueryItem(QueryItem value) {
        // The previous child is read before the field is overwritten, so setAndNotify receives
        // both the old and the new value for feature 28.
        final QueryItem oldValue = this.queryItem;
        this.queryItem = value;
        // The field already holds the new child at this point, so anything run by setAndNotify
        // that calls getQueryItem sees the new value.
        setAndNotify(28, oldValue, value, true, false);
        // Setting null clears the property without calling updatePropertyOverride. Only a non-null
        // child is passed on, with this object and the same feature ID 28.
        if (value != null) {
            updatePropertyOverride(value, this, 28, true);
        }
    }

    /**
     * Gets the value of the namedSet property.
     * 
     * @return
     *     possible object is
     *     {@link NamedSet }
     *     
     */
    public NamedSet getNamedSet() {
        return namedSet;
    }

    /**
     * Sets the value of the namedSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link NamedSet }
     *     
     */
    public void setNamedSet(NamedSet value) {
        final NamedSet oldValue = this.namedSet;
        this.namedSet = value;
        // Same steps as setQueryItem, under feature ID 26.
        setAndNotify(26, oldValue, value, true, false);
        if (value != null) {
            updatePropertyOverride(value, this, 26, true);
        }
    }

    /**
     * Gets the value of the filter property.
     * 
     * @return
     *     possible object is
     *     {@link Filter }
     *     
     */
    public Filter getFilter() {
        return filter;
    }

    /**
     * Sets the value of the filter property.
     * 
     * @param value
     *     allowed object is
     *     {@link Filter }
     *     
     */
    public void setFilter(Filter value) {
        final Filter oldValue = this.filter;
        this.filter = value;
        // Same steps as setQueryItem, under feature ID 24.
        setAndNotify(24, oldValue, value, true, false);
        if (value != null) {
            updatePropertyOverride(value, this, 24, true);
        }
    }

    /**
     * Folder item type. A folder can contain more item types.
     * 
     * @return
     *     possible object is
     *     {@link ItemType.Folder }
     *     
     */
    public ItemType.Folder getFolder() {
        return folder;
    }

    /**
     * Sets the value of the folder property.
     * 
     * @param value
     *     allowed object is
     *     {@link ItemType.Folder }
     *     
     */
    public void setFolder(ItemType.Folder value) {
        final ItemType.Folder oldValue = this.folder;
        this.folder = value;
        // Same steps as setQueryItem, under feature ID 29.
        setAndNotify(29, oldValue, value, true, false);
        if (value != null) {
            updatePropertyOverride(value, this, 29, true);
        }
    }

    /**
     * Gets the value of the itemHierarchy property.
     * 
     * @return
     *     possible object is
     *     {@link ItemHierarchy }
     *     
     */
    public ItemHierarchy getItemHierarchy() {
        return itemHierarchy;
    }

    /**
     * Sets the value of the itemHierarchy property.
     * 
     * @param value
     *     allowed object is
     *     {@link ItemHierarchy }
     *     
     */
    public void setItemHierarchy(ItemHierarchy value) {
        final ItemHierarchy oldValue = this.itemHierarchy;
        this.itemHierarchy = value;
        // Same steps as setQueryItem, under feature ID 27.
        setAndNotify(27, oldValue, value, true, false);
        if (value != null) {
            updatePropertyOverride(value, this, 27, true);
        }
    }

    /**
     * Gets the value of the calculation property.
     * 
     * @return
     *     possible object is
     *     {@link Calculation }
     *     
     */
    public Calculation getCalculation() {
        return calculation;
    }

    /**
     * Sets the value of the calculation property.
     * 
     * @param value
     *     allowed object is
     *     {@link Calculation }
     *     
     */
    public void setCalculation(Calculation value) {
        final Calculation oldValue = this.calculation;
        this.calculation = value;
        // Same steps as setQueryItem, under feature ID 25.
        setAndNotify(25, oldValue, value, true, false);
        if (value != null) {
            updatePropertyOverride(value, this, 25, true);
        }
    }

    public static ItemType fromJSON(JSONObject json, ObjectFactory factory) {
        // Creating through the factory instead of with new lets the factory pick the concrete
        // class. The feature list is then taken from that instance.
        ItemType result = factory.createItemType();
        List<FeatureObject> featureList = result.getFeatureList(factory);
        MoserObject.fromJSONHelper(result, featureList, json, factory);
        return result;
    }

    /**
     * Returns the object type name of this object.
     * 
     * @return The Object Type of the object.
     */
    @Override
    public String getObjectType() {
        return "ItemType";
    }

    /**
     * Returns the descriptors of all the features in the scope of this model class.
     * @param objectFactory
     * @return a {@link List} of {@link FeatureObject}s representing all the features of the class this
     * method has been invoked on.
     */
    @Override
    public List<FeatureObject> getFeatureList(final ObjectFactory objectFactory) {
        final List<FeatureObject> topLevelFeatures = new ArrayList<FeatureObject>();
        // If objectFactory is null, targetClass stays null for every feature. Otherwise each
        // feature records the runtime class of a fresh instance from the factory. Because
        // targetClass is reassigned before each createFeature call, each assignment must stay
        // directly above its own feature.
        Class<?> targetClass = null;
        if (objectFactory != null) {
            targetClass = objectFactory.createQueryItem().getClass();
        }
        topLevelFeatures.add(createFeature(false, false, true, 28, "queryItem", targetClass));

        if (objectFactory != null) {
            targetClass = objectFactory.createNamedSet().getClass();
        }
        topLevelFeatures.add(createFeature(false, false, true, 26, "namedSet", targetClass));

        if (objectFactory != null) {
            targetClass = objectFactory.createFilter().getClass();
        }
        topLevelFeatures.add(createFeature(false, false, true, 24, "filter", targetClass));

        if (objectFactory != null) {
            targetClass = objectFactory.createItemTypeFolder().getClass();
        }
        topLevelFeatures.add(createFeature(false, false, true, 29, "folder", targetClass));

        if (objectFactory != null) {
            targetClass = objectFactory.createItemHierarchy().getClass();
        }
        topLevelFeatures.add(createFeature(false, false, true, 27, "itemHierarchy", targetClass));

        if (objectFactory != null) {
            targetClass = objectFactory.createCalculation().getClass();
        }
        topLevelFeatures.add(createFeature(false, false, true, 25, "calculation", targetClass));

        // Inherited features come after this class's own. The list therefore starts with IDs 28,
        // 26, 24, 29, 27, 25 in that order.
        topLevelFeatures.addAll(super.getFeatureList(objectFactory));
        return topLevelFeatures;
    }

    // Only IDs 24 to 29 are accepted, and each goes through its setter, so notification and
    // override updates still happen. Any other ID throws RuntimeException. A value of the wrong
    // type fails with ClassCastException; null clears the property.
    @Override
    public void set(final int featureID, final Object value) {
        switch(featureID) {
            case (24) :
                this.setFilter((Filter)value);
                break;
            case (25) :
                this.setCalculation((Calculation)value);
                break;
            case (26) :
                this.setNamedSet((NamedSet)value);
                break;
            case (27) :
                this.setItemHierarchy((ItemHierarchy)value);
                break;
            case (28) :
                this.setQueryItem((QueryItem)value);
                break;
            case (29) :
                this.setFolder((ItemType.Folder)value);
                break;
            default:
                throw new RuntimeException("The feature " + featureID + " is not valid.");
        }
    }

    @Override
    public Object get(final int featureID) {
        switch(featureID) {
            case (24) :
                return this.getFilter();
            case (25) :
                return this.getCalculation();
            case (26) :
                return this.getNamedSet();
            case (27) :
                return this.getItemHierarchy();
            case (28) :
                return this.getQueryItem();
            case (29) :
                return this.getFolder();
            default:
                throw new RuntimeException("The feature " + featureID + " is not valid.");
        }
    }

    // Identical to get, because none of these properties is created lazily. Compare
    // Folder.basicGetItem, which can return null.
    @Override
    public Object basicGet(final int featureID) {
        switch(featureID) {
            case (24) :
                return this.getFilter();
            case (25) :
                return this.getCalculation();
            case (26) :
                return this.getNamedSet();
            case (27) :
                return this.getItemHierarchy();
            case (28) :
                return this.getQueryItem();
            case (29) :
                return this.getFolder();
            default:
                throw new RuntimeException("The feature " + featureID + " is not valid.");
        }
    }

    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "item"
    })
    public static class Folder
        extends ObjectType
    {

        // Holds child ItemTypes under feature ID 3. The field stays null until getItem or setList
        // assigns it.
        protected List<ItemType> item;

        /**
         * Gets the value of the item property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the item property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getItem().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link ItemType }
         * 
         * 
         */
        public List<ItemType> getItem() {
            // The first call creates an empty list and keeps it, so getItem never returns null.
            if (item == null) {
                item = new ArrayList<ItemType>();
            }
            return this.item;
        }

        /**
         * Gets the item value without creating the list if it is absent.
         * 
         * @return The Java object representing the value of the property.
         */
        public List<ItemType> basicGetItem() {
            // Returns null if the list was never created. This separates an untouched folder from
            // one with an empty list.
            return item;
        }

        public static ItemType.Folder fromJSON(JSONObject json, ObjectFactory factory) {
            ItemType.Folder result = factory.createItemTypeFolder();
            List<FeatureObject> featureList = result.getFeatureList(factory);
            MoserObject.fromJSONHelper(result, featureList, json, factory);
            return result;
        }

        /**
         * Add the given feature item to the list feature
         * {@link #getItem()} at the specified position.
         * Also sets the parent containment features/feature and
         * updates the overrides on all features contained
         * at the feature {@link #getItem()}.
         * @param position
         *            the position at which to add the item.
         * @param item
         *            item to be added to the list
         */
        public void addItemAt(int position, ItemType item) {
             // The item is inserted and notified under feature 3 first. Its children's overrides
             // are updated only after that, with this folder passed as the second argument. A null
             // item throws NullPointerException at getQueryItem after the insert has already run.
             addAtAndNotify(getItem(), position, item, 3, true, false);
            // IDs 28, 27, 26 and 24 are the same IDs ItemType uses for queryItem, itemHierarchy,
            // namedSet and filter. Only non-null children are passed on.
            QueryItem queryItem = item.getQueryItem();
            if (queryItem != null) {
                updatePropertyOverride(queryItem, this, 28, true);
            }
            ItemHierarchy itemHierarchy = item.getItemHierarchy();
            if (itemHierarchy != null) {
                updatePropertyOverride(itemHierarchy, this, 27, true);
            }
            NamedSet namedSet = item.getNamedSet();
            if (namedSet != null) {
                updatePropertyOverride(namedSet, this, 26, true);
            }
            Filter filter = item.getFilter();
            if (filter != null) {
                updatePropertyOverride(filter, this, 24, true);
            }
        }

        /**
         * Add the given feature item to the list feature
         * {@link #getItem()}.
         * Also sets the parent containment features/feature and
         * updates the overrides on all features contained
         * at the feature {@link #getItem()}.
         * @param item
         *            item to be added to the list
         */
        public void addItem(ItemType item) {
            // Appends at the current size. For example, with three items the new one goes to
            // position 3.
            addItemAt(getItem().size(), item);
        }

        /**
         * Remove the item at the specified position from the list
         * feature {@link #getItem()}.
         * Also sets the parent containment feature/feature (if applicable).
         * @param position
         *            the position at which to remove the item.
         */
        public void removeItemAt(int position) {
           removeAtAndNotify(getItem(), position, 3, true);
        }

        /**
         * Remove the item from the list feature {@link #getItem()}.
         * Also sets the parent containment feature/feature (if applicable).
         * @param item
         *            the item to be removed.
         */
        public void removeItem(ItemType item) {
            // indexOf uses equals and returns the first match, so only one occurrence is removed.
            // An item not in the list is ignored without an error.
            int position = getItem().indexOf(item);
            if (position >= 0) {
                 removeItemAt(position);
            }
        }

        /**
         * Returns the object type name of this object.
         * 
         * @return The Object Type of the object.
         */
        @Override
        public String getObjectType() {
            return "Folder";
        }

        /**
         * Returns the descriptors of all the features in the scope of this model class.
         * @param objectFactory
         * @return a {@link List} of {@link FeatureObject}s representing all the features of the class this
         * method has been invoked on.
         */
        @Override
        public List<FeatureObject> getFeatureList(final ObjectFactory objectFactory) {
            // Same targetClass rule as ItemType.getFeatureList. Feature 3 takes its element class
            // from createItemType, so it is whatever ItemType class the factory returns.
            final List<FeatureObject> topLevelFeatures = new ArrayList<FeatureObject>();
            Class<?> targetClass = null;
            if (objectFactory != null) {
                targetClass = objectFactory.createItemType().getClass();
            }
            topLevelFeatures.add(createFeature(true, false, true, 3, "item", targetClass));

            topLevelFeatures.addAll(super.getFeatureList(objectFactory));
            return topLevelFeatures;
        }

        // Folder has no single-valued features of its own, so every ID goes to ObjectType.
        @Override
        public void set(final int featureID, final Object value) {
            switch(featureID) {
                default:
                    super.set(featureID, value);
            }
        }

        // For ID 3, the given list reference is stored as is, without setAndNotify or override
        // updates, unlike addItemAt. Because the cast is unchecked, a list holding other types
        // fails only when an element is later read as ItemType.
        @SuppressWarnings("unchecked")
        @Override
        protected void setList(final int featureID, final Object value) {
            switch(featureID) {
                case (3) :
                    this.item = ((List<ItemType>) value);
                    break;
                default:
                    super.setList(featureID, value);
            }
        }

        // For ID 3, get creates the list when absent. basicGet below returns null instead.
        @Override
        public Object get(final int featureID) {
            switch(featureID) {
                case (3) :
                    return this.getItem();
                default:
                    return super.get(featureID);
            }
        }

        @Override
        public Object basicGet(final int featureID) {
            switch(featureID) {
                case (3) :
                    return this.basicGetItem();
                default:
                    return super.basicGet(featureID);
            }
        }

        // ID 3 goes through addItemAt so that notification and override updates apply. addItem,
        // removeItemAt and removeItem follow the same routing below.
        @Override
        public void addAt(final int featureID, final int position, final Object value) {
            switch(featureID) {
                case (3) :
                    this.addItemAt(position, (ItemType)value);
                    break;
                default:
                    super.addAt(featureID, position, value);
            }
        }

        @Override
        public void add(final int featureID, final Object value) {
            switch(featureID) {
                case (3) :
                    this.addItem((ItemType)value);
                    break;
                default:
                    super.add(featureID, value);
            }
        }

        @Override
        public void removeAt(final int featureID, final int position) {
            switch(featureID) {
                case (3) :
                    this.removeItemAt(position);
                    break;
                default:
                    super.removeAt(featureID, position);
            }
        }

        @Override
        public void remove(final int featureID, final Object item) {
            switch(featureID) {
                case (3) :
                    this.removeItem((ItemType)item);
                    break;
                default:
                    super.remove(featureID, item);
            }
        }

    }

}
