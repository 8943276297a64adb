/*
 * Names the available algorithms by short lowercase keys. toString returns the key, and fromString
 * matches it without regard to case, so "Tree" and "TREE" both give TREE.
 */
package com.ibm.bi.predict.fastpattern.algorithm;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum AlgorithmType {
    TREE("tree"), ONE_WAY_KEY_DRIVERS("oneway"), TWO_WAY_KEY_DRIVERS("twoway");
   
    private String name;
    
    private AlgorithmType(String name) {
        this.name = name;
    }
    
    public String toString() {
        return name;
    }
    
    public static AlgorithmType fromString(String alg) {
        for (AlgorithmType a : values()) {
            if (a.name.equalsIgnoreCase(alg)) {
                return a;
            }
        }
        // Reached for any string that matches no key, null included, since equalsIgnoreCase(null)
        // is false.
        throw new IllegalStateException("Unknown method");
    }
    
    public static List<String> allMethods() {
        return Arrays.stream(values()).map(AlgorithmType::toString).collect(Collectors.toList());
    }
}
