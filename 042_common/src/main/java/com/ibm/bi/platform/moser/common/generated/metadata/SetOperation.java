package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for setOperation.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="setOperation">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}NMTOKEN">
 *     &lt;enumeration value="UNION"/>
 *     &lt;enumeration value="INTERSECT"/>
 *     &lt;enumeration value="EXCEPT"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "setOperation")
@XmlEnum
public enum SetOperation {

    UNION,
    INTERSECT,
    EXCEPT;

    /**
     * The XML value is the constant name itself, so value() and fromValue need no lookup table.
     */
    public String value() {
        return name();
    }

    public static SetOperation fromValue(String v) {
        // valueOf throws IllegalArgumentException for an unknown or lowercase name such as
        // "union", and NullPointerException for null.
        return valueOf(v);
    }
    
    public String getResourceId() {
        // For example, EXCEPT gives "SetOperation_EXCEPT".
        return "SetOperation_" + value();
    }

}
