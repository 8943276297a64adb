/*
 * Describes one split rule as six string properties: a datatype, a column name pattern, three
 * required lookup fields and a join relationship. Each setter stores the new value and passes the
 * old and new values to the inherited setAndNotify under its own feature id, from 63 to 68. The
 * generic set, get and basicGet switch on those ids and call the typed accessors. getFeatureList
 * registers the same ids so that fromJSON can fill a factory-made instance.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "splitRule", propOrder = {
    "datatype",
    "columnNamePattern",
    "lookupModule",
    "lookupTableId",
    "lookupColumnId",
    "joinRelationship"
})
public class SplitRule
    extends MoserObject
    
{

    protected String datatype;
    protected String columnNamePattern;
    // Required in the XML schema but, like the other fields, null on a new object until set.
    @XmlElement(required = true)
    protected String lookupModule;
    @XmlElement(required = true)
    protected String lookupTableId;
    @XmlElement(required = true)
    protected String lookupColumnId;
    protected String joinRelationship;

    public String getDatatype() {
        return datatype;
    }

    // Reads the old value before assigning so that setAndNotify receives both; no check is made
    // that they differ.
    public void setDatatype(String datatype) {
        String oldValue = this.datatype;
        this.datatype = datatype;
        setAndNotify(64, oldValue, datatype, false, false);
    }

    public String getColumnNamePattern() {
        return columnNamePattern;
    }

    public void setColumnNamePattern(String columnNamePattern) {
        String oldValue = this.columnNamePattern;
        this.columnNamePattern = columnNamePattern;
        setAndNotify(65, oldValue, columnNamePattern, false, false);
    }

    public String getLookupModule() {
        return lookupModule;
    }

    public void setLookupModule(String lookupModule) {
        String oldValue = this.lookupModule;
        this.lookupModule = lookupModule;
        setAndNotify(66, oldValue, lookupModule, false, false);
    }

    public String getLookupTableId() {
        return lookupTableId;
    }

    // Uses id 63, the lowest of the six, although this field is declared fourth; the id must match
    // case 63 in set, get and basicGet and the entry in getFeatureList.
    public void setLookupTableId(String lookupTableId) {
        String oldValue = this.lookupTableId;
        this.lookupTableId = lookupTableId;
        setAndNotify(63, oldValue, lookupTableId, false, false);
    }

    public String getLookupColumnId() {
        return lookupColumnId;
    }

    public void setLookupColumnId(String lookupColumnId) {
        String oldValue = this.lookupColumnId;
        this.lookupColumnId = lookupColumnId;
        setAndNotify(67, oldValue, lookupColumnId, false, false);
    }

    public String getJoinRelationship() {
        return joinRelationship;
    }

    public void setJoinRelationship(String joinRelationship) {
        String oldValue = this.joinRelationship;
        this.joinRelationship = joinRelationship;
        setAndNotify(68, oldValue, joinRelationship, false, false);
    }
    
    
    
    // Builds through the factory, so whatever instance it returns is the one fromJSONHelper fills,
    // using the six string features from getFeatureList.
    public static SplitRule fromJSON(JSONObject json, ObjectFactory objectFactory) {
        SplitRule obj = ((SplitRule) objectFactory.createSplitRule());
        List<FeatureObject> featureList = obj.getFeatureList(objectFactory);
        fromJSONHelper(obj, featureList, json, objectFactory);
        return obj;
    }

    public String getObjectType() {
        return "SplitRule";
    }

    // All six are registered with no type class, as plain strings, in declaration order rather
    // than id order, and are followed by the inherited features.
    public List<FeatureObject> getFeatureList(ObjectFactory objectFactory) {
        List<FeatureObject> featureList = new ArrayList<FeatureObject>();
        featureList.add(createFeature(false, false, false, 64, "datatype", null));
        featureList.add(createFeature(false, false, false, 65, "columnNamePattern", null));
        featureList.add(createFeature(false, false, false, 66, "lookupModule", null));
        featureList.add(createFeature(false, false, false, 63, "lookupTableId", null));
        featureList.add(createFeature(false, false, false, 67, "lookupColumnId", null));
        featureList.add(createFeature(false, false, false, 68, "joinRelationship", null));
        featureList.addAll(super.getFeatureList(objectFactory));
        return featureList;
    }

    // Cases run in id order from 63 to 68, and each goes through its typed setter so setAndNotify
    // runs. A non-String value throws ClassCastException, while null passes the cast and clears
    // the field.
    public void set(int featureID, Object value) {
        switch (featureID) {
            case 63:
                setLookupTableId(((String) value));
                break;
            case 64:
                setDatatype(((String) value));
                break;
            case 65:
                setColumnNamePattern(((String) value));
                break;
            case 66:
                setLookupModule(((String) value));
                break;
            case 67:
                setLookupColumnId(((String) value));
                break;
            case 68:
                setJoinRelationship(((String) value));
                break;
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }

    public Object get(int featureID) {
        switch (featureID) {
            case 63:
                return getLookupTableId();
            case 64:
                return getDatatype();
            case 65:
                return getColumnNamePattern();
            case 66:
                return getLookupModule();
            case 67:
                return getLookupColumnId();
            case 68:
                return getJoinRelationship();
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }

    // Same as get, since no field here is created lazily.
    public Object basicGet(int featureID) {
        switch (featureID) {
            case 63:
                return getLookupTableId();
            case 64:
                return getDatatype();
            case 65:
                return getColumnNamePattern();
            case 66:
                return getLookupModule();
            case 67:
                return getLookupColumnId();
            case 68:
                return getJoinRelationship();
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
            
    }
}
