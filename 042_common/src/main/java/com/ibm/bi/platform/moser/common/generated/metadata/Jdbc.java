package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Connection settings are three string properties with feature IDs 123 to 125. These IDs must
 * match across the setters, getFeatureList, set, get and basicGet.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "jdbcUrl",
    "driverClassName",
    "connectionProperties"
})
@XmlRootElement(name = "jdbc")
public class Jdbc
    extends MoserObject
{

    // Required applies only to XML binding; setJdbcUrl still accepts null.
    @XmlElement(required = true)
    protected String jdbcUrl;
    protected String driverClassName;
    protected String connectionProperties;

    /**
     * Gets the value of the jdbcUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getJdbcUrl() {
        return jdbcUrl;
    }

    /**
     * Sets the value of the jdbcUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setJdbcUrl(String value) {
        final String oldValue = this.jdbcUrl;
        this.jdbcUrl = value;
        // The values are plain strings, not model objects. So, unlike ItemType's setters, there is
        // no override update, and both trailing flags are false.
        setAndNotify(123, oldValue, value, false, false);
    }

    /**
     * Gets the value of the driverClassName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDriverClassName() {
        return driverClassName;
    }

    /**
     * Sets the value of the driverClassName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDriverClassName(String value) {
        final String oldValue = this.driverClassName;
        this.driverClassName = value;
        setAndNotify(124, oldValue, value, false, false);
    }

    /**
     * Gets the value of the connectionProperties property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConnectionProperties() {
        return connectionProperties;
    }

    /**
     * Sets the value of the connectionProperties property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConnectionProperties(String value) {
        final String oldValue = this.connectionProperties;
        this.connectionProperties = value;
        setAndNotify(125, oldValue, value, false, false);
    }

    public static Jdbc fromJSON(JSONObject json, ObjectFactory factory) {
        Jdbc result = factory.createJdbc();
        List<FeatureObject> featureList = result.getFeatureList(factory);
        MoserObject.fromJSONHelper(result, featureList, json, factory);
        return result;
    }

    /**
     * Returns the object type name of this object.
     * 
     * @return The Object Type of the object.
     */
    @Override
    public String getObjectType() {
        return "Jdbc";
    }

    /**
     * Returns the descriptors of all the features in the scope of this model class.
     * @param objectFactory
     * @return a {@link List} of {@link FeatureObject}s representing all the features of the class this
     * method has been invoked on.
     */
    @Override
    public List<FeatureObject> getFeatureList(final ObjectFactory objectFactory) {
        final List<FeatureObject> topLevelFeatures = new ArrayList<FeatureObject>();
        // The target class is always null here, even when a factory is given. The factory is used
        // only for the superclass's features.
        topLevelFeatures.add(createFeature(false, false, false, 123, "jdbcUrl", null));
        topLevelFeatures.add(createFeature(false, false, false, 124, "driverClassName", null));
        topLevelFeatures.add(createFeature(false, false, false, 125, "connectionProperties", null));

        topLevelFeatures.addAll(super.getFeatureList(objectFactory));
        return topLevelFeatures;
    }

    // Only IDs 123 to 125 are accepted; any other ID throws RuntimeException. A non-String value
    // fails with ClassCastException, and null clears the property.
    @Override
    public void set(final int featureID, final Object value) {
        switch(featureID) {
            case (123) :
                this.setJdbcUrl((String)value);
                break;
            case (124) :
                this.setDriverClassName((String)value);
                break;
            case (125) :
                this.setConnectionProperties((String)value);
                break;
            default:
                throw new RuntimeException("The feature " + featureID + " is not valid.");
        }
    }

    @Override
    public Object get(final int featureID) {
        switch(featureID) {
            case (123) :
                return this.getJdbcUrl();
            case (124) :
                return this.getDriverClassName();
            case (125) :
                return this.getConnectionProperties();
            default:
                throw new RuntimeException("The feature " + featureID + " is not valid.");
        }
    }

    // Same as get, because none of these properties is created lazily.
    @Override
    public Object basicGet(final int featureID) {
        switch(featureID) {
            case (123) :
                return this.getJdbcUrl();
            case (124) :
                return this.getDriverClassName();
            case (125) :
                return this.getConnectionProperties();
            default:
                throw new RuntimeException("The feature " + featureID + " is not valid.");
        }
    }

}
