package com.ibm.bi.predict.dataaccess;

import java.util.Iterator;

/**
 * An iterator over data rows.
 *
 */
public interface DataIterator extends Iterator<DataRow> {
    /**
     * Rewinds to the first row so the data can be read again. CSVDataIterator just sets its
     * position back to 0.
     */
    void reset();
}
