package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fields are bound directly by JAXB. The only element added to ObjectType is expression, which the
 * schema marks required.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "calculatedMemberType", propOrder = {
    "expression"
})

public class CalculatedMemberType extends ObjectType {
    @XmlElement(required = true)

    protected String expression;

    /**
     * @return String
    **/
    public String getExpression() {
        return expression;
    }

    /**
     * @param String
    **/
    public void setExpression(String value) {
        String oldValue = this.expression;
        this.expression = value;
        // Feature id 43 must match the id used in getFeatureList, set, get and basicGet, or the
        // change is reported under the wrong feature.
        setAndNotify(43, oldValue, value, false, true);
    }

    /**
     * Returns the newly created CalculatedMemberType object as filled out with the fromJSONHelper method
     * @param JSONObject
     * @param ObjectFactory
     * @return CalculatedMemberType
    **/
    public static CalculatedMemberType fromJSON(JSONObject jsonObject, ObjectFactory objectFactory) {
        CalculatedMemberType calculatedMemberType = objectFactory.createCalculatedMemberType();
        // The feature list, including inherited features, is built before fromJSONHelper because
        // it tells the helper which keys to read into the new object.
        java.util.List<FeatureObject> fList = calculatedMemberType.getFeatureList(objectFactory);
        fromJSONHelper(calculatedMemberType, fList, jsonObject, objectFactory);
        return calculatedMemberType;
    }

    /**
     * Returns the object type.
     * @return String
     *
     **/
    public String getObjectType() {
        return "CalculatedMemberType";
    }

    /**
     * This method returns the list of FeatureObjects that belong to this object
     * @param ObjectFactory
     * @return java.util.List<FeatureObject>
    **/
    public java.util.List<FeatureObject> getFeatureList(ObjectFactory objectFactory) {
        java.util.List<FeatureObject> fList = new java.util.ArrayList<FeatureObject>();
        // This class's own feature is listed ahead of the inherited ones.
        fList.add(createFeature(false, false, false, 43, "expression", null));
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
        switch (id) {
            case 43: setExpression((String)value); break;
            // Any id other than 43 is handled by ObjectType.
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
            case 43: return getExpression();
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
            case 43: return getExpression();
            default: return super.basicGet(id);
    }
    }

}
