/*
 * Accumulates a count-weighted latency summary: total count, error count, minimum, maximum and
 * weighted sum. The average is derived only when printing or formatting.
 */
package org.test.tools;

import java.io.PrintStream;

class ResultStats {
    public long numValues;
    public long numErrors;
    public double maxValue;
    public double minValue;
    public double sumValues;

    /**
     * value is taken as the mean over count samples. Adding 2.0 with count 3 and then 4.0 with
     * count 1 gives sum 10, count 4 and average 2.5. Min and max are re-seeded whenever numValues
     * is still zero, including after earlier calls with count 0.
     */
    public void addAveraged(double value, long count, long errs) {
        this.numErrors += errs;
        if (numValues == 0) {
            this.maxValue = value;
            this.minValue = value;
        } else {
            if (this.maxValue < value) this.maxValue = value;
            if (this.minValue > value) this.minValue = value;
        }
        this.numValues += count;
        this.sumValues += value*count;

    }

    /**
     * A failed sample adds one error; its value and count still enter the stats.
     */
    public void add(double value, long count, boolean success) {
        addAveraged(value, count, success?0:1);
    }

    public String toString() {
        return numValues > 0
                ? (minValue +"/"+ sumValues / numValues + "/" +maxValue +
                    " ("+numValues+")")
                : "-";
    }

    /**
     * Returns whether anything was written. Nothing is written when there are no values, which
     * also avoids dividing by zero.
     */
    public boolean printStats(PrintStream out, double scalingFactor, boolean round) {
        if (numValues > 0) {
            out.println("  \"avg_value\": " + Utils.format(sumValues / numValues/scalingFactor, round) + ",");
            out.println("  \"min_value\": " + Utils.format(minValue / scalingFactor, round) + ",");
            out.println("  \"max_value\": " + Utils.format(maxValue / scalingFactor, round) + ",");
            return true;
        }
        return false;
    }
}
