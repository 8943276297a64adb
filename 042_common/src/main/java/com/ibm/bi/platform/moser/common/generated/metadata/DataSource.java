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
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "cmDataSource",
    "connectionString",
    "jdbc",
    "csvUrl",
    "user",
    "password",
    "databaseType",
    "catalog",
    "schema",
    "table",
    "storedProcedure",
    "dbFunction",
    "cube",
    "cubeDescription",
    "cubePath",
    "cubeCreatedOn",
    "cubeDataUpdatedOn",
    "cubeSchemaUpdatedOn",
    "cubeIsOptimized",
    "cubeDefaultMeasure",
    "cubeCurrentPeriod"
})
@XmlRootElement(name = "dataSource")
@SuppressWarnings({ "unchecked", "all"})
public class DataSource
    extends PhysicalObjectType
{

    // DataSource uses feature ids 96 to 116, one per property with none skipped (21 properties, 21
    // ids). Any other id falls through to PhysicalObjectType. JAXB marks cmDataSource and
    // databaseType as the only required elements.
    @XmlElement(required = true)
    protected String cmDataSource;
    protected String connectionString;
    protected Jdbc jdbc;
    protected String csvUrl;
    protected String user;
    protected String password;
    @XmlElement(required = true)
    protected String databaseType;
    protected String catalog;
    protected String schema;
    // The three list fields stay null until their get method or setList fills them. The basicGet
    // methods hand back that null as it is.
    protected java.util.List<Table> table;
    protected java.util.List<StoredProcedure> storedProcedure;
    // The XML element is named "function", while getFeatureList names this property "dbFunction".
    // DbFunction's root element uses the same "function" name.
    @XmlElement(name = "function")
    protected java.util.List<DbFunction> dbFunction;
    protected String cube;
    protected String cubeDescription;
    protected String cubePath;
    protected String cubeCreatedOn;
    protected String cubeDataUpdatedOn;
    protected String cubeSchemaUpdatedOn;
    protected String cubeIsOptimized;
    protected String cubeDefaultMeasure;
    protected String cubeCurrentPeriod;

    /**
     * Gets the value of the cmDataSource property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCmDataSource() {
        return cmDataSource;
    }

    /**
     * Sets the value of the cmDataSource property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCmDataSource(String value) {
        String oldValue = this.cmDataSource;
        this.cmDataSource = value;
        // Each setter assigns the field first and then calls setAndNotify with the old and new
        // value. The id passed here must match the id for the same property in getFeatureList,
        // set, get and basicGet.
        setAndNotify(107, oldValue, value, false, false);
    }

    /**
     * Gets the value of the connectionString property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getConnectionString() {
        return connectionString;
    }

    /**
     * Sets the value of the connectionString property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setConnectionString(String value) {
        String oldValue = this.connectionString;
        this.connectionString = value;
        setAndNotify(96, oldValue, value, false, false);
    }

    /**
     * Gets the value of the jdbc property.
     * 
     * @return
     *     possible object is
     *     {@link Jdbc }
     *     
     */
    public Jdbc getJdbc() {
        return jdbc;
    }

    /**
     * Sets the value of the jdbc property.
     * 
     * @param value
     *     allowed object is
     *     {@link Jdbc }
     *     
     */
    public void setJdbc(Jdbc value) {
        Jdbc oldValue = this.jdbc;
        this.jdbc = value;
        // jdbc is the only single-valued property here that passes true as the first flag.
        // getFeatureList likewise marks jdbc with true in its third flag.
        setAndNotify(101, oldValue, value, true, false);
    }

    /**
     * Gets the value of the csvUrl property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCsvUrl() {
        return csvUrl;
    }

    /**
     * Sets the value of the csvUrl property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCsvUrl(String value) {
        String oldValue = this.csvUrl;
        this.csvUrl = value;
        setAndNotify(108, oldValue, value, false, false);
    }

    /**
     * Gets the value of the user property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUser() {
        return user;
    }

    /**
     * Sets the value of the user property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUser(String value) {
        String oldValue = this.user;
        this.user = value;
        setAndNotify(115, oldValue, value, false, false);
    }

    /**
     * Gets the value of the password property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPassword() {
        return password;
    }

    /**
     * Sets the value of the password property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPassword(String value) {
        String oldValue = this.password;
        this.password = value;
        setAndNotify(109, oldValue, value, false, false);
    }

    /**
     * Gets the value of the databaseType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDatabaseType() {
        return databaseType;
    }

    /**
     * Sets the value of the databaseType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDatabaseType(String value) {
        String oldValue = this.databaseType;
        this.databaseType = value;
        setAndNotify(105, oldValue, value, false, false);
    }

    /**
     * Gets the value of the catalog property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCatalog() {
        return catalog;
    }

    /**
     * Sets the value of the catalog property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCatalog(String value) {
        String oldValue = this.catalog;
        this.catalog = value;
        setAndNotify(99, oldValue, value, false, false);
    }

    /**
     * Gets the value of the schema property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSchema() {
        return schema;
    }

    /**
     * Sets the value of the schema property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSchema(String value) {
        String oldValue = this.schema;
        this.schema = value;
        setAndNotify(97, oldValue, value, false, false);
    }

    /**
     * Gets the value of the table property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the table property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTable().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Table }
     * 
     * 
     */
    public java.util.List<Table> getTable() {
        // Creates the list on the first call, so this never returns null. Items added straight to
        // the returned list do not go through addAtAndNotify; addTable and addTableAt are the
        // paths that pass id 116.
        if (table == null) {
            table = new ArrayList<Table>();
        }
        return this.table;
    }

    /**
     * Gets the value of the storedProcedure property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the storedProcedure property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getStoredProcedure().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link StoredProcedure }
     * 
     * 
     */
    public java.util.List<StoredProcedure> getStoredProcedure() {
        // Created on the first call, so this never returns null. Direct edits to the list skip the
        // notification with id 98 that addStoredProcedureAt sends.
        if (storedProcedure == null) {
            storedProcedure = new ArrayList<StoredProcedure>();
        }
        return this.storedProcedure;
    }

    /**
     * Gets the value of the dbFunction property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the dbFunction property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDbFunction().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DbFunction }
     * 
     * 
     */
    public java.util.List<DbFunction> getDbFunction() {
        // Created on the first call, so this never returns null. Direct edits to the list skip the
        // notification with id 112 that addDbFunctionAt sends.
        if (dbFunction == null) {
            dbFunction = new ArrayList<DbFunction>();
        }
        return this.dbFunction;
    }

    /**
     * Gets the value of the cube property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCube() {
        return cube;
    }

    /**
     * Sets the value of the cube property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCube(String value) {
        String oldValue = this.cube;
        this.cube = value;
        setAndNotify(113, oldValue, value, false, false);
    }

    /**
     * Gets the value of the cubeDescription property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCubeDescription() {
        return cubeDescription;
    }

    /**
     * Sets the value of the cubeDescription property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCubeDescription(String value) {
        String oldValue = this.cubeDescription;
        this.cubeDescription = value;
        setAndNotify(110, oldValue, value, false, false);
    }

    /**
     * Gets the value of the cubePath property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCubePath() {
        return cubePath;
    }

    /**
     * Sets the value of the cubePath property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCubePath(String value) {
        String oldValue = this.cubePath;
        this.cubePath = value;
        setAndNotify(100, oldValue, value, false, false);
    }

    /**
     * Gets the value of the cubeCreatedOn property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCubeCreatedOn() {
        return cubeCreatedOn;
    }

    /**
     * Sets the value of the cubeCreatedOn property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCubeCreatedOn(String value) {
        String oldValue = this.cubeCreatedOn;
        this.cubeCreatedOn = value;
        setAndNotify(103, oldValue, value, false, false);
    }

    /**
     * Gets the value of the cubeDataUpdatedOn property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCubeDataUpdatedOn() {
        return cubeDataUpdatedOn;
    }

    /**
     * Sets the value of the cubeDataUpdatedOn property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCubeDataUpdatedOn(String value) {
        String oldValue = this.cubeDataUpdatedOn;
        this.cubeDataUpdatedOn = value;
        setAndNotify(102, oldValue, value, false, false);
    }

    /**
     * Gets the value of the cubeSchemaUpdatedOn property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCubeSchemaUpdatedOn() {
        return cubeSchemaUpdatedOn;
    }

    /**
     * Sets the value of the cubeSchemaUpdatedOn property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCubeSchemaUpdatedOn(String value) {
        String oldValue = this.cubeSchemaUpdatedOn;
        this.cubeSchemaUpdatedOn = value;
        setAndNotify(106, oldValue, value, false, false);
    }

    /**
     * Gets the value of the cubeIsOptimized property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCubeIsOptimized() {
        return cubeIsOptimized;
    }

    /**
     * Sets the value of the cubeIsOptimized property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCubeIsOptimized(String value) {
        String oldValue = this.cubeIsOptimized;
        this.cubeIsOptimized = value;
        setAndNotify(111, oldValue, value, false, false);
    }

    /**
     * Gets the value of the cubeDefaultMeasure property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCubeDefaultMeasure() {
        return cubeDefaultMeasure;
    }

    /**
     * Sets the value of the cubeDefaultMeasure property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCubeDefaultMeasure(String value) {
        String oldValue = this.cubeDefaultMeasure;
        this.cubeDefaultMeasure = value;
        setAndNotify(104, oldValue, value, false, false);
    }

    /**
     * Gets the value of the cubeCurrentPeriod property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getCubeCurrentPeriod() {
        return cubeCurrentPeriod;
    }

    /**
     * Sets the value of the cubeCurrentPeriod property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setCubeCurrentPeriod(String value) {
        String oldValue = this.cubeCurrentPeriod;
        this.cubeCurrentPeriod = value;
        setAndNotify(114, oldValue, value, false, false);
    }

    // Returns the field without creating a list, so this is null while the table list has never
    // been touched.
    public java.util.List<Table> basicGetTable() {
        return table;
    }

    public java.util.List<StoredProcedure> basicGetStoredProcedure() {
        return storedProcedure;
    }

    public java.util.List<DbFunction> basicGetDbFunction() {
        return dbFunction;
    }

    /**
     *Create a DataSource from the JSONObject 'json' passed
     * @param json the JSONObject with DataSource definition
     * @param factory Package's ObjectFactory to use to create an MDTV object
     */
    public static DataSource fromJSON(JSONObject json, ObjectFactory factory) {
    	// factory is dereferenced here, so it must not be null, unlike in getFeatureList. The
    	// feature list is built on the new instance with the same factory, so the element classes
    	// of jdbc and the lists are filled in for fromJSONHelper.
    	DataSource result = factory.createDataSource();
    	List<FeatureObject> featureList = result.getFeatureList(factory);
    	fromJSONHelper(result, featureList, json, factory);
    	return result;
    }

    public void addTableAt(int i, Table _item) { 
    	List list = getTable();
    	// Uses the same id 116 as getFeatureList and the list cases of the switch methods below.
    	addAtAndNotify(list, i, _item, 116, true, false);
    }

    // Appends at the current size, for example at index 2 when the list holds two tables.
    public void addTable(Table _item) { addTableAt(getTable().size(), _item); }

    public void removeTableAt(int i) { 
    	List list = getTable();
    	removeAtAndNotify(list, i, 116, true);
    }

    public void removeTable(Table _item) { 
    	// indexOf compares with equals, so only the first equal entry is removed. An item that is
    	// not in the list is ignored and nothing is sent.
    	int i = getTable().indexOf(_item);
    	if (i >= 0) { removeTableAt(i); }
    }

    public void addStoredProcedureAt(int i, StoredProcedure _item) { 
    	List list = getStoredProcedure();
    	// Id 98 must match the storedProcedure entry in getFeatureList.
    	addAtAndNotify(list, i, _item, 98, true, false);
    }

    public void addStoredProcedure(StoredProcedure _item) { addStoredProcedureAt(getStoredProcedure().size(), _item); }

    public void removeStoredProcedureAt(int i) { 
    	List list = getStoredProcedure();
    	removeAtAndNotify(list, i, 98, true);
    }

    public void removeStoredProcedure(StoredProcedure _item) { 
    	// Only the first equal entry is removed, and an absent item is ignored.
    	int i = getStoredProcedure().indexOf(_item);
    	if (i >= 0) { removeStoredProcedureAt(i); }
    }

    public void addDbFunctionAt(int i, DbFunction _item) { 
    	List list = getDbFunction();
    	// Id 112 must match the dbFunction entry in getFeatureList.
    	addAtAndNotify(list, i, _item, 112, true, false);
    }

    public void addDbFunction(DbFunction _item) { addDbFunctionAt(getDbFunction().size(), _item); }

    public void removeDbFunctionAt(int i) { 
    	List list = getDbFunction();
    	removeAtAndNotify(list, i, 112, true);
    }

    public void removeDbFunction(DbFunction _item) { 
    	// Only the first equal entry is removed, and an absent item is ignored.
    	int i = getDbFunction().indexOf(_item);
    	if (i >= 0) { removeDbFunctionAt(i); }
    }

    /** (non-Javadoc)
     * @see com.ibm.bi.platform.moser.common.generated.metadata.ObjectType#getObjectType()
     */
	@Override
	public String getObjectType() {
		return "DataSource";
	}

	@Override
	public List<FeatureObject> getFeatureList(ObjectFactory factory) {
		// This class's own features come first; PhysicalObjectType's features are appended at the
		// end.
		List<FeatureObject> featureList = new ArrayList<FeatureObject>();
		featureList.add(createFeature(false, false, false, 107, "cmDataSource", null));
		featureList.add(createFeature(false, false, false, 96, "connectionString", null));
		// With a null factory, clazz stays null for every feature. With a factory, each assignment
		// below replaces clazz before it is used, so one feature's class never carries over to the
		// next. Each class is read from a throwaway instance made by the factory.
		Class<?> clazz = null;
		if (factory != null) {
			clazz = factory.createJdbc().getClass();
		}
		featureList.add(createFeature(false, false, true, 101, "jdbc", clazz));
		featureList.add(createFeature(false, false, false, 108, "csvUrl", null));
		featureList.add(createFeature(false, false, false, 115, "user", null));
		featureList.add(createFeature(false, false, false, 109, "password", null));
		featureList.add(createFeature(false, false, false, 105, "databaseType", null));
		featureList.add(createFeature(false, false, false, 99, "catalog", null));
		featureList.add(createFeature(false, false, false, 97, "schema", null));
		if (factory != null) {
			clazz = factory.createTable().getClass();
		}
		// The three list features are the only ones with the first flag true. Their ids are the
		// ones handled in setList, addAt, add, removeAt and remove.
		featureList.add(createFeature(true, false, true, 116, "table", clazz));
		if (factory != null) {
			clazz = factory.createStoredProcedure().getClass();
		}
		featureList.add(createFeature(true, false, true, 98, "storedProcedure", clazz));
		if (factory != null) {
			clazz = factory.createDbFunction().getClass();
		}
		featureList.add(createFeature(true, false, true, 112, "dbFunction", clazz));
		featureList.add(createFeature(false, false, false, 113, "cube", null));
		featureList.add(createFeature(false, false, false, 110, "cubeDescription", null));
		featureList.add(createFeature(false, false, false, 100, "cubePath", null));
		featureList.add(createFeature(false, false, false, 103, "cubeCreatedOn", null));
		featureList.add(createFeature(false, false, false, 102, "cubeDataUpdatedOn", null));
		featureList.add(createFeature(false, false, false, 106, "cubeSchemaUpdatedOn", null));
		featureList.add(createFeature(false, false, false, 111, "cubeIsOptimized", null));
		featureList.add(createFeature(false, false, false, 104, "cubeDefaultMeasure", null));
		featureList.add(createFeature(false, false, false, 114, "cubeCurrentPeriod", null));
		featureList.addAll(super.getFeatureList(factory));
		return featureList;
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.moser.common.generated.metadata.PhysicalObjectType#set(int, java.lang.Object)
	 */
	@Override
	public void set(int featureID, Object newValue) {
		// The casts throw ClassCastException for a value of the wrong type, while null passes
		// through to the setter. The list ids 116, 98 and 112 have no case here and go to
		// super.set; lists are replaced through setList.
		switch(featureID) {
			case 107:
				setCmDataSource((String)newValue);
				break;
			case 96:
				setConnectionString((String)newValue);
				break;
			case 101:
				setJdbc((Jdbc)newValue);
				break;
			case 108:
				setCsvUrl((String)newValue);
				break;
			case 115:
				setUser((String)newValue);
				break;
			case 109:
				setPassword((String)newValue);
				break;
			case 105:
				setDatabaseType((String)newValue);
				break;
			case 99:
				setCatalog((String)newValue);
				break;
			case 97:
				setSchema((String)newValue);
				break;
			case 113:
				setCube((String)newValue);
				break;
			case 110:
				setCubeDescription((String)newValue);
				break;
			case 100:
				setCubePath((String)newValue);
				break;
			case 103:
				setCubeCreatedOn((String)newValue);
				break;
			case 102:
				setCubeDataUpdatedOn((String)newValue);
				break;
			case 106:
				setCubeSchemaUpdatedOn((String)newValue);
				break;
			case 111:
				setCubeIsOptimized((String)newValue);
				break;
			case 104:
				setCubeDefaultMeasure((String)newValue);
				break;
			case 114:
				setCubeCurrentPeriod((String)newValue);
				break;
			default:
				super.set(featureID, newValue);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.moser.common.generated.metadata.PhysicalObjectType#setList(int, java.lang.Object)
	 */
	@Override
	protected void setList(int featureID, Object newValue) {
		switch (featureID) {
			case 116:
				// Stores the given list itself, with no setAndNotify call. A null value returns
				// the field to its unset state, and the get method then fills it lazily again.
				table = (java.util.List<Table>) newValue;
				break;
			case 98:
				storedProcedure = (java.util.List<StoredProcedure>) newValue;
				break;
			case 112:
				dbFunction = (java.util.List<DbFunction>) newValue;
				break;
			default:
				super.setList(featureID, newValue);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.moser.common.generated.metadata.PhysicalObjectType#get(int)
	 */
	@Override
	public Object get(int featureID) {
		// The list cases use the lazy getters, so reading a list through get creates an empty one
		// if it was unset.
		switch (featureID) {
			case 107:
				return getCmDataSource();
			case 96:
				return getConnectionString();
			case 101:
				return getJdbc();
			case 108:
				return getCsvUrl();
			case 115:
				return getUser();
			case 109:
				return getPassword();
			case 105:
				return getDatabaseType();
			case 99:
				return getCatalog();
			case 97:
				return getSchema();
			case 116:
				return getTable();
			case 98:
				return getStoredProcedure();
			case 112:
				return getDbFunction();
			case 113:
				return getCube();
			case 110:
				return getCubeDescription();
			case 100:
				return getCubePath();
			case 103:
				return getCubeCreatedOn();
			case 102:
				return getCubeDataUpdatedOn();
			case 106:
				return getCubeSchemaUpdatedOn();
			case 111:
				return getCubeIsOptimized();
			case 104:
				return getCubeDefaultMeasure();
			case 114:
				return getCubeCurrentPeriod();
			default:
				return super.get(featureID);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.moser.common.generated.metadata.PhysicalObjectType#basicGet(int)
	 */
	@Override
	public Object basicGet(int featureID) {
		// Scalar properties behave as in get. Lists come from the basicGet methods, so an
		// untouched list yields null rather than a new empty list.
		switch (featureID) {
			case 107:
				return getCmDataSource();
			case 96:
				return getConnectionString();
			case 101:
				return getJdbc();
			case 108:
				return getCsvUrl();
			case 115:
				return getUser();
			case 109:
				return getPassword();
			case 105:
				return getDatabaseType();
			case 99:
				return getCatalog();
			case 97:
				return getSchema();
			case 116:
				return basicGetTable();
			case 98:
				return basicGetStoredProcedure();
			case 112:
				return basicGetDbFunction();
			case 113:
				return getCube();
			case 110:
				return getCubeDescription();
			case 100:
				return getCubePath();
			case 103:
				return getCubeCreatedOn();
			case 102:
				return getCubeDataUpdatedOn();
			case 106:
				return getCubeSchemaUpdatedOn();
			case 111:
				return getCubeIsOptimized();
			case 104:
				return getCubeDefaultMeasure();
			case 114:
				return getCubeCurrentPeriod();
			default:
				return super.basicGet(featureID);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.moser.common.generated.metadata.PhysicalObjectType#addAt(int, int, java.lang.Object)
	 */
	@Override
	public void addAt(int featureID, int index, Object newValue) {
		// The index is passed on unchanged to the typed add method, which sends the list's feature
		// id.
		switch (featureID) {
			case 116:
				addTableAt(index, (Table) newValue);
				break;
			case 98:
				addStoredProcedureAt(index, (StoredProcedure) newValue);
				break;
			case 112:
				addDbFunctionAt(index, (DbFunction) newValue);
				break;
			default:
				super.addAt(featureID, index, newValue);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.moser.common.generated.metadata.PhysicalObjectType#add(int, java.lang.Object)
	 */
	@Override
	public void add(int featureID, Object newValue) {
		switch (featureID) {
			case 116:
				addTable((Table) newValue);
				break;
			case 98:
				addStoredProcedure((StoredProcedure) newValue);
				break;
			case 112:
				addDbFunction((DbFunction) newValue);
				break;
			default:
				super.add(featureID, newValue);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.moser.common.generated.metadata.PhysicalObjectType#removeAt(int, int)
	 */
	@Override
	public void removeAt(int featureID, int index) {
		switch (featureID) {
			case 116:
				removeTableAt(index);
				break;
			case 98:
				removeStoredProcedureAt(index);
				break;
			case 112:
				removeDbFunctionAt(index);
				break;
			default:
				super.removeAt(featureID, index);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.moser.common.generated.metadata.PhysicalObjectType#remove(int, java.lang.Object)
	 */
	@Override
	public void remove(int featureID, Object oldValue) {
		// An item that is not in the list leaves the list unchanged.
		switch (featureID) {
			case 116:
				removeTable((Table) oldValue);
				break;
			case 98:
				removeStoredProcedure((StoredProcedure) oldValue);
				break;
			case 112:
				removeDbFunction((DbFunction) oldValue);
				break;
			default:
				super.remove(featureID, oldValue);
		}
	}
	
}
