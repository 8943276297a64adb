package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class has an anonymous type bound to the root element "calculation". It adds no features of
 * its own, so every feature comes from BaseQueryItemType.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "calculation")

public class Calculation extends BaseQueryItemType {

    /**
     * Returns the newly created Calculation object as filled out with the fromJSONHelper method
     * @param JSONObject
     * @param ObjectFactory
     * @return Calculation
    **/
    public static Calculation fromJSON(JSONObject jsonObject, ObjectFactory objectFactory) {
        // The instance comes from the factory, so any setup the factory does happens before the
        // JSON values are applied.
        Calculation calculation = objectFactory.createCalculation();
        java.util.List<FeatureObject> fList = calculation.getFeatureList(objectFactory);
        fromJSONHelper(calculation, fList, jsonObject, objectFactory);
        return calculation;
    }

    /**
     * Returns the object type.
     * @return String
     *
     **/
    public String getObjectType() {
        return "Calculation";
    }

    /**
     * This method returns the list of FeatureObjects that belong to this object
     * @param ObjectFactory
     * @return java.util.List<FeatureObject>
    **/
    public java.util.List<FeatureObject> getFeatureList(ObjectFactory objectFactory) {
        // This returns a new list that holds exactly the inherited features.
        java.util.List<FeatureObject> fList = new java.util.ArrayList<FeatureObject>();
        fList.addAll(super.getFeatureList(objectFactory));
        return fList;
    }

    /**
     * This method sets the value for the specified feature id in this object
     * @param int
     * @param Object
     * @return void
    **/
    public void set(int id, Object value) {
        // Every id is passed to BaseQueryItemType, so set, get and basicGet behave as they do in
        // the parent.
        switch (id) {
            default: super.set(id, value); break;
    }
    }

    /**
     * This method returns the value for the specified feature id in this object
     * @param int
     * @return Object
    **/
    public Object get(int id) {
        switch (id) {
            default: return super.get(id);
    }
    }

    /**
     * This method returns the basic value for the specified feature id in this object
     * @param int
     * @return Object
    **/
    public Object basicGet(int id) {
        switch (id) {
            default: return super.basicGet(id);
    }
    }

}
