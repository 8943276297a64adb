package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for foreignKey complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "fkColumn"
})
@XmlRootElement(name = "foreignKey")
public class ForeignKey
    extends PhysicalObjectType
{

    // Column pairs of this key in order. The list is created lazily by getFkColumn.
    protected List<FkColumn> fkColumn;

    /**
     * Gets the value of the fkColumn property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fkColumn property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFkColumn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ForeignKey.FkColumn }
     * 
     * 
     */
    public List<FkColumn> getFkColumn() {
        // The list is created on first access, so this getter never returns null.
        if (fkColumn==null) {
            fkColumn = new ArrayList<FkColumn>();
        }
        return this.fkColumn;
    }
    
    // Returns null when no list exists yet and does not create one.
    public List<FkColumn> basicGetFkColumn() {
        return this.fkColumn;
    }

    public static ForeignKey fromJSON(JSONObject json, ObjectFactory of) {
        // The feature list comes from the instance the factory returns. The factory must not be
        // null.
        ForeignKey fk = of.createForeignKey();
        List<FeatureObject> features = fk.getFeatureList(of);
        fromJSONHelper(fk, features, json, of);
        return fk;
    }

    public void addFkColumnAt(int index, FkColumn newItem) {
        // Called only so that the field is not null when it is passed on.
        getFkColumn();
        addAtAndNotify(fkColumn, index, newItem, 220, true, false);
    }
    public void addFkColumn(FkColumn newItem) {
        getFkColumn();
        // Appends at index size(). For example, with 2 columns the new one goes in at index 2.
        addFkColumnAt(fkColumn.size(), newItem);
    }
    public void removeFkColumnAt(int itemAt) {
        getFkColumn();
        removeAtAndNotify(fkColumn, itemAt, 220, true);
    }
    public void removeFkColumn(FkColumn o) {
        getFkColumn();
        // Removes only the first equal element. Nothing happens when there is no match.
        int itemAt = fkColumn.indexOf(o);
        if (itemAt>=0) {
            removeFkColumnAt(itemAt);
        }
    }
    
    @Override
    public String getObjectType() {
        return "ForeignKey";
    }
    
    @Override
    public List<FeatureObject> getFeatureList(ObjectFactory of) {
        List<FeatureObject> features = new ArrayList<FeatureObject>();
        
        Class classForContainment=null;
        if (of!=null) {
            // An instance is built only to record the factory's concrete FkColumn class. It is
            // null when the factory is null.
            classForContainment=of.createForeignKeyFkColumn().getClass();
        }
        
        features.add(createFeature(true, false, true, 220, "fkColumn", classForContainment));        

        features.addAll(super.getFeatureList(of));
        return features;
    }
    
    // fkColumn is a list and cannot be set here. Every ID is handled by PhysicalObjectType.
    @Override
    public void set(int featureID, Object newValue) {
        switch (featureID) {
        default:
            super.set(featureID, newValue);
            break;
        }
    }
    
    @Override
    protected void setList(int featureID, Object newValue) {
        switch (featureID) {
        case 220:
            // Stores the caller's list object with an unchecked cast and no add or remove
            // notification. Null makes getFkColumn create a new empty list.
            this.fkColumn = (List<FkColumn>) newValue;
            break;
        default:
            super.setList(featureID, newValue);
            break;
        }
    }
    
    @Override
    public Object get(int featureID) {
        switch (featureID) {
        // get creates the list when it is missing. basicGet below returns null in that case.
        case 220:
            return getFkColumn();
        default:
            return super.get(featureID);
        }
    }
    
    @Override
    public Object basicGet(int featureID) {
        switch (featureID) {
        case 220:
            return basicGetFkColumn();
        default:
            return super.basicGet(featureID);
        }
    }
    
    // All list edits for ID 220 go through the typed methods, so each one reaches addAtAndNotify
    // or removeAtAndNotify.
    @Override
    public void addAt(int featureID, int index, Object value) {
        switch (featureID) {
        case 220:
            addFkColumnAt(index, (FkColumn)value);
            break;
        default:
            super.addAt(featureID, index, value);
            break;
        }
    }
    
    @Override
    public void add(int featureID, Object o) {
        switch (featureID) {
        case 220:
            addFkColumn((FkColumn)o);
            break;
        default:
            super.add(featureID, o);
            break;
        }
    }
    
    @Override
    public void removeAt(int featureID, int index) {
        switch (featureID) {
        case 220:
            removeFkColumnAt(index);
            break;
        default:
            super.removeAt(featureID, index);
            break;
        }
    }
    
    @Override
    public void remove(int featureID, Object o) {
        switch (featureID) {
        case 220:
            removeFkColumn((FkColumn)o);
            break;
        default:
            super.remove(featureID, o);
            break;
        }
    }

    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "columnName",
        "pkCatalog",
        "pkSchema",
        "pkTable",
        "pkColumn"
    })
    public static class FkColumn
        extends MoserObject
    {

        // Five independent strings. None is checked against another, and any of them may be null.
        protected String columnName;
        protected String pkCatalog;
        protected String pkSchema;
        protected String pkTable;
        protected String pkColumn;

        /**
         * Gets the value of the columnName property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getColumnName() {
            return columnName;
        }

        /**
         * Sets the value of the columnName property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setColumnName(String value) {
            String oldValue = columnName;
            columnName = value;
            // The IDs do not follow field order: pkTable is 218 and pkColumn is 217. Match
            // features by ID, never by position.
            setAndNotify(219, oldValue, value, false, false);
        }

        /**
         * Gets the value of the pkCatalog property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getPkCatalog() {
            return pkCatalog;
        }

        /**
         * Sets the value of the pkCatalog property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setPkCatalog(String value) {
            String oldValue = pkCatalog;
            pkCatalog = value;
            setAndNotify(215, oldValue, value, false, false);
        }

        /**
         * Gets the value of the pkSchema property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getPkSchema() {
            return pkSchema;
        }

        /**
         * Sets the value of the pkSchema property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setPkSchema(String value) {
            String oldValue = pkSchema;
            pkSchema = value;
            setAndNotify(216, oldValue, value, false, false);
        }

        /**
         * Gets the value of the pkTable property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getPkTable() {
            return pkTable;
        }

        /**
         * Sets the value of the pkTable property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setPkTable(String value) {
            String oldValue = pkTable;
            pkTable = value;
            setAndNotify(218, oldValue, value, false, false);
        }

        /**
         * Gets the value of the pkColumn property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getPkColumn() {
            return pkColumn;
        }

        /**
         * Sets the value of the pkColumn property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setPkColumn(String value) {
            String oldValue = pkColumn;
            pkColumn = value;
            setAndNotify(217, oldValue, value, false, false);
        }

        // Builds through the factory and fills the fields from the JSON using this class's feature
        // list. The factory must not be null.
        public static ForeignKey.FkColumn fromJSON(JSONObject json, ObjectFactory of) {
            ForeignKey.FkColumn fk = of.createForeignKeyFkColumn();
            List<FeatureObject> features = fk.getFeatureList(of);
            fromJSONHelper(fk, features, json, of);
            return fk;
        }
        
        @Override
        public String getObjectType() {
            // Returns the simple nested name, without the ForeignKey prefix.
            return "FkColumn";
        }
        
        @Override
        public List<FeatureObject> getFeatureList(ObjectFactory of) {
            List<FeatureObject> features = new ArrayList<FeatureObject>();

            // The list order here is the declaration order, not the ID order. Inherited
            // MoserObject features come last.
            features.add(createFeature(false, false, false, 219, "columnName", null));
            features.add(createFeature(false, false, false, 215, "pkCatalog", null));
            features.add(createFeature(false, false, false, 216, "pkSchema", null));
            features.add(createFeature(false, false, false, 218, "pkTable", null));
            features.add(createFeature(false, false, false, 217, "pkColumn", null));
            
            features.addAll(super.getFeatureList(of));
            return features;
        }
        
        @Override
        public void set(int featureID, Object newValue) {
            // Unknown IDs throw instead of going to MoserObject.
            switch (featureID) {
            case 219:
                setColumnName((String)newValue);
                break;
            case 215:
                setPkCatalog((String)newValue);
                break;
            case 216:
                setPkSchema((String)newValue);
                break;
            case 218:
                setPkTable((String)newValue);
                break;
            case 217:
                setPkColumn((String)newValue);
                break;
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
            }
        }
        
        @Override
        public Object get(int featureID) {
            switch (featureID) {
            case 219:
                return getColumnName();
            case 215:
                return getPkCatalog();
            case 216:
                return getPkSchema();
            case 218:
                return getPkTable();
            case 217:
                return getPkColumn();
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
            }
        }
        
        @Override
        public Object basicGet(int featureID) {
            // Returns the same values as get, because there are no lazily created lists in this
            // class.
            switch (featureID) {
            case 219:
                return getColumnName();
            case 215:
                return getPkCatalog();
            case 216:
                return getPkSchema();
            case 218:
                return getPkTable();
            case 217:
                return getPkColumn();
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
            }
        }
        
    }

}
