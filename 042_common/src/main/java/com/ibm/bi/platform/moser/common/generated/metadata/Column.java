package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This class adds four optional column properties to PhysicalObjectType, with feature ids 64, 74,
 * 177 and 178.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "datatype",
    "nullable",
    "vendorType",
    "vendorFormat"
})
@XmlRootElement(name = "column")

public class Column extends PhysicalObjectType {
    protected String datatype;
    // The default only affects the XML binding. The Java field is never initialised, so
    // isNullable() returns null until a value is set or read.
    @XmlElement(defaultValue = "false")

    protected Boolean nullable;

    protected String vendorType;

    protected String vendorFormat;

    /**
     * @return String
    **/
    public String getDatatype() {
        return datatype;
    }

    /**
     * @param String
    **/
    public void setDatatype(String value) {
        String oldValue = this.datatype;
        this.datatype = value;
        // Ids 64, 74, 177 and 178 must stay identical across the setters, getFeatureList and the
        // three switches.
        setAndNotify(64, oldValue, value, false, false);
    }

    /**
     * @return Boolean
    **/
    public Boolean isNullable() {
        // This returns a Boolean that may be null, so unboxing it to boolean without a check
        // throws NullPointerException.
        return nullable;
    }

    /**
     * @param Boolean
    **/
    public void setNullable(Boolean value) {
        Boolean oldValue = this.nullable;
        this.nullable = value;
        setAndNotify(74, oldValue, value, false, false);
    }

    /**
     * @return String
    **/
    public String getVendorType() {
        return vendorType;
    }

    /**
     * @param String
    **/
    public void setVendorType(String value) {
        String oldValue = this.vendorType;
        this.vendorType = value;
        setAndNotify(177, oldValue, value, false, false);
    }

    /**
     * @return String
    **/
    public String getVendorFormat() {
        return vendorFormat;
    }

    /**
     * @param String
    **/
    public void setVendorFormat(String value) {
        String oldValue = this.vendorFormat;
        this.vendorFormat = value;
        setAndNotify(178, oldValue, value, false, false);
    }

    /**
     * Returns the newly created Column object as filled out with the fromJSONHelper method
     * @param JSONObject
     * @param ObjectFactory
     * @return Column
    **/
    public static Column fromJSON(JSONObject jsonObject, ObjectFactory objectFactory) {
        Column column = objectFactory.createColumn();
        java.util.List<FeatureObject> fList = column.getFeatureList(objectFactory);
        fromJSONHelper(column, fList, jsonObject, objectFactory);
        return column;
    }

    /**
     * Returns the object type.
     * @return String
     *
     **/
    public String getObjectType() {
        return "Column";
    }

    /**
     * This method returns the list of FeatureObjects that belong to this object
     * @param ObjectFactory
     * @return java.util.List<FeatureObject>
    **/
    public java.util.List<FeatureObject> getFeatureList(ObjectFactory objectFactory) {
        java.util.List<FeatureObject> fList = new java.util.ArrayList<FeatureObject>();
        // This class's features come first, followed by those of PhysicalObjectType.
        fList.add(createFeature(false, false, false, 64, "datatype", null));
        fList.add(createFeature(false, false, false, 74, "nullable", null));
        fList.add(createFeature(false, false, false, 177, "vendorType", null));
        fList.add(createFeature(false, false, false, 178, "vendorFormat", null));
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
            case 64: setDatatype((String)value); break;
            // A value of the wrong type fails the cast with ClassCastException before anything is
            // stored. A null value is accepted.
            case 74: setNullable((Boolean)value); break;
            case 177: setVendorType((String)value); break;
            case 178: setVendorFormat((String)value); break;
            // Ids not listed here are passed to PhysicalObjectType.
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
            case 64: return getDatatype();
            case 74: return isNullable();
            case 177: return getVendorType();
            case 178: return getVendorFormat();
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
            case 64: return getDatatype();
            // basicGet returns the same values as get for this class's features.
            case 74: return isNullable();
            case 177: return getVendorType();
            case 178: return getVendorFormat();
            default: return super.basicGet(id);
    }
    }

}
