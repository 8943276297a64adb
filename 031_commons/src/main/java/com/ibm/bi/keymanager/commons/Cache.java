/*
 * Lazily holds one value from a supplier and replaces it whenever it is absent or the refresh
 * predicate accepts the current value; the volatile field plus the recheck inside the lock keep
 * concurrent callers from fetching twice.
 */
package com.ibm.bi.keymanager.commons;

import java.util.function.Predicate;
import java.util.function.Supplier;

public class Cache<T> {
	private final Supplier<T> supplier;
	private final Predicate<T> refreshCondition;
	private volatile T instance;

	public Cache(Supplier<T> valueSupplier, Predicate<T> refreshCondition) {
		this.supplier = valueSupplier;
		this.refreshCondition = refreshCondition;

	}

	public T get() {
		// double-checked locking
		if (instance == null || refreshCondition.test(instance)) {
			synchronized (this) {
				if (instance == null || refreshCondition.test(instance)) {
					instance = supplier.get();
				}
			}
		}
		return instance;
	}

}
