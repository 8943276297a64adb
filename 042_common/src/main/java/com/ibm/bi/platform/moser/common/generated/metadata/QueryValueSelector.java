/*
 * Holds a value selector made of a use expression that the schema requires, an optional display
 * expression and an optional nested SortExpression with direction and null placement. Typed
 * setters report each change through setAndNotify under IDs 30, 31 and 32, and getFeatureList with
 * the integer-keyed set, get and basicGet uses the same IDs. fromJSON builds an instance through
 * the factory and lets MoserObject.fromJSONHelper fill it from that feature list. The switches
 * here throw for any unknown ID rather than handing it to MoserObject, and SortExpression follows
 * the same pattern for IDs 119 and 40.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for the queryValueSelector element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "useExpression", "displayExpression", "sortExpression" })
@XmlRootElement(name = "queryValueSelector")
public class QueryValueSelector extends MoserObject {

    public String getUseExpression() {
        return this.useExpression;
    }

    public void setUseExpression(String value) {
        String oldValue = useExpression;
        useExpression = value;
        // ID 30 has to match the entry in getFeatureList and the cases in set, get and basicGet.
        setAndNotify(30, oldValue, value, false, false);
    }

    public String getDisplayExpression() {
        return this.displayExpression;
    }

    public void setDisplayExpression(String value) {
        String oldValue = displayExpression;
        displayExpression = value;
        setAndNotify(31, oldValue, value, false, false);
    }

    public SortExpression getSortExpression() {
        return this.sortExpression;
    }

    public void setSortExpression(SortExpression value) {
        SortExpression oldValue = sortExpression;
        sortExpression = value;
        // The fourth argument is true only for this object-valued field, just as the third
        // createFeature flag is true only for its feature entry.
        setAndNotify(32, oldValue, value, true, false);
    }

    /**
     * Construct a QueryValueSelector from a JSONObject.
     *
     * @param jsonObject - JSONObject with all the data to create a QueryValueSelector.
     * @param factory - ObjectFactory to create QueryValueSelector.
     * @return QueryValueSelector that was created/initialized.
     */
    public static QueryValueSelector fromJSON(JSONObject jsonObject, ObjectFactory factory) {
        // Create QueryValueSelector to be populated.
        QueryValueSelector queryValueSelector = factory.createQueryValueSelector();
        // Get the FeatureList of QueryValueSelector for setting its fields.
        @SuppressWarnings("unchecked")
        List<FeatureObject> featureList = queryValueSelector.getFeatureList(factory);
        // Recursively (if necessary) initialize fields of the queryValueSelector.
        MoserObject.fromJSONHelper(queryValueSelector, featureList, jsonObject, factory);

        // The returned object is the factory's instance, filled in place; the factory is
        // dereferenced, so it must not be null.
        return queryValueSelector;
    }

    public String getObjectType() {
        return "QueryValueSelector";
    }

    @SuppressWarnings("unchecked")
    public List<FeatureObject> getFeatureList(ObjectFactory factory) {
        // Built fresh on each call: this class's three features, then whatever
        // MoserObject.getFeatureList returns.
        List<FeatureObject> featureList = new ArrayList<FeatureObject>();
        Class<?> clazz = null;

        featureList.add(createFeature(false, false, false, 30, "useExpression", clazz));
        featureList.add(createFeature(false, false, false, 31, "displayExpression", clazz));
        // With a null factory the element class stays null; otherwise a throwaway SortExpression
        // is built only to read its runtime class.
        clazz = null;
        if (factory != null) {
            clazz = factory.createQueryValueSelectorSortExpression().getClass();
        }
        featureList.add(createFeature(false, false, true, 32, "sortExpression", clazz));
        featureList.addAll(super.getFeatureList(factory));

        return featureList;
    }

    @SuppressWarnings("unchecked")
    public void set(int featureID, Object value) {
        // Any ID other than 30, 31 or 32 throws a RuntimeException naming it, so 33 gives "The
        // feature 33 is not valid."; a value of the wrong type throws ClassCastException at the
        // cast.
        switch (featureID)
        {
            case 30:
                setUseExpression((String)value);
                break;
            case 31:
                setDisplayExpression((String)value);
                break;
            case 32:
                setSortExpression((SortExpression)value);
                break;
            default:
                throw new RuntimeException("The feature " + featureID + " is not valid."); 
       }
    }

    @SuppressWarnings("unchecked")
    public Object get(int featureID) {
        // Nothing is created lazily here, so an unset field comes back as null.
        switch (featureID)
        {
            case 30:
                return getUseExpression();
            case 31:
                return getDisplayExpression();
            case 32:
                return getSortExpression();
            default:
                throw new RuntimeException("The feature " + featureID + " is not valid."); 
       }
    }

    @SuppressWarnings("unchecked")
    public Object basicGet(int featureID) {
        // Same as get, since this class has no list features whose raw field could differ from a
        // lazily built one.
        switch (featureID)
        {
            case 30:
                return getUseExpression();
            case 31:
                return getDisplayExpression();
            case 32:
                return getSortExpression();
            default:
                throw new RuntimeException("The feature " + featureID + " is not valid."); 
       }
    }

    // Required applies to the XML schema; the Java field itself can still be null until
    // setUseExpression is called.
    @XmlElement(required = true)
    protected String useExpression;
    protected String displayExpression;
    protected SortExpression sortExpression;

    /**
     * Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "direction", "nullPlacement" })
    public static class SortExpression extends MoserObject {

        public SortOrder getDirection() {
            return this.direction;
        }

        public void setDirection(SortOrder value) {
            SortOrder oldValue = direction;
            direction = value;
            // IDs 119 and 40 are the ones this nested class's getFeatureList, set, get and
            // basicGet use, so all of them change together.
            setAndNotify(119, oldValue, value, false, false);
        }

        public SortOrderNullPlacement getNullPlacement() {
            return this.nullPlacement;
        }

        public void setNullPlacement(SortOrderNullPlacement value) {
            SortOrderNullPlacement oldValue = nullPlacement;
            nullPlacement = value;
            setAndNotify(40, oldValue, value, false, false);
        }

        /**
         * Construct a SortExpression from a JSONObject.
         *
         * @param jsonObject - JSONObject with all the data to create a SortExpression.
         * @param factory - ObjectFactory to create SortExpression.
         * @return SortExpression that was created/initialized.
         */
        public static SortExpression fromJSON(JSONObject jsonObject, ObjectFactory factory) {
            // Create SortExpression to be populated.
            SortExpression sortExpression = factory.createQueryValueSelectorSortExpression();
            // Get the FeatureList of SortExpression for setting its fields.
            @SuppressWarnings("unchecked")
            List<FeatureObject> featureList = sortExpression.getFeatureList(factory);
            // Recursively (if necessary) initialize fields of the sortExpression.
            MoserObject.fromJSONHelper(sortExpression, featureList, jsonObject, factory);

            // Made by createQueryValueSelectorSortExpression, the same factory method the outer
            // getFeatureList calls to find the element class for sortExpression.
            return sortExpression;
        }

        public String getObjectType() {
            return "SortExpression";
        }

        @SuppressWarnings("unchecked")
        public List<FeatureObject> getFeatureList(ObjectFactory factory) {
            List<FeatureObject> featureList = new ArrayList<FeatureObject>();

            // The enum classes are passed directly, so no factory is needed; the second flag is
            // true for both these enum-typed features and false for every feature of the outer
            // class.
            featureList.add(createFeature(false, true, false, 119, "direction", SortOrder.class));
            featureList.add(createFeature(false, true, false, 40, "nullPlacement", SortOrderNullPlacement.class));
            featureList.addAll(super.getFeatureList(factory));

            return featureList;
        }

        @SuppressWarnings("unchecked")
        public void set(int featureID, Object value) {
            switch (featureID)
            {
                case 119:
                    setDirection((SortOrder)value);
                    break;
                case 40:
                    setNullPlacement((SortOrderNullPlacement)value);
                    break;
                default:
                    // IDs other than 119 and 40 are rejected here too, with the ID in the message.
                    throw new RuntimeException("The feature " + featureID + " is not valid."); 
           }
        }

        @SuppressWarnings("unchecked")
        public Object get(int featureID) {
            switch (featureID)
            {
                case 119:
                    return getDirection();
                case 40:
                    return getNullPlacement();
                default:
                    throw new RuntimeException("The feature " + featureID + " is not valid."); 
           }
        }

        // Same as get, since neither field is a lazily created list.
        @SuppressWarnings("unchecked")
        public Object basicGet(int featureID) {
            switch (featureID)
            {
                case 119:
                    return getDirection();
                case 40:
                    return getNullPlacement();
                default:
                    throw new RuntimeException("The feature " + featureID + " is not valid."); 
           }
        }

        // The default is JAXB metadata for the XML form; a SortExpression built in Java has a null
        // direction until setDirection is called.
        @XmlElement(defaultValue = "ascending")
        @XmlSchemaType(name = "NMTOKEN")
        protected SortOrder direction;
        @XmlSchemaType(name = "NMTOKEN")
        protected SortOrderNullPlacement nullPlacement;
    }

}
