/*
 * Names a set of columns that share a label, an identifier and a set of enum properties. The
 * static helpers select groups by property and flatten them into a sorted array of column indices.
 */
package com.ibm.bi.predict.source;

import com.google.common.collect.Sets;

import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Specifies properties of a group of columns. This class is immutable.
 */
public class ColumnGroup extends LabeledIdentifier {
    /**
     * Example: group G1 with property X and columns at indices 4 and 1, and G2 with property Y and
     * column 2; asking for {X} gives [1, 4]. A column listed in two matching groups appears twice,
     * and an empty type set gives an empty array.
     */
    public static int[] columnsIndices(final List<ColumnGroup> groups,
                                       final Set<Enum> types) {
        return groups.stream()
                     .filter(g -> g.hasAnyProperty(types))
                     .flatMap(g -> g.columns().stream())
                     .map(ColumnIdentifier::index)
                     .sorted()
                     .mapToInt(i -> i)
                     .toArray();
    }

    public static int[] columnsIndices(final List<ColumnGroup> groups,
                                       final Enum... types) {
        // Collects the varargs into a HashSet so repeated types count once.
        return columnsIndices(groups, Sets.newHashSet(types));
    }

    private final Set<Enum> properties;
    private final List<ColumnIdentifier> columns;

    public ColumnGroup(final Object id,
                       final String label,
                       final Set<Enum> properties,
                       final List<ColumnIdentifier> columns) {
        super(id, label);
        // Both collections are required; groups with no properties or no columns pass empty
        // collections.
        this.properties = Objects.requireNonNull(properties, "Properties must be defined");
        this.columns = Objects.requireNonNull(columns, "Columns must be defined");
    }

    public List<ColumnIdentifier> columns() {
        return columns;
    }

    public Set<Enum> properties() {
        return properties;
    }

    public boolean hasProperty(final Enum e) {
        return properties.contains(e);
    }

    /**
     * Returns true on the first property found; an empty set always gives false.
     */
    public boolean hasAnyProperty(final Set<Enum> props) {
        for (Enum p : props) {
            if (hasProperty(p)) {
                return true;
            }
        }
        return false;
    }
}
