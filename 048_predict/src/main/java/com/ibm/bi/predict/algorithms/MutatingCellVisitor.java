package com.ibm.bi.predict.algorithms;

import org.apache.commons.math3.linear.RealMatrixChangingVisitor;

/**
 * A matrix visitor that replaces each cell with the value returned by {@link #visit(int, int, double)},
 * so that it can be written as a lambda.
 */
@FunctionalInterface
public interface MutatingCellVisitor extends RealMatrixChangingVisitor {

    @Override
    default void start(int rows, int columns, int startRow, int endRow, int startColumn, int endColumn) {
    }

    @Override
    default double end() {
        return 0;
    }
}
