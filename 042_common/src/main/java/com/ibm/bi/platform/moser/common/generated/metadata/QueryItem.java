/*
 * Holds a query item's minimum and maximum values, distinct and null counts, ordering and
 * hierarchy flags and root member, plus three lists (concepts, calculated members, members), and
 * exposes them through typed accessors and through integer feature IDs. Each typed setter keeps
 * the old value and reports the change to setAndNotify under its ID. The list add and remove
 * methods go through addAtAndNotify and removeAtAndNotify under the list's ID. getFeatureList
 * describes the same IDs to MoserObject.fromJSONHelper, which fromJSON uses to fill a fresh
 * instance, and the set, get, basicGet, add and remove switches route each ID to the matching
 * typed method, passing unknown IDs to BaseQueryItemType.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for the queryItem element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "concepts", "minimumValue", "maximumValue", "numberOfDistinctValues", "numberOfNullValues", "orderedValues", "hierarchyHasMultipleRoots", "calculatedMember", "rootMember", "members" })
@XmlRootElement(name = "queryItem")
public class QueryItem extends BaseQueryItemType {

    // Creates the list on first call, so callers can add to the returned list at once;
    // basicGetConcepts reads the field without this step and may give null.
    public List<String> getConcepts() {
        if (concepts == null) {
            concepts = new ArrayList<String>();
        }
        return this.concepts;
    }

    public String getMinimumValue() {
        return minimumValue;
    }

    // The old value is read before the assignment so setAndNotify gets both; 188 is the ID that
    // getFeatureList, set, get and basicGet also use for this field, so changing it here means
    // changing it in all of them.
    public void setMinimumValue(String value) {
        String oldValue = minimumValue;
        minimumValue = value;
        setAndNotify(188, oldValue, value, false, true);
    }

    public String getMaximumValue() {
        return maximumValue;
    }

    public void setMaximumValue(String value) {
        String oldValue = maximumValue;
        this.maximumValue = value;
        setAndNotify(195, oldValue, value, false, true);
    }

    public String getNumberOfDistinctValues() {
        return numberOfDistinctValues;
    }

    public void setNumberOfDistinctValues(String value) {
        String oldValue = numberOfDistinctValues;
        this.numberOfDistinctValues = value;
        setAndNotify(69, oldValue, value, false, true);
    }

    public String getNumberOfNullValues() {
        return numberOfNullValues;
    }

    public void setNumberOfNullValues(String value) {
        String oldValue = numberOfNullValues;
        this.numberOfNullValues = value;
        setAndNotify(189, oldValue, value, false, true);
    }

    // A boxed Boolean, so null (never set) is a third state apart from true and false;
    // isHierarchyHasMultipleRoots works the same way.
    public Boolean isOrderedValues() {
        return orderedValues;
    }

    public void setOrderedValues(Boolean value) {
        Boolean oldValue = orderedValues;
        this.orderedValues = value;
        setAndNotify(194, oldValue, value, false, true);
    }

    public Boolean isHierarchyHasMultipleRoots() {
        return hierarchyHasMultipleRoots;
    }

    public void setHierarchyHasMultipleRoots(Boolean value) {
        Boolean oldValue = hierarchyHasMultipleRoots;
        this.hierarchyHasMultipleRoots = value;
        setAndNotify(192, oldValue, value, false, true);
    }

    // Same lazy creation as getConcepts, so this never returns null and the empty list it makes
    // stays in the field.
    public List<CalculatedMemberType> getCalculatedMember() {
        if (calculatedMember == null) {
            calculatedMember = new ArrayList<CalculatedMemberType>();
        }
        return this.calculatedMember;
    }

    public String getRootMember() {
        return rootMember;
    }

    public void setRootMember(String value) {
        String oldValue = rootMember;
        this.rootMember = value;
        setAndNotify(190, oldValue, value, false, true);
    }

    public List<MemberType> getMembers() {
        if (members == null) {
            members = new ArrayList<MemberType>();
        }
        return this.members;
    }

    // Returns the raw field, which stays null until a lazy getter, setList or an add fills it;
    // basicGet uses these so that reading through it never allocates a list.
    public List<String> basicGetConcepts() {
        return concepts;
    }

    public List<CalculatedMemberType> basicGetCalculatedMember() {
        return calculatedMember;
    }

    public List<MemberType> basicGetMembers() {
        return members;
    }

    /**
     * Construct a QueryItem from a JSONObject.
     *
     * @param jsonObject - JSONObject with all the data to create a QueryItem.
     * @param factory - ObjectFactory to create QueryItem.
     * @return QueryItem that was created/initialized.
     */
    public static QueryItem fromJSON(JSONObject jsonObject, ObjectFactory factory) {
        // Create QueryItem to be populated.
        QueryItem queryItem = factory.createQueryItem();
        // Get the FeatureList of QueryItem for setting its fields.
        @SuppressWarnings("unchecked")
        List<FeatureObject> featureList = queryItem.getFeatureList(factory);
        // Recursively (if necessary) initialize fields of the queryItem.
        MoserObject.fromJSONHelper(queryItem, featureList, jsonObject, factory);

        // The instance returned is the one the factory made, filled in place by fromJSONHelper;
        // the factory is dereferenced at the first step, so it must not be null.
        return queryItem;
    }

    // Goes through getConcepts so that a null field becomes an empty list before addAtAndNotify
    // gets it.
    public void addConceptsAt(int pos, String feature) {
        addAtAndNotify(this.getConcepts(), pos, feature, 191, false, false);
    }

    // Appends by inserting at the current size: with concepts ["a","b"], the new entry goes to
    // position 2.
    public void addConcepts(String feature) {
        addConceptsAt(this.getConcepts().size(), feature);
    }

    public void removeConceptsAt(int pos) {
        removeAtAndNotify(this.getConcepts(), pos, 191, false);
    }

    // Removes only the first equal entry that indexOf finds: with ["a","b","a"],
    // removeConcepts("a") removes position 0 and leaves ["b","a"]; an absent value leaves the list
    // as it is and no remove call is made.
    public void removeConcepts(String feature) {
        int index = this.getConcepts().indexOf(feature);
        if (index >= 0) {
            removeConceptsAt(index);
        }
    }

    public void addCalculatedMemberAt(int pos, CalculatedMemberType calculatedMemberType) {
        addAtAndNotify(this.getCalculatedMember(), pos, calculatedMemberType, 72, true, true);
    }

    public void addCalculatedMember(CalculatedMemberType calculatedMemberType) {
        addCalculatedMemberAt(this.getCalculatedMember().size(), calculatedMemberType);
    }

    public void removeCalculatedMemberAt(int pos) {
        removeAtAndNotify(this.getCalculatedMember(), pos, 72, true);
    }

    // indexOf compares with equals, so the first element equal to the argument is removed, which
    // need not be the same instance.
    public void removeCalculatedMember(CalculatedMemberType calculatedMemberType) {
        int index = this.getCalculatedMember().indexOf(calculatedMemberType);
        if (index >= 0) {
            removeCalculatedMemberAt(index);
        }
    }

    public void addMembersAt(int pos, MemberType memberType) {
        addAtAndNotify(this.getMembers(), pos, memberType, 193, true, true);
    }

    public void addMembers(MemberType memberType) {
        addMembersAt(this.getMembers().size(), memberType);
    }

    public void removeMembersAt(int pos) {
        removeAtAndNotify(this.getMembers(), pos, 193, true);
    }

    public void removeMembers(MemberType memberType) {
        int index = this.getMembers().indexOf(memberType);
        if (index >= 0) {
            removeMembersAt(index);
        }
    }

    public String getObjectType() {
        return "QueryItem";
    }

    @SuppressWarnings("unchecked")
    public List<FeatureObject> getFeatureList(ObjectFactory factory) {
        // A new list is built on each call, with this class's features first and those of
        // BaseQueryItemType appended at the end.
        List<FeatureObject> featureList = new ArrayList<FeatureObject>();
        Class<?> clazz = null;

        // The first createFeature flag is true for the three list features (concepts,
        // calculatedMember, members) and false for the scalar ones; the third is true only for the
        // two features whose elements are model objects, which are also the only ones given an
        // element class.
        featureList.add(createFeature(true, false, false, 191, "concepts", clazz));
        featureList.add(createFeature(false, false, false, 188, "minimumValue", clazz));
        featureList.add(createFeature(false, false, false, 195, "maximumValue", clazz));
        featureList.add(createFeature(false, false, false, 69, "numberOfDistinctValues", clazz));
        featureList.add(createFeature(false, false, false, 189, "numberOfNullValues", clazz));
        featureList.add(createFeature(false, false, false, 194, "orderedValues", clazz));
        featureList.add(createFeature(false, false, false, 192, "hierarchyHasMultipleRoots", clazz));

        // Reset before each lookup so a class found for one feature is not carried into the next;
        // with a null factory the element class stays null.
        clazz = null;
        if (factory != null) {
            // A throwaway instance is made only to read its runtime class, so the class is
            // whatever type the factory builds.
            clazz = factory.createCalculatedMemberType().getClass();
        }
        featureList.add(createFeature(true, false, true, 72, "calculatedMember", clazz));
        featureList.add(createFeature(false, false, false, 190, "rootMember", null));
        clazz = null;
        if (factory != null) {
            clazz = factory.createMemberType().getClass();
        }
        featureList.add(createFeature(true, false, true, 193, "members", clazz));
        featureList.addAll(super.getFeatureList(factory));

        return featureList;
    }

    @SuppressWarnings("unchecked")
    public void set(int featureID, Object value) {
        // Handles only the scalar features; the list IDs 191, 72 and 193 are not matched and fall
        // to super.set. A value of the wrong type throws ClassCastException at the cast, while
        // null passes through.
        switch (featureID)
        {
            case 188:
                setMinimumValue((String)value);
                break;
            case 195:
                setMaximumValue((String)value);
                break;
            case 69:
                setNumberOfDistinctValues((String)value);
                break;
            case 189:
                setNumberOfNullValues((String)value);
                break;
            case 194:
                setOrderedValues((Boolean)value);
                break;
            case 192:
                setHierarchyHasMultipleRoots((Boolean)value);
                break;
            case 190:
                setRootMember((String)value);
                break;
            default:
                super.set(featureID, value);
                break;
        }
    }

    @SuppressWarnings("unchecked")
    protected void setList(int featureID, Object value) {
        // Replaces the whole list reference with the given object, with no setAndNotify call,
        // unlike the add and remove paths.
        switch (featureID)
        {
            case 191:
                concepts = (List<String>)value;
                break;
            case 72:
                calculatedMember = (List<CalculatedMemberType>)value;
                break;
            case 193:
                members = (List<MemberType>)value;
                break;
            default:
                super.setList(featureID, value);
                break;
        }
    }

    @SuppressWarnings("unchecked")
    public Object get(int featureID) {
        // List IDs are served by the lazy getters, so get never returns null for 191, 72 or 193.
        switch (featureID)
        {
            case 191:
                return getConcepts();
            case 188:
                return getMinimumValue();
            case 195:
                return getMaximumValue();
            case 69:
                return getNumberOfDistinctValues();
            case 189:
                return getNumberOfNullValues();
            case 194:
                return isOrderedValues();
            case 192:
                return isHierarchyHasMultipleRoots();
            case 72:
                return getCalculatedMember();
            case 190:
                return getRootMember();
            case 193:
                return getMembers();
            default:
                return super.get(featureID);
        }
    }

    @SuppressWarnings("unchecked")
    public Object basicGet(int featureID) {
        // Same mapping as get, except that the three list IDs read the raw fields, which may be
        // null.
        switch (featureID)
        {
            case 191:
                return basicGetConcepts();
            case 188:
                return getMinimumValue();
            case 195:
                return getMaximumValue();
            case 69:
                return getNumberOfDistinctValues();
            case 189:
                return getNumberOfNullValues();
            case 194:
                return isOrderedValues();
            case 192:
                return isHierarchyHasMultipleRoots();
            case 72:
                return basicGetCalculatedMember();
            case 190:
                return getRootMember();
            case 193:
                return basicGetMembers();
            default:
                return super.basicGet(featureID);
        }
    }

    @SuppressWarnings("unchecked")
    public void addAt(int featureID, int atPosition, Object value) {
        // Only the list features are dispatched; any other ID, including this class's scalar ones,
        // goes to super.addAt.
        switch (featureID)
        {
            case 191:
                addConceptsAt(atPosition, (String)value);
                break;
            case 72:
                addCalculatedMemberAt(atPosition, (CalculatedMemberType)value);
                break;
            case 193:
                addMembersAt(atPosition, (MemberType)value);
                break;
            default:
                super.addAt(featureID, atPosition, value);
                break;
        }
    }

    @SuppressWarnings("unchecked")
    public void add(int featureID, Object value) {
        // Appends through the typed add methods, so the position is the list's current size.
        switch (featureID)
        {
            case 191:
                addConcepts((String)value);
                break;
            case 72:
                addCalculatedMember((CalculatedMemberType)value);
                break;
            case 193:
                addMembers((MemberType)value);
                break;
            default:
                super.add(featureID, value);
                break;
        }
    }

    @SuppressWarnings("unchecked")
    public void removeAt(int featureID, int atPosition) {
        switch (featureID)
        {
            case 191:
                removeConceptsAt(atPosition);
                break;
            case 72:
                removeCalculatedMemberAt(atPosition);
                break;
            case 193:
                removeMembersAt(atPosition);
                break;
            default:
                super.removeAt(featureID, atPosition);
                break;
        }
    }

    @SuppressWarnings("unchecked")
    public void remove(int featureID, Object value) {
        // Removes the first equal element, or does nothing when the value is absent.
        switch (featureID)
        {
            case 191:
                removeConcepts((String)value);
                break;
            case 72:
                removeCalculatedMember((CalculatedMemberType)value);
                break;
            case 193:
                removeMembers((MemberType)value);
                break;
            default:
                super.remove(featureID, value);
                break;
        }
    }

    // The field order matches propOrder in the XmlType annotation; with FIELD access JAXB binds
    // these fields directly rather than through the accessors.
    protected List<String> concepts;
    protected String minimumValue;
    protected String maximumValue;
    protected String numberOfDistinctValues;
    protected String numberOfNullValues;
    protected Boolean orderedValues;
    protected Boolean hierarchyHasMultipleRoots;
    protected List<CalculatedMemberType> calculatedMember;
    protected String rootMember;
    protected List<MemberType> members;
}
