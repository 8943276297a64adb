/*
 * Stand-in for the com.qualara statistics library (not on any registry): lower-tail cumulative
 * distribution functions, computed with commons-math3. Only the members the prediction code calls.
 * A non-positive degrees of freedom gives NaN.
 */
package com.qualara.math.statistics;

import org.apache.commons.math3.distribution.ChiSquaredDistribution;
import org.apache.commons.math3.distribution.FDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.TDistribution;
import org.apache.commons.math3.random.RandomGenerator;

public final class DistributionFunctions {

    /** No sampling is done, so the distributions need no random generator. */
    private static final RandomGenerator NO_RNG = null;

    private static final NormalDistribution STD_NORMAL = new NormalDistribution(NO_RNG, 0, 1);

    private DistributionFunctions() {
    }

    /** P(X <= x) for X chi-square with df degrees of freedom. */
    public static double cdfChi(double x, double df) {
        if (!(df > 0)) {
            return Double.NaN;
        }
        return new ChiSquaredDistribution(NO_RNG, df).cumulativeProbability(x);
    }

    /** P(X <= x) for X F-distributed with df1 and df2 degrees of freedom. */
    public static double cdfF(double x, double df1, double df2) {
        if (!(df1 > 0) || !(df2 > 0)) {
            return Double.NaN;
        }
        return new FDistribution(NO_RNG, df1, df2).cumulativeProbability(x);
    }

    /** P(Z <= z) for Z standard normal. */
    public static double cdfStdNorm(double z) {
        return STD_NORMAL.cumulativeProbability(z);
    }

    /** P(T <= t) for T Student-t with df degrees of freedom. */
    public static double cdfT(double t, double df) {
        if (!(df > 0)) {
            return Double.NaN;
        }
        return new TDistribution(NO_RNG, df).cumulativeProbability(t);
    }
}
