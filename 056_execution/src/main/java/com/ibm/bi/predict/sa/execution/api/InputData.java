package com.ibm.bi.predict.sa.execution.api;

/**
 * Functional interface for annotation service input data.
 * 
 * @param <T>		the type of data handled by the execution service
 */
@FunctionalInterface
public interface InputData<T> {
	/**
	 * The single abstract method, so a lambda can supply the input.
	 */
	T getData();
}
