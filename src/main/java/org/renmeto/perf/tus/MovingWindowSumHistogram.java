/*
 * Keeps a running sum of interval histograms over a sliding span of time. Each add folds the new
 * interval into sumHistogram, then subtracts and dequeues queued intervals whose end has left the
 * window. The caller supplies both the histogram and the queue and reads sumHistogram and
 * percentile after each add. Pruning stops at the first queued interval still inside the window,
 * so intervals must arrive in end-time order.
 */
package org.renmeto.perf.tus;

import java.util.Queue;

import org.HdrHistogram.Histogram;

/**
 * The sum of the interval histograms that ended within the last movingWindowLengthInMsec, as
 * checkSLA keeps it.
 */
public class MovingWindowSumHistogram {
    public final Histogram sumHistogram;
    private final Queue<Histogram> window;
    public final double percentile;
    private final long movingWindowLengthInMsec;

    public MovingWindowSumHistogram(Histogram sumHistogram, Queue<Histogram> window, double percentile, long movingWindowLengthInMsec) {
        this.sumHistogram = sumHistogram;
        this.window = window;
        this.percentile = percentile;
        this.movingWindowLengthInMsec = movingWindowLengthInMsec;
    }

    /**
     * Adds the interval, then drops the intervals that ended at or before its end less the window.
     */
    public void add(Histogram interval) {
        // With a 1000 ms window and an end stamp of 5000, queued intervals ending at 4000 or
        // earlier are removed.
        long windowCutOffTimeStamp = interval.getEndTimeStamp() - movingWindowLengthInMsec;
        sumHistogram.add(interval);
        while (window.peek() != null && window.peek().getEndTimeStamp() <= windowCutOffTimeStamp) {
            sumHistogram.subtract(window.remove());
        }
        window.add(interval);
    }
}
