/*
 * Holds a named hierarchy as an array of column indices plus a map from each parent key to its
 * list of child keys, and compares instances by value.
 */
package com.ibm.bi.predict.algorithms.forecasting.hierarchy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Hierarchy {
	
	private final String name;
	private final int[] columns;
	private final Map<String, List<String>> childMap;
	
	/**
	 * All three arguments must be non-null or IllegalArgumentException is thrown; the array and
	 * map are stored by reference, so later changes by the caller show through the getters and
	 * alter equals and hashCode.
	 */
	public Hierarchy(String name, int[] columns, Map<String, List<String>> childMap) {
		if(name == null || columns == null || childMap == null){
			throw new IllegalArgumentException();
		}
		this.name = name;
		this.columns = columns;
		this.childMap = childMap;
	}
	
	/**
	 * Starts with an empty, mutable HashMap as the child map.
	 */
	public Hierarchy(String name, int[] columns){
		this(name, columns, new HashMap<String, List<String>>());
	}

	public String getName() {
		return name;
	}

	public int[] getColumns() {
		return columns;
	}

	public Map<String, List<String>> getChildMap() {
		return childMap;
	}
	
	@Override
	public boolean equals(Object o) {
	    if (o == this) {
	      return true;
	    }
	    
	    if (!(o instanceof Hierarchy)) {
	      return false;
	    }
	    
	    Hierarchy h = (Hierarchy) o;
	    
	    // Arrays.equals compares column contents rather than array identity.
	    return name.equals(h.getName()) &&
		       Arrays.equals(columns, h.getColumns()) &&
		       childMap.equals(h.getChildMap());
	  }

	  @Override
	  public int hashCode() {
	    // Hashes the array's contents through Arrays.hashCode so the result stays consistent with
	    // equals.
	    return Objects.hash(name, Arrays.hashCode(columns), childMap);
	  }
}
