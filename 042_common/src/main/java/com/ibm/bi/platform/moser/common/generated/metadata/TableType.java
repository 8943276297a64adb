/*
 * Lists the table kinds; each is read and written by its exact constant name and maps to a text
 * resource key.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for tableType.
 * 
 */
@XmlType(name = "tableType")
@XmlEnum
public enum TableType {

    TABLE, VIEW, SYSTEM_TABLE, GLOBAL_TEMPORARY, LOCAL_TEMPORARY, ALIAS, SYNONYM;

    public String value() {
        return this.name();
    }

    public static TableType fromValue(String v) {
        // Matching is case-sensitive: an unknown name throws IllegalArgumentException, and null
        // throws NullPointerException.
        return valueOf(v);
    }

    public String getResourceId() {
        // For VIEW this gives TableType_VIEW.
        return ("TableType_" + this.value());
    }
}
