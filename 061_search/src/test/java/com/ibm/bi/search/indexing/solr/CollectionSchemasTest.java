/*
 * Checks the JSON schemas the service builds its collections from against the field types they
 * refer to. The set of known types comes from two places: the fieldType names parsed from the
 * install's base managed-schema, and the names each schema or the language analyzers declare.
 * Every field and dynamic field must use a known type. The CM schema must also have per-locale
 * fields and valid copy-field ends. The last test checks that SchemaUpdateFactory puts types
 * before fields and copy fields last.
 */
package com.ibm.bi.search.indexing.solr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.bi.json.JsonArray;
import com.ibm.bi.json.JsonObject;
import com.ibm.bi.search.constants.SchemaProperties;
import com.ibm.bi.search.handlers.common.JSONBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.solr.client.solrj.request.schema.SchemaRequest;
import org.junit.jupiter.api.Test;

/**
 * The schemas the service creates its collections with (classpath /data) on top of the install's base config set.
 */
class CollectionSchemasTest {

    /**
     * A relative path, resolved against the working directory, so the test only finds it when run
     * from the module directory.
     */
    private static final String BASE_SCHEMA = "../install/configuration/search/config/configsets/basic_configs/conf/managed-schema";

    private static Object load(String path) {
        // Read from the classpath through CollectionCreator; the leading slash in the paths makes
        // them absolute.
        return JSONBuilder.loadJsonFromFile(CollectionCreator.class, path);
    }

    /**
     * A missing array gives an empty set. Each item must be a JsonObject with a name.
     */
    private static Set<String> names(JsonArray items) {
        Set<String> names = new HashSet<>();
        if (items != null) {
            for (Object item : items) {
                names.add(((JsonObject) item).getString("name"));
            }
        }
        return names;
    }

    private static Set<String> baseTypes() throws Exception {
        Set<String> types = new HashSet<>();
        // Example: <fieldType name="text_x" class=... yields "text_x". Only the name attribute
        // written directly after fieldType is matched.
        Matcher m = Pattern.compile("<fieldType name=\"([^\"]+)\"")
                .matcher(new String(Files.readAllBytes(Paths.get(BASE_SCHEMA)), StandardCharsets.UTF_8));
        while (m.find()) {
            types.add(m.group(1));
        }
        return types;
    }

    private static void assertTypesDeclared(JsonObject schema, Set<String> types) {
        for (String kind : new String[] {"fields", "dynamicFields"}) {
            JsonArray fields = schema.getArray(kind);
            // A schema without one of these arrays is treated as having none of that kind.
            for (Object o : fields == null ? new JsonArray() : fields) {
                JsonObject field = (JsonObject) o;
                assertTrue(types.contains(field.getString("type")), field + " has an undeclared type");
            }
        }
    }

    /** Search and suggest query name_<lang> and description_<lang> for every supported language. */
    @Test
    void cmSchemaHasLanguageFieldsOfDeclaredTypesForEverySupportedLocale() throws Exception {
        // The CM schema's types are declared elsewhere: in the base config set and the language
        // analyzers.
        JsonObject cm = (JsonObject) load("/data/cmSolrSchema.json");
        JsonArray analyzers = (JsonArray) load("/data/languageAnalyzers.json");
        Set<String> types = baseTypes();
        types.addAll(names(analyzers));
        Set<String> fields = names(cm.getArray("fields"));

        // Example: locale "es" needs fields name_es and description_es and a field type text_es.
        for (Object locale : (JsonArray) load("/data/supportedLocales.json")) {
            assertTrue(fields.contains("name_" + locale), "name_" + locale);
            assertTrue(fields.contains("description_" + locale), "description_" + locale);
            assertTrue(types.contains("text_" + locale), "text_" + locale);
        }
        // Checked after the locale loop, so a missing locale field is reported before a wrong
        // type.
        assertTypesDeclared(cm, types);
        // Both ends must be explicit fields; a name matched only by a dynamic field fails this
        // check.
        for (Object o : cm.getArray("copyFields")) {
            JsonObject copy = (JsonObject) o;
            assertTrue(fields.contains(copy.getString("source")) && fields.contains(copy.getString("dest")), copy.toString());
        }
    }

    @Test
    void featureAndPoliciesSchemasUseDeclaredTypes() throws Exception {
        for (String path : new String[] {"/data/featureSchema.json", "/data/policiesSchema.json"}) {
            JsonObject schema = (JsonObject) load(path);
            Set<String> types = baseTypes();
            // The feature and policies schemas declare their own extra types; the language
            // analyzers are not added for them.
            types.addAll(names(schema.getArray("fieldTypes")));
            assertTypesDeclared(schema, types);
        }
    }

    /** Types go first (fields name them) and copy fields last (their ends must exist). */
    @Test
    void schemaUpdatesComeInDependencyOrder() {
        JsonObject cm = (JsonObject) load("/data/cmSolrSchema.json");
        // Attaches the analyzers as the CM schema's field types so the factory emits type updates
        // too. The counts below read them back under "fieldTypes".
        cm.set(SchemaProperties.FIELD_TYPES.toString(), load("/data/languageAnalyzers.json"));
        List<SchemaRequest.Update> updates = new SchemaUpdateFactory().createUpdates(cm);

        int types = cm.getArray("fieldTypes").size();
        int dynamic = cm.getArray("dynamicFields").size();
        int fields = cm.getArray("fields").size();
        // One update per entry, so nothing is merged or dropped.
        assertEquals(types + dynamic + fields + cm.getArray("copyFields").size(), updates.size());
        // Only the boundaries are checked. Example: 3 types, 2 dynamic fields and 4 fields put the
        // checks at indexes 2, 3, 5 and 9.
        assertTrue(updates.get(types - 1) instanceof SchemaRequest.AddFieldType);
        assertTrue(updates.get(types) instanceof SchemaRequest.AddDynamicField);
        assertTrue(updates.get(types + dynamic) instanceof SchemaRequest.AddField);
        assertTrue(updates.get(types + dynamic + fields) instanceof SchemaRequest.AddCopyField);
    }
}
