/*
 * Pairs the fields of one kept item class with that class's items, and supports lookup by field
 * id.
 */
package com.ibm.bi.predict.dataaccess.endorv2;

import java.util.List;
import java.util.Objects;

/**
 * Column represents list of fields for the data that they describe.
 */
public class V2Column {
	private final List<V2Field> fields;
	private final List<V2Item> categories;
	
	public V2Column(List<V2Field> fields, List<V2Item> categories) {
		this.fields = fields;
		this.categories = categories;
	}
	
	public List<V2Field> fields() {
		return fields;
	}
	
	public int numFields() {
		return fields().size();
	}
	
	public List<V2Item> categories() {
		return categories;
	}
	
	public boolean containsField(String fieldId) {
		for(V2Field field: fields()) {
			if (field.id().equals(fieldId)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Equality and hash use only the fields, so two columns with the same fields but different
	 * categories are equal.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(fields);
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof V2Column)) {
			return false;
		}
		
		V2Column other = (V2Column) obj;
		
		return Objects.equals(fields, other.fields);
	}
}
