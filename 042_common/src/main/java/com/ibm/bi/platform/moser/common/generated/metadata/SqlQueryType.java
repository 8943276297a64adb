package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Model object for an SQL query. Its feature IDs are datasourceRef 171, sqlText 172, sqlType 173
 * and projectedItem 174. IDs not handled here are passed to ObjectType.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sqlQueryType", propOrder = {
    "datasourceRef",
    "sqlText",
    "sqlType",
    "projectedItem"
})
public class SqlQueryType
    extends ObjectType
{

    // Required by the XML schema, but still created lazily and possibly empty. As a list it has no
    // setter.
    @XmlElement(required = true)
    protected List<String> datasourceRef;
    protected String sqlText;
    @XmlSchemaType(name = "NMTOKEN")
    protected SqlLanguageType sqlType;
    protected List<ProjectedItemType> projectedItem;

    /**
     * Gets the value of the datasourceRef property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the datasourceRef property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDatasourceRef().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     * @return
     *     The live list of the datasourceRef property.
     */
    public List<String> getDatasourceRef() {
        // The list is created lazily so callers never get null. After this call
        // basicGetDatasourceRef is non-null too.
        if (datasourceRef == null) {
            datasourceRef = new ArrayList<String>();
        }
        return datasourceRef;
    }

    /**
     * Gets the value of the sqlText property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSqlText() {
        return sqlText;
    }

    /**
     * Sets the value of the sqlText property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSqlText(String value) {
        String oldValue = this.sqlText;
        this.sqlText = value;
        // The old value is read before assignment so the notification can report both values.
        setAndNotify(172, oldValue, value, false, true);
    }

    /**
     * Gets the value of the sqlType property.
     * 
     * @return
     *     possible object is
     *     {@link SqlLanguageType }
     *     
     */
    public SqlLanguageType getSqlType() {
        return sqlType;
    }

    /**
     * Sets the value of the sqlType property.
     * 
     * @param value
     *     allowed object is
     *     {@link SqlLanguageType }
     *     
     */
    public void setSqlType(SqlLanguageType value) {
        SqlLanguageType oldValue = this.sqlType;
        this.sqlType = value;
        setAndNotify(173, oldValue, value, false, true);
    }

    /**
     * Gets the value of the projectedItem property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the projectedItem property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProjectedItem().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProjectedItemType }
     * 
     * 
     * @return
     *     The live list of the projectedItem property.
     */
    public List<ProjectedItemType> getProjectedItem() {
        // Lazy creation, same as datasourceRef.
        if (projectedItem == null) {
            projectedItem = new ArrayList<ProjectedItemType>();
        }
        return projectedItem;
    }

    /**
     * The live list of the datasourceRef property, without triggering demand read.
     */
    public List<String> basicGetDatasourceRef() {
        // Does not create the list and may return null.
        return datasourceRef;
    }

    /**
     * The live list of the projectedItem property, without triggering demand read.
     */
    public List<ProjectedItemType> basicGetProjectedItem() {
        return projectedItem;
    }

    /**
     * Creates a new instance of the SqlQueryType class and fills it with content from the JSONObject
     */
    public static SqlQueryType fromJSON(JSONObject json, ObjectFactory factory) {
        // factory must not be null, because it is dereferenced here and passed on to
        // getFeatureList.
        SqlQueryType result = factory.createSqlQueryType();
        List<FeatureObject> featureList = result.getFeatureList(factory);
        fromJSONHelper(result, featureList, json, factory);
        return result;
    }

    /**
     * Adds a single instance of Stringclass at position to the datasourceRef list.
     * This is a convenience method that properly fires model notifications, but
     * the same effect can be achieved by getting the list of Stringinstances
     * from the model and manipulating that list directly.
     */
    public void addDatasourceRefAt(int position,
        String item)
    {
        // The ID 171 must match the datasourceRef entry in getFeatureList.
        addAtAndNotify(getDatasourceRef(), position, item, 171, false, false);
    }

    public void addDatasourceRef(String item) {
        // Appends at the current size.
        addDatasourceRefAt(getDatasourceRef().size(), item);
    }

    /**
     * Removes a single instance of Stringclass at position from the datasourceRef list.
     * This is a convenience method that properly fires model notifications, but
     * the same effect can be achieved by getting the list of Stringinstances
     * from the model and manipulating that list directly.
     */
    public void removeDatasourceRefAt(int position) {
        removeAtAndNotify(getDatasourceRef(), position, 171, false);
    }
    
    public void removeDatasourceRef(String item) {
        // Strings compare by content, so the first equal string is removed. An absent string
        // changes nothing.
        int i = getDatasourceRef().indexOf(item);        
        if (i >= 0) {
            removeDatasourceRefAt(i);
        }
    }

    /**
     * Adds a single instance of projectedItemTypeclass at position to the projectedItem list.
     * This is a convenience method that properly fires model notifications, but
     * the same effect can be achieved by getting the list of projectedItemTypeinstances
     * from the model and manipulating that list directly.
     */
    public void addProjectedItemAt(int position,
        ProjectedItemType item)
    {
        addAtAndNotify(getProjectedItem(), position, item, 174, true, true);
    }

    public void addProjectedItem(ProjectedItemType item) {
        addProjectedItemAt(getProjectedItem().size(), item);
    }

    /**
     * Removes a single instance of projectedItemTypeclass at position from the projectedItem list.
     * This is a convenience method that properly fires model notifications, but
     * the same effect can be achieved by getting the list of projectedItemTypeinstances
     * from the model and manipulating that list directly.
     */
    public void removeProjectedItemAt(int position) {
        removeAtAndNotify(getProjectedItem(), position, 174, true);
    }
    
    public void removeProjectedItem(ProjectedItemType item) {
        // Removes only the first equal element. Absent items are ignored.
        int i = getProjectedItem().indexOf(item);        
        if (i >= 0) {
            removeProjectedItemAt(i);
        }
    }

    /**
     * Returns a simple 'identifying' String describing this MoserObject.
     */ 
    public String getObjectType() {
        return "SqlQueryType";
    }
    
    /**
     * Returns the list of Features of this class, followed by those of its superclass
     */
    public List<FeatureObject> getFeatureList(ObjectFactory factory) {
        
        // This class's own features come first, then ObjectType's features.
        List<FeatureObject> featureList = new ArrayList<FeatureObject>();
        
        // String elements need no element class, so null is passed.
        featureList.add(createFeature(true,false,false,171,"datasourceRef",null));
        featureList.add(createFeature(false,false,false,172,"sqlText",null));
        featureList.add(createFeature(false,true,false,173,"sqlType", SqlLanguageType.class));
        
        // With a null factory the projectedItem feature has no element class. The instance created
        // here is used only for getClass.
        Class<?> clazz = null;
        if (factory != null) {
           clazz = factory.createProjectedItemType().getClass();
        }
        
        featureList.add(createFeature(true,false,true,174,"projectedItem",clazz));
        featureList.addAll(super.getFeatureList(factory));
        return featureList;
    }

    /**
     * Sets the value of the feature identified by featureID in the model
     */
    public void set(int featureID, Object value) {

        // Only scalar features are handled here. The list features 171 and 174 fall through to
        // super.set; use setList or the add/remove methods for them.
        switch(featureID) {
        case 172:
            setSqlText((String)value);
            break;
        case 173:
            setSqlType((SqlLanguageType)value);
            break;
        default:
            super.set(featureID, value);
        }
    }


    /**
     * Sets the list of values of the feature identified by featureID in the model
     */
    @SuppressWarnings("unchecked")
    protected void setList(int featureID, Object value) {

        switch(featureID) {
        case 171:
            // Replaces the list reference without notification. The unchecked cast does not verify
            // the element types.
            datasourceRef = (List<String>)value;
            break;
        case 174:
            projectedItem = (List<ProjectedItemType>)value;
            break;
        default:
            super.setList(featureID, value);
        }
    }

    /**
     * Returns the value of the feature identified by featureID in the model
     */
    public Object get(int featureID) {

        // For list features, get creates the list if it is absent, so it never returns null for
        // 171 or 174.
        switch(featureID) {
        case 171:
            return getDatasourceRef();
            
        case 172:
        return getSqlText();
        case 173:
        return getSqlType();
            case 174:
                return getProjectedItem();
        }
        
        return super.get(featureID);
    }

    /**
     * Returns the value of the feature identified by featureID without demand read
     */
    public Object basicGet(int featureID) {

        // Unlike get, the list features 171 and 174 may come back null here.
        switch(featureID) {
        case 171:
            return basicGetDatasourceRef();
            
        case 172:
        return getSqlText();
        case 173:
        return getSqlType();
            case 174:
                return basicGetProjectedItem();
        }
        
        return super.basicGet(featureID);
    }
    
    /**
     * Adds the value of the feature identified by featureID in the model at position index
     */
    public void addAt(int featureID, int index, Object value) {

        // An unknown ID is passed to ObjectType. A value of the wrong type throws
        // ClassCastException.
        switch(featureID) {
        case 171:
            addDatasourceRefAt(index, (String)value);
            break;
        case 174:
            addProjectedItemAt(index, (ProjectedItemType)value);
            break;
        default:
            super.addAt(featureID, index, value);
        }
    }

    /**
     * Adds the value of the feature identified by featureID in the model
     */
    public void add(int featureID, Object value) {

        switch(featureID) {
        case 171:
            addDatasourceRef((String)value);
            break;
        case 174:
            addProjectedItem((ProjectedItemType)value);
            break;
        default:
            super.add(featureID, value);
        }
    }

    /**
     * Removes the value of the feature identified by featureID in the model at position index
     */
    public void removeAt(int featureID, int index) {

        switch(featureID) {
        case 171:
            removeDatasourceRefAt(index);
            break;
        case 174:
            removeProjectedItemAt(index);
            break;
        default:
            super.removeAt(featureID, index);
        }
    }

    /**
     * Removes the value of the feature identified by featureID in the model
     */
    public void remove(int featureID, Object value) {

        switch(featureID) {
        case 171:
            removeDatasourceRef((String)value);
            break;
        case 174:
            removeProjectedItem((ProjectedItemType)value);
            break;
        default:
            super.remove(featureID, value);
        }
    }

}
