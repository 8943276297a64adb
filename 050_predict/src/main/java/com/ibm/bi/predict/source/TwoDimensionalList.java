/*
 * Enumerates every combination of one element from each inner list, odometer style with the last
 * list turning fastest, mapping each through a combiner.
 */
package com.ibm.bi.predict.source;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BiFunction;

public class TwoDimensionalList<T, R>
{
    private List<List<T>> lists;

    public TwoDimensionalList(List<List<T>> lists)
    {
        this.lists = lists;
    }

    public List<R> crossjoin(BiFunction<List<T>, int[], R> combiner)
    {
        List<R> crossJoin = new ArrayList<>();

        int[] indices = indices();
        List<T> nextItems = new ArrayList<>(lists.size());

        // Indices start at -1 so the first hasNext carries through every position to all zeros;
        // [[a,b],[x,y,z]] gives (a,x),(a,y),(a,z),(b,x),(b,y),(b,z).
        while (hasNext(indices, indices.length - 1))
        {
            next(indices, nextItems);
            // The combiner gets the same reused list and the live indices array each time, so it
            // must copy anything it keeps.
            crossJoin.add(combiner.apply(nextItems, indices));
        }

        return crossJoin;
    }

    private void next(int[] indices, List<T> nextItems)
    {
        nextItems.clear();

        for (int i = 0; i < indices.length; i++)
            nextItems.add(lists.get(i).get(indices[i]));
    }

    private boolean hasNext(int [] indices, int i)
    {
        indices[i]++;

        if (i == 0)
            return indices[i] < lists.get(i).size();

        indices[i] %= lists.get(i).size();

        if (indices[i] == 0)
            return hasNext(indices, i - 1);

        return true;
    }

    private int [] indices()
    {
        int [] indices = new int[lists.size()];
        Arrays.fill(indices, -1);
        return indices;
    }
}
