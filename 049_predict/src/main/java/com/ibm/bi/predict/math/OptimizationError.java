/*
 * Checked error whose package-private constructor limits creation to this package.
 */
package com.ibm.bi.predict.math;

public class OptimizationError extends Exception {
    OptimizationError(String message, Throwable cause) {
        super(message, cause);
    }
}
