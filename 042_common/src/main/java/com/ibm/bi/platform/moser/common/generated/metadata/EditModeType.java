/*
 * Enum of the two edit modes, RW and RO, whose string value is simply the constant name.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for editModeType.
 */
@XmlType(name = "editModeType")
@XmlEnum
public enum EditModeType {

    RW,
    RO;

    public String value() {
        return name();
    }

    /**
     * Throws IllegalArgumentException for any other string.
     */
    public static EditModeType fromValue(String v) {
        return valueOf(v);
    }

    public String getResourceId() {
        return "EditModeType_" + value();
    }

}
