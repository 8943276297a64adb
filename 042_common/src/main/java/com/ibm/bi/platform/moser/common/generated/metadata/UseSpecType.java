package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * DO NOT EDIT THIS CLASS!
 */
@XmlType(name = "useSpecType")
@XmlEnum
public enum UseSpecType {
		
				@XmlEnumValue("database")
				DATABASE("database"),
				@XmlEnumValue("file")
				FILE("file"),
				@XmlEnumValue("module")
				MODULE("module"),
				@XmlEnumValue("dataset")
				DATASET("dataset"),
				@XmlEnumValue("package")
				PACKAGE("package"),
				@XmlEnumValue("wa_data_asset")
				WA_DATA_ASSET("wa_data_asset"),
				@XmlEnumValue("lwOLAP")
				LW_OLAP("lwOLAP"),
				@XmlEnumValue("url")
				URL("url"),
				@XmlEnumValue("report")
				REPORT("report"),
			;
		
			private final String enumValue;
			
			UseSpecType(String v) {
				enumValue = v;
			}
			public static UseSpecType fromValue(String v) {
				for(int i = 0; i < values().length; i++) {
					if(values()[i].enumValue.equals(v)) return values()[i];
				}
				throw new IllegalArgumentException(v);
			}	
			
			public String value() {
				return enumValue;
			}
			
			public String getResourceId() {
				return "UseSpecType" + "_" + value();
			}
	}
