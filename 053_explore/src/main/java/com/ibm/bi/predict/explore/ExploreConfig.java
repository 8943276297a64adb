package com.ibm.bi.predict.explore;

import com.ibm.bi.predict.data.Config;

/**
 * Explore settings; each setter returns this so calls can be chained.
 */
public class ExploreConfig extends Config {
    
    /**
     * Defaults are 0 max relationships, 0.1 minimum strength, and reaggregation and smart
     * annotations on. The first two match the fallbacks ExploreContext uses when those parameters
     * are missing.
     */
    private int maxNumberRelationships = 0;
    private double minimumRelationshipStrength = .1;
    private boolean doReaggregation = true;
    private boolean doSmartAnnotations = true;

    /**
     * Returns a new instance on every call, so changing one config never affects another.
     */
    public static ExploreConfig standard() {
        return new ExploreConfig();
    }
    
    /**
     * The maximum number of features to return for the target field
     */
    public int maxNumberRelationships() {
        return maxNumberRelationships;
    }

    /**
     * The maximum number of features to return for the target field
     */
    public ExploreConfig maxNumberRelationships(int maxNumberRelationships) {
        this.maxNumberRelationships = maxNumberRelationships;
        return this;
    }
    
    /**
     * The minimum overall strength of influence for a feature to be considered
     * a driver.
     */
    public double minimumRelationshipStrength() {
        return minimumRelationshipStrength;
    }

    /**
     * The minimum overall strength of influence for a feature to be considered
     * a driver.
     */
    public ExploreConfig minimumRelationshipStrength(double minimumRelationshipStrength) {
        this.minimumRelationshipStrength = minimumRelationshipStrength;
        return this;
    }

    /**
     * Whether to perform reaggregation on the dataset.
     */
    public boolean doReaggregation() {
        return doReaggregation;
    }

    /**
     * Whether to perform reaggregation on the dataset.
     */
    public ExploreConfig doReaggregation(boolean doReaggregation) {
        this.doReaggregation = doReaggregation;
        return this;
    }
    
    /**
     * Do smart annotations
     */
    public boolean doSmartAnnotations() {
        return doSmartAnnotations;
    }

    /**
     * Do smart annotations
     */
    public ExploreConfig doSmartAnnotations(boolean doSmartAnnotations) {
        this.doSmartAnnotations = doSmartAnnotations;
        return this;
    }
}
