/*
 * Two display choices, inline and folder, each holding its XML string, with lookup by that string
 * and a resource key built from it.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "splitDisplay")
@XmlEnum
public enum SplitDisplay {

    @XmlEnumValue("inline")
    INLINE("inline"),
    @XmlEnumValue("folder")
    FOLDER("folder");
    private final String value;

    SplitDisplay(String v) {
        value = v;
    }

    /**
     * Case-sensitive match; any other string, null included, throws IllegalArgumentException.
     */
    public static SplitDisplay fromValue(String v) {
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
	 * FOLDER gives SplitDisplay_folder.
	 */
	public String getResourceId() {
		return "SplitDisplay_" + this.value();
	}    
}
