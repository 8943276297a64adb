/*
 * Turns a relevant-fields result into JSON. serialize writes a top-level object holding the format
 * version and a status block with state, warnings, errors and diagnostics. addFields puts a
 * "results" block into a given object: the recommended group is always written, while alternates
 * and all joinable fields are each written only when the result's flags ask for them. The
 * package-level helpers build the nested pieces, from single messages and fields up to field
 * groups.
 */
package com.ibm.bi.predict.explore.frf.framework.serialization;

import com.ibm.bi.predict.explore.frf.datamodel.FieldCharacteristics;
import com.ibm.bi.predict.explore.frf.datamodel.TableCharacteristics;
import com.ibm.bi.predict.explore.frf.framework.ExpectedQueryPerformance;
import com.ibm.bi.predict.explore.frf.framework.RelevantFieldDescription;
import com.ibm.bi.predict.explore.frf.framework.RelevantFields;
import com.ibm.bi.predict.explore.frf.framework.RelevantFieldsResult;
import com.ibm.bi.predict.explore.frf.framework.RelevantFieldsSuccessResult;
import com.ibm.bi.predict.result.Message;

import java.util.List;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Serializes predict status and relevant fields status object into json.
 */
public class RelevantFieldsResultSerializer {

	/**************************************************************************
	 * Class constants
	 **************************************************************************/

	static final String VERSION        = "version";
	/**
	 * Written under the "version" key by serialize, so consumers can tell which layout of this
	 * JSON they are reading.
	 */
	static final String VERSION_NUMBER = "1.1";

	/**
	 * Key for the object built by serializeStatus. It is the only key besides the version that
	 * serialize writes.
	 */
	static final String RELEVANTFIELDS_STATUS	  = "predictStatus";
	static final String STATUS_STATE		      = "state";
	static final String STATUS_WARNINGS           = "warnings";
	static final String STATUS_ERRORS             = "errors";
	static final String STATUS_DIAGNOSTICS        = "diagnostics";
	
	static final String MESSAGE_ID                = "id";
	static final String MESSAGE_CAPTION           = "caption";
	static final String MESSAGE_COLUMNS           = "columns";
	
	/**
	 * The value under this key is the field's serialized name, while FIELD_ID_FOR_EXPRESSION
	 * carries the raw id from fc.id().
	 */
	static final String FIELD_ID			  	  = "fieldID";
	static final String FIELD_ID_FOR_EXPRESSION   = "fieldIDForExpression";
	static final String TABLE_ID				  = "tableID";

	static final String EXPECTED_PERFORMANCE      = "expectedPerformance";
	static final String FIELD_LIST				  = "fields";
	static final String RESULTS 				  = "results";
	static final String RECOMMENDED_FIELDS		  = "recommendedFields";
	static final String ALTERNATES				  = "alternates";
	static final String ALL_JOINABLE_FIELDS 	  = "allJoinableFields";

	/**************************************************************************
	 * Serialization
	 **************************************************************************/

	private RelevantFieldsResultSerializer() {
		// uninstantiable
	}
	
	/**
	 * Writes only the version and the status. Field lists are added separately through addFields.
	 */
	public static JSONObject serialize( RelevantFieldsResult result) throws JSONException {
		JSONObject o = new JSONObject();
		o.put(VERSION, VERSION_NUMBER);
		o.put(RELEVANTFIELDS_STATUS, serializeStatus(result));
		return o;
	}

	/**
	 * Changes the passed object by adding a "results" key, and returns that same object. A result
	 * with both flags off yields results holding only recommendedFields.
	 */
	public static JSONObject addFields(RelevantFieldsSuccessResult result, JSONObject o) throws JSONException {
		RelevantFields content = result.getContent();

		JSONObject rec = new JSONObject();
		o.put(RESULTS, rec);
		rec.put(RECOMMENDED_FIELDS, serializeRelevantFieldsGroup(content.recommendedFields(), content.expectedRecommendedPerformance()));

		// Alternates go in only when the result asks for them, so readers must treat this key as
		// optional.
		if (result.shouldIncludeAlternateFields()) {
			rec.put(ALTERNATES, serializeRelevantFieldsGroup(content.getAlternateFields(), content.expectedAlternatePerformance()));
		}

		if (result.shouldIncludeAllJoinableFields()) {
			rec.put(ALL_JOINABLE_FIELDS, serializeRelevantFieldsList(content.allJoinableFields()));
		}
		
		return o;
	}

	/**
	 * The warnings, errors and diagnostics arrays are always written, even when empty, so readers
	 * can rely on all three keys. Messages become objects, while diagnostics stay plain strings.
	 */
	static JSONObject serializeStatus(RelevantFieldsResult result) throws JSONException {
		JSONObject o = new JSONObject();

		o.put(STATUS_STATE, result.getStatus().toString());

		JSONArray warnings = new JSONArray();
		o.put(STATUS_WARNINGS, warnings);
		for (Message m : result.getWarningMessages()) {
			warnings.add(serializeMessage(m));
		}

		JSONArray errors = new JSONArray();
		o.put(STATUS_ERRORS, errors);
		for (Message m : result.getErrorMessages()) {
			errors.add(serializeMessage(m));
		}

		JSONArray diagnostics = new JSONArray();
		o.put(STATUS_DIAGNOSTICS, diagnostics);
		for (String s : result.getDiagnosticMessages()) {
			diagnostics.add(s);
		}

		return o;
	}

	static JSONObject serializeMessage(Message m) throws JSONException {
		JSONObject o = new JSONObject();
		// The message code is written as its toString() text rather than as a number or object.
		o.put(MESSAGE_ID, m.getMessageCode().toString());
		o.put(MESSAGE_CAPTION, m.getCaption());
		o.put(MESSAGE_COLUMNS, new JSONArray(m.getColumnIds()));
		return o;
	}
	
	/**
	 * Writes both ids of the field. The table id is included only when the field belongs to at
	 * least one table, so a field with no tables has no tableID key.
	 */
	static JSONObject serializeRelevantField(RelevantFieldDescription field) throws JSONException {
		JSONObject o = new JSONObject();

		FieldCharacteristics fc = field.getField();

		o.put(FIELD_ID_FOR_EXPRESSION, fc.id());
		o.put(FIELD_ID, fc.serializedName());
		// Write only the first table id
		if (!fc.tables().isEmpty()) {
			o.put(TABLE_ID, fc.tables().get(0).id());
		}

		return o;
	}

	static JSONArray serializeRelevantFieldsList(List<RelevantFieldDescription> fieldList) throws JSONException {
		JSONArray fields = new JSONArray();
		for (RelevantFieldDescription field : fieldList) {
			fields.add(serializeRelevantField(field));
		}
		return fields;
	}

	/**
	 * Pairs the serialized field list with the expected performance as a string. The performance
	 * must be non-null, because toString() is called on it.
	 */
	static JSONObject serializeRelevantFieldsGroup(List<RelevantFieldDescription> fieldList, ExpectedQueryPerformance performance) throws JSONException {
		JSONObject obj = new JSONObject();
		obj.put(FIELD_LIST, serializeRelevantFieldsList(fieldList));
		obj.put(EXPECTED_PERFORMANCE, performance.toString());
		return obj;
	}
	
}
