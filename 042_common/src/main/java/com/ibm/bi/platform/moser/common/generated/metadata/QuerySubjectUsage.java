/*
 * Maps the three query subject usage strings used in XML to constants; fromValue scans values()
 * for an exact, case-sensitive match and throws IllegalArgumentException otherwise, so "Bridge" or
 * null fail, and getResourceId gives "QuerySubjectUsage_bridge" for BRIDGE.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "querySubjectUsage")
@XmlEnum
public enum QuerySubjectUsage {
    @XmlEnumValue("automatic")
    AUTOMATIC("automatic"),

    @XmlEnumValue("bridge")
    BRIDGE("bridge"),

    @XmlEnumValue("summaryQuery")
    SUMMARY_QUERY("summaryQuery");

    private final String enumValue;

    QuerySubjectUsage(String value) {
        this.enumValue = value;
    }

    public static QuerySubjectUsage fromValue(String value) {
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
        return "QuerySubjectUsage_" + value();
    }
}
