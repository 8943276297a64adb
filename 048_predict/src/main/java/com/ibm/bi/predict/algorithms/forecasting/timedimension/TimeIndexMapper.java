package com.ibm.bi.predict.algorithms.forecasting.timedimension;

import com.ibm.bi.predict.algorithms.forecasting.time.TimeDelta;
import com.ibm.bi.predict.algorithms.forecasting.time.TimeDifference;
import com.ibm.bi.predict.data.DataColumn;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Class TimeIndexMapper computes the missing index count and provides function to compute equivalent whole number
 * index value for the irregularly spaced time given by the index. The equivalent mapped index value for the given 
 * irregular time corresponds to the corresponding time point expected to be present at the time dimension.
 *
 */
public class TimeIndexMapper {
    /**
     * A fixed UTC zone puts both dates in the same offset, so their difference is not shifted by
     * local daylight-saving changes.
     */
    private static final ZoneId ZONE_ID = TimeZone.getTimeZone("UTC").toZoneId();

    private List<Long> cumulativeCount;

    /**
     * The time delta and row order of time must already be set.
     */
    public TimeIndexMapper(TimeDimension time, DataColumn timeColumn) {
        TimeDelta delta = time.getTimeDelta();
        cumulativeCount = new ArrayList<>();
        // Entry 0 stands for the first row with nothing missing before it. The list is never
        // empty, so missingCount returns 0 for a single row.
        cumulativeCount.add(0L);
        for(int rowIndex=1; rowIndex<timeColumn.rowCount(); rowIndex++) {
            // Only rows whose time value differs from the previous row add to the count.
            if(timeColumn.getValue(rowIndex - 1) != timeColumn.getValue(rowIndex)) {
                long missingCount = missingTimesBetween(time, rowIndex-1, rowIndex, delta);
                cumulativeCount.add(cumulativeCount.get(cumulativeCount.size()-1) + missingCount);
            }
        }
    }

    public long missingCount() {
        return cumulativeCount.get(cumulativeCount.size()-1);
    }

    /**
     * Maps the given index to a whole number index value equivalent, the value may have missing or 
     * duplicate timestamp values. The mapped index value is equivalent to the count of time 
     * points that should exist in the time dimension by the given index.
     * In general cases, it corresponds to the count of index value plus count of missing time points up to index.
     * In some cases it corresponds to the count of index value minus the count of duplicate time 
     * points up to index.
     * @param index, unsorted time dimension index
     * @return The equivalent mapped index value or the count of time points that should exist in the time
     * dimension by the given index. 
     */
    public long missingCountTo(long index) {
        if(index > fullIndex(cumulativeCount.size() - 1)) {
            return missingCount();
        }
        if(index < 0) {
            return 0;
        }
        int i = cumulativeCount.size() - 1;
        // Walks back to the last entry whose full index does not exceed index. With entries [0, 0,
        // 2] the full indices are 0, 1 and 4, so index 3 stops at entry 1 and returns 0 + 3 - 1 =
        // 2.
        while(index < fullIndex(i)) {
            i = i - 1;
        }
        return cumulativeCount.get(i) + index - fullIndex(i);
    }

    private long fullIndex(int i) {
        return i + cumulativeCount.get(i);
    }
    
    /**
     * Maps from time index to time index inclusive of missing timestamps.
     */
    public long toTimeIndex(int timeIndex) {
        return timeIndex + cumulativeCount.get(timeIndex);
    }

    private static long missingTimesBetween(TimeDimension time, int prevRowIndex, int nextRowIndex, TimeDelta delta) {
        if(time.isFullDate()) {
            return missingTimesBetweenDate(time, prevRowIndex, nextRowIndex, delta);
        } else {
            return missingTimesBetweenNonDate(time, prevRowIndex, nextRowIndex, delta);
        }
    }

    private static long missingTimesBetweenDate(TimeDimension time, int prevRowIndex, int nextRowIndex, TimeDelta delta) {
        int[] rowOrder = time.getRowOrder();
        Date prevDate = time.getDate(rowOrder[prevRowIndex]);
        Date nextDate = time.getDate(rowOrder[nextRowIndex]);
        ZonedDateTime prev = ZonedDateTime.ofInstant(prevDate.toInstant(), ZONE_ID);
        ZonedDateTime next = ZonedDateTime.ofInstant(nextDate.toInstant(), ZONE_ID);
        TimeDifference diffs = new TimeDifference(prev, next);
        return unitDifference(diffs, delta);
    }

    private static long missingTimesBetweenNonDate(TimeDimension time, int prevRowIndex, int nextRowIndex, TimeDelta delta) {
        int[] rowOrder = time.getRowOrder();
        double[] prev = time.getLabelValues(rowOrder[prevRowIndex]);
        double[] next = time.getLabelValues(rowOrder[nextRowIndex]);
        TimeDifference diffs = new TimeDifference(prevRowIndex, prev, next, time);
        return unitDifference(diffs, delta);        
    }

    private static long unitDifference(TimeDifference diffs, TimeDelta delta) {
        long unitDiff = diffs.getValueOfUnit(delta.getUnit());
        // Equal unit values add nothing; without this check the formula below would give -1.
        if(unitDiff == 0) {
            return 0L;
        }
        // Counts the points between two times. A 6-month gap with 2-month steps gives 6/2 - 1 = 2;
        // uneven gaps truncate, so 5/2 - 1 = 1.
        return unitDiff/delta.getSteps() - 1L;
    }
}
