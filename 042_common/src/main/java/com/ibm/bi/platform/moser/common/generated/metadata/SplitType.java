package com.ibm.bi.platform.moser.common.generated.metadata;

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
 * Model object for a split, serialized by JAXB directly from the fields in the propOrder below.
 * Each property has a numeric feature ID: columnTreatment 181, display 182, folderLabel 179, ref
 * 36, instanceType 58, relationshipRef 180 and item 3. The same ID must be used in the setter, in
 * getFeatureList and in every set/get/add/remove dispatcher.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "splitType", propOrder = {
    "columnTreatment",
    "display",
    "folderLabel",
    "ref",
    "instanceType",
    "relationshipRef",
    "item"
})
public class SplitType
    extends MoserObject
{

    // Required only by the XML schema. The setter makes no null check.
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected SplitColumnTreatment columnTreatment;
    @XmlElement(required = true)
    @XmlSchemaType(name = "string")
    protected SplitDisplay display;
    protected String folderLabel;
    // Changing this through setRef also drops the cached referenced object.
    @XmlElement(required = true)
    protected String ref;
    @XmlSchemaType(name = "NMTOKEN")
    protected InstanceType instanceType;
    protected String relationshipRef;
    // Null until it is first read through getItem or an add/remove method. basicGetItem and
    // basicGet(3) can still return null.
    protected List<ItemType> item;
    // Cached object for the current ref. @XmlTransient keeps it out of the XML. Only
    // setReferencedObject fills it, and setRef clears it.
    @XmlTransient
    private MoserObject _referencedObject;

    /**
     * Gets the value of the columnTreatment property.
     * 
     * @return
     *     possible object is
     *     {@link SplitColumnTreatment }
     *     
     */
    public SplitColumnTreatment getColumnTreatment() {
        return columnTreatment;
    }

    /**
     * Sets the value of the columnTreatment property.
     * 
     * @param value
     *     allowed object is
     *     {@link SplitColumnTreatment }
     *     
     */
    public void setColumnTreatment(SplitColumnTreatment value) {
        // The old value is captured before assignment so the notification carries both the
        // previous and the new value.
        SplitColumnTreatment oldValue = this.columnTreatment;
        this.columnTreatment = value;
        setAndNotify(181, oldValue, value, false, false);
    }

    /**
     * Gets the value of the display property.
     * 
     * @return
     *     possible object is
     *     {@link SplitDisplay }
     *     
     */
    public SplitDisplay getDisplay() {
        return display;
    }

    /**
     * Sets the value of the display property.
     * 
     * @param value
     *     allowed object is
     *     {@link SplitDisplay }
     *     
     */
    public void setDisplay(SplitDisplay value) {
        SplitDisplay oldValue = this.display;
        this.display = value;
        setAndNotify(182, oldValue, value, false, false);
    }

    /**
     * Gets the value of the folderLabel property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFolderLabel() {
        return folderLabel;
    }

    /**
     * Sets the value of the folderLabel property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFolderLabel(String value) {
        String oldValue = this.folderLabel;
        this.folderLabel = value;
        setAndNotify(179, oldValue, value, false, false);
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
        String oldValue = this.ref;
        this.ref = value;
        // Notification happens before the cache is cleared and before updateSplitRef, which
        // receives both the old and the new ref.
        setAndNotify(36, oldValue, value, false, false);
        // The cached object matches the old ref, so it is dropped. getReferencedObject returns
        // null until setReferencedObject is called again.
        _referencedObject = null;
        PropertySetter.updateSplitRef(this, oldValue, value);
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
        InstanceType oldValue = this.instanceType;
        this.instanceType = value;
        setAndNotify(58, oldValue, value, false, false);
    }

    /**
     * Gets the value of the relationshipRef property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRelationshipRef() {
        return relationshipRef;
    }

    /**
     * Sets the value of the relationshipRef property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRelationshipRef(String value) {
        String oldValue = this.relationshipRef;
        this.relationshipRef = value;
        setAndNotify(180, oldValue, value, false, false);
    }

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
     * @return
     *     The live list of the item property.
     */
    public List<ItemType> getItem() {
        // The list is created lazily so callers never get null. After this call basicGetItem is
        // non-null too.
        if (item == null) {
            item = new ArrayList<ItemType>();
        }
        return item;
    }

    /**
     * The live list of the item property, without triggering demand read.
     */
    public List<ItemType> basicGetItem() {
        // Unlike getItem, this does not create the list. It returns null when nothing was ever
        // added or set.
        return item;
    }

    /**
     * Creates a new instance of the SplitType class and fills it with content from the JSONObject
     */
    public static SplitType fromJSON(JSONObject json, ObjectFactory factory) {
        // factory must not be null, because it is dereferenced here. It is also passed to
        // getFeatureList, so the item feature gets a concrete element class.
        SplitType result = factory.createSplitType();
        List<FeatureObject> featureList = result.getFeatureList(factory);
        fromJSONHelper(result, featureList, json, factory);
        return result;
    }

    /**
     * Adds a single instance of itemTypeclass at position to the item list.
     * This is a convenience method that properly fires model notifications, but
     * the same effect can be achieved by getting the list of itemTypeinstances
     * from the model and manipulating that list directly.
     */
    public void addItemAt(int position,
        ItemType item)
    {
        // The ID 3 must match the item entry in getFeatureList. getItem() makes sure the list
        // exists before the insert.
        addAtAndNotify(getItem(), position, item, 3, true, false);
    }

    public void addItem(ItemType item) {
        // Appends, because the position equals the current size.
        addItemAt(getItem().size(), item);
    }

    /**
     * Removes a single instance of itemTypeclass at position from the item list.
     * This is a convenience method that properly fires model notifications, but
     * the same effect can be achieved by getting the list of itemTypeinstances
     * from the model and manipulating that list directly.
     */
    public void removeItemAt(int position) {
        removeAtAndNotify(getItem(), position, 3, true);
    }
    
    public void removeItem(ItemType item) {
        // indexOf compares with equals, so only the first equal element is removed. An item not in
        // the list is ignored and no notification is fired.
        int i = getItem().indexOf(item);        
        if (i >= 0) {
            removeItemAt(i);
        }
    }

    /**
     * Returns a simple 'identifying' String describing this MoserObject.
     */ 
    public String getObjectType() {
        return "SplitType";
    }
    
    /**
     * Returns the list of Features of this class, followed by those of its superclass
     */
    public List<FeatureObject> getFeatureList(ObjectFactory factory) {
        
        // This class's own features come first and the superclass features last.
        List<FeatureObject> featureList = new ArrayList<FeatureObject>();
        
        featureList.add(createFeature(false,true,false,181,"columnTreatment", SplitColumnTreatment.class));
        featureList.add(createFeature(false,true,false,182,"display", SplitDisplay.class));
        featureList.add(createFeature(false,false,false,179,"folderLabel",null));
        featureList.add(createFeature(false,false,false,36,"ref",null));
        featureList.add(createFeature(false,true,false,58,"instanceType", InstanceType.class));
        featureList.add(createFeature(false,false,false,180,"relationshipRef",null));
        
        // Without a factory the item feature carries no element class. The ItemType created here
        // is used only to read its runtime class.
        Class<?> clazz = null;
        if (factory != null) {
           clazz = factory.createItemType().getClass();
        }
        
        featureList.add(createFeature(true,false,true,3,"item",clazz));
        featureList.addAll(super.getFeatureList(factory));
        return featureList;
    }

    /**
     * Sets the value of the feature identified by featureID in the model
     */
    public void set(int featureID, Object value) {

        // Unknown IDs throw instead of being passed to the superclass. The list feature 3 is not
        // accepted here; use setList or the add/remove methods. A value of the wrong type fails
        // with ClassCastException.
        switch(featureID) {
        case 181:
            setColumnTreatment((SplitColumnTreatment)value);
            break;
        case 182:
            setDisplay((SplitDisplay)value);
            break;
        case 179:
            setFolderLabel((String)value);
            break;
        case 180:
            setRelationshipRef((String)value);
            break;
        case 36:
            setRef((String)value);
            break;
        case 58:
            setInstanceType((InstanceType)value);
            break;
        default:
            throw new RuntimeException("The feature " + featureID + " is not valid.");
        }
    }


    /**
     * Sets the list of values of the feature identified by featureID in the model
     */
    @SuppressWarnings("unchecked")
    protected void setList(int featureID, Object value) {

        switch(featureID) {
        case 3:
            // Replaces the list reference as given, without calling setAndNotify. The cast is
            // unchecked, so wrong element types fail only when elements are read.
            item = (List<ItemType>)value;
            break;
        default:
            throw new RuntimeException("The feature " + featureID + " is not valid.");
        }
    }

    /**
     * Returns the value of the feature identified by featureID in the model
     */
    public Object get(int featureID) {

        // For 3 this goes through getItem, which creates the list if it is absent.
        switch(featureID) {
            
        case 181:
        return getColumnTreatment();
        case 182:
        return getDisplay();
        case 179:
        return getFolderLabel();
        case 180:
        return getRelationshipRef();
        case 36:
        return getRef();
        case 58:
        return getInstanceType();
            case 3:
                return getItem();
        }
        
        // Reached for any ID not handled above.
        throw new RuntimeException("The feature " + featureID + " is not valid.");
    }

    /**
     * Returns the value of the feature identified by featureID without demand read
     */
    public Object basicGet(int featureID) {

        // Same as get except for item, which is returned without being created and may be null.
        switch(featureID) {
            
        case 181:
        return getColumnTreatment();
        case 182:
        return getDisplay();
        case 179:
        return getFolderLabel();
        case 180:
        return getRelationshipRef();
        case 36:
        return getRef();
        case 58:
        return getInstanceType();
            case 3:
                return basicGetItem();
        }
        
        throw new RuntimeException("The feature " + featureID + " is not valid.");
    }
    
    /**
     * Adds the value of the feature identified by featureID in the model at position index
     */
    public void addAt(int featureID, int index, Object value) {

        // Only the item list (3) supports an indexed add. All other IDs throw.
        switch(featureID) {
        case 3:
            addItemAt(index, (ItemType)value);
            break;
        default:
            throw new RuntimeException("The feature " + featureID + " is not valid.");
        }
    }

    /**
     * Adds the value of the feature identified by featureID in the model
     */
    public void add(int featureID, Object value) {

        switch(featureID) {
        case 3:
            addItem((ItemType)value);
            break;
        default:
            throw new RuntimeException("The feature " + featureID + " is not valid.");
        }
    }

    /**
     * Removes the value of the feature identified by featureID in the model at position index
     */
    public void removeAt(int featureID, int index) {

        switch(featureID) {
        case 3:
            removeItemAt(index);
            break;
        default:
            throw new RuntimeException("The feature " + featureID + " is not valid.");
        }
    }

    /**
     * Removes the value of the feature identified by featureID in the model
     */
    public void remove(int featureID, Object value) {

        // Removes only the first element equal to value. For IDs other than 3 this throws.
        switch(featureID) {
        case 3:
            removeItem((ItemType)value);
            break;
        default:
            throw new RuntimeException("The feature " + featureID + " is not valid.");
        }
    }
    
    
    // Sets the cache directly. The next setRef clears it again.
    public void setReferencedObject(MoserObject referencedObject) {
        this._referencedObject = referencedObject;
    }

    public MoserObject getReferencedObject() {
        return this._referencedObject;
    }
    
    @Override
    public Object clone() throws CloneNotSupportedException {        
        // The clone is given the same cached referenced object as this instance, not a copy of it.
        SplitType cloned = ((SplitType)super.clone());        
        cloned.setReferencedObject(_referencedObject);
        return cloned;
    }

}
