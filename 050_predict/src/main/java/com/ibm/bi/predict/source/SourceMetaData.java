/*
 * Describes a source's columns, its properties and the named relationships between columns, and
 * checks on construction that they fit together. The constructor stores the three parts and then
 * runs the validations, each throwing IllegalStateException or NullPointerException on a problem,
 * so a built instance has unique column ids, indices 0 to n-1 and relationships only among its own
 * columns. Queries stream the columns on either side of relationships whose name passes a
 * predicate, or on neither side.
 */
package com.ibm.bi.predict.source;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.builder.EqualsBuilder;

public class SourceMetaData
{
    private final List<ColumnMetaData> columnMetaData;
    private final Set<SourceProperty> properties;
    private final Collection<ColumnRelationship> relationships;

    public SourceMetaData(List<ColumnMetaData> columnMetaData)
    {
        // Missing properties and relationships default to empty collections.
        this(columnMetaData, Collections.emptySet(), Collections.emptyList());
    }

    public SourceMetaData(List<ColumnMetaData> columnMetaData, Set<SourceProperty> properties)
    {
        this(columnMetaData, properties, Collections.emptyList());
    }

    public SourceMetaData(List<ColumnMetaData> columnMetaData,
                          Set<SourceProperty> properties, Collection<ColumnRelationship> relationships)
    {
        this.columnMetaData = columnMetaData;
        this.properties = properties;
        this.relationships = relationships;

        // Null checks run first because the other validations stream over all three fields.
        validateParametersAreNonNull();

        validateColumnsHaveUniqueIDs();
        validateColumnsSpanAllIndices();
        validateRelationshipsHaveKnownColumns();
    }

    /**
     * Columns on the A side of each relationship whose name passes the predicate, duplicates
     * removed.
     */
    public Stream<ColumnIdentifier> columnsThatRelateToOthers(Predicate<String> matchingRelationship)
    {
        return relationships.stream()
                .filter(r -> matchingRelationship.test(r.relationship()))
                .map(ColumnRelationship::A)
                .distinct();
    }

    /**
     * The B side counterpart of columnsThatRelateToOthers.
     */
    public Stream<ColumnIdentifier> columnsThatARelationTargets(Predicate<String> matchingRelationship)
    {
        return relationships.stream()
                .filter(r -> matchingRelationship.test(r.relationship()))
                .map(ColumnRelationship::B)
                .distinct();
    }

    /**
     * Columns on neither side of a matching relationship, in column metadata order; with A to B
     * named "parent", predicate "parent"::equals and columns A, B, C, only C is returned.
     */
    public Stream<ColumnIdentifier> columnsWithoutRelationships(Predicate<String> matchingRelationship)
    {
        Set<ColumnIdentifier> withRelationships =
                Stream.concat(columnsThatRelateToOthers(matchingRelationship), columnsThatARelationTargets(matchingRelationship))
                        .collect(Collectors.toSet());

        return columnMetaData.stream()
                .map(ColumnMetaData::identifier)
                .filter(id -> !withRelationships.contains(id));
    }

    public Set<SourceProperty> properties()
    {
        return properties;
    }

    public List<ColumnMetaData> columnMetaData()
    {
        return columnMetaData;
    }

    public int columnCount()
    {
        return columnMetaData.size();
    }

    public Collection<ColumnRelationship> relationships()
    {
        return relationships;
    }

    public boolean hasCharacteristic(SourceProperty c)
    {
        return properties.contains(c);
    }

    public int rowCount()
    {
        // Taken from the first column's metadata, zero when there are no columns; other columns'
        // counts are not compared.
        return columnMetaData.isEmpty() ? 0 : columnMetaData.get(0).rowCount();
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("SourceMetaData{");

        // With 3 columns, no properties and 2 relationships this gives SourceMetaData{#cols=3,
        // #relations=2}; empty parts are left out.
        sb.append("#cols=").append(columnCount());

        if (!properties.isEmpty())
            sb.append(", properties=").append(properties);

        if (!relationships.isEmpty())
        {
            sb.append(", #relations=").append(relationships.size());
        }
        sb.append('}');

        return sb.toString();
    }

    private void validateColumnsSpanAllIndices()
    {
        if (columnMetaData.isEmpty()) return;

        // Distinct sorted indices, so a repeated index makes the array shorter than the column
        // list.
        int [] indices = columnMetaData.stream().mapToInt(m -> m.identifier().index()).distinct().sorted().toArray();

        if (indices.length != columnMetaData.size())
            throw new IllegalStateException("All column indices must be unique");

        final int last = indices.length - 1;

        // With n distinct sorted values, a first of 0 and a last of n-1 force exactly 0..n-1; [0,
        // 1, 3] has last position 2 but value 3 and throws.
        if (indices[0] != 0 || indices[last] != last)
            throw new IllegalStateException("Column indices must start at zero and have no gaps");
    }

    private void validateRelationshipsHaveKnownColumns()
    {
        // Membership uses the identifiers' own equals and hashCode; with no relationships allMatch
        // is true and nothing is thrown.
        Set<ColumnIdentifier> columns = columnMetaData.stream().map(ColumnMetaData::identifier).collect(Collectors.toSet());
        boolean ok = relationships.stream().allMatch(r -> columns.contains(r.A()) && columns.contains(r.B()));

        if (!ok)
            throw new IllegalStateException("Relationships refer to columns not present in the source");
    }

    private void validateColumnsHaveUniqueIDs()
    {
        // Checked on the raw ids, so columns with equal ids fail even when labels or indices
        // differ.
        long nDistinct = columnMetaData.stream().map(ColumnMetaData::identifier).map(LabeledIdentifier::id).distinct().count();

        if (nDistinct != columnMetaData.size())
            throw new IllegalStateException("Identifiers for columns must all be unique");
    }

    private void validateParametersAreNonNull()
    {
        Objects.requireNonNull(properties, "Properties must not be null");
        Objects.requireNonNull(relationships, "Relationships must not be null");
        Objects.requireNonNull(columnMetaData, "Column meta data must not be null");
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof SourceMetaData)) return false;

        SourceMetaData other = (SourceMetaData)obj;

        return new EqualsBuilder()
                .append(columnMetaData, other.columnMetaData)
                .append(properties, other.properties)
                .append(relationships, other.relationships)
                .isEquals();
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(columnMetaData, properties, relationships);
    }
}
