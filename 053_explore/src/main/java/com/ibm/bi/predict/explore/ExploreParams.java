package com.ibm.bi.predict.explore;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

/**
 * ExploreParams holds the parameters and provides access to metadata
 * (target, groups, etc.) built from the parameters.
 * The parameters specify:
 * <li> a list of candidates (field IDs)
 * <li> a list of groupings, each of which specifies:
 *   <ul> the grouping ID
 *   <ul> a list of groups, each of which specifies:
 *     <li> the group ID
 *     <li> a list of group members (field IDs), which are also candidate field IDs
 */
public class ExploreParams {
	private final String version;
	private final String requestId;
	private final String localeStr;
	private final Locale locale;
	private final String target;
	private final List<String> candidates;
	private final List<Grouping> groupings;
	private final boolean sampledData;
	private final Optional<Integer> nnodes;

	/** Logged name used for null */
	public static final String LOGGABLE_NAME_FOR_NULL = "'field name is null'";
	/** Logged name used for unknown */
	public static final String LOGGABLE_NAME_FOR_UNKNOWN = "'field name is unknown'";
	
	/**
	 * Constructor with no smart nodes.
	 * @param version
	 * 		The requested result version
	 * @param requestId
	 * 		The request ID assigned to this request
	 * @param localeStr
	 * 		The locale to use if text messages need to be formatted.
	 * 		null means use the system default locale
	 * @param target
	 * 		The target field ID. null indicates no target specified.
	 * @param candidates
	 * 		The list of candidate field IDs (not including the target)
	 * @param groupings
	 * 		The list of groupings
	 */
	public ExploreParams(String version, String requestId, String localeStr, String target,
			List<String> candidates, List<Grouping> groupings, boolean sampledData) {
		// Passing Optional.empty() keeps nnodes non-null on this path.
		this(version, requestId, localeStr, target, candidates, groupings, sampledData, Optional.empty());
	}
	
	/**
	 * Constructor with smart nodes.
	 * @param version
	 * 		The requested result version
	 * @param requestId
	 * 		The request ID assigned to this request
	 * @param localeStr
	 * 		The locale to use if text messages need to be formatted.
	 * 		null means use the system default locale
	 * @param target
	 * 		The target field ID. null indicates no target specified.
	 * @param candidates
	 * 		The list of candidate field IDs (not including the target)
	 * @param groupings
	 * 		The list of groupings
	 * @param nnodes
	 * 		The desired number of nodes (Optional.empty() indicates to let a
	 * 		smart default be used)
	 */
	public ExploreParams(String version, String requestId, String localeStr, String target, List<String> candidates,
			List<Grouping> groupings, boolean sampledData, Optional<Integer> nnodes) {
		// A null request ID is replaced by a random UUID, so getRequestId never returns null and
		// each such request gets its own ID.
		this.requestId = requestId != null ? requestId: UUID.randomUUID().toString();
		this.version = version;
		this.localeStr = localeStr;
		// A null locale string falls back to the JVM default at construction time, so getLocale is
		// never null while getLocaleString may be.
		this.locale = localeStr != null ? new Locale(localeStr): Locale.getDefault();
		this.target = target;
		// The lists are stored by reference, so later changes by the caller show through the
		// getters.
		this.candidates = candidates;
		this.groupings = groupings;
		this.sampledData = sampledData;
		this.nnodes = nnodes;
	}

	/**
	 * Return the requested result version.
	 * @return
	 * 		The requested result version
	 */
	public String getVersion() {
		return version;
	}
	
	/**
	 * Return the request ID.
	 * @return
	 * 		The request ID
	 */
	public String getRequestId() {
		return requestId;
	}
	
	/**
	 * Return the target field ID.
	 * @return
	 * 		The target field ID.
	 * 		null indicates that no target was specified.
	 */
	public String getTarget() {
		return target;
	}
	
	/**
	 * Return a list of the candidate field IDs.
	 * @return
	 * 		The list of candidate field IDs (may be empty but not null)
	 */
	public List<String> getCandidates() {
		return candidates;
	}
	
	public String getLocaleString() {
		return localeStr;
	}
	
	public Locale getLocale() {
		return locale;
	}
	
	/**
	 * Return the list of field groupings.
	 * @return
	 * 		The list of field groupings (will be empty but not null)
	 */
	public List<Grouping> getGroupings() {
		return groupings;
	}
	
	/**
	 * Return true if the data is sampled, as may happen if result is too large
	 * @return true if the data is sampled, as may happen if result is too large
	 */
	public boolean isSampledData() {
		return sampledData;
	}
	
	/**
	 * Return the desired number of nodes.
	 * @return
	 * 		The desired number of nodes;
	 * 		Optional.empty() indicates to let a smart default be used.
	 */
	public Optional<Integer> getNNodes() {
		return nnodes;
	}
	
	/**
	 * Return the field index for the specified field name
	 * (0-origin; target is 0, first candidate is 1, ...).
	 * The target field ID is always index 0. Candidates start at 1.
	 * A field that is not in either the target or the candidates has an
	 * "invalid" index of 1 + number of candidates
	 * @param name
	 * 		The name of the field
	 * @return
	 * 		The index of the field
	 */
	public int getFieldIndex(String name) {
		// A null name throws here, unlike getLoggableName; with no target, equals(null) is false
		// and no name maps to 0.
		if (name.equals(target)) {
			return 0;
		} else {
			// Duplicate candidates resolve to the first occurrence.
			for (int i = 0; i < candidates.size(); i++) {
				if (name.equals(candidates.get(i))) {
					return i + 1; 	// 1-origin because target is index 0
				}
			}
		}
		// For example, with 3 candidates the indexes are 0 to 3 and any unknown name gives 4.
		return 1 + candidates.size();
	}
		
	/**
	 * Return a loggable name for the specified field ID.
	 * The name will identify a target or candidate if it is either of those, and
	 * will identify the type (grouping) of the field if it is a grouping ID.
	 * Any other name will be labeled unknown.  This is intended to be called only
	 * during error processing.
	 * @param name
	 * 		The name to use (the ID, not the loggable name).
	 * @return
	 * 		The loggable name
	 */
	public String getLoggableName(String name) {
		// Null is checked first because name.equals would throw.
		if (name == null) {
			return LOGGABLE_NAME_FOR_NULL;
		} else if (name.equals(target)) {
			return "'target'";
		} else {
			for (int i = 0; i < candidates.size(); i++) {
				if (name.equals(candidates.get(i))) {
					// Candidate numbers here are 0-origin, unlike getFieldIndex: the first
					// candidate logs as 'candidate 0' but has field index 1.
					return "'candidate " + i + "'";
				}
			}
		}
		// Groupings are searched only after the target and candidates, so an ID that is also a
		// candidate is logged as the candidate.
		for (int i = 0; i < groupings.size(); i++) {
			if (name.equals(groupings.get(i).id)) {
				return "'grouping " + i + "'";
			}
		}
		return LOGGABLE_NAME_FOR_UNKNOWN;
	}
	
	/**
	 * Return a loggable name for the specified field ID and grouping.
	 * The name will identify groups of the grouping by number; all other names
	 * are treated as in getLoggableName(String).
	 * This is intended to be called only during error processing.
	 * @param gindex
	 * 		The index of the grouping to use.
	 * 		It must be within the range of the groupings.
	 * 		If it isn't, it will be ignored and all names will be treated as
	 * 		in the other getLoggableName method.
	 * @param name
	 * 		The name to use (the ID, not the loggable name).
	 * @return
	 * 		The loggable name
	 */
	public String getLoggableName(int gindex, String name) {
		if (name == null) {
			return LOGGABLE_NAME_FOR_NULL;
		} else if (gindex >= 0 &&  gindex < groupings.size()) {
			Grouping g = groupings.get(gindex);
			for (int i = 0; i < g.groups.size(); i++) {
				if (name.equals(g.groups.get(i).id)) {
					return "'group " + i + " of grouping " + gindex + "'";
				}
			}
		}
		return getLoggableName(name);
	}
	
	/**
	 * Grouping: defines a particular way of grouping candidates.
	 * Each grouping has a grouping ID and a list of groups.
	 */
	public static class Grouping {
		/** The ID of this grouping */
		private final String id;
		
		/** The list of groups */
		private final List<Group> groups;
		
		/**
		 * Constructor
		 * @param id
		 * 		The ID of the grouping
		 * @param groups
		 * 		The list of groups
		 */
		public Grouping(String id, List<Group> groups) {
			this.id = id;
			this.groups = groups;
		}

		/**
		 * Return the grouping ID.
		 * @return
		 *     The grouping ID (will be non-null)
		 */
		public String getId() {
			return id;
		}

		/**
		 * Return the list of groups.
		 * @return
		 * 		The list of groups (will be non-null but may be empty)
		 */
		public List<Group> getGroups() {
			return groups;
		}
	}
	
	/**
	 * Group: an individual group of candidates in a grouping.
	 * Each group itself doesn't know which grouping it belongs to.
	 * Each group has a group ID and a list of group members (candidate IDs).
	 */
	public static class Group {
		/** The group ID */
		private final String id;
		
		/** The list of members (field IDs) */
		private final List<String> members;
		
		/**
		 * Constructor
		 * @param id
		 * 		The group ID
		 * @param members
		 * 		The list of group members, each a field ID
		 */
		public Group(String id, List<String> members) {
			this.id = id;
			this.members = members;
		}
		
		/**
		 * Return the group's ID.
		 * @return
		 * 		The ID (will be non-null)
		 */
		public String getId() {
			return id;
		}
		
		/**
		 * Return the list of members in the group.
		 * @return
		 * 		The list of member IDs (will be non-null but may be empty)
		 */
		public List<String> getMembers() {
			return members;
		}
	}
}
