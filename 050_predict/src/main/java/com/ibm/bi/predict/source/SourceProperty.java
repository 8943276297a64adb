package com.ibm.bi.predict.source;

/**
 * Characteristics of data.
 */
public enum SourceProperty
{
    /**
     * Queried through SourceMetaData.hasCharacteristic.
     */
    clipped
}
