package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Adds an ordered list of column name strings, under feature 164, to the PhysicalObjectType
 * properties.
 */
@XmlType(name = "", propOrder = { "keyedColumn" })
@XmlRootElement(name = "primaryKey")
@XmlAccessorType(XmlAccessType.FIELD)
public class PrimaryKey extends com.ibm.bi.platform.moser.common.generated.metadata.PhysicalObjectType {
    
    protected List<String> keyedColumn;
    
    /**
     * Gets the value of the keyedColumn property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the keyedColumn property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getKeyedColumn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getKeyedColumn() {
        // Created lazily, so getKeyedColumn never returns null. basicGetKeyedColumn returns null
        // until the list is created or assigned.
        if (keyedColumn == null) {
            keyedColumn = new ArrayList<String>();
        }
        return this.keyedColumn;
    }
    /**
     * Does the same thing as getKeyedColumn, except it does not default to new ArrayList<String>()
     */
    public List<String> basicGetKeyedColumn() {
        return this.keyedColumn;
    }
    /**
     * Creates an instance of this object from the given JSON
     */
    public static PrimaryKey fromJSON(JSONObject json, ObjectFactory factory) {
        com.ibm.bi.platform.moser.common.generated.metadata.PrimaryKey instance = factory.createPrimaryKey();

        java.util.List<com.ibm.bi.platform.moser.common.generated.metadata.FeatureObject> features = instance.getFeatureList(factory);
	fromJSONHelper(instance, features, json, factory);

	return instance;
    }
    public void addKeyedColumnAt(int index, String item) {
        // The false flag here matches the false third argument for 164 in getFeatureList. The
        // object-valued lists in ParameterValue and ParameterValueSet pass true in both places.
        addAtAndNotify(getKeyedColumn(), index, item, 164, false, false);
    }
    public void addKeyedColumn(String item) {
        // Appends at the current size. For example, with 2 columns the new name goes to index 2.
        int index = getKeyedColumn().size();
        addKeyedColumnAt(index, item);
    }
    public void removeKeyedColumnAt(int index) {
        removeAtAndNotify(getKeyedColumn(), index, 164, false);
    }
    public void removeKeyedColumn(String item) {
        // Matches by String equals and removes only the first occurrence, so a duplicated column
        // name remains listed one fewer time. Absent names are ignored.
        int index = getKeyedColumn().indexOf(item);
        if (index >= 0) {
            removeKeyedColumnAt(index);
        }
    }

    public String getObjectType() {
        return "PrimaryKey";
    }

    public List<FeatureObject> getFeatureList(ObjectFactory factory) {
        List<FeatureObject> features = new ArrayList<FeatureObject>();
        // The element class is null because the elements are plain strings. This entry precedes
        // the inherited physical-object features.
        FeatureObject feature = createFeature(true, false, false, 164, "keyedColumn", null);
        features.add(feature);

	features.addAll(super.getFeatureList(factory));
        return features;
    }

    // This type has no scalar features of its own. Name, description and the other inherited
    // properties are handled by PhysicalObjectType.
    public void set(int featureID, Object obj) {
	switch (featureID) {
	default:
	    super.set(featureID, obj);
	}
    }

    protected void setList(int featureID, Object obj) {
	switch (featureID) {
        case 164:
	    keyedColumn = (List)obj;
	    break;
	default:
	    super.setList(featureID, obj);
	}
    }

    public Object get(int featureID) {
	switch (featureID) {
        case 164:
            return getKeyedColumn();
	default:
	    return super.get(featureID);
	}
    }

    public Object basicGet(int featureID) {
	switch (featureID) {
        case 164:
            return basicGetKeyedColumn();
	default:
	    return super.basicGet(featureID);
	}
    }

    public void addAt(int featureID, int index, Object obj) {
	switch (featureID) {
        case 164:
            addKeyedColumnAt(index, (String)obj);
            break;
	default:
	    super.addAt(featureID, index, obj);
	}
    }

    public void add(int featureID, Object obj) {
	switch (featureID) {
        case 164:
            addKeyedColumn((String)obj);
            break;
	default:
	    super.add(featureID, obj);
	}
    }

    public void removeAt(int featureID, int index) {
	switch (featureID) {
        case 164:
            removeKeyedColumnAt(index);
            break;
	default:
	    super.removeAt(featureID, index);
	}
    }

    public void remove(int featureID, Object obj) {
	switch (featureID) {
        case 164:
            removeKeyedColumn((String)obj);
            break;
	default:
	    super.remove(featureID, obj);
	}
    }
}
