/*
 * Keeps request metrics: a timer whose statistics cover only the last 30 seconds, plus running
 * counts of all requests and of failed ones. The counts can be brought back to zero without
 * replacing the Counter objects.
 */
package com.ibm.bi.content.apps.resources.filters;

import com.codahale.metrics.Counter;
import com.codahale.metrics.SlidingTimeWindowArrayReservoir;
import com.codahale.metrics.Timer;

import java.util.concurrent.TimeUnit;

public class ContentMetrics
{
    // timings
    private Timer requestTimer;

    // counters
    private Counter totalRequests;
    private Counter failedRequests;

    public ContentMetrics()
    {
        // The sliding-window reservoir drops samples older than 30 seconds, so the reported mean
        // reflects recent traffic only.
        requestTimer = new Timer(new SlidingTimeWindowArrayReservoir(30, TimeUnit.SECONDS));

        totalRequests = new Counter();
        failedRequests = new Counter();
    }

    public void incFailure()
    {
        failedRequests.inc();
    }

    public void incRequest()
    {
        totalRequests.inc();
    }
    
    public Timer.Context startTimer()
    {
        return requestTimer.time();
    }

    /**
     * getMean returns a double, so dividing by the integer 1000000000 is floating-point: a mean of
     * 250000000 ns gives 0.25.
     */
    public double getMeanRequestTimeinSeconds()
    {
        if (requestTimer != null)
        {
            // snapshot values are in nanoseconds; convert to seconds
            return requestTimer.getSnapshot().getMean() / 1000000000;
        }
        else
            return 0.0;
    }

    public long getTotalRequests()
    {
        return totalRequests.getCount();
    }
    
    public long getFailedRequests()
    {
        return failedRequests.getCount();
    }

    public void resetCounters()
    {
        // Counter has no reset, so each counter is decremented by the value just read, which
        // brings a count of 7 back to 0.
        totalRequests.dec(totalRequests.getCount());
        failedRequests.dec(failedRequests.getCount());
    }
}
