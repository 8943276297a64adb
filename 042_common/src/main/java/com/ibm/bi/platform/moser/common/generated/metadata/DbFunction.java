package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "resultDatatype",
    "procParameter"
})
@XmlRootElement(name = "function")
@SuppressWarnings({ "unchecked", "all"})
public class DbFunction
    extends PhysicalObjectType
{

    // DbFunction uses feature ids 162 and 163; any other id falls through to PhysicalObjectType.
    // Its root element name "function" matches the element name DataSource gives its dbFunction
    // list.
    protected String resultDatatype;
    protected java.util.List<ProcParameterType> procParameter;

    /**
     * Gets the value of the resultDatatype property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getResultDatatype() {
        return resultDatatype;
    }

    /**
     * Sets the value of the resultDatatype property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setResultDatatype(String value) {
        String oldValue = this.resultDatatype;
        this.resultDatatype = value;
        // Id 163 must match the resultDatatype entry in getFeatureList, set, get and basicGet.
        setAndNotify(163, oldValue, value, false, false);
    }

    /**
     * Gets the value of the procParameter property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the procParameter property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProcParameter().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ProcParameterType }
     * 
     * 
     */
    public java.util.List<ProcParameterType> getProcParameter() {
        // Created on the first call, so this never returns null. Items added straight to the list
        // skip the notification with id 162 that addProcParameterAt sends.
        if (procParameter == null) {
            procParameter = new ArrayList<ProcParameterType>();
        }
        return this.procParameter;
    }

    // Returns the field without creating a list, so this is null while procParameter has never
    // been touched.
    public java.util.List<ProcParameterType> basicGetProcParameter() {
        return procParameter;
    }

    /**
     *Create a DbFunction from the JSONObject 'json' passed
     * @param json the JSONObject with DbFunction definition
     * @param factory Package's ObjectFactory to use to create an MDTV object
     */
    public static DbFunction fromJSON(JSONObject json, ObjectFactory factory) {
    	// factory is dereferenced here and must not be null. The feature list is built with the
    	// same factory, so the element class of procParameter is known to fromJSONHelper.
    	DbFunction result = factory.createDbFunction();
    	List<FeatureObject> featureList = result.getFeatureList(factory);
    	fromJSONHelper(result, featureList, json, factory);
    	return result;
    }

    public void addProcParameterAt(int i, ProcParameterType _item) { 
    	List list = getProcParameter();
    	addAtAndNotify(list, i, _item, 162, true, false);
    }

    // Appends at the current size, for example at index 3 when three parameters are present.
    public void addProcParameter(ProcParameterType _item) { addProcParameterAt(getProcParameter().size(), _item); }

    public void removeProcParameterAt(int i) { 
    	List list = getProcParameter();
    	removeAtAndNotify(list, i, 162, true);
    }

    public void removeProcParameter(ProcParameterType _item) { 
    	// indexOf uses equals, so only the first equal entry is removed. An absent item is ignored
    	// and nothing is sent.
    	int i = getProcParameter().indexOf(_item);
    	if (i >= 0) { removeProcParameterAt(i); }
    }

    /** (non-Javadoc)
     * @see com.ibm.bi.platform.moser.common.generated.metadata.ObjectType#getObjectType()
     */
	@Override
	public String getObjectType() {
		return "DbFunction";
	}

	@Override
	public List<FeatureObject> getFeatureList(ObjectFactory factory) {
		List<FeatureObject> featureList = new ArrayList<FeatureObject>();
		featureList.add(createFeature(false, false, false, 163, "resultDatatype", null));
		// With a null factory the procParameter feature gets a null element class.
		Class<?> clazz = null;
		if (factory != null) {
			clazz = factory.createProcParameterType().getClass();
		}
		featureList.add(createFeature(true, false, true, 162, "procParameter", clazz));
		featureList.addAll(super.getFeatureList(factory));
		return featureList;
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.moser.common.generated.metadata.PhysicalObjectType#set(int, java.lang.Object)
	 */
	@Override
	public void set(int featureID, Object newValue) {
		// The list id 162 has no case here and goes to super.set; the list is replaced through
		// setList.
		switch(featureID) {
			case 163:
				setResultDatatype((String)newValue);
				break;
			default:
				super.set(featureID, newValue);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.moser.common.generated.metadata.PhysicalObjectType#setList(int, java.lang.Object)
	 */
	@Override
	protected void setList(int featureID, Object newValue) {
		switch (featureID) {
			case 162:
				// Stores the given list itself, with no notification. Null puts the field back to
				// unset.
				procParameter = (java.util.List<ProcParameterType>) newValue;
				break;
			default:
				super.setList(featureID, newValue);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.moser.common.generated.metadata.PhysicalObjectType#get(int)
	 */
	@Override
	public Object get(int featureID) {
		switch (featureID) {
			case 163:
				return getResultDatatype();
			case 162:
				return getProcParameter();
			default:
				return super.get(featureID);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.moser.common.generated.metadata.PhysicalObjectType#basicGet(int)
	 */
	@Override
	public Object basicGet(int featureID) {
		// The list comes from basicGetProcParameter, so an untouched list yields null instead of a
		// new empty one.
		switch (featureID) {
			case 163:
				return getResultDatatype();
			case 162:
				return basicGetProcParameter();
			default:
				return super.basicGet(featureID);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.moser.common.generated.metadata.PhysicalObjectType#addAt(int, int, java.lang.Object)
	 */
	@Override
	public void addAt(int featureID, int index, Object newValue) {
		switch (featureID) {
			case 162:
				addProcParameterAt(index, (ProcParameterType) newValue);
				break;
			default:
				super.addAt(featureID, index, newValue);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.moser.common.generated.metadata.PhysicalObjectType#add(int, java.lang.Object)
	 */
	@Override
	public void add(int featureID, Object newValue) {
		switch (featureID) {
			case 162:
				addProcParameter((ProcParameterType) newValue);
				break;
			default:
				super.add(featureID, newValue);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.moser.common.generated.metadata.PhysicalObjectType#removeAt(int, int)
	 */
	@Override
	public void removeAt(int featureID, int index) {
		switch (featureID) {
			case 162:
				removeProcParameterAt(index);
				break;
			default:
				super.removeAt(featureID, index);
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.bi.platform.moser.common.generated.metadata.PhysicalObjectType#remove(int, java.lang.Object)
	 */
	@Override
	public void remove(int featureID, Object oldValue) {
		switch (featureID) {
			case 162:
				removeProcParameter((ProcParameterType) oldValue);
				break;
			default:
				super.remove(featureID, oldValue);
		}
	}
	
}
