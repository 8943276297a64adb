package com.ibm.bi.predict.fastpattern.util;

import com.ibm.bi.predict.utils.Logger;
import com.ibm.bi.predict.utils.PredictLoggerFactory;

import java.lang.ref.SoftReference;
import java.util.Stack;

/**
 * Class providing pooling of short-lived integer lists. To enable reuse of lists and reduce
 * memory management overhead.
 */
public class IntListPool {
    private static final Logger LOG = PredictLoggerFactory.getLogger(IntListPool.class);
    
    /**
     * Soft references let the garbage collector reclaim pooled lists under memory pressure.
     */
    private final Stack<SoftReference<IntList>> pool = new Stack<>();
    
    /**
     * Obtain an IntList, possibly from the pool. The returned list will be cleared, providing
     * a fresh list to work on.
     * 
     * @param desiredSize the capacity of a newly created list, if the pool has none to reuse
     * @return an IntList, ready to receive data
     */
    public synchronized IntList get(int desiredSize) {
        // Entries whose list has already been collected are popped and discarded until a live one
        // is found.
        while (!pool.empty()) {
            SoftReference<IntList> pop = pool.pop();
            IntList list = pop.get();
            if (list != null) {
                LOG.trace(() -> "Pool contained a valid item, pool count = "+pool.size());
                list.clear();
                return list;
            }
        }
        
        // Didn't find a list I could re-use
        LOG.trace(() -> "Pool did not contain a usable item");
        // desiredSize only applies here. A reused list keeps its own capacity, which may be
        // smaller, and grows on demand.
        return new IntList(desiredSize);
    }
    
    /**
     * Return a list to the pool for reuse. The list is cleared when it is handed out again.
     * 
     * @param list the list to return.
     */
    public void releaseToPool(IntList list) {
        // A null list is ignored. The caller must not touch the list after releasing it, because
        // get may hand it to someone else and clear it.
        if (list != null) {
            pool.add(new SoftReference<>(list));
            LOG.trace(() -> "Adding list of size "+list.storeSize()+" to pool, pool count = "+pool.size());
        }
    }
    
    /**
     * Obtain approximate number of items in pool, for debugging and demonstration.
     * 
     * @return number of items stored in pool, should only be used for debugging and demonstration.
     */
    public int size() {
        // Also counts references whose lists have already been collected, hence only approximate.
        return pool.size();
    }
}
