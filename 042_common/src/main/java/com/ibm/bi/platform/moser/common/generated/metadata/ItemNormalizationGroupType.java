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
 * This describes a logical relation of a group of items.
 * 
 * <p>Java class for itemNormalizationGroupType complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "itemNormalizationGroupType", propOrder = {
    "parentGroupRef",
    "cardinality",
    "key",
    "attribute"
})
public class ItemNormalizationGroupType
    extends ObjectType
{

    // This stays null until getParentGroupRef is first called, setList assigns it, or
    // unmarshalling fills it. basicGetParentGroupRef and basicGet expose that null state.
    protected List<String> parentGroupRef;
    
    // JAXB applies the schema default "many" only while reading XML. An instance built in Java
    // keeps a null cardinality until setCardinality is called.
    @XmlElement(required = true, defaultValue = "many")
    @XmlSchemaType(name = "NMTOKEN")
    protected CardinalityEnum cardinality;
    protected Key key;
    // This follows the same lazy-null rule as parentGroupRef. Every accessor for this list uses ID
    // 212.
    protected List<Attribute> attribute;

    /**
	 * Gets the value for the parentGroupRef feature.
	 * To modify the feature, act on the returned List.
	 * 
	 * Gets the value of the parentGroupRef property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the parentGroupRef property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getParentGroupRef().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
	 * 
	 */
	public List<String> getParentGroupRef() {
		// Because the list is created on first read, callers never get null here. After this call,
		// basicGetParentGroupRef can no longer tell "never set" apart from "empty".
		if (parentGroupRef == null) {
			parentGroupRef = new ArrayList<String>();
		}
		return parentGroupRef;
	}

    /**
	 * Gets the value for the cardinality feature. 
	 * 
	 * 
	 * 
	 * @return
	 *     possible object is
	 *     {@link CardinalityEnum }
	 *     
	 */
	public CardinalityEnum getCardinality() {
		return cardinality;
	}

	/**
	 * Sets the value for the cardinality feature. 
	 * 
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link CardinalityEnum }
	 *     
	 */
	public void setCardinality(CardinalityEnum value) {
		// The old value is captured before assignment so that setAndNotify receives both sides of
		// the change; the field already holds the new value when it runs.
		CardinalityEnum oldValue = cardinality;
		cardinality = value;
		setAndNotify(213, oldValue, value, false, true);
	}

	/**
	 * Gets the value for the key feature.
	 * 
	 * 
	 * 
	 * @return
	 *     possible object is
	 *     {@link Key }
	 *     
	 */
	public Key getKey() {
		return key;
	}

	/**
	 * Sets the value for the key feature.
	 * 
	 * 
	 * @param value
	 *     allowed object is
	 *     {@link Key }
	 *     
	 */
	public void setKey(Key value) {
		Key oldValue = key;
		key = value;
		// The flag after the value is true here and false in setCardinality. In each case it
		// matches the third createFeature argument for the same ID, and addAtAndNotify and
		// removeAtAndNotify follow the same pairing for 211 and 212, so keep these in step when a
		// feature changes.
		setAndNotify(147, oldValue, value, true, true);
	}

    /**
	 * Gets the value for the attribute feature.
	 * To modify the feature, act on the returned List.
	 * 
	 * Gets the value of the attribute property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the attribute property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getAttribute().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ItemNormalizationGroupType.Attribute }
     * 
	 * 
	 */
	public List<ItemNormalizationGroupType.Attribute> getAttribute() {
		if (attribute == null) {
			attribute = new ArrayList<ItemNormalizationGroupType.Attribute>();
		}
		return attribute;
	}
	
	/**
	 * Returns the value of the 'Parent Group Ref' reference list without creating it.
	 * The list contents are of type {@link String}.
	 * @return the value of the 'Parent Group Ref' reference list, possibly null.
	 */
	public List<String> basicGetParentGroupRef() {
		return parentGroupRef;
	}

	/**
	 * Returns the value of the 'Attribute' reference list without creating it.
	 * The list contents are of type {@link ItemNormalizationGroupType.Attribute}.
	 * @return the value of the 'Attribute' reference list, possibly null.
	 */
	public List<ItemNormalizationGroupType.Attribute> basicGetAttribute() {
		return attribute;
	}
	
	/**
     * Return the model specific representation of an ItemNormalizationGroupType.
     * @param json The JSON object to be converted.
     * @param factory The ObjectFactory for model specific objects.
     * @return The model representation of an ItemNormalizationGroupType
     */
	public static ItemNormalizationGroupType fromJSON(JSONObject json, ObjectFactory factory) {
        ItemNormalizationGroupType itemNormalizationGroupType = factory.createItemNormalizationGroupType();
        // The feature list is built from the same factory that created the instance, so the helper
        // sees the factory's Key and Attribute classes when it builds nested values.
        List<FeatureObject> featureList = itemNormalizationGroupType.getFeatureList(factory);
        fromJSONHelper(itemNormalizationGroupType, featureList, json, factory);
        return itemNormalizationGroupType;
	}

	/**
	 * Adds a value to the 'Parent Group Ref' reference list.
     * @param index The index at which the value will be inserted.
	 * @param parentGroupRef The value to be added to the 'Parent Group Ref' reference list.
	 */
	public void addParentGroupRefAt(int index, String parentGroupRef) {
		// The index is passed through unchecked. getParentGroupRef runs first, so an unset feature
		// is treated as an empty list.
		addAtAndNotify(getParentGroupRef(), index, parentGroupRef, 211, false, false);
	}

	/**
	 * Adds a value to the 'Parent Group Ref' reference list.
	 * @param parentGroupRef The value to be added to the 'Parent Group Ref' reference list.
	 */
	public void addParentGroupRef(String parentGroupRef) {
		// The current size is used as the index, so the value is appended. For example, a list of
		// 3 refs gets the new one at index 3.
		addParentGroupRefAt(getParentGroupRef().size(), parentGroupRef);
	}

	/**
	 * Removes a value from the 'Parent Group Ref' reference list.
     * @param index The index of the value to be removed.
     */
	public void removeParentGroupRefAt(int index) {
		removeAtAndNotify(getParentGroupRef(), index, 211, false);
	}

	/**
	 * Removes a value from the 'Parent Group Ref' reference list.
	 * @param parentGroupRef The value to be removed from the 'Parent Group Ref' reference list.
	 */
	public void removeParentGroupRef(String parentGroupRef) {
		// indexOf matches by equals, so with duplicate entries only the first is removed. A value
		// not in the list is ignored without any notification, but calling this on an unset list
		// still leaves an empty list behind.
		int index = getParentGroupRef().indexOf(parentGroupRef);
		if (index >= 0) {
			removeParentGroupRefAt(index);
		}
	}

	/**
	 * Adds a value to the 'Attribute' reference list.
     * @param index The index at which the value will be inserted.
	 * @param attribute The value to be added to the 'Attribute' reference list.
	 */
	public void addAttributeAt(int index, ItemNormalizationGroupType.Attribute attribute) {
		addAtAndNotify(getAttribute(), index, attribute, 212, true, false);
	}

	/**
	 * Adds a value to the 'Attribute' reference list.
	 * @param attribute The value to be added to the 'Attribute' reference list.
	 */
	public void addAttribute(ItemNormalizationGroupType.Attribute attribute) {
		addAttributeAt(getAttribute().size(), attribute);
	}

	/**
	 * Removes a value from the 'Attribute' reference list.
     * @param index The index of the value to be removed.
     */
	public void removeAttributeAt(int index) {
		removeAtAndNotify(getAttribute(), index, 212, true);
	}

	/**
	 * Removes a value from the 'Attribute' reference list.
	 * @param attribute The value to be removed from the 'Attribute' reference list.
	 */
	public void removeAttribute(ItemNormalizationGroupType.Attribute attribute) {
		// Same rules as removeParentGroupRef, applied to list 212.
		int index = getAttribute().indexOf(attribute);
		if (index >= 0) {
			removeAttributeAt(index);
		}
	}

	@Override
    public String getObjectType() {
        return "ItemNormalizationGroupType";
    }
    
    /**
     * Gets the list of features associated with this class, followed by those
     * of the parent class.
     * @param factory The ObjectFactory for model specific objects.
     * @return A list of the features associated with this class
     */
    @Override
    public List<FeatureObject> getFeatureList(ObjectFactory factory) {
      @SuppressWarnings("rawtypes")
	  Class clazz = null;
      // The clazz variable starts null and is reused across features. Here parentGroupRef is
      // registered with a null class, cardinality with its enum class, and key and attribute with
      // classes taken from factory instances. With a null factory, key and attribute are also
      // registered with a null class.
      List<FeatureObject> retVal = new ArrayList<FeatureObject>();
      retVal.add(createFeature(true, false, false, 211,
    		  "parentGroupRef", clazz));
      retVal.add(createFeature(false, true, false, 213,
    		  "cardinality", CardinalityEnum.class));
      if (factory != null) {
          // A Key is created only to read its runtime class, so a factory that returns subclasses
          // has those subclasses recorded for the feature. The attribute feature below follows the
          // same rule.
          clazz = factory.createItemNormalizationGroupTypeKey().getClass();
      }
      retVal.add(createFeature(false, false, true, 147,
    		  "key", clazz));
      if (factory != null) {
          clazz = factory.createItemNormalizationGroupTypeAttribute().getClass();
      }
      retVal.add(createFeature(true, false, true, 212,
    		  "attribute", clazz));
      // This class's features come first, followed by those of ObjectType.
      retVal.addAll(super.getFeatureList(factory));
      return retVal;
    }
    
    /**
     * Sets the value for the non-list feature based on the feature's ID. These
     * features are those marked as non-list and the class's parent's non-list features.
     * @param featureID The feature ID associated with the value to be set.
     * @param value The value to be associated with the feature.
     */
	@Override
    public void set(int featureID, Object value) {
    	// Only the non-list features 147 and 213 are handled here; every other ID, including the
    	// list IDs 211 and 212, goes to ObjectType.set. Whole lists are replaced through setList
    	// instead.
    	switch (featureID) {
		case 147:
			setKey((ItemNormalizationGroupType.Key)value);
			break;
		case 213:
			setCardinality((CardinalityEnum)value);
			break;
		default:
			super.set(featureID, value);
			break;
		}
    }
	
	@Override
	protected void setList(int featureID, Object list) {
		// The given list becomes the live field as is, with no setAndNotify call and no element
		// check. Because of the raw cast, a list holding the wrong element type is accepted here
		// and fails only when an element is later read as a String or Attribute.
		switch (featureID) {
		case 211:
			this.parentGroupRef = (List)list;
			break;
		case 212:
			this.attribute = (List)list;
			break;
		default:
			super.setList(featureID, list);
			break;
		}
    }

    /**
     * Gets the value for the feature based on the feature's ID.
     * Missing lists are created.
     * @param featureID The feature ID associated with the value to be obtained.
     * @return The value of the feature
     */
	@Override
    public Object get(int featureID) {
    	switch (featureID) {
		case 147:
			return getKey();
		case 213:
			return getCardinality();
		case 211:
			return getParentGroupRef();
		case 212:
			return getAttribute();
		default:
			return super.get(featureID);
		}
    }

    /**
     * Gets the value for the feature based on the feature's ID.
     * List features are returned without being created.
     * @param featureID The feature ID associated with the value to be obtained.
     * @return The value of the feature
     */
    @Override
    public Object basicGet(int featureID) {
    	// This differs from get only for 211 and 212, which return null here instead of creating
    	// an empty list. Key and cardinality are plain fields, so both methods return the same
    	// values for them.
    	switch (featureID) {
		case 147:
			return getKey();
		case 213:
			return getCardinality();
		case 211:
			return basicGetParentGroupRef();
		case 212:
			return basicGetAttribute();
		default:
			return super.basicGet(featureID);
		}
    }
    
    /**
     * Adds the value to the list feature at the given index.
     * @param featureID The ID of the list feature to which the values is to be added.
     * @param index The index at which the value will be inserted.
     * @param value The value to add to the list attribute.
     */
    @Override
    public void addAt(int featureID, int index, Object value) {
    	// Each cast throws ClassCastException when the value does not fit the ID's type. IDs other
    	// than 211 and 212 are passed to ObjectType, and add, removeAt and remove below follow the
    	// same dispatch.
    	switch (featureID) {
		case 211:
			addParentGroupRefAt(index, (String)value);
			break;
		case 212:
			addAttributeAt(index, (ItemNormalizationGroupType.Attribute)value);
			break;
		default:
			super.addAt(featureID, index, value);
			break;
		}
    }

    /**
     * Adds the value to the list feature.
     * @param featureID The ID of the list feature to which the values is to be added.
     * @param value The value to add to the list attribute.
     */
    @Override
    public void add(int featureID, Object value) {
    	switch (featureID) {
		case 211:
			addParentGroupRef((String)value);
			break;
		case 212:
			addAttribute((ItemNormalizationGroupType.Attribute)value);
			break;
		default:
			super.add(featureID, value);
			break;
		}
    }

    /**
     * Removes the value from the list feature at an index.
     * @param featureID The ID of the list feature from which the values is to be removed.
     * @param index The index of the item to be removed.
     */
    @Override
    public void removeAt(int featureID, int index) {
    	switch (featureID) {
		case 211:
			removeParentGroupRefAt(index);
			break;
		case 212:
			removeAttributeAt(index);
			break;
		default:
			super.removeAt(featureID, index);
			break;
		}
    }

    /**
     * Removes the value from the list feature.
     * @param featureID The ID of the list feature from which the values is to be removed.
     * @param value The value to be removed from the list attribute.
     */
    @Override
    public void remove(int featureID, Object value) {
    	switch (featureID) {
		case 211:
			removeParentGroupRef((String)value);
			break;
		case 212:
			removeAttribute((ItemNormalizationGroupType.Attribute)value);
			break;
		default:
			super.remove(featureID, value);
			break;
		}
    }

    // The schema marks both elements as required, but the Java fields start null and nothing in
    // this class enforces them.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "itemRef",
        "sqlOperator"
    })
    public static class Attribute
    	extends MoserObject
    {

        @XmlElement(required = true)
        protected String itemRef;
        @XmlElement(required = true)
        @XmlSchemaType(name = "string")
        protected SqlOperatorType sqlOperator;

        /**
    	 * Gets the value for the itemRef feature. 
    	 * 
    	 * 
    	 * 
    	 * @return
    	 *     possible object is
    	 *     {@link String }
    	 *     
    	 */
    	public String getItemRef() {
    		return itemRef;
    	}

    	/**
    	 * Sets the value for the itemRef feature. 
    	 * 
    	 * 
    	 * @param value
    	 *     allowed object is
    	 *     {@link String }
    	 *     
    	 */
    	public void setItemRef(String value) {
    		String oldValue = itemRef;
    		itemRef = value;
    		// Both Attribute and Key use 153 for itemRef. Each class dispatches IDs only through
    		// its own switch statements, so the value only has to be unique within that class.
    		setAndNotify(153, oldValue, value, false, false);
    	}

    	/**
    	 * Gets the value for the sqlOperator feature. 
    	 * 
    	 * 
    	 * 
    	 * @return
    	 *     possible object is
    	 *     {@link SqlOperatorType }
    	 *     
    	 */
    	public SqlOperatorType getSqlOperator() {
    		return sqlOperator;
    	}

    	/**
    	 * Sets the value for the sqlOperator feature. 
    	 * 
    	 * 
    	 * @param value
    	 *     allowed object is
    	 *     {@link SqlOperatorType }
    	 *     
    	 */
    	public void setSqlOperator(SqlOperatorType value) {
    		SqlOperatorType oldValue = sqlOperator;
    		sqlOperator = value;
    		setAndNotify(161, oldValue, value, false, false);
    	}
    	
    	/**
         * Return the model specific representation of an Attribute.
         * @param json The JSON object to be converted.
         * @param factory The ObjectFactory for model specific objects.
         * @return The model representation of an Attribute
         */
    	public static ItemNormalizationGroupType.Attribute fromJSON(JSONObject json, ObjectFactory factory) {
            ItemNormalizationGroupType.Attribute attribute = factory.createItemNormalizationGroupTypeAttribute();
            List<FeatureObject> featureList = attribute.getFeatureList(factory);
            fromJSONHelper(attribute, featureList, json, factory);
            return attribute;
    	}

    	@Override
        public String getObjectType() {
            return "Attribute";
        }
        
        /**
         * Gets the list of features associated with this class, followed by those
         * of the parent class.
         * @param factory The ObjectFactory for model specific objects.
         * @return A list of the features associated with this class
         */
        @Override
        public List<FeatureObject> getFeatureList(ObjectFactory factory) {
          @SuppressWarnings("rawtypes")
    	  Class clazz = null;
          List<FeatureObject> retVal = new ArrayList<FeatureObject>();
          retVal.add(createFeature(false, false, false, 153,
        		  "itemRef", clazz));
          retVal.add(createFeature(false, true, false, 161,
        		  "sqlOperator", SqlOperatorType.class));
          retVal.addAll(super.getFeatureList(factory));
          return retVal;
        }
        
        /**
         * Sets the value for the feature based on the feature's ID.
    	 * @param featureID The feature ID associated with the value to be set.
         * @param value The value to be associated with the feature.
         */
    	@Override
        public void set(int featureID, Object value) {
        	// Only 153 and 161 are accepted here. Any other ID throws a RuntimeException rather
        	// than being passed to MoserObject.
        	switch (featureID) {
			case 153:
				setItemRef((String)value);
				break;
			case 161:
				setSqlOperator((SqlOperatorType)value);
				break;
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
			}
        }

        /**
         * Gets the value for the feature based on the feature's ID.
    	 * @param featureID The feature ID associated with the value to be obtained.
         * @return The value of the feature
         */
    	@Override
        public Object get(int featureID) {
        	switch (featureID) {
			case 153:
				return getItemRef();
			case 161:
				return getSqlOperator();
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
			}
        }
        
        /**
         * Gets the value for the feature based on the feature's ID.
    	 * @param featureID The feature ID associated with the value to be obtained.
         * @return The value of the feature
         */
        @Override
        public Object basicGet(int featureID) {
        	// This matches get because Attribute has no list features to leave uncreated.
        	switch (featureID) {
			case 153:
				return getItemRef();
			case 161:
				return getSqlOperator();
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
			}
        }

    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "itemRef",
        "keyConstraint",
        "keyComposition"
    })
    public static class Key
    	extends MoserObject
    {

        @XmlElement(required = true)
        protected String itemRef;
        // The defaults "repeating" and "useParent" below are applied only when reading XML; a Key
        // built in Java keeps null fields until they are set.
        @XmlElement(required = true, defaultValue = "repeating")
        @XmlSchemaType(name = "string")
        protected KeyConstraintType keyConstraint;
        @XmlElement(required = true, defaultValue = "useParent")
        @XmlSchemaType(name = "string")
        protected KeyCompositionType keyComposition;

        /**
    	 * Gets the value for the itemRef feature. 
    	 * 
    	 * 
    	 * 
    	 * @return
    	 *     possible object is
    	 *     {@link String }
    	 *     
    	 */
    	public String getItemRef() {
    		return itemRef;
    	}

    	/**
    	 * Sets the value for the itemRef feature. 
    	 * 
    	 * 
    	 * @param value
    	 *     allowed object is
    	 *     {@link String }
    	 *     
    	 */
    	public void setItemRef(String value) {
    		String oldValue = itemRef;
    		itemRef = value;
    		setAndNotify(153, oldValue, value, false, false);
    	}

    	/**
    	 * Gets the value for the keyConstraint feature. 
    	 * 
    	 * 
    	 * 
    	 * @return
    	 *     possible object is
    	 *     {@link KeyConstraintType }
    	 *     
    	 */
    	public KeyConstraintType getKeyConstraint() {
    		return keyConstraint;
    	}

    	/**
    	 * Sets the value for the keyConstraint feature. 
    	 * 
    	 * 
    	 * @param value
    	 *     allowed object is
    	 *     {@link KeyConstraintType }
    	 *     
    	 */
    	public void setKeyConstraint(KeyConstraintType value) {
    		KeyConstraintType oldValue = keyConstraint;
    		keyConstraint = value;
    		setAndNotify(154, oldValue, value, false, false);
    	}

    	/**
    	 * Gets the value for the keyComposition feature. 
    	 * 
    	 * 
    	 * 
    	 * @return
    	 *     possible object is
    	 *     {@link KeyCompositionType }
    	 *     
    	 */
    	public KeyCompositionType getKeyComposition() {
    		return keyComposition;
    	}

    	/**
    	 * Sets the value for the keyComposition feature. 
    	 * 
    	 * 
    	 * @param value
    	 *     allowed object is
    	 *     {@link KeyCompositionType }
    	 *     
    	 */
    	public void setKeyComposition(KeyCompositionType value) {
    		KeyCompositionType oldValue = keyComposition;
    		keyComposition = value;
    		setAndNotify(155, oldValue, value, false, false);
    	}
    	
    	/**
         * Return the model specific representation of a Key.
         * @param json The JSON object to be converted.
         * @param factory The ObjectFactory for model specific objects.
         * @return The model representation of a Key
         */
    	public static ItemNormalizationGroupType.Key fromJSON(JSONObject json, ObjectFactory factory) {
            ItemNormalizationGroupType.Key key = factory.createItemNormalizationGroupTypeKey();
            List<FeatureObject> featureList = key.getFeatureList(factory);
            fromJSONHelper(key, featureList, json, factory);
            return key;
    	}

    	@Override
        public String getObjectType() {
            return "Key";
        }
        
        /**
         * Gets the list of features associated with this class, followed by those
         * of the parent class.
         * @param factory The ObjectFactory for model specific objects.
         * @return A list of the features associated with this class
         */
        @Override
        public List<FeatureObject> getFeatureList(ObjectFactory factory) {
          @SuppressWarnings("rawtypes")
    	  Class clazz = null;
          List<FeatureObject> retVal = new ArrayList<FeatureObject>();
          // The itemRef feature is registered with a null class, while keyConstraint and
          // keyComposition are registered with their enum classes.
          retVal.add(createFeature(false, false, false, 153,
        		  "itemRef", clazz));
          retVal.add(createFeature(false, true, false, 154,
        		  "keyConstraint", KeyConstraintType.class));
          retVal.add(createFeature(false, true, false, 155,
        		  "keyComposition", KeyCompositionType.class));
          retVal.addAll(super.getFeatureList(factory));
          return retVal;
        }
        
        /**
         * Sets the value for the feature based on the feature's ID.
    	 * @param featureID The feature ID associated with the value to be set.
         * @param value The value to be associated with the feature.
         */
    	@Override
        public void set(int featureID, Object value) {
        	// Only 153, 154 and 155 are accepted; any other ID throws instead of reaching
        	// MoserObject.
        	switch (featureID) {
			case 153:
				setItemRef((String)value);
				break;
			case 154:
				setKeyConstraint((KeyConstraintType)value);
				break;
			case 155:
				setKeyComposition((KeyCompositionType)value);
				break;
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
			}
        }

        /**
         * Gets the value for the feature based on the feature's ID.
    	 * @param featureID The feature ID associated with the value to be obtained.
         * @return The value of the feature
         */
    	@Override
        public Object get(int featureID) {
        	switch (featureID) {
			case 153:
				return getItemRef();
			case 154:
				return getKeyConstraint();
			case 155:
				return getKeyComposition();
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
			}
        }
        
        /**
         * Gets the value for the feature based on the feature's ID.
    	 * @param featureID The feature ID associated with the value to be obtained.
         * @return The value of the feature
         */
        @Override
        public Object basicGet(int featureID) {
        	switch (featureID) {
			case 153:
				return getItemRef();
			case 154:
				return getKeyConstraint();
			case 155:
				return getKeyComposition();
			default:
				throw new RuntimeException("The feature " + featureID + " is not valid.");
			}
        }

    }

}
