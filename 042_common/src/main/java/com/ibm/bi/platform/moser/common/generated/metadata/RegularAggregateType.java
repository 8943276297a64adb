/*
 * Lists fourteen aggregation settings as constants, each carrying the exact string used in XML,
 * which value() returns. fromValue turns a string back into a constant by scanning values() in
 * declaration order and comparing with equals. getResourceId builds a key such as
 * "RegularAggregateType_countDistinct" for COUNT_DISTINCT.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "regularAggregateType")
@XmlEnum
public enum RegularAggregateType {
    @XmlEnumValue("none")
    NONE("none"),

    @XmlEnumValue("average")
    AVERAGE("average"),

    @XmlEnumValue("automatic")
    AUTOMATIC("automatic"),

    @XmlEnumValue("calculated")
    CALCULATED("calculated"),

    @XmlEnumValue("count")
    COUNT("count"),

    @XmlEnumValue("countDistinct")
    COUNT_DISTINCT("countDistinct"),

    @XmlEnumValue("countNonZero")
    COUNT_NON_ZERO("countNonZero"),

    @XmlEnumValue("maximum")
    MAXIMUM("maximum"),

    @XmlEnumValue("median")
    MEDIAN("median"),

    @XmlEnumValue("minimum")
    MINIMUM("minimum"),

    @XmlEnumValue("standardDeviation")
    STANDARD_DEVIATION("standardDeviation"),

    @XmlEnumValue("total")
    TOTAL("total"),

    @XmlEnumValue("variance")
    VARIANCE("variance"),

    @XmlEnumValue("doNotUse")
    DO_NOT_USE("doNotUse");

    private final String enumValue;

    RegularAggregateType(String value) {
        this.enumValue = value;
    }

    /**
     * Strings are compared exactly, so "Total" or null matches no constant and reaches the throw,
     * with the input as the exception message.
     */
    public static RegularAggregateType fromValue(String value) {
        for (int i=0; i<values().length; i++) {
            if (values()[i].enumValue.equals(value)) {
                return values()[i];
            }
        }
        throw new IllegalArgumentException(value);
    }

    public String value() {
        return enumValue;
    }

    public String getResourceId() {
        return "RegularAggregateType_" + value();
    }
}
