/*
 * Lets objects with a string id be looked up by that id in arrays or collections, or indexed into
 * a map keyed by id.
 */
package com.ibm.bi.predict.types;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public interface Identifiable {
	String id();

	/**
	 * Returns the first non-null element whose id equals the given one, or null when none matches.
	 */
	static <T extends Identifiable> T find(String id,final T[] collection) {
		for (T t : collection) {
			if (t != null && t.id().equals(id))
				return t;
		}
		return null;
	}

	static <T extends Identifiable> T find(String id, Collection<T> collection) {
		for (T t : collection) {
			if (t != null && t.id().equals(id))
				return t;
		}
		return null;
	}

	static <T extends Identifiable> Map<String,T> asMap(Collection<T> collection) {
		// Collectors.toMap throws IllegalStateException if two elements share an id.
		return collection.stream().collect(Collectors.toMap(Identifiable::id, Function.identity()));
	}

	static <T extends Identifiable> Map<String,T> asMap(T ... collection) {
		return Arrays.stream(collection).collect(Collectors.toMap(Identifiable::id, Function.identity()));
	}
}
