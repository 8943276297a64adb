package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for selectListControlType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="selectListControlType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}NMTOKEN">
 *     &lt;enumeration value="automatic"/>
 *     &lt;enumeration value="allQueryItems"/>
 *     &lt;enumeration value="usedQueryItems"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "selectListControlType")
@XmlEnum
public enum SelectListControlType {

    @XmlEnumValue("automatic")
    AUTOMATIC("automatic"),
    @XmlEnumValue("allQueryItems")
    ALL_QUERY_ITEMS("allQueryItems"),
    @XmlEnumValue("usedQueryItems")
    USED_QUERY_ITEMS("usedQueryItems");
    private final String enumValue;

    SelectListControlType(String v) {
        enumValue = v;
    }

    /**
     * Matches the XML spelling, not the constant name: "allQueryItems" maps to ALL_QUERY_ITEMS,
     * while "ALL_QUERY_ITEMS" or null throw IllegalArgumentException.
     */
    public static SelectListControlType fromValue(String v) {
        for (int idx = 0; idx < values().length; idx++) {
            if (values()[idx].enumValue.equals(v)) {
                return values()[idx];
            }
        }
        throw new IllegalArgumentException(v);
    }

    public String value() {
        return enumValue;
    }
    
    public String getResourceId() {
        // For example, ALL_QUERY_ITEMS gives "SelectListControlType_allQueryItems".
        return "SelectListControlType_" + value();
    }
}
