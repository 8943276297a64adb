package com.ibm.bi.predict.testharness;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Defines a set of parameters that can be used to define the context of a task run in the context of the test harness.
 *
 * This class supports natural ordering of parameters based on comparable values. To that end,
 * parameters are implemented as Map&lt;String, Comparable&lt;?&gt;&gt;.
 */
public class TaskParameters implements Comparable<TaskParameters> {

    /**
     * Insertion order is kept, so asCSV, toString and andValues follow the order the names were
     * given. equals and hashCode follow this public, mutable map, so change it only while the
     * object is not a hash key.
     */
    public final Map<String, Comparable<?>> content = new LinkedHashMap<>();

    /**
     * Creates parameters from matching arrays of names and values.
     * @param names The names of the parameters
     * @param values The values of the parameters, in the same order as the names
     */
    public TaskParameters(String[] names, Comparable<?>... values) {
        // values needs at least names.length entries or this throws
        // ArrayIndexOutOfBoundsException; extra values are ignored. A repeated name keeps its
        // first position but takes the last value.
        for (int i = 0; i < names.length; i++) {
            content.put(names[i], values[i]);
        }
    }

    public static TaskParameters makeSimple(String parameterName, String value) {
        return new TaskParameters(new String[]{parameterName}, value);
    }

    public static TaskParameters makeSimple(String parameterName, double value) {
        return new TaskParameters(new String[]{parameterName}, (Double) value);
    }

    public static TaskParameters makeSimple(String parameterName, int value) {
        return new TaskParameters(new String[]{parameterName}, (Integer) value);
    }

    public static TaskParameters empty() {
        return new TaskParameters(new String[0]);
    }

    /**
     * Fill in the values, for example with andValues, before using compareTo, because it calls
     * getClass on each value.
     */
    public static TaskParameters withNames(String... names) {
        // Names only; the values are left null
        Comparable<?>[] nullValues = new Comparable[names.length];
        for (int i = 0; i < names.length; i++) {
            nullValues[i] = null;
        }

        return new TaskParameters(names, nullValues);
    }

    public static TaskParameters withValues(String n1, Comparable<?> v1) {
        return new TaskParameters(new String[]{n1}, v1);
    }

    public static TaskParameters withValues(String n1, Comparable<?> v1,
                                            String n2, Comparable<?> v2) {
        return new TaskParameters(new String[]{n1, n2}, v1, v2);
    }

    public static TaskParameters withValues(String n1, Comparable<?> v1,
                                            String n2, Comparable<?> v2,
                                            String n3, Comparable<?> v3) {
        return new TaskParameters(new String[]{n1, n2, n3}, v1, v2, v3);
    }

    public String asCSV() {
        // Example: a=1 then b=x gives "a=1;b=x".
        return content.entrySet().stream()
                .map(Object::toString)
                .collect(Collectors.joining(";"));
    }


    public String asString(String key) {
        // A missing key throws NullPointerException here, while asDouble and asInt throw
        // IllegalArgumentException.
        Object o = content.get(key);
        return o.toString();
    }

    public double asDouble(String key) {
        Object o = content.get(key);
        if (o instanceof Number) {
            return ((Number) o).doubleValue();
        }
        throw new IllegalArgumentException("No numeric parameter with key " + key);
    }

    public int asInt(String key) {
        Object o = content.get(key);
        if (o instanceof Number) {
            // Truncates toward zero: 2.7 gives 2.
            return ((Number) o).intValue();
        }
        throw new IllegalArgumentException("No numeric parameter with key " + key);
    }

    /**
     * Uses the names from an existing Parameters object but
     * adds the values provided.
     */
    public TaskParameters andValues(Comparable<?>... values) {
        // Values pair with names by position, so they must follow this object's key insertion
        // order.
        String[] names = content.keySet().toArray(new String[0]);
        return new TaskParameters(names, values);
    }

    /**
     * At the first key (in sorted order) that is present in only one of the two parameters,
     * the parameters that has the key comes first.
     * If both have the same keys, the values are compared key by key; values of different
     * classes are ordered by their class names.
     */
    @Override
    public int compareTo(TaskParameters o) {
        // Example: {a, b} against {a, c} gives sorted keys a, b, c. b is the first key held by
        // only one side, and this side holds it, so the result is -1.
        Set<String> keys = new TreeSet<>();
        keys.addAll(content.keySet());
        keys.addAll(o.content.keySet());
        for (String key : keys) {
            boolean inMe = content.containsKey(key);
            boolean inOther = o.content.containsKey(key);
            if (inMe != inOther) {
                return inMe ? -1 : 1;
            }
        }
        for (String key : keys) {
            Comparable inMe = content.get(key);
            Comparable inOther = o.content.get(key);
            Class<? extends Comparable> myClass = inMe.getClass();
            Class<? extends Comparable> otherClass = inOther.getClass();
            if (myClass.equals(otherClass)) {
                int c = inMe.compareTo(inOther);
                if (c != 0) {
                    return c;
                }
                // Next key
            } else {
                // Values of different classes are ordered by class name, so a java.lang.Integer
                // sorts before a java.lang.String.
                return myClass.getCanonicalName().compareTo(otherClass.getCanonicalName());
            }
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TaskParameters that = (TaskParameters) o;

        return content.equals(that.content);

    }

    @Override
    public int hashCode() {
        return content.hashCode();
    }

    @Override
    public String toString() {
        return content.toString();
    }
}
