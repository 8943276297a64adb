package com.ibm.bi.predict.fastpattern.visrecommender;

import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.explore.visrecommender.VisRecommender;
import com.ibm.bi.predict.fastpattern.keydrivers.KeyDriver;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.util.List;
import java.util.Locale;

/**
 * <code>FPDVisRecommender</code> is the key driver to visualization (chart)
 * recommendation engine
 */
public class FPDVisRecommender
{
    private static final Logger LOGGER = PredictLoggerFactory.getLogger(FPDVisRecommender.class);

    private final VisRecommender recommender;

    /**
     * Creates the recommender from the metadata of the data fields taking part
     * in this key driver analysis.
     * 
     * @param fieldInfo an ordered list of data fields metadata
     * @param locale the locale handed to the underlying visualization recommender
     */
    public FPDVisRecommender(List<DataColumn.ColumnMeta> fieldInfo, Locale locale)
    {
        recommender = new VisRecommender(fieldInfo, locale);
    }

    /**
     * Adds visualization recommendations to each of the given drivers.
     *  
     * @param drivers A List of key drivers of type {@link KeyDriver}
     */
    public void process(List<KeyDriver> drivers)
    {
        // A malformed driver is skipped with a warning rather than stopping the loop, so the
        // remaining drivers are still processed.
        for (KeyDriver d : drivers)
        {
            process(d);
        }
    }

    /**
     * Adds visualization recommendations to the driver according to its type.
     * Drivers of other types are left unchanged.
     * 
     * @param driver A key driver of type {@link KeyDriver}
     */
    public void process(KeyDriver driver)
    {
        // Only the three listed types get recommendations; any other type falls through untouched,
        // and a null type throws NullPointerException from the enum switch.
        switch (driver.getType())
        {
        case ONE_WAY:
            processOneWay(driver);
            break;
        case TWO_WAY:
            processTwoWay(driver);
            break;
        case TREE:
            processTree(driver);
            break;
        }
    }

    // Create visualization recommendations for a one-way driver
    private void processOneWay(KeyDriver driver)
    {
        String[] inputs = driver.getFieldIds();
        // A one-way recommendation needs exactly one input field, so any other count is only
        // logged and the driver gets no recommendations.
        if (inputs.length != 1)
        {
            LOGGER.warn("VISREC: Got one-way key driver with " + inputs.length + " inputs"); //$NON-NLS-1$
        }
        else
        {
            driver.addVisRecommendations(recommender.oneway(driver.getTargetId(), inputs[0]));
        }
    }

    // Create visualization recommendations for a two-way driver
    private void processTwoWay(KeyDriver driver)
    {
        String[] inputs = driver.getFieldIds();
        // Exactly two inputs are required; they reach the recommender in the driver's own field
        // order.
        if (inputs.length != 2)
        {
            LOGGER.warn("VISREC: Got two-way driver with " + inputs.length + " inputs"); //$NON-NLS-1$
        }
        else
        {
            driver.addVisRecommendations(recommender.twoway(driver.getTargetId(), inputs[0], inputs[1]));
        }
    }

    // Create visualization recommendations for a tree-based driver
    private void processTree(KeyDriver driver)
    {
        String[] inputs = driver.getFieldIds();
        // A tree driver may have any nonzero number of inputs, and the whole array is passed
        // through.
        if (inputs.length == 0)
        {
            LOGGER.warn("VISREC: Got tree driver with no inputs"); //$NON-NLS-1$
        }
        else
        {
            driver.addVisRecommendations(recommender.tree(driver.getTargetId(), inputs));
        }
    }
}
