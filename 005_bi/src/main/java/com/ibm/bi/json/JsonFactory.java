package com.ibm.bi.json;

import java.util.List;
import java.util.Map;

/**
 * Creates and reads the values of a JSON tree. Objects are Maps, arrays are Lists; the raw types
 * let callers hold them as Map/List of any element type.
 */
@SuppressWarnings("rawtypes")
public interface JsonFactory
{
	Map createObject();

	List createArray();

	Object createString(String value);

	Object createLong(long value);

	Object createDouble(double value);

	Object createBoolean(boolean value);

	Object createNull();

	boolean isNull(Object value);

	boolean isString(Object value);

	/** The text of a string, or of any other non-null value. */
	String toString(Object value);

	long toLong(Object value);

	boolean toBoolean(Object value);
}
