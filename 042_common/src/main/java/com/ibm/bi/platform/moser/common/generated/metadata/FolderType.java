/*
 * Holds an ordered list of folder entries, feature ID 71, on top of ObjectType's features. The
 * list is created lazily: getFolderItem and each add or remove method create it first.
 * basicGetFolderItem and basicGet return the raw field, which stays null until then. Single-entry
 * changes go through addAtAndNotify and removeAtAndNotify, whereas setList swaps in a whole list
 * without notifying. Each generic dispatcher handles 71 and passes any other ID to ObjectType.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for folderType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "folderType", propOrder = {
    "folderItem"
})
public class FolderType
    extends ObjectType
{

    // Null until first needed. A never-created list and an empty one can be told apart only
    // through basicGetFolderItem.
    protected List<FolderItemType> folderItem;

    /**
     * Gets the value of the folderItem property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the folderItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFolderItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FolderItemType }
     * 
     * 
     */
    public List<FolderItemType> getFolderItem() {
        if (folderItem==null) {
            folderItem = new ArrayList<FolderItemType>();
        }
        return this.folderItem;
    }
    
    // Does not create the list, so it returns null when nothing was ever added, fetched through
    // getFolderItem, or set.
    public List<FolderItemType> basicGetFolderItem() {
        return this.folderItem;
    }

    public static FolderType fromJSON(JSONObject json, ObjectFactory of) {
        FolderType folderType = of.createFolderType();
        List<FeatureObject> features = folderType.getFeatureList(of);
        fromJSONHelper(folderType, features, json, of);
        return folderType;
    }
    
    public void addFolderItemAt(int index, FolderItemType newItem) {
        // Called only so the field is non-null before it is handed to addAtAndNotify.
        getFolderItem();
        // ID 71 goes with a true flag, the same flag FolderItemType passes for its folder and
        // defLink.
        addAtAndNotify(folderItem, index, newItem, 71, true, false);
    }
    public void addFolderItem(FolderItemType newItem) {
        getFolderItem();
        // Appends at the current size: with three entries, the new one goes in at index 3.
        addFolderItemAt(folderItem.size(), newItem);
    }
    public void removeFolderItemAt(int itemAt) {
        getFolderItem();
        removeAtAndNotify(folderItem, itemAt, 71, true);
    }
    public void removeFolderItem(FolderItemType o) {
        getFolderItem();
        // indexOf matches by equals, so only the first equal entry is removed. An entry not in the
        // list gives -1, and nothing is removed or reported.
        int itemAt = folderItem.indexOf(o);
        if (itemAt>=0) {
            removeFolderItemAt(itemAt);
        }
    }

    @Override
    public String getObjectType() {
        return "FolderType";
    }
    
    @Override
    public List<FeatureObject> getFeatureList(ObjectFactory of) {
        List<FeatureObject> features = new ArrayList<FeatureObject>();
        
        Class classForContainment=null;
        if (of!=null) {
            // Creates a throwaway FolderItemType only to read the class the factory produces. With
            // a null factory the feature gets no class.
            classForContainment=of.createFolderItemType().getClass();
        }
        features.add(createFeature(true, false, true, 71, "folderItem", classForContainment));        

        features.addAll(super.getFeatureList(of));
        return features;
    }
    
    @Override
    public void set(int featureID, Object newValue) {
        // No scalar features are declared here, so every ID goes to ObjectType. The list feature
        // 71 is replaced through setList, not through this method.
        switch (featureID) {
        default:
            super.set(featureID, newValue);
            break;
        }
    }
    
    @Override
    protected void setList(int featureID, Object newValue) {
        switch (featureID) {
        case 71:
            // Stores the given list object itself, with an unchecked cast and no notification.
            // Later changes made through that same list object show up in this folder.
            this.folderItem = (List<FolderItemType>) newValue;
            break;
        default:
            super.setList(featureID, newValue);
            break;
        }
    }
    
    @Override
    public Object get(int featureID) {
        switch (featureID) {
        case 71:
            return getFolderItem();
        default:
            return super.get(featureID);
        }
    }
    
    @Override
    public Object basicGet(int featureID) {
        switch (featureID) {
        case 71:
            // Unlike get, this returns null rather than an empty list when the list was never
            // created.
            return basicGetFolderItem();
        default:
            return super.basicGet(featureID);
        }
    }
    
    @Override
    public void addAt(int featureID, int index, Object value) {
        switch (featureID) {
        case 71:
            addFolderItemAt(index, (FolderItemType)value);
            break;
        default:
            super.addAt(featureID, index, value);
            break;
        }
    }
    
    @Override
    public void add(int featureID, Object value) {
        switch (featureID) {
        case 71:
            addFolderItem((FolderItemType)value);
            break;
        default:
            super.add(featureID, value);
            break;
        }
    }
    
    @Override
    public void removeAt(int featureID, int index) {
        switch (featureID) {
        case 71:
            removeFolderItemAt(index);
            break;
        default:
            super.removeAt(featureID, index);
            break;
        }
    }
    
    @Override
    public void remove(int featureID, Object value) {
        switch (featureID) {
        case 71:
            removeFolderItem((FolderItemType)value);
            break;
        default:
            super.remove(featureID, value);
            break;
        }
    }
    
}
