package com.ibm.bi.predict.explore.relationship;

import com.ibm.bi.predict.explore.ExploreContext;
import com.ibm.bi.predict.explore.ExploreParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Maps each dataframe field index to the ids of the output groups containing it, and collects the
 * groups that the output grouping is built from.
 */
class RelationshipStrengthGroupingIndexer {

    // Input grouping.
    private final String targetId;
    private final ExploreParams.Grouping grouping;

    // The updated groups.
    private final List<ExploreParams.Group> allGroups;
    // Mapping between the dataframe indexes and the groups it relates to.
    private final List<List<String>> indexToGroup;

    /**
     * Create a dataframe to output group mapping given the input grouping definitions and the dataframe indexes.
     * @param context The context.
     * @param grouping The input grouping.
     * @param dfIndexes The mapping between field ids and dataframe indexes.
     */
    public RelationshipStrengthGroupingIndexer(ExploreContext context,
                                               ExploreParams.Grouping grouping,
                                               Map<String,Integer> dfIndexes) {
        this.targetId = context.getString("target", null);
        this.grouping = grouping;
        this.allGroups = new ArrayList<ExploreParams.Group>();
        // There is one slot per dfIndexes entry, so its values must lie in 0..size-1. Any other
        // value makes indexToGroup.get throw IndexOutOfBoundsException.
        int nFields = dfIndexes.size();
        this.indexToGroup = new ArrayList<>();

        for (int i=0; i<nFields; i++) {
            this.indexToGroup.add(new ArrayList<>());
        }

        // This must run after indexToGroup is sized, because both processGroup and processField
        // index into it.
        processGroups(context, dfIndexes);
    }

    /**
     * The groups list includes any singleton groups that are inserted for fields that are not in a grouping.
     */
    private void processGroups(ExploreContext context, Map<String,Integer> dfIndexes) {
        int index = 0;
        // Keep track of the fields that are members of a group.  This includes all of the potential fields, not just
        // those from the input dataframe.
        Set<String> allMembers = new HashSet<>();

        // Process the grouping groups.
        Iterator<ExploreParams.Group> groupIterator = this.grouping.getGroups().iterator();
        // Explicit groups are processed first, so any field already in a group never receives a
        // singleton group later. allMembers records every member, including fields that are not in
        // the dataframe.
        while (groupIterator.hasNext()) {
            ExploreParams.Group group = groupIterator.next();
            processGroup(group, allMembers, dfIndexes, index++);
        }

        // Make sure we have singleton groups for the target and the candidates.
        processField(this.targetId, allMembers, dfIndexes, index++);
        processField(context.getString("target", null), allMembers, dfIndexes, index++);

        // When no candidates are configured, the default empty list means only the target is
        // considered.
        Iterator<String> fieldIterator = context.getStringList("explore-params.candidates", new ArrayList<>()).iterator();
        while (fieldIterator.hasNext()) {
            processField(fieldIterator.next(), allMembers, dfIndexes, index++);
        }
    }

    /**
     * Determine if the group has any potential members that we're interesteg in from the input data frame, and if so
     * add it to the list of groups we'll do polling for and create the index to group mapping.
     */
    private void processGroup(ExploreParams.Group group, Set<String> allMembers, Map<String,Integer> dfIndexes, int groupIndex) {
        Set<Integer> members = new HashSet<>();
        Iterator<String> memberIterator = group.getMembers().iterator();
        while (memberIterator.hasNext()) {
            String m = memberIterator.next();
            // A field that appears in several groups collects every one of those group ids in its
            // index list.
            if (dfIndexes.containsKey(m)) {
                members.add(dfIndexes.get(m));
            }
            allMembers.add(m);
        }

        String id = group.getId();
        // A group with no dataframe member is left out of allGroups, but its members have already
        // been recorded in allMembers.
        if (!members.isEmpty()) {
            // At least one field from the incoming data frame is a member of this group, so keep track of it.
            members.stream().forEach(fieldIndex -> this.indexToGroup.get(fieldIndex).add(id));
            this.allGroups.add(group);
        }
    }

    /**
     * Ensure that a single field output is created for a field if it is not already a member of a group and exists
     * in the output data frame.
     * @param fname
     * @param allMembers
     * @param dfIndexes
     * @param groupIndex
     */
    private void processField(String fname, Set<String> allMembers, Map<String,Integer> dfIndexes, int groupIndex) {
        if (!allMembers.contains(fname) && dfIndexes.containsKey(fname)) {
            // A singleton group uses the field name as both its group id and its only member.
            this.allGroups.add(new ExploreParams.Group(fname, Collections.singletonList(fname)));
            int ix = dfIndexes.get(fname);
            this.indexToGroup.get(ix).add(fname);
            allMembers.add(fname);
        }
    }

    /**
     * Return the groups that the dataframe field index relates to.
     * @param fieldIndex
     * @return The list of groups.
     */
    public List<String> indexToGroup(int fieldIndex) {
        // This returns the stored list itself, so a caller that modifies it changes the mapping.
        return this.indexToGroup.get(fieldIndex);
    }

    /**
     * Create the final grouping definitions.  We filter out the grouping fields to include just those in fieldIds.
     * @param fieldIds A filter of included field ids.
     * @return The new Grouping containing Groups appropriate for the output data frame.  The new ID for the grouping
     * is the same as that from the input Grouping.
     */
    public ExploreParams.Grouping createGrouping(Set<String> fieldIds) {
        return createGrouping(this.grouping.getId(), this.allGroups, fieldIds);
    }

    /**
     * General use grouping creation method used to build field groupings from the input information that
     * are appropriate to the output data.
     * @param id The identifier of the grouping.
     * @param groups The full groups list which may contain fields that are NOT in the output data frame.
     * @param fieldIds The set of field identifiers that are in the output data frame.
     * @return The new filtered Grouping.
     */
    public static ExploreParams.Grouping createGrouping(String id,
            List<ExploreParams.Group> groups,
            Set<String> fieldIds) {
        // Group order is kept, and groups left with no member in fieldIds are dropped. For
        // example, group g {x, y, z} filtered by fieldIds {y} becomes g {y}.
        List<ExploreParams.Group> outputGroups = groups.stream()
                .map(g -> createGroup(g, fieldIds))
                .filter(v -> v != null)
                .collect(Collectors.toList());

        return new ExploreParams.Grouping(id, outputGroups);
    }

    /**
     * Filter out the group's members to include only those that are in the output data.
     * @param inputGroup The input group.
     * @param fieldIds The filter list of output field ids.
     * @return The correct new group.
     */
    private static ExploreParams.Group createGroup(ExploreParams.Group inputGroup,
            Set<String> fieldIds) {
        List<String> members = inputGroup.getMembers().stream()
                .filter(v -> fieldIds.contains(v))
                .collect(Collectors.toList());
        // Returning null marks the group for removal by the filter in the caller.
        return members.isEmpty() ? null : new ExploreParams.Group(inputGroup.getId(), members);
    }

}
