/*
 * Checks the shape of an annotations request JSON and records one constraint violation, named by
 * the offending key, for each problem it finds. The request needs a version string, a non-empty
 * data array and a non-empty use array. Each data entry needs an id and a dataItems array of
 * objects that have ids. Each use entry (slot) needs a name, a non-empty dataItems string list, a
 * type and a role that RoleType recognises. No check stops at the first failure, so one call
 * reports every problem.
 */
package com.ibm.bi.predict.sa.suggestion2;

import com.ibm.bi.predict.types.RoleType;
import com.ibm.bi.predict.utils.JsonUtils;
import com.ibm.bi.predict.validation.JsonValidator;

import java.util.List;

import javax.validation.ConstraintValidatorContext;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONObject;

public class SASuggestionValidator implements JsonValidator {

	static final String VERSION_KEY = "version";
	static final String DATA_KEY = "data";
	static final String ID_KEY = "id";
	static final String DATAITEMS_KEY = "dataItems";
	static final String USE_KEY = "use";
	static final String NAME_KEY = "name";
	static final String TYPE_KEY = "type";
	static final String ROLE_KEY = "role";
	
	@Override
	public boolean isValid(JSONObject inputJson, ConstraintValidatorContext context) {

		return verifyAnnotationsRequest(inputJson, context);
	}

	private boolean verifyAnnotationsRequest(JSONObject request,
			ConstraintValidatorContext context) {
		
		boolean isOK = true;
		if (JsonUtils.getOptionalString(request, VERSION_KEY) == null) {
			isOK = addFailure(VERSION_KEY, context);
		}
		
		// The check comes before && isOK so that it always runs. If the order were reversed, a
		// failed version check would short-circuit and hide the data and use violations.
		isOK = verifyAnnotationsRequestData(request, context) && isOK;
		isOK = verifyAnnotationsRequestUse(request, context) && isOK;

		return isOK;
	}

	private boolean verifyAnnotationsRequestData(JSONObject request, ConstraintValidatorContext context) {
		
		boolean isOK = true;
		final JSONArray a = JsonUtils.getOptionalJSONArray(request, DATA_KEY);
		// A null or empty data array, for example "data": [], adds a single data violation.
		// Otherwise each entry is checked in turn.
		if (a != null && !a.isEmpty()) {
			
			for (int i = 0; i < a.size(); i++) {
				final JSONObject o = JsonUtils.getOptionalJSONObject(a, i);
				// When index i gives no object, a data violation is added and the loop goes on to
				// the next entry.
				if (o == null) {
					isOK = addFailure(DATA_KEY, context);
				}
				else {
					isOK = verifyAnnotationData(o, context) && isOK;
				}
			}
		}
		else {
			isOK = addFailure(DATA_KEY, context);
		}

		return isOK;
	}

	private boolean verifyAnnotationData(JSONObject object,
			ConstraintValidatorContext context) {
		
		boolean isOK = true;
		
		if (JsonUtils.getOptionalString(object, ID_KEY) == null) {
			isOK = addFailure(ID_KEY, context);
		}

		final JSONArray a = JsonUtils.getOptionalJSONArray(object, DATAITEMS_KEY);
		// Unlike the slot check, an empty dataItems array passes here; only a null array fails.
		if (a == null) {
			isOK = addFailure(DATAITEMS_KEY, context);
		}
		else {
			for (int i = 0; i < a.size(); i++) {
				final JSONObject o = JsonUtils.getOptionalJSONObject(a, i);
				if (o == null) {
					isOK = addFailure(DATAITEMS_KEY, context);
				}
				else {
					isOK = verifyDataItem(o, context) && isOK;
				}
			}
		}

		return isOK;
	}

	private boolean verifyDataItem(JSONObject object,
			ConstraintValidatorContext context) {
		
		boolean isOK = true;
		if (JsonUtils.getOptionalString(object, ID_KEY) == null) {
			isOK = addFailure(ID_KEY, context);
		}
		
		return isOK;
	}

	private boolean verifyAnnotationsRequestUse(JSONObject request,
			ConstraintValidatorContext context) {
		
		boolean isOK = true;
		final JSONArray a = JsonUtils.getOptionalJSONArray(request, USE_KEY);
		if (a != null && !a.isEmpty()) {
			
			for (int i = 0; i < a.size(); i++) {
				final JSONObject o = JsonUtils.getOptionalJSONObject(a, i);
				if (o == null) {
					isOK = addFailure(USE_KEY, context);
				}
				else {
					isOK = verifySlot(o, context) && isOK;
				}
			}
		}
		else {
			isOK = addFailure(USE_KEY, context);
		}

		return isOK;
	}

	private boolean verifySlot(JSONObject object,
			ConstraintValidatorContext context) {

		boolean isOK = true;
		if (JsonUtils.getOptionalString(object, NAME_KEY) == null) {
			isOK = addFailure(NAME_KEY, context);
		}
		
		final List<String> a = JsonUtils.getOptionalStringArrayOrNull(object, DATAITEMS_KEY);
		// A slot's dataItems must hold at least one string. A null list and [] both report
		// dataItems.
		if (a == null || a.isEmpty()) {
			isOK = addFailure(DATAITEMS_KEY, context);
		}

		if (JsonUtils.getOptionalString(object, TYPE_KEY) == null) {
			isOK = addFailure(TYPE_KEY, context);
		}

		// The role text must map to a RoleType. A null result from fromString fails with a role
		// violation.
		final RoleType role = RoleType.fromString(JsonUtils.getOptionalString(object, ROLE_KEY));
		if (role == null) {
			isOK = addFailure(ROLE_KEY, context);
		}
		
		return isOK;
	}
	
	/**
	 * When a context is present, records a violation whose message template is the key name. It
	 * always returns false, so callers can report and flag a failure in one assignment. With a
	 * null context it still returns false but records nothing.
	 */
	private boolean addFailure(String param, ConstraintValidatorContext context) {
		if (context != null) {
			context.buildConstraintViolationWithTemplate(param).addConstraintViolation();
		}
		return false;
	}

}
