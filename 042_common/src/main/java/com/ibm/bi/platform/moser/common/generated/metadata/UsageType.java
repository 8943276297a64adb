package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * DO NOT EDIT THIS CLASS!
 */
@XmlType(name = "usageType")
@XmlEnum
public enum UsageType {
		
				@XmlEnumValue("automatic")
				AUTOMATIC("automatic"),
				@XmlEnumValue("identifier")
				IDENTIFIER("identifier"),
				@XmlEnumValue("fact")
				FACT("fact"),
				@XmlEnumValue("attribute")
				ATTRIBUTE("attribute"),
			;
		
			private final String enumValue;
			
			UsageType(String v) {
				enumValue = v;
			}
			public static UsageType fromValue(String v) {
				for(int i = 0; i < values().length; i++) {
					if(values()[i].enumValue.equals(v)) return values()[i];
				}
				throw new IllegalArgumentException(v);
			}	
			
			public String value() {
				return enumValue;
			}
			
			public String getResourceId() {
				return "UsageType" + "_" + value();
			}
	}
