/*
 * Collects a series' history one double at a time, in arrival order, as a DoubleConsumer, and
 * turns it into a SeriesResult. Each getResult call builds a new result and array from all the
 * values received so far. The id, label and categories are validated only then, by the
 * SeriesResult constructor.
 */
package com.ibm.bi.predict.algorithms.forecasting.result;

import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;

public class SeriesResultBuilder implements DoubleConsumer {

    private final String id;
    private final String label;
    
    int[] columns;
    
    private final String[] categories;
    private List<Double> data = new ArrayList<>();

    public SeriesResultBuilder(String id, String label, int[] columns, String[] categories) {
        super();
        this.id = id;
        this.label = label;
        this.columns = columns;
        this.categories = categories;
    }

    @Override
    public void accept(double value) {
        this.data.add(value);
    }

    public SeriesResult getResult() {
        return new SeriesResult(id, label, columns, categories).setHistoricalValues(data.stream().mapToDouble(i -> i).toArray());
    }
}
