/*
 * Models one folder entry that may hold a nested folder, a ref string and a definition link.
 * Together with FolderType it forms a tree: folders list entries, and entries can contain folders.
 * Typed setters report changes through setAndNotify under feature IDs 29, 36 and 79. The same IDs
 * drive getFeatureList and the generic set, get and basicGet, which throw a RuntimeException for
 * any other ID. A resolved object for ref is cached outside the XML binding, cleared when ref
 * changes, and carried over by clone.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for folderItemType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "folderItemType", propOrder = {
    "folder",
    "ref",
    "defLink"
})
public class FolderItemType
    extends MoserObject
{

    // folder and defLink are the two features given a class in getFeatureList and a true third
    // flag in setAndNotify; ref gets neither.
    protected FolderType folder;
    protected String ref;
    protected DefLinkType defLink;
    
    // Cached target of ref, excluded from XML by @XmlTransient and not listed as a feature.
    @XmlTransient
    private MoserObject _referencedObject;

    /**
     * Gets the value of the folder property.
     * 
     * @return
     *     possible object is
     *     {@link FolderType }
     *     
     */
    public FolderType getFolder() {
        return folder;
    }

    /**
     * Sets the value of the folder property.
     * 
     * @param value
     *     allowed object is
     *     {@link FolderType }
     *     
     */
    public void setFolder(FolderType value) {
        FolderType oldValue = folder;
        folder = value;
        setAndNotify(29, oldValue, value, true, false);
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
        setAndNotify(36, oldValue, value, false, false);
        // Reset after notifying, so the cache cannot point at an object resolved for an earlier
        // ref.
        _referencedObject=null;
    }

    /**
     * Gets the value of the defLink property.
     * 
     * @return
     *     possible object is
     *     {@link DefLinkType }
     *     
     */
    public DefLinkType getDefLink() {
        return defLink;
    }

    /**
     * Sets the value of the defLink property.
     * 
     * @param value
     *     allowed object is
     *     {@link DefLinkType }
     *     
     */
    public void setDefLink(DefLinkType value) {
        DefLinkType oldValue = defLink;
        defLink = value;
        setAndNotify(79, oldValue, value, true, false);
    }

    // The JSON is read against the feature list this instance reports, so an entry missing from
    // getFeatureList is never populated here.
    public static FolderItemType fromJSON(JSONObject json, ObjectFactory of) {
        FolderItemType folderItemType = of.createFolderItemType();
        List<FeatureObject> features = folderItemType.getFeatureList(of);
        fromJSONHelper(folderItemType, features, json, of);
        return folderItemType;
    }

    @Override
    public String getObjectType() {
        return "FolderItemType";
    }
    
    @Override
    public List<FeatureObject> getFeatureList(ObjectFactory of) {
        List<FeatureObject> features = new ArrayList<FeatureObject>();
        
        // Shared by both contained features. When of is null, both entries get a null class.
        // Otherwise it is reassigned before the defLink entry, so each entry gets its own type.
        Class classForContainment=null;

        if (of!=null) {
            // Creates a throwaway FolderType through the factory only to read its runtime class,
            // so the recorded class is whatever the factory actually builds.
            classForContainment=of.createFolderType().getClass();
        }        
        features.add(createFeature(false, false, true, 29, "folder", classForContainment));
        
        features.add(createFeature(false, false, false, 36, "ref", null));
        
        if (of!=null) {
            classForContainment=of.createDefLinkType().getClass();
        }
        features.add(createFeature(false, false, true, 79, "defLink", classForContainment));        
        
        features.addAll(super.getFeatureList(of));
        return features;
    }
    
    @Override
    public void set(int featureID, Object newValue) {
        // Any ID other than 29, 36 or 79 throws a RuntimeException that names the ID.
        switch (featureID) {
        case 29:
            setFolder((FolderType)newValue);
            break;
        case 36:
            setRef((String)newValue);
            break;
        case 79:
            setDefLink((DefLinkType)newValue);
            break;
        default:
            throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }
    
    @Override
    public Object get(int featureID) {
        switch (featureID) {
        case 29:
            return getFolder();
        case 36:
            return getRef();
        case 79:
            return getDefLink();
        default:
            throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }
    
    @Override
    public Object basicGet(int featureID) {
        // Returns the same as get, because no feature here is a lazily created list.
        switch (featureID) {
        case 29:
            return getFolder();
        case 36:
            return getRef();
        case 79:
            return getDefLink();
        default:
            throw new RuntimeException("The feature "+featureID+" is not valid.");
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
        // The copy shares this entry's cached referenced object instance rather than getting a new
        // one.
        FolderItemType fi = (FolderItemType) super.clone();
        fi.setReferencedObject(this._referencedObject);
        return fi;
    }
    
}
