/*
 * Maps the two XML tokens "asView" and "minimized" to enum constants and back, and builds a
 * resource key such as "GenerateSQL_minimized" by prefixing the token with the type name.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="generateSQL")
@XmlEnum
public enum GenerateSQL {
    
    @XmlEnumValue("asView") AS_VIEW("asView"),
    @XmlEnumValue("minimized") MINIMIZED("minimized");
    
    private final String enumValue;
    
    GenerateSQL(String v) { 
        enumValue = v; 
    } 

    /**
     * Scans the constants in declaration order with case-sensitive equals, so "asView" yields
     * AS_VIEW, while "AsView" or null throws IllegalArgumentException.
     */
    public static GenerateSQL fromValue(String v) { 
        for (int i=0; i<GenerateSQL.values().length; i++) { 
            if (GenerateSQL.values()[i].enumValue.equals(v)) { 
                return GenerateSQL.values()[i]; 
            } 
        } 
        throw new IllegalArgumentException(v); 
    } 

    public String value() { 
        return enumValue; 
    }

	public String getResourceId() { 
		return "GenerateSQL"	       
	        + "_" + value(); 
	}
}
