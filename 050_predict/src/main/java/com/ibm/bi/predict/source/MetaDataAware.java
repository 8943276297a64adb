/*
 * Declares storing, testing and reading arbitrary values by string key.
 */
package com.ibm.bi.predict.source;

public interface MetaDataAware
{
    MetaDataAware putMetaData(String key, Object value);

    boolean containsMetaData(String key);

    Object getMetaData(String key);
}
