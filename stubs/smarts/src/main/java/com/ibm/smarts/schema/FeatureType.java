/* Stand-in for the smarts schema library (not on any registry): the members search's feature extraction uses. */
package com.ibm.smarts.schema;

/** What a searchable feature of a smarts module was taken from. */
public enum FeatureType {
    SMARTSMODULE_NAME, SMARTSMODULE_DESC, DATASET_NAME, COLUMN_NAME
}
