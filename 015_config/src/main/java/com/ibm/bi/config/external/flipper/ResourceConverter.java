package com.ibm.bi.config.external.flipper;

import java.io.InputStream;

/**
 * This is a simple converter interface that can be used by a resource handler to go between a message payload and an internal type.
 * 
 * @param <T> The type that the receiver of load produces and asStream consumes
 */
public interface ResourceConverter<T> {

    /**
     * Load an object of the converter's generic type from the incoming byte stream that should be used as a message payload
     * 
     * @param is the input stream to read the message content from
     * @return the message content as an object of the converter's generic type
     * @throws Exception if there's a problem processing the content
     */
    T load(InputStream is) throws Exception;

    /**
     * Convert an object of the converter's generic type into a byte stream that can be used as a message payload
     * 
     * @param resource the object to convert to a stream
     * @return the message content as an input stream
     * @throws Exception if there's a problem processing the content
     */
    InputStream asStream(T resource) throws Exception;
}
