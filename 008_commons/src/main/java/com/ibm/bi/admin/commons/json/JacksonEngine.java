package com.ibm.bi.admin.commons.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.ibm.bi.admin.commons.exception.AdminException;

import java.io.IOException;
import java.lang.reflect.Type;

import org.apache.commons.json.JSONArray;
import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * JsonEngine on Jackson. Unknown properties are ignored when reading, and null or empty bean properties
 * are left out when writing, so a bean read from a partial body writes back only what it holds
 * (an update does not clear the lists the body did not name). Members
 * typed JSONObject or JSONArray are read with their nested objects and arrays as JSONObject and
 * JSONArray. Failures are thrown as AdminException.
 */
public class JacksonEngine implements JsonEngine {

	private final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
			.setDefaultPropertyInclusion(JsonInclude.Value.construct(JsonInclude.Include.NON_EMPTY, JsonInclude.Include.ALWAYS))
			.registerModule(new SimpleModule()
					.addDeserializer(JSONObject.class, new JsonDeserializer<JSONObject>() {
						@Override
						public JSONObject deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
							try {
								return new JSONObject(p.readValueAsTree().toString());
							} catch (JSONException e) {
								throw new IOException(e);
							}
						}
					})
					.addDeserializer(JSONArray.class, new JsonDeserializer<JSONArray>() {
						@Override
						public JSONArray deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
							try {
								return new JSONArray(p.readValueAsTree().toString());
							} catch (JSONException e) {
								throw new IOException(e);
							}
						}
					}));

	@Override
	public String toJson(Object obj) {
		try {
			return mapper.writeValueAsString(obj);
		} catch (JsonProcessingException e) {
			throw new AdminException(e);
		}
	}

	@Override
	public Object fromJson(String json, Type type) {
		try {
			return mapper.readValue(json, mapper.getTypeFactory().constructType(type));
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}

	@Override
	public <T> T fromJson(String json, Class<T> type) {
		try {
			return mapper.readValue(json, type);
		} catch (IOException e) {
			throw new AdminException(e);
		}
	}
}
