package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for tableItemType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "tableItemType", propOrder = { "column", "struct", "multiset" })
public class TableItemType extends MoserObject {

    // Three independent single-valued references. The setters do not clear one property when
    // another is set, so more than one can be non-null.
    protected Column column;

    protected Struct struct;

    protected Multiset multiset;

    /**
     * Gets the value of the column property.
     * 
     * @return possible object is {@link Column }
     * 
     */
    public Column getColumn() {
        return this.column;
    }

    /**
     * Sets the value of the column property.
     * 
     * @param value
     *            allowed object is {@link Column }
     * 
     */
    public void setColumn(Column value) {
        Column oldValue = this.column;
        this.column = value;
        // Key 197 is the same number that Table uses for its column list; the numbering is shared
        // across types.
        setAndNotify(197, oldValue, value, true, false);
    }

    /**
     * Gets the value of the struct property.
     * 
     * @return possible object is {@link Struct }
     * 
     */
    public Struct getStruct() {
        return this.struct;
    }

    /**
     * Sets the value of the struct property.
     * 
     * @param value
     *            allowed object is {@link Struct }
     * 
     */
    public void setStruct(Struct value) {
        Struct oldValue = this.struct;
        this.struct = value;
        setAndNotify(201, oldValue, value, true, false);
    }

    /**
     * Gets the value of the multiset property.
     * 
     * @return possible object is {@link Multiset }
     * 
     */
    public Multiset getMultiset() {
        return this.multiset;
    }

    /**
     * Sets the value of the multiset property.
     * 
     * @param value
     *            allowed object is {@link Multiset }
     * 
     */
    public void setMultiset(Multiset value) {
        Multiset oldValue = this.multiset;
        this.multiset = value;
        setAndNotify(202, oldValue, value, true, false);
    }

    // aFactory must be non-null; the features come from the created instance.
    public static TableItemType fromJSON(final JSONObject json, ObjectFactory aFactory) {
        TableItemType result = aFactory.createTableItemType();
        List<FeatureObject> features = result.getFeatureList(aFactory);
        MoserObject.fromJSONHelper(result, features, json, aFactory);
        return result;
    }

    @Override
    public String getObjectType() {
        return "TableItemType";
    }

    @Override
    public List<FeatureObject> getFeatureList(ObjectFactory aFactory) {
        List<FeatureObject> result = new ArrayList<FeatureObject>();
        // clazz stays null for all three features when no factory is given.
        Class<?> clazz = null;
        if (aFactory != null) {
            clazz = aFactory.createColumn().getClass();
        }

        result.add(MoserObject.createFeature(false, false, true, 197, "column", clazz));
        if (aFactory != null) {
            clazz = aFactory.createStruct().getClass();
        }

        result.add(MoserObject.createFeature(false, false, true, 201, "struct", clazz));
        if (aFactory != null) {
            clazz = aFactory.createMultiset().getClass();
        }

        result.add(MoserObject.createFeature(false, false, true, 202, "multiset", clazz));
        result.addAll(super.getFeatureList(aFactory));
        return result;
    }

    // Unknown keys throw instead of being delegated to MoserObject. Inherited features listed by
    // getFeatureList can therefore not be set through this method.
    @Override
    public void set(int key, Object value) {
        switch (key) {
            case 197:
                this.setColumn(((Column) value) == null ? null : ((Column) value));
                return;
            case 201:
                this.setStruct(((Struct) value) == null ? null : ((Struct) value));
                return;
            case 202:
                this.setMultiset(((Multiset) value) == null ? null : ((Multiset) value));
                return;
            default:
                throw new RuntimeException((("The feature " + key) + " is not valid."));
        }
    }

    // Like set, every key other than 197, 201 and 202 throws a RuntimeException naming the key.
    @Override
    public Object get(int key) {
        switch (key) {
            case 197:
                return this.getColumn();
            case 201:
                return this.getStruct();
            case 202:
                return this.getMultiset();
            default:
                throw new RuntimeException((("The feature " + key) + " is not valid."));
        }
    }

    // There are no list features here, so basicGet returns the same values as get.
    @Override
    public Object basicGet(int key) {
        switch (key) {
            case 197:
                return this.getColumn();
            case 201:
                return this.getStruct();
            case 202:
                return this.getMultiset();
            default:
                throw new RuntimeException((("The feature " + key) + " is not valid."));
        }
    }
}
