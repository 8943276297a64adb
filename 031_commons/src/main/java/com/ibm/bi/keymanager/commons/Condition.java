/*
 * Tests an outcome given as data or an exception; test rejects a call where both are non-null with
 * IllegalArgumentException, then delegates to doTest.
 */
package com.ibm.bi.keymanager.commons;

import com.google.common.base.Preconditions;

@FunctionalInterface
public interface Condition<T> {

	default boolean test(T data, Exception exception) {
		Preconditions.checkArgument((exception == null || data == null), "data should be null if exception is not");
		return doTest(data, exception);
	}

	boolean doTest(T data, Exception exception);

}
