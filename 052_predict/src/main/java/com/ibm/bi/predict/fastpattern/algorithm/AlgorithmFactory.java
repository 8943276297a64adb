/*
 * Maps each AlgorithmType to its Algorithm subclass and builds instances by reflection. The
 * constructor fills an EnumMap with the three known classes. getAlgorithm looks up the class for
 * the requested type, finds its constructor taking DataPrep, FastPatternContext and List, and
 * calls it with the caller's arguments. Any failure during lookup or construction is logged as a
 * warning and returned as an empty Optional instead of being thrown.
 */
package com.ibm.bi.predict.fastpattern.algorithm;

import com.ibm.bi.predict.data.DataPrep;
import com.ibm.bi.predict.fastpattern.FastPatternContext;
import com.ibm.bi.predict.fastpattern.chaid.TreeAlgorithm;
import com.ibm.bi.predict.fastpattern.keydrivers.KeyDriver;
import com.ibm.bi.predict.fastpattern.keydrivers.OneWayKeyDriver;
import com.ibm.bi.predict.fastpattern.keydrivers.OneWayKeyDriverAlgorithm;
import com.ibm.bi.predict.fastpattern.keydrivers.TwoWayKeyDriverAlgorithm;
import com.ibm.bi.predict.result.ExecutionResult;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.lang.reflect.Constructor;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class AlgorithmFactory {
    
    private static final Logger LOG = PredictLoggerFactory.getLogger(AlgorithmFactory.class);
    /**
     * Filled once in the constructor. A type with no entry makes get return null, and the
     * NullPointerException that follows is caught below like any other failure.
     */
    private Map<AlgorithmType, Class<? extends Algorithm<? extends ExecutionResult<List<KeyDriver>>>>> algorithms;
    
    public AlgorithmFactory() {
        algorithms = new EnumMap<>(AlgorithmType.class);
        algorithms.put(AlgorithmType.ONE_WAY_KEY_DRIVERS, OneWayKeyDriverAlgorithm.class);
        algorithms.put(AlgorithmType.TWO_WAY_KEY_DRIVERS, TwoWayKeyDriverAlgorithm.class);
        algorithms.put(AlgorithmType.TREE, TreeAlgorithm.class);
    }
    
    /**
     * Create and return an {@link Algorithm} that can run on the supplied {@link DataPrep}.
     * 
     * @param algorithmType The enum type of algorithm to run
     * @param dataPrep The data
     * @param context The context
     * @param oneway For algorithms that use the one-way key drivers
     * @return An algorithm that is ready get computed
     */
    public Optional<Algorithm<? extends ExecutionResult<List<KeyDriver>>>> getAlgorithm(AlgorithmType algorithmType,
                                                                                        DataPrep dataPrep,
                                                                                        FastPatternContext context,
                                                                                        List<OneWayKeyDriver> oneway) {
        try {
            // The declared constructor must match (DataPrep, FastPatternContext, List) exactly; a
            // subclass without it raises NoSuchMethodException, which ends in an empty result.
            Constructor<? extends Algorithm<? extends ExecutionResult<List<KeyDriver>>>> algorithm =
                    algorithms.get(algorithmType).getDeclaredConstructor(DataPrep.class,
                                                                         FastPatternContext.class, List.class);
            // An exception thrown inside the subclass constructor arrives wrapped in
            // InvocationTargetException and is handled the same way, for example TreeAlgorithm
            // reading the first entry of an empty one-way list.
            Algorithm<? extends ExecutionResult<List<KeyDriver>>> instance = algorithm.newInstance(dataPrep, context,
                                                                                                   oneway);
            return Optional.of(instance);
        } catch (Exception e) {
            LOG.warn(String.format("Could not generate algorithm for %s due to error: %s", algorithmType, e));
            return Optional.empty();
        }
    }

}
