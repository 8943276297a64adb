package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.bi.platform.moser.common.utils.ReferenceResolver;
import com.ibm.json.java.JSONObject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * This class points at another object by the string ref. The resolved object is cached in
 * _referencedObject.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "cardinalityType", propOrder = {
    "ref",
    "mincard",
    "maxcard"
})

public class CardinalityType extends MoserObject {
    protected String ref;
    @XmlSchemaType(name = "NMTOKEN")

    protected CardinalityEnum mincard;
    @XmlSchemaType(name = "NMTOKEN")

    protected CardinalityEnum maxcard;

    // Marked transient so the cached object is never written to or read from XML. Only ref is
    // persisted.
    @XmlTransient
    private MoserObject _referencedObject;
    
    /**
     * @return String
    **/
    public String getRef() {
        return ref;
    }

    /**
     * @param String
    **/
    public void setRef(String value) {
        String oldValue = this.ref;
        this.ref = value;
        setAndNotify(36, oldValue, value, false, false);

        // The cache is cleared after the new ref is stored. The next getReferencedObject call then
        // resolves the new ref instead of returning the object for the old one.
        this._referencedObject = null;
    }

    /**
     * @return CardinalityEnum
    **/
    public CardinalityEnum getMincard() {
        return mincard;
    }

    /**
     * @param CardinalityEnum
    **/
    public void setMincard(CardinalityEnum value) {
        CardinalityEnum oldValue = this.mincard;
        this.mincard = value;
        setAndNotify(207, oldValue, value, false, false);
    }

    /**
     * @return CardinalityEnum
    **/
    public CardinalityEnum getMaxcard() {
        return maxcard;
    }

    /**
     * @param CardinalityEnum
    **/
    public void setMaxcard(CardinalityEnum value) {
        CardinalityEnum oldValue = this.maxcard;
        this.maxcard = value;
        setAndNotify(208, oldValue, value, false, false);
    }

    /**
     * Returns the newly created CardinalityType object as filled out with the fromJSONHelper method
     * @param JSONObject
     * @param ObjectFactory
     * @return CardinalityType
    **/
    public static CardinalityType fromJSON(JSONObject jsonObject, ObjectFactory objectFactory) {
        CardinalityType cardinalityType = objectFactory.createCardinalityType();
        java.util.List<FeatureObject> fList = cardinalityType.getFeatureList(objectFactory);
        fromJSONHelper(cardinalityType, fList, jsonObject, objectFactory);
        return cardinalityType;
    }

    /**
     * Returns the object type.
     * @return String
     *
     **/
    public String getObjectType() {
        return "CardinalityType";
    }

    /**
     * This method returns the list of FeatureObjects that belong to this object
     * @param ObjectFactory
     * @return java.util.List<FeatureObject>
    **/
    public java.util.List<FeatureObject> getFeatureList(ObjectFactory objectFactory) {
        java.util.List<FeatureObject> fList = new java.util.ArrayList<FeatureObject>();
        fList.add(createFeature(false, false, false, 36, "ref", null));
        // The card features carry CardinalityEnum.class, while ref carries no class.
        fList.add(createFeature(false, true, false, 207, "mincard", CardinalityEnum.class));
        fList.add(createFeature(false, true, false, 208, "maxcard", CardinalityEnum.class));
        fList.addAll(super.getFeatureList(objectFactory));
        return fList;
    }

    /**
     * This method sets the value for the specified feature id in this object
     * @param int
     * @param Object
     * @return void
    **/
    public void set(int id, Object value) {
        switch (id) {
            case 36: setRef((String)value); break;
            case 207: setMincard((CardinalityEnum)value); break;
            case 208: setMaxcard((CardinalityEnum)value); break;
            // Unknown ids throw instead of going to MoserObject. Any inherited feature id passed
            // to set, get or basicGet therefore fails here, even though getFeatureList includes
            // those features.
            default: throw new RuntimeException("The feature " + id + " is not valid.");
    }
    }

    /**
     * This method returns the value for the specified feature id in this object
     * @param int
     * @return Object
    **/
    public Object get(int id) {
        switch (id) {
            case 36: return getRef();
            case 207: return getMincard();
            case 208: return getMaxcard();
            default: throw new RuntimeException("The feature " + id + " is not valid.");
    }
    }

    /**
     * This method returns the basic value for the specified feature id in this object
     * @param int
     * @return Object
    **/
    public Object basicGet(int id) {
        switch (id) {
            case 36: return getRef();
            case 207: return getMincard();
            case 208: return getMaxcard();
            default: throw new RuntimeException("The feature " + id + " is not valid.");
    }
    }

    /**
     * @param MoserObject
    **/
     public void setReferencedObject(MoserObject object) {
         this._referencedObject = object;
     }

     /**
      * @return MoserObject
    **/
     public MoserObject getReferencedObject() {
         // Resolution is lazy. The field is private, so the resolver can fill it only through
         // setReferencedObject. If resolution leaves it null, null is returned and the lookup runs
         // again on the next call.
         if (this._referencedObject == null) {
             ReferenceResolver.resolveCardinalityType(this, getModuleObject(this));
         }
         return _referencedObject;
     }

     public Object clone() throws CloneNotSupportedException {
         CardinalityType clone = (CardinalityType) super.clone();
         // The clone shares the already resolved object rather than resolving its ref again.
         clone.setReferencedObject(_referencedObject);
         return clone;
     }
}
