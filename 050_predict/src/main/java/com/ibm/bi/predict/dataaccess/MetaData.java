package com.ibm.bi.predict.dataaccess;

import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.dataaccess.types.StatisticStatus;
import com.ibm.bi.predict.utils.Tuple;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This class specifies requested metadata recorded from initial data pull.
 *
 * @category providers
 * @bridge none
 */

@SuppressWarnings("unused")
public interface MetaData {

    /**
     * @return Returns the number of items (or rows) in the dataset. Must be non-negative.
     */
    int rowCount();

    /**
     * @return Returns the number of columns (or fields).
     */
    int fieldCount();


    /**
     * Gets the externalID of the field.
     * This external ID should be the same value that is used to map columnIndex to columnID for decorator methods.
     *
     * @param columnIndex of the field to retrieve data for.
     * @return externalID of {@code columnIndex} field
     * @throws IllegalDataAccessRequest if the {@code columnIndex} is out of bounds
     */
    String getFieldIdentifier(int columnIndex);

    /**
     * Gets the unique externalIDs for the field.
     * The external IDs should be the same values that is used to map columnIndex to columnIDs for decorator methods.
     *
     * @param columnIndex of the field to retrieve data for.
     * @return externalIDs of {@code columnIndex} field
     * @throws IllegalDataAccessRequest if the {@code columnIndex} is out of bounds
     */
    default List<String> getFieldIdentifiers(int columnIndex) {
        // The default is an empty list, not null. Callers can iterate over it without a null
        // check.
        return Collections.emptyList();
    }

    /**
     * Gets the unique label of the field.
     *
     * @param columnIndex of the field to retrieve data for.
     * @return display label of {@code columnIndex} field
     */
    String getFieldDisplayLabel(int columnIndex);

    /**
     * Gets the unique display labels for the field.
     *
     * @param columnIndex of the field to retrieve data for.
     * @return display labels of {@code columnIndex} field
     */
    default List<String> getFieldDisplayLabels(int columnIndex) {
        // The default is an empty list, not null.
        return Collections.emptyList();
    }

    /**
     * Returns the data type of the field. This is currently either categorical or numerical.
     *
     * @param columnIndex of the field to describe
     * @return the data type of the field
     * @throws IllegalDataAccessRequest if the {@code columnIndex} is out of bounds
     */
    FieldType getFieldType(int columnIndex);

    /**
     * Returns the list of concepts for the specified categorical field
     *
     * @param columnIndex index of categorical field
     * @return the list of concepts for the specified categorical field
     */
    default List<Tuple<String,Double>> getConcepts(int columnIndex) {
        // The default is an empty list, so a field without concepts needs no special handling.
        return Collections.emptyList();
    }

    /**
     * Keyed by concept name, as in setConcepts.
     */
    default Map<String, List<Tuple<String, Double>>> getConceptsMap() {
        // The default setConcepts discards its input, so without overrides this map stays empty
        // even after setConcepts is called.
        return Collections.emptyMap();
    }

    /**
     * Return a map of category unique identifier to unique identifier
     *
     * @param columnIndex field index
     * @return category unique identifier to unique identifier
     */
    default Map<String, String> getUniqueIdentifiersMap(int columnIndex) {
        // The default is an empty map, not null.
        return Collections.emptyMap();
    }

    /**
     * Returns list of all the category labels for the specified field
     *
     * @param columnIndex   index of categorical field
     * @param categoryIndex index of the category
     * @return list of labels corresponding to the categoryIndex-th category
     */
    default List<String> getFieldCategoryLabels(int columnIndex, int categoryIndex) {
        // The default throws instead of returning an empty list. Callers must be ready for
        // UnsupportedOperationException.
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Returns the number of categories of the field; categorical fields have
     * a positive number of categories.
     *
     * @param columnIndex of the field to describe.
     * @return the number of categories of the field
     * @throws IllegalDataAccessRequest if the {@code columnIndex} is out of bounds
     */
    int getFieldCategories(int columnIndex);

    /**
     * Returns the label of one category for the specified field
     *
     * @param columnIndex   index of categorical field
     * @param categoryIndex index of the category
     * @return label corresponding to the categoryIndex-th category
     */
    default String getFieldCategoryLabel(int columnIndex, int categoryIndex) {
        // The default throws. CSVMetaData overrides this for categorical fields.
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Returns the identifier of one category for the specified field
     *
     * @param columnIndex   index of categorical field
     * @param categoryIndex index of the category
     * @return identifier corresponding to the categoryIndex-th category
     */
    default String getFieldCategoryIdentifier(int columnIndex, int categoryIndex) {
        // Identifiers fall back to labels. Where the label method is not overridden, this call
        // throws UnsupportedOperationException as well.
        return getFieldCategoryLabel(columnIndex, categoryIndex);
    }


    /**
     * Returns list of all the category identifiers for the specified field
     *
     * @param columnIndex   index of categorical field
     * @param categoryIndex index of the category
     * @return list of identifiers corresponding to the categoryIndex-th category
     */
    default List<String> getFieldCategoryIdentifiers(int columnIndex, int categoryIndex) {
        // The default throws instead of returning an empty list.
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * the status of the requested statistic for the specified field
     *
     * @param statisticName String name of statistic
     * @param columnIndex   index of the field
     * @return the status of the requested statistic
     */
    StatisticStatus getStatisticStatus(String statisticName, int columnIndex);

    /**
     * Returns the type of aggregation applied to raw data for field specified by {@code columnIndex}
     *
     * @param columnIndex zero-based index of the field
     * @return the aggregation type
     */
    default AggregationType getFieldAggregation(int columnIndex) {
        // The default reports that no aggregation was applied.
        return AggregationType.NONE;
    }

    /**
     * Returns the type of aggregations applied to raw data for field specified by {@code columnIndex}
     * and categoryIndex
     *
     * @param columnIndex   zero-based index of the field
     * @param categoryIndex zero-based index of a category value of the field
     * @return the aggregation types
     */
    default List<AggregationType> getFieldCategoryAggregations(int columnIndex, int categoryIndex) {
        // The default throws. CSVMetaData overrides this and returns an empty list instead.
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Check to see if result data has been clipped, for example due to filtering
     *
     * @return True when data has been clipped; false, otherwise
     */
    default boolean isClippedData() {
        // The default reports that the data is unclipped.
        return false;
    }

    /**
     * Returns the number of items in the dataset that have the specified columnIndex
     *
     * @param columnIndex the field index whose data are requested
     * @return the number of items in the dataset that have the specified columnIndex
     */
    default int itemsInField(int columnIndex) {
        // The default throws. Callers must be ready for UnsupportedOperationException.
        throw new UnsupportedOperationException("Not implemented");
    }

    /**
     * Set the concept map on the metadata.
     *
     * @param conceptMap map of concept name to corresponding tuples of concept properies and scores
     */
    default void setConcepts(Map<String,List<Tuple<String, Double>>> conceptMap) {
    }




}
