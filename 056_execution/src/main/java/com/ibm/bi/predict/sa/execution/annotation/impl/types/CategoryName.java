/*
 * Represents a category label: either a single name or an ordered compound of several names.
 * Equality and hashing follow the ordered list, so ("a", "b") differs from ("b", "a"). toString
 * joins the parts with " | ".
 */
package com.ibm.bi.predict.sa.execution.annotation.impl.types;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class CategoryName {
    private final List<String> names = new ArrayList<>();

    public static CategoryName fromString(String categoryName) {
        return new CategoryName(categoryName);
    }

    public static List<CategoryName> fromList(List<String> catNames) {
        return catNames.stream().map(CategoryName::fromString).collect(Collectors.toList());
    }

    public static CategoryName compound(String... categoryNames) {
        return new CategoryName(Lists.newArrayList(categoryNames));
    }

    public CategoryName(String categoryName) {
        this.names.add(categoryName);
    }

    public CategoryName(List<String> categoryNames) {
        // Copies the elements into this object's own list, so later changes to the argument list
        // do not affect this instance.
        this.names.addAll(categoryNames);
    }

    public boolean isCompound() {
        return names.size() > 1;
    }

    public String categoryName() {
        // For a compound name this returns only the first part. It throws
        // IndexOutOfBoundsException if the instance was built from an empty list.
        return names.get(0);
    }

    public List<String> categoryNames() {
        // Returns the internal list itself, so a caller that changes it also changes this
        // instance's equality and hash code.
        return names;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder().append(names).toHashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof CategoryName)) {
            return false;
        }

        CategoryName other = CategoryName.class.cast(obj);
        return new EqualsBuilder().append(names, other.names).isEquals();
    }

    @Override
    public String toString() {
        return String.join(" | ", names);
    }
}
