package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for memberType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="memberType">
 *   &lt;complexContent>
 *     &lt;extension base="object">
 *       &lt;sequence>
 *         &lt;element name="members" type="memberType" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element name="dimensionUniqueName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="parentUniqueName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="levelNumber" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *         &lt;element name="levelLabel" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="levelUniqueName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="memberCaption" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="hierarchyUniqueName" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="parentLevel" type="{http://www.w3.org/2001/XMLSchema}long" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "memberType", propOrder = {
    "members", "dimensionUniqueName", "parentUniqueName", "levelNumber",
    "levelLabel", "levelUniqueName", "memberCaption", "hierarchyUniqueName", "parentLevel"
})
public class MemberType extends ObjectType
{

    // Stays null until getMembers is first called, so basicGetMembers can tell a list that was
    // never created from an empty one.
    protected List<MemberType> members;
    protected String dimensionUniqueName;
    protected String parentUniqueName;
    protected Long levelNumber;
    protected String levelLabel;
    protected String levelUniqueName;
    protected String memberCaption;
    protected String hierarchyUniqueName;
    protected Long parentLevel;

    /**
     * Gets the value of the members property.
     *
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the members property.
     *
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMembers().add(newItem);
     * </pre>
     *
     *
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link MemberType }
     *
     *
     */
    public List<MemberType> getMembers() {
        // Lazily creates the list, so callers always get a non-null live list. Creating it sends
        // no notification.
        if (members == null) {
            members = new ArrayList<MemberType>();
        }
        return this.members;
    }

    /**
     * Gets the value of the dimensionUniqueName property.
     *
     * @return
     * possible object is
     * {@link String }
     *
     */
    public String getDimensionUniqueName() {
        return dimensionUniqueName;
    }

    /**
     * Sets the value of the dimensionUniqueName property.
     *
     * @param value
     * allowed object is
     * {@link String }
     *
     */
    public void setDimensionUniqueName(String value) {
        // The old value is captured before the write so that setAndNotify can report both values.
        String oldValue = this.dimensionUniqueName;
        this.dimensionUniqueName = value;
        // 223 is the dimensionUniqueName feature ID. The setters here use IDs 222 to 229, and each
        // must match the ID used in getFeatureList, set, get and basicGet.
        setAndNotify(223, oldValue, value, false, true);
    }

    /**
     * Gets the value of the parentUniqueName property.
     *
     * @return
     * possible object is
     * {@link String }
     *
     */
    public String getParentUniqueName() {
        return parentUniqueName;
    }

    /**
     * Sets the value of the parentUniqueName property.
     *
     * @param value
     * allowed object is
     * {@link String }
     *
     */
    public void setParentUniqueName(String value) {
        String oldValue = this.parentUniqueName;
        this.parentUniqueName = value;
        setAndNotify(224, oldValue, value, false, true);
    }

    /**
     * Gets the value of the levelNumber property.
     *
     * @return
     * possible object is
     * {@link Long }
     *
     */
    public Long getLevelNumber() {
        return levelNumber;
    }

    /**
     * Sets the value of the levelNumber property.
     *
     * @param value
     * allowed object is
     * {@link Long }
     *
     */
    public void setLevelNumber(Long value) {
        // Long, not long, so null means the level number is absent. In set, the (Long) cast lets
        // null through but throws ClassCastException for an Integer.
        Long oldValue = this.levelNumber;
        this.levelNumber = value;
        setAndNotify(226, oldValue, value, false, true);
    }

    /**
     * Gets the value of the levelLabel property.
     *
     * @return
     * possible object is
     * {@link String }
     *
     */
    public String getLevelLabel() {
        return levelLabel;
    }

    /**
     * Sets the value of the levelLabel property.
     *
     * @param value
     * allowed object is
     * {@link String }
     *
     */
    public void setLevelLabel(String value) {
        String oldValue = this.levelLabel;
        this.levelLabel = value;
        setAndNotify(222, oldValue, value, false, true);
    }

    /**
     * Gets the value of the levelUniqueName property.
     *
     * @return
     * possible object is
     * {@link String }
     *
     */
    public String getLevelUniqueName() {
        return levelUniqueName;
    }

    /**
     * Sets the value of the levelUniqueName property.
     *
     * @param value
     * allowed object is
     * {@link String }
     *
     */
    public void setLevelUniqueName(String value) {
        String oldValue = this.levelUniqueName;
        this.levelUniqueName = value;
        setAndNotify(227, oldValue, value, false, true);
    }

    /**
     * Gets the value of the memberCaption property.
     *
     * @return
     * possible object is
     * {@link String }
     *
     */
    public String getMemberCaption() {
        return memberCaption;
    }

    /**
     * Sets the value of the memberCaption property.
     *
     * @param value
     * allowed object is
     * {@link String }
     *
     */
    public void setMemberCaption(String value) {
        String oldValue = this.memberCaption;
        this.memberCaption = value;
        setAndNotify(225, oldValue, value, false, true);
    }

    /**
     * Gets the value of the hierarchyUniqueName property.
     *
     * @return
     * possible object is
     * {@link String }
     *
     */
    public String getHierarchyUniqueName() {
        return hierarchyUniqueName;
    }

    /**
     * Sets the value of the hierarchyUniqueName property.
     *
     * @param value
     * allowed object is
     * {@link String }
     *
     */
    public void setHierarchyUniqueName(String value) {
        String oldValue = this.hierarchyUniqueName;
        this.hierarchyUniqueName = value;
        setAndNotify(229, oldValue, value, false, true);
    }

    /**
     * Gets the value of the parentLevel property.
     *
     * @return
     * possible object is
     * {@link Long }
     *
     */
    public Long getParentLevel() {
        return parentLevel;
    }

    /**
     * Sets the value of the parentLevel property.
     *
     * @param value
     * allowed object is
     * {@link Long }
     *
     */
    public void setParentLevel(Long value) {
        // Nullable like levelNumber. Values arriving through set must be Long instances, not other
        // Number types.
        Long oldValue = this.parentLevel;
        this.parentLevel = value;
        setAndNotify(228, oldValue, value, false, true);
    }

    /*
     * Returns the members list as it is, without creating it when absent.
     */
    public List<MemberType> basicGetMembers() {
        // Returns null when the list was never created. basicGet uses this so that reading the
        // feature does not allocate the list.
        return members;
    }

    public static MemberType fromJSON(JSONObject json, com.ibm.bi.platform.moser.common.generated.metadata.ObjectFactory factory)
    {
        // Creates the instance through the factory, then fills it from the JSON using this class's
        // full feature list.
        MemberType result = factory.createMemberType();
        java.util.List<FeatureObject> featureList = result.getFeatureList(factory);
        fromJSONHelper(result, featureList, json, factory);
        return result;
    }

    public void addMembersAt(int position, MemberType item) {
        // Goes through getMembers so the list exists before the insert. 193 is the members feature
        // ID.
        addAtAndNotify(this.getMembers(), position, item, 193, true, true);
    }

    public void addMembers(MemberType item) {
            // Appends by inserting at the current size, e.g. with 3 members the item goes to
            // position 3.
            addMembersAt(this.getMembers().size(), item);
    }

    public void removeMembersAt(int position) {
            removeAtAndNotify(this.getMembers(), position, 193, true);
    }

    public void removeMembers(MemberType item) {
            // indexOf uses equals, so only the first matching entry is removed. An item that is
            // not in the list is ignored and sends no notification.
            int i = this.getMembers().indexOf(item);
            if (i >= 0)
                removeMembersAt(i);
    }

    /**
     * <p>
     * Returns the type of the object.
     *
     */
    public String getObjectType() {
        return "MemberType";
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ibm.bi.platform.moser.common.generated.metadata.ObjectType#getFeatureList
     * (com.ibm.bi.platform.moser.common.generated.metadata.ObjectFactory)
     */
    public List<FeatureObject> getFeatureList(ObjectFactory factory) {
        List<FeatureObject> featureList = new ArrayList<FeatureObject>();
        // With a null factory, the members feature gets a null class. Otherwise the class comes
        // from an instance the factory creates, so a factory that returns a subclass decides the
        // element class.
        Class<?> clazz = null;
        if (factory != null)
            clazz = factory.createMemberType().getClass();
        // The order here follows the propOrder in the XmlType annotation, not the numeric IDs.
        // Inherited features come last.
        featureList.add(createFeature(true, false, true, 193, "members", clazz));
        featureList.add(createFeature(false, false, false, 223, "dimensionUniqueName", null));
        featureList.add(createFeature(false, false, false, 224, "parentUniqueName", null));
        featureList.add(createFeature(false, false, false, 226, "levelNumber", null));
        featureList.add(createFeature(false, false, false, 222, "levelLabel", null));
        featureList.add(createFeature(false, false, false, 227, "levelUniqueName", null));
        featureList.add(createFeature(false, false, false, 225, "memberCaption", null));
        featureList.add(createFeature(false, false, false, 229, "hierarchyUniqueName", null));
        featureList.add(createFeature(false, false, false, 228, "parentLevel", null));
        featureList.addAll(super.getFeatureList(factory));
        return featureList;
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ibm.bi.platform.moser.common.generated.metadata.ObjectType#set(int,
     * java.lang.Object)
     */
    public void set(int featureID, Object value) {
            // There is no case 193 because members has no plain setter. Whole-list replacement
            // goes through setList, and item changes go through add, addAt, remove and removeAt.
            // Unknown IDs fall through to the superclass.
            switch (featureID) {
                    case 222:
                            setLevelLabel((String) value);
                            break;
                    case 223:
                            setDimensionUniqueName((String) value);
                            break;
                    case 224:
                            setParentUniqueName((String) value);
                            break;
                    case 225:
                            setMemberCaption((String) value);
                            break;
                    case 226:
                            setLevelNumber(((Long) value));
                            break;
                    case 227:
                            setLevelUniqueName((String) value);
                            break;
                    case 228:
                            setParentLevel(((Long) value));
                            break;
                    case 229:
                            setHierarchyUniqueName((String) value);
                            break;
                    default:
                            super.set(featureID, value);
            }
    }
    
    /* (non-Javadoc)
     * @see com.ibm.bi.platform.moser.common.generated.metadata.ObjectType#setList(int, java.lang.Object)
     */
    protected void setList(int featureID, Object value) {
    	switch(featureID) {
    	case 193:
    		// Stores the caller's list itself rather than a copy and sends no notification. The
    		// unchecked cast means a wrong element type only fails when elements are read.
    		members = (List<MemberType>)value;
    		break;
    	default:
    		super.setList(featureID, value);
    	}
    }

    /*
     * (non-Javadoc)
     * @see
     * com.ibm.bi.platform.moser.common.generated.metadata.ObjectType#get(int)
     */
    public Object get(int featureID) {
            switch (featureID) {
                    case 193:
                            // get creates the members list on demand, unlike basicGet, which can
                            // return null.
                            return getMembers();
                    case 222:
                            return getLevelLabel();
                    case 223:
                            return getDimensionUniqueName();
                    case 224:
                            return getParentUniqueName();
                    case 225:
                            return getMemberCaption();
                    case 226:
                            return getLevelNumber();
                    case 227:
                            return getLevelUniqueName();
                    case 228:
                            return getParentLevel();
                    case 229:
                            return getHierarchyUniqueName();
                    default:
                            return super.get(featureID);
            }
    }

    /* (non-Javadoc)
     * @see com.ibm.bi.platform.moser.common.generated.metadata.ObjectType#basicGet(int)
     */
    public Object basicGet(int featureID) {
            switch (featureID) {
                    case 193:
                            return basicGetMembers();
                    case 222:
                            return getLevelLabel();
                    case 223:
                            return getDimensionUniqueName();
                    case 224:
                            return getParentUniqueName();
                    case 225:
                            return getMemberCaption();
                    case 226:
                            return getLevelNumber();
                    case 227:
                            return getLevelUniqueName();
                    case 228:
                            return getParentLevel();
                    case 229:
                            return getHierarchyUniqueName();
                    default:
                            return super.basicGet(featureID);
            }
    }

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ibm.bi.platform.moser.common.generated.metadata.ObjectType#addAt(int,
	 * int, java.lang.Object)
	 */
	public void addAt(int featureID, int position, Object value) {
		switch (featureID) {
		case 193:
			// Values that are not MemberType throw ClassCastException here, while null passes the
			// cast.
			addMembersAt(position, (MemberType) value);
			break;
		default:
			super.addAt(featureID, position, value);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ibm.bi.platform.moser.common.generated.metadata.ObjectType#add(int,
	 * java.lang.Object)
	 */
	public void add(int featureID, Object value) {
		switch (featureID) {
		case 193:
			// Appends at the end of the members list.
			addMembers((MemberType) value);
			break;
		default:
			super.add(featureID, value);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ibm.bi.platform.moser.common.generated.metadata.ObjectType#removeAt(
	 * int, int)
	 */
	public void removeAt(int featureID, int position) {
		switch (featureID) {
		case 193:
			removeMembersAt(position);
			break;
		default:
			super.removeAt(featureID, position);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.ibm.bi.platform.moser.common.generated.metadata.ObjectType#remove(int
	 * , java.lang.Object)
	 */
	public void remove(int featureID, Object item) {
		switch (featureID) {
		case 193:
			// An item that is not a member is ignored. A value that is not MemberType throws
			// ClassCastException.
			removeMembers((MemberType) item);
			break;
		default:
			super.remove(featureID, item);
		}
	}
}
