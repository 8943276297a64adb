package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB binding for the root "module" element. With FIELD access JAXB reads and writes the fields
 * directly, so unmarshalling fills them without going through the setters and sends no
 * setAndNotify calls. Each property also has a numeric feature ID. That ID ties together its
 * setter, its getFeatureList entry and its cases in set, setList, get, basicGet, addAt, add,
 * removeAt and remove. Adding or renumbering a property means changing all of these places
 * together.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "version",
    "container",
    "use",
    "useSpec",
    "expressionLocale",
    "fmModel",
    "dataSource",
    "querySubject",
    "filter",
    "calculation",
    "relationship",
    "parameterMap",
    "metadataTreeView",
    "metadataTreeViewFocus",
    "textResource",
    "drillGroup",
    "namedSet",
    "parameterValueSet",
    "prompt",
    "dataRetrievalMode",
    "refActiveParameterValueSet"
})
@XmlRootElement(name = "module")
public class Module
    extends ObjectType
{

    // The schema default only applies when JAXB reads an empty version element. A Module built in
    // code starts with a null version, and getVersion returns null until something sets it.
    @XmlElement(required = true, defaultValue = "11.1")
    protected String version;
    @XmlElement(required = true)
    protected String container;
    // Every list field starts null and is created on the first call to its getter. The matching
    // basicGet method returns the field without creating it.
    protected List<String> use;
    protected List<Module.UseSpec> useSpec;
    // When the value is read from XML, the adapter trims it and collapses each run of whitespace
    // to a single space, so the field holds the collapsed form.
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlSchemaType(name = "language")
    protected String expressionLocale;
    protected String fmModel;
    protected List<DataSource> dataSource;
    protected List<QuerySubject> querySubject;
    protected List<Filter> filter;
    protected List<Calculation> calculation;
    protected List<Relationship> relationship;
    protected List<ParameterMap> parameterMap;
    protected List<FolderType> metadataTreeView;
    protected Focus metadataTreeViewFocus;
    protected List<TextResource> textResource;
    protected List<DrillGroup> drillGroup;
    protected List<NamedSet> namedSet;
    protected List<ParameterValueSet> parameterValueSet;
    protected List<Prompt> prompt;
    // As with version, the default applies only to an empty element read from XML; the field
    // itself starts null. The value is also whitespace-collapsed on read.
    @XmlElement(defaultValue = "liveConnection")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    protected String dataRetrievalMode;
    protected String refActiveParameterValueSet;
    // The three transient fields are kept out of XML and have no feature ID. They never appear in
    // getFeatureList, set, get or basicGet, so only their own accessors read or write them.
    @XmlTransient
    private boolean _overrideMode = false;
    // Null until setFlattenedBaseObjectTypeList is called; nothing in this class fills or clears
    // it.
    @XmlTransient
    private List<BaseObjectType> _flattenedObjectTypeList = null;
    // Stays 0 until setOriginalVersion is called. This class never derives it from the version
    // string.
    @XmlTransient
    private float _originalVersion = 0;

    public Module() {
       super();
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value) {
        // The old value is read before the field is overwritten so that setAndNotify receives
        // both. Feature ID 139 must match the "version" entry in getFeatureList and the cases in
        // set, get and basicGet.
        String oldValue = this.version;
        this.version = value;
        // The fourth argument is false for every string property here and true only for
        // metadataTreeViewFocus, matching the third argument of the corresponding createFeature
        // entries. The last argument is true for every Module setter and false for every UseSpec
        // and Ancestors setter.
        setAndNotify(139, oldValue, value, false, true);
    }

    /**
     * Gets the value of the container property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getContainer() {
        return container;
    }

    /**
     * Sets the value of the container property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContainer(String value) {
        String oldValue = this.container;
        this.container = value;
        // Feature 129 must agree with the "container" entry in getFeatureList and the cases in
        // set, get and basicGet.
        setAndNotify(129, oldValue, value, false, true);
    }

    /**
     * Gets the value of the use property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the use property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUse().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getUse() {
        // Because the list is created here, get(130) never returns null, but it does allocate. Use
        // basicGetUse or basicGet(130) to check for an absent list without that side effect.
        if (use == null) {
            use = new ArrayList<String>();
        }
        return this.use;
    }

    /**
     * Gets the value of the useSpec property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the useSpec property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUseSpec().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Module.UseSpec }
     * 
     * 
     */
    public List<Module.UseSpec> getUseSpec() {
        // Same lazy creation as getUse; get(132) allocates, basicGet(132) does not.
        if (useSpec == null) {
            useSpec = new ArrayList<Module.UseSpec>();
        }
        return this.useSpec;
    }

    /**
     * Gets the value of the expressionLocale property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExpressionLocale() {
        return expressionLocale;
    }

    /**
     * Sets the value of the expressionLocale property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExpressionLocale(String value) {
        String oldValue = this.expressionLocale;
        this.expressionLocale = value;
        // Feature 137 must agree with the "expressionLocale" entry in getFeatureList. The value is
        // stored as given; whitespace collapsing only happens when reading XML.
        setAndNotify(137, oldValue, value, false, true);
    }

    /**
     * Gets the value of the fmModel property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getFmModel() {
        return fmModel;
    }

    /**
     * Sets the value of the fmModel property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setFmModel(String value) {
        String oldValue = this.fmModel;
        this.fmModel = value;
        // Feature 131 must agree with the "fmModel" entry in getFeatureList and the cases in set,
        // get and basicGet.
        setAndNotify(131, oldValue, value, false, true);
    }

    /**
     * Gets the value of the dataSource property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the dataSource property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDataSource().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DataSource }
     * 
     * 
     */
    public List<DataSource> getDataSource() {
        if (dataSource == null) {
            dataSource = new ArrayList<DataSource>();
        }
        return this.dataSource;
    }

    /**
     * Gets the value of the querySubject property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the querySubject property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getQuerySubject().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link QuerySubject }
     * 
     * 
     */
    public List<QuerySubject> getQuerySubject() {
        if (querySubject == null) {
            querySubject = new ArrayList<QuerySubject>();
        }
        return this.querySubject;
    }

    /**
     * Gets the value of the filter property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the filter property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFilter().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Filter }
     * 
     * 
     */
    public List<Filter> getFilter() {
        if (filter == null) {
            filter = new ArrayList<Filter>();
        }
        return this.filter;
    }

    /**
     * Gets the value of the calculation property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the calculation property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getCalculation().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Calculation }
     * 
     * 
     */
    public List<Calculation> getCalculation() {
        if (calculation == null) {
            calculation = new ArrayList<Calculation>();
        }
        return this.calculation;
    }

    /**
     * Gets the value of the relationship property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the relationship property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRelationship().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Relationship }
     * 
     * 
     */
    public List<Relationship> getRelationship() {
        if (relationship == null) {
            relationship = new ArrayList<Relationship>();
        }
        return this.relationship;
    }

    /**
     * Gets the value of the parameterMap property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the parameterMap property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getParameterMap().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ParameterMap }
     * 
     * 
     */
    public List<ParameterMap> getParameterMap() {
        if (parameterMap == null) {
            parameterMap = new ArrayList<ParameterMap>();
        }
        return this.parameterMap;
    }

    /**
     * Gets the value of the metadataTreeView property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the metadataTreeView property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getMetadataTreeView().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FolderType }
     * 
     * 
     */
    public List<FolderType> getMetadataTreeView() {
        if (metadataTreeView == null) {
            metadataTreeView = new ArrayList<FolderType>();
        }
        return this.metadataTreeView;
    }

    /**
     * Gets the value of the metadataTreeViewFocus property.
     * 
     * @return
     *     possible object is
     *     {@link Focus }
     *     
     */
    public Focus getMetadataTreeViewFocus() {
        return metadataTreeViewFocus;
    }

    /**
     * Sets the value of the metadataTreeViewFocus property.
     * 
     * @param value
     *     allowed object is
     *     {@link Focus }
     *     
     */
    public void setMetadataTreeViewFocus(Focus value) {
        Focus oldValue = this.metadataTreeViewFocus;
        this.metadataTreeViewFocus = value;
        // Unlike the string setters, this passes true as the fourth argument, matching the
        // createFeature entry for feature 135, which carries the Focus class.
        setAndNotify(135, oldValue, value, true, true);
    }

    /**
     * Gets the value of the textResource property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the textResource property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getTextResource().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link TextResource }
     * 
     * 
     */
    public List<TextResource> getTextResource() {
        if (textResource == null) {
            textResource = new ArrayList<TextResource>();
        }
        return this.textResource;
    }

    /**
     * Gets the value of the drillGroup property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the drillGroup property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDrillGroup().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link DrillGroup }
     * 
     * 
     */
    public List<DrillGroup> getDrillGroup() {
        if (drillGroup == null) {
            drillGroup = new ArrayList<DrillGroup>();
        }
        return this.drillGroup;
    }

    /**
     * Gets the value of the namedSet property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the namedSet property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getNamedSet().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link NamedSet }
     * 
     * 
     */
    public List<NamedSet> getNamedSet() {
        if (namedSet == null) {
            namedSet = new ArrayList<NamedSet>();
        }
        return this.namedSet;
    }

    /**
     * Gets the value of the parameterValueSet property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the parameterValueSet property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getParameterValueSet().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ParameterValueSet }
     * 
     * 
     */
    public List<ParameterValueSet> getParameterValueSet() {
        if (parameterValueSet == null) {
            parameterValueSet = new ArrayList<ParameterValueSet>();
        }
        return this.parameterValueSet;
    }

    /**
     * Gets the value of the prompt property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the prompt property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPrompt().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Prompt }
     * 
     * 
     */
    public List<Prompt> getPrompt() {
        if (prompt == null) {
            prompt = new ArrayList<Prompt>();
        }
        return this.prompt;
    }

    /**
     * Gets the value of the dataRetrievalMode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDataRetrievalMode() {
        return dataRetrievalMode;
    }

    /**
     * Sets the value of the dataRetrievalMode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDataRetrievalMode(String value) {
        String oldValue = this.dataRetrievalMode;
        this.dataRetrievalMode = value;
        // Feature 141 must agree with the "dataRetrievalMode" entry in getFeatureList. Setting
        // null leaves the field null; the "liveConnection" default is not applied here.
        setAndNotify(141, oldValue, value, false, true);
    }

    /**
     * Gets the value of the refActiveParameterValueSet property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRefActiveParameterValueSet() {
        return refActiveParameterValueSet;
    }

    /**
     * Sets the value of the refActiveParameterValueSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRefActiveParameterValueSet(String value) {
        String oldValue = this.refActiveParameterValueSet;
        this.refActiveParameterValueSet = value;
        // Feature 136 must agree with the "refActiveParameterValueSet" entry in getFeatureList and
        // the cases in set, get and basicGet.
        setAndNotify(136, oldValue, value, false, true);
    }

    /**
     * Returns the list without creating it, so the result may be null.
     */
    public List<String> basicGetUse() {
        // A null result means the list was never created, which is different from an empty list.
        // basicGet(130) returns exactly this value.
        return use;
    }

    /**
     * Returns the list without creating it, so the result may be null.
     */
    public List<Module.UseSpec> basicGetUseSpec() {
        return useSpec;
    }

    /**
     * Returns the list without creating it, so the result may be null.
     */
    public List<DataSource> basicGetDataSource() {
        return dataSource;
    }

    /**
     * Returns the list without creating it, so the result may be null.
     */
    public List<QuerySubject> basicGetQuerySubject() {
        return querySubject;
    }

    /**
     * Returns the list without creating it, so the result may be null.
     */
    public List<Filter> basicGetFilter() {
        return filter;
    }

    /**
     * Returns the list without creating it, so the result may be null.
     */
    public List<Calculation> basicGetCalculation() {
        return calculation;
    }

    /**
     * Returns the list without creating it, so the result may be null.
     */
    public List<Relationship> basicGetRelationship() {
        return relationship;
    }

    /**
     * Returns the list without creating it, so the result may be null.
     */
    public List<ParameterMap> basicGetParameterMap() {
        return parameterMap;
    }

    /**
     * Returns the list without creating it, so the result may be null.
     */
    public List<FolderType> basicGetMetadataTreeView() {
        return metadataTreeView;
    }

    /**
     * Returns the list without creating it, so the result may be null.
     */
    public List<TextResource> basicGetTextResource() {
        return textResource;
    }

    /**
     * Returns the list without creating it, so the result may be null.
     */
    public List<DrillGroup> basicGetDrillGroup() {
        return drillGroup;
    }

    /**
     * Returns the list without creating it, so the result may be null.
     */
    public List<NamedSet> basicGetNamedSet() {
        return namedSet;
    }

    /**
     * Returns the list without creating it, so the result may be null.
     */
    public List<ParameterValueSet> basicGetParameterValueSet() {
        return parameterValueSet;
    }

    /**
     * Returns the list without creating it, so the result may be null.
     */
    public List<Prompt> basicGetPrompt() {
        return prompt;
    }

    public boolean isOverrideMode() {
        // Only holds the flag. Nothing in this class reads it, and it is not serialized or listed
        // as a feature.
        return _overrideMode;
    }

    public void setOverrideMode(boolean override) {
        this._overrideMode = override;
    }

    public List<BaseObjectType> getFlattenedBaseObjectTypeList() {
        // Returns the stored reference as it was set; the list is neither copied nor created here,
        // so the result is null until a setter call.
        return this._flattenedObjectTypeList;
    }

    public void setFlattenedBaseObjectTypeList(List<BaseObjectType> objectTypeList) {
        // Stores the caller's list itself, so later changes the caller makes to that list are
        // visible through the getter.
        this._flattenedObjectTypeList = objectTypeList;
    }

    public float getOriginalVersion() {
        return this._originalVersion;
    }

    public void setOriginalVersion(float orgVersion) {
        this._originalVersion = orgVersion;
    }

    public static Module fromJSON(JSONObject json, ObjectFactory factory) {
        // The factory must be non-null because it creates the result. Building the instance
        // through the factory lets the factory return a subclass.
        Module result = factory.createModule();
        // The feature list is built with the same factory, so object-valued entries carry the
        // runtime classes that factory produces.
        List<FeatureObject> featureList = result.getFeatureList(factory);
        // The transient fields are not in the feature list, so fromJSONHelper is never given them.
        fromJSONHelper(result,featureList,json,factory);
        return result;
    }

    public void addUseAt(int position, String item) {
    	// Both flags are false here, unlike every other list. This list holds plain strings,
    	// matching createFeature(true,false,false,130,...). Feature 130 must agree with
    	// removeUseAt and the cases in setList, get, basicGet, addAt, add, removeAt and remove.
    	addAtAndNotify(getUse(),position,item,130,false,false);
    }

    public void addUse(String item) {
    	// Appends by inserting at the current size; getUse creates the list first if needed.
    	addUseAt(getUse().size(),item);
    }

    public void removeUseAt(int position) {
        // The fourth argument must match the one passed on add for the same feature: false here,
        // true for every object list.
        removeAtAndNotify(getUse(),position,130,false);
    }

    public void removeUse(String item) {
    	// indexOf compares with equals, so only the first equal entry is removed. An item that is
    	// not in the list leaves it unchanged, and removeUseAt is not called.
    	int i = getUse().indexOf(item);
    	if (i>=0) {
    		removeUseAt(i);
    	}
    }

    public void addUseSpecAt(int position, Module.UseSpec item) {
    	// The fourth argument is true, matching the createFeature entry for useSpec, which names a
    	// class. The last argument is false here, as it is for dataSource and textResource; it is
    	// true for the other object lists.
    	addAtAndNotify(getUseSpec(),position,item,132,true,false);
    }

    public void addUseSpec(Module.UseSpec item) {
    	addUseSpecAt(getUseSpec().size(),item);
    }

    public void removeUseSpecAt(int position) {
        removeAtAndNotify(getUseSpec(),position,132,true);
    }

    public void removeUseSpec(Module.UseSpec item) {
    	int i = getUseSpec().indexOf(item);
    	if (i>=0) {
    		removeUseSpecAt(i);
    	}
    }

    public void addDataSourceAt(int position, DataSource item) {
    	// Feature 144 shares the (true,false) flag pair with useSpec and textResource, unlike
    	// querySubject and the lists that follow it.
    	addAtAndNotify(getDataSource(),position,item,144,true,false);
    }

    public void addDataSource(DataSource item) {
    	addDataSourceAt(getDataSource().size(),item);
    }

    public void removeDataSourceAt(int position) {
        removeAtAndNotify(getDataSource(),position,144,true);
    }

    public void removeDataSource(DataSource item) {
    	int i = getDataSource().indexOf(item);
    	if (i>=0) {
    		removeDataSourceAt(i);
    	}
    }

    public void addQuerySubjectAt(int position, QuerySubject item) {
    	// The last argument is true here and for filter, calculation, relationship, parameterMap,
    	// metadataTreeView, drillGroup, namedSet, parameterValueSet and prompt.
    	addAtAndNotify(getQuerySubject(),position,item,143,true,true);
    }

    public void addQuerySubject(QuerySubject item) {
    	addQuerySubjectAt(getQuerySubject().size(),item);
    }

    public void removeQuerySubjectAt(int position) {
        removeAtAndNotify(getQuerySubject(),position,143,true);
    }

    public void removeQuerySubject(QuerySubject item) {
    	int i = getQuerySubject().indexOf(item);
    	if (i>=0) {
    		removeQuerySubjectAt(i);
    	}
    }

    public void addFilterAt(int position, Filter item) {
    	// Feature 24 is far below Module's other IDs, as are 25 for calculation and 26 for
    	// namedSet; they must still match their getFeatureList entries.
    	addAtAndNotify(getFilter(),position,item,24,true,true);
    }

    public void addFilter(Filter item) {
    	addFilterAt(getFilter().size(),item);
    }

    public void removeFilterAt(int position) {
        removeAtAndNotify(getFilter(),position,24,true);
    }

    public void removeFilter(Filter item) {
    	int i = getFilter().indexOf(item);
    	if (i>=0) {
    		removeFilterAt(i);
    	}
    }

    public void addCalculationAt(int position, Calculation item) {
    	addAtAndNotify(getCalculation(),position,item,25,true,true);
    }

    public void addCalculation(Calculation item) {
    	addCalculationAt(getCalculation().size(),item);
    }

    public void removeCalculationAt(int position) {
        removeAtAndNotify(getCalculation(),position,25,true);
    }

    public void removeCalculation(Calculation item) {
    	int i = getCalculation().indexOf(item);
    	if (i>=0) {
    		removeCalculationAt(i);
    	}
    }

    public void addRelationshipAt(int position, Relationship item) {
    	addAtAndNotify(getRelationship(),position,item,133,true,true);
    }

    public void addRelationship(Relationship item) {
    	addRelationshipAt(getRelationship().size(),item);
    }

    public void removeRelationshipAt(int position) {
        removeAtAndNotify(getRelationship(),position,133,true);
    }

    public void removeRelationship(Relationship item) {
    	int i = getRelationship().indexOf(item);
    	if (i>=0) {
    		removeRelationshipAt(i);
    	}
    }

    public void addParameterMapAt(int position, ParameterMap item) {
    	addAtAndNotify(getParameterMap(),position,item,134,true,true);
    }

    public void addParameterMap(ParameterMap item) {
    	addParameterMapAt(getParameterMap().size(),item);
    }

    public void removeParameterMapAt(int position) {
        removeAtAndNotify(getParameterMap(),position,134,true);
    }

    public void removeParameterMap(ParameterMap item) {
    	int i = getParameterMap().indexOf(item);
    	if (i>=0) {
    		removeParameterMapAt(i);
    	}
    }

    public void addMetadataTreeViewAt(int position, FolderType item) {
    	addAtAndNotify(getMetadataTreeView(),position,item,146,true,true);
    }

    public void addMetadataTreeView(FolderType item) {
    	addMetadataTreeViewAt(getMetadataTreeView().size(),item);
    }

    public void removeMetadataTreeViewAt(int position) {
        removeAtAndNotify(getMetadataTreeView(),position,146,true);
    }

    public void removeMetadataTreeView(FolderType item) {
    	int i = getMetadataTreeView().indexOf(item);
    	if (i>=0) {
    		removeMetadataTreeViewAt(i);
    	}
    }

    public void addTextResourceAt(int position, TextResource item) {
    	// Flags (true,false) as for useSpec and dataSource; removal still passes true.
    	addAtAndNotify(getTextResource(),position,item,142,true,false);
    }

    public void addTextResource(TextResource item) {
    	addTextResourceAt(getTextResource().size(),item);
    }

    public void removeTextResourceAt(int position) {
        removeAtAndNotify(getTextResource(),position,142,true);
    }

    public void removeTextResource(TextResource item) {
    	int i = getTextResource().indexOf(item);
    	if (i>=0) {
    		removeTextResourceAt(i);
    	}
    }

    public void addDrillGroupAt(int position, DrillGroup item) {
    	addAtAndNotify(getDrillGroup(),position,item,138,true,true);
    }

    public void addDrillGroup(DrillGroup item) {
    	addDrillGroupAt(getDrillGroup().size(),item);
    }

    public void removeDrillGroupAt(int position) {
        removeAtAndNotify(getDrillGroup(),position,138,true);
    }

    public void removeDrillGroup(DrillGroup item) {
    	int i = getDrillGroup().indexOf(item);
    	if (i>=0) {
    		removeDrillGroupAt(i);
    	}
    }

    public void addNamedSetAt(int position, NamedSet item) {
    	addAtAndNotify(getNamedSet(),position,item,26,true,true);
    }

    public void addNamedSet(NamedSet item) {
    	addNamedSetAt(getNamedSet().size(),item);
    }

    public void removeNamedSetAt(int position) {
        removeAtAndNotify(getNamedSet(),position,26,true);
    }

    public void removeNamedSet(NamedSet item) {
    	int i = getNamedSet().indexOf(item);
    	if (i>=0) {
    		removeNamedSetAt(i);
    	}
    }

    public void addParameterValueSetAt(int position, ParameterValueSet item) {
    	addAtAndNotify(getParameterValueSet(),position,item,140,true,true);
    }

    public void addParameterValueSet(ParameterValueSet item) {
    	addParameterValueSetAt(getParameterValueSet().size(),item);
    }

    public void removeParameterValueSetAt(int position) {
        removeAtAndNotify(getParameterValueSet(),position,140,true);
    }

    public void removeParameterValueSet(ParameterValueSet item) {
    	int i = getParameterValueSet().indexOf(item);
    	if (i>=0) {
    		removeParameterValueSetAt(i);
    	}
    }

    public void addPromptAt(int position, Prompt item) {
    	addAtAndNotify(getPrompt(),position,item,145,true,true);
    }

    public void addPrompt(Prompt item) {
    	addPromptAt(getPrompt().size(),item);
    }

    public void removePromptAt(int position) {
        removeAtAndNotify(getPrompt(),position,145,true);
    }

    public void removePrompt(Prompt item) {
    	int i = getPrompt().indexOf(item);
    	if (i>=0) {
    		removePromptAt(i);
    	}
    }

    public String getObjectType() {
        // This is a fixed literal, so a subclass created by the factory still reports "Module"
        // unless it overrides this method.
        return "Module";
    }

    public List<FeatureObject> getFeatureList(ObjectFactory factory){
        // Module's own features are added in the same order as propOrder, and the superclass
        // features follow them.
        List<FeatureObject> featureList = new ArrayList<FeatureObject>();
        
        featureList.add(createFeature(false,false,false,139,"version", null));
        featureList.add(createFeature(false,false,false,129,"container", null));
        featureList.add(createFeature(true,false,false,130,"use", null));
        // clazz is reused for every object-valued entry. With a null factory it is never assigned,
        // so every entry gets a null class. With a factory, each one is set just before use to the
        // runtime class of a fresh instance, which may be a factory subclass.
        Class<?> clazz = null;
        if(factory != null) {
            // This instance is created only to read its runtime class and is then discarded.
            clazz = factory.createModuleUseSpec().getClass();
        }
        // The first flag marks list features, and the third marks entries that carry a class. For
        // example, "use" is (true,false,false) and "useSpec" is (true,false,true).
        featureList.add(createFeature(true,false,true,132,"useSpec", clazz));
        featureList.add(createFeature(false,false,false,137,"expressionLocale", null));
        featureList.add(createFeature(false,false,false,131,"fmModel", null));
        if(factory != null) {
            clazz = factory.createDataSource().getClass();
        }
        featureList.add(createFeature(true,false,true,144,"dataSource", clazz));
        if(factory != null) {
            clazz = factory.createQuerySubject().getClass();
        }
        featureList.add(createFeature(true,false,true,143,"querySubject", clazz));
        if(factory != null) {
            clazz = factory.createFilter().getClass();
        }
        featureList.add(createFeature(true,false,true,24,"filter", clazz));
        if(factory != null) {
            clazz = factory.createCalculation().getClass();
        }
        featureList.add(createFeature(true,false,true,25,"calculation", clazz));
        if(factory != null) {
            clazz = factory.createRelationship().getClass();
        }
        featureList.add(createFeature(true,false,true,133,"relationship", clazz));
        if(factory != null) {
            clazz = factory.createParameterMap().getClass();
        }
        featureList.add(createFeature(true,false,true,134,"parameterMap", clazz));
        if(factory != null) {
            clazz = factory.createFolderType().getClass();
        }
        featureList.add(createFeature(true,false,true,146,"metadataTreeView", clazz));
        if(factory != null) {
            clazz = factory.createFocus().getClass();
        }
        // metadataTreeViewFocus is the only single-valued entry with a class, so its first flag is
        // false and its third is true.
        featureList.add(createFeature(false,false,true,135,"metadataTreeViewFocus", clazz));
        if(factory != null) {
            clazz = factory.createTextResource().getClass();
        }
        featureList.add(createFeature(true,false,true,142,"textResource", clazz));
        if(factory != null) {
            clazz = factory.createDrillGroup().getClass();
        }
        featureList.add(createFeature(true,false,true,138,"drillGroup", clazz));
        if(factory != null) {
            clazz = factory.createNamedSet().getClass();
        }
        featureList.add(createFeature(true,false,true,26,"namedSet", clazz));
        if(factory != null) {
            clazz = factory.createParameterValueSet().getClass();
        }
        featureList.add(createFeature(true,false,true,140,"parameterValueSet", clazz));
        if(factory != null) {
            clazz = factory.createPrompt().getClass();
        }
        featureList.add(createFeature(true,false,true,145,"prompt", clazz));
        featureList.add(createFeature(false,false,false,141,"dataRetrievalMode", null));
        featureList.add(createFeature(false,false,false,136,"refActiveParameterValueSet", null));
        // Superclass features are appended after Module's own, so the list holds 21 Module entries
        // followed by whatever ObjectType returns.
        featureList.addAll(super.getFeatureList(factory));
        return featureList;
    }

    public void set(int featureID,Object value) {
        // Only the seven single-valued features are handled here. List feature IDs such as 130,
        // and every unknown ID, fall through to ObjectType.set. Lists are replaced through setList
        // instead.
        switch(featureID) {
        case 139:         
            setVersion((String)value);
            return;
        case 129:         
            setContainer((String)value);
            return;
        case 137:         
            setExpressionLocale((String)value);
            return;
        case 131:         
            setFmModel((String)value);
            return;
        case 135:         
            setMetadataTreeViewFocus((Focus)value);
            return;
        case 141:         
            setDataRetrievalMode((String)value);
            return;
        case 136:         
            setRefActiveParameterValueSet((String)value);
            return;
        }
        super.set(featureID,value);
    }

    protected void setList(int featureID,Object value) {
        // Replaces the whole list field with an unchecked cast and no notification. The value must
        // be a List of that feature's element type, or a ClassCastException appears later when an
        // element is read through the typed getter. Null is stored as is, and the next getter call
        // creates a new empty list.
        switch(featureID) {
        case 130:         
            use = (List<String>)value;
            return;
        case 132:         
            useSpec = (List<Module.UseSpec>)value;
            return;
        case 144:         
            dataSource = (List<DataSource>)value;
            return;
        case 143:         
            querySubject = (List<QuerySubject>)value;
            return;
        case 24:         
            filter = (List<Filter>)value;
            return;
        case 25:         
            calculation = (List<Calculation>)value;
            return;
        case 133:         
            relationship = (List<Relationship>)value;
            return;
        case 134:         
            parameterMap = (List<ParameterMap>)value;
            return;
        case 146:         
            metadataTreeView = (List<FolderType>)value;
            return;
        case 142:         
            textResource = (List<TextResource>)value;
            return;
        case 138:         
            drillGroup = (List<DrillGroup>)value;
            return;
        case 26:         
            namedSet = (List<NamedSet>)value;
            return;
        case 140:         
            parameterValueSet = (List<ParameterValueSet>)value;
            return;
        case 145:         
            prompt = (List<Prompt>)value;
            return;
        }
        super.setList(featureID,value);
    }

    public Object get(int featureID) {
        // Going through the list getters means that reading any list feature creates an empty list
        // if none exists yet.
        switch(featureID) {
        case 139:       
            return getVersion();
        case 129:       
            return getContainer();
        case 130:       
            return getUse();
        case 132:       
            return getUseSpec();
        case 137:       
            return getExpressionLocale();
        case 131:       
            return getFmModel();
        case 144:       
            return getDataSource();
        case 143:       
            return getQuerySubject();
        case 24:       
            return getFilter();
        case 25:       
            return getCalculation();
        case 133:       
            return getRelationship();
        case 134:       
            return getParameterMap();
        case 146:       
            return getMetadataTreeView();
        case 135:       
            return getMetadataTreeViewFocus();
        case 142:       
            return getTextResource();
        case 138:       
            return getDrillGroup();
        case 26:       
            return getNamedSet();
        case 140:       
            return getParameterValueSet();
        case 145:       
            return getPrompt();
        case 141:       
            return getDataRetrievalMode();
        case 136:       
            return getRefActiveParameterValueSet();
        }
        return super.get(featureID);
    }

    public Object basicGet(int featureID) {
        // Same dispatch as get, except that list features return the raw field, which is null when
        // the list was never created. Single-valued features return the same as get.
        switch(featureID) {
        case 139:       
            return getVersion();
        case 129:       
            return getContainer();
        case 130:       
            return basicGetUse();
        case 132:       
            return basicGetUseSpec();
        case 137:       
            return getExpressionLocale();
        case 131:       
            return getFmModel();
        case 144:       
            return basicGetDataSource();
        case 143:       
            return basicGetQuerySubject();
        case 24:       
            return basicGetFilter();
        case 25:       
            return basicGetCalculation();
        case 133:       
            return basicGetRelationship();
        case 134:       
            return basicGetParameterMap();
        case 146:       
            return basicGetMetadataTreeView();
        case 135:       
            return getMetadataTreeViewFocus();
        case 142:       
            return basicGetTextResource();
        case 138:       
            return basicGetDrillGroup();
        case 26:       
            return basicGetNamedSet();
        case 140:       
            return basicGetParameterValueSet();
        case 145:       
            return basicGetPrompt();
        case 141:       
            return getDataRetrievalMode();
        case 136:       
            return getRefActiveParameterValueSet();
        }
        return super.basicGet(featureID);
    }

    public void addAt(int featureID,int position,Object value) {
        // Each case casts value to the list's element type, so a value of the wrong type throws
        // ClassCastException before the list is touched. A null value passes the cast.
        switch(featureID) {
        case 130:     
            addUseAt(position,(String)value);
            return;
        case 132:     
            addUseSpecAt(position,(Module.UseSpec)value);
            return;
        case 144:     
            addDataSourceAt(position,(DataSource)value);
            return;
        case 143:     
            addQuerySubjectAt(position,(QuerySubject)value);
            return;
        case 24:     
            addFilterAt(position,(Filter)value);
            return;
        case 25:     
            addCalculationAt(position,(Calculation)value);
            return;
        case 133:     
            addRelationshipAt(position,(Relationship)value);
            return;
        case 134:     
            addParameterMapAt(position,(ParameterMap)value);
            return;
        case 146:     
            addMetadataTreeViewAt(position,(FolderType)value);
            return;
        case 142:     
            addTextResourceAt(position,(TextResource)value);
            return;
        case 138:     
            addDrillGroupAt(position,(DrillGroup)value);
            return;
        case 26:     
            addNamedSetAt(position,(NamedSet)value);
            return;
        case 140:     
            addParameterValueSetAt(position,(ParameterValueSet)value);
            return;
        case 145:     
            addPromptAt(position,(Prompt)value);
            return;
        }
        super.addAt(featureID,position,value);
    }

    public void add(int featureID,Object value) {
        // Appends through the typed add methods, so the notification is the same as addAt at the
        // end of the list.
        switch(featureID) {
        case 130:     
            addUse((String)value);
            return;
        case 132:     
            addUseSpec((Module.UseSpec)value);
            return;
        case 144:     
            addDataSource((DataSource)value);
            return;
        case 143:     
            addQuerySubject((QuerySubject)value);
            return;
        case 24:     
            addFilter((Filter)value);
            return;
        case 25:     
            addCalculation((Calculation)value);
            return;
        case 133:     
            addRelationship((Relationship)value);
            return;
        case 134:     
            addParameterMap((ParameterMap)value);
            return;
        case 146:     
            addMetadataTreeView((FolderType)value);
            return;
        case 142:     
            addTextResource((TextResource)value);
            return;
        case 138:     
            addDrillGroup((DrillGroup)value);
            return;
        case 26:     
            addNamedSet((NamedSet)value);
            return;
        case 140:     
            addParameterValueSet((ParameterValueSet)value);
            return;
        case 145:     
            addPrompt((Prompt)value);
            return;
        }
        super.add(featureID,value);
    }

    public void removeAt(int featureID,int position) {
        // Delegates to the typed removeXxxAt methods, so the feature ID and flags passed to
        // removeAtAndNotify come from those methods. Unknown IDs go to the superclass.
        switch(featureID) {
        case 130:     
            removeUseAt(position);
            return;
        case 132:     
            removeUseSpecAt(position);
            return;
        case 144:     
            removeDataSourceAt(position);
            return;
        case 143:     
            removeQuerySubjectAt(position);
            return;
        case 24:     
            removeFilterAt(position);
            return;
        case 25:     
            removeCalculationAt(position);
            return;
        case 133:     
            removeRelationshipAt(position);
            return;
        case 134:     
            removeParameterMapAt(position);
            return;
        case 146:     
            removeMetadataTreeViewAt(position);
            return;
        case 142:     
            removeTextResourceAt(position);
            return;
        case 138:     
            removeDrillGroupAt(position);
            return;
        case 26:     
            removeNamedSetAt(position);
            return;
        case 140:     
            removeParameterValueSetAt(position);
            return;
        case 145:     
            removePromptAt(position);
            return;
        }
        super.removeAt(featureID,position);
    }

    public void remove(int featureID,Object item) {
        // Removal is by equals on the first match, and a missing item is a no-op. A value of the
        // wrong type fails the cast with ClassCastException.
        switch(featureID) {
        case 130:     
            removeUse((String)item);
            return;
        case 132:     
            removeUseSpec((Module.UseSpec)item);
            return;
        case 144:     
            removeDataSource((DataSource)item);
            return;
        case 143:     
            removeQuerySubject((QuerySubject)item);
            return;
        case 24:     
            removeFilter((Filter)item);
            return;
        case 25:     
            removeCalculation((Calculation)item);
            return;
        case 133:     
            removeRelationship((Relationship)item);
            return;
        case 134:     
            removeParameterMap((ParameterMap)item);
            return;
        case 146:     
            removeMetadataTreeView((FolderType)item);
            return;
        case 142:     
            removeTextResource((TextResource)item);
            return;
        case 138:     
            removeDrillGroup((DrillGroup)item);
            return;
        case 26:     
            removeNamedSet((NamedSet)item);
            return;
        case 140:     
            removeParameterValueSet((ParameterValueSet)item);
            return;
        case 145:     
            removePrompt((Prompt)item);
            return;
        }
        super.remove(featureID,item);
    }

    // Entry of Module's useSpec list. Its feature IDs are chosen separately from Module's, and
    // storeID uses 88, the same as Ancestors.storeID. It extends MoserObject rather than
    // ObjectType. Every dispatch method here throws RuntimeException for an unknown ID instead of
    // calling the superclass.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "identifier",
        "type",
        "storeID",
        "searchPath",
        "imports",
        "ancestors",
        "dataCacheExpiry",
        "property"
    })
    public static class UseSpec
        extends MoserObject
    {

        // Required in the schema, but the field starts null in a UseSpec built in code.
        @XmlElement(required = true)
        protected String identifier;
        // Bound to the schema string type. setType, get(15) and basicGet(15) all use the
        // UseSpecType value.
        @XmlSchemaType(name = "string")
        protected UseSpecType type;
        protected String storeID;
        protected String searchPath;
        protected String imports;
        protected List<Module.UseSpec.Ancestors> ancestors;
        protected String dataCacheExpiry;
        protected List<PropertyType> property;

        public UseSpec() {
           super();
        }

        /**
         * Gets the value of the identifier property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getIdentifier() {
            return identifier;
        }

        /**
         * Sets the value of the identifier property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setIdentifier(String value) {
            String oldValue = this.identifier;
            this.identifier = value;
            // UseSpec setters pass false as the last argument, while Module's setters pass true.
            // Feature 38 must match the "identifier" entry in getFeatureList and the cases in set,
            // get and basicGet.
            setAndNotify(38, oldValue, value, false,false);
        }

        /**
         * Gets the value of the type property.
         * 
         * @return
         *     possible object is
         *     {@link UseSpecType }
         *     
         */
        public UseSpecType getType() {
            return type;
        }

        /**
         * Sets the value of the type property.
         * 
         * @param value
         *     allowed object is
         *     {@link UseSpecType }
         *     
         */
        public void setType(UseSpecType value) {
            UseSpecType oldValue = this.type;
            this.type = value;
            setAndNotify(15, oldValue, value, false,false);
        }

        /**
         * Gets the value of the storeID property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getStoreID() {
            return storeID;
        }

        /**
         * Sets the value of the storeID property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setStoreID(String value) {
            String oldValue = this.storeID;
            this.storeID = value;
            // Feature 88 is also used by Ancestors.storeID; within each class it must still match
            // that class's own getFeatureList entry.
            setAndNotify(88, oldValue, value, false,false);
        }

        /**
         * Gets the value of the searchPath property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getSearchPath() {
            return searchPath;
        }

        /**
         * Sets the value of the searchPath property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setSearchPath(String value) {
            String oldValue = this.searchPath;
            this.searchPath = value;
            setAndNotify(86, oldValue, value, false,false);
        }

        /**
         * Gets the value of the imports property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getImports() {
            return imports;
        }

        /**
         * Sets the value of the imports property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setImports(String value) {
            String oldValue = this.imports;
            this.imports = value;
            setAndNotify(85, oldValue, value, false,false);
        }

        /**
         * Gets the value of the ancestors property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the ancestors property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getAncestors().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link Module.UseSpec.Ancestors }
         * 
         * 
         */
        public List<Module.UseSpec.Ancestors> getAncestors() {
            // Lazily created like Module's lists, so get(89) allocates and basicGet(89) does not.
            if (ancestors == null) {
                ancestors = new ArrayList<Module.UseSpec.Ancestors>();
            }
            return this.ancestors;
        }

        /**
         * Gets the value of the dataCacheExpiry property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getDataCacheExpiry() {
            return dataCacheExpiry;
        }

        /**
         * Sets the value of the dataCacheExpiry property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setDataCacheExpiry(String value) {
            String oldValue = this.dataCacheExpiry;
            this.dataCacheExpiry = value;
            setAndNotify(62, oldValue, value, false,false);
        }

        /**
         * Gets the value of the property property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the property property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getProperty().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link PropertyType }
         * 
         * 
         */
        public List<PropertyType> getProperty() {
            if (property == null) {
                property = new ArrayList<PropertyType>();
            }
            return this.property;
        }

        /**
         * Returns the list without creating it, so the result may be null.
         */
        public List<Module.UseSpec.Ancestors> basicGetAncestors() {
            return ancestors;
        }

        /**
         * Returns the list without creating it, so the result may be null.
         */
        public List<PropertyType> basicGetProperty() {
            return property;
        }

        public static Module.UseSpec fromJSON(JSONObject json, ObjectFactory factory) {
            // The factory must be non-null, and it decides the runtime class of the result.
            Module.UseSpec result = factory.createModuleUseSpec();
            List<FeatureObject> featureList = result.getFeatureList(factory);
            fromJSONHelper(result,featureList,json,factory);
            return result;
        }

        public void addAncestorsAt(int position, Module.UseSpec.Ancestors item) {
        	// The last argument is false for both UseSpec lists, as it is for Module's useSpec and
        	// dataSource.
        	addAtAndNotify(getAncestors(),position,item,89,true,false);
        }

        public void addAncestors(Module.UseSpec.Ancestors item) {
        	addAncestorsAt(getAncestors().size(),item);
        }

        public void removeAncestorsAt(int position) {
            removeAtAndNotify(getAncestors(),position,89,true);
        }

        public void removeAncestors(Module.UseSpec.Ancestors item) {
        	// Only the first entry equal to item is removed; if there is none, nothing happens.
        	int i = getAncestors().indexOf(item);
        	if (i>=0) {
        		removeAncestorsAt(i);
        	}
        }

        public void addPropertyAt(int position, PropertyType item) {
        	addAtAndNotify(getProperty(),position,item,87,true,false);
        }

        public void addProperty(PropertyType item) {
        	addPropertyAt(getProperty().size(),item);
        }

        public void removePropertyAt(int position) {
            removeAtAndNotify(getProperty(),position,87,true);
        }

        public void removeProperty(PropertyType item) {
        	int i = getProperty().indexOf(item);
        	if (i>=0) {
        		removePropertyAt(i);
        	}
        }

        public String getObjectType() {
            // A fixed literal, independent of any subclass the factory returns.
            return "UseSpec";
        }

        public List<FeatureObject> getFeatureList(ObjectFactory factory){
            // Own features come first, in propOrder order, followed by the MoserObject features.
            List<FeatureObject> featureList = new ArrayList<FeatureObject>();
            
            featureList.add(createFeature(false,false,false,38,"identifier", null));
            // This is the only entry here with the second flag set, and its class is given as a
            // literal instead of coming from the factory.
            featureList.add(createFeature(false,true,false,15,"type", UseSpecType.class));
            featureList.add(createFeature(false,false,false,88,"storeID", null));
            featureList.add(createFeature(false,false,false,86,"searchPath", null));
            featureList.add(createFeature(false,false,false,85,"imports", null));
            // As in Module, clazz stays null for every entry when the factory is null.
            Class<?> clazz = null;
            if(factory != null) {
                clazz = factory.createModuleUseSpecAncestors().getClass();
            }
            featureList.add(createFeature(true,false,true,89,"ancestors", clazz));
            featureList.add(createFeature(false,false,false,62,"dataCacheExpiry", null));
            if(factory != null) {
                clazz = factory.createPropertyType().getClass();
            }
            featureList.add(createFeature(true,false,true,87,"property", clazz));
            featureList.addAll(super.getFeatureList(factory));
            return featureList;
        }

        public void set(int featureID,Object value) {
            // Only the six single-valued features are handled here. Every other ID, including the
            // list IDs 89 and 87, throws.
            switch(featureID) {
            case 38:         
                setIdentifier((String)value);
                return;
            case 15:         
                setType((UseSpecType)value);
                return;
            case 88:         
                setStoreID((String)value);
                return;
            case 86:         
                setSearchPath((String)value);
                return;
            case 85:         
                setImports((String)value);
                return;
            case 62:         
                setDataCacheExpiry((String)value);
                return;
            }
            // Unlike Module.set, an unknown or list feature ID throws here instead of reaching the
            // superclass.
            throw new RuntimeException("The feature " + featureID + " is not valid." );
        }

        protected void setList(int featureID,Object value) {
            // Replaces the list with an unchecked cast and no notification. Null is stored as is,
            // and the next getter call recreates an empty list.
            switch(featureID) {
            case 89:         
                ancestors = (List<Module.UseSpec.Ancestors>)value;
                return;
            case 87:         
                property = (List<PropertyType>)value;
                return;
            }
            throw new RuntimeException("The feature " + featureID + " is not valid." );
        }

        public Object get(int featureID) {
            // Reading 89 or 87 through here creates the list if it does not exist; basicGet does
            // not.
            switch(featureID) {
            case 38:       
                return getIdentifier();
            case 15:       
                return getType();
            case 88:       
                return getStoreID();
            case 86:       
                return getSearchPath();
            case 85:       
                return getImports();
            case 89:       
                return getAncestors();
            case 62:       
                return getDataCacheExpiry();
            case 87:       
                return getProperty();
            }
            throw new RuntimeException("The feature " + featureID + " is not valid." );
        }

        public Object basicGet(int featureID) {
            // Same as get, except that list features return the raw field, which may be null.
            switch(featureID) {
            case 38:       
                return getIdentifier();
            case 15:       
                return getType();
            case 88:       
                return getStoreID();
            case 86:       
                return getSearchPath();
            case 85:       
                return getImports();
            case 89:       
                return basicGetAncestors();
            case 62:       
                return getDataCacheExpiry();
            case 87:       
                return basicGetProperty();
            }
            throw new RuntimeException("The feature " + featureID + " is not valid." );
        }

        public void addAt(int featureID,int position,Object value) {
            // Only 89 and 87 are lists here. Any other ID throws, including a valid single-valued
            // ID.
            switch(featureID) {
            case 89:     
                addAncestorsAt(position,(Module.UseSpec.Ancestors)value);
                return;
            case 87:     
                addPropertyAt(position,(PropertyType)value);
                return;
            }
            throw new RuntimeException("The feature " + featureID + " is not valid." );
        }

        public void add(int featureID,Object value) {
            switch(featureID) {
            case 89:     
                addAncestors((Module.UseSpec.Ancestors)value);
                return;
            case 87:     
                addProperty((PropertyType)value);
                return;
            }
            throw new RuntimeException("The feature " + featureID + " is not valid." );
        }

        public void removeAt(int featureID,int position) {
            switch(featureID) {
            case 89:     
                removeAncestorsAt(position);
                return;
            case 87:     
                removePropertyAt(position);
                return;
            }
            throw new RuntimeException("The feature " + featureID + " is not valid." );
        }

        public void remove(int featureID,Object item) {
            switch(featureID) {
            case 89:     
                removeAncestors((Module.UseSpec.Ancestors)item);
                return;
            case 87:     
                removeProperty((PropertyType)item);
                return;
            }
            throw new RuntimeException("The feature " + featureID + " is not valid." );
        }

        // Entry of UseSpec's ancestors list, holding two string properties and no lists. It
        // therefore overrides none of the list dispatch methods and inherits them from
        // MoserObject.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "defaultName",
            "storeID"
        })
        public static class Ancestors
            extends MoserObject
        {

            protected String defaultName;
            protected String storeID;

            public Ancestors() {
               super();
            }

            /**
             * Gets the value of the defaultName property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getDefaultName() {
                return defaultName;
            }

            /**
             * Sets the value of the defaultName property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setDefaultName(String value) {
                String oldValue = this.defaultName;
                this.defaultName = value;
                // Feature 221 must match the "defaultName" entry in getFeatureList and the cases
                // in set, get and basicGet.
                setAndNotify(221, oldValue, value, false,false);
            }

            /**
             * Gets the value of the storeID property.
             * 
             * @return
             *     possible object is
             *     {@link String }
             *     
             */
            public String getStoreID() {
                return storeID;
            }

            /**
             * Sets the value of the storeID property.
             * 
             * @param value
             *     allowed object is
             *     {@link String }
             *     
             */
            public void setStoreID(String value) {
                String oldValue = this.storeID;
                this.storeID = value;
                setAndNotify(88, oldValue, value, false,false);
            }

            public static Module.UseSpec.Ancestors fromJSON(JSONObject json, ObjectFactory factory) {
                // The factory must be non-null, and it decides the runtime class of the result.
                Module.UseSpec.Ancestors result = factory.createModuleUseSpecAncestors();
                List<FeatureObject> featureList = result.getFeatureList(factory);
                fromJSONHelper(result,featureList,json,factory);
                return result;
            }

            public String getObjectType() {
                return "Ancestors";
            }

            public List<FeatureObject> getFeatureList(ObjectFactory factory){
                List<FeatureObject> featureList = new ArrayList<FeatureObject>();
                
                // Feature Indexes from 88 to 221
                featureList.add(createFeature(false,false,false,221,"defaultName", null));
                // Feature 88 is shared with UseSpec.storeID.
                featureList.add(createFeature(false,false,false,88,"storeID", null));
                featureList.addAll(super.getFeatureList(factory));
                return featureList;
            }

            public void set(int featureID,Object value) {
                // Only 221 and 88 are accepted; any other ID throws.
                switch(featureID) {
                case 221:         
                    setDefaultName((String)value);
                    return;
                case 88:         
                    setStoreID((String)value);
                    return;
                }
                throw new RuntimeException("The feature " + featureID + " is not valid." );
            }

            public Object get(int featureID) {
                switch(featureID) {
                case 221:       
                    return getDefaultName();
                case 88:       
                    return getStoreID();
                }
                throw new RuntimeException("The feature " + featureID + " is not valid." );
            }

            public Object basicGet(int featureID) {
                // With no list features here, basicGet returns the same values as get.
                switch(featureID) {
                case 221:       
                    return getDefaultName();
                case 88:       
                    return getStoreID();
                }
                throw new RuntimeException("The feature " + featureID + " is not valid." );
            }

        }

    }

}
