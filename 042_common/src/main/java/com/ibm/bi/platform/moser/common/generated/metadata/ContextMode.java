/*
 * Enumerates three context modes, each bound by JAXB to the string in its annotation and
 * constructor. fromValue maps a string back to its constant, value returns that string, and
 * getResourceId prefixes it to form a lookup key.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "contextMode")
@XmlEnum
public enum ContextMode {
    @XmlEnumValue(value = "warnWhenMissing")
    WARN_WHEN_MISSING("warnWhenMissing"),
    @XmlEnumValue(value = "includeInQuery")
    INCLUDE_IN_QUERY("includeInQuery"),
    @XmlEnumValue(value = "infoWhenMissing")
    INFO_WHEN_MISSING("infoWhenMissing");
    private final String enumValue;

    ContextMode(String v) {
        enumValue = v;
    }

    /**
     * Exact, case-sensitive linear match over the constants; a null or unmatched string falls
     * through the loop and throws IllegalArgumentException.
     */
    public static ContextMode fromValue(String v) {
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
        // For example, INCLUDE_IN_QUERY yields ContextMode_includeInQuery.
        return "ContextMode_" + value(); //$NON-NLS-1$
    }

}
