package com.ibm.bi.predict.utils;

import java.util.Arrays;
import java.util.stream.IntStream;

/**
 * Utility class to step through the elements of a set of arrays.
 * Note: this class is NOT THREAD SAFE.
 */
public class MultiArrayIndexer<T> {
    
    /**
     * The arrays to index.
     */
    private final T[][] arrays;
    
    /**
     * The size of each one of the arrays.
     */
    private final int[] counts;
    
    /**
     * The current position that we are looking at in each of the arrays.
     */
    private final int[] index;
    
    
    @SafeVarargs
    public MultiArrayIndexer(T[]...arrays) {
        this.arrays = arrays;
        this.counts = Arrays.stream(arrays).mapToInt(a -> a.length).toArray();
        // Empty arrays get index -1 and are skipped by next(). The last non-empty index also starts
        // at -1, so the first next() moves it to 0. With no arrays at all, the constructor throws
        // ArrayIndexOutOfBoundsException.
        this.index = Arrays.stream(counts).map(a -> a > 0 ? 0 : -1).toArray();
        int last = this.index.length - 1;
        while (last > 0 && counts[last] == 0) {
            last--;
        }
        this.index[last] = -1;
    }
    
    /**
     * Step to the next set of indices, advancing the last non-empty array first and carrying over
     * into the earlier ones, so that all the different index vectors are visited.
     * @return  <code>true</code> if a next value is available, <code>false</code> otherwise.
     */
    public boolean next() {
        // Works like an odometer: the last array moves fastest and carries into earlier ones.
        // Lengths 2 and 3 give (0,0), (0,1), (0,2), (1,0), (1,1), (1,2), six vectors in all,
        // before returning false.
        for (int i = index.length-1; i >= 0; i--) {
            if (counts[i] != 0) {
                index[i]++;
                if (index[i] != counts[i]) {
                    return true;
                } else if (i == 0) {
                    return false;
                } else {
                    index[i] = 0;
                }
            }
        }
        return false;
    }
    
    /**
     * Get the current index vector.
     * @return the current index vector.
     */
    public int[] currentIndex() {
        // Returns the internal array, which the next call to next() changes. Copy it if it must be
        // kept.
        return index; 
    }
    
    /**
     * Get a value from an input array.
     * @param i  the array we are getting from.
     * @return the current value from the array. This will be <code>null</code> if the array is empty.
     */
    public T currentValue(int i) {
        return counts[i] == 0 ? null : arrays[i][index[i]];
    }
    
    /**
     * Get the current values.
     * @return an array of the current values from each of the input arrays.
     */
    public T[] currentValues() {
        // The array created at runtime is an Object[]. Assigning the result to a concrete array
        // type such as String[] throws ClassCastException.
        return IntStream.range(0, index.length).mapToObj(this::currentValue).toArray(i -> (T[])new Object[i]);
    }
  
}
