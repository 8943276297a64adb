/*
 * Derives two visibility values for a CM document from the chain of ancestors in its path: whether
 * it is internal, and which account, if any, scopes it. Both public methods first reorder the
 * supplied ancestor array by the document's ancestor path. They return the string "unknown" when
 * that reordered map has a different size than the document's ancestor id list, or when any
 * ancestor already carries "unknown" in the field being computed. Past those checks, the remaining
 * rules look at ancestor types in the map's iteration order. The class has only static members.
 */
package com.ibm.bi.search.indexing.solr.cm;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.constants.FieldNames;
import com.ibm.bi.search.constants.ObjectTypes;
import com.ibm.bi.search.util.Ancestors;

import java.lang.invoke.MethodHandles;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages several fields that should be computed based on document ancestors in the CM domain.
 */
public class CMAncestorHelper {

    private static final Logger LOG = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());
    /**
     * Type names whose descendants are treated as internal; this check runs before any rule that
     * could mark the document as not internal.
     */
    private static final Set<String> UI_HIDING_PARENTS = createUiHidingParents();

    /**
     * No instances; all behavior is in static methods.
     */
    private CMAncestorHelper() {
    }

    private static HashSet<String> createUiHidingParents() {
        return new HashSet<String>(Arrays.asList(ObjectTypes.EXPLORATION.toString(),
                                                 ObjectTypes.AGENT_DEFINITION.toString(),
                                                 ObjectTypes.REPORT.toString(),
                                                 ObjectTypes.DASHBOARD.toString()));
    }

    /**
     * Returns "true", "false" or "unknown" as a string, and the first matching check wins: a
     * missing or unknown ancestor gives "unknown", an ancestor of a hiding type gives "true" even
     * under public folders, a public folders ancestor gives "false", an account directly followed
     * by a folder gives "false", and anything else gives "true". For example, ancestors account,
     * folder, report resolve to "true" because the report check runs first.
     */
    public static String computeIsInternal(final JsonObject document, final JsonArray ancestors) {
        Map<String, JsonObject> sortedAncestors = sortAncestorsByPath(document, ancestors);

        if(ancestorIsMissingFromAncestorsSet(document, sortedAncestors)) {
            LOG.debug("The ancestor set provided to compute is_internal is missing an ancestor in the path.");
            return "unknown";
        }
        if(hasUnknownAncestor(sortedAncestors, FieldNames.IS_INTERNAL)) {
            LOG.debug("The ancestor set provided to compute is_internal has one unknown ancestor: {}",
                    sortedAncestors);
            return "unknown";
        }
        if(isHiddenBasedOnParentType(sortedAncestors)) {
            return Boolean.TRUE.toString();
        } else if(isPublicFoldersOnTop(sortedAncestors)) {
            return Boolean.FALSE.toString();
        } else if(isFolderUnderAccount(sortedAncestors)) {
            return Boolean.FALSE.toString();
        }
        return Boolean.TRUE.toString();
    }

    /**
     * Compares only counts, not ids: any size difference between the document's ancestor id list
     * and the reordered map is treated as a gap in the path.
     */
    private static boolean ancestorIsMissingFromAncestorsSet(final JsonObject document, final Map<String, JsonObject> ancestorDocuments) {
        final List<String> ancestorIds = Ancestors.getAncestorIds(document);

        return ancestorIds.size() != ancestorDocuments.size();
    }

    /** Anything unknown => unknown. **/
    private static boolean hasUnknownAncestor(final Map<String, JsonObject> ancestors, final FieldNames fieldName) {
        for (final JsonObject ancestor : ancestors.values()) {
            if (isUnknown(ancestor, fieldName)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isUnknown(final JsonObject ancestor, final FieldNames fieldName) {
        // Null entries count as known. The "unknown" string matched here is the same marker both
        // public methods return, so a document whose own value could not be resolved makes its
        // descendants resolve to "unknown" as well.
        return ancestor != null && "unknown".equals(ancestor.getString(fieldName.toString()));
    }

    private static boolean isHiddenBasedOnParentType(final Map<String, JsonObject> ancestors) {
        for (final JsonObject ancestor : ancestors.values()) {
            // Null entries and ancestors without a type field are skipped rather than matched.
            if (ancestor != null
                    && ancestor.containsKey(FieldNames.TYPE.toString())
                    && isAHidingParent(ancestor.getString(FieldNames.TYPE.toString()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isAHidingParent(final String parentType) {
        return UI_HIDING_PARENTS.contains(parentType);
    }

    private static boolean isPublicFoldersOnTop(final Map<String, JsonObject> ancestors) {
        for (final JsonObject ancestor: ancestors.values()) {
            // Matches any ancestor, not only the first one, so public folders anywhere in the path
            // make the document not internal.
            if (ObjectTypes.PUBLIC_FOLDERS.toString().equals(ancestor.get(FieldNames.TYPE.toString()))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isFolderUnderAccount(final Map<String, JsonObject> ancestors) {
        // The empty start means the first ancestor can never complete the pair. The pair must be
        // adjacent in iteration order: account then folder gives true, but account, X, folder does
        // not, since previousType becomes X's type.
        String previousType = "";

        for (final JsonObject ancestor: ancestors.values()) {
            final String currentType = ancestor.getString(FieldNames.TYPE.toString());

            if (ObjectTypes.ACCOUNT.toString().equals(previousType) && ObjectTypes.FOLDER.toString().equals(currentType)) {
                return true;
            }
            else {
                previousType = currentType;
            }
        }
        return false;
    }


    public static String computeUserVisibility(final JsonObject document, final JsonArray ancestors) {
        final Map<String, JsonObject> sortedAncestors = sortAncestorsByPath(document, ancestors);

        if (ancestorIsMissingFromAncestorsSet(document, sortedAncestors)) {
            LOG.debug("The ancestor set provided to compute the user visibility is missing an ancestor");
            return "unknown";
        }
        if (hasUnknownAncestor(sortedAncestors, FieldNames.USER_VISIBILITY)) {
            LOG.debug("The ancestor set provided to compute the user visibility has an unknown ancestor: {}",
                    sortedAncestors);
            return "unknown";
        }
        // An account document is scoped to itself; its id is lowercased, so "ABC" becomes "abc".
        if (isAccount(document)) {
            return document.getString(FieldNames.ID.toString()).toLowerCase();
        }
        // Otherwise the first account met in the map's iteration order decides; with no account in
        // the path the value is "all".
        for (final JsonObject ancestor: sortedAncestors.values()) {
            if (isAccount(ancestor)) {
                return ancestor.getString(FieldNames.ID.toString()).toLowerCase();
            }
        }
        return "all";
    }

    private static boolean isAccount(final JsonObject document) {
        return ObjectTypes.ACCOUNT.toString().equals(document.getString(FieldNames.TYPE.toString()));
    }

    private static Map<String, JsonObject> sortAncestorsByPath(final JsonObject document, final JsonArray originalAncestors) {
        // Both public methods go through here, so the ancestor path read from the document sets
        // the order that isFolderUnderAccount and the account search depend on.
        final String ancestorPath = Ancestors.getAncestorPath(document);
        return Ancestors.sortByPath(ancestorPath, originalAncestors);
    }

}
