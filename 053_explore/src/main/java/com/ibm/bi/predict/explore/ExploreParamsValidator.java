package com.ibm.bi.predict.explore;

import com.ibm.bi.predict.dataaccess.DataAccessProvider;
import com.ibm.bi.predict.dataaccess.MetaData;
import com.ibm.bi.predict.exceptions.BadParametersException;
import com.ibm.bi.predict.explore.ExploreParams.Group;
import com.ibm.bi.predict.explore.ExploreParams.Grouping;
import com.ibm.bi.predict.utils.JsonUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.json.JSONObject;

/**
 * ExploreParamsValidator checks for internal consistency.
 */
public class ExploreParamsValidator {

	/** No static class instantiation */
	private ExploreParamsValidator() {
	}

	/**
	 * Validate the request parameters (in JSON) against the data source.
	 * @param provider
	 * 		The DataAccessProvider
	 * @param jparams
	 * 		The JSON request parameters
	 * @return
	 * 		The passed in jparams
	 */
	public static JSONObject validateParams(DataAccessProvider provider, JSONObject jparams) {
		// Null arguments are rejected before anything is read from them.
		if (jparams == null) {
			throw new BadParametersException("JSON parameters object is null");
		}
		if (provider == null) {
			throw new BadParametersException("DataAccessProvider is null");
		}
		if (jparams.isEmpty()) {
			throw new BadParametersException("Parameters object is null");
		}
		// Only the presence of these keys is checked here; their types are checked when the values
		// are read.
		if (!jparams.containsKey(ExploreParamsParser.VERSION)) {
			throw new BadParametersException("Required field '" + ExploreParamsParser.VERSION + "'" +
					" missing or not string");
		}
		if (!jparams.containsKey(ExploreParamsParser.CANDIDATES)) {
			throw new BadParametersException("Required field '" + ExploreParamsParser.CANDIDATES + "'" +
					" missing or not string");
		}

		// Groupings are read from JSON before the provider is queried, so malformed groupings fail
		// without touching the data.
		final List<Grouping> groupings = ExploreContextFactory.getGroupings(jparams);
		// At least one grouping is required here, though the parser itself accepts an empty array.
		if (groupings.isEmpty()) {
			throw new BadParametersException("At least one grouping must be defined");
		}

		// Metadata must come first because the target, candidates and groups are checked against
		// its field IDs.
		final Set<String> fieldIds = validateMetadata(provider);
		final Set<String> inputIds = validateTargetAndCandidates(jparams, fieldIds);
		// The count is of a set, so duplicates count once; e.g. target "a" with candidates ["a"]
		// gives 1 and is rejected.
		if (inputIds.size() < 2) {
			throw new BadParametersException("Target plus candidates must give at least two input fields");
		}
		validateGroupings(groupings, fieldIds, inputIds);

		return jparams;
	}

	/**
	 * Verify that this dataset provides enough input for stats to be run on it
	 * and return a Set<String> of field IDs.
	 * <dl>
	 * <dt>Throws</dt><dd>BadParametersException
	 * <dt>    </dt><dd> if field count is less than 2 or row count is less
	 *                   than 1</dd>
	 * </dl>
	 * @param provider
	 * 		The DataAccessProvider
	 */
	private static Set<String> validateMetadata(DataAccessProvider provider) {
		final MetaData md = provider.getMetaData();
		final int fc = md.fieldCount();
		if (fc < 2) {
			throw new BadParametersException("Explore data must have at least two fields");
		}
		if (md.rowCount() < 1) {
			throw new BadParametersException("Explore data must have at least one row");
		}
		final Set<String> fieldNames = new HashSet<>();
		for (int i = 0; i < fc; i++) {
			// Field identifiers that repeat collapse into one entry.
			fieldNames.add(md.getFieldIdentifier(i));
		}
		return fieldNames;
	}

	/**
	 * Verify that the target (if there is one) and the candidates refer to
	 * data fields, and return a Set<String> of valid IDs.
	 * <dl>
	 * <dt>Throws</dt><dd>BadParametersException
	 * <dt>    </dt><dd> if the target or a candidate refers to other than
	 *                   a data field</dd>
	 * </dl>
	 * @param jparams
	 * 		The parameters, whose entries refer to field IDs
	 * @param fieldIds
	 * 		The valid field IDs
	 * @return
	 * 		A Set<String> of all the field IDs named by the target and candidates
	 */
	private static Set<String> validateTargetAndCandidates(JSONObject jparams, Set<String> fieldIds) {
		final Set<String> validIds = new HashSet<>();
		final String target = JsonUtils.getOptionalString(jparams, ExploreParamsParser.TARGET);
		if (target != null) {
			if (!fieldIds.contains(target)) {
				throw new BadParametersException("Target ID '" + target + "'"
						+ " is not a data field");
			}
			validIds.add(target);
		}
		for (String id : JsonUtils.getStringArray(jparams, ExploreParamsParser.CANDIDATES)) {
			if (!fieldIds.contains(id)) {
				throw new BadParametersException("Candidates ID '" + id + "'"
						+ " is not a data field");
			}
			validIds.add(id);
		}
		return validIds;
	}

	/**
	 * Verify that the grouping IDs are each unique and validate the
	 * groups of each grouping.
	 * <dl>
	 * <dt>Throws</dt><dd>BadParametersException
	 * <dt>    </dt><dd> if
	 *     <ol><li> the grouping IDs are not unique, or</li>
	 *     <li> a grouping's groups are not valid</li></ol></dd>
	 * </dl>
	 * @param groupings
	 * 		The list of Groupings
	 * @param fieldIds
	 * 		The valid field IDs
	 * @param inputIds
	 * 		The IDs of target and candidates
	 */
	private static void validateGroupings(List<Grouping> groupings,
			Set<String> fieldIds, Set<String> inputIds) {
		final Set<String> groupingIds = new HashSet<>();
		for (Grouping grouping: groupings) {
			String groupingId = grouping.getId();
			if (groupingIds.contains(groupingId)) {
				throw new BadParametersException("Duplicate grouping ID '" + groupingId + "'");
			}
			groupingIds.add(groupingId);
			validateGroups(grouping, fieldIds, inputIds);
		}
	}

	/**
	 * Verify that the group IDs are unique within their grouping, that
	 * they differ from the field IDs, and that their members are valid.
	 * <dl>
	 * <dt>Throws</dt><dd>BadParametersException
	 * <dt>    </dt><dd> if
	 *     <ol><li> the group IDs are not unique, or</li>
	 *     <li> a group ID is the same as a field ID, or</li>
	 *     <li> a group member is not valid</li></ol></dd>
	 * </dl>
	 * @param grouping
	 * 		The grouping
	 * @param fieldIds
	 * 		The valid field IDs
	 * @param inputIds
	 * 		The IDs of target and candidates
	 */
	private static void validateGroups(Grouping grouping, Set<String> fieldIds, Set<String> inputIds) {
		final Set<String> groupIds = new HashSet<>();
		for (Group group: grouping.getGroups()) {
			final String groupId = group.getId();
			if (groupIds.contains(groupId)) {
				throw new BadParametersException("Duplicate group ID '" + groupId + "'"
						+ " (grouping " + grouping.getId() + ")");
			}
			// A group ID equal to any data field ID is rejected, even when that field is not the
			// target or a candidate. Group IDs need only be unique within one grouping.
			if (fieldIds.contains(groupId)) {
				throw new BadParametersException("Group ID '" + groupId + "'"
						+ " is the same as a field ID"
						+ " (grouping " + grouping.getId() + ")");
			}
			groupIds.add(groupId);
			validateMembers(grouping, group, inputIds);
		}
	}

	/**
	 * Verify that all the group members are valid members.
	 * <dl>
	 * <dt>Throws</dt><dd>BadParametersException
	 * <dt>    </dt><dd> if a member is not in the target or candidates</dd>
	 * </dl>
	 * @param grouping
	 * 		The grouping
	 * @param group
	 * 		The group to validate members for
	 * @param inputIds
	 * 		The IDs of target and candidates
	 */
	private static void validateMembers(Grouping grouping, Group group, Set<String> inputIds) {
		for (String mid: group.getMembers()) {
			// Members are checked against the target and candidates, not against all data fields,
			// so a data field outside the input is rejected.
			if (!inputIds.contains(mid)) {
				throw new BadParametersException("Member ID '" + mid + "'"
						+ " is not a valid field"
						+ " (grouping " + grouping.getId()
						+ ", group " + group.getId() + ")");
			}
		}
	}
}
