/*
 * Lists the three key-driver kinds, each paired with a fixed description string returned by
 * description().
 */
package com.ibm.bi.predict.fastpattern.util;

public enum KeyDriverType {

    ONE_WAY("OneWayKeyDriver"),

    TWO_WAY("TwoWayKeyDriver"),

    TREE("Tree");

    private String description;

    KeyDriverType(String desc) {
        description = desc;
    }
    
    public String description() {
        return description;
    }

}
