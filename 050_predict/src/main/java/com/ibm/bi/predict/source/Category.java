/*
 * Models a node in a category tree: an identifier and label, an ordered list of child categories,
 * and a lazily allocated map of metadata. Equality and hashing cover the base identifier and the
 * whole child subtree but not the metadata.
 */
package com.ibm.bi.predict.source;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Represents a category involved in a properly-formatted tree inside a column.
 */
public class Category extends LabeledIdentifier implements MetaDataAware {
    /**
     * Separates a category from its children in toString, giving the parent's text, this symbol,
     * then the child list's text.
     */
    private static final char CONTAINS_ELEMENT_SYMBOL = '\u220b';
    private final List<Category> children;
    private Map<String, Object> metadata;

    public Category(final Object id, final String label, final List<Category> children) {
        super(id, label);
        // Null children are rejected; leaves use an empty list.
        this.children = Objects.requireNonNull(children, "Pass empty collection, not null, if no children");
        // The shared empty map is immutable, so putMetaData swaps in a HashMap before the first
        // write.
        this.metadata = Collections.emptyMap();
    }

    public Category(final Object id, final String label) {
        this(id, label, Collections.emptyList());
    }

    public List<Category> children() {
        return children;
    }

    @Override
    public String toString() {
        if (children.isEmpty()) {
            return super.toString();
        } else {
            return super.toString() + CONTAINS_ELEMENT_SYMBOL + children;
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof Category)) {
            return false;
        } else {
            final Category other = (Category) obj;
            // Compares children recursively through List.equals, so two categories with the same
            // id and label but different subtrees differ.
            return super.equals(obj) && Objects.equals(children, other.children);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), children);
    }

    @Override
    public MetaDataAware putMetaData(final String key, final Object value) {
        // Without this swap the first put into the immutable empty map would throw
        // UnsupportedOperationException; a null value removes the key instead of storing null.
        if (metadata.isEmpty()) {
            metadata = new HashMap<>();
        }
        if (value == null) {
            metadata.remove(key);
        } else {
            metadata.put(key, value);
        }
        return this;
    }

    @Override
    public boolean containsMetaData(final String key) {
        return metadata.containsKey(key);
    }

    @Override
    public Object getMetaData(final String key) {
        return metadata.get(key);
    }

}
