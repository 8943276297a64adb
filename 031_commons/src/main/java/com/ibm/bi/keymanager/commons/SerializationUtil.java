/*
 * Converts objects to and from bytes in two ways: Protostuff's protobuf format, with one runtime
 * schema per class kept in a concurrent map, and Jackson JSON through one shared ObjectMapper.
 * Serialization failures and JSON read failures are rethrown as SERIALIZATION_ERROR
 * CommonsExceptions.
 */
package com.ibm.bi.keymanager.commons;

import static com.ibm.bi.keymanager.commons.ErrorCode.SERIALIZATION_ERROR;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.protostuff.LinkedBuffer;
import io.protostuff.ProtobufIOUtil;
import io.protostuff.Schema;
import io.protostuff.runtime.RuntimeSchema;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serializes/ Deserializes POJO using Protostuff. Schemas are memoized per
 * class.
 */
public class SerializationUtil {

	private static final ObjectMapper objectMapper = new ObjectMapper();

	private static final Map<Class, Schema> schemas = new ConcurrentHashMap<>();

	private static final LinkedBuffer lb = LinkedBuffer.allocate();

	private static final Object serializeLb = new Object();

	private SerializationUtil() {
	}

	public static <T> byte[] serialize(Class<T> teeClass, T encryptedEntry) {
		Objects.requireNonNull(teeClass);
		Objects.requireNonNull(encryptedEntry);

		try {
			// A new LinkedBuffer for each call means concurrent calls never share write state.
			return ProtobufIOUtil.toByteArray(encryptedEntry, memoizedSchema(teeClass), LinkedBuffer.allocate());
		} catch (final Exception e) {
			throw SERIALIZATION_ERROR.exception(e);
		}
	}

	public static <T> int serialize(Class<T> teeClass, T encryptedEntry, LinkedBuffer out) {
		Objects.requireNonNull(teeClass);
		Objects.requireNonNull(encryptedEntry);
		try {
			// Returns the number of bytes written into the caller-supplied buffer, which the
			// caller owns.
			return ProtobufIOUtil.writeTo(out, encryptedEntry, memoizedSchema(teeClass));

		} catch (final Exception e) {
			throw SERIALIZATION_ERROR.exception(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static Schema memoizedSchema(Class klass) {
		// computeIfAbsent builds each class's schema at most once in this map, and concurrent
		// lookups of the same class get the same schema.
		return schemas.computeIfAbsent(klass, aClass -> RuntimeSchema.getSchema(klass));
	}

	public static <T> T deserialize(Class<T> teeClass, byte[] bytes) {
		Objects.requireNonNull(teeClass);
		Objects.requireNonNull(bytes);
		final Schema schema = memoizedSchema(teeClass);
		// newMessage creates an empty instance that mergeFrom then fills in place from the bytes.
		T tmp = (T) schema.newMessage();
		ProtobufIOUtil.mergeFrom(bytes, tmp, schema);
		return tmp;
	}

	public static <T> T deserialize(Class<T> teeClass, byte[] bytes, int offset, int length) {
		Objects.requireNonNull(teeClass);
		Objects.requireNonNull(bytes);
		final Schema schema = memoizedSchema(teeClass);
		T tmp = (T) schema.newMessage();

		// Only the range from offset up to offset plus length is parsed, e.g. offset 4 and length
		// 10 read indices 4 through 13.
		ProtobufIOUtil.mergeFrom(bytes, offset, length, tmp, schema);
		return tmp;
	}

	// Jackson JSON as alternative way of serialization
	public static byte[] serializeToJsonBytes(Object object) {
		try {
			return objectMapper.writeValueAsBytes(object);
		} catch (JsonProcessingException e) {
			throw SERIALIZATION_ERROR.exception(e);
		}
	}

	public static <T> T deserializeFromJsonBytes(Class<T> teeClass, byte[] jsonBytes) {
		try {
			// Jackson maps the JSON onto teeClass; the IOException catch covers both malformed
			// input and mapping errors, since JsonProcessingException is a subtype of IOException.
			return objectMapper.readValue(jsonBytes, teeClass);
		} catch (IOException e) {
			throw SERIALIZATION_ERROR.exception(e);
		}
	}

}
