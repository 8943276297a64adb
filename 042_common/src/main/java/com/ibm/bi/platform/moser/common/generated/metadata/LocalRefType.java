package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.bi.platform.moser.common.utils.MoserObjectUtils;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for localRefType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;complexType name="localRefType">
 *   &lt;complexContent>
 *     &lt;extension base="object">
 *       &lt;sequence>
 *         &lt;element name="ref" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "localRefType", propOrder = {
    "ref"
})
public class LocalRefType
    extends ObjectType
{

    @XmlElement(required = true)
    protected String ref;
    // Cached target of ref. It is excluded from XML binding and cleared whenever ref is set, so it
    // is only meaningful for the current ref.
    @XmlTransient
    private MoserObject _referencedObject;
    
    /**
     * Gets the value of the ref property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRef() {
        return ref;
    }

    /**
     * Sets the value of the ref property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRef(String value) {
		String oldValue = ref;
        this.ref = value;
        // 36 is the ref feature ID. It must match the ID used in getFeatureList, set, get and
        // basicGet.
        setAndNotify(36, oldValue, value, false, false);
        // Runs after the field has been updated, so it sees the new ref.
        MoserObjectUtils.propertyOverrideForLocalRef(this.getParent());
        // The cached target may belong to the old ref, so it is dropped. Callers must supply it
        // again through setReferencedObject.
        _referencedObject = null;
    }

	// Creates the instance through the factory, then fills it from the JSON using this class's
	// feature list, which also includes the inherited features.
	public static LocalRefType fromJSON(JSONObject json, com.ibm.bi.platform.moser.common.generated.metadata.ObjectFactory factory)
	{
		LocalRefType result = factory.createLocalRefType();
		java.util.List<FeatureObject> featureList = result.getFeatureList(factory);
		fromJSONHelper(result, featureList, json, factory);
		return result;
	}

    /**
     * <p>
     * Returns the type of the object. 
     * 
     */
    public String getObjectType() {
        return "LocalRefType";
    }

    /*(non-Javadoc)
     * @see com.ibm.bi.platform.moser.common.generated.metadata.ObjectType#getFeatureList(com.ibm.bi.platform.moser.common.generated.metadata.ObjectFactory)
     */
    public List<FeatureObject> getFeatureList(ObjectFactory factory) {
        List<FeatureObject> featureList = new ArrayList<FeatureObject>();
        // The ref feature comes first, followed by the inherited features.
        featureList.add(createFeature(false, false, false, 36, "ref", null));
        featureList.addAll(super.getFeatureList(factory));
        return featureList;
    }

    /*(non-Javadoc)
     * @see com.ibm.bi.platform.moser.common.generated.metadata.ObjectType#set(int, java.lang.Object)
     */
    public void set(int featureID, Object value) {
		switch(featureID) {
			case 36:
			     setRef((String)value);
				 break;
			default:
				 super.set(featureID, value);
		}
    }

    /*(non-Javadoc)
     * @see com.ibm.bi.platform.moser.common.generated.metadata.ObjectType#get(int)
     */
    public Object get(int featureID) {
		switch(featureID) {
			case 36:
			     return getRef();
			default:
				 return super.get(featureID);
		}
    }

    /*(non-Javadoc)
	 * @see com.ibm.bi.platform.moser.common.generated.metadata.ObjectType#basicGet(int)
	 */
	public Object basicGet(int featureID) {
		switch(featureID) {
			case 36:
			     return getRef();
			default:
				 return super.basicGet(featureID);
		}
	}

	public void setReferencedObject(MoserObject referencedObject)
	{
		this._referencedObject = referencedObject;
	}
	
	public MoserObject getReferencedObject()
	{
		return this._referencedObject;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		LocalRefType cloned = (LocalRefType)super.clone();
		// The clone points at the same referenced object as this instance instead of starting with
		// an empty cache.
		cloned.setReferencedObject(this._referencedObject);
		return cloned;
	}
    
    

}
