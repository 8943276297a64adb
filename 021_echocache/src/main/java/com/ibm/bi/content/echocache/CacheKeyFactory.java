/*
 * Builds cache keys, either drawing a fresh content id from the supplied generator for new items
 * or reusing a caller-given id for existing ones.
 */
package com.ibm.bi.content.echocache;

import java.util.function.Supplier;

public class CacheKeyFactory {

	private final Supplier<String> uniqueIdGenerator;

	public CacheKeyFactory(Supplier<String> uniqueIdGenerator) {
		this.uniqueIdGenerator = uniqueIdGenerator;
	}

	public CacheKey makeNew(String passportId) {
		return new CacheKey(uniqueIdGenerator.get(), passportId);
	}

	public CacheKey makeExisting(String uniqueId, String passportId) {
		return new CacheKey(uniqueId, passportId);
	}

}
