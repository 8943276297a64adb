package com.ibm.bi.platform.moser.common.generated.metadata;

import com.ibm.json.java.JSONObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Provide text for indentifiers
 * 
 * <p>
 * Java class for textResource complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "textResource", propOrder = { "resourceLanguage", "context", "item" })
public class TextResource extends MoserObject {

    // required is enforced only by the schema; setResourceLanguage and setContext accept null.
    @XmlElement(required = true)
    protected String resourceLanguage;

    @XmlElement(required = true)
    protected String context;

    // Stays null until getItem or setList runs, so basicGetItem can return null.
    protected List<Item> item;

    /**
     * Gets the value of the resourceLanguage property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getResourceLanguage() {
        return this.resourceLanguage;
    }

    /**
     * Sets the value of the resourceLanguage property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setResourceLanguage(String value) {
        String oldValue = this.resourceLanguage;
        this.resourceLanguage = value;
        // This type uses the small keys 2, 3 and 4; they must agree with getFeatureList and every
        // switch below.
        setAndNotify(4, oldValue, value, false, false);
    }

    /**
     * Gets the value of the context property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getContext() {
        return this.context;
    }

    /**
     * Sets the value of the context property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setContext(String value) {
        String oldValue = this.context;
        this.context = value;
        setAndNotify(2, oldValue, value, false, false);
    }

    /**
     * Gets the value of the item property.
     * <p>
     * This accessor method returns a reference to the live list, not a snapshot. Therefore any modification you make to the returned list will be present inside the JAXB object. This is why there is not a <CODE>set</CODE> method for the item property.
     * <p>
     * For example, to add a new item, do as follows:
     * 
     * <pre>
     * getItem().add(newItem);
     * </pre>
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list {@link Item }
     * 
     * 
     */
    public List<Item> getItem() {
        // Reading the list creates and keeps it, so later basicGetItem calls return an empty list
        // instead of null.
        if (this.item == null) {
            this.item = new ArrayList<Item>();
        }
        return this.item;
    }

    /**
     * Gets the value of the item property.
     * 
     * @return possible object is {@link List<Item> }
     * 
     */
    public List<Item> basicGetItem() {
        return this.item;
    }

    // aFactory must be non-null, because the instance and its feature list both come from it.
    public static TextResource fromJSON(final JSONObject json, ObjectFactory aFactory) {
        TextResource result = aFactory.createTextResource();
        List<FeatureObject> features = result.getFeatureList(aFactory);
        MoserObject.fromJSONHelper(result, features, json, aFactory);
        return result;
    }

    /**
     * Adds the given item from item at the given position
     * 
     * @param index position in the list at which the item should be added
     * @param item item to add
     */
    public void addItemAt(int index, Item item) {
        // All item insertions are reported under key 3.
        this.addAtAndNotify(this.getItem(), index, item, 3, true, false);
    }

    /**
     * Adds the given item from item at the end of the supplied list.
     * 
     * @param item item to add
     */
    public void addItem(Item item) {
        // Appending inserts at the current size, for example position 2 for a list of two items.
        this.addItemAt(this.getItem().size(), item);
    }

    /**
     * Removes the item at position <code>index</code> from the supplied list.
     * 
     * @param index position in the list of the item to remove
     */
    public void removeItemAt(int index) {
        this.removeAtAndNotify(this.getItem(), index, 3, true);
    }

    /**
     * Removes <code>item</code> from the supplied list.
     * 
     * @param item item to remove
     */
    public void removeItem(Item item) {
        // Only the first equal item is removed. An item not in the list leaves it unchanged and
        // sends no notification.
        int index = this.getItem().indexOf(item);
        if (index >= 0) {
            this.removeItemAt(index);
        }
    }

    @Override
    public String getObjectType() {
        return "TextResource";
    }

    @Override
    public List<FeatureObject> getFeatureList(ObjectFactory aFactory) {
        List<FeatureObject> result = new ArrayList<FeatureObject>();
        result.add(MoserObject.createFeature(false, false, false, 4, "resourceLanguage", null));
        result.add(MoserObject.createFeature(false, false, false, 2, "context", null));
        Class<?> clazz = null;
        if (aFactory != null) {
            // The nested Item class is created through createTextResourceItem, not through a
            // createItem method.
            clazz = aFactory.createTextResourceItem().getClass();
        }

        result.add(MoserObject.createFeature(true, false, true, 3, "item", clazz));
        result.addAll(super.getFeatureList(aFactory));
        return result;
    }

    @Override
    public void set(int key, Object value) {
        switch (key) {
            case 2:
                this.setContext(((String) value) == null ? null : ((String) value));
                return;
            case 4:
                this.setResourceLanguage(((String) value) == null ? null : ((String) value));
                return;
            default:
                throw new RuntimeException((("The feature " + key) + " is not valid."));
        }
    }

    // Stores the given list object directly, with no copy and no notification, and does not check
    // the element types.
    @SuppressWarnings("unchecked")
    @Override
    protected void setList(int key, Object value) {
        switch (key) {
            case 3:
                this.item = ((List<Item>) value);
                return;
            default:
                throw new RuntimeException((("The feature " + key) + " is not valid."));
        }
    }

    // Key 3 uses the lazy getter, so get never returns null for the item list.
    @Override
    public Object get(int key) {
        switch (key) {
            case 2:
                return this.getContext();
            case 3:
                return this.getItem();
            case 4:
                return this.getResourceLanguage();
            default:
                throw new RuntimeException((("The feature " + key) + " is not valid."));
        }
    }

    @Override
    public Object basicGet(int key) {
        switch (key) {
            case 2:
                return this.getContext();
            case 3:
                // Returns the raw field, so this can be null where get would return an empty list.
                return this.basicGetItem();
            case 4:
                return this.getResourceLanguage();
            default:
                throw new RuntimeException((("The feature " + key) + " is not valid."));
        }
    }

    // A non-Item value fails the cast before anything is inserted.
    @Override
    public void addAt(int key, int index, Object item) {
        switch (key) {
            case 3:
                this.addItemAt(index, (item == null ? null : ((Item) item)));
                return;
            default:
                throw new RuntimeException((("The feature " + key) + " is not valid."));
        }
    }

    @Override
    public void add(int key, Object item) {
        switch (key) {
            case 3:
                this.addItem((item == null ? null : ((Item) item)));
                return;
            default:
                throw new RuntimeException((("The feature " + key) + " is not valid."));
        }
    }

    @Override
    public void removeAt(int key, int index) {
        switch (key) {
            case 3:
                this.removeItemAt(index);
                return;
            default:
                throw new RuntimeException((("The feature " + key) + " is not valid."));
        }
    }

    @Override
    public void remove(int key, Object item) {
        switch (key) {
            case 3:
                this.removeItem((item == null ? null : ((Item) item)));
                return;
            default:
                throw new RuntimeException((("The feature " + key) + " is not valid."));
        }
    }

    /**
     * <p>
     * Java class for anonymous complex type.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = { "identifier", "text" })
    public static class Item extends MoserObject {

        // Item entries are created through ObjectFactory.createTextResourceItem, and their object
        // type is the bare name "Item". Keys 38 and 39 belong to identifier and text.
        @XmlElement(required = true)
        protected String identifier;

        @XmlElement(required = true)
        protected String text;

        /**
         * Gets the value of the identifier property.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getIdentifier() {
            return this.identifier;
        }

        /**
         * Sets the value of the identifier property.
         * 
         * @param value
         *            allowed object is {@link String }
         * 
         */
        public void setIdentifier(String value) {
            String oldValue = this.identifier;
            this.identifier = value;
            setAndNotify(38, oldValue, value, false, false);
        }

        /**
         * Gets the value of the text property.
         * 
         * @return possible object is {@link String }
         * 
         */
        public String getText() {
            return this.text;
        }

        /**
         * Sets the value of the text property.
         * 
         * @param value
         *            allowed object is {@link String }
         * 
         */
        public void setText(String value) {
            String oldValue = this.text;
            this.text = value;
            setAndNotify(39, oldValue, value, false, false);
        }

        // Uses the same factory method as TextResource.getFeatureList, so both agree on the Item
        // class.
        public static Item fromJSON(final JSONObject json, ObjectFactory aFactory) {
            Item result = aFactory.createTextResourceItem();
            List<FeatureObject> features = result.getFeatureList(aFactory);
            MoserObject.fromJSONHelper(result, features, json, aFactory);
            return result;
        }

        @Override
        public String getObjectType() {
            // Returns only the simple name, without the TextResource prefix.
            return "Item";
        }

        @Override
        public List<FeatureObject> getFeatureList(ObjectFactory aFactory) {
            List<FeatureObject> result = new ArrayList<FeatureObject>();
            result.add(MoserObject.createFeature(false, false, false, 38, "identifier", null));
            result.add(MoserObject.createFeature(false, false, false, 39, "text", null));
            result.addAll(super.getFeatureList(aFactory));
            return result;
        }

        // Unknown keys, including inherited features, throw a RuntimeException.
        @Override
        public void set(int key, Object value) {
            switch (key) {
                case 38:
                    this.setIdentifier(((String) value) == null ? null : ((String) value));
                    return;
                case 39:
                    this.setText(((String) value) == null ? null : ((String) value));
                    return;
                default:
                    throw new RuntimeException((("The feature " + key) + " is not valid."));
            }
        }

        @Override
        public Object get(int key) {
            switch (key) {
                case 38:
                    return this.getIdentifier();
                case 39:
                    return this.getText();
                default:
                    throw new RuntimeException((("The feature " + key) + " is not valid."));
            }
        }

        @Override
        public Object basicGet(int key) {
            switch (key) {
                case 38:
                    return this.getIdentifier();
                case 39:
                    return this.getText();
                default:
                    throw new RuntimeException((("The feature " + key) + " is not valid."));
            }
        }
    }
}
