/*
 * Base for key drivers, each linking input fields to a target with a p-value and an accuracy that
 * subclasses supply. Accuracy sets the strong, moderate or weak level and leads the natural
 * ordering, which then prefers tree drivers, then more input fields and finally field ids; equals
 * reuses that ordering.
 */
package com.ibm.bi.predict.fastpattern.keydrivers;

import com.ibm.bi.predict.data.Category;
import com.ibm.bi.predict.explore.visrecommender.VisRecommendation;
import com.ibm.bi.predict.fastpattern.FastPatternContext;
import com.ibm.bi.predict.fastpattern.result.InputField;
import com.ibm.bi.predict.fastpattern.util.KeyDriverType;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

import org.apache.commons.collections.CollectionUtils;

/**
 * Key Driver in FPD
 */
public abstract class KeyDriver implements Comparable<KeyDriver> {

    protected String id;
    /**
     * Ids taken from inputFields at construction; the array is empty, never null, when there are
     * no input fields.
     */
    protected String[] fields;
    protected List<InputField> inputFields;

    protected String target;
    /**
     * Labels of the target categories; stays null when the first constructor is used.
     */
    protected String[] targetCategoryLabels;
    protected List<VisRecommendation> visRecommendations;

    private static final int STRONG_ACCURACY = 2;
    private static final int MODERATE_ACCURACY = 1;
    private static final int WEAK_ACCURACY = 0;

    protected final FastPatternContext context;

    /**
     * Turns categories into their locale-specific strings; a null list gives null rather than an
     * empty array.
     */
    public static String[] toCategoryArray(List<Category> categories, Locale locale) {
        return Optional.ofNullable(categories)
                .map(cats -> cats.stream().map(c -> c.asString(locale)).toArray(String[]::new))
                .orElse(null);
    }

    public KeyDriver(String id, List<InputField> inputFields, String targetId, FastPatternContext context) {
        this.id = id;
        this.inputFields = inputFields;
        // Must follow the inputFields assignment, since createFieldIds reads that field.
        this.fields = createFieldIds();
        this.target = targetId;
        this.context = context;
        this.visRecommendations = new ArrayList<>();
    }

    public KeyDriver(String id, List<InputField> inputFields, TargetField targetField, FastPatternContext context) {
        this.id = id;
        this.inputFields = inputFields;
        this.fields = createFieldIds();
        // targetField is dereferenced here, so it must not be null.
        this.target = targetField.getTargetId();
        this.targetCategoryLabels = targetField.getTargetCategories();
        this.context = context;
        this.visRecommendations = new ArrayList<>();
    }

    public abstract KeyDriverType getType();

    public String getId() {
        return id;
    }

    public String[] getFieldIds() {
        // Returns a copy so callers cannot change the stored ids; the input field list, by
        // contrast, is returned as is.
        return fields.clone();
    }

    public List<InputField> getInputFields() {
        return inputFields;
    }

    /**
     * Returns the p-value of a key driver
     *
     * @return the p-value of a key driver
     */
    public abstract double getPValue();

    /**
     * Returns the accuracy of a key driver
     *
     * @return the accuracy of a key driver
     */
    public abstract double getAccuracy();

    /**
     * @return the id of the key driver target.
     */
    public String getTargetId() {
        return target;
    }

    /**
     * @return the labels of the target categories.
     */
    public String[] getTargetCategories() {
        return targetCategoryLabels;
    }

    /**
     * Returns an integer indicating the accuracy level
     *
     * @return the accuracy level of the key driver
     */
    public int getAccuracyLevel() {
        // With the default thresholds, 0.7 gives STRONG, 0.5 gives MODERATE and 0.2 gives WEAK;
        // both tests are strict, so exactly 0.66 is only MODERATE.
        double accuracy = getAccuracy();
        if (accuracy > context.getDouble("fpd.config.strongAccuracyThreshold", 0.66)) {
            return STRONG_ACCURACY;
        } else if (accuracy > context.getDouble("fpd.config.moderateAccuracyThreshold", 0.33)) {
            return MODERATE_ACCURACY;
        } else {
            return WEAK_ACCURACY;
        }
    }

    public List<VisRecommendation> getVis() {
        return visRecommendations;
    }

    public void addVisRecommendation(VisRecommendation visRecommendation) {
        visRecommendations.add(visRecommendation);
    }

    public void addVisRecommendations(List<VisRecommendation> visRecommendations) {
        this.visRecommendations.addAll(visRecommendations);
    }

    private String[] createFieldIds() {
        if (CollectionUtils.isEmpty(inputFields)) {
            return new String[0];
        } else {
            return inputFields.stream().map(InputField::getId).toArray(String[]::new);
        }
    }

    @Override
    public int compareTo(KeyDriver otherKeyDriver) {
        int diff = Double.compare(getAccuracy(), otherKeyDriver.getAccuracy());
        if (diff != 0) {
            // Double.compare ranks NaN above every number; when the summed accuracies are NaN, as
            // when either one is NaN, the sign flips. So NaN against 0.5 gives 1, returned as -1,
            // and the NaN driver ranks lowest.
            if (Double.isNaN(getAccuracy() + otherKeyDriver.getAccuracy())) {
                return -diff;
            }
            return diff;
        }
        // With equal accuracy, a tree driver ranks above any other type.
        if (getType() == KeyDriverType.TREE && otherKeyDriver.getType() != KeyDriverType.TREE) {
            return 1;
        }
        if (getType() != KeyDriverType.TREE && otherKeyDriver.getType() == KeyDriverType.TREE) {
            return -1;
        }
        // Next, the driver with more input fields ranks higher; equal sizes fall through to an id
        // comparison field by field, in list order.
        diff = Double.compare(inputFields.size(), otherKeyDriver.inputFields.size());
        if (diff != 0) {
            return diff;
        }
        for (int i = 0; i < inputFields.size(); i++) {
            diff = inputFields.get(i).getId().compareTo(otherKeyDriver.inputFields.get(i).getId());
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        // Equality follows compareTo, so two drivers with the same accuracy, type and field ids
        // are equal even if their ids or targets differ.
        return o instanceof KeyDriver && compareTo((KeyDriver) o) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getAccuracy(), getType());
    }

}
