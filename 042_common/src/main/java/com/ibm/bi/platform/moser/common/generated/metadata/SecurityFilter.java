/*
 * Holds a security filter as a security object plus an expression string, with each property also
 * reachable through a numeric feature id (42 and 43 on the filter; 209 and 210 on the nested
 * SecurityObject). Every typed setter records the old value and then calls setAndNotify with its
 * id. getFeatureList, set, get and basicGet must all use the same ids, because fromJSON relies on
 * the feature list to fill a new object. SecurityObject keeps displayPath and a lazily created
 * cmSearchPath list, whose add and remove helpers all go through addAtAndNotify or
 * removeAtAndNotify with id 209.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { 
    "securityObject", 
    "expression" 
    })
@XmlRootElement(name = "securityFilter")
public class SecurityFilter extends ObjectType
{
    @XmlElement(required = true)
    protected SecurityObject securityObject;

    @XmlElement(required = true)
    protected String expression;

    /**
     * Gets the value of the securityObject property.
     * 
     * @return
     *     possible object is
     *     {@link SecurityObject }
     *     
     */
    public SecurityObject getSecurityObject() {
        return securityObject;
    }

    /**
     * Sets the value of the securityObject property.
     * 
     * @param value
     *     allowed object is
     *     {@link SecurityObject }
     *     
     */
    public void setSecurityObject(SecurityObject value) {
        // The old value is read before the assignment so that setAndNotify receives both the
        // previous and the new value.
        SecurityObject oldValue = this.securityObject;
        this.securityObject = value;
        // The first flag is true here but false for the string expression, in line with the true
        // third flag passed to createFeature for feature 42.
        setAndNotify(42, oldValue, value, true, true);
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
        // Feature id 43 is also the id Relationship.setExpression uses, so generic code that sets
        // 43 reaches the expression on either class.
        setAndNotify(43, oldValue, value, false, true);
    }
    
    // The instance comes from the factory, not from a constructor, so a factory that returns a
    // subclass yields that subclass.
    public static SecurityFilter fromJSON(JSONObject json, ObjectFactory factory) {
        SecurityFilter obj = factory.createSecurityFilter();
        // fromJSONHelper receives the feature list of the instance just created, so any override
        // of getFeatureList on that instance applies.
        List<FeatureObject> featureList = obj.getFeatureList(factory);
        fromJSONHelper(obj, featureList, json, factory);
        return obj;
    }

    @Override
    public String getObjectType()
    {
        return "SecurityFilter";
    }

    @Override
    public List<FeatureObject> getFeatureList(ObjectFactory factory)
    {
            List<FeatureObject> featureList = new ArrayList<FeatureObject>();
            // clazz stays null when no factory is given, so the securityObject feature is then
            // registered without a class.
            Class<?> clazz = null;
            if (factory != null) {
                // A throwaway SecurityObject is built only to read its runtime class, so a
                // factory-supplied subclass is recorded instead of the declared type.
                clazz=factory.createSecurityFilterSecurityObject().getClass();
            }
            featureList.add(createFeature(false, false, true, 42, "securityObject", clazz));
            featureList.add(createFeature(false, false, false, 43, "expression", null));
            // The filter's own features come first and the inherited ones are appended after them.
            featureList.addAll(super.getFeatureList(factory));
        return featureList;
    }

    @Override
    public void set(int featureID, Object newValue) {
        switch (featureID)
        {
            case 42:
                this.setSecurityObject((SecurityObject)newValue);
                break;
            case 43:
                this.setExpression((String)newValue);
                break;
            // Ids other than 42 and 43 fall through to ObjectType. A value of the wrong type for
            // 42 or 43 fails at the cast with ClassCastException.
            default:
                super.set(featureID, newValue);
                break;
        }
    }

    @Override
    public Object get(int featureID)
    {
        switch (featureID)
        {
            case 42:
                return getSecurityObject();
            case 43:
                return getExpression();
            default:
                return super.get(featureID);
        }
    }

    // basicGet matches get here because neither filter feature is a lazily created list.
    @Override
    public Object basicGet(int featureID)
    {
        switch (featureID)
        {
            case 42:
                return getSecurityObject();
            case 43:
                return getExpression();
            default:
                return super.basicGet(featureID);
        }
    }


    /**
     * <p>Java class for anonymous complex type.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { 
        "displayPath", 
        "cmSearchPath" 
        })
    public static class SecurityObject extends MoserObject
    {

        @XmlElement(required = true)
        protected String displayPath;

        // Although the schema marks it required, the field stays null until getCmSearchPath or
        // setList assigns it.
        @XmlElement(required = true)
        protected List<String> cmSearchPath;

        /**
         * Gets the value of the displayPath property.
         * 
         * @return
         *     possible object is
         *     {@link String }
         *     
         */
        public String getDisplayPath() {
            return displayPath;
        }

        /**
         * Sets the value of the displayPath property.
         * 
         * @param value
         *     allowed object is
         *     {@link String }
         *     
         */
        public void setDisplayPath(String value) {
            String oldValue = this.displayPath;
            this.displayPath = value;
            setAndNotify(210, oldValue, value, false, false);
        }

        /**
         * Gets the value of the cmSearchPath property.
         * 
         * <p>
         * This accessor method returns a reference to the live list,
         * not a snapshot. Therefore any modification you make to the
         * returned list will be present inside the JAXB object.
         * This is why there is not a <CODE>set</CODE> method for the cmSearchPath property.
         * 
         * <p>
         * For example, to add a new item, do as follows:
         * <pre>
         *    getCmSearchPath().add(newItem);
         * </pre>
         * 
         * 
         * <p>
         * Objects of the following type(s) are allowed in the list
         * {@link String }
         * 
         * 
         */
        public List<String> getCmSearchPath() {
            // The list is created on first access, so a caller of this getter never sees null.
            if (cmSearchPath == null) {
                cmSearchPath = new ArrayList<String>();
            }
            return this.cmSearchPath;
        }

        // This returns null when the list was never touched, which lets callers tell "unset" from
        // "empty" without creating the list as a side effect.
        public List<String> basicGetCmSearchPath() {
            return this.cmSearchPath;
        }
        
        public static SecurityObject fromJSON(JSONObject json, ObjectFactory factory) {
            SecurityObject obj = factory.createSecurityFilterSecurityObject();
            List<FeatureObject> featureList = obj.getFeatureList(factory);
            fromJSONHelper(obj, featureList, json, factory);
            return obj;
        }
        
        public void addCmSearchPathAt(int index, String obj) {
            // Both flags are false here, matching the false third flag given to createFeature for
            // this plain string list.
            addAtAndNotify(getCmSearchPath(), index, obj, 209, false, false);
        }

        public void addCmSearchPath(String obj) { 
            // The current size is used as the insertion index, so with two paths present the new
            // one goes to index 2, the end.
            addCmSearchPathAt(getCmSearchPath().size(), obj); 
        }
        
        public void removeCmSearchPathAt(int index) {
            removeAtAndNotify(getCmSearchPath(), index, 209, false);  
        }

        public void removeCmSearchPath(String obj) {
            // indexOf matches with equals and finds only the first match. For ["a","b","a"],
            // removing "a" leaves ["b","a"]. A path that is not present gives -1 and nothing
            // changes.
            int index = getCmSearchPath().indexOf(obj);
            if (index >= 0)
            {
                removeCmSearchPathAt(index);
            }          
        }

        @Override
        public String getObjectType()
        {
            return "SecurityObject";
        }

        @Override
        public List<FeatureObject> getFeatureList(ObjectFactory factory)
        {
                List<FeatureObject> featureList = new ArrayList<FeatureObject>();
                featureList.add(createFeature(false, false, false, 210, "displayPath", null));
                // The leading true marks cmSearchPath as a list feature, as with link (233) on
                // Relationship. Such features are handled by setList and the add and remove
                // methods instead of set.
                featureList.add(createFeature(true, false, false, 209, "cmSearchPath", null));
                featureList.addAll(super.getFeatureList(factory));
            return featureList;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void setList(int featureID, Object newValue) {
            switch (featureID)
            {
                case 209:
                    // The whole list reference is replaced with no setAndNotify call, so later
                    // reads see the caller's list object itself.
                    cmSearchPath = (List<String>)newValue;
                    break;
                default:
                    // Unlike SecurityFilter, the nested class throws for an unknown id instead of
                    // delegating to its superclass.
                    throw new RuntimeException("The feature " + featureID + " is not valid.");
            }
        }

        @Override
        public void set(int featureID, Object newValue) {
            switch (featureID)
            {
                // Only 210 is accepted. A call with 209 throws, because the list is changed only
                // through setList or the add and remove methods.
                case 210:
                    this.setDisplayPath((String)newValue);
                    break;
                default:
                    throw new RuntimeException("The feature " + featureID + " is not valid.");
            }
        }

        @Override
        public Object get(int featureID)
        {
            switch (featureID)
            {
                case 209:
                    return getCmSearchPath();
                case 210:
                    return getDisplayPath();
                default:
                    throw new RuntimeException("The feature " + featureID + " is not valid.");
            }
        }

        @Override
        public Object basicGet(int featureID)
        {
            switch (featureID)
            {
                case 209:
                    // basicGetCmSearchPath is used so that a generic read does not create an empty
                    // list.
                    return basicGetCmSearchPath();
                case 210:
                    return getDisplayPath();
                default:
                    throw new RuntimeException("The feature " + featureID + " is not valid.");
            }
        }

        @Override
        public void addAt(int featureID, int index, Object newValue) {
            switch (featureID)
            {
                case 209:
                    // A non-String value fails at the cast before the list is touched.
                    addCmSearchPathAt(index, (String)newValue);
                    break;
                default:
                    throw new RuntimeException("The feature " + featureID + " is not valid.");
            }
        }

        @Override
        public void add(int featureID, Object newValue) {
            switch (featureID)
            {
                case 209:
                    addCmSearchPath((String)newValue);
                    break;
                default:
                    throw new RuntimeException("The feature " + featureID + " is not valid.");
            }
        }

        @Override
        public void removeAt(int featureID, int index) {
            switch (featureID)
            {
                case 209:
                    removeCmSearchPathAt(index);
                    break;
                default:
                    throw new RuntimeException("The feature " + featureID + " is not valid.");
            }
        }

        @Override
        public void remove(int featureID, Object object_RemoveThis) {
            switch (featureID)
            {
                case 209:
                    // A value not in the list leaves it unchanged, because removeCmSearchPath
                    // ignores a -1 index.
                    removeCmSearchPath((String)object_RemoveThis);
                    break;
                default:
                    throw new RuntimeException("The feature " + featureID + " is not valid.");
            }
        }
    }
}
