package com.ibm.bi.predict.utils;

import com.ibm.bi.predict.sa.execution.utils.TriFunction;

import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.ToDoubleBiFunction;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public class StreamUtils {

    /**
     * Turn two lists of doubles into a stream using a function.
     * @param l1  the first list of doubles.
     * @param l2  the second list of doubles.
     * @param fn  the function to apply.
     * @return a stream of the results.
     */
    public static DoubleStream zipDoubles(List<Double> l1, List<Double> l2, ToDoubleBiFunction<Double,Double> fn) {
        // The length comes from l1. A shorter l2 throws IndexOutOfBoundsException when that
        // element is consumed, and extra l2 elements are ignored. fn runs lazily, only under a
        // terminal operation.
        return IntStream.range(0, l1.size()).mapToDouble(i -> fn.applyAsDouble(l1.get(i), l2.get(i)));
    }

    /**
     * Turn two lists into a stream using a function.
     * @param l1  the first list of collection.
     * @param l2  the second list of collection.
     * @param fn  the function to apply.
     * @return a stream of the results.
     */
    public static <T,U,R> Stream<R> zip(List<T> l1, List<U> l2, BiFunction<T, U, R> fn) {
        return IntStream.range(0, l1.size()).mapToObj(i -> fn.apply(l1.get(i), l2.get(i)));
    }


    /**
     * Iterate over two lists as a stream, where we want to apply an operation for its side effect.
     * @param l1  the first list to iterate over.
     * @param l2  the second list to iterate over.
     * @param fn  a function that takes in consecutive elements of l1 and l2 and should perform some operation.
     */
    public static <T,U,R> Stream<R> zip(List<T> l1, List<U> l2, BiConsumer<T, U> fn) {
        // Every element is null, and fn runs only when elements are actually pulled. Because the
        // size is already known, count() may skip fn entirely, so drive the stream with forEach or
        // similar.
        return IntStream.range(0, l1.size()).mapToObj(i -> { fn.accept(l1.get(i), l2.get(i)); return null; });
    }

    /**
     * Turn two lists into a stream using a function
     * @param l1  the first list of collection.
     * @param l2  the second list of collection.
     * @param fn  the function to apply.
     * @return a stream of the results.
     */
    public static <T,U,R> Stream<R> zipWithIndex(List<T> l1, List<U> l2, TriFunction<T, U, Integer, R> fn) {
        // The index matches the position in both lists and is passed boxed.
        return IntStream.range(0, l1.size()).mapToObj(i -> fn.apply(l1.get(i), l2.get(i), i));
    }
    
    /**
     * Creates a Stream from an Iterator.
     * @param iter  the Iterator to create a Stream from.
     * @return the Stream.
     */
    public static <T> Stream<T> fromIterator(Iterator<T> iter) {
        // The iterable hands out the same iterator every time, so the stream can be consumed only
        // once. It is always sequential.
        Iterable<T> iterable = () -> iter;
        return StreamSupport.stream(iterable.spliterator(), false);
    }
    
}
