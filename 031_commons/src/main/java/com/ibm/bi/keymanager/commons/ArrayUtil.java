/*
 * Joins any number of byte or object arrays end to end into one new array, summing the lengths
 * first so the result is allocated once and then filled by successive System.arraycopy calls.
 */
package com.ibm.bi.keymanager.commons;

import java.lang.reflect.Array;

public class ArrayUtil {

	private ArrayUtil() {
	}

	public static byte[] concat(byte[]... arrays) {
		int concatLength = 0;
		for (byte[] array : arrays) {
			concatLength += array.length;
		}
		byte[] concatenation = new byte[concatLength];
		// Write offset for the next input: for inputs of lengths 2 and 3, the second array is
		// copied starting at index 2, giving a result of length 5.
		int filledUntilPreviousArray = 0;
		for (byte[] array : arrays) {
			System.arraycopy(array, 0, concatenation, filledUntilPreviousArray, array.length);
			filledUntilPreviousArray += array.length;
		}
		return concatenation;
	}

	@SafeVarargs
	public static <T> T[] concat(Class<T> tClass, T[]... arrays) {
		int concatLength = 0;
		for (T[] array : arrays) {
			concatLength += array.length;
		}

		@SuppressWarnings("unchecked")
		T[] concatenation = (T[]) Array.newInstance(tClass, concatLength);
		int filledUntilPreviousArray = 0;
		for (T[] array : arrays) {
			System.arraycopy(array, 0, concatenation, filledUntilPreviousArray, array.length);
			filledUntilPreviousArray += array.length;
		}
		return concatenation;
	}
}
