package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * DO NOT EDIT THIS CLASS!
 */
@XmlType(name = "valueOperatorType")
@XmlEnum
public enum ValueOperatorType {
		
				@XmlEnumValue("isNull")
				IS_NULL("isNull"),
				@XmlEnumValue("greaterThan")
				GREATER_THAN("greaterThan"),
				@XmlEnumValue("greaterEqual")
				GREATER_EQUAL("greaterEqual"),
				@XmlEnumValue("lessThan")
				LESS_THAN("lessThan"),
				@XmlEnumValue("lessEqual")
				LESS_EQUAL("lessEqual"),
				@XmlEnumValue("notEqual")
				NOT_EQUAL("notEqual"),
				@XmlEnumValue("equal")
				EQUAL("equal"),
				@XmlEnumValue("between")
				BETWEEN("between"),
			;
		
			private final String enumValue;
			
			ValueOperatorType(String v) {
				enumValue = v;
			}
			public static ValueOperatorType fromValue(String v) {
				for(int i = 0; i < values().length; i++) {
					if(values()[i].enumValue.equals(v)) return values()[i];
				}
				throw new IllegalArgumentException(v);
			}	
			
			public String value() {
				return enumValue;
			}
			
			public String getResourceId() {
				return "ValueOperatorType" + "_" + value();
			}
	}
