package com.ibm.bi.predict.dataaccess;

/**
 * Data access methods needed, initially, to update result set data.
 * Updating result set data will in-turn update original data-source(s).
 * <p>
 * Implementers should separate concerns between global metadata, column
 * metadata and cell metadata. It is important that {@code key}s be
 * unique among these three; no attempt to reconcile conflicts will
 * be performed.
 * <p>
 * Note that the data itself should not be sent to decorators; adding
 * data affects the structure of the data (i.e., adding a row or a column),
 * which is not representable without updating the data itself.
 *
 * @category providers
 * @bridge none
 */
public interface Decorator {

    /* === Global metadata ================================================== */

    /**
     * Decorates global metadata by associating the specified {@code value} with the specified {@code key}.
     *
     * @param key   the metadata key to be added or updated
     * @param value the metadata value to be added or updated
     */
    void decorateGlobal(final String key, final String value);

    /**
     * Decorates global metadata by associating the specified {@code value} with the specified {@code key}.
     *
     * @param key   the metadata key to be added or updated
     * @param value the metadata value to be added or updated
     */
    void decorateGlobal(final String key, final String[] value);

    /**
     * Decorates global metadata by associating the specified {@code value} with the specified {@code key}.
     *
     * @param key   the metadata key to be added or updated
     * @param value the metadata value to be added or updated
     */
    void decorateGlobal(final String key, final java.lang.Number value);

    /**
     * Decorates global metadata by associating the specified {@code value} with the specified {@code key}.
     *
     * @param key   the metadata key to be added or updated
     * @param value the metadata value to be added or updated
     */
    void decorateGlobal(final String key, final java.lang.Number[] value);

    /**
     * Decorates global metadata by associating the specified {@code value} with the specified {@code key}.
     *
     * @param key   the metadata key to be added or updated
     * @param value the metadata value to be added or updated
     */
    default void decorateGlobal(final String key, final Boolean value) {
    }

    /* === Column metadata ================================================== */

    /**
     * Decorates column metadata by associating the specified {@code value} with the specified {@code key}.
     * Field information is keyed by zero-based {@code columnIndex}, with the data itself elevated to
     * zero-based row 0 (as the iterator is not guaranteed to have processed the data).
     * <p/>
     * Index -1 (row or column) shall be defined to be global information, rather than column-specific information.
     * Giving no string (e.g., {@code String[0]}) shall be sufficient to remove this information.
     *
     * @param columnIndex the field index whose data are to be decorated with the {@code value}
     * @param key         the metadata key to be added or updated
     * @param value       the metadata value to be added or updated
     */
    void decorateColumn(final int columnIndex, final String key, final String value);

    /**
     * Decorates column metadata by associating the specified {@code value} with the specified {@code key}.
     * Field information is keyed by zero-based {@code columnIndex}, with the data itself elevated to
     * zero-based row 0 (as the iterator is not guaranteed to have processed the data).
     * <p/>
     * Index -1 (row or column) shall be defined to be global information, rather than column-specific information.
     * Giving no Strings (e.g., {@code String[0]}) shall be sufficient to remove this information.
     *
     * @param columnIndex the field index whose data are to be decorated with the {@code value}
     * @param key         the metadata key to be added or updated
     * @param value       the metadata value to be associated with {@code key}
     */
    void decorateColumn(final int columnIndex, final String key, final String[] value);

    /**
     * Decorates column metadata by associating the specified {@code value} with the specified {@code key}.
     * Field information is keyed by zero-based {@code columnIndex}, with the data itself elevated to
     * zero-based row 0 (as the iterator is not guaranteed to have processed the data).
     * <p/>
     * Index -1 (row or column) shall be defined to be global information, rather than column-specific information.
     *
     * @param columnIndex the field index whose data are to be decorated with the {@code value}
     * @param key         the metadata key to be added or updated
     * @param value       the metadata value to be added or updated
     */
    void decorateColumn(final int columnIndex, final String key, final java.lang.Number value);

    /**
     * Decorates column metadata by associating the specified {@code value} with the specified {@code key}.
     *
     * @param columnIndex the field index whose data are to be decorated with the {@code value}
     * @param key         the metadata key to be added or updated
     * @param value       the metadata value to be added or updated
     */
    void decorateColumn(final int columnIndex, final String key, final java.lang.Number[] value);

    /**
     * Decorates column metadata by associating the specified {@code value} with the specified {@code key}.
     *
     * @param columnIndex the field index whose data are to be decorated with the {@code value}
     * @param key         the metadata key to be added or updated
     * @param value       the metadata value to be added or updated
     */
    default void decorateColumn(final int columnIndex, final String key, final Boolean value) {
    }


    /* === Cell metadata ================================================== */

    /**
     * Decorates cell metadata by associating the specified {@code value} with the specified {@code key}.
     *
     * @param rowIndex    the row index whose data are to be decorated with the {@code value}
     * @param columnIndex the field index whose data are to be decorated with the {@code value}
     * @param key         the metadata key to be added or updated
     * @param value       the metadata value to be added or updated
     */
    void decorateCell(final int columnIndex, final int rowIndex, final String key, final String value);

    /**
     * Decorates cell metadata by associating the specified {@code value} with the specified {@code key}.
     *
     * @param rowIndex    the row index whose data are to be decorated with the {@code value}
     * @param columnIndex the field index whose data are to be decorated with the {@code value}
     * @param key         the metadata key to be added or updated
     * @param value       the metadata value to be added or updated
     */
    void decorateCell(final int columnIndex, final int rowIndex, final String key, final String[] value);

    /**
     * Decorates cell metadata by associating the specified {@code value} with the specified {@code key}.
     *
     * @param rowIndex    the row index whose data are to be decorated with the {@code value}
     * @param columnIndex the field index whose data are to be decorated with the {@code value}
     * @param key         the metadata key to be added or updated
     * @param value       the metadata value to be added or updated
     */
    void decorateCell(final int columnIndex, final int rowIndex, final String key, final String[][] value);

    /**
     * Decorates cell metadata by associating the specified {@code value} with the specified {@code key}.
     *
     * @param rowIndex    the row index whose data are to be decorated with the {@code value}
     * @param columnIndex the field index whose data are to be decorated with the {@code value}
     * @param key         the metadata key to be added or updated
     * @param value       the metadata value to be added or updated
     */
    void decorateCell(final int columnIndex, final int rowIndex, final String key, final java.lang.Number value);

    /**
     * Decorates cell metadata by associating the specified {@code value} with the specified {@code key}.
     *
     * @param rowIndex    the row index whose data are to be decorated with the {@code value}
     * @param columnIndex the field index whose data are to be decorated with the {@code value}
     * @param key         the metadata key to be added or updated
     * @param value       the metadata value to be added or updated
     */
    void decorateCell(final int columnIndex, final int rowIndex, final String key, final java.lang.Number[] value);

    /**
     * Decorates cell metadata by associating the specified {@code value} with the specified {@code key}.
     *
     * @param rowIndex    the row index whose data are to be decorated with the {@code value}
     * @param columnIndex the field index whose data are to be decorated with the {@code value}
     * @param key         the metadata key to be added or updated
     * @param value       the metadata value to be added or updated
     */
    default void decorateCell(final int columnIndex, final int rowIndex, final String key, final Boolean value) {
    }

    /**
     * Add a new data row to result set.
     *
     * @param data data or column values to add to the data set; must have a data
     *             point for each column in the data set; missing is Double.NaN
     * @return index of the new dataItem
     */
    default int addDataRow(final java.lang.Number[] data) {
        // The default adds nothing and returns -1. A negative result therefore means no row was
        // added and there is no row index to use. Implementations that can append rows must
        // override this and return the new row's index.
        return -1;
    }

    /**
     * Add a new category to the data result set.
     * Adds the display labels and unique ids to the category labels and
     * identifiers of the specified data item.
     *
     * @param dataItemIndex the field index to add category labels and identifiers on
     * @param displayLabels category display labels
     * @param uniqueIds     unique ids that identify this category
     */
    default void addCategory(int dataItemIndex, String[] displayLabels, String[] uniqueIds) {
    }

    /*
     * Reorders rows in result set by the provided permutation array.
     *
     * @param columnIdx column on whose value is used to reorder the rows in result set
     * @param permutationArray row reordering stored as permutation array
     * @return returns 'true' if the operation is active, 'false' otherwise
     */
    default boolean reorderRows(int columnIdx, int[] permutationArray) {
        // The default performs no reordering and returns false. Callers must check the result
        // before assuming the rows now follow permutationArray. An implementation that reorders
        // should return true so callers can tell the row order has changed.
        return false;
    }

}
