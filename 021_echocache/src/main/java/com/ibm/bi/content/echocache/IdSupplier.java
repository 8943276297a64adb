package com.ibm.bi.content.echocache;

import java.util.UUID;
import java.util.function.Supplier;

/**
 * Supplies the content ids of new echo cache items: a random UUID each time, so ids are unique and
 * cannot be guessed.
 */
class IdSupplier implements Supplier<String> {

	@Override
	public String get() {
		return UUID.randomUUID().toString();
	}
}
