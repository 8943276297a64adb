/*
 * Holds the description of one column: its identifier, row count, field type, aggregation,
 * optional category list, format, and concept weights keyed by name, plus a lazily allocated
 * metadata map. The constructor checks non-negative rows, non-null required parts, then category
 * and aggregation rules for the type, throwing on the first violation. Equality and hashing cover
 * every field except the metadata map, so two columns that differ only in metadata compare equal.
 */
package com.ibm.bi.predict.source;

import com.ibm.bi.predict.dataaccess.types.AggregationType;
import com.ibm.bi.predict.dataaccess.types.FieldType;
import com.ibm.bi.predict.exceptions.BadParametersException;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * Represents information about a column: {@link FieldType}, {@link AggregationType}, category set, and format.
 */
public class ColumnMetaData implements MetaDataAware {
    private final ColumnIdentifier identifier;
    private final int rowCount;
    /**
     * Concept weights keyed by concept name; may be empty but never null.
     */
    private final Map<String, Double> concepts;
    private final FieldType type;
    private final AggregationType aggregation;
    /**
     * May be null for non-categorical types; numerical columns must have null here.
     */
    private final List<Category> categories;
    private final ColumnFormat format;
    private Map<String, Object> metadata;

    public ColumnMetaData(final ColumnIdentifier identifier,
                          final int rowCount,
                          final FieldType type,
                          final AggregationType aggregation,
                          final List<Category> categories,
                          final ColumnFormat format,
                          final Map<String, Double> concepts) {
        // The row count is checked before any field is set, so a negative count fails before the
        // null checks run.
        if (rowCount < 0) {
            throw new BadParametersException("Row count cannot be negative");
        }
        this.rowCount = rowCount;
        this.aggregation = aggregation;
        this.categories = categories;
        this.identifier = Objects.requireNonNull(identifier, "Identifier must be defined");
        this.concepts = Objects.requireNonNull(concepts, "Concepts may be empty, but must not be null");
        this.type = Objects.requireNonNull(type, "Type must be defined");
        this.format = Objects.requireNonNull(format, "Format must be defined");
        this.metadata = Collections.emptyMap();
        // Category rules run before the aggregation check, so a categorical column without
        // categories reports the category error even if its aggregation is also invalid.
        validateCategories();
        validateAggregationMatchesType();
    }

    public AggregationType aggregation() {
        return aggregation;
    }

    public List<Category> categories() {
        return categories;
    }

    public int categoryCount() {
        // A null category list counts as zero categories rather than throwing.
        return (categories == null) ? 0 : categories.size();
    }

    public Map<String, Double> concepts() {
        return concepts;
    }

    public ColumnFormat format() {
        return format;
    }

    public ColumnIdentifier identifier() {
        return identifier;
    }

    public int rowCount() {
        return rowCount;
    }

    public FieldType type() {
        return type;
    }

    private void validateAggregationMatchesType() {
        // A null aggregation fails here with a NullPointerException, after the other required
        // fields have already been checked.
        Objects.requireNonNull(aggregation, "Aggregation must be defined");
        // Categorical columns accept only NONE or UNKNOWN; for example a categorical column with
        // any other aggregation throws BadParametersException.
        if ((type == FieldType.CATEGORICAL)
                && (aggregation != AggregationType.NONE)
                && (aggregation != AggregationType.UNKNOWN)) {
            throw new BadParametersException("Aggregation " + aggregation + " cannot result in a categorical field");
        }
    }

    private void validateCategories() {
        // Categorical columns need a list, numerical ones must have none, and other types such as
        // datetime may have either.
        if ((type == FieldType.CATEGORICAL) && (categories == null)) {
            throw new BadParametersException("For categorical field types, a list of categories must be provided");
        }
        if ((type == FieldType.NUMERICAL) && (categories != null)) {
            throw new BadParametersException("For numeric field types, categories must be null");
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof ColumnMetaData)) {
            return false;
        }
        final ColumnMetaData other = (ColumnMetaData) obj;
        return new EqualsBuilder()
                .append(identifier, other.identifier)
                .append(rowCount, other.rowCount)
                .append(concepts, other.concepts)
                .append(type, other.type)
                .append(aggregation, other.aggregation)
                .append(categories, other.categories)
                .append(format, other.format)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier, rowCount, concepts, type, aggregation, categories, format);
    }

    @Override
    public MetaDataAware putMetaData(final String key, final Object value) {
        // The initial map is the immutable empty map, so it is replaced by a HashMap before
        // writing; a null value removes the key.
        if (metadata.isEmpty()) {
            metadata = new HashMap<>();
        }
        if (value == null) {
            metadata.remove(key);
        } else {
            metadata.put(key, value);
        }
        return this;
    }

    @Override
    public boolean containsMetaData(final String key) {
        return metadata.containsKey(key);
    }

    @Override
    public Object getMetaData(final String key) {
        return metadata.get(key);
    }
}
