package com.ibm.bi.predict.sa.execution.utils;

import java.util.NoSuchElementException;
import java.util.function.Function;

/**
 * Holds exactly one of two values: a left or a right.
 */
public final class Either<L, R> {

    private final L left;
    private final R right;
    private final boolean isRight;

    private Either(L left, R right, boolean isRight) {
        this.left = left;
        this.right = right;
        this.isRight = isRight;
    }

    public static <L, R> Either<L, R> left(L value) {
        return new Either<>(value, null, false);
    }

    public static <L, R> Either<L, R> right(R value) {
        return new Either<>(null, value, true);
    }

    /**
     * @return the right value
     * @throws NoSuchElementException if this holds a left value
     */
    public R getRight() {
        if (!isRight) {
            throw new NoSuchElementException("Either holds a left value");
        }
        return right;
    }

    /**
     * Applies the function matching the value held.
     */
    public <T> T map(Function<? super L, ? extends T> leftFn, Function<? super R, ? extends T> rightFn) {
        return isRight ? rightFn.apply(right) : leftFn.apply(left);
    }
}
