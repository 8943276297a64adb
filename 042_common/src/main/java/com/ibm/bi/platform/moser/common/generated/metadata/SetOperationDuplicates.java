package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for setOperationDuplicates.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="setOperationDuplicates">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}NMTOKEN">
 *     &lt;enumeration value="remove"/>
 *     &lt;enumeration value="preserve"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "setOperationDuplicates")
@XmlEnum
public enum SetOperationDuplicates {

    @XmlEnumValue("remove")
    REMOVE("remove"),
    @XmlEnumValue("preserve")
    PRESERVE("preserve");
    private final String enumValue;

    SetOperationDuplicates(String v) {
        enumValue = v;
    }

    /**
     * The lowercase XML value is required: "preserve" maps to PRESERVE, while "PRESERVE" or null
     * throw IllegalArgumentException with the input as the message.
     */
    public static SetOperationDuplicates fromValue(String v) {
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
        // For example, REMOVE gives "SetOperationDuplicates_remove".
        return "SetOperationDuplicates_" + value();
    }
}
