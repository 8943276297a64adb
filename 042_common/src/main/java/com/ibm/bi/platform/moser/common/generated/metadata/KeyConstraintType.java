package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for keyConstraintType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="keyConstraintType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="unique"/>
 *     &lt;enumeration value="repeating"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "keyConstraintType")
@XmlEnum
public enum KeyConstraintType {


    @XmlEnumValue("unique")
    UNIQUE("unique"),
    @XmlEnumValue("repeating")
    REPEATING("repeating");
    private final String enumValue;

    KeyConstraintType(String v) {
        enumValue = v;
    }

    /**
     * Matches the exact, case-sensitive schema string. An unknown value or null throws
     * IllegalArgumentException with that value as its message.
     */
    public static KeyConstraintType fromValue(String v) {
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
    
    /**
     * Builds a lookup key from the schema string, e.g. "KeyConstraintType_repeating" for
     * REPEATING.
     */
    public String getResourceId()
    {
    	return "KeyConstraintType_" + value();
    }
    
}
