package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Maps the parameterValueSet element, which holds an ordered list of ParameterValue children under
 * feature ID 1.
 */
@XmlType(name = "", propOrder = { "parameterValue" })
@XmlRootElement(name = "parameterValueSet")
@XmlAccessorType(XmlAccessType.FIELD)
public class ParameterValueSet extends com.ibm.bi.platform.moser.common.generated.metadata.ObjectType {
    
    protected List<ParameterValue> parameterValue;
    
    /**
     * Gets the value of the parameterValue property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the parameterValue property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getParameterValue().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ParameterValue }
     * 
     * 
     */
    public List<ParameterValue> getParameterValue() {
        // Created lazily, so getParameterValue never returns null. basicGetParameterValue returns
        // null until the list is created or assigned.
        if (parameterValue == null) {
            parameterValue = new ArrayList<ParameterValue>();
        }
        return this.parameterValue;
    }
    /**
     * Does the same thing as getParameterValue, except it does not default to new ArrayList<ParameterValue>()
     */
    public List<ParameterValue> basicGetParameterValue() {
        return this.parameterValue;
    }
    /**
     * Creates an instance of this object from the given JSON
     */
    public static ParameterValueSet fromJSON(JSONObject json, ObjectFactory factory) {
        // factory must not be null, because it is dereferenced at once to create the instance.
        com.ibm.bi.platform.moser.common.generated.metadata.ParameterValueSet instance = factory.createParameterValueSet();

        java.util.List<com.ibm.bi.platform.moser.common.generated.metadata.FeatureObject> features = instance.getFeatureList(factory);
	fromJSONHelper(instance, features, json, factory);

	return instance;
    }
    public void addParameterValueAt(int index, ParameterValue item) {
        addAtAndNotify(getParameterValue(), index, item, 1, true, false);
    }
    public void addParameterValue(ParameterValue item) {
        // Appends by passing the current size as the index. For example, a set holding 2 values
        // adds the new one at index 2.
        int index = getParameterValue().size();
        addParameterValueAt(index, item);
    }
    public void removeParameterValueAt(int index) {
        removeAtAndNotify(getParameterValue(), index, 1, true);
    }
    public void removeParameterValue(ParameterValue item) {
        // Removes only the first element equal to item. An absent item leaves the list unchanged.
        int index = getParameterValue().indexOf(item);
        if (index >= 0) {
            removeParameterValueAt(index);
        }
    }

    public String getObjectType() {
        return "ParameterValueSet";
    }

    public List<FeatureObject> getFeatureList(ObjectFactory factory) {
        List<FeatureObject> features = new ArrayList<FeatureObject>();
        Class<?> objectClass = null;
        if (factory != null) {
            // With a null factory, the element class of feature 1 is left null.
            objectClass = factory.createParameterValue().getClass();
        }
        // This type declares only list feature 1. Its own entry precedes the superclass's
        // features.
        FeatureObject feature = createFeature(true, false, true, 1, "parameterValue", objectClass);
        features.add(feature);

	features.addAll(super.getFeatureList(factory));
        return features;
    }

    // This type has no scalar features of its own, so every ID goes to the superclass.
    public void set(int featureID, Object obj) {
	switch (featureID) {
	default:
	    super.set(featureID, obj);
	}
    }

    protected void setList(int featureID, Object obj) {
	switch (featureID) {
        case 1:
	    // Assigns the list reference directly, without notification.
	    parameterValue = (List)obj;
	    break;
	default:
	    super.setList(featureID, obj);
	}
    }

    public Object get(int featureID) {
	switch (featureID) {
        case 1:
            return getParameterValue();
	default:
	    return super.get(featureID);
	}
    }

    public Object basicGet(int featureID) {
	switch (featureID) {
        case 1:
            return basicGetParameterValue();
	default:
	    return super.basicGet(featureID);
	}
    }

    public void addAt(int featureID, int index, Object obj) {
	switch (featureID) {
        case 1:
            addParameterValueAt(index, (ParameterValue)obj);
            break;
	default:
	    super.addAt(featureID, index, obj);
	}
    }

    public void add(int featureID, Object obj) {
	switch (featureID) {
        case 1:
            addParameterValue((ParameterValue)obj);
            break;
	default:
	    super.add(featureID, obj);
	}
    }

    public void removeAt(int featureID, int index) {
	switch (featureID) {
        case 1:
            removeParameterValueAt(index);
            break;
	default:
	    super.removeAt(featureID, index);
	}
    }

    public void remove(int featureID, Object obj) {
	switch (featureID) {
        case 1:
            removeParameterValue((ParameterValue)obj);
            break;
	default:
	    super.remove(featureID, obj);
	}
    }
}
