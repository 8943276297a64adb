/*
 * Lists the prompt kinds, each bound to the exact token JAXB reads and writes in XML; fromValue
 * turns a token back into its constant, and getResourceId derives a lookup key from that same
 * token.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "promptTypeValues")
@XmlEnum
public enum PromptTypeValues {

    @XmlEnumValue("serverDetermined")
    SERVER_DETERMINED("serverDetermined"),
    @XmlEnumValue("editBox")
    EDIT_BOX("editBox"),
    @XmlEnumValue("selectDate")
    SELECT_DATE("selectDate"),
    @XmlEnumValue("selectDateTime")
    SELECT_DATE_TIME("selectDateTime"),
    @XmlEnumValue("selectInterval")
    SELECT_INTERVAL("selectInterval"),
    @XmlEnumValue("selectTime")
    SELECT_TIME("selectTime"),
    @XmlEnumValue("selectValue")
    SELECT_VALUE("selectValue"),
    @XmlEnumValue("selectWithSearch")
    SELECT_WITH_SEARCH("selectWithSearch"),
    @XmlEnumValue("selectWithTree")
    SELECT_WITH_TREE("selectWithTree");
    /**
     * Holds the token that fromValue matches against and getResourceId appends.
     */
    private final String value;

    PromptTypeValues(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Compares case-sensitively, in declaration order; a token matching no constant, null
     * included, throws IllegalArgumentException carrying that token.
     */
    public static PromptTypeValues fromValue(String v) {
        for (int i=0; i<PromptTypeValues.values().length; i++) {
        	if (PromptTypeValues.values()[i].value.equals(v)) {
        		return PromptTypeValues.values()[i];
        	}
        }
        throw new IllegalArgumentException(v);
    }

	/**
	 * For example, EDIT_BOX yields "PromptTypeValues_editBox".
	 */
	public String getResourceId() {
		return "PromptTypeValues_" + value();
	}

}
