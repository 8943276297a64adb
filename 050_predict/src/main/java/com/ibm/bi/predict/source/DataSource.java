/*
 * Holds a source's metadata, rows and column groups exactly as passed, with no copying or null
 * checks; equality and hash cover all three.
 */
package com.ibm.bi.predict.source;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.apache.commons.lang3.builder.EqualsBuilder;

/**
 * A source of data: its meta data, rows and column groups.
 */
public class DataSource
{
    private final SourceMetaData meta;
    private final Collection<Row> rows;
    private final List<ColumnGroup> groups;

    public DataSource(SourceMetaData meta, Collection<Row> rows)
    {
        this(meta, rows, Collections.emptyList());
    }

    public DataSource(SourceMetaData meta, Collection<Row> rows, List<ColumnGroup> groups)
    {
        this.meta = meta;
        this.rows = rows;
        this.groups = groups;
    }

    public List<ColumnGroup> groups()
    {
        return groups;
    }

    public SourceMetaData meta()
    {
        return meta;
    }

    public int rowCount()
    {
        // Counts the rows actually held, which can differ from meta().rowCount(), taken from the
        // first column's metadata.
        return rows.size();
    }

    public Iterator<Row> rowIterator()
    {
        // Iteration order is that of the held collection and sets the row numbers
        // DataColumnBuilder assigns.
        return rows.iterator();
    }

    public Collection<Row> rows()
    {
        return rows;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof DataSource)) return false;

        DataSource other = (DataSource)obj;

        return new EqualsBuilder()
                .append(meta, other.meta)
                .append(rows, other.rows)
                .append(groups, other.groups)
                .isEquals();
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(meta, rows, groups);
    }
}
