package com.ibm.bi.predict.math;

import com.ibm.bi.predict.utils.Tuple;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.ToDoubleFunction;
import java.util.stream.IntStream;

import org.apache.commons.math3.exception.MaxCountExceededException;
import org.apache.commons.math3.optim.InitialGuess;
import org.apache.commons.math3.optim.MaxEval;
import org.apache.commons.math3.optim.OptimizationData;
import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.SimpleBounds;
import org.apache.commons.math3.optim.SimpleValueChecker;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;
import org.apache.commons.math3.optim.nonlinear.scalar.MultivariateOptimizer;
import org.apache.commons.math3.optim.nonlinear.scalar.ObjectiveFunction;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.BOBYQAOptimizer;
import org.apache.commons.math3.optim.nonlinear.scalar.noderiv.CMAESOptimizer;
import org.apache.commons.math3.optim.univariate.BrentOptimizer;
import org.apache.commons.math3.optim.univariate.SearchInterval;
import org.apache.commons.math3.optim.univariate.UnivariateObjectiveFunction;
import org.apache.commons.math3.optim.univariate.UnivariateOptimizer;
import org.apache.commons.math3.optim.univariate.UnivariatePointValuePair;
import org.apache.commons.math3.random.Well19937c;

/**
 * Optimizer wrapper that makes it easier to deal with functions that
 * translate a double[] representation of parameters into a generic model
 * or other object.
 * @param <T> the object resulting from the translation
 */
public class Optimizer<T> {
    /** This represents the maximum amount of time that an optimizer should be allowed to run */
    private static final int MAX_OPTIMIZER_WAIT = 30000; // 30 seconds
    /** Enum representing a multivariate optimization method */
    public enum MultivariateMethod {
        BOBYQA,     // see BOBYQAOptimizer
        CMAES       // see CMAESOptimizer
    }

    /** The function that performs the scoring */
    private final ToDoubleFunction<T> scoreFunction;
    /** The function that translates the parameters into a model or other object */
    private final Function<double[],T> makeFunction;
    /** The optimization goal: MINIMIZE or MAXIMIZE */
    private final GoalType goal;
    /** The method to try for multivariate optimizations; BOBYQA or CMAES */
    private MultivariateMethod multiMethod;

    /**
     * Make a minimizing optimizer using the default multivariate optimizer method (CMAES)
     * @param makeFunction the function to translate parameters to objects
     * @param scoreFunction the function to score objects
     * @param <S> the type of object being optimized
     * @return the optimizer
     */
    public static <S> Optimizer<S> makeMinimizer(Function<double[],S> makeFunction,
                                                 ToDoubleFunction<S> scoreFunction) {
        return new Optimizer<>(scoreFunction, makeFunction, GoalType.MINIMIZE);
    }

    /**
     * Make a maximizing optimizer using the default multivariate optimizer method (CMAES)
     * @param makeFunction the function to translate parameters to objects
     * @param scoreFunction the function to score objects
     * @param <S> the type of object being optimized
     * @return the optimizer
     */
    public static <S> Optimizer<S> makeMaximizer(Function<double[], S> makeFunction,
                                                 ToDoubleFunction<S> scoreFunction) {
        return new Optimizer<>(scoreFunction, makeFunction, GoalType.MAXIMIZE);
    }

    /** The least allowable distinction between two values */
    private double requiredPrecision = 0.001;
    /** The lower bounds for each parameter */
    private double[] loBounds;
    /** The upper bounds for each parameter */
    private double[] hiBounds;
    /** The number of function evaluations that it took to find the solution */
    private int evaluations;
    /** The number of iterations required to arrive at the solution (not necessarily the same as number of evaluations) */
    private int iterations;

    /**
     * Internal constructor.
     * @param scoreFunction the function that scores the outputs of the makeFunction
     * @param makeFunction the function that translates the parameters into an object to be scored
     * @param goal the optimization goal: MINIMIZE or MAXIMIZE
     */
    public Optimizer(ToDoubleFunction<T> scoreFunction, Function<double[],T> makeFunction, GoalType goal) {
        // Every new optimizer starts on CMAES; switching to BOBYQA has to go through
        // multivariateMethod.
        this.scoreFunction = scoreFunction;
        this.makeFunction = makeFunction;
        this.goal = goal;
        this.multiMethod = MultivariateMethod.CMAES;
    }

    /**
     * Set the bounds for optimization.
     * @param loBounds the lower bounds
     * @param hiBounds the upper bounds
     * @return this optimizer for chained method calls
     */
    public Optimizer<T> bounds(double[] loBounds, double[] hiBounds) {
        // The arrays are kept by reference, so later edits by the caller change the box that run()
        // uses. One bound pair sends run() to the Brent line search, and two or more send it to
        // the multivariate path.
        this.loBounds = loBounds;
        this.hiBounds = hiBounds;
        if (this.loBounds == null || this.hiBounds == null) {
            throw new IllegalStateException("Bounds must not be null");
        }
        if (this.loBounds.length != this.hiBounds.length) {
            throw new IllegalStateException("Upper and lower bounds must match in length");
        }
        if (this.loBounds.length < 1) {
            throw new IllegalStateException("Must have at least one parameter to optimize over");
        }
        return this;
    }

    /**
     * Get the number of function evaluations required to obtain a solution.
     * This will be set after calling <code>run()</code>
     * @return the number of function evaluations
     */
    public int evaluations() {
        // Stays 0 until a run completes; after that it holds the count from the most recent
        // completed run.
        return evaluations;
    }

    /**
     * Get the number of iterations required to obtain a solution.
     * This will be set after calling <code>run()</code>
     * @return the number of iterations
     */
    public int iterations() {
        return iterations;
    }

    /**
     * Set the minimum distance required to distinguish between two potential optimum values.
     * @param requiredPrecision the required precision
     * @return this optimizer for chained method calls
     */
    public Optimizer<T> requiredPrecision(double requiredPrecision) {
        this.requiredPrecision = requiredPrecision;
        return this;
    }

    /**
     * Set the method for use in multivariate optimization.
     * @param method the method to use
     * @return this optimizer for chained method calls
     */
    public Optimizer<T> multivariateMethod(MultivariateMethod method) {
        this.multiMethod = method;
        return this;
    }

    /**
     * Run the optimization process to determine the best parameters.
     * <p/>
     * Solutions are time-limited to the value of <code>Optimizer.MAX_OPTIMIZER_WAIT</code>, after which it gives up and throws an {@link OptimizationError}.
     * @return a model or other object optimized against the scorer
     * @throws OptimizationError if anything goes wrong
     */
    public T run() throws OptimizationError {
        T result = null;
        if (loBounds == null || hiBounds == null) {
            throw new IllegalStateException("Must set lower and upper bounds before optimizing");
        }
        // The work runs on its own thread so the caller can stop waiting after MAX_OPTIMIZER_WAIT.
        // A fresh executor is made for each call and shut down in finally.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<T> future = executor.submit(() -> {
            if (loBounds.length == 1) {
                return optimizeUnivariate();
            } else {
                return optimizeMultivariate();
            }
        });
              
        try {
            // Waits at most 30000 ms. Future.get also makes the worker's writes to evaluations and
            // iterations visible to this thread.
            result = future.get(MAX_OPTIMIZER_WAIT, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            throw new OptimizationError("Timed out waiting for optimizer", te);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new OptimizationError("Interrupted", e);
        } catch (ExecutionException e) {
            // An OptimizationError raised inside the worker is rethrown as it is, so its message
            // is not buried under a second wrapper; anything else is wrapped.
            if (e.getCause() instanceof OptimizationError) {
                throw (OptimizationError) e.getCause();
            } else {
                throw new OptimizationError("Execution Exception", e);
            }
        }
        finally {
            // shutdownNow requests interruption of a worker that is still running after a timeout.
            executor.shutdownNow();
        }
        
        return result;
    }
    
    /**
     * Defer the optimization of the multivariate case to the appropriate commons-math class. 
     * This method initializes an initial point, in which all values are the midpoint between their respective bounds,
     * and passes it to the Optimizer.
     * @throws OptimizationError if anything goes wrong
     */
    private T optimizeMultivariate() throws OptimizationError {
        // Start at the centre of the box: lo {0, 10} and hi {2, 20} give {1, 15}.
        double[] initial = IntStream.range(0, loBounds.length).mapToDouble(i -> (loBounds[i] + hiBounds[i]) / 2).toArray();
        try {
            Tuple<MultivariateOptimizer,PointValuePair> result;
            if (multiMethod == MultivariateMethod.BOBYQA) {
                result = makeBOBYQAOptimizer(initial);
            } else {
                result = makeCMAESOptimizer(initial);
            }
            evaluations = result._1.getEvaluations();
            iterations = result._1.getIterations();
            // makeFunction runs once more on the best point, and that call is not included in
            // evaluations.
            return makeFunction.apply(result._2.getPoint());
        } catch (MaxCountExceededException e) {
            // Going past MaxEval raises TooManyEvaluationsException, which is a
            // MaxCountExceededException, so it is caught here.
            throw new OptimizationError("Multivariate optimizer could not optimize within required number of iterations", e);
        } catch (IllegalArgumentException e) {
            throw new OptimizationError("Bad parameter set in the multivariate optimizer", e);
        } catch (Exception e) {
            throw new OptimizationError("Multivariate optimizer experienced an unknown error", e);
        }
    }

    /**
     * Make a BOBYQA Optimizer
     * @param initial the initial point
     * @return the optimizer and the optimum it found
     */
    private Tuple<MultivariateOptimizer,PointValuePair> makeBOBYQAOptimizer(double[] initial) {
        // Squared diagonal of the bounding box; half its root is the initial trust-region radius.
        // For lo {0, 0} and hi {3, 4}: 9 + 16 = 25, so the radius is 2.5.
        double diam2 = IntStream.range(0,loBounds.length)
                .mapToDouble(i->hiBounds[i]-loBounds[i])
                .map(x->x*x)
                .sum();
        // the BOBYQA optimizer requires interpolation points to be between loBounds.length+2 and (loBounds.length+1)*(loBounds.length+2)/2
        // use 2*loBounds.length+1
        int interpolationPoints = 2*initial.length+1;
        // 2n+1 always fits the allowed range here because this path only sees n of at least 2: for
        // n = 2 it is 5, within [4, 6]. BOBYQA stops once the trust-region radius reaches
        // requiredPrecision.
        MultivariateOptimizer optimizer = new BOBYQAOptimizer(interpolationPoints, Math.sqrt(diam2) / 2, requiredPrecision);
        // At most 1000 objective calls, and each one builds an object with makeFunction and then
        // scores it. SimpleBounds keeps every trial point inside the box.
        PointValuePair optimum = optimizer.optimize(
                new ObjectiveFunction(array -> scoreFunction.applyAsDouble(makeFunction.apply(array))),
                new MaxEval(1000),
                new InitialGuess(initial),
                new SimpleBounds(loBounds, hiBounds),
                goal);
        return new Tuple<>(optimizer, optimum);
    }

    /**
     * Make a CMA-ES Optimizer
     * @param initial the initial point
     * @return the optimizer and the optimum it found
     */
    private Tuple<MultivariateOptimizer,PointValuePair> makeCMAESOptimizer(double[] initial) {
        final int N = loBounds.length;
        // The initial step size for each parameter is half its range, so one sigma from the
        // midpoint reaches either bound.
        double[] sigma = IntStream.range(0,N)
                .mapToDouble(i->(hiBounds[i]-loBounds[i])/2)
                .toArray();
        // The population grows with the log of the dimension: N = 2 gives 4 + round(2.08) = 6, and
        // N = 10 gives 4 + round(6.91) = 11.
        int population = (int)(4 + Math.round(3 * Math.log(N)));
        // Arguments in order: at most 1000 iterations, stop fitness 0, active CMA on, no
        // diagonal-only iterations, no feasibility checks, a fixed-seed generator so the same
        // inputs give the same result, no statistics, and convergence once successive values
        // differ by at most requiredPrecision.
        MultivariateOptimizer optimizer = new CMAESOptimizer(
                1000,
                0.0,
                true,
                0,
                0,
                new Well19937c(13),
                false,
                new SimpleValueChecker(0.0, requiredPrecision));
        PointValuePair optimum = optimizer.optimize(
                new ObjectiveFunction(array -> scoreFunction.applyAsDouble(makeFunction.apply(array))),
                new MaxEval(1000),
                new InitialGuess(initial),
                new SimpleBounds(loBounds, hiBounds),
                new CMAESOptimizer.PopulationSize(population),
                new CMAESOptimizer.Sigma(sigma),
                goal
        );
        return new Tuple<>(optimizer, optimum);
    }

    /**
     * Defer optimization of a single-parameter model to a univariate optimizer.
     * @throws OptimizationError if anything goes wrong
     */
    private T optimizeUnivariate() throws OptimizationError {
        // Relative tolerance 1e-10 and absolute tolerance half of requiredPrecision.
        // requiredPrecision must be positive, since BrentOptimizer rejects an absolute tolerance
        // that is not.
        UnivariateOptimizer optimizer = new BrentOptimizer(1e-10, requiredPrecision / 2);
        try {
            // Only 100 evaluations here, against 1000 in the multivariate case; the search stays
            // within [loBounds[0], hiBounds[0]].
            UnivariatePointValuePair optimum = optimizer.optimize(
                new UnivariateObjectiveFunction(v->scoreFunction.applyAsDouble(makeFunction.apply(new double[]{v}))),
                new MaxEval(100),
                new SearchInterval(loBounds[0], hiBounds[0]),
                goal);
            evaluations = optimizer.getEvaluations();
            iterations = optimizer.getIterations();
            // The optimum point is turned into the result with one extra makeFunction call.
            return makeFunction.apply(new double[]{optimum.getPoint()});
        } catch (MaxCountExceededException e) {
            throw new OptimizationError("Univariate optimizer could not optimize within required number of iterations", e);
        } catch (IllegalArgumentException e) {
            throw new OptimizationError("Bad parameter set in the univariate optimizer", e);
        } catch (Exception e) {
            throw new OptimizationError("Univariate optimizer experienced an unknown error", e);
        }
    }

}
