package com.ibm.bi.predict.fastpattern.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Represents a field that is used as one of the inputs into the model.
 *
 */
public class InputField {

    private final String       id;
    private final String       label;
    private final Double       importance;
    private final List<String> categories;

    /**
     * Constructor for an InputField with the given parameters.
     *
     * @param id       The id of the input field.
     * @param label    The label of the input field.
     * @param importance The importance of the input field.
     * @param categories The list of categories for the input field
     *                   (might be empty list).
     */
    public InputField(String id, String label, Double importance, List<String> categories) {
        this.id = id;
        this.label = label;
        this.importance = importance;
        // The categories list is stored as given; createList passes an immutable empty list.
        this.categories = categories;
    }

    /**
     * Creates a list of InputFields with the given ids and labels.
     *
     * @param fieldIds The list of ids to use for each InputField
     * @param labels   The list of labels to use for each InputField
     * @return The list of InputFields
     */
    public static List<InputField> createList(String[] fieldIds, String[] labels) {

        // Null or empty ids produce an immutable empty list, which callers cannot add to.
        if (fieldIds == null || fieldIds.length == 0) return Collections.emptyList();

        List<InputField> inputFields = new ArrayList<>();
        // labels must be at least as long as fieldIds, or indexing throws
        // ArrayIndexOutOfBoundsException; labels itself is not null-checked.
        for (int i = 0; i < fieldIds.length; i++) {
            // Each field starts with NaN importance and no categories.
            inputFields.add(new InputField(fieldIds[i], labels[i], Double.NaN, Collections
                    .emptyList()));
        }
        return inputFields;
    }

    /**
     * Returns the id of this input field.
     */
    public String getId() {
        return id;
    }

    /**
     * Returns the label of this input field.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Returns the importance of this input field.
     */
    public Double getImportance() {
        return importance;
    }

    /**
     * Returns the list of categories for this input field.
     */
    public List<String> getCategories() {
        return categories;
    }
}
