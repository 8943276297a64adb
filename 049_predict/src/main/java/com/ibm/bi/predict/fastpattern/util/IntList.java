/*
 * Growable list of primitive ints backed by an array plus a count n of used slots, where only the
 * first n entries are live, so clear just resets n. Lists order lexicographically, equals and
 * hashCode read only live entries, and wrapping adopts a caller's array without copying.
 */
package com.ibm.bi.predict.fastpattern.util;

import java.util.Arrays;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class IntList implements Comparable<IntList> {
    private int[] content;
    private int n;
    private static final int MAX_TO_STRING_ITEMS = 20;

    public IntList() {
        this(16);
    }
    
    public IntList(int n) {
        content = new int[n];
    }

    /**
     * Adopts the array itself, so later writes by the caller show through until growth copies it.
     */
    private IntList(int[] rows) {
        this.content = rows;
        n = rows.length;
    }

    public IntList addAll(IntList l) {
        // Grows to exactly the combined length, unlike add, which doubles.
        if (n + l.n > content.length)
            content = Arrays.copyOf(content, n+l.n);

        System.arraycopy(l.content, 0, content, n, l.n);
        n += l.n;

        return this;
    }

    @Override
    public int compareTo(IntList o) {
        int common = Math.min(n, o.n);
        for (int i=0; i<common; ++i) {
            int d = content[i] - o.content[i];
            if (d != 0) return d;
        }
        
        // When one list is a prefix of the other, the shorter sorts first, so [1, 2] comes before
        // [1, 2, 3].
        return n - o.n;
    }
    
    public final int len() { return n; }
    
    public void clear() { n = 0; }

    public final int value(int i) {
        return content[i];
    }
    
    int storeSize() {
        return content.length;
    }
    
    public static IntList wrapping(int ... rows) {
        return new IntList(rows);
    }
    
    public IntList add(int v) {
        // Doubles capacity, with a floor of 4, so capacity 0 or 1 grows to 4 and 16 grows to 32.
        if (n + 1 > content.length)
            content = Arrays.copyOf(content, Math.max(4, 2*content.length));
        
        content[n++] = v;

        return this;
    }

    public void forEach(IntConsumer consumer) {
        for (int i=0; i<n; ++i)
            consumer.accept(content[i]);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        IntList intList = (IntList) o;

        if (n != intList.n) return false;
        return compareTo(intList) == 0;
    }

    public IntStream stream() {
        // limit(n) drops slots beyond n, which may still hold stale values after clear.
        return Arrays.stream(content).limit(n);
    }
    
    @Override
    public int hashCode() {
        int result = n;
        for (int i=0; i<n; ++i)
            result = 31 * result + content[i];
            
        return result;
    }

    @Override
    public String toString() {
        // Beyond 20 items, shows the first 19, then an ellipsis, then the last item.
        if (n <= MAX_TO_STRING_ITEMS)
            return "["+Arrays.stream(content).limit(n).mapToObj(Integer::toString).collect(Collectors.joining(", "))+ "]";
        else
            return "["+Arrays.stream(content).limit(MAX_TO_STRING_ITEMS-1).mapToObj(Integer::toString).collect(Collectors.joining(", "))+
                    ", ..., "+Integer.toString(content[n-1])+ "]";
    }
}
