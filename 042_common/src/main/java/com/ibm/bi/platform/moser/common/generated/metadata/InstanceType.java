/*
 * Binds the four XML tokens copy, local, missing and reference to enum constants. fromValue turns
 * a token into its constant, value() returns the token, and getResourceId prefixes the token with
 * the type name.
 */
package com.ibm.bi.platform.moser.common.generated.metadata;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name="instanceType")
@XmlEnum
public enum InstanceType {
    
    @XmlEnumValue("copy") COPY("copy"),
    @XmlEnumValue("local") LOCAL("local"),
    @XmlEnumValue("missing") MISSING("missing"),
    @XmlEnumValue("reference") REFERENCE("reference");
    
    private final String enumValue;
    
    InstanceType(String v) { 
        enumValue = v; 
    } 

    /**
     * Exact, case-sensitive match; any other string, including null, throws
     * IllegalArgumentException.
     */
    public static InstanceType fromValue(String v) { 
        for (int i=0; i<InstanceType.values().length; i++) { 
            if (InstanceType.values()[i].enumValue.equals(v)) { 
                return InstanceType.values()[i]; 
            } 
        } 
        throw new IllegalArgumentException(v); 
    } 

    public String value() { 
        return enumValue; 
    }

	/**
	 * For REFERENCE this gives "InstanceType_reference".
	 */
	public String getResourceId() { 
		return "InstanceType"	       
	        + "_" + value(); 
	}
}
