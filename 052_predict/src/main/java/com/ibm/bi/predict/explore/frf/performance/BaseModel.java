/*
 * Loads two serialized decision trees from classpath JSON resources at construction, one for
 * queries on a known provider and one for an unknown provider. confidenceForYes picks a tree from
 * the query's "provider" value and walks it to a leaf using the aggregated field values. It then
 * returns the leaf's "Yes" frequency divided by the leaf's row count. Both trees are loaded
 * eagerly, so malformed resource JSON makes the constructor throw FastPatternException.
 */
package com.ibm.bi.predict.explore.frf.performance;

import com.ibm.bi.predict.algorithms.tree.DecisionTree;
import com.ibm.bi.predict.algorithms.tree.NodeContent;
import com.ibm.bi.predict.data.DataColumn;
import com.ibm.bi.predict.explore.frf.datamodel.DatabaseProvider;
import com.ibm.bi.predict.fastpattern.chaid.serialize.TreeDeserializer;
import com.ibm.bi.predict.fastpattern.exceptions.FastPatternException;
import com.ibm.bi.predict.graph.TreeNode;
import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;

/**
 * BaseModel provides a decision tree model for estimating query performance
 * based on the characteristics of the queried fields.
 */
class BaseModel 
{
    private static final Logger LOGGER = PredictLoggerFactory.getLogger(BaseModel.class);
    private static final String YES = "Yes";

    private final String knownProviderResourceName;
    private final String unknownProviderResourceName;
    
    private final DecisionTree knownProviderTree;
    private final DecisionTree unknownProviderTree;

    /**
     * Instantiate a new base model for speed predictions.
     */
    public BaseModel(String knownProviderResourceName, String unknownProviderResourceName)
    {
        this.knownProviderResourceName = knownProviderResourceName;
        this.unknownProviderResourceName = unknownProviderResourceName;
        
        // Loading happens in the constructor, so every later call works on the already
        // deserialized trees.
        this.knownProviderTree = ensureLoaded(knownProviderResourceName);
        this.unknownProviderTree = ensureLoaded(unknownProviderResourceName);
    }
    
    /**
     * Estimate the confidence for the "Yes" category of the tree leaf
     * matching the aggregated field values of the query.
     */
    public double confidenceForYes(QueryDescription query)
    {
        long t0 = System.currentTimeMillis();
        Map<String,Object> fieldCharacteristics = query.getAggregatedFieldValues();
        // A query without a "provider" entry defaults to UNKNOWN. The comparison is by toString,
        // so any provider value whose string equals UNKNOWN's string also selects the
        // unknown-provider tree.
        boolean isUnknown = fieldCharacteristics.getOrDefault("provider", DatabaseProvider.UNKNOWN).toString().equals(DatabaseProvider.UNKNOWN.toString());
        
        DecisionTree tree = isUnknown? unknownProviderTree : knownProviderTree;
        long t1 = System.currentTimeMillis();

        // The tree looks up split values through the map's get, so a characteristic missing from
        // the map is seen as null.
        TreeNode<NodeContent> leaf = tree.findLeaf(fieldCharacteristics::get);
        long t2 = System.currentTimeMillis();

        DataColumn target = tree.target();
        // If no category's string is "Yes", index 0 is used. If several match, the last one wins.
        int categoryForYes = 0;
        for(int i = 0; i < target.getCategories().size(); ++i){
            if(YES.equals(target.getCategories().get(i).toString())){
                categoryForYes = i;
            }
        }
        
        int[] frequencies = leaf.content().stats().categoryFrequencies();

        long t3 = System.currentTimeMillis();

        LOGGER.debug(() -> String.format(
            "BaseModel confidenceForYes: isUnknown %s, targets %d, other %d, getAggregatedFieldValues %d ms, findLeaf %d ms, searchCats %d ms",
            isUnknown? "true" : "false",
            query.targets().size(),
            query.other().size(),
            t1-t0,
            t2-t1,
            t3-t2));

        // Casting before dividing avoids integer division. For example, categories [No, Yes], leaf
        // frequencies [30, 10] and rowCount 40 give 10 / 40 = 0.25.
        return (double)frequencies[categoryForYes] / leaf.content().rowCount();
    }
    
    private DecisionTree ensureLoaded(String resourceName)
    {
        // try-with-resources closes the resource stream whether or not deserialization succeeds.
        // IO and JSON failures are rethrown as FastPatternException with the cause kept.
        try (InputStream reader = getInputStream(resourceName)) {
            JSONObject deserialized = new JSONObject(reader);
            return TreeDeserializer.deserialize(deserialized);
        } catch (IOException | JSONException e) {
            throw new FastPatternException("Failed to deserialize tree with message: " + e.getMessage(), e);
        }
    }
    
    /**
     * Package-private hook that resolves resource names through the current thread's context class
     * loader, so it can be overridden to read trees from elsewhere.
     */
    InputStream getInputStream(String resourceName)
    {
    	return Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
    }
    
    @Override
    public String toString()
    {
    	return "<BaseModel-" + knownProviderResourceName + "/" + unknownProviderResourceName + ">";
    }
}
