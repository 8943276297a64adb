package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for table complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "tableType", "numberOfRows", "column", "index", "primaryKey",
        "foreignKey", "tableItem" })
@XmlRootElement(name = "table")
public class Table extends PhysicalObjectType {

    // Stored as the enum constant; the schema maps it to an NMTOKEN, so the XML holds the constant
    // name. Null means no table type is set.
    @XmlSchemaType(name = "NMTOKEN")
    protected TableType tableType;

    // A Long wrapper rather than a long, so null can mean the row count is unknown instead of
    // being read as zero.
    protected Long numberOfRows;

    // Each list field stays null until its lazy getter or setList runs. The basicGet methods rely
    // on this to tell a list that was never touched from an empty one.
    protected List<Column> column;

    protected List<Index> index;

    protected List<PrimaryKey> primaryKey;

    protected List<ForeignKey> foreignKey;

    protected List<TableItemType> tableItem;

    /**
     * Gets the value of the tableType property.
     * 
     * @return possible object is {@link TableType }
     * 
     */
    public TableType getTableType() {
        return this.tableType;
    }

    /**
     * Sets the value of the tableType property.
     * 
     * @param value
     *            allowed object is {@link TableType }
     * 
     */
    public void setTableType(TableType value) {
        // The old value is captured before the assignment so the change notification under key 196
        // carries both values. Key 196 must agree with getFeatureList, set, get and basicGet.
        TableType oldValue = this.tableType;
        this.tableType = value;
        setAndNotify(196, oldValue, value, false, false);
    }

    /**
     * Gets the value of the numberOfRows property.
     * 
     * @return possible object is {@link Long }
     * 
     */
    public Long getNumberOfRows() {
        return this.numberOfRows;
    }

    /**
     * Sets the value of the numberOfRows property.
     * 
     * @param value
     *            allowed object is {@link Long }
     * 
     */
    public void setNumberOfRows(Long value) {
        Long oldValue = this.numberOfRows;
        this.numberOfRows = value;
        // Key 61 is the numberOfRows feature; it must match the key used in getFeatureList and in
        // the switch statements.
        setAndNotify(61, oldValue, value, false, false);
    }

    /**
     * Gets the value of the column property.
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the column property.
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getColumn().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Column }
     * 
     * 
     */
    public List<Column> getColumn() {
        // Calling any of these getters creates and keeps an empty list. Merely reading a property
        // therefore changes what basicGetColumn returns from null to an empty list.
        if (this.column == null) {
            this.column = new ArrayList<Column>();
        }
        return this.column;
    }

    /**
     * Gets the value of the index property.
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the index property.
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getIndex().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Index }
     * 
     * 
     */
    public List<Index> getIndex() {
        if (this.index == null) {
            this.index = new ArrayList<Index>();
        }
        return this.index;
    }

    /**
     * Gets the value of the primaryKey property.
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the primaryKey property.
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getPrimaryKey().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link PrimaryKey }
     * 
     * 
     */
    public List<PrimaryKey> getPrimaryKey() {
        if (this.primaryKey == null) {
            this.primaryKey = new ArrayList<PrimaryKey>();
        }
        return this.primaryKey;
    }

    /**
     * Gets the value of the foreignKey property.
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the foreignKey property.
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getForeignKey().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link ForeignKey }
     * 
     * 
     */
    public List<ForeignKey> getForeignKey() {
        if (this.foreignKey == null) {
            this.foreignKey = new ArrayList<ForeignKey>();
        }
        return this.foreignKey;
    }

    /**
     * Gets the value of the tableItem property.
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the tableItem property.
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getTableItem().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link TableItemType }
     * 
     * 
     */
    public List<TableItemType> getTableItem() {
        if (this.tableItem == null) {
            this.tableItem = new ArrayList<TableItemType>();
        }
        return this.tableItem;
    }

    /**
     * Gets the value of the column property.
     * 
     * @return possible object is {@link List<Column> }
     * 
     */
    public List<Column> basicGetColumn() {
        // Returns the raw field without creating it, so it is null when no list was ever set or
        // requested.
        return this.column;
    }

    /**
     * Gets the value of the index property.
     * 
     * @return possible object is {@link List<Index> }
     * 
     */
    public List<Index> basicGetIndex() {
        return this.index;
    }

    /**
     * Gets the value of the primaryKey property.
     * 
     * @return possible object is {@link List<PrimaryKey> }
     * 
     */
    public List<PrimaryKey> basicGetPrimaryKey() {
        return this.primaryKey;
    }

    /**
     * Gets the value of the foreignKey property.
     * 
     * @return possible object is {@link List<ForeignKey> }
     * 
     */
    public List<ForeignKey> basicGetForeignKey() {
        return this.foreignKey;
    }

    /**
     * Gets the value of the tableItem property.
     * 
     * @return possible object is {@link List<TableItemType> }
     * 
     */
    public List<TableItemType> basicGetTableItem() {
        return this.tableItem;
    }

    // aFactory must not be null here, because the instance is created through it. The feature list
    // is then taken from that instance, so the features used are those of whatever class the
    // factory returns.
    public static Table fromJSON(final JSONObject json, ObjectFactory aFactory) {
        Table result = aFactory.createTable();
        List<FeatureObject> features = result.getFeatureList(aFactory);
        MoserObject.fromJSONHelper(result, features, json, aFactory);
        return result;
    }

    /**
     * Adds the given item from column at the given position
     * 
     * @param index position in the list at which the item should be added
     * @param item item to add
     */
    public void addColumnAt(int index, Column item) {
        // Every column insertion goes through this method, so each one is reported under key 197.
        // The position follows the live list's rules, from 0 to size inclusive.
        this.addAtAndNotify(this.getColumn(), index, item, 197, true, false);
    }

    /**
     * Adds the given item from column at the end of the supplied list.
     * 
     * @param item item to add
     */
    public void addColumn(Column item) {
        // Appends by inserting at the current size, so an add at the end notifies exactly like an
        // insert. For example, with 3 columns the new item goes to position 3.
        this.addColumnAt(this.getColumn().size(), item);
    }

    /**
     * Removes the item at position <code>index</code> from the supplied list.
     * 
     * @param index position in the list of the item to remove
     */
    public void removeColumnAt(int index) {
        // Removal by position goes through the same notify helper and key as insertion, so
        // listeners see both directions.
        this.removeAtAndNotify(this.getColumn(), index, 197, true);
    }

    /**
     * Removes <code>item</code> from the supplied list.
     * 
     * @param item item to remove
     */
    public void removeColumn(Column item) {
        // indexOf uses equals and finds only the first match, so one call removes one occurrence.
        // An item that is not present is ignored and nothing is notified.
        int index = this.getColumn().indexOf(item);
        if (index >= 0) {
            this.removeColumnAt(index);
        }
    }

    /**
     * Adds the given item from index at the given position
     * 
     * @param index position in the list at which the item should be added
     * @param item item to add
     */
    public void addIndexAt(int index, Index item) {
        // Index entries are reported under key 198.
        this.addAtAndNotify(this.getIndex(), index, item, 198, true, false);
    }

    /**
     * Adds the given item from index at the end of the supplied list.
     * 
     * @param item item to add
     */
    public void addIndex(Index item) {
        this.addIndexAt(this.getIndex().size(), item);
    }

    /**
     * Removes the item at position <code>index</code> from the supplied list.
     * 
     * @param index position in the list of the item to remove
     */
    public void removeIndexAt(int index) {
        this.removeAtAndNotify(this.getIndex(), index, 198, true);
    }

    /**
     * Removes <code>item</code> from the supplied list.
     * 
     * @param item item to remove
     */
    public void removeIndex(Index item) {
        int index = this.getIndex().indexOf(item);
        if (index >= 0) {
            this.removeIndexAt(index);
        }
    }

    /**
     * Adds the given item from primaryKey at the given position
     * 
     * @param index position in the list at which the item should be added
     * @param item item to add
     */
    public void addPrimaryKeyAt(int index, PrimaryKey item) {
        // Primary keys are reported under key 200, while foreign keys use 199. The keys are not in
        // the same order as the XML propOrder.
        this.addAtAndNotify(this.getPrimaryKey(), index, item, 200, true, false);
    }

    /**
     * Adds the given item from primaryKey at the end of the supplied list.
     * 
     * @param item item to add
     */
    public void addPrimaryKey(PrimaryKey item) {
        this.addPrimaryKeyAt(this.getPrimaryKey().size(), item);
    }

    /**
     * Removes the item at position <code>index</code> from the supplied list.
     * 
     * @param index position in the list of the item to remove
     */
    public void removePrimaryKeyAt(int index) {
        this.removeAtAndNotify(this.getPrimaryKey(), index, 200, true);
    }

    /**
     * Removes <code>item</code> from the supplied list.
     * 
     * @param item item to remove
     */
    public void removePrimaryKey(PrimaryKey item) {
        int index = this.getPrimaryKey().indexOf(item);
        if (index >= 0) {
            this.removePrimaryKeyAt(index);
        }
    }

    /**
     * Adds the given item from foreignKey at the given position
     * 
     * @param index position in the list at which the item should be added
     * @param item item to add
     */
    public void addForeignKeyAt(int index, ForeignKey item) {
        this.addAtAndNotify(this.getForeignKey(), index, item, 199, true, false);
    }

    /**
     * Adds the given item from foreignKey at the end of the supplied list.
     * 
     * @param item item to add
     */
    public void addForeignKey(ForeignKey item) {
        this.addForeignKeyAt(this.getForeignKey().size(), item);
    }

    /**
     * Removes the item at position <code>index</code> from the supplied list.
     * 
     * @param index position in the list of the item to remove
     */
    public void removeForeignKeyAt(int index) {
        this.removeAtAndNotify(this.getForeignKey(), index, 199, true);
    }

    /**
     * Removes <code>item</code> from the supplied list.
     * 
     * @param item item to remove
     */
    public void removeForeignKey(ForeignKey item) {
        int index = this.getForeignKey().indexOf(item);
        if (index >= 0) {
            this.removeForeignKeyAt(index);
        }
    }

    /**
     * Adds the given item from tableItem at the given position
     * 
     * @param index position in the list at which the item should be added
     * @param item item to add
     */
    public void addTableItemAt(int index, TableItemType item) {
        // tableItem uses key 165, which is set apart from the 196 to 200 range used by the other
        // Table features.
        this.addAtAndNotify(this.getTableItem(), index, item, 165, true, false);
    }

    /**
     * Adds the given item from tableItem at the end of the supplied list.
     * 
     * @param item item to add
     */
    public void addTableItem(TableItemType item) {
        this.addTableItemAt(this.getTableItem().size(), item);
    }

    /**
     * Removes the item at position <code>index</code> from the supplied list.
     * 
     * @param index position in the list of the item to remove
     */
    public void removeTableItemAt(int index) {
        this.removeAtAndNotify(this.getTableItem(), index, 165, true);
    }

    /**
     * Removes <code>item</code> from the supplied list.
     * 
     * @param item item to remove
     */
    public void removeTableItem(TableItemType item) {
        int index = this.getTableItem().indexOf(item);
        if (index >= 0) {
            this.removeTableItemAt(index);
        }
    }

    @Override
    public String getObjectType() {
        // Returns the plain type name; fromJSON and the feature keys do not use it.
        return "Table";
    }

    // Own features are listed first, in propOrder, and the inherited ones are appended last. The
    // numeric keys given here must match the cases in set, setList, get and the list methods.
    @Override
    public List<FeatureObject> getFeatureList(ObjectFactory aFactory) {
        List<FeatureObject> result = new ArrayList<FeatureObject>();
        result.add(MoserObject.createFeature(false, true, false, 196, "tableType", TableType.class));
        result.add(MoserObject.createFeature(false, false, false, 61, "numberOfRows", null));
        // With a null factory every element class stays null. Otherwise the class is taken from a
        // freshly created factory object, so a factory that returns subclasses determines the
        // recorded type.
        Class<?> clazz = null;
        if (aFactory != null) {
            clazz = aFactory.createColumn().getClass();
        }

        result.add(MoserObject.createFeature(true, false, true, 197, "column", clazz));
        if (aFactory != null) {
            clazz = aFactory.createIndex().getClass();
        }

        result.add(MoserObject.createFeature(true, false, true, 198, "index", clazz));
        if (aFactory != null) {
            clazz = aFactory.createPrimaryKey().getClass();
        }

        result.add(MoserObject.createFeature(true, false, true, 200, "primaryKey", clazz));
        if (aFactory != null) {
            clazz = aFactory.createForeignKey().getClass();
        }

        result.add(MoserObject.createFeature(true, false, true, 199, "foreignKey", clazz));
        if (aFactory != null) {
            clazz = aFactory.createTableItemType().getClass();
        }

        result.add(MoserObject.createFeature(true, false, true, 165, "tableItem", clazz));
        result.addAll(super.getFeatureList(aFactory));
        return result;
    }

    // Only the two single-valued features 61 and 196 are handled here. List features are replaced
    // through setList, and any other key is passed to the superclass.
    @Override
    public void set(int key, Object value) {
        switch (key) {
            case 61:
                // The cast throws ClassCastException for a value of the wrong type; null passes
                // through and clears the property.
                this.setNumberOfRows(((Long) value) == null ? null : ((Long) value));
                break;
            case 196:
                this.setTableType(((TableType) value) == null ? null : ((TableType) value));
                break;
            default:
                super.set(key, value);
        }
    }

    // Replaces the list field with the given object itself, without copying it and without any
    // notification. The unchecked cast does not verify the element types.
    @SuppressWarnings("unchecked")
    @Override
    protected void setList(int key, Object value) {
        switch (key) {
            case 165:
                this.tableItem = ((List<TableItemType>) value);
                break;
            case 197:
                this.column = ((List<Column>) value);
                break;
            case 198:
                this.index = ((List<Index>) value);
                break;
            case 199:
                this.foreignKey = ((List<ForeignKey>) value);
                break;
            case 200:
                this.primaryKey = ((List<PrimaryKey>) value);
                break;
            default:
                super.setList(key, value);
        }
    }

    // List features are read through the lazy getters, so get never returns null for keys 165 and
    // 197 to 200.
    @Override
    public Object get(int key) {
        switch (key) {
            case 61:
                return this.getNumberOfRows();
            case 165:
                return this.getTableItem();
            case 196:
                return this.getTableType();
            case 197:
                return this.getColumn();
            case 198:
                return this.getIndex();
            case 199:
                return this.getForeignKey();
            case 200:
                return this.getPrimaryKey();
            default:
                return super.get(key);
        }
    }

    // Unlike get, the list keys return the raw fields and may return null. Scalar keys return the
    // same values as get.
    @Override
    public Object basicGet(int key) {
        switch (key) {
            case 61:
                return this.getNumberOfRows();
            case 165:
                return this.basicGetTableItem();
            case 196:
                return this.getTableType();
            case 197:
                return this.basicGetColumn();
            case 198:
                return this.basicGetIndex();
            case 199:
                return this.basicGetForeignKey();
            case 200:
                return this.basicGetPrimaryKey();
            default:
                return super.basicGet(key);
        }
    }

    // The item is cast to the list's element type, so a wrong type fails with ClassCastException
    // before the insertion happens. Keys this class does not know go to the superclass.
    @Override
    public void addAt(int key, int index, Object item) {
        switch (key) {
            case 165:
                this.addTableItemAt(index, (item == null ? null : ((TableItemType) item)));
                break;
            case 197:
                this.addColumnAt(index, (item == null ? null : ((Column) item)));
                break;
            case 198:
                this.addIndexAt(index, (item == null ? null : ((Index) item)));
                break;
            case 199:
                this.addForeignKeyAt(index, (item == null ? null : ((ForeignKey) item)));
                break;
            case 200:
                this.addPrimaryKeyAt(index, (item == null ? null : ((PrimaryKey) item)));
                break;
            default:
                super.addAt(key, index, item);
        }
    }

    // Appends through the typed add methods, so notification happens exactly as for a direct call.
    @Override
    public void add(int key, Object item) {
        switch (key) {
            case 165:
                this.addTableItem((item == null ? null : ((TableItemType) item)));
                break;
            case 197:
                this.addColumn((item == null ? null : ((Column) item)));
                break;
            case 198:
                this.addIndex((item == null ? null : ((Index) item)));
                break;
            case 199:
                this.addForeignKey((item == null ? null : ((ForeignKey) item)));
                break;
            case 200:
                this.addPrimaryKey((item == null ? null : ((PrimaryKey) item)));
                break;
            default:
                super.add(key, item);
        }
    }

    // Scalar keys such as 61 or 196 are not handled here and are passed to the superclass.
    @Override
    public void removeAt(int key, int index) {
        switch (key) {
            case 165:
                this.removeTableItemAt(index);
                break;
            case 197:
                this.removeColumnAt(index);
                break;
            case 198:
                this.removeIndexAt(index);
                break;
            case 199:
                this.removeForeignKeyAt(index);
                break;
            case 200:
                this.removePrimaryKeyAt(index);
                break;
            default:
                super.removeAt(key, index);
        }
    }

    // Removes by equality through the typed remove methods, so an absent item is a no-op.
    @Override
    public void remove(int key, Object item) {
        switch (key) {
            case 165:
                this.removeTableItem((item == null ? null : ((TableItemType) item)));
                break;
            case 197:
                this.removeColumn((item == null ? null : ((Column) item)));
                break;
            case 198:
                this.removeIndex((item == null ? null : ((Index) item)));
                break;
            case 199:
                this.removeForeignKey((item == null ? null : ((ForeignKey) item)));
                break;
            case 200:
                this.removePrimaryKey((item == null ? null : ((PrimaryKey) item)));
                break;
            default:
                super.remove(key, item);
        }
    }
}
