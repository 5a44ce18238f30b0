/*
 * Loads and prints a time series of throughput-latency points. Every input path (CSV line, named
 * parameter, or stress value) builds a point and passes it to add(ThroughputLatencyPoint). That
 * method is the only place that updates the shared stats, the totals and the interval time range.
 * load chooses the line parser by dynamic dispatch, so subclasses that override add(String) change
 * the expected columns without changing load.
 */
package org.test.tools;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Scanner;

public class ThroughputLatencyResults extends BasicResults {
    protected ArrayList<ThroughputLatencyPoint> values = new ArrayList<>();
    protected ResultStats stats = new ResultStats();
    protected String[] legend;

    public ThroughputLatencyResults(String host, int step) {
        // The defaults divide latencies by 1000.0 when printing and set delay to 1000.
        super("throughput_latency", "microseconds", 1000.0, 1000, host, step);
    }

    public ThroughputLatencyResults(String name, String scale, double scalingFactor, int delay, String host, int step) {
        super(name, scale, scalingFactor, delay, host, step);
    }

    /**
     * Expects at least 3 comma-separated fields: seconds, throughput and latency. The seconds are
     * truncated before being scaled to stamp units, so 12.7 becomes 12000.
     */
    protected void add(String line) {
        String[] parts = line.split(",");
        long stamp = Double.valueOf( parts[0] ).longValue()*1000L;
        double throughput = Double.valueOf( parts[1] );
        double[] latency = new double[] { Double.valueOf( parts[2] ) };
        add(new ThroughputLatencyPoint(stamp, throughput, latency));
    }

    protected void addYCSB(String line, long stamp, String name) {
        double value = Double.valueOf(Utils.extractParameterValue(line, name));
        long count = Long.valueOf(Utils.extractParameterValue(line, "Count"));
        double[] latency = new double[] { value };
        add(new ThroughputLatencyPoint(stamp, count, latency));
    }

    /**
     * The value goes through a float, so precision beyond float is lost before it is widened back
     * to double.
     */
    protected void addStress(String resVal, long count, long stamp) {
        double value = Utils.floatValue( resVal ).floatValue();
        double[] latency = new double[] { value };
        add(new ThroughputLatencyPoint(stamp, count, latency));
    }

    /**
     * The stats weight is the throughput rounded to a whole count, but totalValues adds the
     * unrounded throughput. A latency of 2.5 at throughput 3.6 adds 4 to the stats count and 10.0
     * to the stats sum, but 3.6 to totalValues.
     */
    protected void add(ThroughputLatencyPoint p) {
        stats.addAveraged(p.latency[0], Math.round(p.throughput), 0);
        values.add(p);
        totalValues += p.throughput;
        intervalInfo.updateTime(p.stamp);
    }

    /**
     * Lines before the one starting with "**" are metadata. After it, every line, even a
     * "--Description:" line, is parsed as data. The loop uses hasNext, so it stops once only
     * whitespace remains.
     */
    public void load(InputStream inputStream) throws IOException {
        try (Scanner scanner = new Scanner(inputStream)) {
            for ( boolean ready = false; scanner.hasNext(); ) {
                String line = scanner.nextLine();
                if (ready) add(line);
                else if (line.startsWith("--Description:")) {
                    intervalInfo.name = line.substring("--Description:".length()).trim();
                } else if (line.startsWith("**")) {
                    ready = true;
                    // Legend entries are split on a quote-comma-quote separator. Each entry is cut
                    // at its first comma when that comma is not at position 0, then trimmed, and
                    // every 'p' character is removed.
                    legend = line.substring(2).split("\",\"");
                    for (int i = 0; i < legend.length; i++) {
                        int pos = legend[i].indexOf(',');
                        if (pos > 0) legend[i] = legend[i].substring(0, pos).trim().replace("p", "");
                    }
                }
            }
        }
    }


    /**
     * Divides by scalingFactor, so a raw 2500 with factor 1000 formats as 2.5.
     */
    public String val(ThroughputLatencyPoint p, boolean round, int i) {
        return Utils.format(p.latency[i]/scalingFactor, round);
    }
    public boolean isValid(ThroughputLatencyPoint p, int i) {
        return p.latency[i] >= 0;
    }
    /**
     * A negative entry marks a missing value. The result is true when at least one point has a
     * value at idx; an empty list gives false.
     */
    public boolean isValidValues(int idx) {
        int inval = 0;
        for (int i = 0; i < values.size(); i++) {
            if (! isValid(values.get(i), idx)) inval++;
        }
        return inval < values.size();
    }


    /**
     * The stats block sits between the totals and the arrays, and it is skipped when no values
     * were counted.
     */
    public void printValues(PrintStream out, double[] percentiles, boolean round) {
        StringBuffer numsBuffer = new StringBuffer();
        StringBuffer valuesBuffer = new StringBuffer();
        values.forEach(p -> numsBuffer.append(Utils.roundFormat(p.throughput)).append(','));
        values.forEach(p -> valuesBuffer.append(val(p, round, ThroughputLatencyPoint.VALUE)).append(','));
        Utils.trimBuffer(numsBuffer);
        Utils.trimBuffer(valuesBuffer);


        out.println("  \"num_values\": " + values.size() + ",");
        out.println("  \"total_values\": " + totalValues + ",");
        out.println("  \"total_errors\": " + totalErrors + ",");

        stats.printStats(out, scalingFactor, round);

        out.println("  \"counts\": [ " + numsBuffer + " ],");
        out.println("  \"values\": [ " + valuesBuffer + " ],");
    }
}
