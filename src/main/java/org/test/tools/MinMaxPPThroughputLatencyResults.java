/*
 * Extends the min/avg/max throughput-latency results with four percentile series, at latency
 * indices P90 through P9999. Points enter through addPoint with a full latency array. printValues
 * first writes the parent's JSON fragment and then one extra array per percentile index. Each
 * array appears only when at least one stored point holds a non-negative value at that index.
 */
package org.test.tools;

import java.io.PrintStream;

public class MinMaxPPThroughputLatencyResults extends MinMaxThroughputLatencyResults {

    /**
     * The parent constructor already sets this name; it is set again here so this class keeps it
     * even if the parent's changes.
     */
    public MinMaxPPThroughputLatencyResults(String host, int step) {
        super(host, step);
        this.name = "hdr_latency";
    }

    public MinMaxPPThroughputLatencyResults( String name, String scale, double scalingFactor, int delay, String host, int step) {
        super(name, scale, scalingFactor, delay, host, step);
    }
    /**
     * The latency array is cloned, so later changes to the caller's array do not alter the stored
     * point; its order must follow the ThroughputLatencyPoint index constants.
     */
    public void addPoint(long stamp, double throughput, double[] latency) {
        add(new ThroughputLatencyPoint(stamp, throughput, latency.clone()));
    }

    /**
     * Every stored point needs a latency entry at indices 3 to 6 before these checks run, because
     * isValidValues reads that index on each point.
     */
    public void printValues(PrintStream out, double[] percentiles, boolean round) {
        super.printValues(out, percentiles, round);
        if (isValidValues(ThroughputLatencyPoint.VALUE_P90)) {
            StringBuffer buffer = new StringBuffer();
            values.forEach(p -> buffer.append(val(p, round, ThroughputLatencyPoint.VALUE_P90)).append(','));
            Utils.trimBuffer(buffer);
            out.println("  \"p90_values\": [ " + buffer + " ],");
        }
        if (isValidValues(ThroughputLatencyPoint.VALUE_P99)) {
            StringBuffer buffer = new StringBuffer();
            values.forEach(p -> buffer.append(val(p, round, ThroughputLatencyPoint.VALUE_P99)).append(','));
            Utils.trimBuffer(buffer);
            out.println("  \"p99_values\": [ " + buffer + " ],");
        }
        if (isValidValues(ThroughputLatencyPoint.VALUE_P999)) {
            StringBuffer buffer = new StringBuffer();
            values.forEach(p -> buffer.append(val(p, round, ThroughputLatencyPoint.VALUE_P999)).append(','));
            Utils.trimBuffer(buffer);
            out.println("  \"p999_values\": [ " + buffer + " ],");
        }
        if (isValidValues(ThroughputLatencyPoint.VALUE_P9999)) {
            StringBuffer buffer = new StringBuffer();
            values.forEach(p -> buffer.append(val(p, round, ThroughputLatencyPoint.VALUE_P9999)).append(','));
            Utils.trimBuffer(buffer);
            out.println("  \"p9999_values\": [ " + buffer + " ],");
        }
    }
}
