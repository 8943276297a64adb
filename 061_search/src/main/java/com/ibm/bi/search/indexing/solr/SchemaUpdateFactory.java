/*
 * Turns a JSON schema description into a list of Solr schema update requests. Field types come
 * first, then dynamic fields, then fields, then copy fields, so types exist before the fields that
 * use them and fields exist before copy rules that name them. Each section is optional: a missing
 * or empty array adds nothing. Building each request is delegated to a SolrRequestFactory, which
 * the protected constructor lets callers replace.
 */
package com.ibm.bi.search.indexing.solr;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.constants.SchemaProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.solr.client.solrj.request.schema.SchemaRequest;

public class SchemaUpdateFactory {
    private final SolrRequestFactory requestFactory;

    public SchemaUpdateFactory() {
        this(new SolrRequestFactory());
    }

    protected SchemaUpdateFactory(SolrRequestFactory requestFactory) {
        this.requestFactory = requestFactory;
    }

    /**
     * For example, a schema with two field types and three fields and no other sections yields
     * five updates: two AddFieldType requests, then three AddField requests.
     */
    public List<SchemaRequest.Update> createUpdates(JsonObject schema) {
        List<SchemaRequest.Update> updates = new ArrayList<>();
        updates.addAll(createFieldTypes(schema));
        updates.addAll(createDynamicFields(schema));
        updates.addAll(createFields(schema));
        updates.addAll(createCopyFields(schema));
        return updates;
    }

    private List<SchemaRequest.Update> createFieldTypes(JsonObject schema) {
        final List<SchemaRequest.Update> updates = new ArrayList<>();
        final JsonArray fieldTypes = schema.getArray(SchemaProperties.FIELD_TYPES.toString());

        if (isNotEmpty(fieldTypes)) {
            for (Object o : fieldTypes) {
                // Every element must be a JSON object; any other element fails the cast.
                JsonObject fieldType = (JsonObject) o;
                updates.add(createFieldType(fieldType));
            }
        }
        return updates;
    }

    private boolean isNotEmpty(JsonArray ja) {
        return ja != null && !ja.isEmpty();
    }

    private SchemaRequest.AddFieldType createFieldType(JsonObject fieldType) {
        return getRequestFactory().createAddFieldTypeRequest(fieldType);
    }

    private List<SchemaRequest.Update> createDynamicFields(JsonObject schema) {
        final List<SchemaRequest.Update> updates = new ArrayList<>();
        final JsonArray dynamicFields = schema.getArray(SchemaProperties.DYNAMIC_FIELDS.toString());
        if (isNotEmpty(dynamicFields)) {
            for (Object o : dynamicFields) {
                JsonObject dynamicField = (JsonObject) o;
                updates.add(addDynamicField(dynamicField));
            }
        }
        return updates;
    }

    private SchemaRequest.AddDynamicField addDynamicField(JsonObject dynamicField) {
        return getRequestFactory().createAddDynamicFieldRequest(dynamicField);
    }

    private List<SchemaRequest.Update> createFields(JsonObject schema) {
        final List<SchemaRequest.Update> updates = new ArrayList<>();
        // Unlike the other sections, this one is read with get and cast, so a value under this key
        // that is not a JsonArray fails the cast.
        final JsonArray fields = (JsonArray) schema.get(SchemaProperties.FIELDS.toString());
        if (isNotEmpty(fields)) {
            for (Object o : fields) {
                JsonObject field = (JsonObject) o;
                updates.add(addField(field));
            }
        }
        return updates;
    }

    private SchemaRequest.AddField addField(JsonObject field) {
        return getRequestFactory().createAddFieldRequest(field);
    }

    private List<SchemaRequest.Update> createCopyFields(JsonObject schema) {
        final List<SchemaRequest.Update> updates = new ArrayList<>();
        final JsonArray copyFields = schema.getArray(SchemaProperties.COPY_FIELDS.toString());
        if (isNotEmpty(copyFields)) {
            // Copy fields are added last, after every field in the same schema.
            for (Object copyField : copyFields) {
                updates.add(updateCopyField((JsonObject) copyField));
            }
        }
        return updates;
    }

    private SchemaRequest.AddCopyField updateCopyField(JsonObject copyField) {
        return getRequestFactory().createAddCopyFieldRequest(copyField);
    }

    /**
     * Every request builder goes through this getter rather than the field, so a subclass that
     * overrides it controls how all four kinds of update are built.
     */
    protected SolrRequestFactory getRequestFactory() {
        return requestFactory;
    }
}
