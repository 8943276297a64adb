/* Stand-in for the smarts schema library (not on any registry): the members search's feature extraction uses. */
package com.ibm.smarts.schema.util;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/** JSON mapping of the schema objects by their bean properties; unknown properties are skipped, null ones left out. */
public final class JAXBHelper {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private JAXBHelper() {
    }

    public static String marshalToJSON(Object object) throws IOException {
        return MAPPER.writeValueAsString(object);
    }

    public static Object unmarshalFromJSON(Class<?> type, String json) throws IOException {
        return MAPPER.readValue(json, type);
    }
}
