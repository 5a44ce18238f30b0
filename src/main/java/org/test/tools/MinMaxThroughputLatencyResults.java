/*
 * Holds throughput-latency points that carry average, minimum and maximum latency at indices 0 to
 * 2. It parses them from CSV lines or from parameter-style lines with Avg, Min, Max and Count.
 * Each point is funnelled into the parent's add(ThroughputLatencyPoint), which updates the shared
 * stats and totals. printValues replaces the parent's output completely, writing per-point arrays
 * but no summary stats block.
 */
package org.test.tools;

import java.io.PrintStream;

public class MinMaxThroughputLatencyResults extends ThroughputLatencyResults {

    public MinMaxThroughputLatencyResults(String host, int step) {
        super(host, step);
        this.name = "hdr_latency";
    }

    public MinMaxThroughputLatencyResults(String name, String scale, double scalingFactor, int delay, String host, int step) {
        super(name, scale, scalingFactor, delay, host, step);
    }

    /**
     * Needs at least 15 comma-separated fields. Field 3 becomes the average, field 2 the minimum
     * and field 14 the maximum. Both the stamp and the throughput are truncated to whole numbers
     * before use. For example, "12.7,350.9,..." gives stamp 12000 (seconds times 1000) and
     * throughput 350.0.
     */
    protected void add(String line) {
        String[] parts = line.split(",");
        long stamp = Double.valueOf( parts[0] ).longValue()*1000L;
        double throughput = Double.valueOf( parts[1] ).longValue();
        double[] latency = new double[] { Double.valueOf( parts[3] ), Double.valueOf( parts[2] ), Double.valueOf( parts[14] ) };
        add(new ThroughputLatencyPoint(stamp, throughput, latency));
    }

    /**
     * Here Count is stored as the point's throughput, so the stats weight the average latency by
     * the operation count.
     */
    protected void addYCSB(String line, long stamp) {
        double value = Double.valueOf(Utils.extractParameterValue(line, "Avg"));
        double valueMin = Double.valueOf(Utils.extractParameterValue(line, "Min"));
        double valueMax = Double.valueOf(Utils.extractParameterValue(line, "Max"));
        long count = Long.valueOf(Utils.extractParameterValue(line, "Count"));
        double[] latency = new double[] { value, valueMin, valueMax };
        add(new ThroughputLatencyPoint(stamp, count, latency));
    }

    /**
     * Unlike the parent, this never calls stats.printStats, so avg_value, min_value and max_value
     * are absent from this output.
     */
    public void printValues(PrintStream out, double[] percentiles, boolean round) {
        out.println("  \"num_values\": " + values.size() + ",");
        out.println("  \"total_values\": " + totalValues + ",");
        out.println("  \"total_errors\": " + totalErrors + ",");
        // When delay exceeds 1, each count is turned into a rate: a count of 5000 with delay 1000
        // prints as 5.
        if (delay > 1) {
            StringBuffer bufferThroughput = new StringBuffer();
            values.forEach(p -> bufferThroughput.append(Utils.roundFormat(p.throughput / delay)).append(','));
            Utils.trimBuffer(bufferThroughput);
            out.println("  \"throughput\": [ " + bufferThroughput + " ],");
        }
        StringBuffer bufferCounts = new StringBuffer();
        values.forEach(p -> bufferCounts.append(Utils.roundFormat(p.throughput)).append(','));
        Utils.trimBuffer(bufferCounts);
        out.println("  \"counts\": [ " + bufferCounts + " ],");
        // Each series is written only if some point has a non-negative value at that index; if
        // there are no points, nothing is written.
        if (isValidValues(ThroughputLatencyPoint.VALUE)) {
            StringBuffer bufferValues = new StringBuffer();
            values.forEach(p -> bufferValues.append(val(p, round, ThroughputLatencyPoint.VALUE)).append(','));
            Utils.trimBuffer(bufferValues);
            out.println("  \"values\": [ " + bufferValues + " ],");
        }
        if (isValidValues(ThroughputLatencyPoint.VALUE_MIN)) {
            StringBuffer bufferMin = new StringBuffer();
            values.forEach(p -> bufferMin.append(val(p, round, ThroughputLatencyPoint.VALUE_MIN)).append(','));
            Utils.trimBuffer(bufferMin);
            out.println("  \"min_values\": [ " + bufferMin + " ],");
        }
        if (isValidValues(ThroughputLatencyPoint.VALUE_MAX)) {
            StringBuffer bufferMax = new StringBuffer();
            values.forEach(p -> bufferMax.append(val(p, round, ThroughputLatencyPoint.VALUE_MAX)).append(','));
            Utils.trimBuffer(bufferMax);
            out.println("  \"max_values\": [ " + bufferMax + " ],");
        }
    }

}
