/*
 * Keeps optional tree parameters for categorical and continuous targets on top of the data
 * context, and returns defaults for a type whose parameters were never set.
 */
package com.ibm.bi.predict.algorithms.tree;

import com.ibm.bi.predict.algorithms.tree.util.TreeParameters;
import com.ibm.bi.predict.data.DataContext;
import com.ibm.bi.predict.dataaccess.types.FieldType;

import java.util.Optional;

/**
 * Captures context details for Decision Trees, including the tree parameters for each target type.
 */
public class DecisionTreeContext extends DataContext
{
    /**
     * The tree builder reads this flag with a default of false; when it is true, each level's
     * nodes are split on a parallel stream.
     */
    public static final String USE_PARALLEL_PROCESSING = "useParallelProcessing";

    private Optional<TreeParameters> continuousParams = Optional.empty();
    private Optional<TreeParameters> categoricalParams = Optional.empty();

    public DecisionTreeContext setContinuousTreeParameters(TreeParameters params)
    {
        this.continuousParams = Optional.of(params);
        return this;
    }

    public DecisionTreeContext setCategoricalTreeParameters(TreeParameters params)
    {
        this.categoricalParams = Optional.of(params);
        return this;

    }
    public TreeParameters treeParametersForTargetType(FieldType targetType)
    {
        // Only CATEGORICAL takes this branch; every other type falls through to the continuous
        // parameters.
        if (targetType == FieldType.CATEGORICAL)
        {
            return categoricalParams.orElse(TreeParameters.categorical());
        }
        else
        {
            return continuousParams.orElse(TreeParameters.continuous());
        }
    }
}
