package com.ibm.bi.predict.dataaccess.csv;

import com.ibm.bi.predict.dataaccess.types.FieldType;

import java.nio.charset.Charset;

/**
 * Class to represent a field in a CSV file and its category types
 * and identifiers if the field is categorical
 */
class CSVField{
    /**
     * The index of the field
     */
    private final int index;

    /**
     * The identifier of the field
     */
    private final String id;

    /**
     * The field type categorical or numerical
     */
    private final FieldType type;

    /**
     * The byte arrays representation of the various categories (if type is categorical)
     */
    private final byte[][] categories;

    /**
     * Charset representaion
     */
    private static final Charset utf8 = Charset.forName("utf-8");

    /**
     * Constructor
     * @param index of the field
     * @param id of the field
     * @param type of the field
     * @param categories of the field (if categorical)
     */
    CSVField(final int index, String id, final FieldType type, final String[] categories) {
        this.index = index;
        this.id = id;
        this.type = type;
        // Null categories mean the field is not categorical, and getCategories() then returns -1.
        if(categories == null){
            this.categories = null;
        } else {
            this.categories = new byte[categories.length][];
            for (int i = 0; i < categories.length; i++) {
                // Categories are stored as UTF-8 bytes and decoded with the same charset in
                // getCategoryValue, so the strings round-trip.
                this.categories[i] = categories[i].getBytes(utf8);
            }
        }
    }

    /**
     * @return id of field
     */
    String getId() {
        return id;
    }

    /**
     * @return index of field
     */
    int getIndex() {
        return index;
    }

    /**
     * @return type of field
     */
    FieldType getType() {
        return type;
    }

    /**
     * @return number of categories, or -1 if the field has none
     */
    int getCategories() {
        // -1 tells "no categories" apart from a count. Any field built with a category array
        // reports its length.
        return categories == null ? -1 : categories.length;
    }

    /**
     * @param i the category index value
     * @return the category value
     */
    String getCategoryValue(int i) {
        return new String(this.categories[i], utf8);
    }
}
