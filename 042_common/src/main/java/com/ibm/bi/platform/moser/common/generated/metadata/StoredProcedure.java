package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element storedProcedure. Its feature IDs are numberOfRows 61, procParameter 162 and column
 * 197. Other IDs are passed to PhysicalObjectType.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "numberOfRows",
    "procParameter",
    "column"
})
@XmlRootElement(name = "storedProcedure")
public class StoredProcedure
    extends PhysicalObjectType
{

    // A Long, so an absent value is null rather than 0.
    protected Long numberOfRows;
    protected List<ProcParameterType> procParameter;
    protected List<Column> column;

    /**
     * Gets the value of the numberOfRows property.
     * 
     * @return
     *     possible object is
     *     {@link Long }
     *     
     */
    public Long getNumberOfRows() {
        return numberOfRows;
    }

    /**
     * Sets the value of the numberOfRows property.
     * 
     * @param value
     *     allowed object is
     *     {@link Long }
     *     
     */
    public void setNumberOfRows(Long value) {
        Long oldValue = this.numberOfRows;
        this.numberOfRows = value;
        // The old value is read before assignment so the notification can report both values.
        setAndNotify(61, oldValue, value, false, false);
    }

    /**
     * Gets the value of the procParameter property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the procParameter property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProcParameter().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProcParameterType }
     * 
     * 
     * @return
     *     The live list of the procParameter property.
     */
    public List<ProcParameterType> getProcParameter() {
        // Created on first read, so this never returns null.
        if (procParameter == null) {
            procParameter = new ArrayList<ProcParameterType>();
        }
        return procParameter;
    }

    /**
     * Gets the value of the column property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the column property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getColumn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Column }
     * 
     * 
     * @return
     *     The live list of the column property.
     */
    public List<Column> getColumn() {
        // Created on first read, so this never returns null.
        if (column == null) {
            column = new ArrayList<Column>();
        }
        return column;
    }

    /**
     * The live list of the procParameter property, without triggering demand read.
     */
    public List<ProcParameterType> basicGetProcParameter() {
        // Does not create the list and may return null.
        return procParameter;
    }

    /**
     * The live list of the column property, without triggering demand read.
     */
    public List<Column> basicGetColumn() {
        // Does not create the list and may return null.
        return column;
    }

    /**
     * Creates a new instance of the StoredProcedure class and fills it with content from the JSONObject
     */
    public static StoredProcedure fromJSON(JSONObject json, ObjectFactory factory) {
        // factory must not be null, because it is dereferenced here and passed on to
        // getFeatureList.
        StoredProcedure result = factory.createStoredProcedure();
        List<FeatureObject> featureList = result.getFeatureList(factory);
        fromJSONHelper(result, featureList, json, factory);
        return result;
    }

    /**
     * Adds a single instance of procParameterTypeclass at position to the procParameter list.
     * This is a convenience method that properly fires model notifications, but
     * the same effect can be achieved by getting the list of procParameterTypeinstances
     * from the model and manipulating that list directly.
     */
    public void addProcParameterAt(int position,
        ProcParameterType item)
    {
        // The ID 162 must match the procParameter entry in getFeatureList.
        addAtAndNotify(getProcParameter(), position, item, 162, true, false);
    }

    public void addProcParameter(ProcParameterType item) {
        // Appends at the current size.
        addProcParameterAt(getProcParameter().size(), item);
    }

    /**
     * Removes a single instance of procParameterTypeclass at position from the procParameter list.
     * This is a convenience method that properly fires model notifications, but
     * the same effect can be achieved by getting the list of procParameterTypeinstances
     * from the model and manipulating that list directly.
     */
    public void removeProcParameterAt(int position) {
        removeAtAndNotify(getProcParameter(), position, 162, true);
    }
    
    public void removeProcParameter(ProcParameterType item) {
        // Removes only the first equal parameter. An absent one changes nothing.
        int i = getProcParameter().indexOf(item);        
        if (i >= 0) {
            removeProcParameterAt(i);
        }
    }

    /**
     * Adds a single instance of Columnclass at position to the column list.
     * This is a convenience method that properly fires model notifications, but
     * the same effect can be achieved by getting the list of Columninstances
     * from the model and manipulating that list directly.
     */
    public void addColumnAt(int position,
        Column item)
    {
        // The ID 197 must match the column entry in getFeatureList.
        addAtAndNotify(getColumn(), position, item, 197, true, false);
    }

    public void addColumn(Column item) {
        addColumnAt(getColumn().size(), item);
    }

    /**
     * Removes a single instance of Columnclass at position from the column list.
     * This is a convenience method that properly fires model notifications, but
     * the same effect can be achieved by getting the list of Columninstances
     * from the model and manipulating that list directly.
     */
    public void removeColumnAt(int position) {
        removeAtAndNotify(getColumn(), position, 197, true);
    }
    
    public void removeColumn(Column item) {
        // Removes only the first equal column. An absent one changes nothing.
        int i = getColumn().indexOf(item);        
        if (i >= 0) {
            removeColumnAt(i);
        }
    }

    /**
     * Returns a simple 'identifying' String describing this MoserObject.
     */ 
    public String getObjectType() {
        return "StoredProcedure";
    }
    
    /**
     * Returns the list of Features of this class, followed by those of its superclass
     */
    public List<FeatureObject> getFeatureList(ObjectFactory factory) {
        
        // This class's own features come first, then PhysicalObjectType's features.
        List<FeatureObject> featureList = new ArrayList<FeatureObject>();
        
        featureList.add(createFeature(false,false,false,61,"numberOfRows",null));
        
        // clazz is shared by both list features. With a null factory it stays null for both. With
        // a factory it is overwritten before the column entry.
        Class<?> clazz = null;
        if (factory != null) {
           clazz = factory.createProcParameterType().getClass();
        }
        
        featureList.add(createFeature(true,false,true,162,"procParameter",clazz));
        
        if (factory != null) {
           clazz = factory.createColumn().getClass();
        }
        
        featureList.add(createFeature(true,false,true,197,"column",clazz));
        featureList.addAll(super.getFeatureList(factory));
        return featureList;
    }

    /**
     * Sets the value of the feature identified by featureID in the model
     */
    public void set(int featureID, Object value) {

        switch(featureID) {
        case 61:
            // The value must be a Long. For example, an Integer 5 throws ClassCastException; it is
            // not widened.
            setNumberOfRows((Long)value);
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
        case 162:
            // Replaces the list reference without notification. The unchecked cast does not check
            // the element types.
            procParameter = (List<ProcParameterType>)value;
            break;
        case 197:
            column = (List<Column>)value;
            break;
        default:
            super.setList(featureID, value);
        }
    }

    /**
     * Returns the value of the feature identified by featureID in the model
     */
    public Object get(int featureID) {

        // Returns the live lists for 162 and 197 and creates them if they are absent.
        switch(featureID) {
            
        case 61:
        return getNumberOfRows();
            case 162:
                return getProcParameter();
            case 197:
                return getColumn();
        }
        
        return super.get(featureID);
    }

    /**
     * Returns the value of the feature identified by featureID without demand read
     */
    public Object basicGet(int featureID) {

        // Unlike get, the lists for 162 and 197 may be null here.
        switch(featureID) {
            
        case 61:
        return getNumberOfRows();
            case 162:
                return basicGetProcParameter();
            case 197:
                return basicGetColumn();
        }
        
        return super.basicGet(featureID);
    }
    
    /**
     * Adds the value of the feature identified by featureID in the model at position index
     */
    public void addAt(int featureID, int index, Object value) {

        // An unknown ID is passed to PhysicalObjectType. A wrong value type throws
        // ClassCastException.
        switch(featureID) {
        case 162:
            addProcParameterAt(index, (ProcParameterType)value);
            break;
        case 197:
            addColumnAt(index, (Column)value);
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
        case 162:
            addProcParameter((ProcParameterType)value);
            break;
        case 197:
            addColumn((Column)value);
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
        case 162:
            removeProcParameterAt(index);
            break;
        case 197:
            removeColumnAt(index);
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
        case 162:
            removeProcParameter((ProcParameterType)value);
            break;
        case 197:
            removeColumn((Column)value);
            break;
        default:
            super.remove(featureID, value);
        }
    }

}
