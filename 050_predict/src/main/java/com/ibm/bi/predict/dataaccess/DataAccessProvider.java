package com.ibm.bi.predict.dataaccess;

import java.io.Closeable;

/**
 * Data access methods needed, initially, to perform the first pass over the input data. This includes the ability
 * to retrieve input metadata and iterate over all of the data.
 *
 * @category providers
 * @bridge none
 */
public interface DataAccessProvider extends Closeable {

    /**
     * Returns metadata about the result set.
     *
     * @return metadata about the result set. This may be null if metadata about the result set is unknown before
     * the data are retrieved.
     */
    MetaData getMetaData();

    /**
     * Returns an iterator over the data that are available.
     *
     * @return an iterator over the data that are available.
     */
    DataIterator getDataIterator();

    /**
     * CSVDataAccessProvider throws UnsupportedOperationException here, so callers cannot assume a
     * decorator exists.
     */
    Decorator getDecorator();

    /**
     * Closes this data reader and releases any resources it holds.
     */
    default void close() {
        //Do nothing
    }

    /**
     * Closes this data reader and further operation on instance is not allowed.
     */
    default void release() {
        // Delegates to close(), so an implementation that overrides only close() changes both
        // methods.
        this.close();
    }
}
