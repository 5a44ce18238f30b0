/*
 * Collects percentile/value pairs and prints them with an average and a standard deviation.
 * Callers set avg and stdev directly, because nothing here computes them from the samples.
 */
package org.test.tools;

import java.io.PrintStream;
import java.util.ArrayList;

public class SampleResults extends BasicResults {
    protected ArrayList<SamplePoint> data = new ArrayList<>();
    public double avg;
    public double stdev;

    /**
     * The constructor passes scaling factor 1.0, delay and step -1 and an empty host to the base
     * constructor.
     */
    public SampleResults(String name, String units) {
        super(name, units, 1.0, -1, "", -1);
    }

    protected void add(SamplePoint p) {
        data.add(p);
    }

    /**
     * The percentiles argument is ignored; the labels come from the stored samples. Names and
     * values stay index-aligned, and both arrays are omitted when there are no samples. Only the
     * values go through rounding.
     */
    public void printValues(PrintStream out, double[] percentilesUnused, boolean round) {
        out.println("  \"avg_value\": " + Utils.format(avg, round) + ",");
        if (stdev > 0) out.println("  \"stdev\": " + Utils.format(stdev, round) + ",");

        if (data != null && !data.isEmpty()) {
            StringBuffer ticksBuffer = new StringBuffer();
            StringBuffer percentilesBuffer = new StringBuffer();
            data.forEach(p -> {
                ticksBuffer.append(p.percentile).append(',');
                percentilesBuffer.append(Utils.format(p.value, round)).append(',');
            });
            Utils.trimBuffer(ticksBuffer);
            Utils.trimBuffer(percentilesBuffer);
            out.println("  \"percentile_names\": [ " + ticksBuffer + " ],");
            out.println("  \"percentile_values\": [ " + percentilesBuffer + " ],");
        }
    }
}
