package com.ibm.bi.json.validation;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.networknt.schema.JsonSchema;
import com.networknt.schema.JsonSchemaFactory;
import com.networknt.schema.SpecVersionDetector;
import com.networknt.schema.ValidationMessage;

/**
 * Validates a JSON document against a JSON schema (draft given by the schema's $schema, draft 4 when absent).
 */
public class JsonSchemaValidator {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Throws when the document or schema cannot be read or the document breaks the schema.
     */
    public void validate(String schema, String json) throws JsonSchemaValidationException {
        JsonNode schemaNode;
        JsonNode document;
        try {
            schemaNode = MAPPER.readTree(schema);
            document = MAPPER.readTree(json);
        } catch (IOException e) {
            throw new JsonSchemaValidationException(e.getMessage(), e);
        }
        JsonSchemaFactory factory = schemaNode.has("$schema")
                ? JsonSchemaFactory.getInstance(SpecVersionDetector.detect(schemaNode))
                : JsonSchemaFactory.getInstance(com.networknt.schema.SpecVersion.VersionFlag.V4);
        JsonSchema jsonSchema = factory.getSchema(schemaNode);
        Set<ValidationMessage> errors = jsonSchema.validate(document);
        if (!errors.isEmpty()) {
            throw new JsonSchemaValidationException(errors.stream().map(ValidationMessage::getMessage)
                    .sorted().collect(Collectors.joining("; ")));
        }
    }
}
