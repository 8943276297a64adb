package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.bi.platform.moser.common.utils.ReferenceResolver;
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

/**
 * Feature IDs passed to setAndNotify, addAtAndNotify and removeAtAndNotify must match the IDs
 * registered in getFeatureList and handled by set, get, basicGet and the list dispatchers below. A
 * number changed in one place only breaks generic access to that property. propOrder fixes the XML
 * element order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { 
    "ref", 
    "instanceType", 
    "left", 
    "right", 
    "expression", 
    "link", 
    "joinFilterType", 
    "shortcutTargetRelationshipRef" 
    })
@XmlRootElement(name = "relationship")
public class Relationship extends ObjectType
{

    protected String ref;

    @XmlSchemaType(name = "NMTOKEN")
    protected InstanceType instanceType;

    @XmlElement(required = true)
    protected CardinalityType left;

    @XmlElement(required = true)
    protected CardinalityType right;

    protected String expression;

    protected List<Link> link;

    @XmlElement(defaultValue = "none")
    @XmlSchemaType(name = "NMTOKEN")
    protected JoinFilterType joinFilterType;

    protected String shortcutTargetRelationshipRef;

    // Cache of the object that ref points to. It is excluded from XML and is not listed as a
    // feature. setRef clears it, setReferencedObject fills it, and clone carries it over.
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
        // The cached target is dropped on every ref assignment, even when the new value equals the
        // old one. getReferencedObject then returns null until setReferencedObject is called
        // again; unlike Link, nothing here resolves it on demand.
        setAndNotify(36, oldValue, value, false, true);
        _referencedObject = null;  // Value change so clear reference.
    }

    /**
     * Gets the value of the instanceType property.
     * 
     * @return
     *     possible object is
     *     {@link InstanceType }
     *     
     */
    public InstanceType getInstanceType() {
        return instanceType;
    }

    /**
     * Sets the value of the instanceType property.
     * 
     * @param value
     *     allowed object is
     *     {@link InstanceType }
     *     
     */
    public void setInstanceType(InstanceType value) {
        InstanceType oldValue = this.instanceType;
        this.instanceType = value;
        setAndNotify(58, oldValue, value, false, true);
    }

    /**
     * Gets the value of the left property.
     * 
     * @return
     *     possible object is
     *     {@link CardinalityType }
     *     
     */
    public CardinalityType getLeft() {
        return left;
    }

    /**
     * Sets the value of the left property.
     * 
     * @param value
     *     allowed object is
     *     {@link CardinalityType }
     *     
     */
    public void setLeft(CardinalityType value) {
        CardinalityType oldValue = this.left;
        this.left = value;
        // left and right pass true as the fourth argument, where ref, instanceType, expression,
        // joinFilterType and shortcutTargetRelationshipRef pass false. This matches the true third
        // flag on their createFeature entries.
        setAndNotify(232, oldValue, value, true, true);
    }

    /**
     * Gets the value of the right property.
     * 
     * @return
     *     possible object is
     *     {@link CardinalityType }
     *     
     */
    public CardinalityType getRight() {
        return right;
    }

    /**
     * Sets the value of the right property.
     * 
     * @param value
     *     allowed object is
     *     {@link CardinalityType }
     *     
     */
    public void setRight(CardinalityType value) {
        CardinalityType oldValue = this.right;
        this.right = value;
        setAndNotify(234, oldValue, value, true, true);
    }

    /**
     * Gets the value of the expression property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getExpression() {
        return expression;
    }

    /**
     * Sets the value of the expression property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setExpression(String value) {
        String oldValue = this.expression;
        this.expression = value;
        setAndNotify(43, oldValue, value, false, true);
    }

    /**
     * Gets the value of the link property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the link property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLink().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Relationship.Link }
     * 
     * @return
     */
    public List<Link> getLink() {
        // The list is created on first access, so getLink never returns null. Even a read through
        // get(233) allocates an empty list; basicGetLink avoids that.
        if (link == null) {
            link = new ArrayList<Link>();
        }
        return link;
    }

    // Returns null when the list has never been created, so callers can inspect the model without
    // changing it.
    public List<Link> basicGetLink() {
        return this.link;
    }

    /**
     * Gets the value of the joinFilterType property.
     * 
     * @return
     *     possible object is
     *     {@link JoinFilterType }
     *     
     */
    public JoinFilterType getJoinFilterType() {
        return joinFilterType;
    }

    /**
     * Sets the value of the joinFilterType property.
     * 
     * @param value
     *     allowed object is
     *     {@link JoinFilterType }
     *     
     */
    public void setJoinFilterType(JoinFilterType value) {
        JoinFilterType oldValue = this.joinFilterType;
        this.joinFilterType = value;
        setAndNotify(235, oldValue, value, false, true);
    }

    /**
     * Gets the value of the shortcutTargetRelationshipRef property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getShortcutTargetRelationshipRef() {
        return shortcutTargetRelationshipRef;
    }

    /**
     * Sets the value of the shortcutTargetRelationshipRef property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setShortcutTargetRelationshipRef(String value) {
        String oldValue = this.shortcutTargetRelationshipRef;
        this.shortcutTargetRelationshipRef = value;
        setAndNotify(236, oldValue, value, false, true);
    }
    
    // factory must be non-null; it supplies both the instance and the feature list that drives
    // fromJSONHelper. The result can therefore be a factory-specific subclass.
    public static Relationship fromJSON(JSONObject json, ObjectFactory factory) {
        Relationship obj = factory.createRelationship();
        List<FeatureObject> featureList = obj.getFeatureList(factory);
        fromJSONHelper(obj, featureList, json, factory);
        return obj;
    }
    
    // 233 is the link feature ID. The first flag is true here, matching the true third flag in
    // link's createFeature entry.
    public void addLinkAt(int index, Link obj) {
        addAtAndNotify(getLink(), index, obj, 233, true, false);
    }

    // Appends: with three links the new one is inserted at index 3.
    public void addLink(Link obj) { 
        addLinkAt(getLink().size(), obj); 
    }
    
    public void removeLinkAt(int index) {
        removeAtAndNotify(getLink(), index, 233, true);  
    }

    // Removes only the first element equal to obj, using equals. If obj is not in the list,
    // nothing happens and no notification is sent.
    public void removeLink(Link obj) {
        int index = getLink().indexOf(obj);
        if (index >= 0)
        {
            removeLinkAt(index);
        }          
    }

    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { 
        "leftRef", 
        "rightRef", 
        "comparisonOperator" 
        })
    public static class Link extends MoserObject
    {

        @XmlElement(required = true)
        protected String leftRef;

        @XmlElement(required = true)
        protected String rightRef;

        @XmlElement(defaultValue = "equalTo")
        @XmlSchemaType(name = "NMTOKEN")
        protected ComparisonOperatorType comparisonOperator;

        // Cached targets of leftRef and rightRef, excluded from XML. The matching setter clears
        // each one; they are filled through setReferencedObjectLeft/Right.
        @XmlTransient
        private MoserObject _referencedObjectLeft;

        @XmlTransient
        private MoserObject _referencedObjectRight;

        /**
         * Gets the value of the leftRef property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getLeftRef() {
            return leftRef;
        }

        /**
         * Sets the value of the leftRef property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setLeftRef(String value) {
            String oldValue = this.leftRef;
            this.leftRef = value;
            // Link setters pass false as the last argument, where every Relationship setter passes
            // true.
            setAndNotify(150, oldValue, value, false, false);
            _referencedObjectLeft = null;  // Value change so clear reference.
        }

        /**
         * Gets the value of the rightRef property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getRightRef() {
            return rightRef;
        }

        /**
         * Sets the value of the rightRef property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setRightRef(String value) {
            String oldValue = this.rightRef;
            this.rightRef = value;
            setAndNotify(151, oldValue, value, false, false);
            _referencedObjectRight = null;  // Value change so clear reference.
        }

        /**
         * Gets the value of the comparisonOperator property.
         * 
         * @return
         *     possible object is
         *     {@link ComparisonOperatorType }
         *     
         */
        public ComparisonOperatorType getComparisonOperator() {
            return comparisonOperator;
        }

        /**
         * Sets the value of the comparisonOperator property.
         * 
         * @param value
         *     allowed object is
         *     {@link ComparisonOperatorType }
         *     
         */
        public void setComparisonOperator(ComparisonOperatorType value) {
            ComparisonOperatorType oldValue = this.comparisonOperator;
            this.comparisonOperator = value;
            setAndNotify(152, oldValue, value, false, false);
        }
      
        public static Link fromJSON(JSONObject json, ObjectFactory factory) {
            Link obj = factory.createRelationshipLink();
            List<FeatureObject> featureList = obj.getFeatureList(factory);
            fromJSONHelper(obj, featureList, json, factory);
            return obj;
        }

        @Override
        public String getObjectType()
        {
            return "Link";
        }

        @Override
        public List<FeatureObject> getFeatureList(ObjectFactory factory)
        {
                // Own features come first and inherited ones are appended. comparisonOperator has
                // the second flag set and names its enum class, in the same way as instanceType
                // and joinFilterType.
                List<FeatureObject> featureList = new ArrayList<FeatureObject>();
                featureList.add(createFeature(false, false, false, 150, "leftRef", null));
                featureList.add(createFeature(false, false, false, 151, "rightRef", null));
                featureList.add(createFeature(false, true, false, 152, "comparisonOperator", ComparisonOperatorType.class));
                featureList.addAll(super.getFeatureList(factory));
            return featureList;
        }

        @Override
        public void set(int featureID, Object newValue) {
            switch (featureID)
            {
                case 150:
                    this.setLeftRef((String)newValue);
                    break;
                case 151:
                    this.setRightRef((String)newValue);
                    break;
                case 152:
                    this.setComparisonOperator((ComparisonOperatorType)newValue);
                    break;
                // Only IDs 150–152 are accepted here; any other ID throws a RuntimeException that
                // names it, with no call to super.
                default:
                    throw new RuntimeException("The feature " + featureID + " is not valid.");
            }
        }
        
        @Override
        public Object get(int featureID)
        {
            switch (featureID)
            {
                case 150:
                    return getLeftRef();
                case 151:
                    return getRightRef();
                case 152:
                    return getComparisonOperator();
                default:
                    throw new RuntimeException("The feature " + featureID + " is not valid.");
            }
        }

        // Identical to get, because Link has no list feature that would need lazy creation.
        @Override
        public Object basicGet(int featureID)
        {
            switch (featureID)
            {
                case 150:
                    return getLeftRef();
                case 151:
                    return getRightRef();
                case 152:
                    return getComparisonOperator();
                default:
                    throw new RuntimeException("The feature " + featureID + " is not valid.");
            }
        }
        
        // The getters below call ReferenceResolver.resolveRelationshipLink on the parent whenever
        // their cache is null. The parent must be a Relationship or the cast throws
        // ClassCastException. If resolution sets nothing, null is returned and resolution runs
        // again on the next call.
        public void setReferencedObjectLeft(MoserObject referencedObject)
        {
            this._referencedObjectLeft = referencedObject;
        }
        /**
         * Gets Object pointed to by the leftRef ref id.
         * 
         * @return
         */
        public MoserObject getReferencedObjectLeft()
        {
            // Check if we have the referenced object.
            if (this._referencedObjectLeft == null)
            {
                //  Resolve all link references for the Relationship
                ReferenceResolver.resolveRelationshipLink((Relationship)this.getParent());
            }
            // Return the referenced object.
            return this._referencedObjectLeft;
        }
        
        public void setReferencedObjectRight(MoserObject referencedObject)
        {
            this._referencedObjectRight = referencedObject;
        }
        /**
         * Gets Object pointed to by the rightRef id.
         * 
         * @return
         */
        public MoserObject getReferencedObjectRight()
        {
            // Check if we have the referenced object.
            if (this._referencedObjectRight == null)
            {
                //  Resolve all link references for the Relationship
                ReferenceResolver.resolveRelationshipLink((Relationship)this.getParent());
            }
            // Return the referenced object.
            return this._referencedObjectRight;
        }

    }
    
    public void setReferencedObject(MoserObject referencedObject) { 
        _referencedObject = referencedObject;
    }
    
    public MoserObject getReferencedObject() {
        return _referencedObject; 
    }

    @Override
    public Object clone() throws CloneNotSupportedException 
    {
        // The cached target is set on the clone explicitly, so the clone has it whatever the
        // inherited clone does with this private field.
        Relationship clone = (Relationship) super.clone();
        clone.setReferencedObject(this._referencedObject);
        return clone;
    }
    
    @Override
    public String getObjectType()
    {
        return "Relationship";
    }


    @Override
    public List<FeatureObject> getFeatureList(ObjectFactory factory)
    {
            // clazz is reused for left, right and link. With a null factory all three get null;
            // otherwise each gets the factory's concrete class, found by creating a throwaway
            // instance.
            List<FeatureObject> featureList = new ArrayList<FeatureObject>();
            featureList.add(createFeature(false, false, false, 36, "ref", null));
            featureList.add(createFeature(false, true, false, 58, "instanceType", InstanceType.class));
            Class<?> clazz = null;
            if (factory != null) {
                clazz=factory.createCardinalityType().getClass();
            }
            featureList.add(createFeature(false, false, true, 232, "left", clazz));
            if (factory != null) {
                clazz=factory.createCardinalityType().getClass();
            }
            featureList.add(createFeature(false, false, true, 234, "right", clazz));
            featureList.add(createFeature(false, false, false, 43, "expression", null));
            if (factory != null) {
                clazz = factory.createRelationshipLink().getClass();
            }
            // The first flag marks a list feature; the same flag is set on cmSearchPath.
            featureList.add(createFeature(true, false, true, 233, "link", clazz));
            featureList.add(createFeature(false, true, false, 235, "joinFilterType", JoinFilterType.class));
            featureList.add(createFeature(false, false, false, 236, "shortcutTargetRelationshipRef", null));
            featureList.addAll(super.getFeatureList(factory));
        return featureList;
    }

    @Override
    public void set(int featureID, Object newValue) {
        switch (featureID)
        {
            case 36:
                this.setRef((String)newValue);
                break;
            case 58:
                this.setInstanceType((InstanceType)newValue);
                break;
            case 232:
                this.setLeft((CardinalityType)newValue);
                break;
            case 234:
                this.setRight((CardinalityType)newValue);
                break;
            case 43:
                this.setExpression((String)newValue);
                break;
            case 235:
                this.setJoinFilterType((JoinFilterType)newValue);
                break;
            case 236:
                this.setShortcutTargetRelationshipRef((String)newValue);
                break;
            // Link (233) is not handled here because list features go through setList, add and
            // remove. Unknown IDs go to super.
            default:
                super.set(featureID, newValue);
                break;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void setList(int featureID, Object newValue) 
    { 
        switch (featureID)
        {
            case 233:
                // Replaces the list reference with the caller's list as given and sends no
                // notification. Later changes to that list object show up in this relationship.
                link = (List<Link>)newValue;
                break;
            default:
                super.setList(featureID, newValue);
                break;
        }
    }

    @Override
    public Object get(int featureID)
    {
        switch (featureID)
        {
            case 36:
                return getRef();
            case 58:
                return getInstanceType();
            case 232:
                return getLeft();
            case 234:
                return getRight();
            case 43:
                return getExpression();
            case 233:
                // get creates the list if needed, whereas basicGet below returns null when none
                // exists.
                return getLink();
            case 235:
                return getJoinFilterType();
            case 236:
                return getShortcutTargetRelationshipRef();
            default:
                return super.get(featureID);
        }
    }

    @Override
    public Object basicGet(int featureID) {
        switch (featureID)
        {
            case 36:
                return getRef();
            case 58:
                return getInstanceType();
            case 232:
                return getLeft();
            case 234:
                return getRight();
            case 43:
                return getExpression();
            case 233:
                return basicGetLink();
            case 235:
                return getJoinFilterType();
            case 236:
                return getShortcutTargetRelationshipRef();
            default:
                return super.basicGet(featureID);
        }
    }

    @Override
    public void addAt(int featureID, int index, Object newValue) {
        switch (featureID)
        {
            case 233:
                // newValue must be a Relationship.Link, or the cast throws ClassCastException
                // before anything is added.
                addLinkAt(index, (Relationship.Link)newValue);
        
                break;
            default:
                super.addAt(featureID, index, newValue);
                break;
        }
    }

    @Override
    public void add(int featureID, Object newValue) {
        switch (featureID)
        {
            case 233:
                addLink((Relationship.Link)newValue);
        
                break;
            default:
                super.add(featureID, newValue);
                break;
        }
    }

    @Override
    public void removeAt(int featureID, int index) {
        switch (featureID)
        {
            case 233:
                removeLinkAt(index);
        
                break;
            default:
                super.removeAt(featureID, index);
                break;
        }
    }

    @Override
    public void remove(int featureID, Object object_RemoveThis) {
        switch (featureID)
        {
            case 233:
                // Removes the first equal element only; an absent link is ignored.
                removeLink((Relationship.Link)object_RemoveThis);
        
                break;
            default:
                super.remove(featureID, object_RemoveThis);
                break;
        }
    }
}
