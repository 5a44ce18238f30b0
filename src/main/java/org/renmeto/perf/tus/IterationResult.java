/*
 * Plain holder pairing an iteration's histogram name with its message rate, percentOfHighBound and
 * retry count; all four fields are public and assigned by the constructor.
 */
package org.renmeto.perf.tus;

public class IterationResult {
    public String intervalHistogramName;
    public long messageRate;
    public int percentOfHighBound;
    public int retry;

    public IterationResult(
            String intervalHistogramName,
            long messageRate,
            int percentOfHighBound,
            int retry) {

        this.intervalHistogramName = intervalHistogramName;
        this.messageRate = messageRate;
        this.percentOfHighBound = percentOfHighBound;
        this.retry = retry;
    }
}
