package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for keyCompositionType.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * <p>
 * <pre>
 * &lt;simpleType name="keyCompositionType">
 *   &lt;restriction base="{http://www.w3.org/2001/XMLSchema}string">
 *     &lt;enumeration value="useParent"/>
 *     &lt;enumeration value="independent"/>
 *   &lt;/restriction>
 * &lt;/simpleType>
 * </pre>
 * 
 */
@XmlType(name = "keyCompositionType")
@XmlEnum
public enum KeyCompositionType {


    /**
     * This key is a child in a composite manyToOne relationship and therefore has a 
     *                 dependency on other member records.
     * 
     */
    @XmlEnumValue("useParent")
    USE_PARENT("useParent"),
    @XmlEnumValue("independent")
    INDEPENDENT("independent");
    private final String enumValue;

    KeyCompositionType(String v) {
        enumValue = v;
    }

    /**
     * Matches the exact, case-sensitive schema string. Any other value, including null, ends the
     * loop and throws IllegalArgumentException carrying that value.
     */
    public static KeyCompositionType fromValue(String v) {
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
     * Builds a lookup key from the schema string, e.g. "KeyCompositionType_useParent" for
     * USE_PARENT.
     */
    public String getResourceId()
    {
    	return "KeyCompositionType_" + value();
    }
    
    
}
