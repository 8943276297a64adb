/*
 * Marks a result as SUCCESS and records whether the joinable and alternate field lists were
 * requested.
 */
package com.ibm.bi.predict.explore.frf.framework;

import com.ibm.bi.predict.explore.frf.framework.serialization.RelevantFieldsResultSerializer;
import com.ibm.bi.predict.result.StatusCode;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

public class RelevantFieldsSuccessResult extends RelevantFieldsResult {
    /**
     * The two flags are read back through the shouldInclude methods. addFields receives this
     * result as an argument.
     */
    private final boolean includeAllJoinableFields;
    private final boolean includeAlternateFields;

    public RelevantFieldsSuccessResult(RelevantFields content, boolean includeAllJoinableFields, boolean includeAlternateFields) {
        super(StatusCode.SUCCESS, content);
        this.includeAllJoinableFields = includeAllJoinableFields;
        this.includeAlternateFields = includeAlternateFields;

    }

    public boolean shouldIncludeAllJoinableFields() {
        return includeAllJoinableFields;
    }

    public boolean shouldIncludeAlternateFields() {
        return includeAlternateFields;
    }

    @Override
	public JSONObject toJSON() {
		try {
			// The base JSON from the superclass is built first, and addFields then extends that
			// object. Any JSONException from either step becomes a RuntimeException.
			JSONObject result = super.toJSON();
			return RelevantFieldsResultSerializer.addFields(this, result);
		} catch (JSONException e) {
			throw new RuntimeException("Error creating JSON for RelevantFieldSuccessResult", e);
		}
	}
}
