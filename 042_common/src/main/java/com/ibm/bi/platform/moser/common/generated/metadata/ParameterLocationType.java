/*
 * Pairs each location constant with its lowercase string, so fromValue turns a string back into a
 * constant and getResourceId builds a key from that same string.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * The locations from where parameter values are retrieved
 *
 * <p>Java class for parameterLocationType.</p>
 *
 */
@XmlType(name = "parameterLocationType")
@XmlEnum
public enum ParameterLocationType {

    @XmlEnumValue("request")
    REQUEST("request"),
    @XmlEnumValue("query")
    QUERY("query"),
    @XmlEnumValue("global")
    GLOBAL("global"),
    @XmlEnumValue("module")
    MODULE("module"),
    @XmlEnumValue("datasource")
    DATASOURCE("datasource");
    private final String enumValue;

    private ParameterLocationType(String v) {
        enumValue = v;
    }

    /**
     * Compares the input case-sensitively with each constant's string in declaration order; an
     * unmatched or null input throws IllegalArgumentException holding that input.
     */
    public static ParameterLocationType fromValue(String v) {
        for (int i = 0; i < values().length; i++) {
            if (values()[i].enumValue.equals(v)) {
                return values()[i];
            }
        }
        throw new IllegalArgumentException(v);
    }

    public String value() {
        return enumValue;
    }
    
    public String getResourceId() {
    	// For example, GLOBAL yields "ParameterLocationType_global".
    	return "ParameterLocationType_" + value();
    }
}
