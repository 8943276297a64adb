package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for focus complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "focus", propOrder = {
    "intent",
    "significant",
    "influential"
})
public class Focus
    extends MoserObject
{

    @XmlElement(required = true)
    protected String intent;
    @XmlElement(required = true)
    protected List<String> significant;
    @XmlElement(required = true)
    protected List<String> influential;

    /**
     * Gets the value of the intent property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIntent() {
        return intent;
    }

    /**
     * Sets the value of the intent property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIntent(String value) {
        String oldValue = intent;
        intent = value;
        // Feature ID 121 must match getFeatureList and every switch below.
        setAndNotify(121, oldValue, value, false, false);
    }

    /**
     * Gets the value of the significant property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the significant property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSignificant().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getSignificant() {
        // The list is created on first access, so this getter never returns null.
        if (significant==null) {
            significant = new ArrayList<String>();
        }
        return this.significant;
    }

    /**
     * Gets the value of the influential property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the influential property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getInfluential().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getInfluential() {
        if (influential==null) {
            influential = new ArrayList<String>();
        }
        return this.influential;
    }
    
    // Unlike getSignificant, this returns null when the list was never created and does not create
    // it.
    public List<String> basicGetSignificant() {
        return this.significant;
    }
    public List<String> basicGetInfluential() {
        return this.influential;
    }

    public static Focus fromJSON(JSONObject json, ObjectFactory of) {
        Focus focus = of.createFocus();
        List<FeatureObject> features = focus.getFeatureList(of);
        fromJSONHelper(focus, features, json, of);
        return focus;
    }
    
    public void addSignificantAt(int index, String newItem) {
        // Called only to make sure the field is not null before it is passed on.
        getSignificant();
        addAtAndNotify(significant, index, newItem, 120, false, false);
    }
    public void addSignificant(String newItem) {
        getSignificant();
        // Appends by inserting at index size(). For example, with 3 items the new one goes in at
        // index 3.
        addSignificantAt(significant.size(), newItem);
    }
    public void removeSignificantAt(int itemAt) {
        getSignificant();
        removeAtAndNotify(significant, itemAt, 120, false);
    }
    // Removes only the first element equal to o. Nothing happens when o is absent.
    public void removeSignificant(String o) {
        getSignificant();
        int itemAt = significant.indexOf(o);
        if (itemAt>=0) {
            removeSignificantAt(itemAt);
        }
    }
    public void addInfluentialAt(int index, String newItem) {
        getInfluential();
        addAtAndNotify(influential, index, newItem, 122, false, false);
    }
    public void addInfluential(String newItem) {
        getInfluential();
        addInfluentialAt(influential.size(), newItem);
    }
    public void removeInfluentialAt(int itemAt) {
        getInfluential();
        removeAtAndNotify(influential, itemAt, 122, false);
    }
    public void removeInfluential(String o) {
        getInfluential();
        int itemAt = influential.indexOf(o);
        if (itemAt>=0) {
            removeInfluentialAt(itemAt);
        }
    }

    @Override
    public String getObjectType() {
        return "Focus";
    }
    
    @Override
    public List<FeatureObject> getFeatureList(ObjectFactory of) {
        List<FeatureObject> features = new ArrayList<FeatureObject>();

        features.add(createFeature(false, false, false, 121, "intent", null));
        features.add(createFeature(true, false, false, 120, "significant", null));
        features.add(createFeature(true, false, false, 122, "influential", null));

        features.addAll(super.getFeatureList(of));
        return features;
    }
    
    // The list features 120 and 122 cannot be replaced through set and throw like unknown IDs. Use
    // setList or the add and remove methods. Unknown IDs throw here instead of going to
    // MoserObject.
    @Override
    public void set(int featureID, Object newValue) {
        switch (featureID) {
        case 121:
            setIntent((String)newValue);
            break;
        case 120:
        case 122:
        default:
            throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }
    
    @Override
    protected void setList(int featureID, Object newValue) {
        switch (featureID) {
        case 120:
            // Stores the given list object itself and does not call addAtAndNotify or
            // removeAtAndNotify. The cast is unchecked, so a list holding other types fails only
            // when an element is read. A null value makes the getter create a fresh empty list.
            this.significant = (List<String>) newValue;
            break;
        case 122:
            this.influential = (List<String>) newValue;
            break;
        default:
            throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }
    
    @Override
    public Object get(int featureID) {
        switch (featureID) {
        case 120:
            return getSignificant();
        case 122:
            return getInfluential();
        case 121:
            return getIntent();
        default:
            throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }
    
    @Override
    public Object basicGet(int featureID) {
        switch (featureID) {
        case 120:
            return basicGetSignificant();
        case 122:
            return basicGetInfluential();
        case 121:
            return getIntent();
        default:
            throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }
    
    // Every list change is routed through the typed methods so that each one passes through
    // addAtAndNotify or removeAtAndNotify.
    @Override
    public void addAt(int featureID, int index, Object value) {
        switch (featureID) {
        case 120:
            addSignificantAt(index, (String)value);
            break;
        case 122:
            addInfluentialAt(index, (String)value);
            break;
        default:
	        throw new RuntimeException("The feature "+featureID+" is not valid.");
        }
    }
    
	@Override
	public void add(int featureID, Object value) {
	    switch (featureID) {
        case 120:
            addSignificant((String)value);
            break;
        case 122:
            addInfluential((String)value);
            break;
        default:
            throw new RuntimeException("The feature "+featureID+" is not valid.");
	    }
	}
	
	@Override
    public void removeAt(int featureID, int index) {
        switch (featureID) {
        case 120:
            removeSignificantAt(index);
            break;
        case 122:
            removeInfluentialAt(index);
            break;
        default:
            throw new RuntimeException("The feature "+featureID+" is not valid.");
	    }
	}
	
	@Override
	public void remove(int featureID, Object value) {
	    switch (featureID) {
        case 120:
            removeSignificant((String)value);
            break;
        case 122:
            removeInfluential((String)value);
            break;
        default:
            throw new RuntimeException("The feature "+featureID+" is not valid.");
	    }
	}
	
}
