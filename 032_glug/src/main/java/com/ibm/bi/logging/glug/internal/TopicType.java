package com.ibm.bi.logging.glug.internal;

public enum TopicType {
    UNSPECIFIED("unspecified"), BUILTIN("builtin"), CUSTOM("custom"),    /* invalid value, from string */    INVALID("INVALID");

    /**
     * The string argument is discarded. forString() matches against constant names instead, so
     * "custom" and "CUSTOM" both give CUSTOM.
     */
    TopicType(String val){
    }

    public static TopicType forString(String str) {
        if (str == null){
            return INVALID;
        }
        try {
            return TopicType.valueOf(str.toUpperCase());
        } catch (IllegalArgumentException iax){
            return INVALID;
        }
    }

    /**
     * Indicates whether this is a valid value for a "external" to "supply" and enable customization
     */
    public boolean isValidExternalType() {
        // Only BUILTIN and CUSTOM qualify; UNSPECIFIED and INVALID do not.
        return (this.ordinal()==BUILTIN.ordinal() || this.ordinal() == CUSTOM.ordinal());
    }
}
