package com.ibm.bi.search.indexing.solr.cm;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.common.SearchException;
import com.ibm.bi.search.constants.FieldNames;

/**
 * Transforms a CM document and its ancestors to the data that is uploaded into a Solr collection.
 * The CM document is a CM entity that has a path and may have some raw field mappings. The ancestors
 * are the CM entities appearing in the CM document's path.
 *
 */
public class CMDocumentAdapter {

    private JsonObject document;
    private JsonArray ancestors;

    public CMDocumentAdapter(final JsonObject document, final JsonArray ancestors) {
        this.document = document;
        this.ancestors = ancestors;
    }

    /**
     * Adds is_internal and user_visibility to the caller's document in place before building the
     * index fields. Any failure is rethrown as a SearchException that includes the document text.
     */
    public JsonObject adapt() {
        try {
            /* buildIndexFields() reads the visibility fields, so they must be built first. */
            buildVisibilityFields();
            return buildIndexFields();
        }
        catch (final Exception e) {
            throw SearchException.wrap(e, "A parsing exception occurred while transforming CM document: " + document);
        }
    }

    /**
     * Both values may be "unknown" when the ancestor set is incomplete. They are still written and
     * then indexed like any other field.
     */
    private void buildVisibilityFields() {
        document.put(FieldNames.IS_INTERNAL.toString(), CMAncestorHelper.computeIsInternal(document, ancestors));
        document.put(FieldNames.USER_VISIBILITY.toString(), CMAncestorHelper.computeUserVisibility(document, ancestors));
    }

    private JsonObject buildIndexFields() {
        final CMFieldBuilder fieldBuilder = new CMFieldBuilder(document);
        return fieldBuilder.build();
    }
}
