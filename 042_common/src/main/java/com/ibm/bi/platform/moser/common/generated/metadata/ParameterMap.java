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
 * <p>Java class for parameterMap complex type.</p>
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "defaultValue",
    "freshness",
    "loadAsNeeded",
    "parameterMapEntry",
    "queryItemMap"
})
@XmlRootElement(name = "parameterMap")
public class ParameterMap
    extends ObjectType
{

    // Feature IDs are defaultValue 94, freshness 92, loadAsNeeded 90, parameterMapEntry 91 and
    // queryItemMap 93, and each must agree across setters, getFeatureList and the switches.
    protected String defaultValue;
    // Freshness is held as a String, and "-1" is only the schema default, so the field is null
    // until set.
    @XmlElement(defaultValue = "-1")
    protected String freshness;
    // The default is only a schema default, so isLoadAsNeeded can return null.
    @XmlElement(defaultValue = "false")
    protected Boolean loadAsNeeded;
    protected List<ParameterMapEntry> parameterMapEntry;
    protected QueryItemMap queryItemMap;

    /**
     * Gets the value of the defaultValue property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * Sets the value of the defaultValue property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setDefaultValue(String value) {
    	String oldValue = this.defaultValue;
        this.defaultValue = value;
        // Every ParameterMap setter passes true as the last argument, where ParameterFeedbackInfo
        // and the nested classes pass false.
        setAndNotify(94, oldValue, value, false, true);
    }

    /**
     * Gets the value of the freshness property.
     *
     * @return
     *     possible object is
     *     {@link String }
     *
     */
    public String getFreshness() {
        return freshness;
    }

    /**
     * Sets the value of the freshness property.
     *
     * @param value
     *     allowed object is
     *     {@link String }
     *
     */
    public void setFreshness(String value) {
    	String oldValue = this.freshness;
        this.freshness = value;
        setAndNotify(92, oldValue, value, false, true);
    }

    /**
     * Gets the value of the loadAsNeeded property.
     *
     * @return
     *     possible object is
     *     {@link Boolean }
     *
     */
    public Boolean isLoadAsNeeded() {
        return loadAsNeeded;
    }

    /**
     * Sets the value of the loadAsNeeded property.
     *
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *
     */
    public void setLoadAsNeeded(Boolean value) {
    	Boolean oldValue = this.loadAsNeeded;
        this.loadAsNeeded = value;
        setAndNotify(90, oldValue, value, false, true);
    }

    /**
     * Gets the value of the parameterMapEntry property.
     *
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the parameterMapEntry property.</p>
     *
     * <p>For example, to add a new item, do as follows:</p>
     * <pre>
     *    getParameterMapEntry().add(newItem);
     * </pre>
     *
     *
     * <p>Objects of the following type(s) are allowed in the list
     * {@link ParameterMap.ParameterMapEntry }
     *
     *
     */
    public List<ParameterMapEntry> getParameterMapEntry() {
        // The list is created on first access so callers never get null, while
        // basicGetParameterMapEntry can still return null.
        if (parameterMapEntry == null) {
            parameterMapEntry = new ArrayList<ParameterMapEntry>();
        }
        return this.parameterMapEntry;
    }

    /**
     * Gets the value of the queryItemMap property.
     *
     * @return
     *     possible object is
     *     {@link ParameterMap.QueryItemMap }
     *
     */
    public QueryItemMap getQueryItemMap() {
        return queryItemMap;
    }

    /**
     * Sets the value of the queryItemMap property.
     *
     * @param value
     *     allowed object is
     *     {@link ParameterMap.QueryItemMap }
     *
     */
    public void setQueryItemMap(QueryItemMap value) {
    	QueryItemMap oldValue = this.queryItemMap;
        this.queryItemMap = ((QueryItemMap) value);
        // The fourth argument is true only for this setter, matching the third createFeature flag
        // given for feature 93.
        setAndNotify(93, oldValue, value, true, true);
    }

    // Returns the field without creating the list, so this is null when no entry has been added or
    // set.
    public List<ParameterMapEntry> basicGetParameterMapEntry() {
        return this.parameterMapEntry;
    }

    public static ParameterMap fromJSON(JSONObject json, ObjectFactory factory) {
    	// The feature list comes from the factory-made instance that fromJSONHelper then fills.
    	ParameterMap result = factory.createParameterMap();
    	List<FeatureObject> featureList = result.getFeatureList(factory);
    	MoserObject.fromJSONHelper(result, featureList, json, factory);
    	return result;
    }

    public void addParameterMapEntryAt(int position, ParameterMapEntry item) {
    	// Going through getParameterMapEntry makes sure the list exists, and the notification goes
    	// under feature 91.
    	this.<ParameterMapEntry>addAtAndNotify(getParameterMapEntry(), position, item, 91, true, false);
    }

    public void addParameterMapEntry(ParameterMapEntry item) {
    	// Appends at the current size, so the first entry on an empty list goes in at position 0.
    	this.addParameterMapEntryAt(getParameterMapEntry().size(), item);
    }

    public void removeParameterMapEntryAt(int position) {
    	this.<ParameterMapEntry>removeAtAndNotify(getParameterMapEntry(), position, 91, true);
    }

    public void removeParameterMapEntry(ParameterMapEntry item) {
    	// indexOf matches by equals, so only the first equal entry is removed, and an entry that
    	// is not present changes nothing.
    	int i = getParameterMapEntry().indexOf(item);
    	if (i >= 0) {
    		removeParameterMapEntryAt(i);
    	}
    }

	public String getObjectType() {
	    return "ParameterMap";
	}

	public List<FeatureObject> getFeatureList(ObjectFactory factory) {
	    List<FeatureObject> featureList = new ArrayList<FeatureObject>();
        featureList.add(createFeature(false, false, false, 94, "defaultValue", null));
        featureList.add(createFeature(false, false, false, 92, "freshness", null));
        featureList.add(createFeature(false, false, false, 90, "loadAsNeeded", null));
        // clazz is shared by the two nested-type features, and with a null factory both are
        // created without an element class.
        Class<?> clazz = null;
        if (factory != null) {
        	clazz = factory.createParameterMapParameterMapEntry().getClass();
        }
        featureList.add(createFeature(true, false, true, 91, "parameterMapEntry", clazz));
        if (factory != null) {
        	clazz = factory.createParameterMapQueryItemMap().getClass();
        }
        featureList.add(createFeature(false, false, true, 93, "queryItemMap", clazz));
	    // This class's features come first and the ObjectType features follow.
	    featureList.addAll(super.getFeatureList(factory));
	    return featureList;
	}

	public void set(int featureID, Object value) {
	    switch (featureID) {
	    case 94: this.setDefaultValue((String) value);
	        break;
	    case 92: this.setFreshness((String) value);
	        break;
	    case 90: this.setLoadAsNeeded((Boolean) value);
	        break;
	    case 93: this.setQueryItemMap((QueryItemMap) value);
	        break;
	    default:
	        // Unlike ParameterFeedbackInfo, IDs not listed here are passed on to ObjectType
	        // instead of throwing.
	        super.set(featureID, value);
	    }
	}

	protected void setList(int featureID, Object value) {
	    switch (featureID) {
	    // Replaces the list reference as given, with no notification and no check of element
	    // types.
	    case 91: this.parameterMapEntry = (List<ParameterMap.ParameterMapEntry>) value;
	        break;
	    default:
	        super.setList(featureID, value);
	    }
	}

	public Object get(int featureID) {
	    switch (featureID) {
	    case 94: return getDefaultValue();
	    case 92: return getFreshness();
	    case 90: return this.isLoadAsNeeded();
	    case 91: return getParameterMapEntry();
	    case 93: return getQueryItemMap();
	    default:
	        return super.get(featureID);
	    }
	}

	// Same as get except for 91, which returns the raw list and can be null.
	public Object basicGet(int featureID) {
	    switch (featureID) {
	    case 94: return getDefaultValue();
	    case 92: return getFreshness();
	    case 90: return this.isLoadAsNeeded();
	    case 91: return basicGetParameterMapEntry();
	    case 93: return getQueryItemMap();
	    default:
	        return super.basicGet(featureID);
	    }
	}

	public void addAt(int featureID, int position, Object value) {
	    switch (featureID) {
	    case 91: this.addParameterMapEntryAt(position, (ParameterMap.ParameterMapEntry) value);
	        break;
	    default:
	        super.addAt(featureID, position, value);
	    }
	}

	public void add(int featureID, Object value) {
	    switch (featureID) {
	    case 91: this.addParameterMapEntry((ParameterMap.ParameterMapEntry) value);
	        break;
	    default:
	        super.add(featureID, value);
	    }
	}

	public void removeAt(int featureID, int position) {
	    switch (featureID) {
	    case 91: this.removeParameterMapEntryAt(position);
	        break;
	    default:
	        super.removeAt(featureID, position);
	    }
	}

	public void remove(int featureID, Object item) {
	    switch (featureID) {
	    case 91: this.removeParameterMapEntry((ParameterMap.ParameterMapEntry) item);
	        break;
	    default:
	        super.remove(featureID, item);
	    }
	}


    /**
     * <p>Java class for anonymous complex type.</p>
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "key",
        "value"
    })
    public static class ParameterMapEntry
        extends MoserObject
    {

        // Feature IDs are key 147 and value 35, and both are required by the schema but may still
        // be null in memory.
        @XmlElement(required = true)
        protected String key;
        @XmlElement(required = true)
        protected String value;

        /**
         * Gets the value of the key property.
         *
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getKey() {
            return key;
        }

        /**
         * Sets the value of the key property.
         *
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setKey(String value) {
        	String oldValue = this.key;
            this.key = value;
            setAndNotify(147, oldValue, value, false, false);
        }

        /**
         * Gets the value of the value property.
         *
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getValue() {
            return value;
        }

        /**
         * Sets the value of the value property.
         *
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setValue(String value) {
        	String oldValue = this.value;
            this.value = value;
            setAndNotify(35, oldValue, value, false, false);
        }

        public static ParameterMapEntry fromJSON(JSONObject json, ObjectFactory factory) {
        	// The feature list comes from the factory-made instance that fromJSONHelper then
        	// fills.
        	ParameterMapEntry result = factory.createParameterMapParameterMapEntry();
        	List<FeatureObject> featureList = result.getFeatureList(factory);
        	MoserObject.fromJSONHelper(result, featureList, json, factory);
        	return result;
        }

    	public String getObjectType() {
    	    return "ParameterMapEntry";
    	}

    	public List<FeatureObject> getFeatureList(ObjectFactory factory) {
    	    List<FeatureObject> featureList = new ArrayList<FeatureObject>();
            featureList.add(createFeature(false, false, false, 147, "key", null));
            featureList.add(createFeature(false, false, false, 35, "value", null));
    	    featureList.addAll(super.getFeatureList(factory));
    	    return featureList;
    	}

    	// Only IDs 35 and 147 are accepted, and any other ID throws without reaching the
    	// superclass.
    	public void set(int featureID, Object value) {
    	    switch (featureID) {
    	    case 35: this.setValue((String) value);
    	        break;
    	    case 147: this.setKey((String) value);
    	        break;
    	    default:
    	        throw new RuntimeException("The feature " + featureID + " is not valid.");
    	    }
    	}

    	public Object get(int featureID) {
    	    switch (featureID) {
    	    case 35: return getValue();
    	    case 147: return getKey();
    	    default:
    	        throw new RuntimeException("The feature " + featureID + " is not valid.");
    	    }
    	}

    	public Object basicGet(int featureID) {
    	    switch (featureID) {
    	    case 35: return getValue();
    	    case 147: return getKey();
    	    default:
    	        throw new RuntimeException("The feature " + featureID + " is not valid.");
    	    }
    	}

    }


    /**
     * <p>Java class for anonymous complex type.</p>
     *
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "keyRef",
        "valueRef"
    })
    public static class QueryItemMap
        extends MoserObject
    {

        // Feature IDs are keyRef 37 and valueRef 231, and both are required by the schema but may
        // still be null in memory.
        @XmlElement(required = true)
        protected String keyRef;
        @XmlElement(required = true)
        protected String valueRef;

        /**
         * Gets the value of the keyRef property.
         *
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getKeyRef() {
            return keyRef;
        }

        /**
         * Sets the value of the keyRef property.
         *
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setKeyRef(String value) {
        	String oldValue = this.keyRef;
            this.keyRef = value;
            setAndNotify(37, oldValue, value, false, false);
        }

        /**
         * Gets the value of the valueRef property.
         *
         * @return
         *     possible object is
         *     {@link String }
         *
         */
        public String getValueRef() {
            return valueRef;
        }

        /**
         * Sets the value of the valueRef property.
         *
         * @param value
         *     allowed object is
         *     {@link String }
         *
         */
        public void setValueRef(String value) {
        	String oldValue = this.valueRef;
            this.valueRef = value;
            setAndNotify(231, oldValue, value, false, false);
        }

        public static QueryItemMap fromJSON(JSONObject json, ObjectFactory factory) {
        	// The feature list comes from the factory-made instance that fromJSONHelper then
        	// fills.
        	QueryItemMap result = factory.createParameterMapQueryItemMap();
        	List<FeatureObject> featureList = result.getFeatureList(factory);
        	MoserObject.fromJSONHelper(result, featureList, json, factory);
        	return result;
        }

    	public String getObjectType() {
    	    return "QueryItemMap";
    	}

    	public List<FeatureObject> getFeatureList(ObjectFactory factory) {
    	    List<FeatureObject> featureList = new ArrayList<FeatureObject>();
            featureList.add(createFeature(false, false, false, 37, "keyRef", null));
            featureList.add(createFeature(false, false, false, 231, "valueRef", null));
    	    featureList.addAll(super.getFeatureList(factory));
    	    return featureList;
    	}

    	// Only IDs 37 and 231 are accepted, and any other ID throws without reaching the
    	// superclass.
    	public void set(int featureID, Object value) {
    	    switch (featureID) {
    	    case 37: this.setKeyRef((String) value);
    	        break;
    	    case 231: this.setValueRef((String) value);
    	        break;
    	    default:
    	        throw new RuntimeException("The feature " + featureID + " is not valid.");
    	    }
    	}

    	public Object get(int featureID) {
    	    switch (featureID) {
    	    case 37: return getKeyRef();
    	    case 231: return getValueRef();
    	    default:
    	        throw new RuntimeException("The feature " + featureID + " is not valid.");
    	    }
    	}

    	public Object basicGet(int featureID) {
    	    switch (featureID) {
    	    case 37: return getKeyRef();
    	    case 231: return getValueRef();
    	    default:
    	        throw new RuntimeException("The feature " + featureID + " is not valid.");
    	    }
    	}

    }

}
