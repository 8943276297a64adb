/*
 * Holds the tuning settings for growing a decision tree and turns the fractional ones into
 * absolute limits for a given data set. Setters return this, so calls chain off a factory such as
 * continuous() or categorical(). The only state is the fields themselves, and nothing here checks
 * ranges, so a caller can set negative or above-one fractions. makeRandom and the sorting
 * comparator build new objects from the stored settings on each call.
 */
package com.ibm.bi.predict.algorithms.tree.util;

import com.ibm.bi.predict.data.Category;

import java.util.Comparator;
import java.util.Locale;
import java.util.Random;

public class TreeParameters {
    
    /**
     * Multiplied by the total impurity in minimumInformationGain; with the factory default 1e-3, a
     * total of 2.0 gives a threshold of 0.002.
     */
    private double minimumInfoGainAsFractionOfTotalPossible;
    /**
     * Read only through minimumInformationGainForMerge, which scales it by the total impurity in
     * the same way.
     */
    private double minimumInfoGainForMerge;
    private int minNodeSizeAbsolute;
    private double minNodeSizeAsFractionOfTotal;
    private int maxTreeSize;
    private boolean isPruningEnabled;
    /**
     * Not set by the constructor, so it stays 0.0 until setTestFraction is called.
     */
    private double testFraction;
    private double minAccuracy;
    
    /**
     * Seed for makeRandom; the default 13 gives the same random sequence on every run unless
     * setRandom changes it.
     */
    private int randomSeed = 13;
    private double predictorImportanceCutoff = 0.005;
    private double predictorImportanceAdjustment = 0.045;
    private double predictorImportanceMultiplier = 0.8;
    
    public TreeParameters(final double minimumInfoGainAsFractionOfTotalPossible,
    		final double minimumInfoGainForMerge,
                          final int minNodeSizeAbsolute, final double minNodeSizeAsFractionOfTotal,
                          final int maxTreeSize, final double minAccuracy,
                          final boolean isPruningEnabled) {
        this.minimumInfoGainAsFractionOfTotalPossible = minimumInfoGainAsFractionOfTotalPossible;
        this.minimumInfoGainForMerge = minimumInfoGainForMerge;
        this.minNodeSizeAbsolute = minNodeSizeAbsolute;
        this.minNodeSizeAsFractionOfTotal = minNodeSizeAsFractionOfTotal;
        this.maxTreeSize = maxTreeSize;
        this.minAccuracy = minAccuracy;
        this.isPruningEnabled = isPruningEnabled;
    }

    public static TreeParameters continuous() {
        // Same limits as categorical(); the only difference is a predictor-importance cutoff of
        // zero instead of the 0.005 default.
        final TreeParameters param = new TreeParameters(1e-3, 4.5e-3, 25, 2.5e-3, 36, 0.1, true);
        return param.setPredictorImportanceCutoff(0d);
    }
    
    public static TreeParameters categorical() {
        return new TreeParameters(1e-3, 4.5e-3, 25, 2.5e-3, 36, 0.1, true);
    }
    
    public double minimumInfoGainAsFractionOfTotalPossible() {
        return this.minimumInfoGainAsFractionOfTotalPossible;
    }
    
    public int minNodeSizeAbsolute() {
        return this.minNodeSizeAbsolute;
    }
    
    public double minNodeSizeAsFractionOfTotal() {
        return this.minNodeSizeAsFractionOfTotal;
    }
    
    public int maxTreeSize() {
        return this.maxTreeSize;
    }
    
    public boolean isPruningEnabled() {
        return this.isPruningEnabled;
    }
    

    public TreeParameters setMinimumInfoGainAsFractionOfTotalPossible(final double minimumInfoGainAsFractionOfTotalPossible) {
        this.minimumInfoGainAsFractionOfTotalPossible = minimumInfoGainAsFractionOfTotalPossible;
        return this;
    }
    
    public TreeParameters setMinimumInfoGainForMerge(final double minimumInfoGainForMerge) {
        this.minimumInfoGainForMerge = minimumInfoGainForMerge;
        return this;
    }
    
    public TreeParameters setMinNodeSizeAbsolute(final int minNodeSizeAbsolute) {
        this.minNodeSizeAbsolute = minNodeSizeAbsolute;
        return this;
    }
    
    public TreeParameters setMinNodeSizeAsFractionOfTotal(final double minNodeSizeAsFractionOfTotal) {
        this.minNodeSizeAsFractionOfTotal = minNodeSizeAsFractionOfTotal;
        return this;
    }
    
    public TreeParameters setMaxTreeSize(final int maxTreeSize) {
        this.maxTreeSize = maxTreeSize;
        return this;
    }
    
    /**
     * Setter overload that shares its name with the getter above and differs only by taking a
     * boolean.
     */
    public TreeParameters isPruningEnabled(final boolean isPruningEnabled) {
        this.isPruningEnabled = isPruningEnabled;
        return this;
    }
    
    public double minimumInformationGain(final double totalTreeImpurity) {
        return totalTreeImpurity * this.minimumInfoGainAsFractionOfTotalPossible;
    }
    
    public double minimumInformationGainForMerge(final double totalTreeImpurity) {
    	return totalTreeImpurity * this.minimumInfoGainForMerge;
    }
    
    public int minNodeSize(final int records) {
        // Takes the larger of the absolute floor and the record-count fraction, then truncates to
        // int. With the defaults, 20000 records gives max(25, 50) = 50, 4000 records gives max(25,
        // 10) = 25, and 10001 records gives 25.0025, truncated to 25.
        return (int) Math.max((double) this.minNodeSizeAbsolute, records * this.minNodeSizeAsFractionOfTotal);
    }
    
    public TreeParameters setRandom(final int randomSeed) {
        this.randomSeed = randomSeed;
        return this;
    }
    
    public double getTestFraction() {
        return this.testFraction;
    }
    
    public TreeParameters setTestFraction(final double testFraction) {
        this.testFraction = testFraction;
        return this;
    }

    /**
     * Each call returns a new generator seeded from randomSeed, so two calls yield identical
     * sequences; a caller that needs one continuing stream must keep the returned instance.
     */
    public Random makeRandom() {
        return new Random(this.randomSeed);
    }
    
    public double minAccuracy() {
        return this.minAccuracy;
    }
    
    public TreeParameters setMinAccuracy(final double minAccuracy) {
        this.minAccuracy = minAccuracy;
        return this;
    }
    
    public double getPredictorImportanceCutoff() {
    	return this.predictorImportanceCutoff;
    }
    
    public TreeParameters setPredictorImportanceCutoff(final double relativePredictorImportanceCutoff) {
    	this.predictorImportanceCutoff = relativePredictorImportanceCutoff;
    	return this;
    }

    public double getPredictorImportanceAdjustment() {
    	return this.predictorImportanceAdjustment;
    }
    
    public TreeParameters setPredictorImportanceAdjustment(final double adjustement) {
    	this.predictorImportanceAdjustment = adjustement;
    	return this;
    }

    public double getPredictorImportanceMultipler() {
    	return this.predictorImportanceMultiplier;
    }
    
    public TreeParameters setPredictorImportanceMultipler(final double multiplier) {
    	this.predictorImportanceMultiplier = multiplier;
    	return this;
    }
    
    public Comparator<Category> getTargetCategorySortingStrategy(final Locale locale) {
		// Orders by the locale-rendered strings using String.compareTo, which compares UTF-16 code
		// units rather than applying locale collation, so "10" sorts before "9" and "Z" before
		// "a".
		return (c1, c2) -> c1.asString(locale).compareTo(c2.asString(locale));
	}
}
