package com.ibm.bi.predict.algorithms.forecasting.es;

import com.ibm.bi.predict.algorithms.forecasting.AutoCorrelationFunction;
import com.ibm.bi.predict.algorithms.forecasting.exception.ForecastingNoModelException;
import com.ibm.bi.predict.exceptions.UnsuitableModelException;
import com.ibm.bi.predict.math.Optimizer;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Fit Exponential Smoothing model on univariate time series data.
 *
 */
public class ExponentialSmoothing {

    private static final Logger LOG = PredictLoggerFactory.getLogger(ExponentialSmoothing.class);

    /** Number of periodicity to consider during detection */
    private static final int MAX_PERIODS_TO_CONSIDER = 8;

    /** Maximum number of ACF items to calculate. */
    private static final int MAX_ACF_VALUES_TO_CALCULATE = 10000;

    /** What fraction of the bias to subtract * some power of i (lag) */
    private static final double BIAS_FRACTION_FOR_LONGEST_LAG = 0.01;

    /**
     * If true, simulate problems fitting. Use this in tests to change behavior.
     */
    private static boolean SIMULATE_FAILED_FITTING = false;
    
    /**
     * Method current being optimized
     */
    protected final ESMethod method;
    
    /**
     * Seasonal period or 0 for non-seasonal algorithms
     */
    protected final int period;
    
    
    /* -------- FITTING ALGORITHMS -------- */

    /**
     * Fit an Exponential Smoothing model that minimizes mean absolute error for the 1-step ahead forecasts
     * @param y the data under consideration
     * @return The exponential smoothing fit
     */
    public static ESFit fit(final double[] y) {
        // A null method means searching across all methods rather than fitting one.
        return fit(y, null, PeriodSelection.unknown());
    }

    /**
     * Fit an Exponential Smoothing model that minimizes mean absolute error for the 1-step ahead forecasts
     * @param y the data under consideration
     * @param method the model to fit
     * @return The exponential smoothing fit
     */
    public static ESFit fit(final double[] y, ESMethod method) {
        if (method == null) {
            throw new NullPointerException("Method must be defined if requested");
        }
        return fit(y, method, PeriodSelection.unknown());
    }

    /**
     * Fit an Exponential Smoothing model that minimizes mean absolute error for the 1-step ahead forecasts
     * @param y the data under consideration
     * @param period the period selection
     * @return The exponential smoothing fit
     */
    public static ESFit fit(final double[] y, PeriodSelection period) {
        return fit(y, null, period);
    }

    /**
     * Fit an Exponential Smoothing model that minimizes mean absolute error for the 1-step ahead forecasts
     * @param y the data under consideration
     * @param period the known period for seasonality (0 for non-seasonal)
     * @return The exponential smoothing fit
     */
    public static ESFit fit(final double[] y, int period) {
        return fit(y, null, PeriodSelection.knownPeriod(period));
    }

    /**
     * Fit an Exponential Smoothing model that minimizes mean absolute error for the 1-step ahead forecasts
     * @param y the data under consideration
     * @param method the model to fit
     * @param period the known period for seasonality (0 for non-seasonal)
     * @return The exponential smoothing fit
     */
    public static ESFit fit(final double[] y, ESMethod method, int period) {
        if (method == null) {
            throw new NullPointerException("Method must be defined if requested");
        }
        return fit(y, method, PeriodSelection.knownPeriod(period));
    }

    /**
     * Fit an Exponential Smoothing model that minimizes mean absolute error for the 1-step ahead forecasts
     * @param y the data under consideration
     * @param method the model to fit
     * @param periodSelection the period selection
     * @return The exponential smoothing fit
     */
    public static ESFit fit(final double[] y, ESMethod method, PeriodSelection periodSelection) {

    	final int period;
        if (periodSelection.hasDefinedPeriod()) {
            period = periodSelection.definedPeriod();
        } else {
        	// Detect seasonality
        	period = findPeriodicity(y, MAX_ACF_VALUES_TO_CALCULATE, MAX_PERIODS_TO_CONSIDER, periodSelection.timeCycleLength());
		}
        
        ESFit fit;
		long start = System.currentTimeMillis();
		if (method == null) {
			// Find and return the best model that we should fit to the data
			fit = findBestModel(y, period);
			LOG.debug(() -> "Best fit searching across models is: " + fit);
		} else {
			// Fit and optimize this (given) model
			fit = optimizeModel(y, period, method);
			LOG.debug(() -> "Fitted Model: " + fit);
		}
		LOG.debug(() -> "Fit ran in " + (System.currentTimeMillis() - start) + "ms");

		// Only the single-method path can yield null here; the model search throws on its own.
		if (fit == null) {
			throw new ForecastingNoModelException("Optimizer did not find models suitable for forecasting");
		} else {
			return fit;
		}
    }
  

    /**
     * Fit detect the most likely value of the period / seasonality.
     * This returns 1 for known non-seasonal data.
     * @param y     Input data
     * @param maxACFValuesToCalculate  Maximum number of ACF items to calculate
     * @param maxPeriodsToConsider     Maximum number of seasonalities to search over
     * @param timeCycleLength Given period length based on time
     * @return  the most likely value of the period
     */
    public static int findPeriodicity(final double[] y, int maxACFValuesToCalculate, int maxPeriodsToConsider, final Integer timeCycleLength) {

        // Calculate autocorrelation function of y
        final int max = Math.min((y.length / 2) + 1, maxACFValuesToCalculate);
        final AutoCorrelationFunction acf = AutoCorrelationFunction.calculateOnDetrendedSeries(y, max);
        
        // Examine all local maximums in y along with actual peak
        List<Integer> potentialPeriods = findBestLags(acf, maxPeriodsToConsider);

        // Fast, inaccurate model (estimate), for use in detecting seasonal period.
        final ESMethod fitPeriodMethod = ESMethod.make(
        		ESMethod.Trend.ADDITIVE,
        		ESMethod.Seasonality.ADDITIVE);

	 	// Add given period length based on time to list of potential periods
	 	modifyCandidatePeriods(potentialPeriods, timeCycleLength);
	 	
	 	// Fit methods with each of the potential periods
	 	ESFit best = potentialPeriods.stream()
	 			.filter(p -> ESModelArrays.validPeriod(p, y.length))
	 			.map(p -> optimizeModel(y, p, fitPeriodMethod))
				.filter(Objects::nonNull)
				.peek(model -> LOG.debug(() -> String.format("Period = %d, AIC = %5.3f for %s",
						model.parameters().m, model.diagnostics().AIC(), model.toString())))
				.min(ExponentialSmoothing::periodicityComparison)
				.orElse(null);
		
	 	if (best == null) {
	 		LOG.debug("No potential periodicity detected");
	 	    return 1;
	 	} else {
	 	    int period = best.parameters().m;
	 	    String lagsStr = potentialPeriods.toString();
	 	    LOG.debug(() -> "Best periodicity = " + period + " for model = " + best + " (considered " + lagsStr + ")");
	 	    return period;
	 	}
    }
	
	private static List<Integer> findBestLags(AutoCorrelationFunction acf, int maxPeriodsToConsider) {
        double[] values = acf.acf();
        int N = values.length;
        
        double[] score = new double[N];
        double max = 0.0;
        
        // Lags 0 and 1 are never candidates, and the last lag is skipped because it has no right
        // neighbour.
        for (int i = 2; i < N - 1; i++) {
            // Peak sharpness relative to both neighbours, e.g. values 0.2, 0.6, 0.3 give 1.2 - 0.2
            // - 0.3 = 0.7.
            score[i] = values[i] * 2.0 - values[i - 1] - values[i + 1];
            max = Math.max(score[i], max);
        }
        
        for (int i = 2; i < N - 1; i++) {
            // Penalty grows linearly with lag up to 1% of the top score at lag N, so near-ties
            // favour shorter periods. max starts at 0, so the penalty is never negative.
            score[i] -= max * BIAS_FRACTION_FOR_LONGEST_LAG * (double) i / (double) N;
        }
        
        // Keeps only positive scores, best first, at most maxPeriodsToConsider lags.
        return IntStream.range(2, N-1)
                .filter(i -> score[i] > 0)
                .boxed()
                .sorted(Comparator.comparingDouble(i -> -score[i.intValue()]))
                .limit(maxPeriodsToConsider)
                .collect(Collectors.toList());
	}

	private static boolean shouldTryLogTransform(double from[]) {
		return false;
    }

    private static ESFit findBestModel(final double[] y, final int period) {
        final Map<ESMethod, ESDiagnostics> fittedModels = new HashMap<>();
        AtomicInteger allModels = new AtomicInteger(0);
        AtomicInteger returnedModels = new AtomicInteger(0);
        final boolean allowMultiplicative = !skipMultiplicativeModels(y);

		ESFit best = ESMethod.values().stream()
				.filter(m -> period > 1 || !m.hasSeasonality())
				.filter(m -> m.seasonality() != ESMethod.Seasonality.MULTIPLICATIVE || allowMultiplicative)
				.filter(m -> !m.usesLogTransform() || shouldTryLogTransform(y))
				.map((m) -> {
					allModels.getAndIncrement();
					return optimizeModel(y, period, m);
				})
				.filter(Objects::nonNull)
				.map(f -> {
					fittedModels.put(f.method(), f.diagnostics());
					returnedModels.getAndIncrement();
					return f;
				})
				.peek(model -> LOG.debug(() -> String.format("AIC = %5.3f for %s",
						model.diagnostics().AIC(), model.toString())))
				.min(ExponentialSmoothing::modelComparison).orElseThrow(() ->
	                  new ForecastingNoModelException("No model returned from optimizer")
	           );
		if(!allowMultiplicative) {
			best.setRestrictedModels(true);
		}
		// Fewer fits than attempts means some method failed; the error flag is set on the winner.
		if(returnedModels.get() < allModels.get()) {
			LOG.warn(() -> String.format( "One or more models were not returned by the Optimizer"));
			best.setOptimizeError();
		}

		return best.setFittedDiagnostics(fittedModels);
	}

	private static boolean skipMultiplicativeModels(double[] y) {
		int sign = (int)Math.signum(y[0]);
		
		// A zero first value, or any later zero or sign change, rules out multiplicative models.
		if(sign == 0) {
			return true;
		}
		for(int i=1; i<y.length; i++) {
			int signi = (int)Math.signum(y[i]);
			if(sign != signi) {
			    return true;
			}
		}
		// Same sign of all points, So allow multiplicative model
		return false;
	}

	/**
     * Optimize a model to fit series
     * @param y      Input data
     * @param period Seasonal period
     * @param method Method to optimize
     * @return the best model fit for method. If optimization fails
     * the returned value will be null.
     */
    private static ESFit optimizeModel(double[] y, int period, ESMethod method) {
    	return new ExponentialSmoothing(method, period).optimize(y);
    }

    /**
     * Array layout is alpha, then beta if trended, gamma if seasonal, phi if damped; it must line
     * up with method.loBounds and method.hiBounds.
     */
    protected ESParameters arrayToParams(double[] params) {
        int index = 0;
        
        double alpha = params[index];
        index++;
        
        double beta = Double.NaN;
        if (method.hasTrend()) {
            beta = params[index];
            index++;
        }
        
        double gamma = Double.NaN;
        if (method.hasSeasonality()) {
        	gamma = params[index];
            index++;
        }
        
        double phi = Double.NaN;
        if (method.trend == ESMethod.Trend.ADDITIVE_DAMPED) {
            phi = params[index];
        }
        
        return new ESParameters(alpha, beta, gamma, phi, period);
    }

    /**
     * Optimize Exponential Smoothing model on series
     * @param y input data
     * @param l0 initial level
     * @param b0 initials slope
     * @param s0 initial seasonality
     * @return the fitted model. If optimization fails the
     *         returned model will be null.
     */
    protected ESFit optimizeWithInitialValues(final double[] y, final double l0, final double b0, final double[] s0) {

    	Function<double[], ESFit> paramArrayToFit = array -> {
            try {
				// An unsuitable model yields null for this parameter vector instead of aborting
				// the optimization.
				return new ESFit(method, arrayToParams(array), y, l0, b0, s0);
			} catch (UnsuitableModelException e) {
				LOG.warn(e.getMessage());
				return null;
			}
        };
        return optimizeBestFit(paramArrayToFit);
    }
    
    /**
     * Optimize Exponential Smoothing model on series
     * @param y input data
     * @return  the fitted model. If optimization fails the
     *          returned model will be null.
     */
    protected ESFit optimize(final double[] y) {

    	Function<double[], ESFit> paramArrayToFit = array -> {
            try {
        		final ESParameters params = arrayToParams(array);
				return new ESFit(method, params, y);
			} catch (UnsuitableModelException e) {
				LOG.warn(e.getMessage());
				return null;
			}
        };
        return optimizeBestFit(paramArrayToFit);
    }

    private ESFit optimizeBestFit(Function<double[], ESFit> paramArrayToFit) {
        // Test hook: every fit is reported as failed.
        if (SIMULATE_FAILED_FITTING) {
            return null;    // fitting failed
        }
    	
		Optimizer<ESFit> optimizer = Optimizer
				.makeMinimizer(paramArrayToFit, ExponentialSmoothing::fitError).bounds(method.loBounds, method.hiBounds)
				.multivariateMethod(Optimizer.MultivariateMethod.BOBYQA).requiredPrecision(1E-5);

        ESFit bestModel = null;
        
        // Any optimizer exception becomes a null result, which callers filter out or report.
        try {
            bestModel = optimizer.run();
        } catch (Exception e) {
        	LOG.warn(() -> String.format("Optimization of model %s to converge", method.toString()), e);
        }
        
        return bestModel;
	}

	/* -------- FITTING ERROR METRICS -------- */

	/**
     * Calculate the pseudo fitting error between the model prediction and the input series
     * for in-sample predictions.
     * @param fit Model under consideration
     * @return sum of absolute errors on the data points, plus a tiny penalty on the parameters
     */
	public static double fitError(ESFit fit) {
        double sum = 0.0;
        for (int i = 0; i<fit.rowCount(); i++) {
            // Sums one-step-ahead absolute errors on the transformed scale.
            sum += Math.abs(fit.transformedHistorical(i, 1) - fit.transformedY(i));
        }
        ESParameters p = fit.parameters();
        // The tiny term rises with each parameter, so among near-equal fits smaller values win,
        // e.g. alpha 0.2 adds -8E-11; NaN parameters are skipped.
        final double DELTA = 1E-10;
        sum += DELTA * (p.alpha - 1.0f);
        if (!Double.isNaN(p.beta)) sum += DELTA * (p.beta - 1.0f);
        if (!Double.isNaN(p.gamma)) sum += DELTA * (p.gamma - 1.0f);
        if (!Double.isNaN(p.phi)) sum += DELTA * (p.phi - 1.0f);

        return sum;
    }

	public static int modelComparison(ESFit a, ESFit b) {
		// Lower AIC sorts first, so min picks it.
		return Double.compare(a.AIC(), b.AIC());
	}
    
    public static int periodicityComparison(ESFit a, ESFit b) {
		return Double.compare(a.AIC(), b.AIC());
    }
    
    protected ExponentialSmoothing(final ESMethod method, final int period) {
        this.method = method;
        this.period = period;
    }
    
 // Methods to support out of sample testing
    static double maeNaive(double[] data) {
		// Mean absolute one-step change, used to scale forecast errors; NaN with fewer than two
		// points.
		return IntStream.range(1, data.length).mapToDouble(i -> Math.abs(data[i]-data[i-1])).average().orElse(Float.NaN);
	}
    
	static double[] appendPartialTestDataToTrainingData(int i, double[] train, double[] test) {
		// Appends the first i test points; i=0 gives a plain copy of the training data.
		double[] data = Arrays.copyOf(train, train.length + i);
		System.arraycopy(test, 0, data, train.length, i);
		return data;
	}
	
	public static double maseRepeated(double[] test, ESFit fit) {
		
		if(fit==null) {
		    return Float.NaN;
		}
		final double[] train = fit.getY();
		final double naiveMAE = maeNaive(train);
		
		// Uses at most 50 test points; each refits on training plus the first k test points and
		// scales the one-step error by the naive MAE. Empty test data throws.
		return IntStream.range(0, Math.min(50, test.length))
							.mapToDouble(k -> extendTrainingData(test, fit, train, naiveMAE, k))
							.average().orElseThrow(() -> new IllegalStateException("No test data."));
	}

	private static double extendTrainingData(double[] test, ESFit fit, double[] train, double naiveMAE, int k) {
		final double[] extendedData = appendPartialTestDataToTrainingData(k, train, test);
		final ESFit extendedFit = fit(extendedData, fit.method(), fit.period());
		return Math.abs(extendedFit.forecast(1) - test[k]) / naiveMAE;
	}
	
	public static double fractionOutsideCI(ESFit fit, double[] test, double ci_level) {

		if (test.length==0) {
			throw new IllegalStateException("No test data.");
		} else if (fit == null) {
		    return Float.NaN;
		}
		
		// Share of test points outside the interval at horizon k+1.
		return (double) IntStream.range(0, test.length)
				.filter(k -> !fit.forecastConfidence(k + 1, ci_level).contains(test[k]))
				.count() / test.length;
		
	}
	
	static void modifyCandidatePeriods(List<Integer> model, Integer timeCycleLength) {

		// Null, non-positive or already listed cycle lengths are ignored.
		if( timeCycleLength != null 
		&&  timeCycleLength > 0
		&& !model.contains(timeCycleLength)) {
			model.add(timeCycleLength);
		}

	}

}
