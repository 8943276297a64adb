/*
 * Lists the query subject kinds with their XML tokens; fromValue maps a token back to its
 * constant, and getResourceId builds a lookup key from that token.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "qsClassifierType")
@XmlEnum
public enum QsClassifierType {

    @XmlEnumValue("querySubject")
    QUERY_SUBJECT("querySubject"),
    @XmlEnumValue("operationQuerySubject")
    OPERATION_QUERY_SUBJECT("operationQuerySubject"),
    @XmlEnumValue("joinQuerySubject")
    JOIN_QUERY_SUBJECT("joinQuerySubject"),
    @XmlEnumValue("sqlQuerySubject")
    SQL_QUERY_SUBJECT("sqlQuerySubject");
    private final String value;

    QsClassifierType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matches case-sensitively; an unknown token or null throws IllegalArgumentException.
     */
    public static QsClassifierType fromValue(String v) {
        for (int i=0; i<QsClassifierType.values().length; i++) {
        	if (QsClassifierType.values()[i].value.equals(v)) {
        		return QsClassifierType.values()[i];
        	}
        }
        throw new IllegalArgumentException(v);
    }

	/**
	 * For example, SQL_QUERY_SUBJECT yields "QsClassifierType_sqlQuerySubject".
	 */
	public String getResourceId() {
		return "QsClassifierType_" + value();
	}

}
