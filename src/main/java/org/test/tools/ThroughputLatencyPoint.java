/*
 * One time-stamped sample: a stamp, a throughput or count, and a latency array indexed by the
 * constants below. Points built by the base CSV parser hold only index 0, so higher indices exist
 * only when a subclass supplies them.
 */
package org.test.tools;

public class ThroughputLatencyPoint {
    public static final int VALUE = 0;
    public static final int VALUE_MIN = 1;
    public static final int VALUE_MAX = 2;
    public static final int VALUE_P90 = 3;
    public static final int VALUE_P99 = 4;
    public static final int VALUE_P999 = 5;
    public static final int VALUE_P9999 = 6;

    public long stamp;
    public double throughput;
    public double latency[];

    public ThroughputLatencyPoint(long stamp, double throughput, double[] latency) {
        this.stamp = stamp;
        this.throughput = throughput;
        this.latency = latency;
    }
}
