package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for roleType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="roleType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}NMTOKEN">
 *     &lt;enumeration value="target"/>
 *     &lt;enumeration value="input"/>
 *     &lt;enumeration value="id"/>
 *     &lt;enumeration value="exclude"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "roleType")
@XmlEnum
public enum RoleType {

    @XmlEnumValue("target")
    TARGET("target"),
    @XmlEnumValue("input")
    INPUT("input"),
    @XmlEnumValue("id")
    ID("id"),
    @XmlEnumValue("exclude")
    EXCLUDE("exclude");
    private final String enumValue;

    RoleType(String v) {
        enumValue = v;
    }

    /**
     * Exact, case-sensitive match on the XML value, such as "input". Any other string, and also
     * null, throws IllegalArgumentException with the input as the message.
     */
    public static RoleType fromValue(String v) {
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
        // For example, ID gives "RoleType_id".
        return "RoleType_" + value();
    }
    
}
