package com.ibm.bi.predict.explore.relationship;

import com.ibm.bi.predict.explore.ExploreContext;
import com.ibm.bi.predict.explore.ExploreParams;
import com.ibm.bi.predict.explore.result.ExploreResult;
import com.ibm.bi.predict.explore.result.RelationshipResult;
import com.ibm.bi.predict.explore.result.RelationshipStrength;
import com.ibm.bi.predict.result.ExecutionResult;
import com.ibm.bi.predict.result.Message;

import java.util.List;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * Serialize the front end JSON from the relationships AppResult. This serialization is very specific
 * to implementation of the front end's data structures.
 */
public class RelationshipResultSerializer {

    /**
     * Only static helpers are exposed, so the class is never instantiated.
     */
    private RelationshipResultSerializer() {}

    /**
     * These constants are the JSON key names the front end reads, so renaming one changes the
     * output format. Several of them share the key "id", but each is used inside a different
     * object.
     */
    static final String NODESDATASET = "nodesDataset";

    static final String NODESDATASET_TARGETID = "targetId";

    static final String NODESDATASET_GROUPINGS = "groupings";

    static final String GROUPING_ID = "id";

    static final String GROUPING_GROUPS = "groups";

    static final String GROUPING_GROUP_ID = "groupId";

    static final String GROUPING_GROUP_MEMBERS = "members";

    static final String GROUPING_GROUP_MEMBER_ID = "id";

    static final String GROUPING_GROUP_MEMBER_TYPE = "type";

    static final String GROUPING_MEMBER_TYPE_FOCUSFIELD = "focusField";

    static final String RELATIONSHIPSTRENGTH_PREDICTSTATUS = "predictStatus";

    static final String PREDICTSTATUS_STATE = "state";

    static final String PREDICTSTATUS_WARNINGS = "warnings";

    static final String PREDICTSTATUS_ERRORS = "errors";

    static final String NODESDATASET_RELATIONSHIPSTRENGTH = "relationshipStrength";

    static final String RELATIONSHIPSTRENGTH_VERSION = "version";

    static final String RELATIONSHIPSTRENGTH_RESULTS = "results";

    static final String MESSAGE_ID = "id";

    static final String MESSAGE_CAPTION = "caption";

    static final String MESSAGE_COLUMNS = "columns";

    static final String RELATIONSHIPRESULT_ID = "id";

    static final String RELATIONSHIPRESULT_RELATIONSHIPS = "relationships";

    static final String RELATIONSHIPLINK_A = "a";

    static final String RELATIONSHIPLINK_B = "b";

    static final String RELATIONSHIPLINK_STRENGTH = "strength";

    static final String RELATIONSHIPLINK_FIELDA = "fieldA";

    static final String RELATIONSHIPLINK_FIELDB = "fieldB";

    /**
     * The raw cast is unchecked. If the content holds anything other than RelationshipResult
     * elements, a ClassCastException is thrown only when the loop in the three-argument overload
     * reaches that element.
     */
    public static JSONObject getNodesDataset(ExploreResult result) throws JSONException {
        return getNodesDataset(result, 
                               result.getContext(), 
                               (List) result.getContent());
    }

    /**
     * The same unchecked cast as above applies to the content of this result type.
     */
    public static JSONObject getNodesDataset(RelationshipStrengthsResult result) throws JSONException {
        return getNodesDataset(result, 
                               result.getContext(), 
                               (List) result.getContent());
    }

    /**
     * Serialize the front end JSON from the relationships AppResult. This serialization is very
     * specific to implementation of the front end's data structures.
     * 
     * @param result The result.
     * @param context The context.
     * @param content The relationship results.
     * @return The NodesDataset JSON object.
     * @throws JSONException
     */
    static JSONObject getNodesDataset(ExecutionResult<?> result, ExploreContext context, List<RelationshipResult> content) throws JSONException {
        // The output has two top-level keys: "nodesDataset" (holding targetId and groupings) and
        // "relationshipStrength" (holding version, predictStatus and results). If "target" or
        // "version" is absent from the context, null is what gets put.
        JSONObject o = new JSONObject();

        // nodesDataset
        JSONObject nodesDataset = new JSONObject();
        // Each container is attached before it is filled. Later adds to groupings and results
        // still show up in o because o holds those same objects.
        o.put(NODESDATASET, nodesDataset);
        // targetId
        String targetId = context.getString("target", null);
        nodesDataset.put(NODESDATASET_TARGETID, targetId);
        // groupings
        JSONArray groupings = new JSONArray();
        nodesDataset.put(NODESDATASET_GROUPINGS, groupings);

        // relationshipStrength
        JSONObject relationshipStrength = new JSONObject();
        o.put(NODESDATASET_RELATIONSHIPSTRENGTH, relationshipStrength);
        // version
        relationshipStrength.put(RELATIONSHIPSTRENGTH_VERSION, context.getString("version", null));
        // predictStatus
        relationshipStrength.put(RELATIONSHIPSTRENGTH_PREDICTSTATUS, serializeStatus(result));
        // results
        JSONArray results = new JSONArray();
        relationshipStrength.put(RELATIONSHIPSTRENGTH_RESULTS, results);

        // Groupings and results are filled in the same pass, so entry i of each array comes from
        // the same RelationshipResult. Empty content yields two empty arrays.
        for (RelationshipResult rr : content) {
            groupings.add(serializeGrouping(rr.getGrouping(), targetId));
            results.add(serializeRelationshipResult(rr.getId(), rr.getRelationships()));
        }

        return o;
    }

    /**
     * Serialize the front end JSON from the status object.
     * @param result The ExecutionAppResult.
     * @return The status JSON object.
     * @throws JSONException
     */
    static JSONObject serializeStatus(ExecutionResult<?> result) throws JSONException {
        JSONObject o = new JSONObject();

        // state
        o.put(PREDICTSTATUS_STATE, result.getStatus().toString());
        // warnings
        JSONArray warnings = new JSONArray();
        o.put(PREDICTSTATUS_WARNINGS, warnings);
        // The warnings and errors keys are always present; they hold empty arrays when there are
        // no messages.
        for (Message m: result.getWarningMessages()) {
            warnings.add(serializeMessage(m));
        }
        // errors
        JSONArray errors = new JSONArray();
        o.put(PREDICTSTATUS_ERRORS, errors);
        for (Message m: result.getErrorMessages()) {
            errors.add(serializeMessage(m));
        }

        return o;
    }

    /**
     * Serialize the message into the predictStatus warnings and errors structure.
     * @param m The message.
     * @return The serialized version of the message.
     * @throws JSONException
     */
    static JSONObject serializeMessage(Message m) throws JSONException {
        JSONObject o = new JSONObject();
        o.put(MESSAGE_ID, m.getMessageCode().toString());
        o.put(MESSAGE_CAPTION, m.getCaption());
        // The message's column ids become a JSON array under "columns".
        o.put(MESSAGE_COLUMNS, new JSONArray(m.getColumnIds()));
        return o;
    }

    /**
     * Serialize a grouping from the ExploreParams structure into the NodesDataset style structure.
     * @param grouping The ExploreParams grouping.
     * @param targetId Mark this field as a focusField.
     * @return The serialized version of the grouping and groups.
     * @throws JSONException
     */
    static JSONObject serializeGrouping(ExploreParams.Grouping grouping, String targetId) throws JSONException {
        JSONObject o = new JSONObject();

        // id
        o.put(GROUPING_ID, grouping.getId());
        // groups
        JSONArray groups = new JSONArray();
        o.put(GROUPING_GROUPS, groups);
        // Groups and their members are written in the order the grouping returns them.
        for (ExploreParams.Group group: grouping.getGroups()) {
            JSONObject jg = new JSONObject();
            groups.add(jg);
            // groupId
            jg.put(GROUPING_GROUP_ID, group.getId());
            // members
            JSONArray members = new JSONArray();
            jg.put(GROUPING_GROUP_MEMBERS, members);
            for (String m: group.getMembers()) {
                // Null members are skipped, so a group whose members are all null is written with
                // an empty members array.
                if (m != null) {
                    JSONObject jm = new JSONObject();
                    // id
                    jm.put(GROUPING_GROUP_MEMBER_ID, m);
                    // Only the member equal to targetId gets a "type" key; all other members have
                    // none. When targetId is null, no member is marked.
                    if (m.equals(targetId)) {
                        // type
                        jm.put(GROUPING_GROUP_MEMBER_TYPE, GROUPING_MEMBER_TYPE_FOCUSFIELD);
                    }
                    members.add(jm);
                }
            }
        }

        return o;
    }

    /**
     * Serialize a relationship result and its relationship strengths.
     * @param id The result identifier.
     * @param strengths The relationship strengths.
     * @return The serialized version of the relationship result.
     * @throws JSONException
     */
    static JSONObject serializeRelationshipResult(String id,
                                                  List<RelationshipStrength> strengths) throws JSONException {
        JSONObject o = new JSONObject();

        // id
        o.put(RELATIONSHIPRESULT_ID, id);
        // relationships
        JSONArray relationships = new JSONArray();
        o.put(RELATIONSHIPRESULT_RELATIONSHIPS, relationships);

        // Each strength becomes one object with a, b, strength, fieldA and fieldB, in list order.
        for (RelationshipStrength rs : strengths) {
            JSONObject r = new JSONObject();
            relationships.add(r);

            // a
            r.put(RELATIONSHIPLINK_A, rs.getA());
            // b
            r.put(RELATIONSHIPLINK_B, rs.getB());
            // strength
            r.put(RELATIONSHIPLINK_STRENGTH, rs.getStrength());
            // fieldA
            r.put(RELATIONSHIPLINK_FIELDA, rs.getFieldA());
            // fieldB
            r.put(RELATIONSHIPLINK_FIELDB, rs.getFieldB());
        }
        return o;
    }

}
