/*
 * Wraps a single FieldCharacteristics as an entry in a relevant-field list; toString uses the
 * wrapped field's text.
 */
package com.ibm.bi.predict.explore.frf.framework;

import com.ibm.bi.predict.explore.frf.datamodel.FieldCharacteristics;

public class RelevantFieldDescription {
	private final FieldCharacteristics field;

	public RelevantFieldDescription(FieldCharacteristics field) {
        this.field = field;
    }
	
    public FieldCharacteristics getField() {
        return field;
    }

	@Override
	public String toString() {
		return field.toString();
	}
}
