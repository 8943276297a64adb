/*
 * Summarizes one numeric value taken from each result in a list: count, total, mean, median, 90th
 * percentile, sample standard deviation, min, max and how many values exceed zero. Values are
 * sorted first so the median and percentile are read by index. The list must not be empty, since
 * the index reads and getAsDouble would throw; OutputWriter only passes non-empty groups.
 */
package com.ibm.bi.predict.testharness;

import java.util.Arrays;
import java.util.List;
import java.util.function.ToDoubleFunction;

class TaskStats {

    final int count;
    final double average;
    final double median;
    final double upper90Percent;
    final int countGtrZero;
    final double stddev;
    final double min;
    final double max;
    final double total;

    TaskStats(List<TaskResult> list, ToDoubleFunction<TaskResult> target) {
        double[] data = list.stream().mapToDouble(target).toArray();
        Arrays.sort(data);

        count = data.length;
        total = Arrays.stream(data).sum();
        average = total / count;
        // With an even count the two middle values are averaged: count 4 reads indices 2 and 1;
        // with count 5 both indices are 2.
        median = (data[count / 2] + data[(count - 1) / 2]) / 2;

        // Index count*9/10 with integer division: count 10 reads index 9, the maximum; count 5
        // reads index 4.
        upper90Percent = data[(count * 9) / 10];

        int c = 0;
        double ss = 0;
        for (double val : data) {
            ss = ss + (val - average) * (val - average);
            if (val > 0) {
                c++;
            }
        }
        countGtrZero = c;
        // A single value would divide by zero in the n minus 1 sample formula, so its deviation is
        // set to 0.
        if (count == 1) {
            stddev = 0;
        } else {
            stddev = Math.sqrt(ss / (count - 1));
        }

        min = Arrays.stream(data).min().getAsDouble();
        max = Arrays.stream(data).max().getAsDouble();
    }
}
