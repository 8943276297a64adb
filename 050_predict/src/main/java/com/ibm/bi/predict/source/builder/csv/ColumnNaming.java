/*
 * Holds the column identifiers for a CSV source, either taken from a header row or generated as
 * C1, C2 and so on, and records which of the two was used.
 */
package com.ibm.bi.predict.source.builder.csv;

import com.ibm.bi.predict.source.ColumnIdentifier;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class ColumnNaming {
    private final ColumnIdentifier[] identifiers;
    private final boolean usedFirstLine;

    /**
     * Takes exactly size values from the iterator. Each trimmed header becomes the label, and its
     * id is made unique; headers a, "", a give ids a, C2, a_1.
     */
    ColumnNaming(int size, Iterator<String> it) {
        identifiers = new ColumnIdentifier[size];
        final Set<String> existingIdentifiers = new HashSet<>();
        for (int i = 0; i < identifiers.length; i++) {
            final String name = it.next().trim();
            final String id = ensureUnique(name, i, existingIdentifiers);
            identifiers[i] = new ColumnIdentifier(id, name, i);
        }
        usedFirstLine = true;
    }

    ColumnNaming(int size) {
        identifiers = new ColumnIdentifier[size];
        for (int i = 0; i < identifiers.length; i++) {
            final String id = "C" + (i + 1);
            identifiers[i] = new ColumnIdentifier(id, "", i);
        }
        usedFirstLine = false;
    }

    @Override
    public String toString() {
        return Arrays.toString(names());
    }

    int columnCount() {
        return identifiers.length;
    }

    ColumnIdentifier[] names() {
        return identifiers;
    }

    boolean usedFirstLine() {
        return usedFirstLine;
    }

    /**
     * Blank names fall back to the positional name; clashes get the lowest free _n suffix.
     */
    private String ensureUnique(String name, int index, Set<String> existingIdentifiers) {
        if ((name == null) || name.isEmpty()) {
            name = "C" + (index + 1);
        }
        if (existingIdentifiers.add(name)) {
            return name;
        }
        int ext = 1;
        while (!existingIdentifiers.add(name + '_' + ext)) {
            ext += 1;
        }
        return name + '_' + ext;
    }
}
