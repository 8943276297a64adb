/*
 * Pairs a target id with its category labels; the labels array is stored as given and may be null
 * for a target without categories.
 */
package com.ibm.bi.predict.fastpattern.keydrivers;

public class TargetField {

    private String targetId;
    private String[] targetCategories;

    public TargetField(String targetId, String[] targetCategories) {
        this.targetId = targetId;
        this.targetCategories = targetCategories;
    }

    public String getTargetId() {
        return targetId;
    }

    public String[] getTargetCategories() {
        return targetCategories;
    }
}
