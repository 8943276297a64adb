package com.ibm.bi.predict.dataaccess.csv;

import com.ibm.bi.predict.dataaccess.DataIterator;

import java.util.List;
import java.util.NoSuchElementException;

/**
 * An iterator over lists of {@link CSVDataRow}.
 */
public class CSVDataIterator implements DataIterator {

    /**
     * Position of the iterator.
     */
    private int pos;

    /**
     * List data Rows.
     */
    private List<CSVDataRow> data;

    /**
     * Constructor.
     *
     * @param data Array for a data to iterate over.
     */
    public CSVDataIterator(List<CSVDataRow> data) {

        // The list is shared, not copied.
        this.data = data;
        pos = 0;
    }

    @Override
    public void reset() {
        pos = 0;
    }

    @Override
    public boolean hasNext() {
        return pos < data.size();
    }

    @Override
    public CSVDataRow next() {
        if (pos < data.size()) {
            // Returns the current row, then advances.
            return data.get(pos++);
        }
        throw new NoSuchElementException();
    }

    /**
     * Random access that ignores and does not move the iteration position.
     */
    public CSVDataRow getRow(int idx) {
        if (idx >= 0 && idx < data.size()) {
            return data.get(idx);
        }
        throw new NoSuchElementException();
    }
}
