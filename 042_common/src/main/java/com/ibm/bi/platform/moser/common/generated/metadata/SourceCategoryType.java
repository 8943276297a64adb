/*
 * Lists the source categories, each holding the exact XML string (some with a slash, such as
 * dimension/measure), and maps between constant, string and resource key.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "sourceCategoryType")
@XmlEnum
public enum SourceCategoryType {

    @XmlEnumValue("calculation")
    CALCULATION("calculation"),
    @XmlEnumValue("column")
    COLUMN("column"),
    @XmlEnumValue("dimension/measure")
    DIMENSION_MEASURE("dimension/measure"),
    @XmlEnumValue("dimension/regular")
    DIMENSION_REGULAR("dimension/regular"),
    @XmlEnumValue("folder")
    FOLDER("folder"),
    @XmlEnumValue("hierarchy/level")
    HIERARCHY_LEVEL("hierarchy/level"),
    @XmlEnumValue("hierarchy/parent-child")
    HIERARCHY_PARENT_CHILD("hierarchy/parent-child"),
    @XmlEnumValue("level")
    LEVEL("level"),
    @XmlEnumValue("measure")
    MEASURE("measure"),
    @XmlEnumValue("namedSet")
    NAMED_SET("namedSet"),
    @XmlEnumValue("property")
    PROPERTY("property"),
    @XmlEnumValue("table")
    TABLE("table"),
    @XmlEnumValue("variable")
    VARIABLE("variable");
    private final String value;

    SourceCategoryType(String v) {
        value = v;
    }

    /**
     * Scans every constant with equals, so matching is case-sensitive; an unknown string or null
     * throws IllegalArgumentException carrying the input.
     */
    public static SourceCategoryType fromValue(String v) {
        for (int __x = 0; __x < values() .length; __x ++) {
            if (values() [ __x ].value.equals(v)) {
                return values() [ __x ];
            }
        }
        throw new IllegalArgumentException(v);
    }

    public String value() {
        return value;
    }
    
	/**
	 * Prefixes the XML string, so HIERARCHY_LEVEL gives SourceCategoryType_hierarchy/level.
	 */
	public String getResourceId() {
		return "SourceCategoryType_" + this.value();
	}    
}
