/*
 * Single-method supplier of T instances, usable as a lambda.
 */
package com.ibm.bi.keymanager.commons;

@FunctionalInterface
public interface Factory<T> {

	T instance();

}
