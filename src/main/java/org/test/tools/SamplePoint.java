/*
 * One sample pair: a percentile label and its measured value.
 */
package org.test.tools;

public class SamplePoint {
    public double percentile;
    public double value;

    public SamplePoint(double percentile, double value) {
        this.percentile = percentile;
        this.value = value;
    }
}
