/*
 * Pairs a required id with a required label; neither may be null.
 */
package com.ibm.bi.predict.source;

import java.util.Objects;

public class LabeledIdentifier
{
    private final Object id;
    private final String label;

    public LabeledIdentifier(Object id, String label)
    {
        this.id = Objects.requireNonNull(id, "Identifier must be defined");
        this.label = Objects.requireNonNull(label, "Label must be defined");
    }

    public Object id()
    {
        return id;
    }

    public String label()
    {
        return label;
    }

    @Override
    public int hashCode()
    {
        // Hash and equality use the id only, so the same id with different labels counts as equal.
        return id.hashCode();
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        return o instanceof LabeledIdentifier && this.id.equals(((LabeledIdentifier)o).id);
    }

    @Override
    public String toString()
    {
        // Only a String id can equal the label; otherwise id 3 with label "Sales" prints
        // 3("Sales").
        if (label.equals(id))
            return id.toString();
        return id.toString() + "(\"" + label + "\")";
    }
}
