package com.ibm.bi.predict.explore.nlt.math;

import com.ibm.bi.predict.math.NumericUtils;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.math3.analysis.polynomials.PolynomialFunction;
import org.apache.commons.math3.analysis.solvers.LaguerreSolver;
import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.exception.NoDataException;

/**
 * In mathematics, the critical points for a function of a real variable are any values in the domain of the function
 * where the function is either not differentiable or its derivative is 0 or undefined.
 * 
 */

public class CriticalPointsFinder {
    
    private final static Logger LOGGER = PredictLoggerFactory.getLogger(CriticalPointsFinder.class);
    
    /**
     * Coefficients go in ascending order of power, constant first. For {0, -2, 1}, x^2 - 2x has
     * derivative 2x - 2 with root x=1. That gives one MIN point at (1, -1). The result is empty
     * when there are no real roots.
     */
    public List<CriticalPoint> findExtrema(double[] coefficients, int columnIndex, String explanatoryName) {

        List<CriticalPoint> results = new ArrayList<CriticalPoint>();

        // NoDataException is caught below, so an empty coefficient array yields an empty list
        // rather than an error.
        try {   
            // Define a function
            PolynomialFunction poly = new PolynomialFunction(coefficients);
            // Differentiate function
            PolynomialFunction derivative = poly.polynomialDerivative();
            // Find roots of derivative of function. The roots correspond to extrema
            double coeffs[] = derivative.getCoefficients();
    
            LaguerreSolver solver = new LaguerreSolver();
            
            // Find all complex extrema
            Complex[] extremaXs = solver.solveAllComplex(coeffs, 0);
            
            for (Complex extremaX : extremaXs) {
                
                // We are interested only in real solutions
                double i = extremaX.getImaginary();
                // A root counts as real when its imaginary part is zero within the NumericUtils
                // tolerance. Only the real part is kept.
                if (NumericUtils.equals(i, 0.0)) {
                    CriticalPoint ex = buildExtrema(poly, extremaX, columnIndex, explanatoryName);
                    if (ex != null) {
                        results.add(ex);
                    } else {
                        LOGGER.debug("found stationary point that is not an extremum");
                    }
                } else {
                    LOGGER.debug("found imaginary result");
                }
            }
        } catch (NoDataException e) {
            // poly does not have any coefficients, oh well, no critical points
            LOGGER.debug("No solutions found by solver", e);
        }

        return results;
    }

    private CriticalPoint buildExtrema(PolynomialFunction poly, Complex extremaX, int columnIndex, String explanatoryName) {
        CriticalPoint ex;

        double x = extremaX.getReal();
        double y = poly.value(x);
        
        CriticalPoint.CriticalPointType direction;
        // The type is decided by the first higher derivative that is non-zero at x. An even order
        // with a positive value gives MIN and a negative value gives MAX. For x^2 at 0 the second
        // derivative is 2 > 0, giving MIN. An odd order (x^3 at 0) is not an extremum, so null is returned.
        PolynomialFunction d = poly.polynomialDerivative();
        for (int order = 2; ; order++) {
            d = d.polynomialDerivative();
            double v = d.value(x);
            if (!NumericUtils.equals(v, 0.0)) {
                if (order % 2 != 0) {
                    return null;
                }
                direction = v > 0 ? CriticalPoint.CriticalPointType.MIN : CriticalPoint.CriticalPointType.MAX;
                break;
            }
            if (d.degree() == 0) {
                return null;
            }
        }
        
        ex = new CriticalPoint(x, y, direction, columnIndex, explanatoryName);
        
        return ex;
    }
}
