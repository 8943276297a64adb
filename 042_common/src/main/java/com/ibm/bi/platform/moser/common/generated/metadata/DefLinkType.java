package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.bi.platform.moser.common.utils.ReferenceResolver;
import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for defLinkType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "defLinkType", propOrder = {
    "ref"
})
@SuppressWarnings({ "unchecked", "all"})
public class DefLinkType
    extends ObjectType
{

    // ref is the one required element of this type and uses feature id 36 in every switch method.
    @XmlElement(required = true)
    protected String ref;
    // Not marshalled, so after unmarshalling or fromJSON this is null until it is set or resolved.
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
        String oldValue = this.ref;
        this.ref = value;
        setAndNotify(36, oldValue, value, false, true);
        // Cleared after ref changes, so the next getReferencedObject resolves again instead of
        // returning the object for the old ref.
        this._referencedObject  = null;
    }

    /**
     *Create a DefLinkType from the JSONObject 'json' passed
     * @param json the JSONObject with DefLinkType definition
     * @param factory Package's ObjectFactory to use to create an MDTV object
     */
    public static DefLinkType fromJSON(JSONObject json, ObjectFactory factory) {
    	DefLinkType result = factory.createDefLinkType();
    	List<FeatureObject> featureList = result.getFeatureList(factory);
    	fromJSONHelper(result, featureList, json, factory);
    	return result;
    }

    /** (non-Javadoc)
     * @see com.ibm.bi.platform.moser.common.generated.metadata.ObjectType#getObjectType()
     */
	@Override
	public String getObjectType() {
		return "DefLinkType";
	}

	@Override
	public List<FeatureObject> getFeatureList(ObjectFactory factory) {
		List<FeatureObject> featureList = new ArrayList<FeatureObject>();
		featureList.add(createFeature(false, false, false, 36, "ref", null));
		featureList.addAll(super.getFeatureList(factory));
		return featureList;
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.moser.common.generated.metadata.ObjectType#set(int, java.lang.Object)
	 */
	@Override
	public void set(int featureID, Object newValue) {
		switch(featureID) {
			case 36:
				setRef((String)newValue);
				break;
			default:
				super.set(featureID, newValue);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.moser.common.generated.metadata.ObjectType#get(int)
	 */
	@Override
	public Object get(int featureID) {
		switch (featureID) {
			case 36:
				return getRef();
			default:
				return super.get(featureID);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.moser.common.generated.metadata.ObjectType#basicGet(int)
	 */
	@Override
	public Object basicGet(int featureID) {
		switch (featureID) {
			case 36:
				return getRef();
			default:
				return super.basicGet(featureID);
		}
	}
	
	/**
	 * Sets the referenced object by this DefLink
	 * @param referencedObject the MoserObject that is referencedObject by this DefLinkType
	 */
	public void setReferencedObject(MoserObject referencedObject) {
		// Not checked against ref, and no notification is sent.
		_referencedObject = referencedObject;
	}
	
	/**
	 * Returns the referenced object by this DefLink.
	 * If the field is not already set, it calls ReferenceResolver.resolveMDTVReferences on the parent ModuleObject
	 * @return the MoserObject referenced by this DefLinkType
	 */
	public MoserObject getReferencedObject() {
		// Resolution runs over the whole module object of this link each time the field is null.
		// The result is whatever the field holds afterwards, which can still be null.
		if (_referencedObject == null) {
			ReferenceResolver.resolveMDTVReferences(getModuleObject(this));
		}
		return _referencedObject;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#clone()
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		DefLinkType cloned = (DefLinkType)super.clone();
		// The copy shares the same referenced object instead of resolving it again.
		cloned.setReferencedObject(_referencedObject);
		return cloned;
	}

	
}
