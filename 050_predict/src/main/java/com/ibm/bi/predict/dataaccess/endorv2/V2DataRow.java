/*
 * Holds one row of numeric values, indexed by column, together with named statistics for each
 * column. The constructor flattens a nested column-to-name-to-value map into one map keyed by
 * column index and statistic name. Equality and hashing cover both the values and the statistics.
 */
package com.ibm.bi.predict.dataaccess.endorv2;

import com.ibm.bi.predict.dataaccess.DataRow;
import com.ibm.bi.predict.utils.Tuple;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class V2DataRow implements DataRow
{
    private final List<Double> vals;
    /**
     * Keyed by the pair (column index, statistic name); setting the same pair again replaces the
     * earlier value.
     */
    private final Map<Tuple<Integer, String>, Double> statistics = new HashMap<>();

    public V2DataRow(List<Double> vals)
    {
        this(vals, new HashMap<>());
    }

    public V2DataRow(List<Double> vals, Map<Integer, Map<String, Double>> stats)
    {
        this.vals = vals;

        for(Map.Entry<Integer, Map<String, Double>> entry : stats.entrySet()) {
            for(Map.Entry<String, Double> kv : entry.getValue().entrySet()) {
                setStatistic(entry.getKey(), kv.getKey(), kv.getValue());
            }
        }
    }

    @Override
    public double getValue(int columnIndex)
    {
        return vals.get(columnIndex);
    }

    @Override
    public double getStatistic(String statisticName, int columnIndex)
    {
        // The stored Double is unboxed, so asking for a column and name pair that was never set
        // throws NullPointerException rather than returning a default.
        return statistics.get(Tuple.of(columnIndex, statisticName));
    }

    public void setStatistic(int columnIndex, String statisticName, double val) {
        statistics.put(Tuple.of(columnIndex, statisticName), val);
    }

    public void addValue(double val) {
        vals.add(val);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(vals, statistics);
    }

    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof V2DataRow)) {
            return false;
        }

        V2DataRow other = (V2DataRow) obj;

        return Objects.equals(vals, other.vals) && Objects.equals(statistics, other.statistics);
    }
}
