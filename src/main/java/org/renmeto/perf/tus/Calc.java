/*
 * Keeps a CPU busy for an amount of work set by units by summing the alternating Leibniz series,
 * whose partial sums approach pi.
 */
package org.renmeto.perf.tus;

/**
 * A CPU load for MockBench: pi from the Leibniz series.
 */
public class Calc {
    /**
     * Terms summed per unit of work; one unit takes about a millisecond.
     */
    static final long TERMS_PER_UNIT = 1_000_000;

    /**
     * Sums units * TERMS_PER_UNIT terms of 4 * (1 - 1/3 + 1/5 - ...).
     */
    public static double pi(int units) {
        long terms = units * TERMS_PER_UNIT;
        double sum = 0;
        for (long k = 0; k < terms; k++) {
            // The sign alternates with k, so k = 0, 1, 2 add 4, -4/3 and 4/5.
            sum += (k % 2 == 0 ? 4.0 : -4.0) / (2 * k + 1);
        }
        return sum;
    }
}
