/*
 * Enumerates two context types with the same string mapping: fromValue turns a string into its
 * constant, value returns the string, and getResourceId prefixes it to form a key.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "contextType")
@XmlEnum
public enum ContextType {
    @XmlEnumValue(value = "none")
    NONE("none"),
    @XmlEnumValue(value = "useParent")
    USE_PARENT("useParent");
    private final String enumValue;

    ContextType(String v) {
        enumValue = v;
    }

    /**
     * Null or unmatched input throws IllegalArgumentException.
     */
    public static ContextType fromValue(String v) {
           for (int i=0; i<values().length;i++) {
                  if(values()[i].enumValue.equals(v)) {
                      return values()[i];
                  }
           }
          throw new IllegalArgumentException( v);
     }

    public String value() {
        return enumValue;
    }
    /**
     * @return String
     **/
    public String getResourceId() {
        // For example, USE_PARENT yields ContextType_useParent.
        return "ContextType_" + value(); //$NON-NLS-1$
    }

}
