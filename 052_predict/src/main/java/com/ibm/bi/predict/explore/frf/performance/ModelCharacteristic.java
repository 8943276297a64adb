/*
 * Names the query characteristics used as performance model inputs, each tied to a short key;
 * PROVIDER's key "provider" is the one BaseModel reads from aggregated field values.
 */
package com.ibm.bi.predict.explore.frf.performance;

public enum ModelCharacteristic 
{
    FILE_COUNT("fCount"),
    IS_CHAR_COUNT("fIsCharCount"),
    IS_UNICODE_COUNT("fIsUnicodeCount"),
    IS_DATE_COUNT("fIsDateCount"),
    IS_SIMPLE_NON_NUMERIC_COUNT("fIsSimpleNonNumericCount"),
    IS_UNUSUAL_COUNT("fIsUnusualCount"),
    TOTAL_WIDTH("fWidthTotal"),
    MAX_WIDTH("fWidthMax"),
    TABLE_COUNT("tCount"),
    ONE_TO_N_COUNT("tOneToNCount"),
    N_TO_N_COUNT("tNToNCount"),
    N_TO_ONE_COUNT("tNToOneCount"),
    MAX_SEPARATION("tMaxSeparation"),
    PROVIDER("provider");
    
    private final String text;
    
    ModelCharacteristic(final String text)
    {
        this.text = text;
    }

    /**
     * Returns the short key, such as "fCount", not the constant name, so string lookups must use
     * these keys.
     */
    @Override
    public String toString() 
    {
        return text;
    }
}
