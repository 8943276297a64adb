/*
 * Lists three SQL language kinds, each tied to the exact string JAXB reads and writes, with lookup
 * back from that string and a derived resource key.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "sqlLanguageType")
@XmlEnum
public enum SqlLanguageType {

    @XmlEnumValue("norbevia")
    NORBEVIA("norbevia"),
    @XmlEnumValue("native")
    NATIVE("native"),
    @XmlEnumValue("passThrough")
    PASS_THROUGH("passThrough");
    private final String enumValue;

    SqlLanguageType(String v) {
        enumValue = v;
    }

    public String value() {
        return enumValue;
    }

    /**
     * Scans the values in order and compares strings exactly and case-sensitively; an unknown or
     * null input throws IllegalArgumentException carrying that input.
     */
    public static SqlLanguageType fromValue(String v) {
        for (int i=0; i<values().length; i++) {
            if (values()[i].enumValue.equals(v) ) {
                return values()[i];
            }
        }
        throw new IllegalArgumentException(v);
    }
    
    /**
     * Uses the serialized value rather than the constant name, so PASS_THROUGH gives
     * SqlLanguageType_passThrough.
     */
    public String getResourceId() {
        return "SqlLanguageType_" + value();
    }

}
