package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element struct. Its only own feature is tableItem (165). Every other ID is delegated to
 * PhysicalObjectType.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "tableItem"
})
@XmlRootElement(name = "struct")
public class Struct
    extends PhysicalObjectType
{

    // Null until it is first read through getTableItem or an add/remove method.
    protected List<TableItemType> tableItem;

    /**
     * Gets the value of the tableItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the tableItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTableItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TableItemType }
     * 
     * 
     * @return
     *     The live list of the tableItem property.
     */
    public List<TableItemType> getTableItem() {
        // Created on first read, so this never returns null.
        if (tableItem == null) {
            tableItem = new ArrayList<TableItemType>();
        }
        return tableItem;
    }

    /**
     * The live list of the tableItem property, without triggering demand read.
     */
    public List<TableItemType> basicGetTableItem() {
        // Does not create the list and may return null.
        return tableItem;
    }

    /**
     * Creates a new instance of the Struct class and fills it with content from the JSONObject
     */
    public static Struct fromJSON(JSONObject json, ObjectFactory factory) {
        // factory must not be null, because it is dereferenced here and passed on to
        // getFeatureList.
        Struct result = factory.createStruct();
        List<FeatureObject> featureList = result.getFeatureList(factory);
        fromJSONHelper(result, featureList, json, factory);
        return result;
    }

    /**
     * Adds a single instance of tableItemTypeclass at position to the tableItem list.
     * This is a convenience method that properly fires model notifications, but
     * the same effect can be achieved by getting the list of tableItemTypeinstances
     * from the model and manipulating that list directly.
     */
    public void addTableItemAt(int position,
        TableItemType item)
    {
        // The ID 165 must match the tableItem entry in getFeatureList.
        addAtAndNotify(getTableItem(), position, item, 165, true, false);
    }

    public void addTableItem(TableItemType item) {
        // Appends at the current size.
        addTableItemAt(getTableItem().size(), item);
    }

    /**
     * Removes a single instance of tableItemTypeclass at position from the tableItem list.
     * This is a convenience method that properly fires model notifications, but
     * the same effect can be achieved by getting the list of tableItemTypeinstances
     * from the model and manipulating that list directly.
     */
    public void removeTableItemAt(int position) {
        removeAtAndNotify(getTableItem(), position, 165, true);
    }
    
    public void removeTableItem(TableItemType item) {
        // Removes only the first element equal to item. An absent item changes nothing.
        int i = getTableItem().indexOf(item);        
        if (i >= 0) {
            removeTableItemAt(i);
        }
    }

    /**
     * Returns a simple 'identifying' String describing this MoserObject.
     */ 
    public String getObjectType() {
        return "Struct";
    }
    
    /**
     * Returns the list of Features of this class, followed by those of its superclass
     */
    public List<FeatureObject> getFeatureList(ObjectFactory factory) {
        
        // The tableItem feature comes first, then PhysicalObjectType's features.
        List<FeatureObject> featureList = new ArrayList<FeatureObject>();
        
        // With a null factory the tableItem feature has no element class. The instance created
        // here is used only for getClass.
        Class<?> clazz = null;
        if (factory != null) {
           clazz = factory.createTableItemType().getClass();
        }
        
        featureList.add(createFeature(true,false,true,165,"tableItem",clazz));
        featureList.addAll(super.getFeatureList(factory));
        return featureList;
    }

    /**
     * Sets the value of the feature identified by featureID in the model
     */
    public void set(int featureID, Object value) {

        // There are no scalar features of its own, so every ID goes to super.set, including 165.
        // The list changes only through setList or the add/remove methods.
        switch(featureID) {
        default:
            super.set(featureID, value);
        }
    }


    /**
     * Sets the list of values of the feature identified by featureID in the model
     */
    @SuppressWarnings("unchecked")
    protected void setList(int featureID, Object value) {

        switch(featureID) {
        case 165:
            // Replaces the list reference without notification. The unchecked cast does not check
            // the element types.
            tableItem = (List<TableItemType>)value;
            break;
        default:
            super.setList(featureID, value);
        }
    }

    /**
     * Returns the value of the feature identified by featureID in the model
     */
    public Object get(int featureID) {

        switch(featureID) {
            // get creates the list if it is absent. basicGet below may return null for 165.
            case 165:
                return getTableItem();
        }
        
        return super.get(featureID);
    }

    /**
     * Returns the value of the feature identified by featureID without demand read
     */
    public Object basicGet(int featureID) {

        switch(featureID) {
            case 165:
                return basicGetTableItem();
        }
        
        return super.basicGet(featureID);
    }
    
    /**
     * Adds the value of the feature identified by featureID in the model at position index
     */
    public void addAt(int featureID, int index, Object value) {

        // An unknown ID is passed to PhysicalObjectType. A wrong value type throws
        // ClassCastException.
        switch(featureID) {
        case 165:
            addTableItemAt(index, (TableItemType)value);
            break;
        default:
            super.addAt(featureID, index, value);
        }
    }

    /**
     * Adds the value of the feature identified by featureID in the model
     */
    public void add(int featureID, Object value) {

        switch(featureID) {
        case 165:
            addTableItem((TableItemType)value);
            break;
        default:
            super.add(featureID, value);
        }
    }

    /**
     * Removes the value of the feature identified by featureID in the model at position index
     */
    public void removeAt(int featureID, int index) {

        switch(featureID) {
        case 165:
            removeTableItemAt(index);
            break;
        default:
            super.removeAt(featureID, index);
        }
    }

    /**
     * Removes the value of the feature identified by featureID in the model
     */
    public void remove(int featureID, Object value) {

        switch(featureID) {
        case 165:
            removeTableItem((TableItemType)value);
            break;
        default:
            super.remove(featureID, value);
        }
    }

}
