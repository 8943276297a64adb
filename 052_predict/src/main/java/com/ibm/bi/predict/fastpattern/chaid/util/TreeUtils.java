/*
 * Builds a decision-tree context from the fast-pattern settings by copying across the
 * parallel-processing flag and the continuous and categorical tree parameters.
 */
package com.ibm.bi.predict.fastpattern.chaid.util;

import com.ibm.bi.predict.algorithms.tree.DecisionTreeContext;
import com.ibm.bi.predict.fastpattern.FastPatternContext;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

public class TreeUtils {

    private static final Logger LOG = PredictLoggerFactory.getLogger(TreeUtils.class);

    /**
     * Creates a {@link DecisionTreeContext} from a {@link FastPatternContext}
     *
     * @param context {@link FastPatternContext}
     * @return {@link DecisionTreeContext}
     */
    public static DecisionTreeContext decisionTreeContext(FastPatternContext context) {
        DecisionTreeContext treeContext = new DecisionTreeContext();
        // Read under the fpd.config key with default false, and stored under the plain
        // useParallelProcessing key.
        treeContext.setValue("useParallelProcessing", context.getBoolean("fpd.config.useParallelProcessing", false));
        // Returns whatever the chained setter returns, after both parameter sets are applied.
        return treeContext.setContinuousTreeParameters(context.getContinuousTreeParameters())
                .setCategoricalTreeParameters(context.getCategoricalTreeParameters());
    }

}
