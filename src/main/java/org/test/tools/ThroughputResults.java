/*
 * Result for a throughput metric that prints the average as a JSON field and adds the standard
 * deviation only when it is positive.
 */
package org.test.tools;

import java.io.PrintStream;

public class ThroughputResults extends BasicResults {
	public double avg_value;
	public double stdev;

	public ThroughputResults(String name, String units) {
		super(name, units,1.0, -1, "", -1);
	}

	@Override
	public void printValues(PrintStream out, double[] percentiles,
							   boolean round) {
		out.println("  \"avg_value\": " + Utils.format(avg_value, round) + ",");
		// A zero or negative stdev, including the default 0.0, is left out of the output.
		if (stdev > 0.0) // TODO: Print in non-json mode
			out.println("  \"stdev\": " + Utils.format(stdev, round) + ",");
	}
}
