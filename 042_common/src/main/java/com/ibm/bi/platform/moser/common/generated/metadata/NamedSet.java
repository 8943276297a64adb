/*
 * Holds two named-set properties, numberOfDistinctValues and refToHierarchy, on top of
 * BaseQueryItemType. Both are reached through typed getters and setters and through the integer
 * feature IDs 69 and 70. Each setter stores the value and then passes the old and new values to
 * setAndNotify with its ID. set, get and basicGet route those IDs to the typed accessors and hand
 * any other ID to the superclass. fromJSON obtains an instance from ObjectFactory and fills it
 * using this class's feature list.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"numberOfDistinctValues", "refToHierarchy"})
@XmlRootElement(name = "namedSet")
public class NamedSet
    extends BaseQueryItemType
{

    protected String numberOfDistinctValues;
    protected String refToHierarchy;

    /**
     * Gets the value of the numberOfDistinctValues property.
     * 
     */
    public String getNumberOfDistinctValues() {
        return numberOfDistinctValues;
    }

    /**
     * Sets the value of the numberOfDistinctValues property.
     * 
     */
    public void setNumberOfDistinctValues(String value) {
        // oldValue is captured before the assignment, so setAndNotify gets both values; ID 69 must
        // stay equal to the case labels below and the feature registered in getFeatureList.
        String oldValue = this.numberOfDistinctValues;
        this.numberOfDistinctValues = value;
        setAndNotify(69, oldValue, value, false, true);
    }

    /**
     * Gets the value of the refToHierarchy property.
     * 
     */
    public String getRefToHierarchy() {
        return refToHierarchy;
    }

    /**
     * Sets the value of the refToHierarchy property.
     * 
     */
    public void setRefToHierarchy(String value) {
        String oldValue = this.refToHierarchy;
        this.refToHierarchy = value;
        setAndNotify(70, oldValue, value, false, true);
    }

    // The factory sends its creation notification before fromJSONHelper fills any property, so
    // listeners first see an empty NamedSet.
    public static NamedSet fromJSON(JSONObject json, ObjectFactory factory) {
        NamedSet result = factory.createNamedSet();
        List<FeatureObject> featureList = result.getFeatureList(factory);
        fromJSONHelper(result, featureList, json, factory);
        return result;
    }

    public String getObjectType() {
        return "NamedSet";
    }

    // A new list is built on each call, with this class's two features first and the superclass's
    // features appended after them.
    public List<FeatureObject> getFeatureList(ObjectFactory factory) {
        List<FeatureObject> featureList = new ArrayList<FeatureObject>();
        featureList.add(createFeature(false, false, false,  69,"numberOfDistinctValues",null));
        featureList.add(createFeature(false, false, false,  70,"refToHierarchy",null));
        featureList.addAll(super.getFeatureList(factory));
        return featureList;
    }

    public void set(int featureID, Object value) {
        switch (featureID) {
            case  69:
                // A non-String value fails this cast with ClassCastException; null passes the cast
                // and still goes through the setter and setAndNotify.
                setNumberOfDistinctValues(((String) value));
                break;
            case  70:
                setRefToHierarchy(((String) value));
                break;
            default:
                super.set(featureID, value);
        }
    }

    public Object get(int featureID) {
        switch (featureID) {
            case  69:
                return getNumberOfDistinctValues();
            case  70:
                return getRefToHierarchy();
            default:
                return super.get(featureID);
        }
    }

    // For these two IDs this returns the same getter results as get; only other IDs can differ,
    // through super.basicGet.
    public Object basicGet(int featureID) {
        switch (featureID) {
            case  69:
                return getNumberOfDistinctValues();
            case  70:
                return getRefToHierarchy();
            default:
                return super.basicGet(featureID);
        }
    }

}
