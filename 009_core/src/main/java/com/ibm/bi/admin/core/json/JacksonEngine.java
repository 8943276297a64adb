package com.ibm.bi.admin.core.json;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Type;

/**
 * A {@link JsonEngine} on Jackson. Objects are read and written through their bean properties; JSON members that
 * the target type does not have are ignored. Malformed JSON fails with an IllegalArgumentException.
 */
public class JacksonEngine implements JsonEngine {

	private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	@Override
	public String toJson(Object src) {
		try {
			return mapper.writeValueAsString(src);
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	@Override
	public <T> T fromJson(String json, Class<T> classOfT) {
		return classOfT.cast(fromJson(json, (Type) classOfT));
	}

	@Override
	public Object fromJson(String json, Type typeOfT) {
		try {
			return mapper.readValue(json, mapper.constructType(typeOfT));
		} catch (JsonProcessingException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
