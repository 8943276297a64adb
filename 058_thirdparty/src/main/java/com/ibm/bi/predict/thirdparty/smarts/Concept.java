package com.ibm.bi.predict.thirdparty.smarts;

/**
 * A Smarts concept given to a field, with the confidence of that assignment.
 */
public final class Concept {

    private final String id;
    private final double confidence;

    public Concept(String id, double confidence) {
        this.id = id;
        this.confidence = confidence;
    }

    public String id() {
        return id;
    }

    public double confidence() {
        return confidence;
    }

    @Override
    public String toString() {
        return id + "(" + confidence + ")";
    }
}
