/*
 * Holds an ordered list of split rules and exposes it two ways: through typed list methods, and
 * through generic get, add and remove methods keyed by feature id 84. getFeatureList registers
 * that same id for fromJSON. getSplitRules creates the list on first read, while
 * basicGetSplitRules and basicGet return it as it is, possibly null. Unlike the sort list, adding
 * a rule makes no propertyOverrideForFacetType call.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "splitConfig", propOrder = {
    "splitRules"
})
public class SplitConfig
    extends MoserObject
{

    // Not marked required, so a config may hold no rules; stays null until first read through
    // getSplitRules or assigned by setList.
    protected List<SplitRule> splitRules;

    public List<SplitRule> getSplitRules() {
        if (splitRules == null) {
            splitRules = new ArrayList<SplitRule>();
        }
        return this.splitRules;
    }

    public List<SplitRule> basicGetSplitRules() {
        return splitRules;
    }

    public static SplitConfig fromJSON(JSONObject json, ObjectFactory objectFactory) {
        SplitConfig obj = ((SplitConfig) objectFactory.createSplitConfig());
        List<FeatureObject> featureList = obj.getFeatureList(objectFactory);
        fromJSONHelper(obj, featureList, json, objectFactory);
        return obj;
    }

    // Uses feature id 84, the same id the generic switches and getFeatureList use; changing it in
    // one place without the others breaks dispatch by id.
    public void addSplitRulesAt(int index, SplitRule aSplitRule) {
        addAtAndNotify(getSplitRules(), index, aSplitRule, 84, true, false);
    }

    // Appends by passing the current size: with three rules present, the new one lands at index 3.
    public void addSplitRules(SplitRule aSplitRule) {
        addSplitRulesAt(getSplitRules().size(), aSplitRule);
    }

    public void removeSplitRulesAt(int index) {
        removeAtAndNotify(getSplitRules(), index, 84, true);
    }

    // Removes only the first rule equal to the argument; a rule that is not present is ignored.
    public void removeSplitRules(SplitRule aSplitRule) {
        int idx = getSplitRules().indexOf(aSplitRule);
        if (idx >= 0) {
            removeSplitRulesAt(idx);
        }
    }

    public String getObjectType() {
        return "SplitConfig";
    }

    // Feature 84 goes first, ahead of the inherited features. Its element class is read off a
    // factory-made SplitRule and left null when no factory is given.
    public List<FeatureObject> getFeatureList(ObjectFactory objectFactory) {
        List<FeatureObject> featureList = new ArrayList<FeatureObject>();
        Class<?> type = null;
        if (objectFactory!= null) {
            type = objectFactory.createSplitRule().getClass();
        }
        featureList.add(createFeature(true, false, true, 84, "splitRules", type));
        featureList.addAll(super.getFeatureList(objectFactory));
        return featureList;
    }

    // Every id throws because the config has no scalar feature; the list is replaced through
    // setList.
    public void set(int featureID, Object value) {
        switch (featureID) {
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }

    // Assigns the given list directly after an unchecked cast, without calling addAtAndNotify for
    // its elements.
    protected void setList(int featureID, Object value) {
        switch (featureID) {
            case 84:
                splitRules = (List<SplitRule> ) value;
                return ;
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }

    // Creates the list when needed, unlike basicGet, which may return null.
    public Object get(int featureID) {
        switch (featureID) {
            case 84:
                return getSplitRules();
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }

    public Object basicGet(int featureID) {
        switch (featureID) {
            case 84:
                return basicGetSplitRules();
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }

    // value must be a SplitRule, or the cast throws before anything is added.
    public void addAt(int featureID, int index, Object value) {
        switch (featureID) {
            case 84:
                addSplitRulesAt(index, ((SplitRule) value));
                return ;
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }

    public void add(int featureID, Object value) {
        switch (featureID) {
            case 84:
                addSplitRules(((SplitRule) value));
                return ;
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }

    public void removeAt(int featureID, int index) {
        switch (featureID) {
            case 84:
                removeSplitRulesAt(index);
                return ;
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }

    public void remove(int featureID, Object value) {
        switch (featureID) {
            case 84:
                removeSplitRules(((SplitRule) value));
                return ;
            default:
                throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }

}
